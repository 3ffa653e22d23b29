/*
 * Reads device network state from Android system services: a MAC address used as a device id,
 * whether any network is connected, and whether the active mobile link is slower than LTE. Each
 * method looks its service up on every call and returns an empty string or false when a service or
 * its info is missing, so callers never receive null.
 */
package cn.velvirio.sc_uni_app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;

import cn.jaldevel.sc_sip.SipContext;

/**
 * 网络工具
 */
public class NetUtils {

    /**
     * 设备 Wi-Fi MAC 地址，作为设备唯一标识；取不到时返回空串
     */
    public static String getMacAddress(SipContext sipContext) {
        // A null context gives the empty id instead of a NullPointerException.
        if (sipContext == null || sipContext.getContext() == null) {
            return "";
        }
        WifiManager wifi = (WifiManager) sipContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        // The placeholder that newer systems report is replaced by wlan0's address where that can
        // be read; otherwise it is kept, so the heartbeat still carries a device id.
        if ("02:00:00:00:00:00".equals(info.getMacAddress())) {
            String wlanMac = getWlanMacAddress();
            if (!wlanMac.isEmpty()) {
                return wlanMac;
            }
        }
        return info.getMacAddress();
    }

    /**
     * Formats wlan0's hardware address as lowercase two-digit hex pairs joined by colons. Returns
     * empty when the interface is absent, has no address, or a SocketException is thrown.
     */
    private static String getWlanMacAddress() {
        try {
            NetworkInterface nif = NetworkInterface.getByName("wlan0");
            byte[] bytes = nif == null ? null : nif.getHardwareAddress();
            if (bytes == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02x prints a negative byte as its unsigned value, so the bytes 0x0a and -1 come
                // out as "0a:ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    /**
     * The context must be non-null. The result is true only when an active network exists and
     * reports itself connected.
     */
    public static boolean checkNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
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
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Every mobile subtype other than LTE and NR counts as 2G/3G, including unknown ones.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return false;
            default:
                return true;
        }
    }
}
