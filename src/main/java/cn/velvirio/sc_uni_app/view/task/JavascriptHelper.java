/*
 * Bridges a web page shown in a WebView to native phone, SIP, SMS, notification, recording, media
 * and location features. bindWebView sets up the WebView, exposes this object to page scripts as
 * window.android, and installs a client that routes navigation and serves local media files. Page
 * scripts call the JavascriptInterface methods; most of them forward to listener interfaces that
 * the host sets through the setters at the end. The inner chrome client keeps the pending
 * file-input callback until the host passes activity results to handleOnActivityResult or
 * handleMediaChooser. destroy ends the object's use and needs bindWebView to have run first.
 */
package cn.velvirio.sc_uni_app.view.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.SCLog;

public class JavascriptHelper {
    /**
     * The canonical class name is also appended to SENT_SMS_ACTION and KEY_PHONE_NUM, so the
     * broadcast action and the extra key belong to this class alone.
     */
    private static final String TAG = JavascriptHelper.class.getCanonicalName();
    /**
     * Request code of the SMS sent PendingIntent; every sendSms call reuses it, so
     * FLAG_UPDATE_CURRENT updates one shared PendingIntent.
     */
    public static final int REQUEST_CODE_SMS = 10;
    public static final String SENT_SMS_ACTION = "sms_send_action." + TAG;
    public static final String KEY_PHONE_NUM = "phone_num." + TAG;
    /**
     * Base notification id; addNotification adds the number of ids currently tracked in idSet.
     */
    private static final int START_ID = 100;
    public static final String SCHEME_CONTROL = "sccontrol://";
    public static final String SCHEME_LOCAL_IMAGE = "android://image";
    public static final String SCHEME_LOCAL_VIDEO = "android://video";
    private SimpleWebChromeClient webChromeClient;
    private BaseActivity context;
    private SipContext sipContext;
    private NotificationManager notificationManager;
    private BaseActionListener baseActionListener;
    private OnLoadUrlListener onLoadUrlListener;
    private OnRecordAudioListener onRecordAudioListener;
    private MediaActionListener mediaActionListener;
    private MapListener mapListener; // 其它地图监听
    /**
     * Ids posted by addNotification and not yet cancelled; cancelNotification acts only on ids
     * found here.
     */
    private HashSet<Integer> idSet = new HashSet<>();
    /**
     * Fallback returned by getLocation while location is null or empty; this class never assigns
     * it anything but the empty string.
     */
    private String strLocation="";
    /**
     * Set natively through setLocation and read by the page through getLocation.
     */
    private String location;
    /**
     * Built once by showNormalPhotoDialog and reused for each later chooser.
     */
    private AlertDialog.Builder normalListDialog;
    private WebView webView;
    /**
     * The SipContext comes from the SipManager singleton and is later passed to CallUtil by
     * sipCall; the notification manager serves addNotification and cancelNotification.
     */
    public JavascriptHelper(BaseActivity context) {
        this.context = context;
        sipContext = SipManager.getInstance().getSipContext();
        notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        sipContext.getConfigurationService();
    }
    /**
     * Detaches the bridge and both clients before destroying the WebView, so no page script or
     * WebView callback reaches this object afterwards, then drops every reference and the tracked
     * notification ids.
     */
    public void destroy() {
        if(webView != null) {
            webView.removeJavascriptInterface("android");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
        context = null;
        sipContext = null;
        notificationManager = null;
        // The chrome client holds its own activity reference, cleared here; webChromeClient is
        // dereferenced without a null check, so this throws NullPointerException if bindWebView
        // never ran.
        webChromeClient.activity = null;
        webChromeClient = null;
        idSet.clear();
        baseActionListener = null;
        onLoadUrlListener = null;
        onRecordAudioListener = null;
        mediaActionListener = null;
        mapListener = null;
    }
    /**
     * Enables JavaScript, DOM storage, app cache, file access, geolocation and zoom, registers
     * this object as the "android" script object, and installs a fresh chrome client plus a
     * WebViewClient. The returned chrome client is what the host must hand its activity results
     * to.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public SimpleWebChromeClient bindWebView(WebView webView, String url) {
        this.webView = webView;
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);          // 支持缩放
        webSettings.setBuiltInZoomControls(true);  // 才能打开页面内缩放开关
        webSettings.setUseWideViewPort(true);      // 正常显示content
        webSettings.setSupportMultipleWindows(false);    // 不支持多窗口
        /*设置缓存用法*/
        webSettings.setAppCacheEnabled(true);
         webSettings.setDomStorageEnabled(true); //启用或禁用DOM缓存。
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);     // 启用地理定位
        // Long.MAX_VALUE leaves the app cache with no size cap set by this code.
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND); // 开启插件
        // 把本类的一个实例添加到js的全局对象window中,这样就可以使用window.android来调用它的方法
        webView.addJavascriptInterface(JavascriptHelper.this, "android");
        // Each bind creates a new client wrapping the activity; getWebChromeClient returns the
        // latest one.
        webChromeClient = new SimpleWebChromeClient(context);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient(){
            // When an OnLoadUrlListener is set it decides every navigation, given null extra data.
            // Otherwise http and https load in the WebView (false), sccontrol commands are run
            // natively, and any other scheme, such as tel: or mailto:, is handed to the system as
            // ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                if(onLoadUrlListener != null) {
                    return onLoadUrlListener.handleUrlLoading(url, null);
                } else {
                    if( url.startsWith("http:") || url.startsWith("https:") ) {
                        return false;
                    } else if(url.startsWith(SCHEME_CONTROL)) {
                        // 控制指令
                        Map<String, String> param = decodeQuery(url.substring(SCHEME_CONTROL.length()));
                        handleQuery(param);
                        return true;
                    }
                    else {
                        //           启动系统内容接收器        传递 系统内容网址
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        //          启动系统内容接收器
                        try {
                            // If no app handles the scheme, the failure is only logged and true is
                            // still returned, so the page stays where it is.
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no activity for: " + url);
                        }
                        return true;
                    }
                }
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Log.d(TAG, "shouldInterceptRequest: " + url);
                File file = null;
                String mimeType = null;
                if(url.startsWith(SCHEME_LOCAL_IMAGE)) {
                    // replace removes every occurrence of the prefix, not only the leading one;
                    // trim drops surrounding spaces before the path is used.
                    String path = url.replace(SCHEME_LOCAL_IMAGE, "");
                    path = path.trim();
                    file = new File(path);
                    mimeType= "image/jpg";
                } else if(url.startsWith(SCHEME_LOCAL_VIDEO)){
                    String path = url.replace(SCHEME_LOCAL_VIDEO, "");
                    path = path.trim();
                    file = new File(path);
                    mimeType= "video/mpeg";
                }
                if(file != null && file.exists() && isMediaFile(file)) {
                    Log.e(TAG, "file:[" + file.getAbsolutePath() + "]");
                    FileInputStream fis = null;
                    try {
                        // The open stream is handed to the WebResourceResponse, which reads the
                        // body from it; it is not closed here.
                        fis = new FileInputStream(file);
                        WebResourceResponse wrr = new WebResourceResponse(mimeType, "UTF-8", fis);
                        Log.i(TAG, "return WebResourceResponse");
                        return wrr;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Also reached when the file vanishes between the exists check and opening it,
                // since FileNotFoundException is caught above.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(favicon != null) {
                    Log.e(TAG, "onPageStarted ----------------已加载：" + favicon.toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Image loading is switched on after every finished page; nothing in this class
                // blocks it.
                view.getSettings().setBlockNetworkImage(false); // 加载所有的图片
                Log.e(TAG, "onPageFinished ----------------已加载：" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SCLog.e(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Logs the request URL, status code and response headers, then lets the default
                // handling run.
                SCLog.e(TAG, "onReceivedHttpError(" + request.getUrl() + ", status:" + errorResponse.getStatusCode() + ", header:" + errorResponse.getResponseHeaders().toString() + ")");
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SCLog.e(TAG, "onReceivedSslError(" + error.getUrl() + ", " + error.getCertificate().toString() + ")");
                // Cancelling refuses the certificate error, so the load fails instead of
                // proceeding.
                handler.cancel();
            }
        });
        return webChromeClient;
    }
    /**
     * Splits on '&' and each pair at its first '='; the value is everything after it and stays
     * URL-encoded, and a repeated key keeps its last value. E.g. "op=back&x=a=b" gives {op=back,
     * x=a=b}. A pair without '=', including an empty query, makes indexOf return -1, so substring
     * throws StringIndexOutOfBoundsException; a query of only '&' characters splits to nothing and
     * yields an empty map.
     */
    private Map<String, String> decodeQuery(String query) {
        Map<String, String> param = new HashMap<>();
        String[] arr = query.split("&");
        if(arr.length != 0) {
            for(String parm : arr) {
                String k = parm.substring(0, parm.indexOf('='));
                String v = parm.substring(parm.indexOf('=') + 1);
                param.put(k, v);
            }
        }
        return param;
    }
    /**
     * 只提供交给网页的本地图片视频：外部存储（相册选取）、缓存目录（选取后的副本）和拍照录像输出目录
     */
    private boolean isMediaFile(File file) {
        // Four allowed roots: external storage, the app cache dir, the folder of the picture
        // output file and the video output folder; null entries are skipped below.
        File[] dirs = {Environment.getExternalStorageDirectory(), context.getCacheDir(),
                StorageUtil.getPictureOutputFile(context).getParentFile(), StorageUtil.getVideoOutputDirFile(context)};
        try {
            // Canonical paths resolve ".." and links, so a request such as /sdcard/../data/x is
            // judged by where it really points; the added separator keeps a sibling like /sdcard2
            // from matching /sdcard, and rejects the root directory itself.
            String path = file.getCanonicalPath();
            for(File dir : dirs) {
                if(dir != null && path.startsWith(dir.getCanonicalPath() + File.separator))
                    return true;
            }
        } catch (IOException e) {
            // If a path cannot be resolved the file is refused.
            return false;
        }
        return false;
    }
    /**
     * Only the "op" key is read and only "back" acts; a missing key or any other op is ignored.
     */
    private void handleQuery(Map<String, String> query) {
        if(query.containsKey("op")) {
            String op = query.get("op");
            switch (op) {
                case "back":
                    goBack();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 给HTML的JS代码 对象调用用于输出测试信息到LogCat
     *
     * @param msg 日志内容
     */
    @JavascriptInterface
    public void log(String msg) {
        // The ".WebView" suffix on the tag separates page messages from native log lines.
        SCLog.i(TAG + ".WebView", msg);
    }
    /**
     * 给HTML的JS代码 对象调用用于退出调用方法
     */
    @JavascriptInterface
    public void goBack() {
        // Bridge methods run on a WebView background thread, so the work is posted to the
        // activity's UI thread; the listener takes priority over the activity's own back handling.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(baseActionListener != null) {
                    baseActionListener.back();
                }
                else
                    context.onBackPressed();
            }
        });
    }

    /**
     * 给HTML的JS代码 对象调用用于跳转到新页面
     * @param strUrl
     */
    @JavascriptInterface
    public void newPage(final String strUrl){
        // With no BaseActionListener set the request is dropped.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(baseActionListener != null) {
                    baseActionListener.newPage(strUrl);
                }

            }
        });
    }

    /**
     * Maps the boolean to the "voice_call" or "video_call" call type for CallUtil with the given
     * peer id; it runs on the bridge thread, not the UI thread.
     */
    @JavascriptInterface
    public void sipCall(String strSipID,boolean isVoice) {
        if(isVoice)
            CallUtil.makeCall(context, sipContext, "voice_call", strSipID);
        else
            CallUtil.makeCall(context, sipContext, "video_call", strSipID);
    }
    /**
     * 给HTML的JS代码 对象调用获得定位数据
     * @return
     */
    @JavascriptInterface
    public String getLocation(){
        // The value set natively by setLocation takes priority; while it is null or empty the page
        // gets strLocation, which is "".
        if(!TextUtils.isEmpty(location)) {
            velvirio.cn.sc_base.log.SCLog.i(TAG,"向h5传递定位信息1："+location);
            return location;
        }
        else
        {
            velvirio.cn.sc_base.log.SCLog.i(TAG,"向h5传递定位信息2："+strLocation);
            return strLocation;
        }

    }
    /**
     * 调用拨号界面
     *
     * @param phone
     *            电话号码
     */
    @JavascriptInterface
    public void dial(String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in and needs no permission; if
        // no dialer exists the ActivityNotFoundException is not caught here.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Not annotated as a JavascriptInterface method, so only native code can set the location the
     * page reads.
     */
    public void setLocation(String location){
        this.location = location;
    }
    /**
     * 给HTML的JS代码 对象调用用于直接拨打电话
     * @param phoneNumber
     */
    @JavascriptInterface
    public void makeCall(String phoneNumber) {
        // ACTION_CALL places the call at once, which needs CALL_PHONE; without that grant a toast
        // is shown and nothing is dialled.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "没有拨打电话的权限", Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(intent);
    }
    /**
     * 给HTML的JS代码 对象调用用于跳转到短信界面
     * @param phoneNumber
     */
    @JavascriptInterface
    public void smsPage(String phoneNumber, String msg) {
        // 直接跳转到短信界面
        Intent i = new Intent(Intent.ACTION_SENDTO);
        // The smsto: URI and the sms_body extra open the messaging app with recipient and text
        // filled in; the user still sends it.
        i.setData(Uri.parse("smsto:" + phoneNumber));
        i.putExtra("sms_body", msg);
        context.startActivity(i);
    }
    /**
     * 给HTML的JS代码 对象调用用于发送短信
     * @param phoneNumber
     */
    @JavascriptInterface
    public void sendSms(String phoneNumber, String content) {

        // 后台发送
        SmsManager smsManager = SmsManager.getDefault(); // 获得默认的短信管理器（因为系统只提供一个，所以只能用getDefault获得）
        // divideMessage splits the text into parts that each fit one SMS; every part is sent
        // separately with the same PendingIntent, so the sent broadcast fires once per part.
        List<String> list_data = smsManager.divideMessage(content); // 将长短信拆分成多条短信
        Intent intent = new Intent(SENT_SMS_ACTION);
        intent.putExtra(KEY_PHONE_NUM, phoneNumber);  // 附带目标电话号码
        // Checked after building the intent; without SEND_SMS a toast is shown and no part is
        // sent.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "没有发送短信的权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the phone
        // number extra always holds the number of the latest call; SmsSendReceiver reads it from
        // there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_SMS, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        for (String text : list_data) {
            // 发送短信给目标人
            smsManager.sendTextMessage(phoneNumber, null, text, pendingIntent, null);
        }
    }
    @JavascriptInterface
    public int addNotification(String ticker, String title, String content, String desc, long when) {
        // The notification icon is decoded from resources again on every call.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notification);   // 以另一种方式得到资源
        Notification notification = new Notification.Builder(context)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.icon_notification)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setContentInfo(desc)
                .setWhen(when)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .build();
        // The id is derived from the count of tracked ids: with none tracked it is 100, after two
        // posts it is 102.
        int id = START_ID + idSet.size();
        notificationManager.notify(id, notification);
        idSet.add(id);
        // The page keeps this id to pass to cancelNotification later.
        return id;
    }
    @JavascriptInterface
    public void cancelNotification(int id) {
        // Ids not posted through addNotification, or already cancelled, are ignored.
        if(idSet.contains(id)) {
            notificationManager.cancel(id);
            idSet.remove(id);
        }
    }
    /**
     * 给HTML的JS代码 对象调用用于开始录音
     */
    @JavascriptInterface
    public void startRecordAudio() {
        // With no recording listener set the call does nothing.
        if(onRecordAudioListener != null)
            onRecordAudioListener.startRecord();
    }
    /**
     * 给HTML的JS代码 对象调用用于结束录音
     * @return 录制的声音文件路径
     */
    @JavascriptInterface
    public String stopRecordAudio() {
        // The page receives the listener's file path, or null when no listener is set.
        if(onRecordAudioListener != null)
            return onRecordAudioListener.stopRecord();
        return null;
    }

    /**
     * Deletes only a file inside the app's voice directory: a quick string prefix check, then a
     * canonical check with the separator, which rejects ".." escapes and the directory itself. An
     * empty path, a path outside, or an IOException returns without deleting; the result of delete
     * is not checked.
     */
    @JavascriptInterface
    public void deleteAACFile(String path) {
        Log.i(TAG, path);
        if(TextUtils.isEmpty(path))
            return;
        File voiceDir = new File(SCFileUtils.bindAppPacketToPath(context), "voice");
        if(!path.startsWith(voiceDir.getAbsolutePath()))
            return;
        File file = new File(path);
        try {
            if(!file.getCanonicalPath().startsWith(voiceDir.getCanonicalPath() + File.separator))
                return;
        } catch (IOException e) {
            return;
        }
        file.delete();
    }

    /**
     * Direct page calls pass request code 0, unlike the 1011 to 1014 codes used for file inputs,
     * so handleMediaChooser ignores their results and no file-input callback is answered by them.
     */
    @JavascriptInterface
    public void pickPhoto() {
        if(mediaActionListener != null) {
            mediaActionListener.pickPhoto(0);
        }
    }

    @JavascriptInterface
    public void takePhoto() {
        if(mediaActionListener != null) {
            mediaActionListener.takePhoto(0);
        }
    }

    @JavascriptInterface
    public void pickVideo() {
        if(mediaActionListener != null) {
            mediaActionListener.pickVideo(0);
        }
    }

    @JavascriptInterface
    public void takeVideo() {
        if(mediaActionListener != null) {
            mediaActionListener.takeVideo(0);
        }
    }

    /**
     * Forwarded to mapListener; nothing happens without one.
     */
    @JavascriptInterface
    public void startLocation() {
        if(mapListener != null) {
            mapListener.startLocation();
        }
    }

    @JavascriptInterface
    public void stopLocation() {
        if(mapListener != null) {
            mapListener.stopLocation();
        }
    }

    /**
     * On API 19 and up the string is evaluated as script and its result is only logged; below 19
     * it is loaded as a URL, which runs script only with a javascript: prefix. An empty string is
     * skipped.
     */
    public static void callJs(WebView webView, String fun, ValueCallback<String> callback) {
        if(TextUtils.isEmpty(fun))
            return;
        Log.i(TAG, "callJs fun : [" + fun + "]");
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(fun, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    //此处为 js 返回的结果
                    Log.e(TAG, "callJs js fun result : [" + value+"]");
                }
            });
        } else {
            webView.loadUrl(fun);
        }
    }

    /**
     * Opens driving directions in an external map app after checking that its package is
     * installed; origin and destination are joined as "lat,long" pairs into the app's own URI
     * scheme, and a start failure is only logged.
     */
    private void openBaiduMap( String originLat,String originLong,String desLat,String desLong){

        if (!isHasApp("com.baidu.BaiduMap")) {
            ToastUtil.showToast(context, "未检测到百度地图，请先安装百度地图！");
            return;
        }
        String uri = "baidumap://map/direction?origin=" +
                originLat+","+originLong+"&destination="+desLat+","+desLong+"&mode=driving";
        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Same pattern for another map app, but the intent is pinned to that package with setPackage;
     * the coordinates go into separate slat/slon and dlat/dlon parameters with fixed start and end
     * labels.
     */
    private void openMiniMap(String originLat,String originLong,String desLat,String desLong){

        if (!isHasApp("com.autonavi.minimap")) {
            Toast.makeText(context, "未检测到高德地图，请先安装高德地图！", Toast.LENGTH_SHORT).show();
            return;
        }
        String desname = "终点"; // 终点
        String sname = "起点";
        String uri = "amapuri://route/plan/?slat="+originLat+"&slon="+originLong+"&sname="+sname + "&dlat="+
                desLat+"&dlon="+desLong+"&dname="+desname+"&dev=0&t=0";
        Intent intent = new Intent("android.intent.action.VIEW");
        // 将功能Category设置为Default //         打开任意界面
        intent.addCategory("android.intent.category.DEFAULT");
        // 设置包名
        intent.setPackage("com.autonavi.minimap");
        // 设置数据资源
        intent.setData(Uri.parse(uri));
        try {
            context.startActivity(intent); //启动调用
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }
    // 判断是否存在目标APP
    public boolean isHasApp(String strPackageName) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++)
                if (packageInfos.get(i).packageName.equals(strPackageName))
                    return true;
        }
        return false;
    }
    public SimpleWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }
    /**
     * An inner class, so it reads the outer mediaActionListener and normalListDialog. It keeps at
     * most one pending callback of each kind: mFileUpload for the single-Uri openFileChooser path
     * and mFilePathCallback for the Uri[] onShowFileChooser path. Each result path passes a value
     * and then nulls the field, so a callback is answered once.
     */
    public class SimpleWebChromeClient extends WebChromeClient {
        private Activity activity;
        private ValueCallback<Uri> mFileUpload;
        private ValueCallback<Uri[]> mFilePathCallback;
        /**
         * Written by createImageFile; read when a REQUEST_CODE_INPUT_FILE_CHOOSE result arrives
         * with no data.
         */
        private String mCameraPhotoPath;
        /**
         * Set by the host through setVoiceFile and offered to audio file inputs in
         * onShowFileChooser.
         */
        private File voiceFile;
        public SimpleWebChromeClient(final Activity activity) {
            this.activity = activity;
        }
        /**
         * The first two codes are consumed by handleOnActivityResult and 1011 to 1014 by
         * handleMediaChooser; the host must route its onActivityResult calls to these methods.
         */
        private static final int REQUEST_CODE_FILE_CHOOSE = 1001;
        private static final int REQUEST_CODE_INPUT_FILE_CHOOSE = 1002;
        private static final int REQUEST_CODE_INPUT_FILE_PICK_IMAGE = 1011;
        private static final int REQUEST_CODE_INPUT_FILE_TAKE_IMAGE = 1012;
        private static final int REQUEST_CODE_INPUT_FILE_PICK_VIDEO = 1013;
        private static final int REQUEST_CODE_INPUT_FILE_TAKE_VIDEO = 1014;
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.e(TAG, "----------------已加载：" + newProgress);
        }

        /**
         * Builds a UUID-named .jpg path in a tmp folder under the app package directory and
         * records it in mCameraPhotoPath before creating anything, so the field is set even when
         * null is returned; a null package path gives null at once.
         */
        private File createImageFile() {
            String packagePath = SCFileUtils.bindAppPacketToPath(activity);
            if(packagePath == null)
                return null;
            File tmpDir = new File(packagePath, "tmp");
            File tmpFile = new File(tmpDir, UUID.randomUUID().toString() + "tmp" + ".jpg");
            mCameraPhotoPath = tmpFile.getAbsolutePath();
            try {
                if(!tmpFile.exists()) {
                    if(!tmpDir.exists()) {
                        if(tmpDir.mkdirs()) {
                            return null;
                        }
                    }
                    if(tmpFile.createNewFile()) {
                        return null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return tmpFile;
        }

        public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
            // handle result
            if (requestCode == REQUEST_CODE_FILE_CHOOSE) {
                if (mFileUpload == null) {
                    return true;
                }
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                if (result != null) {
                    String path = result.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        result= Uri.parse("file:///" + path);
                    }
                    mFileUpload.onReceiveValue(result);
                    mFileUpload = null;
                }
                return true;
            } else if (requestCode == REQUEST_CODE_INPUT_FILE_CHOOSE) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        if (mCameraPhotoPath != null) {
                            Log.e(TAG, "camera photo path : " + mCameraPhotoPath);
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        Log.e(TAG, "camera data string : " + mCameraPhotoPath);
                        Uri uri = data.getData();
                        if(uri != null)
                            results = new Uri[]{uri};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
                return true;
            }
            return false;
        }

        /**
         * For the four media codes, RESULT_OK passes the file to whichever callbacks are pending,
         * both if both are, even when it is null after the failure toast; any other result answers
         * null. It returns false even for its own codes, so the return value does not signal that
         * it handled the result.
         */
        public boolean handleMediaChooser(int requestCode, int resultCode, Uri file) {
            if(requestCode == REQUEST_CODE_INPUT_FILE_PICK_IMAGE || requestCode == REQUEST_CODE_INPUT_FILE_PICK_VIDEO
                    || requestCode == REQUEST_CODE_INPUT_FILE_TAKE_IMAGE || requestCode == REQUEST_CODE_INPUT_FILE_TAKE_VIDEO) {
                if(resultCode == Activity.RESULT_OK) {
                    if (file == null) {
                        Log.e(TAG, "file=null");
                        ToastUtil.showToast(activity, "拍摄失败");
                    }
                    if (mFileUpload != null) {
                        mFileUpload.onReceiveValue(file);
                        mFileUpload = null;
                    }
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(new Uri[]{file});
                        mFilePathCallback = null;
                    }
                } else {
                    if (mFileUpload != null) {
                        mFileUpload.onReceiveValue(null);
                        mFileUpload = null;
                    }
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                }
            }
            return false;
        }

        /**
         * Array variant: on RESULT_OK only mFilePathCallback receives the files and a pending
         * mFileUpload stays unanswered; a cancelled result answers both with null. Like the
         * single-Uri variant it always returns false.
         */
        public boolean handleMediaChooser(int requestCode, int resultCode, Uri[] files) {
            if(requestCode == REQUEST_CODE_INPUT_FILE_PICK_IMAGE || requestCode == REQUEST_CODE_INPUT_FILE_PICK_VIDEO
                    || requestCode == REQUEST_CODE_INPUT_FILE_TAKE_IMAGE || requestCode == REQUEST_CODE_INPUT_FILE_TAKE_VIDEO) {
                if(resultCode == Activity.RESULT_OK) {
                    if (files == null) {
                        Log.e(TAG, "file=null");
                        ToastUtil.showToast(activity, "拍摄失败");
                    }
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(files);
                        mFilePathCallback = null;
                    }
                } else {
                    if (mFileUpload != null) {
                        mFileUpload.onReceiveValue(null);
                        mFileUpload = null;
                    }
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.e(TAG, "onShowFileChooser");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(mFilePathCallback != null)
                    mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = filePathCallback;
                if(mediaActionListener != null) {
                    String acceptType = "image/*";
                    if(fileChooserParams.getAcceptTypes() != null
                            && fileChooserParams.getAcceptTypes().length != 0) {
                        acceptType = fileChooserParams.getAcceptTypes()[0];
                    }
                    Log.e(TAG,"-------------:"+acceptType);
                    List<String> lists = Arrays.asList(fileChooserParams.getAcceptTypes());
                    if(fileChooserParams.getAcceptTypes() != null) {
                        for(int i=0;i<fileChooserParams.getAcceptTypes().length;i++){
                            Log.e(TAG,"-------size:"+lists.size()+" ,i="+i+" ,type="+fileChooserParams.getAcceptTypes()[i]);
                        }
                    }

                    if(acceptType != null && acceptType.startsWith("audio/")) {
                        // 音频
                        if(voiceFile != null && voiceFile.exists()) {
                            Uri uri = Uri.fromFile(voiceFile);
                            if(mFileUpload != null) {
                                mFileUpload.onReceiveValue(uri);
                                mFileUpload = null;
                            }
                            if(mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(new Uri[]{uri});
                                mFilePathCallback = null;
                            }
                        } else {
                            if(mFileUpload != null) {
                                mFileUpload.onReceiveValue(null);
                                mFileUpload = null;
                            }
                            if(mFilePathCallback != null) {
                                // When the voice file is missing the Uri[] callback gets an array
                                // holding one null element, unlike the other cancel paths, which
                                // pass null itself.
                                mFilePathCallback.onReceiveValue(new Uri[]{null});
                                mFilePathCallback = null;
                            }
                            ToastUtil.showToast(activity,"录音文件未找到");
                        }
                    } else if(lists.size()>0){
                        // 图片和视频选择（拍照或者本地选择，本地选择多媒体
                        showNormalPhotoDialog();
                    } else {
                        if("image/*".equals(acceptType))
                            mediaActionListener.pickPhoto(REQUEST_CODE_INPUT_FILE_PICK_IMAGE);
                        else if("image/take".equals(acceptType))
                            mediaActionListener.takePhoto(REQUEST_CODE_INPUT_FILE_TAKE_IMAGE);
                        else if(acceptType.contains("image/"))
                            mediaActionListener.pickPhoto(REQUEST_CODE_INPUT_FILE_PICK_IMAGE);
                        else if("video/*".equals(acceptType))
                            mediaActionListener.pickVideo(REQUEST_CODE_INPUT_FILE_PICK_VIDEO);
                        else if("video/take".equals(acceptType))
                            mediaActionListener.takeVideo(REQUEST_CODE_INPUT_FILE_TAKE_VIDEO);
                        else {
                            // The stored reference is dropped because the callback is handed to
                            // the default implementation instead.
                            mFilePathCallback = null;
                            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                        }
                    }
                    return true;
                }
            }
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        /**
         * Called by the host after recording, so the next audio file input can be answered with
         * this file.
         */
        public void setVoiceFile(File file) {
            voiceFile = file;
        }

        /**
         * The builder is made once with the outer context and reused. Items 0 to 2 start media
         * actions with chooser request codes, so their results come back through
         * handleMediaChooser; item 3 answers every pending callback with null.
         * setCancelable(false) forces the user to pick one item.
         */
        private void showNormalPhotoDialog() {
            if(normalListDialog == null) {
                final String[] items = new String[]{"拍照", "本地相册", "本地视频", "取消"};
                normalListDialog = new android.app.AlertDialog.Builder(context);
                normalListDialog.setTitle("请选择");
                normalListDialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case 0: // "拍照"
                                mediaActionListener.takePhoto(REQUEST_CODE_INPUT_FILE_TAKE_IMAGE);
                                dialog.dismiss();
                                break;
                            case 1: // "本地相册"
                                mediaActionListener.pickPhoto(REQUEST_CODE_INPUT_FILE_PICK_IMAGE);
                                dialog.dismiss();
                                break;
                            case 2: // "本地视频"
                                mediaActionListener.pickVideo(REQUEST_CODE_INPUT_FILE_PICK_VIDEO);
                                dialog.dismiss();
                                break;
                            default: {
                                if (mFileUpload != null) {
                                    mFileUpload.onReceiveValue(null);
                                    mFileUpload = null;
                                }
                                if (mFilePathCallback != null) {
                                    mFilePathCallback.onReceiveValue(null);
                                    mFilePathCallback = null;
                                }
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                });
                normalListDialog.setCancelable(false);
            }
            // 显示
            normalListDialog.show();
        }
        /**
         * Starts the system ACTION_GET_CONTENT image picker; its result comes back through
         * handleOnActivityResult under REQUEST_CODE_FILE_CHOOSE.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            Log.e(TAG, "openFileChooser1");
            mFileUpload = valueCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), REQUEST_CODE_FILE_CHOOSE);
        }
        /**
         * Delegates with a null capture value.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            Log.e(TAG, "openFileChooser2");
            openFileChooser(valueCallback, acceptType, null);
        }

        /**
         * The accept type doubles as a command. "audio/<name>" answers with that file from the
         * voice directory, where the canonical check rejects names that escape it, e.g.
         * "audio/../x", and a missing or rejected file gives null plus a toast; an empty name only
         * shows a toast and leaves mFileUpload pending. The four image and video types start the
         * matching media action with chooser codes; any other type answers null.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> callback, final String acceptType, final String capture) {
            Log.e(TAG, "openFileChooser3");
            mFileUpload = callback;

            if(acceptType != null && acceptType.startsWith("audio/")) {
                // 音频，类型后部为录音文件名
                String path = acceptType.substring("audio/".length());
                if(!TextUtils.isEmpty(path)) {
                    File file = null;
                    try {
                        File voiceDir = new File(SCFileUtils.bindAppPacketToPath(activity), "voice");
                        file =  new File(voiceDir, path);
                        if(!file.getCanonicalPath().startsWith(voiceDir.getCanonicalPath() + File.separator))
                            file = null;
                    } catch (Exception e){ file = null; };
                    if(file != null && file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        mFileUpload.onReceiveValue(uri);
                        mFileUpload = null;
                    } else {
                        ToastUtil.showToast(activity, "获取的文件不存在");
                        mFileUpload.onReceiveValue(null);
                        mFileUpload = null;
                    }
                } else {
                    ToastUtil.showToast(activity, "地址无效");
                }
            } else if("image/*".equals(acceptType)) {
                mediaActionListener.pickPhoto(REQUEST_CODE_INPUT_FILE_PICK_IMAGE);
            } else if("image/take".equals(acceptType)) {
                mediaActionListener.takePhoto(REQUEST_CODE_INPUT_FILE_TAKE_IMAGE);
            } else if("video/*".equals(acceptType)) {
                mediaActionListener.pickVideo(REQUEST_CODE_INPUT_FILE_PICK_VIDEO);
            } else if("video/take".equals(acceptType)) {
                mediaActionListener.takeVideo(REQUEST_CODE_INPUT_FILE_TAKE_VIDEO);
            } else {
                mFileUpload.onReceiveValue(null);
                mFileUpload = null;
            }
        }
    }
    /**
     * Without a BaseActionListener, goBack falls back to the activity's back handling and newPage
     * does nothing.
     */
    public void setBaseActionListener(BaseActionListener baseActionListener) {
        this.baseActionListener = baseActionListener;
    }

    /**
     * Turns the result code of a SENT_SMS_ACTION broadcast into a toast naming the recipient, e.g.
     * RESULT_ERROR_RADIO_OFF gives the error text ending in RESULT_ERROR_RADIO_OFF; broadcasts
     * with any other action are ignored.
     */
    private class SmsSendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "";
            if (SENT_SMS_ACTION.equals(action)) {
                String phoneNumber = intent.getStringExtra(KEY_PHONE_NUM);
                message = "发送消息给 " + phoneNumber + " ";
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        message =message+"成功!";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        message =message+"出错! RESULT_ERROR_GENERIC_FAILURE";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        message =message+"出错! RESULT_ERROR_RADIO_OFF";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        message =message+"出错! RESULT_ERROR_NULL_PDU";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        message =message+"出错! RESULT_ERROR_NO_SERVICE";
                        break;
                    default:
                        message = message+"出错! default";
                }
                ToastUtil.showToast(context, message);
            }
        }
    }
    /**
     * 其它操作（网页或图片）回调
     */
    public interface BaseActionListener {
        /**
         * 返回
         */
        void back();

        /**
         * 打开新的页面
         * @param path 路由
         */
        void newPage(String path);

    }

    /**
     * 其它地图回调
     */
    public interface MapListener {
        void startLocation();
        void stopLocation();
    }
    /**
     * 其它多媒体回调
     */
    public interface MediaActionListener {
        /**
         * requestCode is 0 for direct page calls and 1011 to 1014 for file inputs; results
         * carrying the latter are consumed by handleMediaChooser.
         */
        void pickPhoto(int requestCode);
        void takePhoto(int requestCode);
        void pickVideo(int requestCode);
        void takeVideo(int requestCode);
    }
    /**
     * 请求录音控制
     */
    public interface  OnRecordAudioListener {
        /**
         * 请求开始录制
         */
        void startRecord();
        /**
         * 请求结束录制，返回录音数据文件地址
         * @return 返回录制文件地址
         */
        String stopRecord();
    }
    /**
     * 请求加载网页时的回调
     */
    public interface OnLoadUrlListener {
        /**
         * 处理URL转跳
         * @param url 需要跳转的URL
         * @param baseData 附加数据（nullable）
         * @return true是否截获了转跳
         */
        boolean handleUrlLoading(String url, Map<String, String> baseData);
    }

    /**
     * Once set, this listener decides every navigation and the built-in scheme handling in
     * shouldOverrideUrlLoading is skipped.
     */
    public void setOnLoadUrlListener(OnLoadUrlListener onLoadUrlListener) {
        this.onLoadUrlListener = onLoadUrlListener;
    }

    /**
     * Without one, startRecordAudio does nothing and stopRecordAudio returns null.
     */
    public void setOnRecordAudioListener(OnRecordAudioListener onRecordAudioListener) {
        this.onRecordAudioListener = onRecordAudioListener;
    }

    /**
     * Without one, the page's media calls do nothing and onShowFileChooser falls back to the
     * default handling.
     */
    public void setMediaActionListener(MediaActionListener mediaActionListener) {
        this.mediaActionListener = mediaActionListener;
    }

    /**
     * Without one, startLocation and stopLocation do nothing.
     */
    public void setMapListener(MapListener mapListener) {
        this.mapListener = mapListener;
    }
}
