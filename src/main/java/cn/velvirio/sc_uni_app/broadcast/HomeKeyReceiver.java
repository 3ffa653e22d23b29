/*
 * Listens for the system broadcast that closes system dialogs, which Android sends on Home,
 * recent-apps, screen lock or assistant, and hands each one to a subclass through run. Callers
 * pair register and unregister on the same Context, since unregistering a receiver that was never
 * registered throws.
 */
package cn.velvirio.sc_uni_app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class HomeKeyReceiver extends BroadcastReceiver {

    public final String LOG_TAG = HomeKeyReceiver.class.getCanonicalName();

    /* 原因的键 */
    public final String SYSTEM_DIALOG_REASON_KEY = "reason";
    /* 长按Home键 或者 activity切换键 */
    public final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    /* 短按Home键 */
    public final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /* 锁屏 */
    public final String SYSTEM_DIALOG_REASON_LOCK = "lock";
    public final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(LOG_TAG, "onReceive: action: " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.i(LOG_TAG, "reason: " + reason);
            // The reason branches only log; none of them changes what is passed to run.
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                // 短按Home键
                Log.i(LOG_TAG, SYSTEM_DIALOG_REASON_HOME_KEY);
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                // 长按Home键 或者 activity切换键
                Log.i(LOG_TAG, "long press home key or activity switch");
            } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                // 锁屏
                Log.i(LOG_TAG, SYSTEM_DIALOG_REASON_LOCK);
            } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                Log.i(LOG_TAG, SYSTEM_DIALOG_REASON_ASSIST);
            }
            // Called for every close-dialogs broadcast, so run also sees null or unrecognised
            // reasons and must compare them itself.
            run(context, action, reason);
        }
    }

    /**
     * 注册广播
     *
     * @see Context
     * @see android.content.ContextWrapper#registerReceiver
     */
    public void register(Context context) {
        // The filter holds this single action, so every broadcast delivered through register
        // passes the action check in onReceive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(this, filter);
    }

    /**
     * 解注册
     *
     * @see Context
     * @see android.content.ContextWrapper#unregisterReceiver
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * 收到关闭系统对话框广播后的处理
     */
    public abstract void run(Context context, String action, String reason);

}
