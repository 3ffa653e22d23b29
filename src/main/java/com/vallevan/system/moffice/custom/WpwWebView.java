package com.vallevan.system.moffice.custom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.SipManager;

import com.hjq.toast.ToastUtils;
import com.vallevan.system.moffice.EmergenciesActivity;
import com.vallevan.system.moffice.MainActivity;
import com.vallevan.system.moffice.NewsManagerActivity;
import com.vallevan.system.moffice.R;
import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.bean.UserBean;
import com.vallevan.system.moffice.unit.ConfigProvider;
import com.vallevan.system.moffice.unit.DeviceUtile;
import com.vallevan.system.moffice.unit.HttpUtil;
import com.vallevan.system.moffice.unit.RSAUtil;
import com.vallevan.system.moffice.unit.SpUtil;
import com.vallevan.system.moffice.unit.Tool;
import com.vallevan.system.moffice.unit.UiJump;
import com.vallevan.system.moffice.view.MyProgressDialog;
import com.vallevan.system.moffice.view.PullToRefreshWebView;
import com.vallevan.system.moffice.view.SelectDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import model.UiConfig;

import org.apache.http.Header;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import update.UpdateAppUtils;

public class WpwWebView {
    /**
     * Set by the constructor to the host activity, so the last WpwWebView constructed wins; the
     * cast means the host must be a MainActivity.
     */
    public static MainActivity getMineActivity;
    /**
     * Read in onProgressChanged to reload the home screen; it is not assigned in this class.
     */
    public static MainActivity homeActivity;
    public static MainActivity mineActivity;

    /**
     * Set to true when the user taps reload on the no-network overlay.
     */
    public static boolean isLoging = false;
    /**
     * Becomes true the first time any link is routed through WebViewUrlDone.
     */
    public static boolean isUserWebView = false;
    private String cookieInfo = "";
    /**
     * Mirrors the iswifi, token and jyauth cookie values and is handed to HandlerWebView on every
     * load.
     */
    private HashMap cookieMap = new HashMap();
    private String cookieDomain = null;
    public String baseUrl = null;
    private String userAgentMessage = null;
    String htmlContents = null;
    LinearLayout noNetWorkView;
    private WebView wv;
    WpwClient wc = new WpwClient();
    /**
     * Notified from onReceivedTitle; it may be null, in which case nothing is called.
     */
    Delegate delegate = null;
    private int footerIndex = 0;
    PullToRefreshWebView pr_mv;
    private String localUrl = null;
    /**
     * Reset to false 500 ms after each routed link by the timer at the end of WebViewUrlDone.
     */
    private Boolean busy = false;
    private String typeNum;
    private CookieManager cookieManager;
    private String webUrl;
    /**
     * Host activity used for dialogs, intents, finishing the screen and file-chooser results.
     */
    final Activity activitywebview;
    private boolean header_lable_more;
    private String NowUrl;
    private String urls;
    private Context context;
    private MyProgressDialog progressDialog;

