/*
 * A single static AsyncHttpClient serves the whole process, so cookie or timeout settings made
 * through getClient apply to every later post.
 */
package com.vallevan.system.moffice.unit;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 共用的一个异步 HTTP 客户端（网页预请求会重新设置它的 cookie 与超时）。
 */
public class HttpUtil {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static AsyncHttpClient getClient() {
        return client;
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler, Context context) {
        // The context lets the library group this request with others from the same context.
        client.post(context, url, params, handler);
    }
}
