/*
 * Carries the device id reported in a login-check message.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

/**
 * 多端登录推送：登录所用设备
 */
public class LoginCheckBean {

    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }
}
