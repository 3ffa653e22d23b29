/*
 * Result of uploading and sending a file: the send time as text, the ids of the conversations it
 * went to, and the new message id.
 */
package velvirio.cn.message.http.dto;

import java.util.List;

/**
 * 上传文件并发送的结果
 */
public class SendFileDto {

    private String sendTime;
    private List<Long> conversations;
    /**
     * Boxed Long, so it can be null when the value is absent, unlike the primitive long in
     * SendMessageDto, which defaults to 0.
     */
    private Long messageId;

    public String getSendTime() {
        return sendTime;
    }

    public List<Long> getConversations() {
        return conversations;
    }

    public Long getMessageId() {
        return messageId;
    }

    /**
     * 上传接口的返回：{code, message, data}
     */
    public static class SendFileResultDto {

        private int code;
        private String message;
        /**
         * Payload of the upload response, read together with code and message.
         */
        private SendFileDto data;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public SendFileDto getData() {
            return data;
        }
    }
}
