/*
 * Drives the audio meeting control screen: a grid of members, a title with the host name and
 * member count, and buttons for mute, speakerphone, lock-all, audience-all and stopping the
 * meeting. Meeting state arrives through update, which can run before the views exist. It is
 * stored in fields and applied in onViewCreated, and update refreshes the views itself only once
 * they are bound. Member and toolbar actions go to MeetingManager, while hang-up, leave and
 * minimise go to MeetingActionListener; both are set from outside and cleared in onDestroy. Audio
 * toggles act through sipContext only after setSession has supplied a session.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberAdapter;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.MeetingMemberPopupWindow;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.meeting.MeetingManager;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 音频会议fragment
 */
public class AudioMeetingFragment extends BaseFragment implements IMeetingView, MeetingMemberPopupWindow.MemberControlListener {
    private static final String TAG = AudioMeetingFragment.class.getCanonicalName();

    protected ImageButton minButton;
    protected TextView titleTextView;
    protected TextView timeTextView;
    protected TextView notifyTextView;
    protected GridView gridView;
    protected ImageButton silentButton;
    protected ImageButton speakerButton;
    protected ImageButton allLockedButton;
    protected ImageButton allAudienceButton;
    protected LinearLayout stopLayout;

    /**
     * Starts empty so onViewCreated can bind the grid even if update has not run yet. update
     * replaces it with the caller's list.
     */
    private List<MeetingMember> list = new ArrayList<>();
    private MeetingMember host;
    private boolean isAllAudience;
    private boolean isAllLocked;
    private MeetingMemberAdapter gridAdapter;
    private SipSession sipSession;

    private MeetingManager meetingManager;
    private MeetingActionListener meetingActionListener;

    private MeetingMemberPopupWindow popupWindow;

    public void setMeetingManager(MeetingManager meetingManager) {
        this.meetingManager = meetingManager;
    }

    public void setMeetingActionListener(MeetingActionListener meetingActionListener) {
        this.meetingActionListener = meetingActionListener;
    }

    @Override
    public void onDestroy() {
        // Both collaborators are dropped here. The toolbar handlers check them for null, so
        // toolbar clicks that arrive afterwards do nothing.
        meetingManager = null;
        meetingActionListener = null;

        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_meeting_audio;
    }

