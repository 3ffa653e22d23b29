/*
 * Retrofit interface for three endpoints relative to the base URL: a GET of top-level nodes, a
 * form-encoded POST for one page of video data sized by current and size, and a GET of child nodes
 * by parent id.
 */
package velvirio.sc_video.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import velvirio.sc_video.model.SubResponseVideo;
import velvirio.sc_video.model.VideoResponse;

public interface VideoService {

    /**
     * 获取顶层摄像头列表
     */
    @GET("load/findMonitors/")
    Call<VideoResponse> getTopLayerVideoList();

    /**
     *视频数据分页查询
     */
    @FormUrlEncoded
    @POST("load/tableAll/")
    Call<SubResponseVideo> getAllVideoListByPage(
            @Field("current") int current,
            @Field("size") int size
    );

    /**
     * 获取下一级摄像头列表   分步式加载
     */
    @GET("load/getNodes")
    Call<VideoResponse> getLayerVideoList(@Query("parentId") long parentId);
}
