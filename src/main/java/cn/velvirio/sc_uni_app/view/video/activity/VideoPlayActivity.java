/*
 * Shows a surveillance camera feed, delivered as a SIP video call, in a full-screen activity.
 * initView reads the camera from the launching intent, dials its short number (or its device id
 * when that is empty) and opens a viewing record. A broadcast receiver passes each SIP invite
 * event to handleSipEvent, which binds the TextureView and starts the stream on CONNECTED and
 * saves the record on TERMINATED. Picking another camera from the list dialog hangs up, then
 * redials after a delay. The nav controller sends direction commands to currentTel. Closing goes
 * through closeVideo, which stops rendering, hangs up and finishes on timed main-thread posts.
 */
package cn.velvirio.sc_uni_app.view.video.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.api.BussinessApiImpl;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.PowerManagerUtil;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.widget.NavController;
import cn.velvirio.sc_uni_app.widget.VideoListDialog;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.cloudplatform.CloudPlatformMessageCmdHelper;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import velvirio.cn.sc_base.StringUtils;
import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.model.VideoRecordBean;
import velvirio.sc_video.service.impl.VideoServiceImpl;

public class VideoPlayActivity extends BaseActivity implements VideoListDialog.OnVideoItemClickListener, NavController.OnNavAndDirectionListner {

    /**
     * Request code for the member picker opened by the push button; onActivityResult only acts on
     * results carrying it.
     */
    private static final int REQUEST_CODE_SELECT = 1;
    private static final String TAG = VideoPlayActivity.class.getCanonicalName();
    /**
     * Set to the wall-clock milliseconds just after closeVideo calls finish, and reset to 0
     * whenever a call terminates.
     */
    public static   long lastFinishTime;

    TextView mTvClose;
    TextView mTvTitle;
    ImageView mImgLeader;
    ImageView mImgPush;
    ImageView mImgReplay;
    ImageView mImgList;
    TextureView mTtvVideo;
    NavController mNcVideo;


    /**
     * Camera being shown: first the intent's copy, then the matching entry from the child list,
     * then whatever onVideoItemClick picks.
     */
    private VideoLayerInfo mVideoLayerInfo;
    /**
     * Number dialed and addressed by cloud platform commands: the short number when non-empty,
     * otherwise the device id.
     */
    private String currentTel;
    /**
     * Call-ID captured on INPROGRESS; handleSipEvent drops other events while the session's
     * Call-ID differs from it.
     */
    private String currentCallId;

    private VideoListDialog mVideoListDialog;

    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    /**
     * Horizontal travel in raw pixels a move must exceed before the gesture counts as a swipe.
     */
    private final float MINSLOPDISTANCE =200;

    private boolean isSliding = false;  //是否开始滑动

    /**
     * Re-read from sipContext on every invite event; stays null until the first one arrives, so
     * hang-up and nav commands do nothing before that.
     */
    private SipSession mAVSession;

    /**
     * Open viewing record. It is non-null only between newRecord and the next saveRecord.
     */
    private VideoRecordBean mVideoRecordBean;
    private VideoServiceImpl mVideoService;

    private PowerManagerUtil powerManagerUtil;
    /**
     * Becomes true on CONNECTED for the current call; a TERMINATED while it is still false shows
     * the "cannot open camera" toast.
     */
    private boolean connected;

    private float lastVolumeValue = 0;

    private CloudPlatformMessageCmdHelper cmdHelper;
    private BroadcastReceiver mBroadCastRecv;
    private BussinessApiImpl mBussinessApi;


    @Override
    public int getLayoutId() {
        return R.layout.activity_video_play;
    }

