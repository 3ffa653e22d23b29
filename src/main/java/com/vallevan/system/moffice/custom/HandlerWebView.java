/*
 * Runs a native request with the caller's cookies and user agent before a WebView page load, then
 * decides from the result what the WebView does. The constructor only stores its arguments;
 * startThreadRun starts the request. The result arrives at handlerll as message 3 holding the JSON
 * envelope. It then loads the original URL, passes a redirect location to the wrapper's
 * WebViewClient, or reports a network error.
 */
package com.vallevan.system.moffice.custom;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.vallevan.system.moffice.unit.ConfigProvider;
import com.vallevan.system.moffice.unit.Tool;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 * 
 * 
 */
public class HandlerWebView {
	private WpwWebView th_wpwWebView;
	private String th_urlConection;
	private HashMap th_cookieMap = new HashMap();
	private String th_userAgentMessage = null,// userAgent的设置
			th_cookieDomain = null,// domain的设置
			th_baseUrl = null,// baseUrl的设置
			th_htmlContents = null;// html内容设置
	private CookieManager th_cookieManager;// cookies的设置
	private WebView th_wv = null;// 本地的WebView对象
	private AsyncHttpClientRequest asyncHttpClientRequest;// 三方网络请求对象

	public HandlerWebView(WpwWebView wpwWebView, String urlConection,
			HashMap cookieMap, String userAgentMessage, String cookieDomain,
			CookieManager cookieManager, String baseUrl, String htmlContents,
			WebView activitywebview) {
		this.th_wpwWebView = wpwWebView;
		this.th_urlConection = urlConection;
		this.th_cookieMap = cookieMap;
		this.th_userAgentMessage = userAgentMessage;
		this.th_cookieDomain = cookieDomain;
		this.th_cookieManager = cookieManager;
		this.th_baseUrl = baseUrl;
		this.th_htmlContents = htmlContents;
		this.th_wv = activitywebview;
	}

	/**
	 * Calls newRequest on the caller's thread; only the network I/O itself is asynchronous.
	 */
	public void startThreadRun() {
		newRequest();
	}

	@SuppressLint("HandlerLeak")
	private Handler handlerll = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				String result = (String) msg.obj;
				JSONObject resultJson;
				try {
					asyncHttpClientRequest.getCurrentHost();
					resultJson = new JSONObject(result);
					int result1 = resultJson.optInt("result");
					int responseStatus = resultJson.optInt("responseStatus");
					String responseMsg = resultJson.optString("responseMsg");
					// Result 1 comes only from a 200 or a 302. A 200 loads the original URL. A 302
					// on API 26 or later passes the Location to wc.shouldOverrideUrlLoading, and
					// on older versions loads the original URL. Any other result, such as 404 or a
					// setup code, goes to networkErrorDone.
					if (result1 == 1) {

						if (responseStatus == 200) {
							th_wv.loadUrl(th_urlConection);
						} else {
							if (Tool.getSDKVersion() >= Build.VERSION_CODES.O) {
								th_wpwWebView.wc.shouldOverrideUrlLoading(th_wv,
										responseMsg);
							} else {
								th_wv.loadUrl(th_urlConection);
							}
						}
					} else {
						// 请求失败
						th_wpwWebView.networkErrorDone("");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	/**
	 * 第三方开始请求网络
	 */
	private void newRequest() {
		// A fresh request object per call, with the cookie domain taken from the "maindomain"
		// config entry and activitywebview passed as the Context.
		asyncHttpClientRequest = new AsyncHttpClientRequest();
		asyncHttpClientRequest.setCookieMap(th_cookieMap);
		asyncHttpClientRequest.setCookieDomain(ConfigProvider.getConfigUrl("maindomain"));
		asyncHttpClientRequest.setCookiePath("/");
		asyncHttpClientRequest.setUserAgent(th_userAgentMessage);
		
		asyncHttpClientRequest.sendRquest(th_urlConection, th_wpwWebView.activitywebview, handlerll);
	}
}
