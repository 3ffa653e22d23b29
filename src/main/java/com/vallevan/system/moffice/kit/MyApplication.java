/*
 * Application subclass that stores itself statically for helpers such as SpUtil, PreferenceUtil
 * and Tool. It registers the activity tracker and starts the toast, update and push libraries.
 */
package com.vallevan.system.moffice.kit;

import android.app.Application;

import com.hjq.toast.ToastUtils;
import com.vallevan.system.moffice.unit.ActivityUtil;

import cn.jpush.android.api.JPushInterface;
import update.UpdateAppUtils;

/**
 * 应用入口：保存全局 Context，初始化提示、推送与更新组件，记录前台页面。
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initialisation, so code that reaches getInstance during these calls
        // gets a non-null value.
        instance = this;
        // Registering here means ActivityUtil already sees the first activity that is created.
        registerActivityLifecycleCallbacks(new ActivityUtil());
        ToastUtils.init(this);
        UpdateAppUtils.init(this);
        JPushInterface.init(this);
    }
}
