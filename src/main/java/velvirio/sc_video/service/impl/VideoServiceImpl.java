/*
 * Fetches layers of VideoLayerInfo nodes asynchronously through the VideoService in mService. It
 * saves non-empty results through VideoDataManager and reports the outcome to an
 * OnRemoteDataListsListener. The constructor passes context and base URL to BaseImpl, then saves
 * the token and turns token use on. Both fetch methods share one decision path. HTTP 200 with body
 * code 0 gives onNullData for an empty list, or a store followed by onSuccess. A non-zero body
 * code or any other HTTP status gives onError. A transport failure shows a toast, logs, and gives
 * onError with -1.
 */
package velvirio.sc_video.service.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_network.http.BaseImpl;
import velvirio.sc_network.utils.HttpStatusUtil;
import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.model.VideoResponse;
import velvirio.sc_video.service.VideoService;

public class VideoServiceImpl extends BaseImpl<VideoService> {
    private final String TAG = VideoServiceImpl.class.getCanonicalName();

    public VideoServiceImpl(@NonNull Context context, String baseUrl, String token) {
        super(context, baseUrl);
        saveToken(token);
        setUseToken(true);
    }

    public void getTopVideoData(final OnRemoteDataListsListener<VideoLayerInfo> mCallBack) {
        // The top layer is requested as the children of parent id 0, through the same endpoint as
        // getChildVideoData rather than getTopLayerVideoList.
        Call<VideoResponse> call =mService.getLayerVideoList(0l);
        call.enqueue(new Callback<VideoResponse>() {
            @Override
            public void onResponse(Call<VideoResponse> call, final Response<VideoResponse> response) {
                // With no listener the response is dropped entirely, so nothing is stored either.
                if (mCallBack ==null) return;
                if(response.code() == 200) {
                    // The body's own code is checked separately from the HTTP status. For example,
                    // HTTP 200 with body code 3 reaches onError(3, "") with an empty message.
                    if(response.body().getCode() == 0) { //没有错误
                        if (response.body().getList().size() ==0) {
                            mCallBack.onNullData();

                        }else {
                            // Rows are written before onSuccess runs, so a listener that reads the
                            // local store already finds this list there.
                            VideoDataManager.getInstance().getVideoLayerInfoManager().insertOrReplaceInTx(response.body().getList());
                            mCallBack.onSuccess(response.body().getList());
                        }
                    }else {
                        mCallBack.onError(response.body().getCode(),"");
                    }
                }else {
                    // A non-200 status passes the HTTP code itself plus the text
                    // HttpStatusUtil.dealHttpCode builds for it; for example, a 404 gives
                    // onError(404, that text).
                    mCallBack.onError(response.code(),HttpStatusUtil.dealHttpCode(response.code()));
                }
            }

            @Override
            public void onFailure(Call<VideoResponse> call, Throwable t) {
                // Transport failures toast, log and are passed on to the listener as an error.
                Toast.makeText(mContext,"获取顶层摄像头数据异常",Toast.LENGTH_SHORT).show();
                SCLog.e(TAG,t.getMessage());
                SCLog.e(TAG,"获取顶层摄像头数据异常");
                // String.valueOf turns a null message into the text "null" instead of passing null
                // on.
                if (mCallBack != null) mCallBack.onError(-1, String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Same handling as getTopVideoData, but for the nodes whose parent is parentId; a non-empty
     * result is stored and reported the same way.
     */
    public void getChildVideoData(final long parentId, final OnRemoteDataListsListener<VideoLayerInfo> mCallBack) {
       Call<VideoResponse> call =mService.getLayerVideoList(parentId);
       call.enqueue(new Callback<VideoResponse>() {
           @Override
           public void onResponse(Call<VideoResponse> call, Response<VideoResponse> response) {
               if (mCallBack ==null) return;
               if(response.code() == 200) {
                   if(response.body().getCode() == 0) { //没有错误
                       if (response.body().getList().size() ==0) {
                           mCallBack.onNullData();
                       }else {
                           VideoDataManager.getInstance().getVideoLayerInfoManager().insertOrReplaceInTx(response.body().getList());
                           mCallBack.onSuccess(response.body().getList());
                       }
                   }else {
                       mCallBack.onError(response.body().getCode(),"");
                   }
               }else {
                   mCallBack.onError(response.code(),HttpStatusUtil.dealHttpCode(response.code()));
               }
           }

           @Override
           public void onFailure(Call<VideoResponse> call, Throwable t) {
               Toast.makeText(mContext,"获取子摄像头数据异常",Toast.LENGTH_SHORT).show();
               // Logs t.toString(), which includes the exception class, whereas the top-level path
               // logs only the message.
               SCLog.e(TAG,"获取子摄像头数据异常:" + t.toString());
               if (mCallBack != null) mCallBack.onError(-1, String.valueOf(t.getMessage()));
           }
       });
    }

}
