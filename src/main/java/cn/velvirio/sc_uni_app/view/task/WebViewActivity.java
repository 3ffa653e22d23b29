/*
 * Runs a web page in a Tencent X5 WebView and serves it native features through JavascriptHelper,
 * which calls this activity's listener methods to go back, open pages, pick or capture photos and
 * videos, handle location and record audio. Media requests store the page's request code in
 * mediaRequestCode and, for captures, an output file in storageFile. onActivityResult reads both
 * and returns the result either through the helper's WebChromeClient or by calling page functions
 * with callJs. The location receiver lives from onStart to onStop, and recorder and tmpFile are
 * shared by startRecord, stopRecord and onDestroy.
 */
package cn.velvirio.sc_uni_app.view.task;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.service.LocationService;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.PhoneUtils;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;

import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.SCLog;

public class WebViewActivity extends BaseActivity implements JavascriptHelper.BaseActionListener, JavascriptHelper.MediaActionListener, JavascriptHelper.MapListener, JavascriptHelper.OnRecordAudioListener {

    public final static String EXTRA_LOAD_URL = "extra_load_url.WebViewActivity";
    /**
     * Title selector: 0 to 3 pick one of four titles, and other values leave the layout's title. A
     * missing extra reads as 0, so pages opened by newPage, which sets none, show 事件上报.
     */
    public final static String EXTRA_TYPE = "EXTRA_TYPE.WebViewActivity";

    private final static String TAG = "WebViewActivity";

    /**
     * Default request codes, used whenever the page asks for media with code 0; results under
     * these codes go to the shot.* page functions in onActivityResult.
     */
    public final int REQUEST_CODE_PICK_IMAGE = 101;

    public final int REQUEST_CODE_TAKE_IMAGE = 102;

    public final int REQUEST_CODE_PICK_VIDEO = 103;

    public final int REQUEST_CODE_TAKE_VIDEO = 104;

    private WebView webView;

    private JavascriptHelper javascriptHelper;

    private BroadcastReceiver locationReceiver;

    /**
     * Output file for camera captures, set by takePhoto and takeVideo and cleared by the pickers
     * so a pick result comes only from the returned intent.
     */
    private File storageFile = null;

    private MediaRecorder recorder;
    private File tmpFile;

    /**
     * Request code last supplied by the page; 0 means the page gave none, which keeps
     * onActivityResult out of the chooser branch.
     */
    private int mediaRequestCode = 0;

