/*
 * Runs the in-call video screen: it picks a landscape or portrait layout, wires the call buttons
 * and keeps the views in step with the SipSession and with the audio state held by sipContext. The
 * session arrives through setSession. Until then most handlers only flip their button or do
 * nothing, and updateView returns at once. onResume hands the two TextureViews to the video
 * manager and registers this fragment as the stream listener, whose callbacks show or hide cover
 * views on the main looper. Swap, camera, no-picture, speaker and mute state is written into the
 * fragment arguments under "test" and read back by initView when the view is rebuilt.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.VideoManager;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * Serves two roles: it is the call view driven through ICallView, and it is the stream listener
 * whose callbacks toggle the black covers over the video views.
 */
public class VideoCallFragment extends BaseFragment implements ICallView, VideoManager.VideoStreamUpdateListener {

    private static final String TAG = "VideoCallFragment";

    /**
     * Set only when the host activity implements the listener interface, and cleared in onDestroy.
     */
    private OnChangeFragmentListener mFragmentListener;
    SipConfigurationService configurationService;

    /**
     * Configuration keys for the speaker and mute choices; initView reads them back, so the last
     * choice carries over to later calls.
     */
    public final static String GENERIC_SpeakerphoneOn          = "GENERIC_SpeakerphoneOn";
    public final static String GENERIC_MicrophoneMute          = "GENERIC_MicrophoneMute";
    /**
     * Defaults used when the configuration holds no stored value: speaker on, microphone not
     * muted.
     */
    private boolean isSpeakerphoneOn = true;
    private boolean isMicrophoneMute = false;
    /**
     * Copied from CallActivity.landscape in getLayoutResource; it picks the layout and is the only
     * case in which loadRemoteVideoPreview resizes the large view.
     */
    private boolean landscape = false;//默认竖屏
    private boolean videoPtt = false;
    /**
     * Makes acceptCall run at most once per initView, even if the pick-up button is tapped
     * repeatedly.
     */
    private boolean pickedUp=false;
    /**
     * Reset on each layout choice, so loadRemoteVideoPreview sizes the large view once per
     * inflated layout.
     */
    boolean resizeLargeView = false;

    private TextureView largeVideo;
    private TextureView liteVideo;
    private TextView callTelLabel;
    private TextView callTime;
    private View videoHungUp;
    private ImageButton voiceHungUp;
    private View rotateButton;
    private View videoMuteLayout;
    private ImageButton videoMute;
    private View videoNoPicLayout;
    private ImageButton videoNoPic;
    private View videoSpeakLayout;
    private ImageButton videoSpeaker;
    private View videoChangeLayout;
    private ImageButton videoPickUp;
    private LinearLayout videoPickUpBar;
    private ImageButton minBtn;
    private View vLiteVideoCover;
    private View vLargeVideoCover;

    /**
     * When true, changePosition passes largeVideo first to changeTextureView; onStreamStop uses it
     * to choose which cover to show.
     */
    private boolean mSwitch;// 是否交换视频大小
    private boolean isFacing;// 前置摄像头
    /**
     * Goes false once no-picture is selected while a session exists; updateView then hides the
     * camera-switch row.
     */
    private boolean mIsSendVideo;
    /**
     * Created in onViewCreated, so stream callbacks that arrive before then are dropped rather
     * than posted.
     */
    private Handler mainHandler;

    private SipSession mSession;

    private ContactManager contactManager;//获取联系人管理类的类

