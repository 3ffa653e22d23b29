/*
 * Static wrappers over one private preferences file, reached through the application instance. A
 * missing key reads as false or "". Writes use commit, so they finish before the call returns.
 */
package com.vallevan.system.moffice.unit;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallevan.system.moffice.kit.MyApplication;

/**
 * 应用级 SharedPreferences 读写（first：已同意隐私政策，JIGUANGID：推送注册 id）。
 */
public class SpUtil {
    private static final String SP_NAME = "moffice_sp";

    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public static void setBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public static String getString(String key) {
        return sp().getString(key, "");
    }

    public static void setString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }
}
