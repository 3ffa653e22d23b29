/*
 * Result of sending a message: the send time as text, the target conversation ids, and the message
 * id, which is 0 when unset.
 */
package velvirio.cn.message.http.dto;

import java.util.List;

/**
 * 发送消息结果
 */
public class SendMessageDto {

    private String sendTime;
    private List<Long> conversations;
    private long messageId;

    public String getSendTime() {
        return sendTime;
    }

    public List<Long> getConversations() {
        return conversations;
    }

    public long getMessageId() {
        return messageId;
    }
}
