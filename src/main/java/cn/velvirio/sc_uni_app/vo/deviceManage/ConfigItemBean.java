/*
 * Holds one device configuration entry as a key string and a value string.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

/**
 * 设备配置项（键值）
 */
public class ConfigItemBean {

    private String configKey;
    private String configValue;
}
