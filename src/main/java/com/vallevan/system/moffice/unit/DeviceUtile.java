/*
 * Reads the installed app's versionCode through AppConstants.getPackInfo using the application
 * instance, and throws IllegalStateException if the package info is missing.
 */
package com.vallevan.system.moffice.unit;

import com.vallevan.system.moffice.kit.AppConstants;
import com.vallevan.system.moffice.kit.MyApplication;

/**
 * 设备与应用信息。
 */
public class DeviceUtile {

    /**
     * 本应用的 versionCode。
     */
    public static int getAppVersion() {
        return AppConstants.getPackInfo(MyApplication.getInstance()).versionCode;
    }
}
