/*
 * Shows toasts from any thread by posting to the main looper and reusing one static Toast. Each
 * new message replaces the text of the current toast instead of queueing another one. The short
 * overloads only fix the duration to LENGTH_SHORT or LENGTH_LONG.
 */
package cn.jaldevel.sc_sip.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast 显示
 *
 */
@SuppressWarnings("unused")
public class ToastUtil {

    /**
     * Created on first use from the application context and then reused by every call; it is only
     * touched on the main thread.
     */
    private static Toast toast;

    public static void showToast(final Context context, final CharSequence cs, final int duration) {
        // Empty or null text is dropped before anything is posted.
        if (TextUtils.isEmpty(cs)) {
            return;
        }
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // If no toast exists yet and the context is null, nothing is shown.
                if (toast == null && context != null) {
                    toast = Toast.makeText(context.getApplicationContext(), cs, duration);
                }
                if (toast != null) {
                    toast.setText(cs);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        });
    }

    public static void showToast(final Context context, final @StringRes int resId, final int duration) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // This path has no context check, so the first call here needs a non-null context.
                if (toast == null) {
                    toast = Toast.makeText(context.getApplicationContext(), resId, duration);
                } else {
                    toast.setText(resId);
                    toast.setDuration(duration);
                }
                toast.show();
            }
        });
    }

    public static void showToast(Context context, CharSequence cs) {
        showToast(context, cs, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, @StringRes int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(Context context, CharSequence cs) {
        showToast(context, cs, Toast.LENGTH_LONG);
    }

    public static void showToastLong(Context context, @StringRes int resId) {
        showToast(context, resId, Toast.LENGTH_LONG);
    }
}
