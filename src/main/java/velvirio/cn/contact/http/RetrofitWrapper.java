/*
 * Builds one Retrofit instance for the contact service from a RequestConfig: an OkHttp client with
 * fixed timeouts and a token interceptor, a Gson converter for bodies, and a callback executor
 * that posts to the main looper. The token is read once in the constructor, so a later token
 * change needs a new wrapper.
 */
package velvirio.cn.contact.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 通讯录服务的Retrofit封装: 地址取自RequestConfig, 每个请求都带上查询参数token,
 * 回调在主线程执行(回调里会弹Toast)
 */
public class RetrofitWrapper {
    private final Retrofit retrofit;
    private final String token;

    public RetrofitWrapper(Context context, RequestConfig requestConfig) {
        this.token = requestConfig.getToken();
        // Connecting gives up after 15 seconds and each read after 30.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // A null or empty token leaves the request untouched, so no empty token
                        // parameter is sent.
                        if (TextUtils.isEmpty(token)) {
                            return chain.proceed(request);
                        }
                        // Appends rather than replaces, so a URL that already has a token
                        // parameter ends up with two.
                        HttpUrl url = request.url().newBuilder().addQueryParameter("token", token).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                })
                .build();
        // Retrofit rejects a base URL whose path does not end in a slash, so getBaseUrl must
        // provide one.
        retrofit = new Retrofit.Builder()
                .baseUrl(requestConfig.getBaseUrl())
                .client(client)
                .callbackExecutor(new Executor() {
                    // One main-looper Handler per executor, so every Retrofit callback runs on the
                    // main thread.
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each call returns a new proxy, and all of them share this client, token handling and
     * executor.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        // Uses the same emptiness test as the interceptor, so it is true exactly when requests
        // carry the token.
        return !TextUtils.isEmpty(token);
    }
}
