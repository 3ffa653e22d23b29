/*
 * Sends device keep-alive and location reports to a remote service through the Retrofit interface
 * that BaseImpl holds in mService. Each asynchronous result becomes a call on an
 * OnRemoteWithNoDataListener. Both methods map results the same way: a body with code 0 calls
 * onSuccess, any other code calls onError(code, message), and a missing response, a missing body
 * or a transport failure calls the no-argument onError. A null listener means the outcome is only
 * logged.
 */
package cn.velvirio.sc_uni_app.api;

import android.content.Context;
import android.support.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_network.basebean.BaseResponse;
import velvirio.sc_network.http.BaseImpl;

public class GisTrailImpl extends BaseImpl<GisTrailApi> {

    protected static final String TAG = GisTrailImpl.class.getCanonicalName();

    /**
     * Kept from the constructor and sent explicitly with each keep-alive request; sendLocation
     * does not pass it.
     */
    private String token;

    public GisTrailImpl(@NonNull Context context, @NonNull String baseUrl, @NonNull String token) {
        super(context, baseUrl);
        // The token goes to BaseImpl through saveToken before it is stored here, so both the base
        // class and sendKeepAlive have it once construction finishes.
        saveToken(token);
        this.token = token;
    }

    public void sendKeepAlive(boolean isOnline, String macAddress, Boolean isLandscape, OnRemoteWithNoDataListener callback) {
        SCLog.i(TAG, "sendKeepAlive: impl");
        // The fixed package string and the stored token go out with every keep-alive; isLandscape
        // is a boxed Boolean, so it may be null.
        Call<BaseResponse> call = mService.sendKeepAlive(isOnline, macAddress, isLandscape, "cn.velvirio.sc_uni_app", token);
        // enqueue returns at once and the outcome arrives later in exactly one of onResponse or
        // onFailure, so the listener has not run yet when this method returns.
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Checked before anything else, so with no listener even error responses are only
                // logged.
                if (callback == null) {
                    SCLog.i(TAG, "sendKeepAlive: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendKeepAlive: callback == null");
                    return;
                }
                if (response == null) {
                    SCLog.i(TAG, "sendKeepAlive: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendKeepAlive: response == null");
                    callback.onError();
                    return;
                }
                BaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    SCLog.i(TAG, "sendKeepAlive: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendKeepAlive: baseResponse == null");
                    callback.onError();
                    return;
                }
                // Only a business code of 0 counts as success; for a non-2xx HTTP status Retrofit
                // leaves body() null, so that case takes the branch above instead.
                if (baseResponse.code == 0) {
                    SCLog.i(TAG, "sendKeepAlive: success! baseResponse.code == " + baseResponse.code);
                    callback.onSuccess();
                } else {
                    SCLog.i(TAG, "sendKeepAlive: onResponse: " + call.request().url());
                    SCLog.i(TAG, "sendKeepAlive: baseResponse.code == " + baseResponse.code);
                    // Passes the server's code and message through, so the caller can tell
                    // business errors from transport failures, which use the no-argument onError.
                    callback.onError(baseResponse.getCode(), baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network errors, timeouts and cancellation end up here; the URL is logged even
                // when no listener is set.
                SCLog.e(TAG, "sendKeepAlive: onFailure: " + call.request().url());
                if (callback == null) {
                    SCLog.e(TAG, "sendKeepAlive: onFailure: callback == null");
                    return;
                }
                SCLog.e(TAG, t.toString());
                callback.onError();
            }
        });
    }

    /**
     * Same flow and result mapping as sendKeepAlive, but only the two coordinates are sent; for
     * example sendLocation(116.4, 39.9, l) calls l.onSuccess() once the server answers with code
     * 0.
     */
    public void sendLocation(double longitude, double latitude, OnRemoteWithNoDataListener callback) {
        SCLog.i(TAG, "sendLocation: impl");
        Call<BaseResponse> call = mService.sendLocation(longitude, latitude);
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (callback == null) {
                    SCLog.i(TAG, "sendLocation: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendLocation: callback == null");
                    return;
                }

                if (response == null) {
                    SCLog.i(TAG, "sendLocation: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendLocation: response == null");
                    callback.onError();
                    return;
                }
                BaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    SCLog.i(TAG, "sendLocation: onResponse: " + call.request().url());
                    SCLog.e(TAG, "sendLocation: baseResponse == null");
                    callback.onError();
                    return;
                }
                if (baseResponse.code == 0) {
                    SCLog.i(TAG, "sendLocation: success! baseResponse.code == " + baseResponse.code);
                    callback.onSuccess();
                } else {
                    SCLog.i(TAG, "sendLocation: onResponse: " + call.request().url());
                    SCLog.i(TAG, "sendLocation: baseResponse.code == " + baseResponse.code);
                    callback.onError(baseResponse.getCode(), baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                SCLog.e(TAG, "sendLocation: onFailure: " + call.request().url());
                if (callback == null) {
                    SCLog.e(TAG, "sendLocation: onFailure: callback == null");
                    return;
                }
                SCLog.e(TAG, t.toString());
                callback.onError();
            }
        });
    }

}
