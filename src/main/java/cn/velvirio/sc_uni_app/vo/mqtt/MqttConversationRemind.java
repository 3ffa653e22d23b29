/*
 * Carries a conversation id and its new do-not-disturb value as an int, read-only.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

/**
 * 会话免打扰变更
 */
public class MqttConversationRemind {

    private long conversationId;
    private int conversationRemind;

    public long getConversationId() {
        return conversationId;
    }

    public int getConversationRemind() {
        return conversationRemind;
    }
}
