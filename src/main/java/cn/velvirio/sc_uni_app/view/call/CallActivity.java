/*
 * Hosts a single call: it reads the current session from SipContext, shows a voice or video page,
 * and listens for invite broadcasts that are filtered by the session id captured at start.
 * CONNECTED swaps to the video page when needed and starts a one-second timer, TERMINATED runs
 * doTerminated, and other events are passed to the current page. Leaving by back, home or recent
 * apps collapses the call into a floating window service or, without overlay permission, a call
 * notification service; both are stopped whenever the screen returns or the call ends.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.broadcast.HomeKeyReceiver;
import cn.velvirio.sc_uni_app.service.CallNotificationService;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.setting.CallSettingActivity;
import cn.velvirio.sc_uni_app.widget.WindowService;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;

/**
 * 通话界面：语音通话（及视频来电振铃）显示 VoiceCallFragment，视频接通后显示 VideoCallFragment。
 * 由 SipCallReceiver 打开（"id"、"make_call_tel"、"out_going"、"args"），
 * 悬浮窗和通话通知点击时带 "ACTION_NEWCALL"=false 回到本界面。
 */
public class CallActivity extends BaseActivity implements OnChangeFragmentListener {

    /**
     * Log tag for this screen.
     */
    private static final String TAG = "CallActivity";

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TEL = "make_call_tel";
    public static final String EXTRA_OUT_GOING = "out_going";
    public static final String EXTRA_ARGS = "args";
    public static final String EXTRA_NEW_CALL = "ACTION_NEWCALL";
    /**
     * 视频通话是否横屏显示
     */
    public static boolean landscape = false;

    public boolean outGoing;
    public String remote_tel;
    /**
     * 通话页面已处理了退到后台（收起），本界面不再另开悬浮窗
     */
    public boolean receiverHasHandle = false;

    private SipSession mSession;
    /**
     * 通话结束后呼叫的 id 即失效，这里记下开始时的 id 与事件比较
     */
    private int sessionId;
    private ICallView currentFragment;
    private BroadcastReceiver inviteReceiver;
    private HomeKeyReceiver homeKeyReceiver;
    private final Handler timeHandler = new Handler();
    private boolean timerRunning = false;
    /**
     * Guards doTerminated so its steps run only once.
     */
    private boolean terminated = false;

