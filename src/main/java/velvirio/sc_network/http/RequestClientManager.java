/*
 * Builds and caches Retrofit clients per base URL, all sharing one OkHttp disk cache, a token
 * interceptor, cache-control rewriting, Stetho and optional body logging. get returns the stored
 * Retrofit for a URL or builds one with initRetrofit. The interceptors read the manager's token
 * and log flags on every request, so later setter calls change clients that are already built.
 * CacheUtil is static and created by the first constructor, so the token it holds is shared by all
 * instances.
 */
package velvirio.sc_network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import velvirio.sc_network.cache.CacheUtil;
import velvirio.sc_network.commonutils.NetWorkUtils;

public class RequestClientManager {

    private static final String TAG = RequestClientManager.class.getCanonicalName();

    //time out
    public static final int CONNECT_TIME_OUT = 20 * 1000;
    public static final int READ_TIME_OUT = 60 * 1000;
    public static final int WRITE_TIME_OUT = 60 * 1000;

    protected static CacheUtil mCacheUtil;
    /**
     * Keyed by the base URL's hashCode; static, so a Retrofit built by one manager instance is
     * returned to every other instance.
     */
    private static SparseArray<Retrofit> retrofitSparseArray = new SparseArray<>();
    /**
     * One Cache for the cache directory, shared by every client built here.
     */
    private static Cache sCache;

    protected boolean isUseToken = true;//是否使用token 默认是使用
    /**
     * volatile because the logger reads it on OkHttp worker threads while setPrintLog runs on the
     * caller's thread.
     */
    private volatile boolean printLog = false; // 是否打印请求Log 默认关闭
    protected Context mContext;

    protected static int ONE_MB = 1024 * 1024;
    /**
     * 172800 seconds is two days; offline responses may be served from the cache up to that long
     * past their expiry.
     */
    private static final long CACHE_STALE_SEC = 172800;
    private static final String CACHE_CONTROL_CACHE = "only-if-cached, max-stale=" + CACHE_STALE_SEC;
    private static final String CACHE_CONTROL_AGE = "max-age=0";


    public RequestClientManager(Context context) {
        this.mContext = context.getApplicationContext();
        if (mCacheUtil == null) {
            mCacheUtil = new CacheUtil(context.getApplicationContext());
        }
    }

    /**
     * set whether you want to request to be printed to logcat
     */
    public void setPrintLog(boolean printStart) {
        this.printLog = printStart;
    }

    public Retrofit get(String netApi) {
        Retrofit retrofit = retrofitSparseArray.get(netApi.hashCode());
        if (retrofit == null) {
            synchronized (RequestClientManager.class) {
                retrofit = initRetrofit(netApi);
                retrofitSparseArray.put(netApi.hashCode(), retrofit);
            }
        }
        return retrofit;
    }

    private Retrofit initRetrofit(@NonNull String baseUrl) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        //cache directory
        File cacheFile = new File(mContext.getApplicationContext().getCacheDir(), "velvirio_cache");
        //cache
        if (sCache == null) {
            // OkHttp expects one Cache per directory, so the 50 MB cache is created once and
            // reused by every later client.
            sCache = new Cache(cacheFile, 50 * ONE_MB);
        }
        Cache cache = sCache;
        //logging interceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Only the flag of the manager that built this client is read, so logging follows
                // that instance.
                if (printLog) {
                    Log.i(TAG, message);
                }
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);


        Interceptor tokenInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The token is sent as a query parameter: with token abc, /items?page=2 becomes
                // /items?page=2&token=abc. With no stored token, or with token use turned off, the
                // request passes through unchanged.
                if (mCacheUtil.getToken() != null && !alreadyHasAuthorizationHeader(request) && isUseToken) {
                    // Add the paramter to the request
                    Request authorised = chain.request();
                    HttpUrl url = authorised.url().newBuilder()
                            .addQueryParameter("token", mCacheUtil.getToken())
                            .build();
                    request = authorised.newBuilder().url(url).build();
                    return chain.proceed(request);
                } else {
                    return chain.proceed(request);
                }
            }
        };

        // new client.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.MILLISECONDS)
                .addInterceptor(tokenInterceptor)
                .addNetworkInterceptor(mRewriteCacheControlInterceptor)
                .addNetworkInterceptor(new StethoInterceptor())
                .addInterceptor(mRewriteCacheControlInterceptor)
                .addInterceptor(loggingInterceptor)
                .cache(cache)
                .build();

        // Dates carry a numeric zone offset such as +0800 after the seconds, and null fields are
        // written as JSON null rather than left out.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create();

        //new Retrofit.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // callbacks on the main thread, as Retrofit does by default on Android
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit;
    }

    protected final Interceptor mRewriteCacheControlInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // This is an empty string when the request sets no cache directives, and both the
            // offline branch and the online response header depend on that value.
            String cacheControl = request.cacheControl().toString();

            if (!NetWorkUtils.isNetConnected(mContext.getApplicationContext())) {

                request = request.newBuilder()
                        .cacheControl(TextUtils.isEmpty(cacheControl) ? CacheControl.FORCE_NETWORK : CacheControl.FORCE_CACHE)
                        .build();
            }

            Response originalResponse = chain.proceed(request);
            // Connectivity is checked again after proceed, so a connection lost during the request
            // switches the response to the offline header.
            if (NetWorkUtils.isNetConnected(mContext.getApplicationContext())) {

                return originalResponse.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, " + CACHE_CONTROL_CACHE)
                        .removeHeader("Pragma")
                        .build();
            }
        }
    };

    protected boolean alreadyHasAuthorizationHeader(Request request) {
        return !TextUtils.isEmpty(request.header("token")) && !request.url().toString().contains("");
    }

    public boolean isUseToken() {
        return isUseToken;
    }

    public void setUseToken(boolean useToken) {
        isUseToken = useToken;
    }

    /**
     * Static, so BaseImpl reaches the shared token store without a manager instance; it stays null
     * until the first RequestClientManager is constructed.
     */
    public static CacheUtil getmCacheUtil() {
        return mCacheUtil;
    }
}
