/*
 * Tracks the device's network state for the SIP layer. startup records the context and SipContext,
 * seeds connected from the current active network and registers this receiver for connectivity
 * broadcasts. shutdown unregisters it, so the two calls must be paired around the receiver's use.
 * Each broadcast refreshes connected, updates isSimNet once a network reaches CONNECTED, and may
 * ask SipContext to register again. The static isNetConnected and sendAccountChangeBroadcast work
 * without startup.
 */
package cn.jaldevel.sc_sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.event.SipRegEvent;

import velvirio.cn.sc_base.log.SCLog;

class NetworkManager extends BroadcastReceiver {
    private static final String TAG = NetworkManager.class.getSimpleName();
    private Context mContext;
    private SipContext sipContext;
    private boolean connected = false;
    private boolean isSimNet = false;

    //是否有网络连接
    public boolean isConnected() {
        return connected;
    }

    //发起sip请求前 调用startup启动网络监听
    public void startup(Context context, SipContext sipContext) {
        this.mContext = context;
        this.sipContext = sipContext;
        // Register the broadcast receiver
        connected = ((ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE))).getActiveNetworkInfo() != null;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registered without a Handler, so onReceive runs on the main thread, which lets it show
        // Toasts directly.
        context.registerReceiver(this, intentFilter);
    }

    public boolean isSimNet() {
        return isSimNet;
    }

    //退出时 调用shutdown注销监听
    public void shutdown(Context context) {
        try {
            // unregisterReceiver throws when this receiver is not registered, for example if
            // shutdown runs twice or before startup; the exception is logged and swallowed.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo active = manager.getActiveNetworkInfo();

            connected = active != null;

            if (active != null) {
                // connected to the internet
                if (sipContext != null && active.getState() == NetworkInfo.State.CONNECTED) {
                    isSimNet = active.getType() == ConnectivityManager.TYPE_MOBILE;
                    // 重新注册
                    if (sipContext.hasSuccessRegister() && sipContext.getCurrentSession() == null) {
                        sipContext.reRegister(true);
                    }
                    SCLog.w(TAG,"网络连接成功");
                }
                // The codes 100 and 101 in the toast and log tell a disconnected active network
                // apart from no active network at all; mContext stays null until startup runs, and
                // then no toast is shown.
                if (active.getState() == NetworkInfo.State.DISCONNECTED) {
                    if (mContext != null) {
                        Toast.makeText(mContext, "网络中断 100", Toast.LENGTH_SHORT).show();
                    }
                    SCLog.w(TAG, "网络中断 100");
                    if (sipContext != null) {
                        if (sipContext.getCurrentSession() != null) {
                            SCLog.i(TAG, "netlog 网络断了 通话中 挂断电话 100 100 ");
                        }
                    }
                }
            } else {
                // not connected to the internet
                SCLog.w(TAG, "网络中断 101");
                if (mContext != null) {
                    Toast.makeText(mContext, "网络中断 101", Toast.LENGTH_SHORT).show();
                }
                if (sipContext != null) {
                    if (sipContext.getCurrentSession() != null) {
                        SCLog.i(TAG, "netlog NetworkInfo is null 通话中 挂断电话 101 101 ");
                    }
                }
            }
        }
    }

    public void sendAccountChangeBroadcast(Context context, String account) {
        // Receivers must match this action and the extra key exactly; the extra key is
        // AbsEventArgs.EXTRA_EMBEDDED followed by REG_ARGS.
        Intent intent = new Intent("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_SIP_ACCOUNT_CHANGE");
        intent.putExtra("EXTRA_SipEventArgsREG_ARGS", new SipRegEvent(-1, account, 0));
        // Sent as an ordered broadcast with no receiver permission, so receivers get it one at a
        // time in priority order.
        context.sendOrderedBroadcast(intent, null);
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo active = manager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
