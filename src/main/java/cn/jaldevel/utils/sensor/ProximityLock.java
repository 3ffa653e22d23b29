/*
 * Turns the screen off while something is near the proximity sensor and back on when it moves
 * away, by holding a wake lock of the level in PROXIMITY_SCREEN_OFF_WAKE_LOCK. The constructor
 * finds the default proximity sensor and builds that lock; start() and pause() register and
 * unregister the listener, whose readings go through checkScreenLock, which acquires or releases
 * the lock only when the near/far state changes. setEnabled(false) drops readings and lets go of a
 * held lock, and release() frees the sensor and lock, then briefly wakes the screen.
 */
package cn.jaldevel.utils.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

/**
 * 使用ProximitySensor实现屏幕锁定
 */
public class ProximityLock {

    private static final String TAG = ProximityLock.class.getCanonicalName();
    /**
     * Passed as the level flag to newWakeLock in the constructor.
     */
    public static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private boolean enabled = true;
    /**
     * Last state applied by checkScreenLock; starting false means an early far reading changes
     * nothing.
     */
    private boolean lastLocked = false;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }

            // 距离小于传感器最大量程时视为靠近
            float value = values[0];
            if (proximitySensor == null) {
                return;
            }
            // With a maximum range of 5.0, a reading of 0 counts as near and 5.0 as far; negative
            // readings also count as far.
            boolean locked = (value >= 0) && (value < proximitySensor.getMaximumRange());
            // While disabled, readings are dropped without touching lastLocked.
            if (!enabled) {
                return;
            }
            checkScreenLock(locked);
        }
    };

    public ProximityLock(Context context) {
        this(context, null);
    }

    private ProximityLock(Context context, PowerManager.WakeLock wakeLock) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (wakeLock == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            Log.i(TAG, "create wakeLock");
        } else {
            this.wakeLock = wakeLock;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // checkScreenLock(false) also resets lastLocked, so after re-enabling the lock is taken
        // again only on a later near reading.
        if (!this.enabled && lastLocked) {
            checkScreenLock(false);
        }
    }

    public void start() {
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Log.i(TAG, "start()");
    }

    public void pause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener, proximitySensor);
        }
        Log.i(TAG, "pause()");
    }

    public void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener, proximitySensor);
            // With these null, later start() and pause() calls do nothing.
            sensorManager = null;
            proximitySensor = null;
        }
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.i(TAG, "wakeLock.release()");
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            wakeLock = null;
        }
        // Set only when the constructor built its own lock, which the public constructor always
        // does.
        if (powerManager != null) {
            // 短暂获取唤醒锁以点亮屏幕
            PowerManager.WakeLock lock =
                    powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            lock.acquire();
            lock.release();
            powerManager = null;
        }
        Log.i(TAG, "release()");
    }

    private void checkScreenLock(boolean locked) {
        // Repeated readings of the same state return here, so the lock is not taken or released
        // twice.
        if (lastLocked == locked) {
            return;
        }
        if (wakeLock == null) {
            return;
        }

        // Recorded before acquire or release, so the new state stays stored even if that call
        // throws into the catch below.
        lastLocked = locked;
        try {
            if (locked) {
                Log.d(TAG, "wakeLock active");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Log.d(TAG, "wakeLock.acquire()");
                }
            } else {
                Log.d(TAG, "wakeLock de-active");
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.d(TAG, "wakeLock.release()");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
