/*
 * Acts on a payment SDK result delivered to mHandler as a map under what = SDK_PAY_FLAG. Depending
 * on resultStatus it shows a toast and returns to the main screen through UiJump.MainGo with iu,
 * or calls the page's cancelPayCallback script. The two-argument constructor sets only activity
 * and context, so the cancel path needs the constructor that also sets webView.
 */
package com.vallevan.system.moffice.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.vallevan.system.moffice.unit.UiJump;

import java.util.Map;

/**
 * 支付
 * 
 * 
 */
public class JyPayMoney {
	public Activity activity;
	String out_trade_no;
	String iu;
	String urlStr;
	WebView webView;
	Context context;
	private static final int SDK_PAY_FLAG = 1;
	
	public JyPayMoney(Activity activity, Context context){
		this.activity = activity;
		this.context = context;
	}

	public JyPayMoney(Activity activity, String out_trade_no, String iu,
			String urlStr, WebView webView) {
		this.activity = activity;
		this.out_trade_no = out_trade_no;
		this.iu = iu;
		this.urlStr = urlStr;
		this.webView = webView;
	}

	public void myWpwShopPay() {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// Status "9000" and every status other than "6001" end in the handler's own
				// getReturn2 after a toast; "6001" stays on the page and runs the script instead.
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult(
						(Map<String, String>) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Log.e("TAG", "90000000000" + iu);
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(activity, "支付成功", 0).show();
					getReturn2();
				} else if (TextUtils.equals(resultStatus, "6001")) {

					webView.loadUrl("javascript:cancelPayCallback()");
				} else {
					// "8000" 代表支付结果确认中
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(activity, "支付结果确认中", 0).show();
					} else {
						// 其他值判断为支付失败
						Toast.makeText(activity, "请重新支付", 0).show();
					}
					if (iu == null || iu.equals("")) {
						Log.e("TAG", "90000000222222222" + iu);
						getReturn2();
					} else {
						Log.e("TAG", "90000000111111111" + iu);
						getReturn2();
					}
				}
				break;
			}
			default:
				break;
			}
		};

		// This handler-local version finishes the activity before navigating, whereas the outer
		// getReturn2 navigates first and then finishes.
		public void getReturn2() {
			activity.finish();
			UiJump.MainGo(activity, "", iu);
		}
	};

	public void getReturn() {
		activity.finish();
	}

	public void getReturn2() {
		UiJump.MainGo(activity, "", iu);
		activity.finish();
	}

}
