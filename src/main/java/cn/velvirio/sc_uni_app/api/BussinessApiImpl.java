/*
 * Wraps BussinessApi.pushVideo in an asynchronous call and reports the outcome through
 * OnRemoteDataListsListener. mService is inherited from BaseImpl, whose constructor receives the
 * base URL. With a null callback the request is still sent, but its result is dropped.
 */
package cn.velvirio.sc_uni_app.api;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_network.basebean.BaseResponse;
import velvirio.sc_network.http.BaseImpl;

/**
 * 业务接口：视频推送
 */
public class BussinessApiImpl extends BaseImpl<BussinessApi> {

    protected static final String TAG = BussinessApiImpl.class.getCanonicalName();

    public BussinessApiImpl(@NonNull Context context, @NonNull String baseUrl) {
        super(context, baseUrl);
    }

    /**
     * 推送视频给指定账号，accIds 为逗号分隔的账号 id
     */
    public void pushVideo(String type, String devId, String devShortNum, String accIds,
                          final OnRemoteDataListsListener callback) {
        // enqueue returns at once; one of the two callbacks runs when the request completes.
        mService.pushVideo(type, devId, devShortNum, accIds).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (callback == null) {
                    return;
                }
                // A missing body goes to onNullData; Retrofit leaves the body null for a non-2xx
                // HTTP status. Code 0 counts as success and passes an empty list. Any other code
                // goes to onError with the server's message.
                BaseResponse baseResponse = response.body();
                if (baseResponse == null) {
                    callback.onNullData();
                } else if (baseResponse.getCode() == 0) {
                    callback.onSuccess(new ArrayList());
                } else {
                    callback.onError(baseResponse.getCode(), baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network and conversion failures are logged and reported with code -1 and the
                // throwable's message, which may be null.
                SCLog.e(TAG, "pushVideo: " + t);
                if (callback != null) {
                    callback.onError(-1, t.getMessage());
                }
            }
        });
    }
}