    private final Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // The tick keeps rescheduling even if there is nothing to update, until cancelTimer
            // removes it.
            if (currentFragment != null && mSession != null) {
                currentFragment.updateTimeView();
            }
            timeHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_call;
    }

    @Override
    public void initView() {
        // Lets the call show over the lock screen, wake the display and keep it on while this
        // window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mSession = sipContext == null ? null : sipContext.getCurrentSession();
        if (mSession == null) {
            Log.e(TAG, "no current session");
            // Finishes before initReceiver runs, so inviteReceiver stays null and onDestroy skips
            // unregistering.
            finish();
            return;
        }
        Intent intent = getIntent();
        // Missing extras fall back to the session itself, so opening without extras still works
        // for the current call.
        sessionId = intent.getIntExtra(EXTRA_ID, mSession.getId());
        outGoing = intent.getBooleanExtra(EXTRA_OUT_GOING, mSession.isOutgoing());
        remote_tel = intent.getStringExtra(EXTRA_TEL);
        if (remote_tel == null) {
            remote_tel = mSession.getRemotePartyDisplayName();
        }
        landscape = sipContext.getConfigurationService().getBoolean(CallSettingActivity.VIDEO_LANDSCAPE, false);
        // Landscape is requested only for video calls; voice calls keep the default orientation.
        if (mSession.isVideoCall() && landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        initReceiver();
        // A video call shows its video page only once connected; before that, such as while
        // ringing, the voice page is shown.
        if (mSession.isVideoCall() && mSession.getState() == SipInviteEventTypes.CONNECTED) {
            showFragment(VideoCallFragment.newInstance());
            startTimer();
        } else {
            showFragment(new VoiceCallFragment());
            if (mSession.getState() == SipInviteEventTypes.CONNECTED) {
                startTimer();
            }
        }
    }

    private void showFragment(Fragment fragment) {
        ((ICallView) fragment).setSession(mSession);
        currentFragment = (ICallView) fragment;
        // commitAllowingStateLoss avoids the IllegalStateException commit() throws after state is
        // saved, which matters because invite broadcasts can arrive while the screen is in the
        // background.
        getSupportFragmentManager().beginTransaction().replace(R.id.call_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void setCurrentFragment(ICallView fragment) {
        currentFragment = fragment;
    }

    private void initReceiver() {
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onInviteEvent(intent);
            }
        };
        IntentFilter filter = new IntentFilter(SipInviteEvent.ACTION_INVITE_EVENT);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(inviteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(inviteReceiver, filter);
        }
    }

    private void onInviteEvent(Intent intent) {
        SipInviteEvent args = intent.getParcelableExtra(SipInviteEvent.EXTRA_ARGS);
        // Events for any other session id are ignored, so late events from an earlier call cannot
        // change or close this one.
        if (args == null || mSession == null || args.sessionId != sessionId) {
            return;
        }
        Log.i(TAG, "invite event " + args.eventType);
        switch (args.eventType) {
            case CONNECTED:
                // A video call swaps from the voice page to the video page on connect; otherwise
                // the current page just refreshes.
                if (mSession.isVideoCall() && !(currentFragment instanceof VideoCallFragment)) {
                    showFragment(VideoCallFragment.newInstance());
                } else if (currentFragment != null) {
                    currentFragment.updateView(intent);
                }
                // startTimer is idempotent, so repeated CONNECTED events do not double the tick
                // rate.
                startTimer();
                break;
            case TERMINATED:
                doTerminated();
                break;
            default:
                if (currentFragment != null) {
                    currentFragment.updateView(intent);
                }
                break;
        }
    }

    private void startTimer() {
        if (!timerRunning) {
            timerRunning = true;
            // Posted with no delay, so the first tick runs at once.
            timeHandler.post(timeTask);
        }
    }

    private void cancelTimer() {
        // Clearing the flag lets a later startTimer post the task again.
        timerRunning = false;
        timeHandler.removeCallbacks(timeTask);
    }

    /**
     * 通话结束：停止计时、收起悬浮窗和通话通知并关闭界面
     */
    public void doTerminated() {
        if (terminated) {
            return;
        }
        terminated = true;
        cancelTimer();
        closeFloatWindow();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
        // 从悬浮窗或通知回到通话
        closeFloatWindow();
        if (currentFragment != null) {
            currentFragment.updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        closeFloatWindow();
        // A new receiver is made on each resume and dropped on pause, so home and recent-apps
        // presses are only handled while this screen is in front.
        homeKeyReceiver = new HomeKeyReceiver() {
            @Override
            public void run(Context context, String action, String reason) {
                // Only the home and recent-apps reasons collapse the call; other system dialog
                // reasons are ignored.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) || SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    if (!receiverHasHandle) {
                        openFloatWindow();
                    }
                }
            }
        };
        homeKeyReceiver.register(this);
        // Cleared after returning, so a later home press can open the floating window again.
        receiverHasHandle = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (homeKeyReceiver != null) {
            homeKeyReceiver.unregister(this);
            homeKeyReceiver = null;
        }
    }

    /**
     * 通话中按返回键收起到悬浮窗
     */
    @Override
    public void onBackPressed() {
        if (mSession != null && !terminated) {
            // Marked handled so the home-key receiver does not open a second window for the same
            // departure.
            receiverHasHandle = true;
            // Opens the permission screen if needed; on REQUEST_AUTHORITY nothing more happens
            // here and onActivityResult finishes the job.
            int result = FloatWindowAuthority.startupNormal(this, FloatWindowAuthority.OVERLAY_PERMISSION_REQ_CODE);
            if (result == FloatWindowAuthority.HAS_AUTHORITY || result == FloatWindowAuthority.OTHER_AUTHORITY) {
                openFloatWindow();
                moveTaskToBack(true);
            }
            // The call screen never closes on back while a call is active.
            return;
        }
        super.onBackPressed();
    }

    /**
     * 有悬浮窗权限时显示悬浮窗，否则在通知栏显示通话
     */
    private void openFloatWindow() {
        // A call that has ended, or no current session, gets no window or notification.
        if (terminated || sipContext.getCurrentSession() == null) {
            return;
        }
        // Checked without opening the settings screen; OTHER_AUTHORITY, like missing permission,
        // falls through to the notification service.
        int result = FloatWindowAuthority.startupNormal(this, FloatWindowAuthority.OVERLAY_PERMISSION_REQ_CODE, false);
        Intent intent;
        if (result == FloatWindowAuthority.HAS_AUTHORITY) {
            intent = new Intent(getApplicationContext(), WindowService.class);
        } else {
            intent = new Intent(getApplicationContext(), CallNotificationService.class);
        }
        startService(intent);
    }

    private void closeFloatWindow() {
        // Both services are stopped because either one may have been started.
        stopService(new Intent(getApplicationContext(), WindowService.class));
        stopService(new Intent(getApplicationContext(), CallNotificationService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FloatWindowAuthority.OVERLAY_PERMISSION_REQ_CODE
                || requestCode == FloatWindowAuthority.OVERLAY_PERMISSION_FRAGMENT_REQ_CODE) {
            // 授权界面不返回 RESULT_OK，只看授权结果
            if (FloatWindowAuthority.startupNormal(this, 0, false) == FloatWindowAuthority.HAS_AUTHORITY) {
                openFloatWindow();
                moveTaskToBack(true);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page's return value is not used; the default key handling still runs after it.
        if (currentFragment instanceof VideoCallFragment) {
            ((VideoCallFragment) currentFragment).onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (currentFragment instanceof VideoCallFragment) {
            ((VideoCallFragment) currentFragment).onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        // Null when initView finished early without registering it.
        if (inviteReceiver != null) {
            unregisterReceiver(inviteReceiver);
            inviteReceiver = null;
        }
        currentFragment = null;
        super.onDestroy();
    }
}
