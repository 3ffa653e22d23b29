/*
 * Same envelope fields as MqttBean, but data is typed as a String for payloads kept as raw JSON
 * text.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

/**
 * 推送消息：data 为 JSON 字符串
 */
public class MqttStringBean {

    private long id;
    private String type;
    private String data;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
