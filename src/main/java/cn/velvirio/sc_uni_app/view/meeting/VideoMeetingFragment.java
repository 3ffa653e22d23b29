/*
 * Shows a video meeting screen: the remote and local TextureViews are bound to the SIP context's
 * video manager, a row of call buttons (mute, speaker, stop sending video, switch camera, hang up,
 * minimise) sits over the video, and a control panel slides in to list members and offer
 * whole-meeting toggles. The host side pushes state in through the IMeetingView methods (update,
 * setSession, updateTimeView, showNotify, connected). Member actions from the list adapter and the
 * popup window go out as MeetingManager commands, and hang up and minimise go to the
 * MeetingActionListener. onStart binds the texture views and onStop unbinds them, unless initVideo
 * was cleared, which skips one unbind. setMeetingManager and setSipContect must be called before
 * onStart, because onStart and the click handlers dereference both without null checks.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberControlAdapter;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.MeetingControlPopupWindow;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.meeting.MeetingManager;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 视频会议Fragment
 */
public class VideoMeetingFragment extends BaseFragment implements IMeetingView,
        MeetingMemberControlAdapter.MemberControlListener, MeetingControlPopupWindow.MemberControlListener {
    /**
     * Log tag passed to SCLog by the click handlers below.
     */
    private static final String TAG = VideoMeetingFragment.class.getCanonicalName();

    protected View sendVideoLayout;
    protected ImageButton sendVideoButton;
    protected TextureView remoteTextureView;
    protected TextureView localTextureView;

    protected ImageButton minButton;
    protected TextView titleTextView;
    protected TextView timeTextView;
    protected TextView notifyTextView;
    protected LinearLayout stopLayout; //挂断会议
    protected View moreLayout;
    protected ImageButton whiteBoardButton;
    protected ImageButton controlButton;
    protected View silentLayout;
    protected ImageButton silentButton;
    protected View speakerLayout;
    protected ImageButton speakerButton;
    protected View cameraChangeLayout;
    protected ImageButton cameraChangeButton;

    protected View coverView;
    protected LinearLayout controlLayout;
    protected TextView countTextView;
    protected TextView addTextView;
    protected ListView listView;
    View footer;
    protected LinearLayout allAudienceLayout;
    protected TextView allAudienceTextView;
    protected LinearLayout allLockedLayout;
    protected TextView allLockedTextView;
    protected LinearLayout allFollowLayout;
    protected TextView allFollowTextView;

    /**
     * Chooses both the layout resource and the slide direction of the control panel, so it has to
     * be set before the layout is requested.
     */
    private boolean landscape = false;
    /**
     * Cached member list; update replaces it and onViewCreated feeds it to the adapter. Every
     * count shown is size() + 1, so with three entries the title and count text both show 4.
     */
    private List<MeetingMember> list = new ArrayList<>();
    /**
     * These three flags are cached by update so that onViewCreated can apply them when update
     * arrived before the views existed.
     */
    private boolean isAllAudience;
    private boolean isAllLocked;
    private boolean isAllFollow;
    /**
     * May be null; the title then uses an empty name.
     */
    private MeetingMember host;

    //本会议相关
    private MeetingManager meetingManager;
    private SipSession sipSession;
    private MeetingMemberControlAdapter listAdapter;
    private MeetingControlPopupWindow popupWindow;
    private MeetingActionListener meetingActionListener;
    // 是否初始化视频控件；为false时只跳过一次，onStop后恢复为true
    private boolean initVideo = true;

    public void setMeetingManager(MeetingManager meetingManager) {
        this.meetingManager = meetingManager;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setMeetingActionListener(MeetingActionListener meetingActionListener) {
        this.meetingActionListener = meetingActionListener;
    }

    /**
     * Passing false keeps the texture views attached through the next onStop, and onStart then
     * skips rebinding them.
     */
    public void setInitVideo(boolean initVideo) {
        this.initVideo = initVideo;
    }
    @Override
    protected int getLayoutResource() {
        if (landscape) {
            return R.layout.fragment_meeting_video_h;
        } else {
            return R.layout.fragment_meeting_video_v;
        }

    }

    @Override
    public void initView() {
        remoteTextureView = (TextureView) rootView.findViewById(R.id.remote_video);
        localTextureView = (TextureView) rootView.findViewById(R.id.local_video);

        minButton = (ImageButton) rootView.findViewById(R.id.btn_min);
        titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
        timeTextView = (TextView) rootView.findViewById(R.id.tv_time);
        notifyTextView = (TextView) rootView.findViewById(R.id.tv_notify);

        moreLayout = rootView.findViewById(R.id.ll_more);
        whiteBoardButton = (ImageButton) rootView.findViewById(R.id.btn_white_board);
        controlButton = (ImageButton) rootView.findViewById(R.id.btn_control);

        silentLayout = rootView.findViewById(R.id.ll_silent);
        silentButton = (ImageButton) rootView.findViewById(R.id.btn_silent);
        speakerLayout = rootView.findViewById(R.id.ll_speaker);
        speakerButton = (ImageButton) rootView.findViewById(R.id.btn_speaker);
        sendVideoLayout = rootView.findViewById(R.id.ll_stop_video);
        sendVideoButton = (ImageButton) rootView.findViewById(R.id.btn_stop_send_video);
        cameraChangeLayout = rootView.findViewById(R.id.ll_camera_change);
        cameraChangeButton = (ImageButton) rootView.findViewById(R.id.btn_camera_change);

        stopLayout = (LinearLayout) rootView.findViewById(R.id.ll_stop);

        coverView = rootView.findViewById(R.id.the_cover);
        controlLayout = (LinearLayout) rootView.findViewById(R.id.ll_control);
        countTextView = (TextView) rootView.findViewById(R.id.tv_count);
        addTextView = (TextView) rootView.findViewById(R.id.tv_add);
        listView = (ListView) rootView.findViewById(R.id.listView);
        allAudienceLayout = (LinearLayout) rootView.findViewById(R.id.ll_all_audience);
        allAudienceTextView = (TextView) rootView.findViewById(R.id.tv_all_audience);
        allLockedLayout = (LinearLayout) rootView.findViewById(R.id.ll_all_locked);
        allLockedTextView = (TextView) rootView.findViewById(R.id.tv_all_locked);
        allFollowLayout = (LinearLayout) rootView.findViewById(R.id.ll_all_follow);
        allFollowTextView = (TextView) rootView.findViewById(R.id.tv_all_follow);

        minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMin();
            }
        });
        whiteBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWhiteBoard();
            }
        });
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControl();
            }
        });
        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVolumeSilent();
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeakerphoneOn();
            }
        });
        sendVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStopSendVideo();
            }
        });
        cameraChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCamera();
            }
        });
        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopMeetingClick();
            }
        });

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControl();
            }
        });

        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddMember();
            }
        });
        allAudienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAllAudience();
            }
        });
        allLockedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAllLocked();
            }
        });
        allFollowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAllFollow();
            }
        });

        remoteTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the remote video toggles the overlay. If minButton is GONE it passes
                // true and every overlay control is shown; otherwise it passes false and they are
                // all hidden.
                showControlButton(minButton.getVisibility() == View.GONE);
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is added before setAdapter. On older Android releases addFooterView throws
        // once an adapter is set.
        footer = View.inflate(mContext, R.layout.list_footer_popup_view, null);
        // The adapter is built from the cached host and list, so state delivered by update before
        // the view existed appears on first display.
        listAdapter = new MeetingMemberControlAdapter(mContext, host);
        listAdapter.setMemberControlListener(this);
        listAdapter.setItems(list);
        listAdapter.setAllAudience(isAllAudience);
        listView.addFooterView(footer);
        listView.setAdapter(listAdapter);

        // The format gets the host's name (or an empty string) and the member count including one
        // extra. For example, host "A" with 2 list entries gives the arguments "A" and 3.
        titleTextView.setText(getString(R.string.meeting_control_title, (host != null ? host.getName() : ""), list.size() + 1));
        // The control panel always starts closed; showControl opens it.
        controlButton.setSelected(false);
        coverView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.GONE);
        countTextView.setText(getString(R.string.meeting_choose_member, list.size() + 1));
        allAudienceLayout.setSelected(isAllAudience);
        allAudienceTextView.setTextColor(getResources().getColor(isAllAudience ? R.color.button_blue : R.color.field_white_text));
        allLockedLayout.setSelected(isAllLocked);
        allLockedTextView.setTextColor(getResources().getColor(isAllLocked ? R.color.button_blue : R.color.field_white_text));
        allFollowLayout.setSelected(isAllFollow);
        allFollowTextView.setTextColor(getResources().getColor(isAllFollow ? R.color.button_blue : R.color.field_white_text));
    }

    @Override
    public void onStart() {
        super.onStart();
        // When initVideo was cleared before the last stop, the views stayed attached, so binding
        // is skipped here.
        if(initVideo) {
            sipContext.getVideoManager().init(remoteTextureView, localTextureView);
            // If the meeting is already running, the socket is started now, because connected() is
            // otherwise called only from outside.
            if (meetingManager.isInMeeting()) {
                connected();
            }

        }

    }

    @Override
    public void onStop() {
        // Passing nulls detaches the texture views from the video manager. In the skip case
        // nothing is detached, and the flag is reset so that the next stop detaches normally.
        if(initVideo)
            sipContext.getVideoManager().changeTextureView(null, null, false);
        else
            initVideo = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The manager and listener references are dropped here. The popup's view is removed and
        // the popup is released, so a later onClickMore would build a new one.
        meetingManager = null;
        meetingActionListener = null;
        if (popupWindow != null) {
            popupWindow.deleteView();
            popupWindow = null;
        }
        super.onDestroy();
    }


    @Override
    public void connected() {
        // Called when the meeting connects; it only starts the video manager's socket and leaves
        // the view state as it is.
        sipContext.getVideoManager().startSocket();
    }

    @Override
    public void update(MeetingMember host, List<MeetingMember> list, boolean isAllAudience, boolean isAllLocked, boolean isAllFollow) {
        this.host = host;
        this.list = list;
        this.isAllAudience = isAllAudience;
        this.isAllLocked = isAllLocked;
        this.isAllFollow = isAllFollow;
        if (this.list == null) {
            this.list = new ArrayList<>(0);
        }
        // The adapter is null before onViewCreated. In that case only the cached fields are
        // updated and onViewCreated applies them later.
        if (listAdapter != null) {
            this.listAdapter.setHost(this.host);
            this.listAdapter.setAllAudience(this.isAllAudience);
            this.listAdapter.setItems(this.list);
        }
        // titleTextView stands in for all panel views, because initView assigns them together. If
        // it is non-null, the others are treated as bound too.
        if (titleTextView != null) {
            titleTextView.setText(getString(R.string.meeting_control_title, (host != null ? host.getName() : ""), this.list.size() + 1));
            countTextView.setText(getString(R.string.meeting_choose_member, this.list.size() + 1));
            allAudienceLayout.setSelected(isAllAudience);
            allAudienceTextView.setTextColor(getResources().getColor(isAllAudience ? R.color.button_blue : R.color.field_white_text));
            allLockedLayout.setSelected(isAllLocked);
            allLockedTextView.setTextColor(getResources().getColor(isAllLocked ? R.color.button_blue : R.color.field_white_text));
            allFollowLayout.setSelected(isAllFollow);
            allFollowTextView.setTextColor(getResources().getColor(isAllFollow ? R.color.button_blue : R.color.field_white_text));
            // The speaker button mirrors the actual speaker state read from the SIP context, not
            // the cached flags.
            speakerButton.setSelected(sipContext.isSpeakerOn());
        }
    }

    @Override
    public void setSession(SipSession sipSession) {
        this.sipSession = sipSession;
        if(this.sipSession.getEventType() == SipInviteEventTypes.CONNECTED) {
            sipContext.getVideoManager().init(remoteTextureView, localTextureView);
        }
    }

    @Override
    public void setSipContect(SipContext sipContext){
        this.sipContext = sipContext;
    }

    @Override
    public void updateTimeView(final long startTime) {
        try {
            long reckon = startTime != 0 ? (System.currentTimeMillis() - startTime) : 0;
            // When the fragment is detached there is no activity to post to, so the tick is
            // dropped.
            if(getActivity() == null)
                return;
            final long time = reckon;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (timeTextView != null)
                            timeTextView.setText(DateUtils.reckonByTime(time));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showNotify(final String notify) {
        // The text is dropped when the view is not bound yet or the fragment is detached; it is
        // not queued.
        if (notifyTextView == null || getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyTextView.setText(notify);
            }
        });
    }

    @Override
    public void closeWebcam(String tel) {

    }

    @Override
    public void joinMeet(List<MeetingMember> list) {

    }

    @Override
    public void leaveMeet(List<MeetingMember> list) {

    }

    @Override
    public boolean onBackPressed() {
        //控制面板显示时，后退键先关闭面板
        if (View.GONE != coverView.getVisibility()) {
            hideControl();
            return true;
        }
        return false;
    }

    @Override
    public void onClickVideoFull(MeetingMember member) {

    }

    @Override
    public void onClickAudience(MeetingMember member) {
        // Sends the member's tel together with the audience flag currently stored on the member.
        // The list changes only when a later update arrives.
        meetingManager.sendAudience(member.getTel(), member.isAudience());
    }

    @Override
    public void onClickMore(View anchor, MeetingMember member) {
        // The popup is created lazily, once, and reused for every member. This fragment receives
        // its menu callbacks.
        if (popupWindow == null) {
            popupWindow = new MeetingControlPopupWindow(mContext);
            popupWindow.setMemberControlListener(this);
        }
        popupWindow.show(anchor, member);
    }

    @Override
    public void onClickLookVideo(MeetingMember member) {
        // Like the audience action, this forwards the member's current look-video flag as stored
        // and leaves the UI unchanged.
        meetingManager.sendLookVideo(member.getTel(), member.isLookVideo());
    }

    @Override
    public void onClickFollow(MeetingMember member) {
        // Forwards the member's current follow flag; the list refreshes only through update.
        meetingManager.sendFollow(member.getTel(), member.isFollow());
    }

    @Override
    public void onClickAlong(MeetingMember member) {
        // Forwards the member's current along flag to alongCall.
        meetingManager.alongCall(member.getTel(), member.isAlong());
    }

    @Override
    public void onClickRecall(MeetingMember member) {
        // reCall takes the member state first and the tel second, the opposite order from the send
        // methods.
        meetingManager.reCall(member.getState(), member.getTel());
    }

    @Override
    public void onClickLeave(MeetingMember member) {
        // The listener hears about the leave before the hangup is sent. The hangup is sent even
        // when no listener is set.
        if (meetingActionListener != null) {
            meetingActionListener.onClickLeave(member);
        }
        meetingManager.hangup(member.getState(), member.getTel());
    }


    protected void onClickAddMember() {
        // The request is started on the activity, so the result arrives in the activity's
        // onActivityResult with CODE_ADD_MEMBER and not in this fragment.
        Intent intent = new Intent(getActivity(), SelectMeetMemberActivity.class);
        getActivity().startActivityForResult(intent, MeetingActivity.CODE_ADD_MEMBER);
    }

    protected void onClickWhiteBoard() {

    }

    protected void onClickAllAudience() {
        // The whole-meeting toggles only send commands. The highlighted state of these rows
        // changes when update delivers new flags.
        meetingManager.sendAllAudience();
    }

    protected void onClickAllLocked() {
        meetingManager.sendAllLock();
    }

    protected void onClickAllFollow() {
        meetingManager.sendAllFollow();
    }

    private void showControl() {
        // One animation instance drives both the cover and the panel. They become visible at
        // animation start so that they can be seen sliding in, and the control button is marked
        // selected at the same moment.
        Animation animation;
        if (landscape) {
            animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
        } else {
            animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlButton.setSelected(true);
                coverView.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The cover is animated too, because tapping it closes the panel through hideControl.
        coverView.startAnimation(animation);
        controlLayout.startAnimation(animation);
    }

    private void hideControl() {
        Animation animation;
        if (landscape) {
            // The slide direction mirrors showControl: right in landscape, bottom in portrait.
            animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        } else {
            animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coverView.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
                controlButton.setSelected(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        coverView.startAnimation(animation);
        controlLayout.startAnimation(animation);
    }

    private void showControlButton(boolean show) {
        // Applies one visibility to every overlay control around the video. The video surfaces and
        // the control panel are not affected.
        final int visibility = show ? View.VISIBLE : View.GONE;
        if (minButton != null)
            minButton.setVisibility(visibility);
        if (titleTextView != null)
            titleTextView.setVisibility(visibility);
        if (timeTextView != null)
            timeTextView.setVisibility(visibility);
        if (notifyTextView != null)
            notifyTextView.setVisibility(visibility);
        if (stopLayout != null)
            stopLayout.setVisibility(visibility);
        if (moreLayout != null)
            moreLayout.setVisibility(visibility);
        if (silentLayout != null)
            silentLayout.setVisibility(visibility);
        if (speakerLayout != null)
            speakerLayout.setVisibility(visibility);
        if (sendVideoLayout != null)
            sendVideoLayout.setVisibility(visibility);
        if (cameraChangeLayout != null)
            cameraChangeLayout.setVisibility(visibility);
    }

    /**
     * 改变静音状态
     */
    private void changeVolumeSilent() {
        SCLog.i(TAG, "changeSilentState");
        // The target state is the inverse of the button. The button is then set from the mute
        // state read back, so it follows what the SIP context reports. With no session nothing
        // changes.
        boolean isSlient = !silentButton.isSelected();
        if (sipSession != null) {
            sipContext.setMicrophoneMute(isSlient);
            silentButton.setSelected(sipContext.isMicrophoneMute());
        }
    }

    private void changeSpeakerphoneOn() {
        SCLog.i(TAG, "changeSpeakerphoneOn");
        // This follows the same pattern as muting: request the inverse of the button, then set the
        // button from the speaker state read back.
        boolean isSpeakerphoneOn = !speakerButton.isSelected();
        if (sipSession != null) {
            sipContext.setSpeakerphoneOn(isSpeakerphoneOn);
            speakerButton.setSelected(sipContext.isSpeakerOn());
        }
    }

    /**
     * 停止发送预览
     */
    private void changeStopSendVideo() {
        SCLog.i(TAG, "changeStopSendVideo");
        // A selected button means the preview is not being sent. An unselected button gives send
        // true, which calls sendPreview(false), and the button is then selected if isSendPreview
        // reports false.
        boolean send = !sendVideoButton.isSelected();
        if(sipSession != null) {
            sipContext.getVideoManager().sendPreview(!send);
            sendVideoButton.setSelected(!sipContext.getVideoManager().isSendPreview());
        }
    }

    /**
     * 翻转摄像头
     */
    private void changeCamera() {
        SCLog.i(TAG, "changeCamera");
        // Unlike the other toggles, this flips the button without reading state back and does not
        // check for a session.
        boolean selected = !cameraChangeButton.isSelected();
        cameraChangeButton.setSelected(selected);
        sipContext.getVideoManager().toggleCamera();
    }

    private void onStopMeetingClick() {
        // Hang up is left entirely to the listener; without a listener, the click only logs.
        SCLog.i(TAG, "onStopMeetingClick");
        if (meetingActionListener != null) {
            meetingActionListener.onHangUpClick();
        }
    }

    private void onClickMin() {
        // Minimising is likewise delegated to the listener and does nothing else here.
        SCLog.i(TAG, "onClickMin");
        if (meetingActionListener != null) {
            meetingActionListener.onClickMin();
        }
    }

}
