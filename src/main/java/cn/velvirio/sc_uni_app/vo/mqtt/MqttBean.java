/*
 * Push-message envelope with an id and a type; data stays an untyped Object, so callers must check
 * its runtime type.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

/**
 * 推送消息：data 为字符串（如 id 列表）或对象
 */
public class MqttBean {

    private long id;
    private String type;
    private Object data;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
