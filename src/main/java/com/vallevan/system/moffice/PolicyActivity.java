/*
 * Shows one web page whose address and header title arrive as intent extras, with a back button
 * that closes the screen. onCreate reads the extras and sets the title, then initData configures
 * the WebView, attaches its two clients and loads the address. The page's load progress appears as
 * a percentage label. http and https links stay inside the same WebView, and any certificate error
 * stops the load. Geolocation is allowed only for an origin whose scheme, host and port match the
 * loaded address.
 */
package com.vallevan.system.moffice;

import android.content.pm.ApplicationInfo;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallevan.system.moffice.databinding.ActivityPolicyBinding;

import java.lang.reflect.Method;
import java.util.Locale;

public class PolicyActivity extends BaseActivity {

    ActivityPolicyBinding binding;
    /**
     * Set once in onCreate and read later by isLinkOrigin. It is null when the caller passes no
     * "LinkUrl" extra, and every geolocation request is then refused.
     */
    private String LinkUrl;
    private String Title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_policy);
        // The extras are cast to String, so an extra stored under these keys as another
        // Serializable type throws ClassCastException here.
        LinkUrl = (String) getIntent().getSerializableExtra("LinkUrl");
        Title = (String) getIntent().getSerializableExtra("title");
        binding.headerTitle.setText(Title);
        binding.headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must run after the binding is created, because initData reaches the WebView and progress
        // label through it.
        initData();
    }

    private void initData(){
        //调试包开启Webview调试模式
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // FLAG_DEBUGGABLE is set for debuggable builds, so remote inspection of page content
        // follows the build type. The static setter exists only from KitKat (API 19).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }
        //得到webseting
        WebSettings webSettings = binding.webview.getSettings();
        //设置Webview支持javascript
        webSettings.setJavaScriptEnabled(true);
        //dom缓存
        webSettings.setDomStorageEnabled(true);
        //触屏页面放大缩小功能
        webSettings.setBuiltInZoomControls(false);
        // With MIXED_CONTENT_NEVER_ALLOW, an https page does not load http sub-resources such as
        // images or scripts. The setting exists from Lollipop (API 21).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Calls the same static setter a second time, through reflection and with the same flag.
        // The receiver is null because the method is static, and any reflection exception is
        // swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> clazz = Class.forName("android.webkit.WebView");
                Method method = clazz.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(null, debuggable);
                }
            } catch (Exception e) {
                // 反射失败时忽略
            }
        }
        binding.webview.setFocusable(true);
        binding.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        binding.webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A fixed locale keeps the digits identical on every device, so 42 becomes "42%".
                binding.progressTV.setText(String.format(Locale.CHINA, "%d%%", newProgress));
                // The label shows only strictly between 0 and 100, so it is hidden before the
                // first update and once the load finishes.
                binding.progressTV.setVisibility(newProgress > 0 && newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // The second argument grants access only for an origin that matches LinkUrl. The
                // third argument, false, keeps the WebView from remembering the answer, so the
                // check runs again on every prompt.
                callback.invoke(origin, isLinkOrigin(origin), false);

            }
        });

        binding.webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https URLs are loaded into this WebView and reported as handled. Other
                // schemes return false and are left to the WebView's default handling.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时不继续加载
                handler.cancel();
            }
        });
        // The first page load starts only after both clients are in place, so progress, link and
        // certificate handling apply to it.
        binding.webview.loadUrl(LinkUrl);
    }

    private boolean isLinkOrigin(String origin) {
        if (origin == null || LinkUrl == null) {
            return false;
        }
        Uri requested = Uri.parse(origin);
        Uri link = Uri.parse(LinkUrl);
        return requested.getScheme() != null && requested.getScheme().equalsIgnoreCase(link.getScheme())
                && requested.getHost() != null && requested.getHost().equalsIgnoreCase(link.getHost())
                && requested.getPort() == link.getPort();
    }
}