    /**
     * The empty Bundle guarantees getArguments() is non-null, which initView, onSaveInstanceState
     * and onDestroyView rely on when they read or write the "test" bundle.
     */
    public static VideoCallFragment newInstance() {
        VideoCallFragment vFragment = new VideoCallFragment();
        Bundle args = new Bundle();
        vFragment.setArguments(args);
        return vFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "VideoCallFragment.onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof OnChangeFragmentListener) {
            mFragmentListener = (OnChangeFragmentListener) getActivity();
            mFragmentListener.setCurrentFragment(this);
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected int getLayoutResource() {
        Log.i("qqq", "VideoCallFragment.onCreateView()");
        setHasOptionsMenu(true);//显示菜单
        configurationService = sipContext.getConfigurationService();
        CallActivity activity = ((CallActivity) getActivity());
        landscape = CallActivity.landscape;//横屏
        videoPtt = configurationService.getBoolean("VIDEO_PTT.SipConfigurationEntry",false);
        resizeLargeView = false;
        Log.i(TAG,"AR_EYE "+VersionConfig.getInstance().isAR_EYE());
        if (VersionConfig.getInstance().isAR_EYE()) {
            return R.layout.activity_video_call;
        }else if(landscape)//横屏显示
            return R.layout.activity_video_call;
        else
            return R.layout.activity_video_call_v;


    }

    @Override
    protected void initView() {
        initEvent();
        mIsSendVideo = true;
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRotateClicked();
            }
        });
        videoHungUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoHungUpClicked();
            }
        });
        if (videoSpeaker != null) {
            videoSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoSpeakerClicked();
                }
            });
        }
        if (videoMute != null) {
            videoMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoMuteClicked();
                }
            });
        }
        if (videoNoPic != null) {
            videoNoPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoNoPicClicked();
                }
            });
        }

        if (videoPickUp != null) {
            videoPickUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoPickUpClicked();

                }
            });

        }
        if(voiceHungUp != null){
            voiceHungUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoHungUpClicked();
                }
            });
        }

        if (largeVideo != null) {
            largeVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the large video toggles the controls: they are shown when the
                    // hang-up button is currently gone, and hidden otherwise.
                    showControlButton(videoHungUp.getVisibility() == View.GONE);
                }
            });
        }

        if (liteVideo != null) {
            liteVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoSwitchClick();
                }
            });
        }

        // Stored values override the field defaults and are pushed to sipContext at once, so audio
        // routing matches the buttons before any session exists.
        isMicrophoneMute = configurationService.getBoolean(GENERIC_MicrophoneMute, isMicrophoneMute);
        isSpeakerphoneOn = configurationService.getBoolean(GENERIC_SpeakerphoneOn, isSpeakerphoneOn);
        Log.i(TAG, "isMicrophoneMute=" + isMicrophoneMute + "  ,isSpeakerphoneOn=" + isSpeakerphoneOn);
        sipContext.setMicrophoneMute(isMicrophoneMute);
        // AR_EYE ignores the stored speaker choice, routes audio to the earpiece and hides the
        // speaker and camera-switch rows.
        if (VersionConfig.getInstance().isAR_EYE()) {
            sipContext.setSpeakerphoneOn(false);
            videoSpeakLayout.setVisibility(View.GONE);
            videoChangeLayout.setVisibility(View.GONE);
        } else {
            sipContext.setSpeakerphoneOn(isSpeakerphoneOn);
        }

        callTime.setText("00:00");
        mSwitch = false;
        pickedUp=false;
        // Restores the saved state only when the layout has a mute button, the same condition
        // under which the save methods write the button values.
        if (getArguments().getBundle("test") != null && videoMute != null) {
            initSavedView(getArguments().getBundle("test"));
        }

        // The minimise button stays hidden, and its click handler does nothing.
        minBtn.setVisibility(View.GONE);
        minBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Looks up every control in rootView; a control missing from the current layout stays null,
     * which is why later code null-checks most of them. ZS_PROJ builds hide the no-picture row.
     */
    private void initEvent() {
        largeVideo = (TextureView) rootView.findViewById(R.id.large_video);
        liteVideo = (TextureView) rootView.findViewById(R.id.lite_video);
        callTime = (TextView) rootView.findViewById(R.id.call_time );
        videoHungUp = rootView.findViewById(R.id.video_hung_up );
        videoChangeLayout = rootView.findViewById(R.id.ll_video_change);
        rotateButton = rootView.findViewById(R.id.video_change);
        videoMuteLayout = rootView.findViewById(R.id.ll_video_mute);
        videoMute = (ImageButton) rootView.findViewById(R.id.video_mute );
        videoNoPicLayout = rootView.findViewById(R.id.ll_video_nopic);
        videoNoPic = (ImageButton) rootView.findViewById(R.id.video_no_pic );
        videoSpeakLayout = rootView.findViewById(R.id.ll_video_speak);
        videoSpeaker = (ImageButton) rootView.findViewById(R.id.video_speaker );
        videoPickUp = (ImageButton) rootView.findViewById(R.id.video_pick_up );
        voiceHungUp=(ImageButton) rootView.findViewById(R.id.voice_hung_up);
        videoPickUpBar = (LinearLayout) rootView.findViewById(R.id.video_pick_up_bar );
        minBtn = (ImageButton) rootView.findViewById(R.id.btn_min);
        callTelLabel=(TextView) rootView.findViewById(R.id.call_tel);
        vLiteVideoCover = rootView.findViewById(R.id.v_lite_video_cover);
        vLargeVideoCover = rootView.findViewById(R.id.v_large_video_cover);
        if (VersionConfig.getInstance().isZS_PROJ()) {
            videoNoPicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the saved swap before the camera and button states. onVideoNoPicClicked toggles from
     * the freshly unselected button, so a saved true ends selected and, with a session, stops the
     * preview. Speaker is applied only with a session, and a missing "Speaker" key reads as false.
     * Mute is touched only when the saved value is true: it is set with a session and cleared
     * without one.
     */
    private void initSavedView(Bundle bundle) {
        mSwitch = bundle.getBoolean("switch");
        changePosition(mSwitch);
        isFacing = bundle.getBoolean("isFacing");
        rotateButton.setSelected(isFacing);
        if (bundle.getBoolean("nopic")) {
            onVideoNoPicClicked();
        }

        if (bundle.getBoolean("Speaker")) {
            if (mSession != null) {
                videoSpeaker.setSelected(true);
                sipContext.setSpeakerphoneOn(true);
            }
        } else {
            if (mSession != null) {
                videoSpeaker.setSelected(false);
                sipContext.setSpeakerphoneOn(false);
            }
        }
        if (bundle.getBoolean("videoMute")) {
            if (mSession != null) {
                videoMute.setSelected(true);
                sipContext.setMicrophoneMute(true);
            } else {
                videoMute.setSelected(false);
                sipContext.setMicrophoneMute(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The video manager is initialised with the current views before its socket starts. This
        // repeats on every resume, so a recreated view gets new TextureViews; updateView then
        // refreshs the screen.
        super.onResume();
        //开始视频，播放远程视频流
        sipContext.getVideoManager().init(largeVideo, liteVideo);
        sipContext.getVideoManager().startSocket();
        sipContext.getVideoManager().setVideoStreamUpdateListener(this);

        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The snapshot goes into the arguments bundle rather than outState, which is where initView
     * looks for it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle callState = new Bundle();
        callState.putBoolean("switch", mSwitch);
        callState.putBoolean("isFacing", isFacing);
        if (videoMute != null) {
            callState.putBoolean("nopic", videoNoPic.isSelected());
            callState.putBoolean("Speaker", sipContext.isSpeakerOn());
            callState.putBoolean("videoMute", videoMute.isSelected());
        }
        getArguments().putBundle("test", callState);
    }

    @Override
    public void onDestroyView() {
        // Takes the same snapshot as onSaveInstanceState, so a view rebuilt on this same fragment
        // instance restores its swap, camera and button state. When sipContext is null the speaker
        // is left out, and the restore then reads it as off.
        Bundle bundle = new Bundle();
        bundle.putBoolean("switch", mSwitch);
        bundle.putBoolean("isFacing", isFacing);
        if (videoMute != null) {
            bundle.putBoolean("nopic", videoNoPic.isSelected());
            if( sipContext!=null)
            bundle.putBoolean("Speaker", sipContext.isSpeakerOn());
            bundle.putBoolean("videoMute", videoMute.isSelected());
        }
        getArguments().putBundle("test", bundle);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops the contact manager and the activity listener reference.
        contactManager = null;
        mFragmentListener = null;
        super.onDestroy();
        Log.e(TAG, "OnDestroy");
    }


    /**
     * Selected means not sending video. The button always flips, but the preview and mIsSendVideo
     * change only with a session; without one, the button shows a state that is not applied.
     */
    private void onVideoNoPicClicked() {
        Log.i(TAG, "onVideoNoPicClicked");
        videoNoPic.setSelected(!videoNoPic.isSelected());
        if (mSession != null) {
            sipContext.getVideoManager().sendPreview(!videoNoPic.isSelected());
            mIsSendVideo= !videoNoPic.isSelected();
        }
    }

    /**
     * Flips the button first, then re-reads the mute state from sipContext, so the button shows
     * what was actually applied before the state is stored. Without a session, only the button
     * changes.
     */
    private void onVideoMuteClicked() {
        Log.i(TAG, "onVideoMuteClicked");
        videoMute.setSelected(!videoMute.isSelected());
        if (mSession != null) {
            sipContext.setMicrophoneMute(videoMute.isSelected());
            videoMute.setSelected(sipContext.isMicrophoneMute());
            configurationService.putBoolean(GENERIC_MicrophoneMute, videoMute.isSelected(), true);
        }
    }


    /**
     * Does nothing without a session; with one, the new speaker state is applied and stored under
     * GENERIC_SpeakerphoneOn.
     */
    private void onVideoSpeakerClicked() {
        Log.i(TAG, "onVideoSpeakerClicked");
        if (mSession != null) {
            videoSpeaker.setSelected(!videoSpeaker.isSelected());
            sipContext.setSpeakerphoneOn(videoSpeaker.isSelected());
            //记录喇叭状态是否打开
            configurationService.putBoolean(GENERIC_SpeakerphoneOn, videoSpeaker.isSelected(), true);
        }
    }

    /**
     * mSwitch flips even without a session, but the views move only when one exists. An unapplied
     * flip is still saved and later restored by initSavedView.
     */
    private void onVideoSwitchClick() {
        mSwitch = !mSwitch;
        if (mSession != null) {
            changePosition(mSwitch);
            updateView();
        }
    }

    /**
     * The argument order is the only difference between the two states: swapped passes
     * (largeVideo, liteVideo), normal passes (liteVideo, largeVideo). Both also pass whether local
     * video is being sent.
     */
    private void changePosition(boolean isSwitch) {
        if (isSwitch) {
            sipContext.getVideoManager().changeTextureView(largeVideo, liteVideo, mIsSendVideo);
        } else {
            sipContext.getVideoManager().changeTextureView(liteVideo, largeVideo, mIsSendVideo);
        }
    }

    /**
     * The video manager is destroyed and the activity terminated even when no session exists; the
     * cast assumes the host is CallActivity.
     */
    private void onVideoHungUpClicked() {
        Log.i(TAG, "onVideoHungUpClicked()");
        if (mSession != null) {
            mSession.hangUpCall("video click hang up");
        }
        sipContext.getVideoManager().destroy();

        ((CallActivity) getActivity()).doTerminated();
    }

    /**
     * Does nothing without a session; with one, pickedUp makes acceptCall run only once.
     */
    private void onVideoPickUpClicked() {
        Log.i(TAG, "onVideoPickUpClicked()");
        if (mSession != null && !pickedUp) {
            pickedUp=true;
            mSession.acceptCall();
        }
    }

    /**
     * isFacing and the button flip together with the camera. The button flips from its own state
     * here, while updateView resets it from isFacing.
     */
    private void onRotateClicked() {
        Log.i(TAG, "onRotateClicked()");
        if (mSession != null) {
            isFacing =!isFacing;
            sipContext.getVideoManager().toggleCamera();
            rotateButton.setSelected(!rotateButton.isSelected());
        }
    }

    /**
     * Runs only in landscape and only once per layout. It sets the large view to the full display
     * size; for example, a 1920x1080 display gives layout params of 1920x1080. Devices below API
     * 13 read the size through getWidth and getHeight instead of getSize.
     */
    @SuppressLint("NewApi")
    private void loadRemoteVideoPreview() {
        if (largeVideo != null && landscape && !resizeLargeView) {
            resizeLargeView = true;
            Point device = new Point();
            if (Build.VERSION.SDK_INT >= 13) {
                getActivity().getWindowManager().getDefaultDisplay().getSize(device);
            } else {
                device.x =  getActivity().getWindowManager().getDefaultDisplay().getWidth();
                device.y =  getActivity().getWindowManager().getDefaultDisplay().getHeight();
            }
            int width = device.x ;
            int height = device.y;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            largeVideo.setLayoutParams(lp);
        }
    }

    @Override
    public void updateView(Intent intent) {
        updateView();
    }

    @Override
    public void updateView() {
        if (mSession == null) return;
        if (getActivity() == null) return;
        if (getView() == null) return;

        if (videoPickUpBar != null) videoPickUpBar.setVisibility(View.GONE);
        if (videoMute != null) videoMute.setSelected(sipContext.isMicrophoneMute());
        if (videoSpeaker != null) videoSpeaker.setSelected(sipContext.isSpeakerOn());

        SipInviteEventTypes sipCallStateEnum = mSession.getState();
        if (sipCallStateEnum != null) {
            switch (sipCallStateEnum) {
                case INCOMING:
                    if (videoPickUpBar != null) {
                        videoPickUpBar.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        loadRemoteVideoPreview();

        // A non-empty display name is resolved through the contacts. An empty or null name is
        // shown as it is, because the else branch re-reads the same value.
        String nameTag=mSession.getRemotePartyDisplayName();
        String name=nameTag;
        if(!TextUtils.isEmpty(nameTag)){
            name=getNameByTel(nameTag,nameTag);
        }else { name= mSession.getRemotePartyDisplayName();}
        callTelLabel.setText(name);

        // INVISIBLE keeps the camera row's space while video is not being sent; AR_EYE then
        // removes the row entirely.
        if (mIsSendVideo) {
            rotateButton.setSelected(isFacing);
            videoChangeLayout.setVisibility(View.VISIBLE);
        } else {
            videoChangeLayout.setVisibility(View.INVISIBLE);
        }

        if (VersionConfig.getInstance().isAR_EYE()) {
            videoChangeLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Checks dispatch groups first, then organisation members, then local contacts, and the first
     * match wins. A local contact whose name is its number keeps tel. No match gives null, which
     * falls back to nameTag; for example, a number found nowhere returns nameTag unchanged. Since
     * the caller passes the same value twice, the result is empty only if the input is. The
     * manager fetched here is also kept in contactManager.
     */
    private String getNameByTel(String tel,String nameTag) {
        String strRet = tel;
        contactManager = ContactManager.getInstance(getContext());//获取联系人管理类
        if (contactManager != null) {
            //判断是否在群组
            DispGroup groupNew = contactManager.getDispGroupByTel(tel);
            if (groupNew != null) {
                strRet = groupNew.getGroupName();
            } else {
                //判断是不是机构成员
                OrgMember orgmember = contactManager.getOrgMemberByAllTel(tel);
                if (orgmember != null) {
                    strRet = orgmember.getMemName();
                } else {
                    //判断是不是本地联系人
                    LocalContact localContact = contactManager.getLocalContactByAllTel(tel);
                    if (localContact != null) {
                        if (!localContact.getNameIsPhone()){
                            strRet = localContact.getName();
                        }
                    }else{
                        strRet = null;
                    }
                }
            }
        } else {
            strRet = null;
        }
        if (TextUtils.isEmpty(strRet)) {
            strRet = nameTag;
        }
        return strRet;
    }


    @Override
    public void updateTimeView() {
        final long duration = System.currentTimeMillis() - mSession.getStartTime();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callTime.setText(DateUtils.reckonByTime(duration));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        sipContext.getVideoManager().checkLastFrameTime();
    }

    @Override
    public void setSession(SipSession mSession) {
        this.mSession = mSession;
    }

    @Override
    public void updateSpeakerIcon(boolean isOn) {
        if (videoSpeaker != null) {
            videoSpeaker.setSelected(isOn);
        }
    }

    @Override
    public void onWhiteBoardCall(){
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int requestCode1 =  FloatWindowAuthority.OVERLAY_PERMISSION_FRAGMENT_REQ_CODE;
    }

    private void gotoMainActivity(){
    }

    public  void onKeyDown(int keyCode, KeyEvent event) {
    }

    public  void onKeyUp(int keyCode, KeyEvent event) {
    }

    /**
     * The minimise button stays gone whether the controls are shown or hidden. After the shared
     * visibility is applied, ZS_PROJ hides the no-picture row, and AR_EYE hides the speaker and
     * camera-switch rows.
     */
    private void showControlButton(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;

        if (callTelLabel != null) callTelLabel.setVisibility(visibility);
        if (callTime != null)   callTime.setVisibility(visibility);
        if (minBtn != null)     minBtn.setVisibility(View.GONE);
        if (videoMuteLayout != null)   videoMuteLayout.setVisibility(visibility);
        if (videoChangeLayout != null)   videoChangeLayout.setVisibility(visibility);
        if (videoNoPicLayout != null) {
            videoNoPicLayout.setVisibility(visibility);
            if (VersionConfig.getInstance().isZS_PROJ()) {
                videoNoPicLayout.setVisibility(View.GONE);
            }
        }
        if (videoSpeakLayout != null)   videoSpeakLayout.setVisibility(visibility);
        if (videoHungUp != null)     videoHungUp.setVisibility(visibility);

        if (VersionConfig.getInstance().isAR_EYE()) {
            videoSpeakLayout.setVisibility(View.GONE);
            videoChangeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStreamStop(long contactID) {
        Log.i(TAG, "onStreamStop:" + mSwitch);
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSwitch) {
                        vLiteVideoCover.setVisibility(View.VISIBLE);
                        vLargeVideoCover.setVisibility(View.GONE);
                    } else {
                        vLargeVideoCover.setVisibility(View.VISIBLE);
                        vLiteVideoCover.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    @Override
    public void onStreamUpdate(long contactID) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    vLiteVideoCover.setVisibility(View.GONE);
                    vLargeVideoCover.setVisibility(View.GONE);
                }
            });
        }

    }
}
