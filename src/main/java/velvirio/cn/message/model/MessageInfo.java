/*
 * Holds one chat message as the app handles it: sender, conversation, type, text, time, read flags
 * and send progress, plus an optional MessageFile for attachments. Incoming messages are built
 * from a server MessageBean, and the sender id decides whether the message is the local user's
 * own. Outgoing messages come from the two build methods, which start in the sending state. The
 * Parcelable methods carry the message, with its attachment nested, through a Parcel in one fixed
 * field order.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import velvirio.cn.message.http.dto.MessageBean;

/**
 * 消息实体
 */
public class MessageInfo implements Parcelable {

    /**
     * Unlike serverId, id is not set by the MessageBean constructor or by either build method, so
     * those objects start with a null id.
     */
    private Long id;
    // 消息uuid
    private String uuid;
    // 唯一标识用户id
    private Long localId;
    // 唯一标识用户id
    private Long senderId;
    // 唯一标识用户name
    private String senderName;
    // 会话id
    private Long conversationId =-1L;
    // 是否为发送的消息
    private boolean isSend;
    // 消息类型
    private MessageType type;
    // 消息内容
    private String message;
    // 消息时间戳
    private Long timestamp;
    // 是否已读，0.未读，1.已读
    private Integer isSeen;
    // 语音是否已读，0.未读，1.已读
    private Integer voiceIsSeen;
    // 当前消息的发送状态（0.发送中，1.发送成功，2.发送失败，3.取消发送）
    private SendState sendState;
    // 备注
    private String remark;
    // 消息在服务端id
    private Long serverId;
    // 保存附件消息内容
    private MessageFile file;
    // 消息显示内容
    private CharSequence showMessage;

    /**
     * Sets every field except file and showMessage, which stay null.
     */
    public MessageInfo(Long id, String uuid, Long localId, Long serverId, Long senderId,
            String senderName, Long conversationId, boolean isSend, MessageType type,
            String message, Long timestamp, Integer isSeen, Integer voiceIsSeen,
            SendState sendState, String remark) {
        this.id = id;
        this.uuid = uuid;
        this.localId = localId;
        this.serverId = serverId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.conversationId = conversationId;
        this.isSend = isSend;
        this.type = type;
        this.message = message;
        this.timestamp = timestamp;
        this.isSeen = isSeen;
        this.voiceIsSeen = voiceIsSeen;
        this.sendState = sendState;
        this.remark = remark;
    }

    /**
     * Leaves conversationId at -1, isSend false and every other object field null.
     */
    public MessageInfo() {
    }

    /**
     * Maps a pushed server message. When its sender equals localUserId, for example sender 42 and
     * local user 42, the message counts as this user's own and already seen (isSend true, isSeen
     * 1); otherwise isSend is false and isSeen is 0.
     */
    public MessageInfo(MessageBean push, long localUserId, String messageUUID) {
        this.isSend = push.getSender() == localUserId;
        this.isSeen = push.getSender() == localUserId ? 1 : 0;
        this.uuid = messageUUID;
        this.type = MessageType.convert(push.getType());
        this.localId = localUserId;
        // serverId keeps the server's own id, separate from the local uuid passed in.
        serverId = push.getId();
        this.senderId = push.getSender();
        this.senderName = push.getSenderName();
        this.conversationId = push.getConversationId();
        // For attachment messages, this content string is the same value
        // MessageFile.createByMessageBean uses as its file id.
        this.message = push.getContent();
        // Falls back to the local clock when the server sent no date.
        this.timestamp = push.getSendTimeDate() != null ? push.getSendTimeLong() : System.currentTimeMillis();
        // A message arriving this way already exists on the server, so it is marked sent; a voice
        // message starts unheard.
        this.sendState = SendState.STATE_SEND_SUCCESS;
        this.remark = push.getExtra();
        this.voiceIsSeen = 0;
    }


