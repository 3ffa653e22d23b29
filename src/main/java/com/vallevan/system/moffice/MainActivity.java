/*
 * Shows a web page in a pull-to-refresh container under a Header chosen by the "headerType"
 * argument. onCreate shows a loading dialog, then initView registers with EventBus, builds the
 * header, for the "main" type asks for notification permission and posts the push id, and has
 * ThreadRun post a message so handler calls setWv on the UI thread to create the WpwWebView and
 * close the dialog. As the view's delegate, onLoad turns each page title into the header title and
 * a pull-to-refresh setting. Clipboard markers, Back, and camera or gallery results for the page's
 * file chooser are handled too.
 */
package com.vallevan.system.moffice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import cn.jpush.android.api.JPushInterface;

import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.custom.AccountDBTask;
import com.vallevan.system.moffice.custom.WpwWebView;
import com.vallevan.system.moffice.kit.AppConstants;
import com.vallevan.system.moffice.unit.ActivityUtil;
import com.vallevan.system.moffice.unit.ConfigProvider;
import com.vallevan.system.moffice.unit.FileUtils;
import com.vallevan.system.moffice.unit.Header;
import com.vallevan.system.moffice.unit.HttpUtil;
import com.vallevan.system.moffice.unit.SpUtil;
import com.vallevan.system.moffice.unit.StringUtils;
import com.vallevan.system.moffice.unit.Tool;
import com.vallevan.system.moffice.unit.UiJump;
import com.vallevan.system.moffice.unit.eventbus.Event;
import com.vallevan.system.moffice.unit.eventbus.EventBusUtil;
import com.vallevan.system.moffice.view.MyProgressDialog;
import com.vallevan.system.moffice.view.PullToRefreshWebView;
import com.vallevan.system.moffice.view.SelectDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主maindeActivity
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity implements WpwWebView.Delegate {
    public PullToRefreshWebView mPullRefreshWebView;//PullToRefreshWebView
    public String startIndex;//起始索引
    /**
     * Read from the "isMainTab" extra; when true and the header is not home, Back calls
     * ToQuitTheApp instead of the default handling.
     */
    private boolean isMainTab = false;
    private MyProgressDialog progressDialog;
    /**
     * Title part before any '?' from the last onLoad; onPostResume finishes the activity when it
     * equals "提示".
     */
    private String my_activityStr = "";
    /**
     * Last URL reported by wv.getUrls() in onLoad; empty until a page has loaded.
     */
    private String urlStr = "";
    private WpwWebView wv;
    public static ValueCallback mUploadMessage;
    /**
     * Static, so it is shared by every instance of this activity; onActivityResult answers it once
     * and sets it to null.
     */
    public static ValueCallback<Uri[]> mFilePathCallback;
    /**
     * MediaStore URI of the last image inserted in onActivityResult; being a field, it keeps its
     * previous value when a decode fails.
     */
    private Uri lessurl;
    private ClipboardManager clipboard;
    /**
     * Header type from the "headerType" argument, "default" when absent; "main", "Login" and
     * "tiao" change behavior below.
     */
    private String headerType;
    /**
     * Built on the thread that creates the activity, the main thread, so handleMessage and setWv
     * run on the UI thread even though the message is sent from ThreadRun's worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    setWv();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The loading dialog is shown before initView starts the webview setup and stays until
        // setWv dismisses it.
        showDialog();
        initView();
    }

    /*
     * 显示对话框
     */
    private void showDialog() {
        // Only one dialog at a time; setWv sets the field back to null, so a later call would
        // create a new one.
        if (progressDialog == null) {
            progressDialog = MyProgressDialog.createDialog(this);
            progressDialog.setMessage("");
            progressDialog.show();
        }
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    public void initView() {
        // Registered first so onEventBusCome receives push events; onDestroy unregisters.
        EventBusUtil.register(this);                                           // 1.EventBus
        isMainTab = getIntent().getBooleanExtra("isMainTab", false);
        headerType = args("headerType", "default");//头部类型
        // header is used by onResume, onKeyDown and onLoad, so it has to be created here before
        // those run.
        header = new Header(this, headerType);
        if (headerType.equals("main")) {
            requestPermission();                                              //2.极光推送通知开关
            header.setNumBadge();                                            //3.消息显示
            /**
             * 注册（上传）极光registrationID
             */
            try {
                // Any exception while reading the account or building and sending the request is
                // printed and the screen continues to load.
                AccountBean accountBean = AccountDBTask.getAccountBean();//用户信息
                RequestParams params = new RequestParams();
                params.put("token", accountBean.getAccessToken());
                // appType and systemType are sent as fixed values; both response callbacks are
                // empty, so a failed registration has no visible effect.
                params.put("appType", 10005);
                params.put("systemType", 1);
                params.put("regId", SpUtil.getString("JIGUANGID"));

                HttpUtil.post(ConfigProvider.getConfigUrl("domain") + "/server/common/aurorareg/add", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, org.apache.http.Header[] headerMsg, byte[] arg1, Throwable arg2) {

                    }

                    @Override
                    public void onSuccess(int arg0, org.apache.http.Header[] headerMag, byte[] arg1) {
                    }
                }, this);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (headerType.equals("Login")) {
            // The Login header only shows the smaller badge; it neither asks for notification
            // permission nor registers the push id.
            header.setNumMinBadge();
        }
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.wv_main);         //6.加载网站
        // Creation of the webview is deferred through the handler, so wv stays null until the
        // posted message runs; reLoadMainActivity and onResume check for that.
        ThreadRun(0);

    }

    /**
     * 极光推送 申请通知权限
     */
    public static void requestPermission() {
        // Works on the current activity from ActivityUtil rather than on this one; when JPush
        // reports 0 for notifications, a non-cancelable dialog offers the app's notification
        // settings, and permission is requested right after the dialog is shown, whatever the user
        // picks.
        if (JPushInterface.isNotificationEnabled(ActivityUtil.getCurrentActivity()) == 0) {
            AlertDialog builder = new AlertDialog.Builder(ActivityUtil.getCurrentActivity())
                    .setCancelable(false)
                    .setMessage("通知权限未打开，是否前去打开？")
                    .setPositiveButton("是", (dialog, which) -> {
                        JPushInterface.goToAppNotificationSettings(ActivityUtil.getCurrentActivity());
                    })
                    .setNegativeButton("否", null)
                    .show();
            JPushInterface.requestPermission(ActivityUtil.getCurrentActivity());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Finishes only when a page has loaded with a non-empty URL and its title part is "提示";
        // e.g. a title "提示?x=1" closes the activity on the next resume, while a null or empty
        // urlStr does nothing.
        if (my_activityStr == null || urlStr == null || urlStr.equals("")) {
        } else {
            if (my_activityStr.equals("提示")) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, a home header lets header.setFinish handle it, otherwise a main tab runs
        // ToQuitTheApp; both consume the key, and any other screen falls through to the default
        // Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (header.getIsHome() == true) {
                header.setFinish();
                return true;
            } else if (isMainTab == true) {
                ToQuitTheApp();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoad() {
        // Called as the WpwWebView delegate after a page loads; a null URL leaves the title and
        // refresh state unchanged.
        urlStr = wv.getUrls();
        if (null == urlStr) {

        } else {
            String title = wv.getTitle();
            title = title.trim();
            // A title containing any of these four fragments returns early, so the header keeps
            // its previous title and refresh setting.
            if (title.contains("staging-host.example") || title.contains("无法打开") || title.contains("about:") || title.contains("找不到")) {
                return;
            }
            // Splits the title at '?': e.g. "订单?isPullToRefresh=1" gives the header title "订单" and
            // a parameter part carrying the refresh flag.
            String[] subStr = title.split("[?]");

            // Refresh is enabled and the keyboard hidden first; the branch below then sets the
            // final refresh state.
            mPullRefreshWebView.setPullToRefreshEnabled(true);//下啦加载
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            //隐藏键盘
            if (subStr.length > 0) {
                // The whole title, not only the part after '?', goes to Tool.urlStringToMap;
                // pull-to-refresh stays on only when isPullToRefresh is exactly "1".
                Map<?, ?> map = Tool.urlStringToMap(title);
                String isPullToRefresh = (String) map.get("isPullToRefresh");

                if (isPullToRefresh != null && isPullToRefresh.equals("1")) {
                    mPullRefreshWebView.setPullToRefreshEnabled(true);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                } else {
                    mPullRefreshWebView.setPullToRefreshEnabled(false);
                }

            } else {
                mPullRefreshWebView.setPullToRefreshEnabled(false);
            }


            // The part before '?' becomes both the header title and my_activityStr, which
            // onPostResume checks.
            header.setTitle(subStr[0], this);
            my_activityStr = subStr[0];
        }
    }

    /**
     * 重新加载webview
     */
    public void reLoadMainActivity() {
        // No-op until setWv has created the webview.
        if (wv != null) {
            wv.reRefreshWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wv != null) {
            wv.closeProgressDialog();
        }
        // This activity is registered too and so also receives BOTTOM_HOME, but onEventBusCome
        // ignores every code except JIGUANG_MESSAGE.
        EventBusUtil.sendEvent(new Event("BOTTOM_HOME", "个人中心"));

        header.setNumBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Checked each time the window gains focus, e.g. on returning from another app after
        // copying text.
        if (hasFocus) {
            if (null == clipboard) {
                clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            }
            if (null != clipboard && clipboard.hasPrimaryClip()) {
                if (clipboard.getPrimaryClip().getItemCount() > 0) {
                    // String.valueOf turns a clip item without text into "null", which is
                    // non-empty but lacks the marker, so nothing happens.
                    String text = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
                    if (!TextUtils.isEmpty(text)) {
                        // The secret is everything after the first 32 characters, the marker's
                        // length; e.g. the marker followed by "abc" sends secret=abc. On a "tiao"
                        // screen no new page is opened, but the clip is still cleared.
                        if (text.indexOf("8831B179FDF4EE2129058F8E32C0D8E1") != -1) {
                            if (!"tiao".equals(headerType)) {
                                UiJump.MainGo(this, new Intent(), ConfigProvider.getConfigUrl("domain") + "/moffice/index.html#/pages/configurationManagement/index?"
                                                + "secret=" + text.substring(32),
                                        true, "tiao");
                            }
                            // A clip with the marker is cleared once it has been read, so the same
                            // text does not trigger again on the next focus change.
                            clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建webview并关闭加载对话框
     */
    private void setWv() {
        // The URL comes from the "url" argument, defaulting to the configured domain; this
        // activity is passed in so it can act as the WpwWebView.Delegate.
        wv = new WpwWebView(this, mPullRefreshWebView, args("url", ConfigProvider.getConfigUrl("domain")), this, this);
        if (progressDialog != null) {
            // Dismissed and nulled so the dialog closes once and a later showDialog can create a
            // fresh one.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * MAIN thread mode runs this on the UI thread, so header can be updated here; only
     * JIGUANG_MESSAGE refreshes the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null) {
            switch (event.getCode()) {
                case "JIGUANG_MESSAGE":
                    header.setNumBadge();
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * 子线程
     */
    public void ThreadRun(int what, String... str) {
        // The thread only posts a message to handler; a new Message already has what 0, so any
        // value passed as what ends up running setWv.
        new Thread() {
            public void run() {
                Message msg = new Message();
                switch (what) {
                    case 0:
                        msg.what = 0;
                        break;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For any result other than cancel, the image is copied into MediaStore and its URI handed
        // to the page; with no chooser callback waiting, the method returns at once.
        if (resultCode != RESULT_CANCELED) {//点击
            Uri uri = null;
            if (null == mFilePathCallback) {
                return;
            }
            // Camera: the captured file is first added to the gallery, then the camera URI kept in
            // AppConstants is used.
            if (requestCode == SelectDialog.REQUEST_CAMERA) {//相机
                afterOpenCamera();
                uri = AppConstants.getInstance().getCameraUri();
            } else if (requestCode == SelectDialog.REQUEST_GALLERY) {//相册
                uri = afterChosePic(intent);
                String uriString = uri.toString();
                // URL-decoding first lets Chinese characters in the path be detected.
                uriString = URLDecoder.decode(uriString);
                if (StringUtils.isZh(uriString)) {
                    if (uriString.startsWith("file://")) {
                        String replaceZH = StringUtils.replaceZH(uriString, "HJ");
                        String name = FileUtils.getFileName(new File(replaceZH));
                        String removeFile = FileUtils.removeFile(uriString);
                        String removeFile1 = FileUtils.removeFile(replaceZH).replace(name, "");
                        AppConstants.getInstance().setDelFilePath(removeFile1);
                        FileUtils.setMkdir(removeFile1);
                        FileUtils.copyFile(removeFile, removeFile1 + name);
                        uri = Uri.fromFile(new File(removeFile1 + name));
                    }
                }
            }
            try {
                // Camera shots pass through FileUtils.ratingImage with the image path before
                // insertion; gallery picks are inserted as decoded.
                Bitmap savePic = FileUtils.getBitmapFormUri(this, uri);
                if (requestCode == SelectDialog.REQUEST_CAMERA) {
                    String imagePaths = AppConstants.getInstance().getImagePaths();
                    Bitmap bitmap = FileUtils.ratingImage(imagePaths, savePic);

                    lessurl = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null));
                } else {
                    lessurl = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), savePic, null, null));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The callback is answered once and cleared, so a later result cannot reuse it.
            mFilePathCallback.onReceiveValue(new Uri[]{lessurl});
            mFilePathCallback = null;
        } else if (resultCode == RESULT_CANCELED) {
            if (mFilePathCallback != null) {
                // Cancel answers the callback with null so the page's file chooser is released and
                // can be opened again.
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 相机
     */
    private void afterOpenCamera() {
        String imagePath = AppConstants.getInstance().getImagePaths();

        File file = new File(imagePath);
        addImageGallery(file);
    }

    /**
     * 添加到图库
     */
    private void addImageGallery(File file) {
        ContentValues values = new ContentValues();
        // Inserts a row with the file's absolute path and a PNG MIME type into external images, so
        // the capture is listed in the gallery.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * 相册
     */
    private Uri afterChosePic(Intent data) {
        Uri uri = data.getData();
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // Queries the DATA column for a file path; without a cursor it falls back to a file URI
        // from uri.getPath(), and when the first row has no path the original URI is returned.
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor == null) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        if (path != null) {
            return Uri.fromFile(new File(path));
        }
        return uri;
    }
}
