/*
 * Handles three app actions: bringing SipMainActivity to the front, stopping KeepAliveService on
 * request, and starting that service again when ACTION_SERVICE_DESTROY arrives. The static
 * KeepAliveService.isStopService flag links the last two: once ACTION_STOP_SERVICE sets it,
 * ACTION_SERVICE_DESTROY no longer starts the service.
 */
package cn.velvirio.sc_uni_app.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.velvirio.sc_uni_app.service.KeepAliveService;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.view.SipMainActivity;

public class KeepAliveReceiver extends BroadcastReceiver {

    private static final String TAG = KeepAliveService.class.getCanonicalName();

    public static final String ACTION_START_MAIN = "cn.velvirio.sc_uni_app.ACTION_START_MAIN";
    public static final String ACTION_SERVICE_DESTROY = ".cn.velvirio.sc_uni_appACTION_SERVICE_DESTROY";
    public static final String ACTION_STOP_SERVICE = "cn.velvirio.sc_uni_app.ACTION_STOP_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "KeepAliveReceiver");
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_START_MAIN.equals(action)) {
            // 打开主页
            Activity current = AppActivities.instance().current();
            // If the main screen is already the current activity, CLEAR_TOP with SINGLE_TOP reuses
            // that instance instead of stacking a new one; NEW_TASK is required because a
            // receiver's Context is not an Activity.
            if (current != null && (current instanceof SipMainActivity)) {
                Intent intent1 = new Intent(context.getApplicationContext(), SipMainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent1);
            } else {
                try {
                    // Otherwise AppActivities unwinds the stack to SipMainActivity, and if that
                    // throws, a plain NEW_TASK start is the fallback.
                    AppActivities.instance().finishTo(context, SipMainActivity.class);
                } catch (Exception e) {
                    Intent intent2 = new Intent(context.getApplicationContext(), SipMainActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                }
            }
        } else if (ACTION_STOP_SERVICE.equals(action)) {
            // Set before stopService so that a destroy broadcast arriving afterwards does not
            // start the service again.
            KeepAliveService.isStopService = true;
            Intent intentService = new Intent(context, KeepAliveService.class);
            intentService.putExtra("from", "KeepAliveReceiver");
            context.stopService(intentService);
        } else if (ACTION_SERVICE_DESTROY.equals(action)) {
            // Starts the service again only when no explicit stop was requested.
            if (!KeepAliveService.isStopService) {
                context.startService(new Intent(context.getApplicationContext(), KeepAliveService.class));
            }
        }
    }
}
