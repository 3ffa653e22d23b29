/*
 * Carries a conversation id and its new pinned value as an int, read-only.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

/**
 * 会话置顶变更
 */
public class MqttConversationTop {

    private long conversationId;
    private int conversationTop;

    public long getConversationId() {
        return conversationId;
    }

    public int getConversationTop() {
        return conversationTop;
    }
}
