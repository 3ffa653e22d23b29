/*
 * Runs a two-tab shell inside an ActivityGroup, where each tab hosts MainActivity started with its
 * own header type and a URL from ConfigProvider. A tab-change listener swaps the indicator icons
 * and records the selected tab in AppConstants.th_Str and the static isMainTab flag. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy. While registered,
 * "BOTTOM_HOME" events show or hide the tab bar according to the page title carried in the event.
 * At start-up, runtime permissions are requested when any of the checked ones is missing.
 */
package com.vallevan.system.moffice;

import android.Manifest;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.vallevan.system.moffice.kit.AppConstants;
import com.vallevan.system.moffice.unit.ActivityUtil;
import com.vallevan.system.moffice.unit.ConfigProvider;
import com.vallevan.system.moffice.unit.eventbus.Event;
import com.vallevan.system.moffice.unit.eventbus.EventBusUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabMainActivity extends ActivityGroup {

    private TabHost tabs;
    /**
     * 选项卡切换监听
     */
    private TabHost.OnTabChangeListener TabChangeListener = new TabHost.OnTabChangeListener() {

        // Walks every tab index. The selected tab gets its "select" icon, chosen by tabId, and
        // updates the shared state. Every other tab gets its "normal" icon, chosen by position.
        // Switching to "mine", for example, sets index 1 to tab_my_select, th_Str to "mine" and
        // isMainTab to true, and resets index 0 to tab_main_normal.
        @Override
        public void onTabChanged(String tabId) {
            int total = tabs.getTabWidget().getTabCount(); // 获取tabwidget中组件总数
            // The cast holds because initView installs plain ImageViews as both indicators.
            ImageView child = (ImageView) tabs.getCurrentTabView();// 获取当前选中的tabwidget child
            for (int index = 0; index < total; index++) {
                if (tabs.getCurrentTab() == index) {
                    // Selected and unselected tabs both get 15 px vertical padding, so the home
                    // icon's initial padding of 10 px lasts only until the first tab change.
                    child.setPadding(0, 15, 0, 15);
                    child.setEnabled(true);
                    if (tabId.equals("home")) {
                        child.setImageResource(R.mipmap.tab_main_select);
                        AppConstants.th_Str = "home";
                        isMainTab = false;
                    } else if(tabId.equals("mine")){
                        isMainTab = true;
                        child.setImageResource(R.mipmap.tab_my_select);
                        AppConstants.th_Str = "mine";
                    }
                } else {

                    // A null indicator is skipped. Any index past 1 would get image resource 0,
                    // which clears the icon.
                    ImageView w = (ImageView) tabs.getTabWidget().getChildTabViewAt(index);
                    if (w != null) {
                        switch (index) {
                            case 0:
                                w.setImageResource(R.mipmap.tab_main_normal);
                                break;
                            case 1:
                                w.setImageResource(R.mipmap.tab_my_normal);
                                break;
                            default:
                                w.setImageResource(0);
                                break;
                        }
                        w.setPadding(0, 15, 0, 15);
                        w.setEnabled(true);
                    }
                }
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // Registration happens before initView, and the matching unregister is in onDestroy, so
        // events are delivered only while this activity exists.
        EventBusUtil.register(this);
        sp = getSharedPreferences(AppConstants.APP_INFO, Context.MODE_PRIVATE);
        initView();
    }
    /**
     * Returns the intent's string extra for key, or the given fallback when the extra is absent.
     * For example, args("headerType", "0") yields "0" when no headerType was passed.
     */
    public String args(String key, String value) {
        String args = getIntent().getStringExtra(key);
        if (args == null) {
            return value;
        } else {
            return args;
        }
    }

    private RelativeLayout tabWidget;
    /**
     * A static field, so other classes read the value written by the tab listener. Selecting
     * "home" sets it to false and selecting "mine" sets it to true.
     */
    public static boolean isMainTab;
    private ImageView home, market, check, mine;
    private ClipboardManager clipboard;
    private SharedPreferences sp;
    private String urlIndex;
    protected void initView() {
        tabs = null;
        tabs = (TabHost) findViewById(R.id.tabhost_footer2);
        tabWidget = (RelativeLayout) findViewById(R.id.tabs_layout);
        // setup must receive the group's LocalActivityManager before addTab, because each tab's
        // content is an Intent that starts an embedded activity.
        tabs.setup(this.getLocalActivityManager());// 因为继承的是ActivityGroup，所以可以直接写this
        tabs.setOnTabChangedListener(TabChangeListener); // 监听tab切换事件
        TabHost.TabSpec ts;
        Intent intent = getIntent();
        args("headerType", "0");
        /*************************** 首页 ***********************************/
        home = new ImageView(this);
        // Indicators are built as bare ImageViews with no text, and the tab listener later
        // replaces their images.
        home.setPadding(0, 10, 0, 10);
        home.setImageDrawable(this.getResources().getDrawable(
                R.mipmap.tab_main_normal));
        ts = tabs.newTabSpec("home");
        ts.setIndicator(home);

        // Both tabs start MainActivity with the same isMainTab and footerType extras. They differ
        // only in headerType ("main" here, "Login" for the second tab) and in the config URL key,
        // "home" or "mine".
        Intent homeIntent = new Intent();
        homeIntent.setClass(this, MainActivity.class);
        homeIntent.putExtra("isMainTab",true);
        homeIntent.putExtra("headerType","main");
        homeIntent.putExtra("footerType", "visiable");
        homeIntent.putExtra("url", ConfigProvider.getConfigUrl("home"));
        ts.setContent(homeIntent);
        tabs.addTab(ts);

        /***************************** 我的****************************************** */
        mine = new ImageView(this);
        mine.setPadding(0, 15, 0, 15);
        mine.setImageDrawable(this.getResources().getDrawable(
                R.mipmap.tab_my_normal));
        // The tab's page address comes from ConfigProvider, which WelcomeActivity fills from the
        // remote configuration.
        String urlMine = ConfigProvider.getConfigUrl("mine");
        ts = tabs.newTabSpec("mine");
        ts.setIndicator(mine);
        Intent findIntent = new Intent();
        findIntent.setClass(this, MainActivity.class);
        findIntent.putExtra("isMainTab",true);
        findIntent.putExtra("headerType","Login");
        findIntent.putExtra("footerType", "visiable");
        findIntent.putExtra("url", urlMine);
        ts.setContent(findIntent);
        tabs.addTab(ts);

        // 设置选项卡的背景
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.mipmap.footer_tabback);

        // The footer bitmap repeats along the x axis only, so it fills the bar's width without
        // stretching.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
        // Keeps the soft keyboard hidden when this activity gains focus.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);// 重复
        bitmapDrawable.setDither(true);// 开启抖动处理

        // setBackground exists from Jelly Bean (API 16), and older releases use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tabs.getTabWidget().setBackground(bitmapDrawable);
        } else {
            tabs.getTabWidget().setBackgroundDrawable(bitmapDrawable); // 设置tabwidget背景
        }
        // The starting tab comes from the "tabindex" extra and defaults to 0 (home). A value of 1
        // opens "mine".
        int tabindex = intent.getIntExtra("tabindex", 0);
        tabs.setCurrentTab(tabindex);

        if (!checkPermission()) {
            startRequestPermission();
        }
        // The notification prompt comes from the home tab's MainActivity (headerType "main");
        // asking here as well showed the same dialog twice.

    }
    //去设置页请求打开通知权限
    public static void requestPermission() {
        // Acts only when JPush reports 0 for the current activity. show() does not block, so
        // JPushInterface.requestPermission runs right away, not after the user answers the dialog.
        if (JPushInterface.isNotificationEnabled(ActivityUtil.getCurrentActivity()) == 0) {
            new AlertDialog.Builder(ActivityUtil.getCurrentActivity())
                    .setCancelable(false)
                    .setMessage("通知权限未打开，是否前去打开？")
                    .setPositiveButton("是", (dialogInterface, i) -> JPushInterface.goToAppNotificationSettings(ActivityUtil.getCurrentActivity())) //前往系统设置打开通知权限
                    .setNegativeButton("否", null)
                    .show();
            JPushInterface.requestPermission(ActivityUtil.getCurrentActivity());
        }
    }
    // 定义权限列表
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    // 检测是否已获取权限
    private boolean checkPermission() {
        // 检查写存储卡权限
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three permissions are checked here: storage write, camera and phone state. If any of
        // them is missing, startRequestPermission asks for all five in the permissions array,
        // which also include phone calls and coarse location.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // 检查相机权限
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        //检查读取手机信息权限
        int RPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (RPhoneState != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    // 提示用户该请求权限的弹出窗口
    private void startRequestPermission() {
        // Request code 321 is the value that onRequestPermissionsResult matches against.
        ActivityCompat.requestPermissions(this, permissions, 321);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 321) {
            // 检查权限回调
            int len;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
                len = grantResults[0];
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * MAIN thread mode delivers events on the UI thread, which the visibility changes to tabWidget
     * require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null) {
            switch (event.getCode()) {
                case "BOTTOM_HOME"://隐藏底部导航栏
                    // The tab bar stays visible only when the event data's text equals one of the
                    // four listed page titles, such as "个人中心". Any other value hides it, and event
                    // codes other than "BOTTOM_HOME" are ignored.
                    if (event.getData().toString().equals("个人中心") || event.getData().toString().equals("内部工作门户") || event.getData().toString().equals("厦门新体育中心") || event.getData().toString().equals("厦门奥林匹克体育中心")) {
                        tabWidget.setVisibility(View.VISIBLE);
                    } else {
                        tabWidget.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
