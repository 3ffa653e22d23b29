/*
 * Tracks a single static current activity through lifecycle callbacks. It is set on create and
 * resume and cleared on destroy. Only those three callbacks do anything.
 */
package com.vallevan.system.moffice.unit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录当前在前台的页面（ActivityGroup 中的子页面记为它的父页面，对话框要用父页面的窗口）。
 */
public class ActivityUtil implements Application.ActivityLifecycleCallbacks {
    private static Activity currentActivity;

    /**
     * Returns null before the first activity is created and after the stored one is destroyed.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    private static void setCurrent(Activity activity) {
        currentActivity = activity.getParent() != null ? activity.getParent() : activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrent(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the field only when the destroyed activity is the stored one; destroying a child
        // whose parent is stored leaves the parent in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
