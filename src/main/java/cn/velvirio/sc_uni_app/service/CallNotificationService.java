/*
 * Shows an ongoing notification for the current SIP call or meeting, rewriting its text each
 * second with the elapsed time. onStartCommand builds and posts the notification and starts the
 * timer; each tick rebuilds it from the same builder on the timer's thread. A tap sends a private
 * broadcast, caught by the receiver registered in onCreate, which opens CallActivity and stops the
 * service. The builder field doubles as a switch: once a tap or onDestroy nulls it, ticks stop
 * posting.
 */
package cn.velvirio.sc_uni_app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.call.CallActivity;
import cn.velvirio.sc_uni_app.widget.WindowService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CallNotificationService extends Service {

    private static final String TAG = CallNotificationService.class.getCanonicalName();

    private static final String EXTRA_CALL_TYPE = WindowService.CALLTYPE;
    private static final String EXTRA_MEMBER_LEAVE = WindowService.EXTRA_MEMBER_LEAVE;
    private static final String EXTRA_MEMBER_UPDATE_STATE = WindowService.EXTRA_MUPDATE_STATE;

    /**
     * The same id is used for posting, updating and cancelling, so each tick replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFY_ID = 0x1010;

    private static final int REQUEST_CODE = 0x200;

    private static final String ACTION_LEAVE = "action_member_leave";
    private static final String ACTION_UPDATE_STATE = "action_member_update_state";
    private static final String ACTION_NOTIFICATION_CLICK = TAG + ".action_notification_click";

    private Notification.Builder notificationBuilder;

    private BroadcastReceiver notificationReceiver;

    private Timer callTimer;
    private TimerTask callTimerTask;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    SipContext sipContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once here; the text and ticker later ask it for the current session each time.
        sipContext = SipManager.getInstance().getSipContext();
        initReceiver();
    }


    private Intent mIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // The system redelivers a null intent when it restarts a START_STICKY service; that case
        // only shows a toast and posts no notification.
        if (intent == null) {
            ToastUtil.showToast(this, "WindowService start error", Toast.LENGTH_SHORT);
            return START_STICKY;
        }
        mIntent = intent;

        String title = getResources().getString(R.string.app_name);
        String msg = getCallText();

        // This intent will be broadcast when you tap on the notification bar.
        Intent notifyIntent = new Intent(ACTION_NOTIFICATION_CLICK);
        // A broadcast rather than an activity intent, so a tap runs onClickNotification here.
        // FLAG_UPDATE_CURRENT reuses the pending intent for this request code instead of creating
        // a new one.
        PendingIntent launchIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(getApplicationContext());
        notificationBuilder.setContentIntent(launchIntent);
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(msg);
        // The ticker is set only when a session exists; otherwise the notification has none.
        if (sipContext != null && sipContext.getCurrentSession() != null) {
            int ticker = sipContext.getCurrentSession().isMeeting() ? R.string.move_call_view_in_meeting
                    : R.string.move_call_view_in_call;
            notificationBuilder.setTicker(getResources().getString(ticker));
        }
        // Android 8.0 and later will not show a notification without a channel. Creating a channel
        // with an existing id does not replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "sc_uni_app";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "通知", NotificationManager.IMPORTANCE_HIGH);
            mNotifyMgr.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
        }
        Notification notification = notificationBuilder.build();
        // FLAG_ONGOING_EVENT keeps it from being swiped away, and FLAG_AUTO_CANCEL dismisses it
        // when tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

        mNotifyMgr.notify(NOTIFY_ID, notification);

        // startTimer cancels any earlier timer, so repeated start commands leave only one running.
        startTimer();

        return START_STICKY;
    }

    private int getUpdateMember(String action) {
        return 0;
    }

    @Override
    public void onDestroy() {
        // The timer is stopped before the notification is cancelled, so a late tick cannot post it
        // again after the cancel.
        cancelTimer();
        notificationBuilder = null;
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFY_ID);
        destroyReceiver();
        sipContext = null;
        super.onDestroy();
    }

    private void initReceiver() {
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification was tapped
                onClickNotification();
            }
        };
        // Registered once per service instance; destroyReceiver's null check keeps the tap path
        // and onDestroy from unregistering twice, which would throw IllegalArgumentException.
        registerReceiver(notificationReceiver, new IntentFilter(ACTION_NOTIFICATION_CLICK));
    }

    private void destroyReceiver() {
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    private void startTimer() {
        cancelTimer();

        callTimer = new Timer();
        callTimerTask = new TimerTask() {
            @Override
            public void run() {
                updateCallTime();
            }
        };
        // First update runs at once, then every 1000 ms, on the Timer's own background thread.
        callTimer.schedule(callTimerTask, 0, 1000);
    }

    private void cancelTimer() {
        if (callTimerTask != null) {
            callTimerTask.cancel();
            callTimerTask = null;
        }
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    private void updateCallTime() {
        // When the builder is gone or there is no session, ticks do nothing and the notification
        // keeps its last text.
        if (notificationBuilder != null && sipContext != null && sipContext.getCurrentSession() != null) {
            try {
                String msg = getCallText();
                notificationBuilder.setContentText(msg);
                Notification notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyMgr.notify(NOTIFY_ID, notification);
            } catch (Exception e) {
                // Catching here keeps one failed update from throwing out of run(), which would
                // end the Timer's thread and stop all later updates.
                e.printStackTrace();
            }
        }
    }

    private String getCallText() {
        if (sipContext != null && sipContext.getCurrentSession() != null) {
            // Elapsed time is now minus the session's start time. A call started 90,000 ms ago
            // gives diff = 90000, formatted by DateUtils.reckonByTime after the "in call" or "in
            // meeting" label.
            long callTime = sipContext.getCurrentSession().getStartTime();
            long diff = System.currentTimeMillis() - callTime;
            int tip = sipContext.getCurrentSession().isMeeting() ? R.string.move_call_view_in_meeting
                    : R.string.move_call_view_in_call;
            return String.format("%s : %s", getResources().getString(tip), DateUtils.reckonByTime(diff));
        }
        // With no session the text is empty.
        return "";
    }

    private void onClickNotification() {
        // Nulling the builder first makes any tick already under way skip posting.
        notificationBuilder = null;
        Intent intent = new Intent(this, CallActivity.class);
        // ACTION_NEWCALL=false is added only when the starting intent had no call type extra or an
        // empty one.
        if (mIntent != null && TextUtils.isEmpty(mIntent.getStringExtra(EXTRA_CALL_TYPE))) {
            intent.putExtra("ACTION_NEWCALL", false);
        }
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service. CLEAR_TOP,
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing CallActivity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // The receiver is removed before stopSelf, so onDestroy's destroyReceiver finds it already
        // null.
        destroyReceiver();
        stopSelf();
    }
}
