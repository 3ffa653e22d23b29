/*
 * Builds the per-member action menu for a meeting, with recall, look-video, follow, along, leave
 * and full-screen items, and sends each tap to a MemberControlListener together with the member
 * the menu was opened for. Each show or showInWhiteBroad call first runs initView to hide every
 * item and apply the colours, then stores the member. setView then reveals the items that suit the
 * member's state and the host, multi-video and full-screen flags set beforehand through the
 * setters. show measures the filled content and places the window above, beside or below the
 * anchor on screen, while showInWhiteBroad simply drops it down under the anchor.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DensityUtil;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

import velvirio.cn.sc_base.PhoneUtils;

/**
 * 类说明： 会议成员相关功能popupWindow 呼、看、跟随、带领
 */
public class MeetingControlPopupWindow extends PopupWindow implements View.OnClickListener {
    private static final String TAG = "MeetingControlPopupWindow";
    private Context context;
    private View rootView;
    protected TextView recallTextView, tvScreenMax;
    protected TextView lookVideoTextView;
    protected View followLine;
    protected TextView followTextView;
    protected View alongLine;
    protected TextView alongTextView;
    protected View leaveLine;
    protected TextView leaveTextView;
    protected LinearLayout controlLayout;

    /**
     * The member the menu was opened for. initView clears it and show or showInWhiteBroad sets it
     * again, so item taps always act on the latest member.
     */
    private MeetingMember member;
    private MemberControlListener memberControlListener;

    /**
     * Host mode starts on. When it is off, setView offers only the look-video and full-screen
     * items.
     */
    private boolean isHost = true;
    /**
     * Only showInWhiteBroad sets this, and nothing sets it back to false. Once it is set, every
     * later initView applies the white-board colours, including the one run by show.
     */
    private boolean isWhiteBroad = false;
    private boolean isMultiVideo = false;
    private boolean isFullScreen = false;

    /**
     * The window starts with no content and wraps in both directions, so its size follows the
     * inflated layout. A background drawable is set together with focusable and outside-touchable,
     * which lets outside taps and the back key dismiss it. initView here attaches the click
     * handlers before any show.
     */
    public MeetingControlPopupWindow(Context context) {
        super(null, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.popupwindow_meeting_control, null);
        setContentView(rootView);

        recallTextView = (TextView) rootView.findViewById(R.id.tv_recall);
        tvScreenMax = (TextView) rootView.findViewById(R.id.tv_screen_max);
        lookVideoTextView = (TextView) rootView.findViewById(R.id.tv_look_video);
        followLine = rootView.findViewById(R.id.line_follow);
        followTextView = (TextView) rootView.findViewById(R.id.tv_follow);
        alongLine = rootView.findViewById(R.id.line_along);
        alongTextView = (TextView) rootView.findViewById(R.id.tv_along);
        leaveLine = rootView.findViewById(R.id.line_leave);
        leaveTextView = (TextView) rootView.findViewById(R.id.tv_leave);

        controlLayout = (LinearLayout) rootView.findViewById(R.id.control_ll);

        setAnimationStyle(R.style.PopupWindowAnimationFade_top_right);
        setBackgroundDrawable(new ColorDrawable(0x00ffffff));
        setFocusable(true);
        setOutsideTouchable(true);

        initView();
    }

