/*
 * Base for API wrappers: a subclass names its Retrofit service interface as the type argument, and
 * the constructor builds that service from the Retrofit client for the given base URL. All
 * instances share one static RequestClientManager, created by the first constructor. Token and
 * logging switches therefore apply to every subclass, and each new instance turns token use back
 * on.
 */
package velvirio.sc_network.http;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.reflect.ParameterizedType;

import retrofit2.Retrofit;

public class BaseImpl<T> {
    private static final String TAG = BaseImpl.class.getCanonicalName();

    protected static RequestClientManager mRequestClientManager;
    protected Context mContext;
    protected T mService;

    public BaseImpl(@NonNull Context context, @NonNull String netApi) {
        mContext = context.getApplicationContext();
        if (mRequestClientManager == null) {
            mRequestClientManager = new RequestClientManager(context);
        }
        mRequestClientManager.setUseToken(true);
        Retrofit retrofit = mRequestClientManager.get(netApi);
        mService = retrofit.create(getServiceClass());
    }

    @SuppressWarnings("unchecked")
    private Class<T> getServiceClass() {
        // Needs a direct subclass with a concrete type argument, such as extends BaseImpl<Api>;
        // BaseImpl itself or a raw subclass makes the cast to ParameterizedType fail.
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public void setUseToken(boolean useToken) {
        mRequestClientManager.setUseToken(useToken);
    }

    public boolean getUseToken() {
        return mRequestClientManager.isUseToken();
    }


    public void saveToken(String token) {
        // The token goes into the manager's shared CacheUtil, where the token interceptor reads it
        // again on every request.
        RequestClientManager.getmCacheUtil().saveToken(token);
    }

    public void setPrintLog(boolean printState) {
        mRequestClientManager.setPrintLog(printState);
    }
}
