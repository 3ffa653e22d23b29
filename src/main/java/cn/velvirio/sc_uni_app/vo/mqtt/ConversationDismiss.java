/*
 * Payload naming a dissolved conversation by id, wrapped by the nested MqttConversationDismiss
 * envelope under its data field.
 */
package cn.velvirio.sc_uni_app.vo.mqtt;

/**
 * 群解散
 */
public class ConversationDismiss {

    private long conversationId;

    public long getConversationId() {
        return conversationId;
    }

    public static class MqttConversationDismiss {

        private ConversationDismiss data;

        public ConversationDismiss getData() {
            return data;
        }
    }
}
