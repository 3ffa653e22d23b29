/*
 * brightView adds the keep-screen-on window flag and remembers the activity. boardView clears that
 * flag and forgets the activity; it does nothing when no activity is held.
 */
package cn.velvirio.sc_uni_app.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 播放时保持屏幕常亮
 */
public class PowerManagerUtil {

    private Activity activity;

    public void brightView(Activity activity) {
        // A second brightView replaces the held activity, so boardView then clears the flag only
        // on the newer window.
        this.activity = activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void boardView() {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity = null;
        }
    }
}
