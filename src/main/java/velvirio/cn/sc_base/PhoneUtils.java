/*
 * Reads the screen width and height in pixels from the display metrics of the context's resources.
 */
package velvirio.cn.sc_base;

import android.content.Context;

/**
 * @Description: 手机屏幕信息
 */
public class PhoneUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