    /**
     * Builds an outgoing text message in the sending state. It counts as seen and voice-seen,
     * senderName is the fixed string "self", and id, serverId and remark stay null.
     */
    public static MessageInfo buildTextMessageInfo(String uuid, long userId, long conversationId, String message) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setIsSend(true);
        messageInfo.setIsSeen(1);
        messageInfo.setUuid(uuid);
        messageInfo.setType(MessageType.TYPE_TEXT);
        messageInfo.setLocalId(userId);
        messageInfo.setSenderId(userId);
        messageInfo.setSenderName("self");
        messageInfo.setConversationId(conversationId);
        messageInfo.setMessage(message);
        messageInfo.setTimestamp(System.currentTimeMillis());
        messageInfo.setSendState(SendState.STATE_SENDING);
        messageInfo.setVoiceIsSeen(1);
        return messageInfo;
    }

    /**
     * Works like the text builder but takes the type and remark. No MessageFile is attached here;
     * file stays null until setFile.
     */
    public static MessageInfo buildFileMessageInfo(String uuid, MessageType type, long userId,
            long conversationId, String message, String remark) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setIsSend(true);
        messageInfo.setIsSeen(1);
        messageInfo.setUuid(uuid);
        messageInfo.setType(type);
        messageInfo.setLocalId(userId);
        messageInfo.setSenderId(userId);
        messageInfo.setConversationId(conversationId);
        messageInfo.setSenderName("self");
        messageInfo.setMessage(message);
        messageInfo.setTimestamp(System.currentTimeMillis());
        messageInfo.setSendState(SendState.STATE_SENDING);
        messageInfo.setRemark(remark);
        messageInfo.setVoiceIsSeen(1);
        return messageInfo;
    }

    /**
     * Used by CREATOR to restore a message from a Parcel.
     */
    protected MessageInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel in) {
            return new MessageInfo(in);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    /**
     * The Long and Integer fields id, localId, senderId, conversationId, timestamp, isSeen and
     * voiceIsSeen, plus type and sendState, are unboxed or dereferenced here, so a null in any of
     * them throws. serverId and file may be null; showMessage is not written at all.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.uuid);
        dest.writeLong(this.localId);
        dest.writeLong(this.senderId);
        dest.writeString(this.senderName);
        dest.writeLong(this.conversationId);
        // isSend is encoded as 1 or -1 and read back as true only for 1.
        dest.writeInt(this.isSend ? 1 : -1);
        // type and sendState travel by their ids, not ordinals. On reading, an unknown type id
        // becomes TYPE_OTHER, while an unknown sendState id becomes null.
        dest.writeInt(this.type.getId());
        dest.writeString(this.message);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.isSeen);
        dest.writeInt(this.voiceIsSeen);
        dest.writeInt(this.sendState.getId());
        dest.writeString(this.remark);
        // writeValue tags the kind of value, so a null serverId survives the trip; the nested file
        // goes through MessageFile's own writeToParcel.
        dest.writeValue(this.serverId);
        dest.writeParcelable(this.file, flags);
    }

    /**
     * Mirrors writeToParcel field for field; showMessage is null after reading.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.uuid = in.readString();
        this.localId = in.readLong();
        this.senderId = in.readLong();
        this.senderName = in.readString();
        this.conversationId = in.readLong();
        this.isSend = in.readInt() == 1;
        this.type = MessageType.convert(in.readInt());
        this.message = in.readString();
        this.timestamp = in.readLong();
        this.isSeen = in.readInt();
        this.voiceIsSeen = in.readInt();
        this.sendState = SendState.convert(in.readInt());
        this.remark = in.readString();
        // The class loaders let readValue resolve Long and readParcelable find MessageFile's
        // CREATOR.
        this.serverId = (Long) in.readValue(Long.class.getClassLoader());
        this.file = in.readParcelable(MessageFile.class.getClassLoader());
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getLocalId() {
        return this.localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getSenderId() {
        return this.senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Long getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public boolean getIsSend() {
        return this.isSend;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }

    public MessageType getType() {
        return this.type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getIsSeen() {
        return this.isSeen;
    }

    public void setIsSeen(Integer isSeen) {
        this.isSeen = isSeen;
    }

    public Integer getVoiceIsSeen() {
        return this.voiceIsSeen;
    }

    public void setVoiceIsSeen(Integer voiceIsSeen) {
        this.voiceIsSeen = voiceIsSeen;
    }

    public SendState getSendState() {
        return this.sendState;
    }

    public void setSendState(SendState sendState) {
        this.sendState = sendState;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public MessageFile getFile() {
        return file;
    }

    public void setFile(MessageFile file) {
        this.file = file;
    }

    /**
     * Display text kept in memory only; it is neither parceled nor set by any constructor.
     */
    public CharSequence getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(CharSequence showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * Leaves out serverId, file and showMessage.
     */
    @Override
    public String toString() {
        return "MessageInfo{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", localId=" + localId +
                ", senderId=" + senderId +
                ", senderName='" + senderName + '\'' +
                ", conversationId=" + conversationId +
                ", isSend=" + isSend +
                ", type=" + type +
                ", message='" + message + '\'' +
                ", timestamp=" + timestamp +
                ", isSeen=" + isSeen +
                ", voiceIsSeen=" + voiceIsSeen +
                ", sendState=" + sendState +
                ", remark='" + remark + '\'' +
                '}';
    }
}
