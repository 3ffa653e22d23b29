/*
 * Static helpers that report the SDK level, parse query strings into a map, check for an active
 * Wi-Fi connection and show a toast. None of them share state.
 */
package com.vallevan.system.moffice.unit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.vallevan.system.moffice.kit.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用工具：系统版本、参数解析、网络类型、提示。
 */
public class Tool {

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 解析 "?" 后面的 key=value&key=value（链接或 "标题?isPullToRefresh=1" 形式的标题）；值做 URL 解码。
     */
    public static Map<String, String> urlStringToMap(String url) {
        Map<String, String> map = new HashMap<>();
        if (url == null) {
            return map;
        }
        // Example: "page?title=a%20b&flag#top" gives {title="a b", flag=""}; text without "?"
        // gives an empty map.
        int start = url.indexOf('?');
        if (start < 0) {
            return map;
        }
        String query = url.substring(start + 1);
        // Anything after "#" is dropped before splitting.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            // Empty pieces such as those from "&&" are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Only the value is decoded; the key is kept exactly as written.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns "+" into a space.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // 不是合法编码时保留原文
            }
            // For a repeated key, the last value wins.
            map.put(key, value);
        }
        return map;
    }

    public static boolean isWiFi() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when an active network exists, is connected and is of type Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void showToast(Context context, String msg, int duration) {
        // duration is in milliseconds: 3000 gives LENGTH_LONG, and 2000 or less gives
        // LENGTH_SHORT.
        Toast.makeText(context, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