    /**
     * Shows the progress dialog and builds the cookies before the first request, so the page is
     * fetched with token and session cookies already set. The dialog is closed at 100% progress or
     * on a network error.
     */
    @SuppressLint({"JavascriptInterface", "NewApi", "SetJavaScriptEnabled"})
    public WpwWebView(final Activity activitywebview, PullToRefreshWebView pr_mv, String Url, Delegate delegate, Context context) {

        this.pr_mv = pr_mv;
        this.wv = pr_mv.getRefreshableView();
        this.delegate = delegate;
        this.activitywebview = activitywebview;
        this.NowUrl = Url;
        this.context = context;
        // Base URL that relative links are prefixed with in WebViewUrlDone; cookieDomain comes
        // from the separate "maindomain" entry.
        baseUrl = ConfigProvider.getConfigUrl("domain");

        userAgentMessage = "";
        cookieDomain = ConfigProvider.getConfigUrl("maindomain");
        showProgressDialog(activitywebview);
        cookieManager = CookieManagerWebView(activitywebview);
        wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        // LOAD_NO_CACHE makes every navigation hit the network, so cookies rebuilt just before a
        // reload always reach the server.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);

        String databasePath = this.activitywebview.getFilesDir().getAbsolutePath()
                + "/webviewUrl";
        wv.getSettings().setDatabasePath(databasePath);
        wv.getSettings().setAppCachePath(databasePath);
        wv.getSettings().setAppCacheEnabled(true);
        wv.setWebViewClient(wc);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new MyWebChromeClient());
        // Returning true consumes long presses, so the WebView shows no default context menu or
        // text selection.
        wv.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        // Publishes the host to the static field before the first load starts.
        getMineActivity = (MainActivity) activitywebview;
        localUrl = Url;
        // Runs setCookies again although CookieManagerWebView already ended with it, then syncs so
        // the cookies are stored before RequestUrlData runs.
        setCookies(cookieManager);
        CookieSyncManager.getInstance().sync();
        RequestUrlData(Url);
    }

    /**
     * Copies every entry of the shared preCookieMap into the WebView cookie jar as
     * "key=value;domain=cookieDomain". A null key or value becomes an empty string, and a null
     * entry stops the copy.
     */
    private void setCookies(CookieManager cookieManager) {
        if (AsyncHttpClientRequest.preCookieMap.size() > 0) {
            Iterator mapIter = AsyncHttpClientRequest.preCookieMap.entrySet().iterator();
            if (mapIter == null) return;
            while (mapIter.hasNext()) {
                Map.Entry entry = (Map.Entry) mapIter.next();
                if (entry == null) break;
                String key = "";
                if (entry.getKey() != null)
                    key = entry.getKey().toString();
                String val = "";
                if (entry.getValue() != null)
                    val = entry.getValue().toString();
                // For example, PHPSESSID=abc becomes "PHPSESSID=abc;domain=" followed by
                // cookieDomain.
                String cookiestr = key + "=" + val + ";domain=" + cookieDomain;
                cookieManager.setCookie(cookieDomain, cookiestr);
            }
        }
    }


    /**
     * Creates and shows a dialog only when none is open, so repeated calls never stack dialogs;
     * closeProgressDialog clears the field so the next call can show one again.
     */
    public void showProgressDialog(Activity activitywebview) {
        if (progressDialog == null) {
            progressDialog = MyProgressDialog.createDialog(activitywebview);
            progressDialog.setMessage("");
            progressDialog.show();
        }

    }

    /**
     * The string goes straight to loadUrl, so callers pass a "javascript:" URL to run script in
     * the page.
     */
    public void runJs(String js) {

        wv.loadUrl(js);
    }

    public String getTitle() {
        return wv.getTitle();
    }

    public String getUrls() {

        return wv.getUrl();
    }

    /**
     * Returns the same value as getUrls; both read the WebView's current URL.
     */
    public String getNowsUrls() {

        return wv.getUrl();
    }

    public WebView getWebview() {

        return wv;
    }

    /**
     * Builds the cookie jar the WebView sends. It first takes the PHPSESSID from cookies already
     * stored for cookieDomain and copies it into preCookieMap, so HTTP-client requests share the
     * WebView session. Then it sets iswifi, token and jyauth, and finally copies preCookieMap back
     * in. It runs on construction, on login, logout, in-place reloads and reRefreshWebView.
     */
    private CookieManager CookieManagerWebView(Activity activitywebview) {
        CookieSyncManager.createInstance(activitywebview);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // getCookie returns all cookies for the domain as one string such as "PHPSESSID=abc;
        // iswifi=1", or null when there are none.
        String cookieStr = cookieManager.getCookie(cookieDomain);
        if (cookieStr != null) {
            String[] args = cookieStr.split("[;]");
            for (int i = 0; i < args.length; i++) {
                // The limit of 2 keeps "=" inside values: "k=a=b" gives key "k" and value "a=b"; a
                // part without "=" gives an empty value.
                String[] maps = args[i].split("[=]", 2);
                String key = maps[0].toString().trim();
                String val = "";
                if (maps.length > 1)
                    val = maps[1].toString().trim();
                // Only the session id is taken over; other stored cookies stay in the WebView but
                // are not copied into preCookieMap.
                if (key.equals("PHPSESSID"))
                    AsyncHttpClientRequest.preCookieMap.put(key, val);
            }
        }

        // iswifi is "1" when Tool.isWiFi reports Wi-Fi, else "0", and is sent to the server as a
        // cookie.
        String isWiFi;
        if (Tool.isWiFi())
            isWiFi = "1";
        else
            isWiFi = "0";
        String wifiCookieStr = "iswifi=" + isWiFi + ";domain=" + cookieDomain;
        // cookieInfo is appended on each call rather than replaced.
        cookieInfo += "iswifi=" + isWiFi;
        cookieMap.put("iswifi", isWiFi);

        // With no stored account the token cookie is still written, with an empty value, and
        // jyauth is not set.
        AccountBean currentAccount = AccountDBTask.getAccountBean();
        String tokenCookieStr = "token=" + ";domain=" + cookieDomain;
        if (currentAccount != null) {
            String token = currentAccount.getAccessToken();
            cookieManager.setCookie(cookieDomain, "jyauth=" + token + ";domain=" + cookieDomain);
            tokenCookieStr = "token=" + token + ";domain=" + cookieDomain;
            cookieInfo += ";token=" + token;
            cookieMap.put("token", token);
            cookieMap.put("jyauth", token);
        }
        cookieManager.setCookie(cookieDomain, tokenCookieStr);
        cookieManager.setCookie(cookieDomain, wifiCookieStr);
        setCookies(cookieManager);
        return cookieManager;
    }

    /**
     * Routes every link the page tries to follow, because shouldOverrideUrlLoading always returns
     * true and hands the URL here. The order of checks matters: a URL containing several command
     * markers is handled by the first matching branch.
     */
    private void WebViewUrlDone(WebView view, String url) {
        isUserWebView = true;
        webUrl = url;
        // mailto:, geo: and tel: links are handed to the system with ACTION_VIEW; the rest of the
        // routing and the busy timer are skipped for them.
        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activitywebview.startActivity(intent);
        } else {
            String httpType = url.substring(0, 5);
            if (!httpType.equals("https") && !url.startsWith("http://")) {
                localUrl = ConfigProvider.getConfigUrl("domain") + url;
            } else {
                localUrl = url;
            }
            if (url.indexOf("jy://CloseCurrentActivity") != -1) {
                activitywebview.finish();
            } else if (url.indexOf("jy://DetectionVersion") != -1) {
                // An empty "versioncode" config counts as 1, so with an installed version of 1 or
                // more the toast shows and no update is offered; a larger config value opens
                // checkUpdate.
                if (Integer.parseInt(ConfigProvider.getConfigUrl("versioncode").equals("") ? "1" : ConfigProvider.getConfigUrl("versioncode")) > DeviceUtile.getAppVersion()) {
                    checkUpdate();
                } else {
                    ToastUtils.show("已经是最新版本~");
                }
            } else if (url.indexOf("jy://gohome") != -1) {
                activitywebview.finish();
            } else if (url.indexOf("jy://OpenEmergencyActivity") != -1) {
               String[] scode ;
               String[] b = url.split("username=");
                if (b[1].indexOf("&newActivity")!=-1){
                    scode  = b[1].split("&newActivity");
                    userName = scode[0];
                    Log.e("TAG", "WebViewUrlDone: "+scode[0]);
                }else {
                    Log.e("TAG", "WebViewUrlDone: "+b[1]);
                    userName = b[1];
                }


                Intent intent = new Intent();
                intent.putExtra("name", userName);
                UiJump.MainGo(activitywebview, intent, EmergenciesActivity.class);

            } else if (url.indexOf("jy://OpenNotice") != -1) {
                Intent intent = new Intent();
                UiJump.MainGo(activitywebview, intent, NewsManagerActivity.class);
            } else if (url.indexOf("jy://OpenLogout") != -1) {
                SpUtil.setBoolean("agree", false);
                final AccountBean currentAccount = AccountDBTask.getAccountBean();
                if (currentAccount == null) return;
                RequestParams params = new RequestParams();
                params.put("token", currentAccount.getAccessToken());
                params.put("platform", "10003");
                // The callback runs after the server replies. Only a 200 response whose JSON has
                // code 1 clears the local state; any other code shows the server's msg for 3
                // seconds, and failures are ignored.
                HttpUtil.post(ConfigProvider.getConfigUrl("domain") + "/server/back/user/loginout", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        String result;
                        if (statusCode == 200 && bytes != null) {
                            try {
                                result = new String(bytes, "UTF-8");
                                if (result != null) {
                                    try {
                                        if (result.contains("{")) {
                                            JSONObject jo = new JSONObject(result);
                                            if (jo.optInt("code") == 1) {
                                                // Order on success: wipe every WebView cookie,
                                                // rebuild the cookie jar, drop PHPSESSID from
                                                // preCookieMap, delete the stored account and user,
                                                // then open the login page and close this screen.
                                                CookieManager.getInstance().removeAllCookies(null);
                                                CookieManager.getInstance().flush();
                                                CookieManager cookieManager = CookieManagerWebView(activitywebview);
                                                setCookies(cookieManager);
                                                CookieSyncManager.getInstance().sync();
                                                AsyncHttpClientRequest.preCookieMap.remove("PHPSESSID");
                                                AccountDBTask.deleteAccount(currentAccount);
                                                UserSPTask.deleteUser();
                                                UiJump.MainGo(activitywebview, "Login", ConfigProvider.getConfigUrl("login"));
                                                activitywebview.finish();
                                            } else {
                                                Tool.showToast(activitywebview, jo.optString("msg"), 3000);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    }
                }, activitywebview);
            } else if (url.indexOf("jy://OpenLogin") != -1) {
                Map<String, String> params = Tool.urlStringToMap(url);
                final String name = params.get("username");
                String password = params.get("password");
                String code = params.get("code");
                String codeid = params.get("codeid");
                // The key comes from the system property moffice.rsaPublicKey, falling back to the
                // built-in literal. If key creation throws one of the two caught exceptions, pwd
                // stays null and the request is still sent.
                String pwd = null;
                try {
                    pwd = RSAUtil.publicEncrypt(password, RSAUtil.getPublicKey(System.getProperty("moffice.rsaPublicKey", "MIGfMA0GCScTHYj0BBMXEQZIT7RZNFOAmLZJrWF2vFKkkMslICLIf17a/TYR7aF8z+t/rGARMBizQA1Mdc7lSaPsJJHV108lQPLhIR8s6KdhfVa2UgfCImYf++AVSMQXZhLpkyvi+Vfxyk369YqEB6NVDXzFnOr/3p9GxI56387Z/o3ErWBlqRYXNB9NKs4pRnuaLr+95PiEZR0DyCRKPAIE")));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();
                }

                RequestParams r_params = new RequestParams();
                r_params.put("username", name);
                r_params.put("password", pwd);
                r_params.put("code", code);
                r_params.put("codeid", codeid);
                r_params.put("platform", "10003");
                r_params.put("isMobile", "1");
                HttpUtil.post(ConfigProvider.getConfigUrl("domain") + "/server/back/user/login", r_params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        String result;
                        if (statusCode == 200 && bytes != null) {
                            try {
                                result = new String(bytes, "UTF-8");
                                if (result != null) {
                                    try {
                                        if (result.contains("{")) {
                                            JSONObject jo = new JSONObject(result);
                                            // On code 1 the "data" field is parsed as its own JSON
                                            // object, and its Token becomes the HTTP client's
                                            // cookie, the stored account token and, through
                                            // CookieManagerWebView, the WebView cookies on the
                                            // next rebuild.
                                            if (jo.optInt("code") == 1) {
                                                JSONObject js = new JSONObject(jo.optString("data"));
                                                CookieManager cookieManager = CookieManagerWebView(activitywebview);
                                                setCookies(cookieManager);
                                                CookieSyncManager.getInstance().sync();
                                                setCookieData(js.optString("Token"));
                                                UserBean user = new UserBean();
                                                user.setUserName(name);
                                                UserSPTask.addOrUpdateUser(user);
                                                AccountBean account = new AccountBean();
                                                account.setAccessToken(js.optString("Token"));
                                                account.setUser(user);
                                                AccountDBTask.addOrUpdateAccount(account);
                                                // After saving the user and account it opens the
                                                // main tab screen, runs SipManager's permission
                                                // check and closes this screen.
                                                UiJump.TabMainShopGo(activitywebview, 0);
                                                SipManager.getInstance().checkPermission(activitywebview);
                                                activitywebview.finish();
                                            } else {
                                                // Any other code shows the server's msg for 3
                                                // seconds; non-JSON bodies and failures are ignored.
                                                Tool.showToast(activitywebview, jo.optString("msg"), 3000);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    }
                }, activitywebview);
            } else {
                // Ordinary links: the query decides the target. ht defaults to "default" when
                // missing or empty, and newActivity "0" means reload inside this WebView.
                Map vu_map = null;
                vu_map = Tool.urlStringToMap(url);
                String ht = (String) vu_map.get("ht");
                Intent intent = new Intent();
                if (ht == null || ht.equals(""))
                    ht = "default";
                String newActivity = (String) vu_map.get("newActivity");

                // In-place reload rebuilds and syncs cookies first so the request carries the
                // current token. If no cookie exists for cookieDomain it returns without loading,
                // which also skips the busy timer below.
                if (newActivity != null && newActivity.equals("0")) {
                    header_lable_more = true;
                    cookieManager = CookieManagerWebView(activitywebview);
                    CookieSyncManager.getInstance().sync();
                    cookieDomain = ConfigProvider.getConfigUrl("maindomain");
                    String cookie = cookieManager.getCookie(cookieDomain);
                    setCookies(cookieManager);
                    if (cookie == null) {
                        return;
                    } else {
                        RequestUrlData(localUrl);
                    }
                } else {
                    // One fixed management URL opens its new screen with false as the fourth
                    // argument; every other link passes true. Both pass ht.
                    if (url.equals("https://app.example/wechat/manage/index?newActivity=1")) {
                        UiJump.MainGo(activitywebview, intent, url, false, ht);
                    } else {
                        UiJump.MainGo(activitywebview, intent, url, true, ht);
                    }
                }

            }

            //500ms后重置busy标记
            Timer timer = new Timer(true);
            // Handler is created on the calling thread (the UI thread for WebView callbacks), so
            // the timer thread posts a message and busy is written back on that thread rather than
            // on the timer thread.
            final Handler handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                        case 1:
                            busy = false;

                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // The timer is a daemon, so it does not keep the process alive; message what=1 is the
            // only case the handler acts on.
            timer.schedule(new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }, 500);
        }
    }




    public enum DBResult {
        add_successfuly,
        update_successfully
    }

    /**
     * Reports page title arrival to the delegate, closes the loading dialog at full progress,
     * shows JavaScript alerts as native dialogs and opens file choosers for upload inputs.
     */
    class MyWebChromeClient extends WebChromeClient {

        /**
         * The title arriving is used as the page-loaded signal; any exception thrown by the
         * delegate is caught and printed so it cannot break the WebView callback.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                if (delegate != null)
                    delegate.onLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the 100% update acts; intermediate progress values are ignored.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The home screen is reloaded only when homeActivity is set and urls contains
                // "indexMain". urls is then emptied, so this happens once per value.
                if (homeActivity != null && !TextUtils.isEmpty(urls) && urls.contains("indexMain")) {
                    urls = "";
                    homeActivity.reLoadMainActivity();
                }
            }
        }


        /**
         * The alert is shown with a single OK button and cannot be cancelled.
         */
        @Override //Overrided WebChromeClient.onJsAlert() to show Alert javascript
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle("提示").setMessage(message)   .setPositiveButton("确定", null);
            b.setCancelable(false);
            b.create().show();
            // The JsResult is confirmed right away, so the script continues without waiting for
            // the user to press OK.
            result.confirm();
            return true;
        }


        /**
         * Overload for older WebViews. It keeps the callback in MainActivity.mUploadMessage and
         * opens a chooser for any file type; the host activity gets the pick under request code 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            MainActivity.mUploadMessage = uploadMsg;

            // Create file chooser intent
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            Intent chooserIntent = Intent.createChooser(
                    i, "选择图片");

            // Call file chooser intent
            activitywebview.startActivityForResult(chooserIntent, 1);

        }

        /**
         * Overload taking an accept type, which is not read: the chooser always allows all types
         * and reports under request code 1.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            MainActivity.mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            activitywebview.startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    1);
        }


        /**
         * Keeps the callback in the same static slot but shows the image-selection dialog instead
         * of a system chooser.
         */
        public void onShowFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
            MainActivity.mUploadMessage = uploadMsg;
            selectImage();
        }

        /**
         * Platform file-chooser callback. The permission names are passed to getPermission, which
         * opens the selection dialog, and the callback is stored for the host activity to answer.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            getPermission(activitywebview, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity.mFilePathCallback = filePathCallback;
            // Returning true tells the WebView the app will deliver the result through
            // filePathCallback.
            return true;
        }

    }

    /**
     * Callback for the owning screen, fired each time a page title is received.
     */
    public interface Delegate {
        void onLoad();
    }

    /**
     * Safe to call repeatedly: the dialog is dismissed once and the field cleared so
     * showProgressDialog can create a new one.
     */
    public void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Hides the no-network overlay if it has been created; otherwise nothing happens.
     */
    public void restoreNetwork() {
        if (noNetWorkView != null)
            noNetWorkView.setVisibility(View.GONE);
    }

    /**
     * Shows the image-selection dialog. Any exception while creating or showing it is caught and
     * printed, which leaves a stored file callback unanswered.
     */
    public void	selectImage(){
        try {
            SelectDialog mDialog = new SelectDialog(activitywebview, R.style.Dialog_image);
            mDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
            mDialog.setCanceledOnTouchOutside(true);
            // Cancelling the dialog delivers null to the pending chooser callback and clears it,
            // so the page's upload request ends and a later chooser can start.
            mDialog.setOnCancelListener(dialog -> {
                if (MainActivity.mFilePathCallback != null) {
                    MainActivity.mFilePathCallback.onReceiveValue(null);
                    MainActivity.mFilePathCallback = null;
                }
            });
            mDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds and syncs cookies before reloading so a changed token reaches the server.
     */
    public void reRefreshWebView() {
        CookieManager cookieManager = CookieManagerWebView(activitywebview);
        setCookies(cookieManager);
        CookieSyncManager.getInstance().sync();
        // On Lollipop and newer the current URL is loaded again as a fresh request; older versions
        // use reload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wv.loadUrl(wv.getUrl());
            Log.e("TAG",wv.getUrl()+"----");
        } else {
            wv.reload();
        }
    }class WpwClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * All navigation is intercepted: the keyboard is hidden, the URL goes to WebViewUrlDone,
         * and true stops the WebView from loading it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager ime_ = (InputMethodManager) activitywebview.getSystemService("input_method");
            ime_.hideSoftInputFromWindow(view.getWindowToken(), 0);

            WebViewUrlDone(view, url);
            return true;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * On a load error the WebView is given the converted blank HTML document, then the
         * no-network overlay is shown for the failing URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            view.loadUrl(Html.fromHtml("<html><head><meta charset='utf-8' /></head><body></body></html>") + "");
            networkErrorDone(failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Any certificate error cancels the load, so pages with an invalid certificate never
         * display.
         */
        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

    }

    /**
     * Shows a full-screen no-network overlay over the activity content and closes the loading
     * dialog. The overlay is inflated and added once; later errors only make it visible again.
     */
    public void networkErrorDone(final String urlConection) {
        closeProgressDialog();
        // The reload listener is created only here, so it keeps the URL passed with the first
        // failure even when later failures differ.
        if (noNetWorkView == null) {
            noNetWorkView = (LinearLayout) activitywebview.getLayoutInflater().inflate(R.layout.no_network, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            activitywebview.addContentView(noNetWorkView, params);

            final ImageButton reload = (ImageButton) noNetWorkView.findViewById(R.id.reload);
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isLoging = true;
                    showProgressDialog(activitywebview);
                    // An empty, null or "null" failing URL falls back to localUrl. Either way the
                    // overlay is hidden only when a network is available, but the page is
                    // requested in both cases.
                    if (urlConection == null || urlConection.equals("") || urlConection.equals("null")) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) activitywebview.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isAvailable()) {
                            restoreNetwork();
                        }
                        RequestUrlData(localUrl);
                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager) activitywebview.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isAvailable()) {
                            restoreNetwork();
                        }
                        RequestUrlData(urlConection);
                    }
                }
            });
        } else {
            noNetWorkView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Hands the load to HandlerWebView with the current cookie map, user agent, domain, cookie
     * manager and base URL. A null url is ignored and returns null.
     */
    public String RequestUrlData(String url) {
        if (url == null) return null;
        if (activitywebview == null) {
            showProgressDialog(activitywebview);
        }
        // The request runs on the thread started by startThreadRun. The returned value is whatever
        // htmlContents holds at that moment, not the new page.
        HandlerWebView ht = new HandlerWebView(WpwWebView.this, url, cookieMap, userAgentMessage, cookieDomain, cookieManager, baseUrl, htmlContents, wv);
        ht.startThreadRun();
        return htmlContents;
    }

    /**
     * Puts the login token into the shared async HTTP client as a "token" cookie, so requests made
     * through HttpUtil carry it.
     */
    public void setCookieData(String cookieData) {
        AsyncHttpClient mClient =HttpUtil.getClient();
        // The store is backed by the activity's persistent storage, so the cookie outlives this
        // object.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(activitywebview);

        BasicClientCookie newCookie = new BasicClientCookie("token", cookieData);
        newCookie.setVersion(0);
        // A leading dot makes the cookie match cookieDomain and its subdomains.
        newCookie.setDomain("." + cookieDomain); //设置生效的域
        newCookie.setPath("/");                     //设置cookie在哪个目录下有效，默认为“/"，若为"/data",则在.../data下才生效
        myCookieStore.addCookie(newCookie);
        mClient.setCookieStore(myCookieStore);
    }
    /**
     * Holds the name taken from the last OpenEmergencyActivity link, sent to EmergenciesActivity
     * as the "name" extra.
     */
    String userName;

    /**
     * Opens the image-selection dialog; no permission request is made here.
     */
    public void getPermission(Context mContext, String... permission) {
       selectImage();
    }

    /**
     * Shows the update dialog with a blue title and button, a "later" cancel label and 18sp title
     * text. The APK URL and the version in the title come from the "downloadurl" and "version"
     * config entries.
     */
    public void checkUpdate() {
        UiConfig uiConfig = new UiConfig();
        uiConfig.setTitleTextColor(Color.parseColor("#344ed9"));
        uiConfig.setUiType("PLENTIFUL");
        uiConfig.setCancelBtnText("下次再说");
        uiConfig.setTitleTextSize(18f);
        uiConfig.setUpdateBtnBgColor(Color.parseColor("#344ed9"));

        UpdateAppUtils.getInstance()
                .apkUrl(ConfigProvider.getConfigUrl("downloadurl"))
                .updateTitle("发现新版本(" + ConfigProvider.getConfigUrl("version") + ")")
                .updateContent("1:修改已知问题\n2:优化相关功能")
                .uiConfig(uiConfig)
                .update();
    }
    /**
     * Reloads the given MainActivity; a null argument does nothing.
     */
    private void refreshPage(MainActivity activitywebview) {
        if(activitywebview!=null)
        {
            activitywebview.reLoadMainActivity();
        }

    }

}
