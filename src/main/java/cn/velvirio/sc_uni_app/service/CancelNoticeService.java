/*
 * A started service that runs once and stops itself. It returns START_NOT_STICKY so the system
 * does not restart it.
 */
package cn.velvirio.sc_uni_app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.velvirio.sc_uni_app.R;

/**
 * 以与 KeepAliveService 相同的通知 id 进入前台后立即退出，把保活通知一并移除；
 * Android 7.1 起系统不再允许这样隐藏前台通知，此时直接退出
 */
public class CancelNoticeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.icon_notification);
        // The id must match KeepAliveService. startForeground takes over that notification, then
        // stopForeground(true) removes it.
        startForeground(KeepAliveService.NOTIFY_ID, builder.build());
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
