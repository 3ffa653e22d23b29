/*
 * Drives the screen for one SIP voice call: it binds the views, wires every button to the
 * SipSession stored by setSession or to the audio controls on sipContext, and redraws labels and
 * buttons from the session state in updateView. initView sets the speaker and answer behaviour
 * from the hosting CallActivity's outGoing flag and calls updateView once; updateView,
 * updateTimeView and onWhiteBoardCall are public and refresh the screen after that. A broadcast
 * receiver registered in onCreate and removed in onDestroy turns transfer requests into a SIP
 * REFER and reacts to the transfer result. The fields isConnected and isJoinWhiteBoard carry state
 * between updateView calls and decide which buttons respond.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.dao.PhoneInfoDBManager;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.sipmessage.SipMessageArgs;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class VoiceCallFragment extends BaseFragment implements ICallView {

    private static final String TAG = "VoiceCallFragment";

    /**
     * Holds the same string as EXRT_TRANSTANT; handleTranstan uses this value both as the
     * broadcast action and as the key of the extra that carries the transfer target.
     */
    public static final String ACTION_TRANSTANT = "ACTION_TRANSTANT.VoiceCallFragment";
    public static final String EXTRA_DATA = "_data";
    public static final String EXRT_TRANSTANT = "ACTION_TRANSTANT.VoiceCallFragment";
    private boolean isFirst = true;

    /**
     * Set only through setSession. Most code here checks it for null, but onDialKeyPressed and
     * updateTimeView call it directly and need a session to be present.
     */
    private SipSession mSession;
    // 显示电话号码
    private TextView callTelLabel;
    private TextView tvTelArea;
    // 显示通话时间
    private TextView callTime;

    /**
     * 拨号界面容器
     */
    private View dialTable;
    /**
     * 手柄处布局容器
     */
    private View handleView;
    //创建一个ContactManager对象
    private ContactManager contactManager;
    /*拨号界面的按钮*/
    private View dial0, dial1, dial2, dial3, dial4, dial5, dial6, dial7, dial8, dial9, dialSharp, dialStar;

    private TextView callInfoLabel;
    private ImageButton muteButton;

    /**
     * 隐藏拨号界面
     */
    private TextView hideDialTable;
    private View dialButton;
    private View spkrButton;
    private LinearLayout layoutSpkrOn;
    /**
     * 挂断按钮
     */
    private View hungUpButton;
    /**
     * 接听按钮
     */
    private View pickUpButton;

    private LinearLayout callLinearLayout;
    private LinearLayout optLinearLayout;

    private BroadcastReceiver mJoinMeetingReceiver;
    /**
     * Broadcast action that the receiver sends to handleCall2Meet.
     */
    private static final String UNI_ACTION = "cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT";

    /**
     * 成员请求码
     */
    public static int MEMBER_REQ_CODE = 2;

    private OrgMember msgMember;
    private boolean isJoinMeeting = false;

    /**
     * Set to 0 when the collapse path of hideDialTable is taken; no other value is assigned here.
     */
    private int floatWindowType = 0;
    private OrgMember info;

    /**
     * Set only by onWhiteBoardCall. updateView reads it after its state switch so that the
     * whiteboard look wins over the button states that CONNECTED turns on.
     */
    private boolean isJoinWhiteBoard = false;
    private LinearLayout meetingLayout;
    private LinearLayout whiteBoardLayout;
    private OnChangeFragmentListener mFragmentListener;
    /**
     * Reset to false in initView and set to true only when updateView sees CONNECTED. It gates the
     * speaker button for incoming calls.
     */
    private boolean isConnected = false;
    //转接
    private View mTvTrant;
    //录音
    private View imgBtnRecord;
    //创建会议
    private View createMeeting;
    //转接+暂停||转写+暂停||会议字体颜色
    private TextView transText, meetingText, tvRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered here on the activity, before any view exists. Broadcasts can
        // therefore arrive before initView has run.
        super.onCreate(savedInstanceState);
        initBrocast();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_voice_call;
    }

    @Override
    protected void initView() {
        // Must run first, because every listener below is attached to a view that initEvent looks
        // up.
        initEvent();
        /**
         * 静音
         */
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMuteClicked();
            }
        });

        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialClicked();
            }
        });

        spkrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speaker taps are ignored until the call is connected, unless the current session
                // is outgoing. An unanswered incoming call keeps the routing chosen in initView.
                if (!isConnected && !(sipContext != null && sipContext.getCurrentSession() != null && sipContext.getCurrentSession().isOutgoing())) {
                    return;
                }
                onSpkrClicked();
            }
        });

        hungUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHungUpClicked();
            }
        });

        pickUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickUpClicked();
            }
        });

        // The label flips between "隐藏", set by showDialTable, and "收起", set by hideDialTable. The
        // text decides what a tap does.
        hideDialTable.setVisibility(View.GONE);
        hideDialTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For "收起", the tap sets receiverHasHandle on the CallActivity and asks
                // FloatWindowAuthority for overlay permission. gotoMainActivity is called only
                // when the result is HAS_AUTHORITY or OTHER_AUTHORITY. Any other text collapses
                // the keypad.
                if (hideDialTable.getText().toString().equals("收起")) {
                    ((CallActivity) getActivity()).receiverHasHandle = true;
                    floatWindowType = 0;
                    int result = FloatWindowAuthority.startupNormal(getActivity(), FloatWindowAuthority.OVERLAY_PERMISSION_FRAGMENT_REQ_CODE);
                    if (result == FloatWindowAuthority.HAS_AUTHORITY || result == FloatWindowAuthority.OTHER_AUTHORITY) {
                        gotoMainActivity();
                    }
                } else {
                    onHideDialTableClicked();
                }

            }
        });

        // One listener serves all twelve keys and sends each key's view tag as the DTMF string.
        // Every key view needs a non-null tag, or onDialKeyPressed fails on toString.
        View.OnClickListener dialKeyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialKeyPressed(v.getTag());
            }
        };

        mTvTrant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button and the record and meeting buttons below only act while selected.
                // updateView selects them on CONNECTED, and a whiteboard call deselects them. When
                // active they only show a toast.
                if (!mTvTrant.isSelected()) {
                    return;
                }
                ToastUtil.showToast(mContext, R.string.feature_not_implemented);
            }
        });

        imgBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!imgBtnRecord.isSelected()) {
                    return;
                }
                ToastUtil.showToast(mContext, R.string.feature_not_implemented);
            }
        });

        createMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!createMeeting.isSelected()) {
                    return;
                }
                ToastUtil.showToast(mContext, R.string.feature_not_implemented);
            }
        });

        dial0.setOnClickListener(dialKeyListener);
        dial1.setOnClickListener(dialKeyListener);
        dial2.setOnClickListener(dialKeyListener);
        dial3.setOnClickListener(dialKeyListener);
        dial4.setOnClickListener(dialKeyListener);
        dial5.setOnClickListener(dialKeyListener);
        dial6.setOnClickListener(dialKeyListener);
        dial7.setOnClickListener(dialKeyListener);
        dial8.setOnClickListener(dialKeyListener);
        dial9.setOnClickListener(dialKeyListener);
        dialStar.setOnClickListener(dialKeyListener);
        dialSharp.setOnClickListener(dialKeyListener);

        // Cleared here so that updateView below works it out again from the session state.
        isConnected = false;
        // 默认取消麦克风静音
        sipContext.setMicrophoneMute(false);

        // On outgoing calls there is nothing to answer. Video calls go to the speaker unless the
        // build is AR_EYE, and audio calls go to the earpiece. Incoming calls ring on the speaker
        // unless the build is AR_EYE.
        if (((CallActivity) getActivity()).outGoing) {
            if (pickUpButton != null) {
                pickUpButton.setVisibility(View.GONE);
            }
            // 外呼
            if (mSession != null) {
                if (mSession.isVideoCall()) {
                    if (!VersionConfig.getInstance().isAR_EYE()) {
                        sipContext.setSpeakerphoneOn(true);
                    }
                } else {
                    sipContext.setSpeakerphoneOn(false);
                }
            }

            if (callInfoLabel != null) {
                // Video calls get the waiting label and hide both option rows, because this
                // fragment only controls audio.
                if (mSession != null && mSession.isVideoCall()) {
                    callInfoLabel.setText(R.string.waiting_for_video_call_answer);
                    callLinearLayout.setVisibility(View.GONE);
                    optLinearLayout.setVisibility(View.GONE);
                } else {
                    callInfoLabel.setText(R.string.audio_call_out);
                }
            }

        } else {
            if (!VersionConfig.getInstance().isAR_EYE()) {
                sipContext.setSpeakerphoneOn(true);
            }

            // 被叫
            if (callInfoLabel != null && mSession != null) {
                if (mSession.isVideoCall()) {
                    callInfoLabel.setText(R.string.invite_you_video_call);
                    callLinearLayout.setVisibility(View.GONE);
                    optLinearLayout.setVisibility(View.GONE);
                } else {
                    callInfoLabel.setText(R.string.audio_call_in);
                }


                // 如果开启了自动接听
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sipContext.getConfigurationService().getBoolean("auto_answer.SipConfigurationEntry", false)) {
                            if (getActivity() == null || ((CallActivity) getActivity()).outGoing) {
                                return;
                            }
                            if (mSession == null || mSession.getState() == SipInviteEventTypes.CONNECTED || mSession.getState() == SipInviteEventTypes.TERMINATED) {
                                return;
                            }
                            onPickUpClicked();
                        }
                    }
                }, 2500);
            }
        }

        // Shows the raw remote number from the activity first. updateView, called next, overwrites
        // it with a resolved name when a session exists.
        if (((CallActivity) getActivity()).remote_tel != null) {
            if (callTelLabel != null) {
                callTelLabel.setText(((CallActivity) getActivity()).remote_tel);
            }
        }
        updateView();

        // Runs last, so on AR_EYE builds it overrides every earlier speaker choice: the speaker
        // row is hidden and audio stays off the speaker.
        if (VersionConfig.getInstance().isAR_EYE()) {
            layoutSpkrOn.setVisibility(View.GONE);
            sipContext.setSpeakerphoneOn(false);
        }
    }

    /**
     * Looks up every view from rootView and hides the optional rows. optLinearLayout stays hidden
     * until updateView reaches CONNECTED, while the transfer and record rows are never shown again
     * here.
     */
    private void initEvent() {
        callTelLabel = (TextView) rootView.findViewById(R.id.call_tel);
        tvTelArea = (TextView) rootView.findViewById(R.id.tel_area);
        callInfoLabel = (TextView) rootView.findViewById(R.id.call_info);
        muteButton = (ImageButton) rootView.findViewById(R.id.mute);
        dialButton = rootView.findViewById(R.id.keys);
        spkrButton = rootView.findViewById(R.id.spkr);
        layoutSpkrOn = (LinearLayout) rootView.findViewById(R.id.ll_spkr_on);
        hungUpButton = rootView.findViewById(R.id.voice_hung_up);
        pickUpButton = rootView.findViewById(R.id.voice_pick_up);
        dialTable = rootView.findViewById(R.id.dial_table);
        handleView = rootView.findViewById(R.id.linearLayout);
        hideDialTable = (TextView) rootView.findViewById(R.id.hide_dial_table);
        callTime = (TextView) rootView.findViewById(R.id.call_time);
        dial0 = rootView.findViewById(R.id.dial_0);
        dial1 = rootView.findViewById(R.id.dial_1);
        dial2 = rootView.findViewById(R.id.dial_2);
        dial3 = rootView.findViewById(R.id.dial_3);
        dial4 = rootView.findViewById(R.id.dial_4);
        dial5 = rootView.findViewById(R.id.dial_5);
        dial6 = rootView.findViewById(R.id.dial_6);
        dial7 = rootView.findViewById(R.id.dial_7);
        dial8 = rootView.findViewById(R.id.dial_8);
        dial9 = rootView.findViewById(R.id.dial_9);
        dialStar = rootView.findViewById(R.id.dial_star);
        dialSharp = rootView.findViewById(R.id.dial_sharp);
        callLinearLayout = (LinearLayout) rootView.findViewById(R.id.call_opt);
        optLinearLayout = (LinearLayout) rootView.findViewById(R.id.ll_opt2);

        mTvTrant = rootView.findViewById(R.id.tv_trant);
        imgBtnRecord = rootView.findViewById(R.id.img_btn_record);
        createMeeting = rootView.findViewById(R.id.create_meeting);
        meetingLayout = (LinearLayout) rootView.findViewById(R.id.ll_meeting);
        whiteBoardLayout = (LinearLayout) rootView.findViewById(R.id.ll_white_board);
        optLinearLayout.setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.ll_trant)).setVisibility(View.GONE);
        ((LinearLayout) rootView.findViewById(R.id.ll_record)).setVisibility(View.GONE);
        meetingLayout.setVisibility(View.GONE);

        transText = (TextView) rootView.findViewById(R.id.trans_text);
        meetingText = (TextView) rootView.findViewById(R.id.meeting_text);
        tvRecord = (TextView) rootView.findViewById(R.id.tv_record);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // If the host activity implements OnChangeFragmentListener, this fragment registers itself
        // with it as the current fragment.
        if (getActivity() instanceof OnChangeFragmentListener) {
            mFragmentListener = (OnChangeFragmentListener) getActivity();
            mFragmentListener.setCurrentFragment(this);
        }
        // Assigned before the super call. While it is null, getNameByTel returns its fallback name
        // unchanged.
        contactManager = ContactManager.getInstance(mContext);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity that registered the receiver in onCreate. Nulling the
        // field keeps a second onDestroy from unregistering twice.
        if (mJoinMeetingReceiver != null) {
            getActivity().unregisterReceiver(mJoinMeetingReceiver);
            mJoinMeetingReceiver = null;
        }
        contactManager = null;
        mFragmentListener = null;
        super.onDestroy();
    }

    private void initBrocast() {
        mJoinMeetingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the three actions added to the filter below reach this receiver, so
                // getAction is one of them.
                if (intent.getAction().equals(UNI_ACTION)) {
                    // 处理加会成功,跳入会议界面.
                    handleCall2Meet(intent);
                } else if (intent.getAction().equals(ACTION_TRANSTANT)) {
                    handleTranstan(intent);
                } else if (intent.getAction().equals("cn.jaldevel.sip.SipMessageArgs.ACTION_SESSION_INFO_EVENT")) {
                    handleReffer(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UNI_ACTION);
        filter.addAction("cn.jaldevel.sip.SipMessageArgs.ACTION_SESSION_INFO_EVENT");
        filter.addAction(ACTION_TRANSTANT);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered. Older platforms take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mJoinMeetingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mJoinMeetingReceiver, filter);
        }
    }

    private void handleCall2Meet(Intent intent) {

    }

    /**
     * Reads the transfer target from the extra keyed by ACTION_TRANSTANT and sends it in a SIP
     * REFER on the current session. With no session or an empty value, nothing is sent.
     */
    private void handleTranstan(Intent intent) {
        String url = intent.getStringExtra(ACTION_TRANSTANT);
        if (mSession != null && !TextUtils.isEmpty(url)) {
            mSession.sendRefer(url);
        }
    }

    /**
     * Acts on the status code of a session info event. 200 ends the call through
     * CallActivity.doTerminated, or finishes a host that is not a CallActivity. 603 shows the
     * failed-transfer toast. Any other code is ignored.
     */
    private void handleReffer(Intent intent) {
        SipMessageArgs sipMessageArgs = intent.getParcelableExtra("EXTRA_SipEventArgsSIP_MESSAGE_ARGS");
        if (sipMessageArgs != null) {
            switch (sipMessageArgs.getCode()) {
                case 200:
                    if (getActivity() instanceof CallActivity) {
                        ((CallActivity) getActivity()).doTerminated();
                        Log.e(TAG, "call back");
                    } else {
                        getActivity().finish();
                        Log.e(TAG, "call finish");
                    }
                    break;
                case 603:
                    ToastUtil.showToast(getActivity(), "转接失败，对方未接听");
                    break;
            }
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The button is flipped first, and the flipped state is sent to sipContext. It is then set
     * again from isMicrophoneMute, so it shows the real mute state even if the change did not take
     * effect. Without sipContext only the icon toggles.
     */
    private void onMuteClicked() {
        Log.i(TAG, "muteButton clicked");
        muteButton.setSelected(!muteButton.isSelected());
        if (sipContext != null) {
            sipContext.setMicrophoneMute(muteButton.isSelected());
            muteButton.setSelected(sipContext.isMicrophoneMute());
        }
    }

    private void onDialClicked() {
        Log.i(TAG, "dialButton clicked");
        // 显示拨号界面
        dialButton.setSelected(true);
        showDialTable();
    }


    /**
     * Same toggle, apply and read-back pattern as mute, using setSpeakerphoneOn and isSpeakerOn.
     */
    private void onSpkrClicked() {
        Log.i(TAG, "spkrButton clicked");
        spkrButton.setSelected(!spkrButton.isSelected());
        if (sipContext != null) {
            sipContext.setSpeakerphoneOn(spkrButton.isSelected());
            spkrButton.setSelected(sipContext.isSpeakerOn());
        }
    }

    /**
     * The SIP hang-up is sent only when a session exists. doTerminated on the CallActivity runs
     * either way, so the screen closes even without a session.
     */
    private void onHungUpClicked() {
        Log.i(TAG, "hungUpButton clicked");
        if (mSession != null) {
            mSession.hangUpCall("voice click hang up");
            ((CallActivity) getActivity()).doTerminated();
        } else {
            ((CallActivity) getActivity()).doTerminated();
        }
    }

    /**
     * Accepting brings back the control handle, which updateView hides while the call is INCOMING.
     * Audio is moved to Bluetooth SCO only when the headset manager reports status 1.
     */
    private void onPickUpClicked() {
        Log.i(TAG, "pickUpButton clicked");
        if (mSession != null) {
            mSession.acceptCall();
            handleView.setVisibility(View.VISIBLE);
            if (sipContext.getBluetoothManager().getHeadsetStatus() == 1) {
                sipContext.getBluetoothManager().setBluetoothSco(true);
            }
        }
    }

    /**
     * 隐藏拨号界面
     */
    private void onHideDialTableClicked() {
        Log.i(TAG, "dialButton clicked");
        hideDialTable();
    }

    /**
     * 显示拨号界面
     */
    private void showDialTable() {
        // Fades the control handle out and the keypad in, and shows the toggle labelled "隐藏" so
        // the next tap collapses the keypad.
        handleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.gradual_hide));
        handleView.setVisibility(View.GONE);
        dialTable.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.gradual_show));
        dialTable.setVisibility(View.VISIBLE);
        hideDialTable.setText("隐藏");
        hideDialTable.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏拨号界面
     */
    private void hideDialTable() {
        // The reverse of showDialTable. It also deselects the keypad button and hides the toggle
        // again, leaving it labelled "收起".
        dialTable.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.gradual_hide));
        dialTable.setVisibility(View.GONE);
        handleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.gradual_show));
        handleView.setVisibility(View.VISIBLE);
        dialButton.setSelected(false);
        hideDialTable.setText("收起");
        hideDialTable.setVisibility(View.GONE);
    }


    /**
     * Sends the key's tag text as DTMF on the current session. Both the session and the tag must
     * be non-null.
     */
    public void onDialKeyPressed(Object dtmf) {
        mSession.sendDTMF(dtmf.toString());
    }

    /**
     * The intent is ignored; this is the same as calling updateView().
     */
    public void updateView(Intent intent) {
        updateView();
    }

    //刷新界面
    public void updateView() {
        // Each guard returns before any view is touched, so calls made with no session, before
        // attach, or before initEvent are harmless.
        if (mSession == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (pickUpButton == null) {
            return;
        }

        if (mSession.isOutgoing()) {
            pickUpButton.setVisibility(View.GONE);
        } else {
            pickUpButton.setVisibility(View.VISIBLE);
        }

        if (muteButton != null) {
            muteButton.setSelected(sipContext.isMicrophoneMute());
        }                                                                                          //隐藏tvTelArea(手机归属地)
        // The number-area label is hidden on every refresh.
        tvTelArea.setVisibility(View.GONE);
        String remotePartyDisplayName = mSession.getRemotePartyDisplayName();

        String mgs = "";

        // An empty display name is shown as it is. A non-empty one is looked up as a number, and
        // getNameByTel falls back to the same string, so display name "1001" with a group of that
        // number shows the group name, otherwise "1001".
        if (TextUtils.isEmpty(remotePartyDisplayName)) {
            mgs = mSession.getRemotePartyDisplayName();
        } else {
            mgs = getNameByTel(remotePartyDisplayName, remotePartyDisplayName);
        }
        callTelLabel.setText(mgs);
        SipInviteEventTypes state = mSession.getState();
        // With no state yet, the method returns before the speaker and whiteboard syncing below.
        if (state == null) {
            return;
        }
        switch (state) {
            case INCOMING:
                if (callInfoLabel != null) {
                    if (mSession.getMediaType() == SipCallMediaType.Video) {
                        callInfoLabel.setText(getActivity().getString(R.string.voice_video_call_incoming));
                    } else {
                        callInfoLabel.setText(getActivity().getString(R.string.voice_call_incoming));
                    }

                }
                // While ringing, only the answer button is available; onPickUpClicked shows the
                // handle again.
                handleView.setVisibility(View.GONE);
                pickUpButton.setVisibility(View.VISIBLE);
                break;
            case EARLY_MEDIA:
                break;
            case CONNECTED:
                // Reaching CONNECTED turns on the speaker button for incoming calls, shows the
                // option row and call timer, and enables the transfer, record and meeting buttons
                // with white labels.
                isConnected = true;
                pickUpButton.setVisibility(View.GONE);
                optLinearLayout.setVisibility(View.VISIBLE);
                if (callInfoLabel != null) {
                    callInfoLabel.setText(getActivity().getString(R.string.voice_call_talking));
                    callInfoLabel.setVisibility(View.GONE);
                }
                if (callTime != null) {
                    callTime.setVisibility(View.VISIBLE);
                }
                createMeeting.setSelected(true);
                imgBtnRecord.setSelected(true);
                mTvTrant.setSelected(true);
                tvRecord.setTextColor(Color.rgb(255, 255, 255));
                transText.setTextColor(Color.rgb(255, 255, 255));
                meetingText.setTextColor(Color.rgb(255, 255, 255));

                break;
            case INPROGRESS:

                break;
            case TERMINATED:
                if (callInfoLabel != null) {
                    callInfoLabel.setText(getActivity().getString(R.string.voice_call_terminated));
                }

                break;
            default:
                if (callInfoLabel != null) {
                    callInfoLabel.setText(getActivity().getString(R.string.voice_call_dialing));
                }

                break;
        }

        // Keeps the speaker icon in line with the actual routing after every refresh.
        if (spkrButton != null) {
            spkrButton.setSelected(sipContext.isSpeakerOn());
        }

        // Runs after the switch, so a whiteboard call keeps the feature buttons disabled and
        // greyed even after CONNECTED turned them on.
        if (isJoinWhiteBoard) {
            createMeeting.setSelected(false);
            imgBtnRecord.setSelected(false);
            mTvTrant.setSelected(false);
            tvRecord.setTextColor(Color.rgb(58, 84, 99));
            transText.setTextColor(Color.rgb(58, 84, 99));
            meetingText.setTextColor(Color.rgb(58, 84, 99));
        }

        if (isJoinWhiteBoard) {
            meetingLayout.setVisibility(View.GONE);
            whiteBoardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据电话号码查到人名
     * 查到名字就返回人名，查不到就返回备用名称
     */
    private String getNameByTel(String tel, String tel2) {
        // Resolves a number to a name in this order: dispatch group, organisation member, local
        // contact. The first match wins and each source is queried twice, once to test and once to
        // fetch. A local contact whose name is its number gives tel itself. The PhoneInfo branch
        // and a miss assign no name, so the result becomes tel2.
        String memName = null;

        if (contactManager == null) {
            memName = null;
            // 1.先查群组
        } else if (contactManager.getDispGroupByTel(tel) != null) {
            DispGroup group = contactManager.getDispGroupByTel(tel);
            memName = group.getGroupName();
            // 2.再查组织架构
        } else if (contactManager.getOrgMemberByAllTel(tel) != null) {
            OrgMember orgMember = contactManager.getOrgMemberByAllTel(tel);
            memName = orgMember.getMemName();
            // 3.再查本地联系人
        } else if (contactManager.getLocalContactByAllTel(tel) != null) {
            LocalContact localContact = contactManager.getLocalContactByAllTel(tel);
            if (!localContact.getNameIsPhone()) {
                memName = localContact.getName();
            } else {
                memName = tel;
            }
            // 4.查PhoneInfo数据表
        } else if (StringUtils.isCellPhone(tel) &&
                PhoneInfoDBManager.getInstance(mContext).getPhoneInfoDao() != null && ((CallActivity) getActivity()).outGoing) {
            mSession.isVideoCall();
        } else {
            memName = null;
        }

        if (TextUtils.isEmpty(memName)) {
            memName = tel2;
        }
        return memName;
    }

    public void updateTimeView() {
        // The elapsed milliseconds are computed on the calling thread, and only the label update
        // is posted to the UI thread. A start time 65,000 ms ago passes 65000 to reckonByTime.
        // Formatting errors are logged instead of thrown.
        final long duration = System.currentTimeMillis() - mSession.getStartTime();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callTime.setText(DateUtils.reckonByTime(duration));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "updateTimeView : " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void setSession(SipSession session) {
        this.mSession = session;
    }

    /**
     * Changes only the icon. Audio routing is not touched, so callers must already have set it
     * through sipContext.
     */
    public void updateSpeakerIcon(boolean isSpeaker) {
        if (spkrButton != null) {
            spkrButton.setSelected(isSpeaker);
        }
    }

    @Override
    public void onWhiteBoardCall() {
        isJoinWhiteBoard = true;
        createMeeting.setSelected(false);
        imgBtnRecord.setSelected(false);
        mTvTrant.setSelected(false);

        tvRecord.setTextColor(Color.rgb(58, 84, 99));
        transText.setTextColor(Color.rgb(58, 84, 99));
        meetingText.setTextColor(Color.rgb(58, 84, 99));

        meetingLayout.setVisibility(View.GONE);
        whiteBoardLayout.setVisibility(View.VISIBLE);
    }

    private void getData(String data) {
    }

    private void addMember() {
    }

    private void gotoMainActivity() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int result = FloatWindowAuthority.OVERLAY_PERMISSION_FRAGMENT_REQ_CODE;
    }

}
