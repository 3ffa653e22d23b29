/*
 * A tile that shows one meeting member's video area and labels, and reports taps, swipes and
 * button clicks to an OnScreenClickListener. The constructor inflates the layout, binds the child
 * views and routes touches on clTtv and flMask into one shared GestureDetector. setMeetingMember
 * fills in the labels from the member, or shows flMask when it is given null. It reads speakingTel
 * at the moment it is called, so setSpeakingTel must come first for the speaking marker to match.
 * Clicks on ibMore and tvReturn go through onViewClicked, which passes the current member to the
 * listener.
 */
package cn.velvirio.sc_uni_app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

public class MeetingVideoMutilScreen extends LinearLayout {

    private static final String TAG = MeetingVideoMutilScreen.class.getCanonicalName();

    TextureView ttvVideo;
    TextView tvCover;
    FrameLayout flCover;
    ImageButton ibMore;
    TextView tvHost;
    ImageButton ivSpeak;
    TextView tvName;
    TextView tvSpeaking;
    View viewSpeaking;
    FrameLayout flMask;
    TextView tvReturn;
    ConstraintLayout clTtv;

    /**
     * The member currently shown, or null when the tile is empty; onViewClicked sends nothing
     * while it is null.
     */
    private MeetingMember meetingMember;
    /**
     * Phone number of the member who is speaking; it is only compared in setMeetingMember, so
     * changing it later does not update the marker until the member is set again.
     */
    private String speakingTel = "";

    private OnScreenClickListener onScreenClickListener;
    private Context mContext;
    private GestureDetector gestureDetector;


    public MeetingVideoMutilScreen(Context context) {
        this(context, null);
    }

