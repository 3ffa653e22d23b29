/*
 * Reports whether the device counts as locked and briefly turns the screen on; both methods get
 * their system services from the passed context and do nothing harmful when a service is
 * unavailable.
 */
package cn.velvirio.sc_uni_app.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * 锁屏状态与亮屏
 */
public class ScreenLockUtils {

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True when the keyguard is showing or the screen is not interactive, so a screen that is
        // off but unlocked also counts as locked.
        return (keyguard != null && keyguard.isKeyguardLocked()) || (power != null && !power.isInteractive());
    }

    /**
     * 点亮屏幕 10 秒
     */
    public static void wakeScreen(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power == null) {
            return;
        }
        PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sc_uni_app:wake");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on; the timed acquire releases the lock by itself
        // after 10 × 1000 = 10000 ms.
        wakeLock.acquire(10 * 1000L);
    }
}
