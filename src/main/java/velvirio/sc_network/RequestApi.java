/*
 * Builds one shared OkHttp client and wraps it in a Retrofit instance for each base URL, keyed in
 * a map, behind an eagerly created singleton. The client keeps a 50 MiB disk cache, adds a token
 * header, logs full bodies and rewrites Cache-Control depending on connectivity. init must run
 * before create, because initRequest needs the stored application context to build the cache and
 * CacheUtil and is what fills the map that create reads. The map keys are the caller's map keys,
 * or the base URL itself when a single URL is given.
 */
package velvirio.sc_network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import velvirio.sc_network.cache.CacheUtil;
import velvirio.sc_network.commonutils.NetWorkUtils;

import static velvirio.sc_network.basebean.Constant.KEY_TOKEN;
import static velvirio.sc_network.basebean.Constant.OAUTH_URL;

public class RequestApi {
    private static final String TAG = RequestApi.class.getCanonicalName();
    //缓存时间
    private static final long CACHE_STALE_SEC = 60 * 60 * 24 * 2;
    //查询缓存的Cache-Control设置，为if-only-cache时只查询缓存而不会请求服务器
    private static final String CACHE_CONTROL_CACHE = "only-if-cached, max-stale=" + CACHE_STALE_SEC;
    private static final String CACHE_CONTROL_AGE = "max-age=0";
    /**
     * Both timeouts are passed with TimeUnit.MILLISECONDS.
     */
    public static final int CONNECT_TIME_OUT = 7676;
    public static final int READ_TIME_OUT = 7676;
    //设置缓存50M
    private static int megabyte = 1024 * 1024;
    /**
     * Set by init and read again on every request by the cache interceptor to check connectivity.
     */
    private static Context mCcontext;
    private static final RequestApi ourInstance = new RequestApi();
    /**
     * Created on the first initRequest and reused by later ones; the token interceptor reads the
     * token from it on each request.
     */
    protected CacheUtil mCacheUtil;
    /**
     * Defaults to false, so no token header is added until setUseToken(true) is called.
     */
    protected boolean isUseToken;
    /**
     * 保存manager以及仓库中的retrofit对象
     */
    private HashMap<String, Retrofit> retofitMaps = new HashMap<>();

    private RequestApi() {

    }

    public static RequestApi getInstance() {
        return ourInstance;
    }

    /**
     * 扔一个map进来
     */
    public void init(@Nullable Context context, @Nullable HashMap<String, String> urlMaps) {
        // Keeps the application context rather than the caller's, since it is held in a static
        // field.
        mCcontext = context.getApplicationContext();
        initRequest(urlMaps);
    }

    /**
     * 扔一个String进来
     */
    public void init(@Nullable Context context, @NonNull String baseUrl) {
        mCcontext = context.getApplicationContext();
        initRequest(baseUrl);
    }

    private void initRequest(String baseUrl) {
        initRequest(false, null, baseUrl);
    }

    private void initRequest(HashMap<String, String> urlMaps) {
        initRequest(true, urlMaps, null);
    }

