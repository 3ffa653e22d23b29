/*
 * Checks and requests overlay permission: below Android 6.0 it returns OTHER_AUTHORITY without
 * checking; otherwise it returns HAS_AUTHORITY when overlays are allowed, or, with no permission,
 * either only reports that or opens the system settings screen for this package and returns
 * REQUEST_AUTHORITY.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限检查与申请
 */
public class FloatWindowAuthority {

    /**
     * 界面申请悬浮窗权限的请求码
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 0x1100;
    /**
     * 通话页面申请悬浮窗权限的请求码
     */
    public static final int OVERLAY_PERMISSION_FRAGMENT_REQ_CODE = 0x1101;

    /**
     * 已有悬浮窗权限
     */
    public static final int HAS_AUTHORITY = 0;
    /**
     * 系统不需要单独授权（6.0 以下），以通知栏代替悬浮窗
     */
    public static final int OTHER_AUTHORITY = 1;
    /**
     * 没有权限，也未打开授权界面
     */
    public static final int HAS_AUTHORITY_WITHOUT_OPEN = 2;
    /**
     * 没有权限，已打开授权界面，结果在 onActivityResult 的 reqCode 中返回
     */
    public static final int REQUEST_AUTHORITY = 3;

    /**
     * Always opens the settings screen when permission is missing.
     */
    public static int startupNormal(Activity activity, int reqCode) {
        return startupNormal(activity, reqCode, true);
    }

    /**
     * @param open 没有权限时是否打开系统授权界面
     */
    public static int startupNormal(Activity activity, int reqCode, boolean open) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return OTHER_AUTHORITY;
        }
        if (Settings.canDrawOverlays(activity)) {
            return HAS_AUTHORITY;
        }
        if (!open) {
            return HAS_AUTHORITY_WITHOUT_OPEN;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // The result arrives in onActivityResult with reqCode; the caller must check permission
        // again there.
        activity.startActivityForResult(intent, reqCode);
        return REQUEST_AUTHORITY;
    }
}
