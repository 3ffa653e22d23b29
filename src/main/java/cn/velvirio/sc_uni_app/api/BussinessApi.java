/*
 * Retrofit declaration of one form-encoded POST to video/pushVideo. It sends type, device id,
 * short number and receiver ids, and returns a BaseResponse.
 */
package cn.velvirio.sc_uni_app.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import velvirio.sc_network.basebean.BaseResponse;

/**
 * 业务接口，基地址 …/velvirio-app-msg/
 */
public interface BussinessApi {

    @FormUrlEncoded
    @POST("video/pushVideo")
    Call<BaseResponse> pushVideo(@Field("type") String type, @Field("devId") String devId,
                                 @Field("devShortNum") String devShortNum, @Field("receivers") String accIds);
}
