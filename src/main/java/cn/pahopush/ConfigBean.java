/*
 * Holds MQTT settings for the push client: server URL, client id, topics, QoS, the retained flag,
 * and the context passed at construction. buildOptions returns fresh connect options on each call,
 * with a clean session, a 10-second connection timeout and a 60-second keep-alive.
 */
package cn.pahopush;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * MQTT 连接配置：服务地址、客户端 id、订阅主题、QoS
 */
public class ConfigBean {

    private final Context context;
    private String apolloUrl;
    /**
     * This field is read through getClientId.
     */
    private String apolloId;
    /**
     * It defaults to an empty array, so callers can iterate before setTopic is called. setTopic
     * accepts null.
     */
    private String[] topic = new String[0];
    /**
     * There are no setters for qos and isretained, so every bean keeps QoS 1 and not-retained.
     */
    private int qos = 1;
    private boolean isretained = false;

    public ConfigBean(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getApolloUrl() {
        return apolloUrl;
    }

    public void setApolloUrl(String apolloUrl) {
        this.apolloUrl = apolloUrl;
    }

    public void setApolloId(String apolloId) {
        this.apolloId = apolloId;
    }

    public String getClientId() {
        return apolloId;
    }

    public String[] getTopic() {
        return topic;
    }

    public void setTopic(String[] topic) {
        this.topic = topic;
    }

    public int getQos() {
        return qos;
    }

    public boolean getIsretained() {
        return isretained;
    }

    public MqttConnectOptions buildOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(60);
        return options;
    }
}
