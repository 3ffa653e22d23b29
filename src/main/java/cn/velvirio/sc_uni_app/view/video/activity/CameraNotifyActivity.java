/*
 * Shows a full-screen alert for a pushed camera record that wakes the device and appears over the
 * lock screen. The record arrives as a parcelable intent extra, and the screen closes at once if
 * the extra is absent. Ringing and vibration start in initView and stop in onDestroy. The alert
 * ends on hang-up, after 60 seconds, or through either callback handed to checkUseSimNetMonitoring
 * on pick-up.
 */
package cn.velvirio.sc_uni_app.view.video.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.broadcast.NotificationReceiver;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.PushVideoRecord;

/**
 * @function:推送摄像机devId处理
 */
public class CameraNotifyActivity extends BaseActivity {
    private final static String TAG = CameraNotifyActivity.class.getCanonicalName();
    /**
     * Callers put a PushVideoRecord under this key; initView closes the screen when it is missing.
     */
    public static final String EXTRA_DATA = "extra_data." + TAG;

    protected TextView tvCameraName;
    protected TextView tvSenderName;
    protected ImageButton ibHungUp;
    protected ImageButton ibPickUp;

    private PushVideoRecord pushVideoInfo;

    @Override
    public int getLayoutId() {
        return R.layout.activity_camera_notify;
    }

    @Override
    public void initView() {
        tvCameraName = findViewById(R.id.tv_camera_name);
        tvSenderName = findViewById(R.id.tv_sender_name);
        ibHungUp = findViewById(R.id.img_btn_hung_up);
        ibPickUp = findViewById(R.id.img_btn_pick_up);
        ibHungUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up closes the screen without touching the record's read flag.
                onBack(null);
            }
        });
        ibPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first Runnable is the success path, which marks the record read and closes;
                // the second Runnable only closes.
                checkUseSimNetMonitoring(pushVideoInfo, new Runnable() {
                    @Override
                    public void run() {
                        //监控,记录已读
                        pushVideoInfo.setReaded(true);
                        // Persists the read flag so the stored record matches the in-memory one.
                        VideoDataManager.getInstance()
                                .getPushVideoRecordManager()
                                .updateInTx(pushVideoInfo);
                        // The broadcast is posted one second later on the current thread's looper,
                        // so it is sent after onBack has already run.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcast(new Intent(NotificationReceiver.ACTION_PUSH_CAMERA));
                            }
                        }, 1000);
                        onBack(null);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        onBack(null);
                    }
                });

            }
        });
        // The click listeners read pushVideoInfo only when clicked, so assigning it after they are
        // registered is enough.
        pushVideoInfo = getIntent().getParcelableExtra(EXTRA_DATA);
        if (pushVideoInfo == null) {
            onBack(null);
            return;
        }
        tvCameraName.setText(getString(R.string.camera_notify_camera_name, pushVideoInfo.getName()));

        tvSenderName.setText(getString(R.string.camera_notify_sender_name, pushVideoInfo.getSenderName()));
        // Both are undone in onDestroy, so every way of leaving the screen silences it.
        sipContext.startRing();
        sipContext.startVibrator();
        // Auto-dismisses after 60000 ms (one minute) if the user has not acted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onBack(null);
            }
        }, 60000);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // These flags let the window show over the keyguard, dismiss it, turn the screen on and
        // keep it on while the alert is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        sipContext.stopRing();
        sipContext.stopVibrator();
        super.onDestroy();
    }
}
