/*
 * Retrofit declarations for two form-encoded POSTs. The first is a keep-alive report with online
 * state, MAC, orientation, package name and token. The second is a location report of longitude
 * and latitude.
 */
package cn.velvirio.sc_uni_app.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import velvirio.sc_network.basebean.BaseResponse;

/**
 * 轨迹服务接口，基地址 …/velvirio-app-msg/
 */
public interface GisTrailApi {

    @FormUrlEncoded
    @POST("gis/keepAlive")
    Call<BaseResponse> sendKeepAlive(@Field("isOnline") boolean isOnline, @Field("mac") String mac,
                                     @Field("isLandscape") Boolean isLandscape,
                                     @Field("packageName") String packageName, @Field("token") String token);

    @FormUrlEncoded
    @POST("gis/location")
    Call<BaseResponse> sendLocation(@Field("longitude") double longitude, @Field("latitude") double latitude);
}
