/*
 * Runs as a sticky foreground service: each start posts a notification whose tap sends the
 * ACTION_START_MAIN broadcast, then starts CancelNoticeService. Binding returns a Messenger whose
 * handler accepts no message. On destruction it drops the foreground notification and, unless
 * isStopService is set, sends a broadcast.
 */
package cn.velvirio.sc_uni_app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.velvirio.sc_uni_app.R;

public class KeepAliveService extends Service {

    private static final String TAG = KeepAliveService.class.getCanonicalName();
    public static final int NOTIFY_ID = 256;
    public static final int REQUEST_CODE = 512;
    /**
     * Read only in onDestroy, where true skips the destroy broadcast; being static, it applies to
     * every instance in the process.
     */
    public static boolean isStopService = false;

    /**
     * Backs the binder from onBind; returning false leaves every message unhandled.
     */
    private Handler keepAliveHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    @Override
    public void onCreate() {
        printLog("onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        printLog("onStartCommand");

        Intent pendingIntent = new Intent("cn.velvirio.sc_uni_app.ACTION_START_MAIN");
        // The fixed REQUEST_CODE with FLAG_UPDATE_CURRENT makes each start update one shared
        // PendingIntent instead of adding another.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, pendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());

        Notification notification = builder.build();

        notification.flags = notification.flags |
                Notification.FLAG_ONGOING_EVENT;

        // Repeated starts reuse NOTIFY_ID, so the one foreground notification is replaced rather
        // than stacked.
        startForeground(NOTIFY_ID, builder.build());

        Intent notificationService = new Intent(this, CancelNoticeService.class);
        startService(notificationService);

        // START_STICKY lets the system recreate the service after a kill and call this again,
        // possibly with a null intent, which is never read here.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        printLog("onBind");
        return new Messenger(keepAliveHandler).getBinder();
    }

    @Override
    public boolean stopService(Intent name) {
        printLog("stopService" + (name != null && !TextUtils.isEmpty(name.getStringExtra("from"))
                ? " from " + name.getStringExtra("from") : ""));
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        printLog("onDestroy");
        stopForeground(true);

        if (!isStopService) {
            Intent i = new Intent(".cn.velvirio.sc_uni_appACTION_SERVICE_DESTROY");
            sendBroadcast(i);
        }

        super.onDestroy();
    }

    private void printLog(String log) {
        Log.e(TAG, log);
    }

}