    /**
     * Each call builds a new client and new Retrofit objects and puts them into the map, replacing
     * entries with the same key and leaving entries under other keys in place.
     */
    private void initRequest(boolean ismap, HashMap<String, String> urlMaps, String baseUrl) {
        if (mCacheUtil == null) {
            mCacheUtil = new CacheUtil(mCcontext);
        }
        /*LoggingInterceptor是OkHttp封装Log的日志拦截器*/
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        /*设置cache路径，和大小*/
        File cacheFile;
        cacheFile = new File(mCcontext.getCacheDir(), "velvirio_cache");
        Cache cache = new Cache(cacheFile, megabyte * 50);

        Interceptor tokenIntercept = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request oldRequest = chain.request();
                // The header is set only when a token is stored, use of tokens is enabled, and
                // alreadyHasAuthorizationHeader is false; builder.header replaces any existing
                // value.
                if (mCacheUtil.getToken() != null && !alreadyHasAuthorizationHeader(oldRequest) && isUseToken) {
                    String token = mCacheUtil.getToken();
                    Request.Builder builder = oldRequest.newBuilder();
                    builder.header(KEY_TOKEN, token);
                    return chain.proceed(builder.build());
                }
                return chain.proceed(oldRequest);
            }
        };
        // Application interceptors run in the order they are added, so logging sees the token
        // header; the rewrite interceptor is also a network interceptor so that it changes headers
        // before OkHttp stores a response in the cache.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.MILLISECONDS)
                .addInterceptor(tokenIntercept)
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(mRewriteCacheControlInterceptor)
                .addInterceptor(mRewriteCacheControlInterceptor)
                .cache(cache)
                .build();
        // serializeNulls writes null fields as JSON nulls in request bodies instead of leaving
        // them out.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .create();
        Retrofit retrofit;
        if (ismap) {
            // Every Retrofit built here shares the same client, and therefore the same cache and
            // interceptors.
            for (Map.Entry<String, String> entry : urlMaps.entrySet()) {
                retrofit = new Retrofit.Builder()
                        .baseUrl(entry.getValue())
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build();
                retofitMaps.put(entry.getKey(), retrofit);
            }
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            // Stored under the URL string itself, so create(key, service) must be passed that
            // exact URL.
            retofitMaps.put(baseUrl, retrofit);
        }

    }

    public <T> T create(String key, final Class<T> service) {
        // The key must match one given to init, or the lookup finds no Retrofit.
        return retofitMaps.get(key).create(service);
    }

    public <T> T create(final Class<T> service) {
        Retrofit ret = null;
        // Takes whichever entry the HashMap yields first, which is not the insertion order, so
        // this suits the single-URL init.
        for (Map.Entry<String, Retrofit> entry
                : retofitMaps.entrySet()) {
            ret = entry.getValue();
            break;
        }
        return ret.create(service);
    }
    /**
     * <p>
     * 1. 查看网络情况
     * 2. 无网络，请求带Cache-Control时强制从缓存读取(forceCache)
     * 3. 有网络，响应沿用请求上的Cache-Control
     * <p>
     */
    private final Interceptor mRewriteCacheControlInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Yields an empty string when the request carries no Cache-Control header.
            String cacheControl = request.cacheControl().toString();
            /*没网强制从缓存读取*/
            if (!NetWorkUtils.isNetConnected(mCcontext)) {
                // While offline, a request with its own Cache-Control is forced to the cache, and
                // one without it gets FORCE_NETWORK.
                request = request.newBuilder()
                        .cacheControl(TextUtils.isEmpty(cacheControl) ? CacheControl.FORCE_NETWORK : CacheControl.FORCE_CACHE)
                        .build();
            }
            Response response = chain.proceed(request);
            /*有网的时候沿用接口上@Headers里的Cache-Control配置*/
            if (NetWorkUtils.isNetConnected(mCcontext)) {
                response = response.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                /*断网之后，短时间内再次访问该接口*/
                response = response.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + CACHE_STALE_SEC)
                        .removeHeader("Pragma")
                        .build();
            }
            return response;
        }
    };


    /*请求已带token头且不是OAuth地址*/
    private boolean alreadyHasAuthorizationHeader(Request originalRequest) {
        // This is true only when the token header is already non-empty and the URL does not
        // contain OAUTH_URL; in that case the interceptor leaves the request unchanged.
        return !TextUtils.isEmpty(originalRequest.header(KEY_TOKEN))
                && !originalRequest.url().toString().contains(OAUTH_URL);
    }


    /**
     * The token interceptor reads this flag on every request, so changing it takes effect without
     * rebuilding the clients.
     */
    public void setUseToken(boolean useToken) {
        this.isUseToken = useToken;
    }
}