    private TextView tvTitle;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.fl_container);
        String url = getIntent().getStringExtra(EXTRA_LOAD_URL);

        if (getIntent().getIntExtra(EXTRA_TYPE, 0) == 0) {
            tvTitle.setText("事件上报");
        } else if (getIntent().getIntExtra(EXTRA_TYPE, 0) == 1) {
            tvTitle.setText("事件列表");
        } else if (getIntent().getIntExtra(EXTRA_TYPE, 0) == 2) {
            tvTitle.setText("预案任务");
        } else if (getIntent().getIntExtra(EXTRA_TYPE, 0) == 3) {
            tvTitle.setText("事件任务");
        }
        javascriptHelper = new JavascriptHelper(this);
        javascriptHelper.bindWebView(webView, url);

        javascriptHelper.setBaseActionListener(this);
        javascriptHelper.setMediaActionListener(this);
        javascriptHelper.setOnRecordAudioListener(this);
        if (!TextUtils.isEmpty(url)) {
            // the url carries the login token, so it is not logged
            Log.w(TAG, "WebView loadUrl");
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the location receiver each time the activity becomes visible; onStop removes
        // it, so fixes are forwarded only while the screen is visible.
        initReceiver();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        destroyReceiver();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A recording still running is stopped and released first. The helper goes next, then the
        // WebView is detached from its parent before destroy() so the view tree no longer holds it.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            }
            recorder.release();
            recorder = null;
        }
        if (javascriptHelper != null) {
            javascriptHelper.destroy();
            javascriptHelper = null;
        }
        if (webView != null) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void initReceiver() {
        // The null check keeps registration to one receiver, so onStart and a startLocation call
        // from the page can both run without registering twice.
        if (locationReceiver == null) {
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    double longitude = intent.getDoubleExtra(LocationService.EXTRA_LONGITUDE, 0.0);
                    double latitude = intent.getDoubleExtra(LocationService.EXTRA_LATITUDE, 0.0);

                    // Missing extras read as 0.0 and are dropped by this check, as are any
                    // negative coordinates; e.g. longitude 116.4 and latitude 39.9 are passed to
                    // the helper as "116.4,39.9", longitude first.
                    if (longitude > 0 && latitude > 0) {
                        javascriptHelper.setLocation(longitude + "," + latitude);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(LocationService.ACTION_LOCATION_RESULT);
            registerReceiver(locationReceiver, filter);
        }
    }

    private void destroyReceiver() {
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
    }


    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no page
        // to go back to.
        if (webView != null && webView.canGoBack()) {
            // 如果需要刷新网页重置下面这行，否则刷新页面会自动缓存
            webView.getSettings().setCacheMode(1);
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The WebChromeClient gets first claim on every result; when it reports the result as
        // handled, super.onActivityResult is skipped.
        if (javascriptHelper.getWebChromeClient().handleOnActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // 处理选择拍摄返回
        if (requestCode == mediaRequestCode && mediaRequestCode != 0) {
            // Without an intent the result can only be the camera output in storageFile, or null
            // after a pick.
            Uri uri = data == null ? storageFile == null ? null : Uri.fromFile(storageFile) : data.getData();
            if (data != null) {
                String uriStr = data.getDataString();
                ClipData clipData = data.getClipData();
                Uri[] uris = null;
                if (clipData != null) {
                    uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                }
                // A single data string replaces any clip-data list: three picked images with no
                // data string give three URIs, but a data string gives exactly one.
                if (uriStr != null) {
                    uris = new Uri[]{Uri.parse(uriStr)};
                }

                if (javascriptHelper.getWebChromeClient().handleMediaChooser(requestCode, resultCode, uris)) {
                    return;
                }
            } else {
                if (javascriptHelper.getWebChromeClient().handleMediaChooser(requestCode, resultCode, uri)) {
                    return;
                }
            }
        }

        // Reached when the chooser did not take the result; only successful results with the four
        // default codes are forwarded to the page.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE
                    || requestCode == REQUEST_CODE_TAKE_IMAGE
                    || requestCode == REQUEST_CODE_PICK_VIDEO
                    || requestCode == REQUEST_CODE_TAKE_VIDEO) {
                // The file is resolved by PhoneUtils from storageFile and the returned intent; a
                // null or nonexistent file ends with the 拍摄失败 toast and no page call.
                File file = PhoneUtils.getActivyResultMediaFile(this, storageFile, data);
                if (file == null || !file.exists()) {
                    Log.e(TAG, "file=null");
                    ToastUtil.showToast(this, "拍摄失败");
                    return;
                }
                // escape the path for use inside a single-quoted JS string
                String path = file.getPath().replace("\\", "\\\\").replace("'", "\\'");
                String js = null;
                if (requestCode == REQUEST_CODE_PICK_IMAGE
                        || requestCode == REQUEST_CODE_TAKE_IMAGE) {
                    js = "javascript:shot.getPhotoSrc('" + "android://image" + path + "');";
                } else if (requestCode == REQUEST_CODE_PICK_VIDEO
                        || requestCode == REQUEST_CODE_TAKE_VIDEO) {
                    js = "javascript:shot.getVideoSrc('" + "android://video" + path + "');";
                }

                JavascriptHelper.callJs(webView, js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsResult) {
                        Log.w(TAG, "callJS : " + jsResult);
                    }

                });
            }
        }
        // Reached on every path that did not return early, including failed and unrelated results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void back() {
        super.onBack(null);
    }

    @Override
    public void newPage(String url) {
        newPage(this, sipContext, url);
    }

    /**
     * Static so other screens can open a page with their own context and SipContext. A relative
     * url is prefixed with the host and gets a token parameter unless the text token already
     * appears anywhere in it; e.g. host H, url /list?x=1 and token t give H/list?x=1&token=t. With
     * no host or no token, nothing is opened and nothing is reported.
     */
    public static void newPage(Context context, SipContext sipContext, String url) {
        String urlHost = getUrlHost(context, sipContext);

        if (!TextUtils.isEmpty(urlHost) && !TextUtils.isEmpty(DataModel.getInstance().token)) {
            url = urlHost + url;
            if (!url.contains("token")) {
                if (url.contains("?")) {
                    url = url + "&token=" + DataModel.getInstance().token;
                } else {
                    url = url + "?token=" + DataModel.getInstance().token;
                }
            }
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(EXTRA_LOAD_URL, url);
            context.startActivity(intent);
        }
    }

    public static String getUrlHost(Context context, SipContext sipContext) {
        SipConfigurationService configurationService = sipContext.getConfigurationService();
        String accountHost = configurationService.getString("ACCOUTHOST.AppConfigurationEntry", "");
        int accountPort = configurationService.getInt("ACCOUTPORT.AppConfigurationEntry", 8080);
        String host = configurationService.getString("ACCHOST.AppConfigurationEntry", "");
        int port = configurationService.getInt("ACCPORT.AppConfigurationEntry", 8080);
        String url = null;

        if (SipManager.getInstance().isInner() && !TextUtils.isEmpty(host)) {
            url = "http://" + host + ":" + port + "/" + "info-report-app";
        } else if (!TextUtils.isEmpty(accountHost)) {
            url = "http://" + accountHost + ":" + accountPort + "/" + "info-report-app";
        }

        return url;
    }

    // 选择图片
    @Override
    public void pickPhoto(int requestCode) {
        mediaRequestCode = requestCode;
        storageFile = null;
        // A page code of 0 is stored as 0 but launched as 101, so the result skips the chooser
        // branch and goes to the shot.* fallback; a nonzero code is used for both and is handled
        // by the chooser.
        PhoneUtils.pickPhoto(this, requestCode == 0 ? REQUEST_CODE_PICK_IMAGE : requestCode);
    }

    // 拍摄图片
    @Override
    public void takePhoto(int requestCode) {
        mediaRequestCode = requestCode;
        // The capture writes into a fresh picture file handed to the camera as a content URI;
        // onActivityResult falls back to this file when no intent comes back.
        storageFile = StorageUtil.getPictureOutputFile(context);
        PhoneUtils.takePhoto(this, StorageUtil.getUriForFile(getApplicationContext(), storageFile), requestCode == 0 ? REQUEST_CODE_TAKE_IMAGE : requestCode);
    }

    // 选择视频
    @Override
    public void pickVideo(int requestCode) {
        mediaRequestCode = requestCode;
        storageFile = null;
        PhoneUtils.pickVideo(this, requestCode == 0 ? REQUEST_CODE_PICK_VIDEO : requestCode);
    }

    // 拍摄视频
    @Override
    public void takeVideo(int requestCode) {
        mediaRequestCode = requestCode;
        storageFile = StorageUtil.getVideoOutputDirFile(context);
        PhoneUtils.takeVideo(this, storageFile.getAbsolutePath(), requestCode == 0 ? REQUEST_CODE_TAKE_VIDEO : requestCode, 60, 1024 * 1024 * 1, 640, 480, false);
    }


    @Override
    public void startLocation() {
        // Only registers the broadcast receiver for location results.
        initReceiver();
    }

    @Override
    public void stopLocation() {
        destroyReceiver();
    }

    @Override
    public void startRecord() {
        // A recording already running is stopped and released, and its file deleted, so only the
        // newest recording is kept.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
            tmpFile = null;
        }
        tmpFile = getRecordFile();
        recorder = new MediaRecorder();
        //设置麦克风录音
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置生成文件的格式
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        //设置音频编码方式
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //设置保存的位置;
        recorder.setOutputFile(tmpFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            // A failed prepare is logged and the recorder released; start() is not called.
            SCLog.e(TAG, e.toString());
            recorder.release();
            recorder = null;
            return;
        }
        Log.e(TAG, "------start---------" + tmpFile.getAbsolutePath());
        recorder.start();
    }

    private File getRecordFile() {
        // Each recording gets its own file, voice/<current millis>.aac under the app path from
        // SCFileUtils, created empty before the recorder opens it; null is returned when creation
        // fails.
        File appFolder = new File(SCFileUtils.bindAppPacketToPath(context), "voice");
        File audioFile = new File(appFolder, System.currentTimeMillis() + ".aac");

        if (!audioFile.exists()) {
            if (!SCFileUtils.createFile(audioFile)) {
                return null;
            }
        }
        return audioFile;
    }

    @Override
    public String stopRecord() {
        // Acts only while a recording is live and its file exists, otherwise returning null.
        // Errors from stop are logged, and the recorder is still reset and released. The file is
        // then handed to the WebChromeClient, and the fixed string amr tells the caller a
        // recording was saved.
        if (tmpFile != null && tmpFile.exists() && recorder != null) {
            try {
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);
                recorder.stop();
            } catch (IllegalStateException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                Log.i("Exception", Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.i("Exception", Log.getStackTraceString(e));
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            javascriptHelper.getWebChromeClient().setVoiceFile(tmpFile);
            Log.e(TAG, "------stop----------" + tmpFile.getAbsolutePath());
            return "amr";
        } else {
            return null;
        }
    }
}
