/*
 * Read-only pair of a device's MAC address and type string, as carried in device-management
 * messages.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

/**
 * 设备管理推送中的设备类型与 MAC
 */
public class TypeAndMac {

    private String mac;
    private String devType;

    public String getMac() {
        return mac;
    }

    public String getDevType() {
        return devType;
    }
}
