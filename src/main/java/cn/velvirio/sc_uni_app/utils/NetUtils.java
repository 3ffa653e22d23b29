package cn.velvirio.sc_uni_app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import cn.jaldevel.sc_sip.SipContext;

/**
 * 网络工具
 */
public class NetUtils {

    /**
     * 设备 Wi-Fi MAC 地址，作为设备唯一标识；取不到时返回空串
     */
    public static String getMacAddress(SipContext sipContext) {
        if (sipContext == null || sipContext.getContext() == null) {
            return "";
        }
        // The Wi-Fi service is taken from the application context, not an Activity.
        WifiManager wifi = (WifiManager) sipContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();
        // Any missing piece gives an empty string, never null.
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }

    public static boolean checkNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return info != null && info.isConnected();
    }

    /**
     * 当前是否为 2G/3G 移动网络
     */
    public static boolean isNow2G3G(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Wi-Fi and other non-mobile networks always return false.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only LTE and NR count as fast; every other subtype, unknown included, counts as 2G/3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return false;
            default:
                return true;
        }
    }
}