    /**
     * Finds the views and wires their clicks. The leader and replay buttons have empty handlers.
     * The push button opens the member picker, asking it to return account ids.
     */
    private void initBindView() {
        mTvClose = (TextView) findViewById(R.id.tv_close);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mImgLeader = (ImageView) findViewById(R.id.img_leader);
        mImgPush = (ImageView) findViewById(R.id.img_push);
        mImgReplay = (ImageView) findViewById(R.id.img_replay);
        mImgList = (ImageView) findViewById(R.id.img_list);
        mTtvVideo = (TextureView) findViewById(R.id.ttv_video);
        mNcVideo = (NavController) findViewById(R.id.nc_video);


        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
        mImgLeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mImgPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(SelectMemberActivity.EXTRA_GET_ACC_ID,true);
                bundle.putString(SelectMemberActivity.EXTRA_TITLE_NAME,"选择要推送的人员");
                startActivityForResult(SelectMemberActivity.class,bundle,REQUEST_CODE_SELECT);

            }
        });
        mImgReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mImgList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog exists only after the child list has loaded, and never for a pushed
                // camera, so until then the button does nothing.
                if (mVideoListDialog != null) {
                    mVideoListDialog.show(v);
                }
            }
        });
    }

    @Override
    public void initView() {
        initBindView();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mVideoService = new VideoServiceImpl(this, DataModel.getVideoUrl(SipManager.getInstance()),
                DataModel.getInstance().token);

        getData();

        initReceiver();
        cmdHelper = new CloudPlatformMessageCmdHelper(this);
        powerManagerUtil = new PowerManagerUtil();
        // Without a camera in the intent, no call is placed and the nav controller gets no
        // listener.
        if (mVideoLayerInfo != null) {
            currentTel = mVideoLayerInfo.getDev_short_num();
            if(StringUtils.isEmpty(currentTel)){
                currentTel = mVideoLayerInfo.getDev_id();
            }
            CallUtil.makeSurveillanceCall(this, sipContext, currentTel);
            // The record starts at dial time, not at CONNECTED, so its span includes call setup.
            newRecord();
            mNcVideo.setOnNavAndDirectListener(this);
        }
        mBussinessApi = new BussinessApiImpl(this,DataModel.getBusinessUrl(SipManager.getInstance()));
    }

    /**
     * Listens for the SIP invite-event action at priority 100. The receiver is unregistered in
     * onDestroy.
     */
    private void initReceiver() {
        mBroadCastRecv = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(strAction)) {
                    handleSipEvent(intent);
                }
            }
        };

        IntentFilter intfilter = new IntentFilter();
        intfilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        intfilter.setPriority(100);
        registerReceiver(mBroadCastRecv, intfilter);

    }

    private void getData() {
        if (getIntent() == null) {
            return;
        }
        mVideoLayerInfo = (VideoLayerInfo) getIntent().getParcelableExtra(VideoInfoActivity.EXTRA_DATA);
        if (mVideoLayerInfo == null) {
            return;
        }
        // Pushed cameras get no list button and no child lookup. Other cameras load their siblings
        // under the same parent into the list dialog.
        if (mVideoLayerInfo.getIsPushed()) {
            mImgList.setVisibility(View.GONE);
        } else {
            mVideoService.getChildVideoData(mVideoLayerInfo.getParentid(), new OnRemoteDataListsListener<VideoLayerInfo>() {

                @Override
                public void onNullData() {

                }

                @Override
                public void onError(int errorCode, String message) {
                    ToastUtil.showToast(VideoPlayActivity.this, message);
                }

                @Override
                public void onSuccess(List<VideoLayerInfo> list) {
                    // The loop does not break, so if several entries share the device id the last
                    // one wins. With three entries where only index 1 matches, that entry is
                    // marked selected and playPostion becomes 1. If none match, it stays -1 and
                    // mVideoLayerInfo keeps the intent's object.
                    int playPostion = -1;
                    for (VideoLayerInfo info : list) {
                        if (info.getDev_id().equals(mVideoLayerInfo.getDev_id())) {
                            info.setSelected(true);
                            mVideoLayerInfo = info;
                            playPostion = list.indexOf(info);
                        }
                    }
                    // currentTel is recomputed because the list entry that replaced
                    // mVideoLayerInfo may carry different numbers than the intent copy.
                    currentTel = mVideoLayerInfo.getDev_short_num();
                    if (StringUtils.isEmpty(currentTel)) {
                        currentTel = mVideoLayerInfo.getDev_id();
                    }
                    mVideoListDialog = new VideoListDialog(VideoPlayActivity.this, list);
                    mVideoListDialog.setClickListener(VideoPlayActivity.this);
                    mVideoListDialog.setLastPlayPostion(playPostion);


                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP: {
                if (event.getRawX() - downX <= 0 && isSliding) {

                    if (mVideoListDialog != null) {
                        mVideoListDialog.show(mImgList);
                    }
                }
                //重置结束位置
                isSliding = false;

                break;}
            case MotionEvent.ACTION_MOVE:
                moveX = event.getRawX();
                moveY = event.getRawY();
                if (Math.abs(moveX - downX) > MINSLOPDISTANCE) {
                    //当slop:超出父控件滑动距离
                    //启动滑动流程
                    isSliding = true;

                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through closeVideo so that hang-up and cleanup run before
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeVideo();
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //保持全屏常亮
        powerManagerUtil.brightView(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (powerManagerUtil != null) {
            powerManagerUtil.boardView();
        }
    }

    @Override
    protected void onDestroy() {
        SCLog.e(TAG, "hangUpCall onDestroy");
        hungUpVideo();
        if(mBroadCastRecv!=null){
            unregisterReceiver(mBroadCastRecv);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeVideo();

    }

    /**
     * The record is saved here only when a session exists. The video manager is destroyed in every
     * case.
     */
    private void hungUpVideo() {
        if (mAVSession != null) {
            mAVSession.hangUpCall("hangUp Video Play");

            if (mVideoLayerInfo != null) {
                if (mVideoRecordBean != null) {
                    saveRecord();
                }
            }
        }
        sipContext.getVideoManager().destroy();
    }

    /**
     * Stops rendering, hangs up 10 ms later, then finishes 200 ms after that, so the activity
     * closes about 210 ms after the request.
     */
    private void closeVideo() {
        //先停掉render 再销毁
        sipContext.getVideoManager().stopRender();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hungUpVideo();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        lastFinishTime = System.currentTimeMillis();
                    }
                }, 200);
            }
        }, 10);

    }


    /**
     * 处理呼叫信息
     */
    private void handleSipEvent(Intent intent) {
        // The session is fetched fresh each time rather than cached from an earlier event.
        mAVSession = sipContext.getCurrentSession();
        if (mAVSession == null) {
            Log.e(TAG, "Invalid session object");
            // With no session, or below with no event args, any open record is closed before
            // giving up.
            saveRecord();
            return;
        }

        // Get event as parcelable
        SipInviteEvent evt = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        if (evt == null) {
            SCLog.e(TAG, "Invalid event args");
            saveRecord();
            return;
        }

        // Get event type
        SipInviteEventTypes event_type = evt.eventType;
        // A missing event type is handled as TERMINATED, after saving the record.
        if (event_type == null) {
            saveRecord();
            event_type = SipInviteEventTypes.TERMINATED;
        }

        // Ignore events that don't belong to the current call
        if (event_type != SipInviteEventTypes.INPROGRESS
                && !TextUtils.equals(mAVSession.getCallIDString(), currentCallId)) {
            return;
        }
        switch (event_type) {

            case EARLY_MEDIA:
                Log.i(TAG, "EARLY_MEDIA");
                break;
            case INPROGRESS:
                // Audio stays muted during setup and is unmuted only on CONNECTED or TERMINATED.
                connected = false;
                sipContext.setVolumeSilent(true);


                currentCallId = mAVSession.getCallIDString();
                break;

            case CONNECTED: {
                // The TextureView is bound and the socket opened before sendPreStream. The dialog
                // is marked playing 500 ms later, re-checking for null inside the runnable.
                sipContext.getVideoManager().init(mTtvVideo);
                sipContext.getVideoManager().startSocket();
                if (mVideoListDialog != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoListDialog != null) {
                                mVideoListDialog.setPlaying(true);
                            }
                        }
                    }, 500);

                }
                sipContext.getVideoManager().sendPreStream();

                //音量开始
                sipContext.setVolumeSilent(false);
                connected = true;
                Log.i(TAG, "CONNECTED");

            }
            break;
            case TERMINATED: {
                sipContext.setVolumeSilent(false);
                // Closes the record. If the call never reached CONNECTED, the toast tells the user
                // the camera could not be opened.
                saveRecord();
                if (!connected) {
                    ToastUtil.showToast(this, "无法打开摄像头");
                }
                connected = false;
                lastFinishTime = 0;
                Log.i(TAG, "TERMINATED");


            }
            break;
            default:
                break;

        }
    }


    /**
     * When a session exists, hangs it up, saves its record, partly tears down the video manager
     * and rebinds mTtvVideo. After 500 ms it dials the chosen camera with the same
     * short-number-or-id rule and opens a new record. The "switching" toast shows at once. The
     * Handler uses the calling thread's looper.
     */
    @Override
    public void onVideoItemClick(int position, final VideoLayerInfo videoLayerInfo) {
        // 挂断当前会话。
        if (mAVSession != null) {
            SCLog.e(TAG, "sipSession hangUpCall onVideoItemClick");
            mAVSession.hangUpCall("hangUpCall VideoPlayActivity onVideoItemClick");
            saveRecord();
            sipContext.getVideoManager().destroyPart();
            sipContext.getVideoManager().changeTextureView(null, null, false);
            sipContext.getVideoManager().changeTextureView(null, mTtvVideo, false);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoLayerInfo = videoLayerInfo;
                currentTel = mVideoLayerInfo.getDev_short_num();
                if (StringUtils.isEmpty(currentTel)) {
                    currentTel = mVideoLayerInfo.getDev_id();
                }
                CallUtil.makeSurveillanceCall(VideoPlayActivity.this, sipContext, currentTel);
                newRecord();
            }
        }, 500);


        ToastUtil.showToast(this, "切换中");

    }

    @Override
    public void onNavAndDirection(int direction) {
        // Starts cloud platform movement in the given direction for currentTel, only once a
        // session exists. onNavUp sends the matching stop.
        if (mAVSession != null) {
            sipContext.sendCloudPlatform(cmdHelper.start(direction), currentTel);
        }
    }

    @Override
    public void onNavUp() {
        if (mAVSession != null) {
            sipContext.sendCloudPlatform(cmdHelper.stop(), currentTel);
        }
    }

    /**
     * Skips pushed cameras and the case where no record is open. Otherwise it stamps the stop
     * time, persists the record with insertOrReplace and clears the field, so a second call, such
     * as TERMINATED followed by onDestroy, writes nothing more.
     */
    private void saveRecord() {
        if (mVideoLayerInfo == null || mVideoLayerInfo.isPushed()) {
            return;
        }
        if (mVideoRecordBean == null) {
            return;
        }
        mVideoRecordBean.setStopTime(new Date());
        VideoDataManager.getInstance().getVideoRecordManager().insertOrReplace(mVideoRecordBean);
        mVideoRecordBean = null;

    }

    private void newRecord() {
        // Expects mVideoLayerInfo to be non-null. No record is kept for pushed cameras, or for
        // cameras without a short number even though dialing falls back to the device id.
        if (mVideoLayerInfo.isPushed()) {
            return;
        }
        if (TextUtils.isEmpty(mVideoLayerInfo.getDev_short_num())) {
            return;
        }
        mVideoRecordBean = new VideoRecordBean();
        mVideoRecordBean.setVideoId(mVideoLayerInfo.getId());
        mVideoRecordBean.setStartTime(new Date());
        mVideoRecordBean.setDevTel(mVideoLayerInfo.getDev_short_num());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on an OK result with data for the push request code, and only when ids came
        // back and a camera is loaded.
        if( resultCode== Activity.RESULT_OK && data!=null){
            if(requestCode == REQUEST_CODE_SELECT){
                long[]  selectIds = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
                if(selectIds == null || mVideoLayerInfo == null){
                    return;
                }


                // The selected ids become a comma list with brackets and spaces stripped: {12, 34}
                // gives "[12, 34]", which becomes "12,34".
                mBussinessApi.pushVideo("1" ,mVideoLayerInfo.getDev_id(),
                        mVideoLayerInfo.getDev_short_num(),
                        Arrays.toString(selectIds).replace("[","").replace("]",""). replace(" ", "").trim(),
                        new OnRemoteDataListsListener(){

                            @Override
                            public void onSuccess(List list) {
                                ToastUtil.showToast(context,"推送成功");
                            }

                            @Override
                            public void onNullData() {

                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                ToastUtil.showToast(context,message);
                            }
                        });
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }



}
