/*
 * Tracks this module's activities as a stack in creation order, fed by Application lifecycle
 * callbacks once register has been called. Only activities whose class name starts with the module
 * package are pushed on create, and any destroyed activity is removed. The finish methods pop and
 * finish activities from the top. Every method that touches the list synchronizes on the
 * singleton.
 */
package cn.velvirio.sc_uni_app.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 调度模块界面栈：记录本模块（cn.velvirio.sc_uni_app）已打开的界面，由 Application 的生命周期回调维护
 */
public class AppActivities implements Application.ActivityLifecycleCallbacks {

    private static final String PACKAGE = "cn.velvirio.sc_uni_app";
    private static AppActivities instance;

    /**
     * Index 0 holds the oldest activity and the last element the newest; current and
     * secondActivity read from the end.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Application registered;

    public static synchronized AppActivities instance() {
        if (instance == null) {
            instance = new AppActivities();
        }
        return instance;
    }

    /**
     * 在应用上注册生命周期回调（每个 Application 只注册一次）
     */
    public synchronized void register(Context context) {
        Context app = context.getApplicationContext();
        // Comparing with the last registered Application stops repeated calls from adding the
        // callback twice. A context whose application is not an Application is ignored.
        if (app instanceof Application && app != registered) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
            registered = (Application) app;
        }
    }

    /**
     * 栈顶界面
     */
    public synchronized Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * 栈顶下面的一个界面
     */
    public synchronized Activity secondActivity() {
        return activities.size() < 2 ? null : activities.get(activities.size() - 2);
    }

    public synchronized void finishAll() {
        // The loop iterates a copy, so the tracked list can change without disturbing it.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is cleared at once, so current() returns null before the destroy callbacks
        // arrive.
        activities.clear();
    }

    /**
     * 关闭 cls 之上的所有界面并回到 cls；栈中没有 cls 时抛出 IllegalStateException
     */
    public synchronized void finishTo(Context context, Class<? extends Activity> cls) {
        int index = -1;
        // The search runs from the top, so when two instances of cls are open, the newer one is
        // kept.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().equals(cls)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            throw new IllegalStateException(cls.getName() + " is not open");
        }
        for (int i = activities.size() - 1; i > index; i--) {
            // Activities above the match are removed and finished, newest first. Example: with
            // stack A, B, C and cls B, only C is finished.
            activities.remove(i).finish();
        }
        Intent intent = new Intent(context, cls);
        // NEW_TASK allows starting from a non-activity context. SINGLE_TOP delivers the intent to
        // cls if it is already on top, instead of creating another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * 从栈顶开始关闭界面，直到并包括 cls
     */
    public synchronized void finishTopInclude(Class<? extends Activity> cls) {
        // If cls is not in the stack, this loop finishes and removes every tracked activity.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.remove(i);
            activity.finish();
            if (activity.getClass().equals(cls)) {
                break;
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The match is by class-name prefix, so activities from other packages are never tracked.
        if (activity.getClass().getName().startsWith(PACKAGE)) {
            activities.add(activity);
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // Removing an activity that was never tracked does nothing.
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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
}
