/*
 * Static helpers that build an Intent and start another screen from the caller's activity. Most
 * overloads open MainActivity with a "url" extra plus header, tab, footer or type extras, one
 * opens TabMainActivity at a tab index, one opens any given class, and ExitGo sends the user to
 * the home launcher. No state is kept between calls.
 */
package com.vallevan.system.moffice.unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vallevan.system.moffice.MainActivity;
import com.vallevan.system.moffice.TabMainActivity;

public class UiJump {
    //MainActivity跳转
    public static void MainGo(Activity activity, String type, String url) {

        Intent intent = new Intent(activity, MainActivity.class);
        //type为""时不传headerType
        if (!type.equals("")) {
            intent.putExtra("headerType", type);
        }
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    //  MainActivity 跳转
    public static void MainGo(Activity activity, String headerType, String url, String typenum) {
        Intent intent = new Intent(activity, MainActivity.class);
        //headerType为""时不传
        if (!headerType.equals("")) {
            intent.putExtra("headerType", headerType);
        }
        intent.putExtra("url", url);
        intent.putExtra("typenum", typenum);
        activity.startActivity(intent);
    }

    //商城TabMainActivity 跳转
    public static void TabMainShopGo(Activity activity, int index) {
        Intent intent = new Intent();

        intent.setClass(activity, TabMainActivity.class);
        // The index is stored as an int extra under "tabindex".
        intent.putExtra("tabindex", index);

        activity.startActivity(intent);
    }

    //  MainActivity 跳转
    public static void MainGo(Activity activity, Intent intent, String url, boolean isMainTab, String type) {
        // The caller's intent is reused, so any extras it already carries are sent along, and
        // setClass replaces any earlier target.
        intent.setClass(activity, MainActivity.class);

        intent.putExtra("url", url);
        intent.putExtra("isMainTab", isMainTab);
        // Unlike the first two overloads, headerType is always put here, even when it is empty.
        intent.putExtra("headerType", type);
        activity.startActivity(intent);
    }

    //  MainActivity 跳转
    public static void MainGo(Activity activity, Intent intent, String url, int footerIndex, String header, String tv) {
        intent.setClass(activity, MainActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("footerIndex", footerIndex);
        intent.putExtra("headerType", header);
        intent.putExtra("typenum", tv);
        activity.startActivity(intent);
    }

    //  指定页跳转
    public static void MainGo(Activity activity, Intent intent, Class target) {
        intent.setClass(activity, target);
        activity.startActivity(intent);
    }

    public static void ExitGo(Context context) {
//        进入手机自带的Launcher程序
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity Context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("Exit", true);
        context.startActivity(i);
    }
}
