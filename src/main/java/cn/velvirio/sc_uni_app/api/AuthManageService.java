/*
 * Retrofit declarations for authentication: token exchange, password and third-party login, user
 * and account info, and a heartbeat. The paths are relative. Paths that start with auth/ resolve
 * only against a base ending in velvirio-core-rest/data/. Paths that start with
 * velvirio-core-rest/ need a bare host:port base.
 */
package cn.velvirio.sc_uni_app.api;

import java.util.Map;

import cn.velvirio.sc_uni_app.vo.authManage.AccountBean;
import cn.velvirio.sc_uni_app.vo.authManage.AuthBaseBean;
import cn.velvirio.sc_uni_app.vo.authManage.TokenBean;
import cn.velvirio.sc_uni_app.vo.authManage.UserBean;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 认证与账号接口
 */
public interface AuthManageService {

    /** 用平台账号令牌换取调度平台 token，基地址 http://host:port/ */
    @GET("velvirio-core-rest/platform/token")
    Call<AuthBaseBean<String>> getPlatformToken(@Query("accToken") String accToken);

    /** 账号密码登录，基地址 …/velvirio-core-rest/data/ */
    @FormUrlEncoded
    @POST("auth/login")
    Call<AuthBaseBean<TokenBean>> getTokenBean143(@FieldMap Map<String, String> params);

    /** 第三方登录，基地址 http://host:port/ */
    @FormUrlEncoded
    @POST("velvirio-core-rest/data/auth/thirdLogin")
    Call<AuthBaseBean<TokenBean>> getThirdLoginToken(@FieldMap Map<String, String> params);

    /**
     * The field map is form-encoded as given, so the caller must supply every required key.
     */
    @FormUrlEncoded
    @POST("auth/userInfo")
    Call<AuthBaseBean<UserBean>> getUserInfo(@FieldMap Map<String, String> params);

    /**
     * The field map is posted under auth/accountInfo as given, so the caller must supply every
     * required key.
     */
    @FormUrlEncoded
    @POST("auth/accountInfo")
    Call<AuthBaseBean<AccountBean>> getAccountBean(@FieldMap Map<String, String> params);

    /**
     * The third form field goes out on the wire as deviceId, but its value comes from the
     * parameter named mac.
     */
    @FormUrlEncoded
    @POST("auth/heartbeat")
    Call<AuthBaseBean<Object>> getHeartBeat(@Field("token") String token, @Field("deviceType") String deviceType,
                                            @Field("deviceId") String mac);
}
