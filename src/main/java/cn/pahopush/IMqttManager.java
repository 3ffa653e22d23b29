/*
 * A contract for an MQTT push client. It covers configuration from a ConfigBean, connecting,
 * publishing MessageModel payloads, and adding or removing one or several topic subscriptions.
 */
package cn.pahopush;

import android.content.Context;

import java.util.List;

/**
 * MQTT 推送客户端
 */
public interface IMqttManager {

    void setConfigBean(Context context, ConfigBean bean);

    boolean connect();

    void disconnect();

    boolean isConnect();

    boolean publish(String topic, MessageModel message);

    boolean subscribe(String topic);

    boolean subscribe(String[] topic);

    boolean unsubscribe(String topic);

    boolean unsubscribe(String[] topic);

    List<String> getSubTopics();
}