    @Override
    protected void initView() {
        minButton = (ImageButton) rootView.findViewById(R.id.btn_min);
        titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
        timeTextView = (TextView) rootView.findViewById(R.id.tv_time);
        notifyTextView = (TextView) rootView.findViewById(R.id.tv_notify);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        silentButton = (ImageButton) rootView.findViewById(R.id.btn_silent);
        speakerButton = (ImageButton) rootView.findViewById(R.id.btn_speaker);
        allLockedButton = (ImageButton) rootView.findViewById(R.id.btn_all_locked);
        allAudienceButton = (ImageButton) rootView.findViewById(R.id.btn_all_audience);
        stopLayout = (LinearLayout) rootView.findViewById(R.id.ll_stop);

        minButton.setVisibility(View.GONE);//音频会议取消缩小按钮
        minButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMin();
            }
        });
        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVolumeSilent();
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSpeakerphoneOn();
            }
        });
        allLockedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAllLocked();
            }
        });

        allAudienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAllAudience();
            }
        });
        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStopMeetingClick();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 opens the contact picker to add members. Position 1 does nothing, and
                // each later position opens the control popup for that member.
                if (position == 0) {//addMember
                    addMember();
                } else if (position > 1) {
                    MeetingMember model = gridAdapter.getItem(position);
                    showPopupWindow(model);
                }
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built with the host known at this point. A later update only passes new
        // items to setItems, so the adapter keeps this host.
        gridAdapter = new MeetingMemberAdapter(mContext, sipContext.getLoginUser(), host);
        gridAdapter.setItems(list);
        gridView.setAdapter(gridAdapter);
        // The count in the title is one more than the member list, so three members show 4. With
        // no host yet, the name part is empty.
        titleTextView.setText(getString(R.string.meeting_control_title, host != null ? host.getName() : "", list.size() + 1));
        allAudienceButton.setSelected(isAllAudience);
        allLockedButton.setSelected(isAllLocked);
    }

    @Override
    public void update(MeetingMember host, List<MeetingMember> members, boolean isAllAudience, boolean isAllLocked, boolean isAllFollow) {
        this.host = host;
        this.list = members;
        this.isAllAudience = isAllAudience;
        this.isAllLocked = isAllLocked;
        // A null member list becomes an empty one so the title count and the adapter never see
        // null.
        if (this.list == null) {
            this.list = new ArrayList<>(0);
        }
        if (gridAdapter != null) {
            gridAdapter.setItems(list);
        }
        // titleTextView serves as the sign that initView has run; before that, the values are only
        // stored and onViewCreated applies them. Only this path also refreshes the speaker button
        // from the actual speaker state.
        if (titleTextView != null) {
            titleTextView.setText(getString(R.string.meeting_control_title, host != null ? host.getName() : "", list.size() + 1));
            allAudienceButton.setSelected(isAllAudience);
            allLockedButton.setSelected(isAllLocked);
            speakerButton.setSelected(sipContext.isSpeakerOn());
        }
    }

    @Override
    public void setSession(SipSession sipSession) {
        this.sipSession = sipSession;
    }

    @Override
    public void setSipContect(SipContext sipContect) {
        // Assigns the sipContext used by onViewCreated and by the mute and speaker toggles.
        this.sipContext = sipContect;
    }

    @Override
    public void updateTimeView(final long time) {
        try {
            // A start time of 0 shows zero elapsed time. Otherwise the elapsed time is now minus
            // the start, so a start 65000 ms ago passes 65000 to reckonByTime.
            long calTime = 0;
            if (time != 0) {
                calTime = System.currentTimeMillis() - time;
            }
            final long finalCalTime = calTime;
            // The text is set through runOnUiThread so callers need not be on the UI thread. If
            // the fragment is detached, getActivity returns null and the outer catch absorbs the
            // failure.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        timeTextView.setText(DateUtils.reckonByTime(finalCalTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showNotify(final String notify) {
        final Activity activity = getActivity();
        // Skipped when the views are not bound or the fragment has no activity to post to.
        if (notifyTextView == null || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyTextView.setVisibility(View.VISIBLE);
                notifyTextView.setText(notify);
            }
        });

    }

    @Override
    public void onClickRecall(MeetingMember meetingMember) {
        meetingManager.reCall(meetingMember.getState(), meetingMember.getTel());
    }

    @Override
    public void onClickLeave(MeetingMember meetingMember) {
        // The listener is told before the hangup request goes to MeetingManager.
        if (meetingActionListener != null) {
            meetingActionListener.onClickLeave(meetingMember);
        }
        meetingManager.hangup(meetingMember.getState(), meetingMember.getTel());
    }

    @Override
    public void onClickAudience(MeetingMember meetingMember) {
        // Sends the member's number with its current audience flag. onClickAlong does the same
        // with the along flag.
        meetingManager.sendAudience(meetingMember.getTel(), meetingMember.isAudience());
    }

    @Override
    public void onClickAlong(MeetingMember meetingMember) {
        meetingManager.alongCall(meetingMember.getTel(), meetingMember.isAlong());
    }

    //改变静音状态
    private void changeVolumeSilent() {
        SCLog.i(TAG, "changeSilentState");
        // The requested state is the opposite of what the button shows. The button is then set
        // from the mute state read back, so it matches the real state even if the request did not
        // take effect. Nothing changes until setSession has supplied a session.
        boolean isMute = !silentButton.isSelected();
        if (sipSession != null) {
            sipContext.setMicrophoneMute(isMute);
            silentButton.setSelected(sipContext.isMicrophoneMute());
        }
    }

    private void changeSpeakerphoneOn() {
        SCLog.i(TAG, "changeSpeakerphoneOn");
        // isSpeakerphoneOn is the requested speakerphone-on state. The button is then set
        // from the actual speaker state.
        boolean isSpeakerphoneOn = !speakerButton.isSelected();
        if (sipSession != null) {
            sipContext.setSpeakerphoneOn(isSpeakerphoneOn);
            speakerButton.setSelected(sipContext.isSpeakerOn());
        }
    }

    private void changeAllLocked() {
        SCLog.i(TAG, "changeAllLocked");
        // Lock-all and audience-all send a request without arguments and leave their buttons
        // unchanged here. The selected state of these buttons is set by update.
        if (meetingManager != null) {
            meetingManager.sendAllLock();
        }
    }

    private void changeAllAudience() {
        SCLog.i(TAG, "changeAllAudience");
        if (meetingManager != null) {
            meetingManager.sendAllAudience();
        }
    }

    private void onStopMeetingClick() {
        SCLog.i(TAG, "onStopMeetingClick");
        if (meetingActionListener != null) {
            meetingActionListener.onHangUpClick();
        }
    }

    private void addMember() {
        Intent intent = new Intent(getActivity(), SelectMeetMemberActivity.class);
        // The picker is started from the activity, so its result goes to the activity's
        // onActivityResult with CODE_ADD_MEMBER, not to this fragment.
        getActivity().startActivityForResult(intent, MeetingActivity.CODE_ADD_MEMBER);
    }

    private void showPopupWindow(MeetingMember meetingMember) {
        // The popup is created once and reused. This fragment is its listener, so popup actions
        // arrive in the MemberControlListener methods above.
        if (popupWindow == null) {
            popupWindow = new MeetingMemberPopupWindow(getActivity());
            popupWindow.setMemberControlListener(this);
        }
        popupWindow.showPopupWindow(gridView, meetingMember);
    }

    private void onClickMin() {
        SCLog.i(TAG, "onClickMin");
        if (meetingActionListener != null) {
            meetingActionListener.onClickMin();
        }
    }


    /**
     * Connection, join, leave and webcam callbacks are no-ops in this fragment.
     */
    @Override
    public void connected() {

    }

    @Override
    public void joinMeet(List<MeetingMember> list) {

    }

    @Override
    public void leaveMeet(List<MeetingMember> list) {

    }

    /**
     * Returns false, so this fragment does not consume the back press.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void closeWebcam(String tel) {

    }
}