    private void initView() {
        recallTextView.setText(R.string.meeting_state_recall);
        lookVideoTextView.setText(R.string.meeting_state_look_video);
        followTextView.setText(R.string.meeting_state_follow);
        alongTextView.setText(R.string.meeting_state_along);

        // Each item handler dismisses first and forwards the stored member only when both the
        // member and the listener are set. Otherwise the tap just closes the menu.
        recallTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickRecall(member);
                }
            }
        });
        lookVideoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickLookVideo(member);
                }
            }
        });
        followTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickFollow(member);
                }
            }
        });
        alongTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickAlong(member);
                }
            }
        });
        leaveTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickLeave(member);
                }
            }
        });

        tvScreenMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickVideoFull(member);
                }
            }
        });

        // Every show starts from this reset because setView only turns items on. Without it,
        // options from the previous member would stay visible. The leave row and the full-screen
        // item are reset here as well.
        recallTextView.setVisibility(View.GONE);
        tvScreenMax.setVisibility(View.GONE);
        leaveLine.setVisibility(View.GONE);
        leaveTextView.setVisibility(View.GONE);
        lookVideoTextView.setVisibility(View.GONE);
        followLine.setVisibility(View.GONE);
        followTextView.setVisibility(View.GONE);
        alongLine.setVisibility(View.GONE);
        alongTextView.setVisibility(View.GONE);

        // Cleared so that a member from an earlier show cannot reach the listener; both callers
        // assign the new member right after this method returns.
        member = null;

        // White-board mode also swaps the frame drawable and the divider colours. The other branch
        // sets only the text colours and leaves the frame and dividers as they are.
        if (isWhiteBroad) {
            controlLayout.setBackgroundResource(R.drawable.kuang_b);
            followLine.setBackgroundColor(0xFF5b5b5b);
            alongLine.setBackgroundColor(0xFF5b5b5b);

            recallTextView.setTextColor(0xFFFFFFFF);
            lookVideoTextView.setTextColor(0xFFFFFFFF);
            followTextView.setTextColor(0xFFFFFFFF);
            alongTextView.setTextColor(0xFFFFFFFF);
        } else {
            recallTextView.setTextColor(0xFF666666);
            lookVideoTextView.setTextColor(0xFF666666);
            followTextView.setTextColor(0xFF666666);
            alongTextView.setTextColor(0xFF666666);
        }

    }

    public void onClick(View v) {

    }

    public void setMemberControlListener(MeetingControlPopupWindow.MemberControlListener memberControlListener) {
        this.memberControlListener = memberControlListener;
    }

    /**
     * Reveals the items for the current member, so initView must have hidden everything first. The
     * checks return on the first match, in this order: no member, isCallstRing, isCallstFail or
     * isLeave, then for a host follow, along, look-video or none of these. A non-host goes to the
     * last branch.
     */
    private void setView() {

        if (member == null) {

            Log.d(TAG, "setView MultiTest member == null 000 return");
            return;
        }

        // A ringing member gets no option at all: every item initView hid stays hidden.
        if (member.isCallstRing()) {

            Log.d(TAG, "setView MultiTest 111 ==>" + member.toString());

            return;
        }

        // A member with isCallstFail or isLeave gets only the recall and leave items.
        if (member.isCallstFail() || member.isLeave()) {
            recallTextView.setVisibility(View.VISIBLE);

            leaveLine.setVisibility(View.VISIBLE);
            leaveTextView.setVisibility(View.VISIBLE);

            if (isMultiVideo()) {
                tvScreenMax.setVisibility(View.GONE);
            }

            Log.d(TAG, "setView MultiTest 222 return  ==>" + member.toString());
            return;
        }

        // The label is chosen for every member who reaches this point, but the item becomes
        // visible only in the multi-video branches below.
        if (isFullScreen()) {
            tvScreenMax.setText("退出全屏");
        } else {
            tvScreenMax.setText("全屏显示");
        }

        // For a host, follow takes precedence over along, and along over look-video. For example,
        // a member that is both following and along gets only the cancel-follow and leave items.
        if (isHost) {
            if (member.isFollow()) {
                followTextView.setVisibility(View.VISIBLE);
                leaveLine.setVisibility(View.VISIBLE);
                leaveTextView.setVisibility(View.VISIBLE);
                followTextView.setText(R.string.meeting_state_follow_cancel);
                if (isMultiVideo()) {
                    tvScreenMax.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "setView MultiTest 333 return  ==>" + member.toString());
                return;
            }

            // A member marked along gets only cancel-along and leave; the full-screen item stays
            // hidden here even in multi-video mode.
            if (member.isAlong()) {
                alongTextView.setVisibility(View.VISIBLE);
                leaveLine.setVisibility(View.VISIBLE);
                leaveTextView.setVisibility(View.VISIBLE);
                alongTextView.setText(R.string.meeting_state_along_cancel);
                Log.d(TAG, "setView MultiTest 444 return  ==>" + member.toString());
                return;
            }

            // While the member's video is being looked at, the full menu appears with the
            // look-video item relabelled as cancel, but without the full-screen item.
            if (member.isLookVideo()) {
                lookVideoTextView.setVisibility(View.VISIBLE);
                followLine.setVisibility(View.VISIBLE);
                followTextView.setVisibility(View.VISIBLE);
                alongLine.setVisibility(View.VISIBLE);
                alongTextView.setVisibility(View.VISIBLE);
                leaveLine.setVisibility(View.VISIBLE);
                leaveTextView.setVisibility(View.VISIBLE);
                lookVideoTextView.setText(R.string.meeting_state_look_video_cancel);
                Log.d(TAG, "setView MultiTest 555 return  ==>" + member.toString());
                return;
            }

            // Default host menu: every action except recall, plus the full-screen item in
            // multi-video mode.
            lookVideoTextView.setVisibility(View.VISIBLE);
            followLine.setVisibility(View.VISIBLE);
            followTextView.setVisibility(View.VISIBLE);
            alongLine.setVisibility(View.VISIBLE);
            alongTextView.setVisibility(View.VISIBLE);
            leaveLine.setVisibility(View.VISIBLE);
            leaveTextView.setVisibility(View.VISIBLE);
            if (isMultiVideo()) {
                tvScreenMax.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, "setView MultiTest 666 return  ==>" + member.toString());

            return;
        } else {
            lookVideoTextView.setVisibility(View.VISIBLE);
            if (member.isLookVideo()) {
                lookVideoTextView.setText(R.string.meeting_state_look_video_cancel);
            }

            if (isMultiVideo()) {
                tvScreenMax.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Writes the window's top-left screen position into windowPos and returns true only when the
     * window sits wholly above the anchor. It measures the content as it currently stands, so
     * setView must already have set the item visibility. In every case the horizontal position
     * comes from calculateLeftPos.
     */
    private boolean calculatePopupWindowPos(View anchorView, View contentView, final int[] windowPos) {
        final int windowPos_op[] = new int[2];
        final int anchorLoc[] = new int[2];
        final int marginToScreen = DensityUtil.dip2px(context, 50);

        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();

        final int screenHeight = PhoneUtils.getScreenHeight(context);
        PhoneUtils.getScreenWidth(context);

        // 测量contentView
        contentView.measure(0, 0);
        final int contentHeight = contentView.getMeasuredHeight();
        final int contentWidth = contentView.getMeasuredWidth();

        // goUp means the space below the anchor is smaller than the content, and fitUp means the
        // space above the anchor is larger than the content. For example, screen height 1920 with
        // anchor top 1700 and height 100 leaves 120 below, so a 300-high menu goes up, and with
        // 1700 above it its top lands at y 1400.
        boolean goUp = (screenHeight - anchorLoc[1] - anchorHeight) < contentHeight
                ? true : false;
        boolean fitUp = anchorLoc[1] > contentHeight
                ? true : false;

        boolean showUp = goUp && fitUp ? true : false;

        if (goUp && fitUp) {
            windowPos_op[0] = calculateLeftPos(contentWidth, marginToScreen, anchorLoc[0]);
            windowPos_op[1] = anchorLoc[1] - contentHeight;

            windowPos[0] = windowPos_op[0];
            windowPos[1] = windowPos_op[1];
        } else if (goUp) {
            windowPos_op[0] = calculateLeftPos(contentWidth, marginToScreen, anchorLoc[0]);
            boolean fitY = (anchorLoc[1] + anchorHeight / 2 > contentHeight / 2 + 50) ? true : false;
            if (fitY) {
                windowPos_op[1] = anchorLoc[1] + anchorHeight / 2 - contentHeight / 2;
            } else {
                windowPos_op[1] = 50;
            }

            windowPos[0] = windowPos_op[0];
            windowPos[1] = windowPos_op[1];
        } else {
            windowPos_op[0] = calculateLeftPos(contentWidth, marginToScreen, anchorLoc[0]);
            windowPos_op[1] = anchorLoc[1] + anchorHeight;

            windowPos[0] = windowPos_op[0];
            windowPos[1] = windowPos_op[1];
        }
        return showUp;
    }

    /**
     * Switches to white-board colours before the reset, then shows the menu as a drop-down under
     * the anchor, leaving placement to PopupWindow instead of calculatePopupWindowPos.
     */
    public void showInWhiteBroad(View anchor, MeetingMember member) {

        isWhiteBroad = true;
        initView();
        this.member = member;
        setView();
        showAsDropDown(anchor);
    }

    /**
     * initView, the member assignment and setView must run before the position is computed,
     * because the measured content size depends on which items are visible.
     */
    public void show(View anchor, MeetingMember member) {

        initView();
        this.member = member;
        setView();

        final int windowPos[] = new int[2];

        boolean showUp = calculatePopupWindowPos(anchor, rootView, windowPos);

        // A menu placed above the anchor uses the bottom-right animation; otherwise it uses the
        // top-right one, which the constructor also sets.
        if (showUp) {
            setAnimationStyle(R.style.PopupWindowAnimationFade_bottom_right);
        } else {
            setAnimationStyle(R.style.PopupWindowAnimationFade_top_right);
        }
        // The offsets are absolute screen coordinates from the top-left corner, the same frame
        // that getLocationOnScreen uses.
        showAtLocation(anchor, Gravity.TOP | Gravity.START, windowPos[0], windowPos[1]);
    }

    /**
     * Drops the listener and the held views and clears their click handlers. After this the
     * instance cannot be shown again, because initView would dereference the nulled views.
     */
    public void deleteView() {
        //手动将各个改变量置为空
        this.context = null;
        this.rootView = null;
        setMemberControlListener(null);
        removeView(recallTextView);
        recallTextView = null;
        removeView(lookVideoTextView);
        lookVideoTextView = null;
        removeView(followLine);
        followLine = null;
        removeView(followTextView);
        followTextView = null;
        removeView(alongLine);
        alongLine = null;
        removeView(alongTextView);
        alongTextView = null;

        removeView(controlLayout);
        controlLayout = null;
    }

    /**
     * Only detaches the click handler; the view stays in the layout.
     */
    private void removeView(View view) {
        if (view != null) {
            view.setOnClickListener(null);
        }
    }

    /**
     * Each method receives the member the menu was opened for and matches one item, with
     * onClickVideoFull for the full-screen item.
     */
    public interface MemberControlListener {
        void onClickRecall(MeetingMember member);

        void onClickLookVideo(MeetingMember member);

        void onClickFollow(MeetingMember member);

        void onClickAlong(MeetingMember member);

        void onClickLeave(MeetingMember member);

        void onClickVideoFull(MeetingMember member);
    }

    /**
     * Controls whether setView may show the full-screen item.
     */
    public boolean isMultiVideo() {
        return isMultiVideo;
    }

    public void setMultiVideo(boolean multiVideo) {
        isMultiVideo = multiVideo;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Chooses which of the two full-screen labels setView writes, so set it before show.
     */
    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    public boolean isHost() {
        return isHost;
    }

    /**
     * Set before show; setView reads it to pick between the host and non-host menus.
     */
    public void setHost(boolean host) {
        isHost = host;
    }

    /**
     * Puts the window's right edge at the anchor's left x, clamped at 0 so the window never starts
     * left of the screen. For example, anchor x 200 and width 300 give -100, so the result is 0.
     */
    private int calculateLeftPos(final int windowWidth, final int marginToScreen, final int anchorPos) {
        int realPos = anchorPos - windowWidth;
        if (realPos < 0) {

            realPos = 0;
        }
        return realPos;
    }
}
