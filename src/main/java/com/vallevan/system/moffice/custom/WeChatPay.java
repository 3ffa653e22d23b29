/*
 * Builds a PayReq from server-issued order parameters and sends it through the WeChat open SDK.
 * The activity, iu and webView are kept in static fields so the static methods can navigate or
 * call the page's script after the payment result arrives. The most recently constructed instance
 * therefore decides what those methods use, and a constructor must run before any of them is
 * called.
 */
package com.vallevan.system.moffice.custom;

import android.app.Activity;
import android.webkit.WebView;

import com.vallevan.system.moffice.unit.UiJump;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付
 * 
 * 
 */
public class WeChatPay {
	/**
	 * Static, so each new instance overwrites it.
	 */
	private static String APP_ID;//应用ID
	private IWXAPI api;//微信API
	private PayReq req;
	private String appid;//应用ID
	private String partnerid;
	private String prepayid;
	private String noncestr;
	private String timestamp;
	private String wxpackage;
	private String sign;
	private static Activity WeChActivity;//调用活动
	private static String iu;//支付数据
	
	/**
	 * 返回链接
	 */
	public static String success_url;

	public static String fail_url;
	
	private static WebView webView;// 本地的WebView对象

	public WeChatPay(Activity activity, String appId, String noncestr,
			String wxpackage, String partnerid, String prepayid,
			String timestamp, String sign,String iu,WebView webView) {
		APP_ID = appId;
		WeChActivity = activity;
		this.appid = appId;
		this.noncestr = noncestr;//随机字符串
		this.wxpackage = wxpackage;//扩展字段
		this.partnerid = partnerid;//商户号
		this.prepayid = prepayid;//预支付交易会话ID
		this.timestamp = timestamp;//时间戳
		this.sign = sign;//签名
		this.iu = iu;//支付数据
		this.webView = webView;
		// The API object is created and registered with the app id at construction, so pay and
		// isWeixinAvilible need no further setup.
		api = WXAPIFactory.createWXAPI(WeChActivity, APP_ID);
		
		api.registerApp(appId);
		req = new PayReq();
	}

	/**
	 * Copies the stored fields into the request and sends it; the outcome comes back
	 * asynchronously, not as a return value.
	 */
	public void pay() {
		req.appId = appid;// 公众账号ID
		req.partnerId = partnerid;// 商户号
		req.prepayId = prepayid;// 预支付交易会话ID
		req.nonceStr = noncestr;// 随机字符串
		req.timeStamp = timestamp;// 时间戳
		req.packageValue = wxpackage;// 扩展字段
		req.sign = sign;// 签名

		api.sendReq(req);
	}

	/**
	 * 判断是否已经安装微信
	 * 
	 * @return
	 */
	public boolean isWeixinAvilible() {
		// True only if WeChat is installed and its supported API level is at least
		// PAY_SUPPORTED_SDK_INT.
		boolean sign = api.isWXAppInstalled();
		if (sign) {
			sign = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
		}
		return sign;
	}

	/**
	 * Navigates with the given parameter, then finishes both the paying activity and the one
	 * passed in.
	 */
	public static void getReturn(Activity activity, String parameter) {
		UiJump.MainGo(activity, "", parameter);
		WeChActivity.finish();
		activity.finish();
	}

	public static void getFailReturn() {
		// Relies on the static webView set by the last constructor call.
		webView.loadUrl("javascript:cancelPayCallback()");
	}

	public static void getReturn2(Activity activity, String parameter) {
		// iu wins over parameter when present. For example, with iu "" and parameter "p" the call
		// is MainGo(activity, "", "p"); with iu "x" it is MainGo(activity, "", "x").
		if (iu == null || iu.equals("")) {
			UiJump.MainGo(activity, "", parameter);
			if (WeChActivity != null) {
				WeChActivity.finish();
			}
		} else {
			UiJump.MainGo(activity, "", iu);
			WeChActivity.finish();
		}
		activity.finish();
	}
}
