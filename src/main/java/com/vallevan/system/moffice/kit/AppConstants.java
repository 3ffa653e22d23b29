/*
 * Holds app-wide string constants and a lazily created singleton. The camera dialog uses the
 * singleton to pass the photo file path and Uri to the page's result handling. getPackInfo reads
 * this app's own package info.
 */
package com.vallevan.system.moffice.kit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 常量与拍照上传用的临时路径。
 */
public class AppConstants {
    public static final String USER_INFO = "user_info";
    public static final String APP_INFO = "app_info";
    public static final String SQLITE_DB_NAME = "moffice.db";
    /** 与 MySQLiteHelper 建表语句中的表名一致 */
    public static final String DB_TABLE_USER = "user";
    /** 更新包文件名 syhealthy.apk 所含的名字 */
    public static final String APP_NAME = "syhealthy";
    public static String th_Str = "home";

    /**
     * Created on the first getInstance call; synchronized so concurrent first calls still share a
     * single instance.
     */
    private static AppConstants instance;
    /**
     * cameraUri and imagePaths stay null until SelectDialog.openCamera sets them before it
     * launches the camera.
     */
    private Uri cameraUri;
    private String imagePaths;
    private String delFilePath;

    public static synchronized AppConstants getInstance() {
        if (instance == null) {
            instance = new AppConstants();
        }
        return instance;
    }

    /**
     * The app's own package is expected to be found, so NameNotFoundException is rethrown as an
     * unchecked IllegalStateException.
     */
    public static PackageInfo getPackInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Uri getCameraUri() {
        return cameraUri;
    }

    public void setCameraUri(Uri cameraUri) {
        this.cameraUri = cameraUri;
    }

    public String getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String imagePaths) {
        this.imagePaths = imagePaths;
    }

    public void setDelFilePath(String delFilePath) {
        this.delFilePath = delFilePath;
    }
}
