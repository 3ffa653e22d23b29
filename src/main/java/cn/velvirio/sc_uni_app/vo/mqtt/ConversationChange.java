/*
 * Payload for a conversation change, with the conversation id, a change type and the affected
 * account ids. The nested MqttConversationBean is the envelope whose data field holds it, and the
 * boxed id reads as null when absent.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

import java.util.List;

/**
 * 会话变更、成员变更、退出群聊
 */
public class ConversationChange {

    private Long conversationId;
    private int type;
    private List<Long> accIds;

    public Long getConversationId() {
        return conversationId;
    }

    public int getType() {
        return type;
    }

    public List<Long> getAccIds() {
        return accIds;
    }

    public static class MqttConversationBean {

        private ConversationChange data;

        public ConversationChange getData() {
            return data;
        }
    }
}