    public MeetingVideoMutilScreen(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeetingVideoMutilScreen(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Attaches the inflated layout to this LinearLayout, so the ids looked up in bindView all
        // belong to this tile.
        View view = LayoutInflater.from(context).inflate(R.layout.meeting_video_multi_screen, this, true);
        bindView(view);

        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (onScreenClickListener != null) {
                        // Any single tap on the video area or the mask is reported, whether or not
                        // a member is set.
                        onScreenClickListener.onClickScreen();
                    }
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The direction comes from x alone, so a mostly vertical fling still changes
                    // page, and a fling with no net horizontal travel counts as rightward (false).
                    if (e1.getX() > e2.getX()) {
                        // 向左滑动
                        if (onScreenClickListener != null && tvReturn.getVisibility() == GONE) {
                            onScreenClickListener.onChangePages(true);
                        }
                    } else {
                        // 向右滑动
                        if (onScreenClickListener != null && tvReturn.getVisibility() == GONE) {
                            onScreenClickListener.onChangePages(false);
                        }
                    }
                    return false;
                }
            });
        }

        clTtv.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both touch targets share one detector, so a gesture is read the same way on the
                // mask and on the video area.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        flMask.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void bindView(View v) {
        ttvVideo = (TextureView) v.findViewById(R.id.ttv_video);
        tvCover = (TextView) v.findViewById(R.id.tv_cover);
        flCover = (FrameLayout) v.findViewById(R.id.fl_cover);
        ibMore = (ImageButton) v.findViewById(R.id.ib_more);
        tvHost = (TextView) v.findViewById(R.id.tv_host);
        ivSpeak = (ImageButton) v.findViewById(R.id.iv_speak);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvSpeaking = (TextView) v.findViewById(R.id.tv_speaking);
        viewSpeaking = v.findViewById(R.id.view_speaking);
        clTtv = (ConstraintLayout) v.findViewById(R.id.cl_ttv);
        flMask = (FrameLayout) v.findViewById(R.id.fl_mask);
        tvReturn = (TextView) v.findViewById(R.id.tv_return);
        // Both buttons go through onViewClicked, which tells them apart by view id.
        ibMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(view);
            }
        });
        tvReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(view);
            }
        });
    }

    public void setSpeakingTel(String tel) {
        this.speakingTel = tel;
    }

    public void setOnScreenClickListener(OnScreenClickListener onScreenClickListener) {
        this.onScreenClickListener = onScreenClickListener;
    }

    public MeetingMember getMeetingMember() {
        return meetingMember;
    }

    /**
     * Callbacks for a tile; each one runs on the touch event's thread.
     */
    public interface OnScreenClickListener {
        /**
         * 视频全屏
         * @param meetingMember 成员信息
         */
        void onClickVideoFull(MeetingMember meetingMember);

        /**
         * 点击屏幕
         */
        void onClickScreen();

        /**
         * 点击更多菜单
         * @param view 点击view
         */
        void onClickScreemMore(View view, MeetingMember meetingMember);

        /**
         * 切页 true为左滑
         */
        void onChangePages(boolean isLeft);
    }

    public void setMeetingMember(MeetingMember meetingMember) {
        this.meetingMember = meetingMember;
        // For a real member the mask is hidden and the cover text, host tag, mic icon, name and
        // speaking marker are all refreshed.
        if (meetingMember != null) {
            flMask.setVisibility(View.GONE);
            tvCover.setText(meetingMember.getShortName());
            ibMore.setVisibility(View.VISIBLE);
            if (meetingMember.isHost()) {
                tvHost.setVisibility(View.VISIBLE);
            } else {
                tvHost.setVisibility(View.GONE);
            }

            ivSpeak.setVisibility(View.VISIBLE);
            // Audience members get the mute icon, and everyone else gets the speak icon.
            ivSpeak.setImageResource(meetingMember.isAudience() ? R.drawable.multi_small_mute : R.drawable.multi_small_speak);
            tvName.setText(meetingMember.getName());
            // When the member's tel equals the local SIP tel from DataModel, the name gets the
            // "(我)" suffix, for example "Li" becomes "Li(我)".
            if (TextUtils.equals(meetingMember.getTel(), DataModel.getSipTel())) {
                tvName.setText(String.format("%s(我)", meetingMember.getName()));
            }
            tvName.setVisibility(View.VISIBLE);
            // TextUtils.equals is null-safe, so a member with a null tel matches only a null
            // speakingTel.
            if (TextUtils.equals(speakingTel, meetingMember.getTel())) {
                setSpeakingVisible(true);
            } else {
                setSpeakingVisible(false);
            }
        } else {
            // Clearing hides the host tag, name and mic icon and shows the mask. ibMore, the cover
            // text and the speaking marker keep their previous state, and ibMore clicks are then
            // dropped because the member is null.
            tvHost.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            ivSpeak.setVisibility(View.GONE);
            flMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the cover frame, which holds the member's short name.
     */
    public void setFlCoverVisible(boolean isCheck) {
        if (isCheck) {
            flCover.setVisibility(View.VISIBLE);
        } else {
            flCover.setVisibility(View.GONE);
        }
    }

    public void setSpeakingVisible(boolean enable) {
        if (enable) {
            viewSpeaking.setVisibility(View.VISIBLE);
        } else {
            viewSpeaking.setVisibility(View.GONE);
        }
    }

    public void setTvReturnVisible(boolean enable) {
        if (enable) {
            tvReturn.setVisibility(View.VISIBLE);
        } else {
            tvReturn.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the TextureView so that a caller can render this member's video into it.
     */
    public TextureView getTtvVideo() {
        return ttvVideo;
    }

    /**
     * Both cases need a listener and a non-null member; any other view id does nothing.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ib_more:
                if (onScreenClickListener != null && meetingMember != null) {
                    onScreenClickListener.onClickScreemMore(view, meetingMember);
                }
                break;
            case R.id.tv_return:
                if (onScreenClickListener != null && meetingMember != null) {
                    onScreenClickListener.onClickVideoFull(meetingMember);
                }
                break;
        }
    }
}
