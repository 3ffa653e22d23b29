/*
 * A singleton Retrofit with an OkHttp client using a 15-second connect timeout, a 30-second read
 * timeout and a Gson converter. Its base URL is read from DataModel when the instance is built.
 * getInstance(context) reuses the current instance. Passing rebuild as true replaces it, while
 * services created earlier keep the old base URL.
 */
package cn.velvirio.sc_uni_app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import cn.velvirio.sc_uni_app.vo.DataModel;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 认证接口的 Retrofit 封装，基地址为 DataModel.getUrl()；
 * getInstance(context, true) 按当前基地址重建；回调在主线程执行（回调里会弹 Toast）
 */
public class RetrofitWrapper {

    private static RetrofitWrapper instance;

    private final Retrofit retrofit;

    /**
     * context is not used in construction.
     */
    private RetrofitWrapper(Context context, String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static RetrofitWrapper getInstance(Context context) {
        return getInstance(context, false);
    }

    public static synchronized RetrofitWrapper getInstance(Context context, boolean rebuild) {
        if (instance == null || rebuild) {
            // A base URL that has a path must end in a slash, or Retrofit's baseUrl throws
            // IllegalArgumentException.
            instance = new RetrofitWrapper(context, DataModel.getInstance().getUrl());
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
