/*
 * Carries one server message together with its conversation details, and can be passed between
 * Android components as a Parcelable. writeToParcel writes all 15 fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. The nullable
 * Long fields go through writeValue and readValue so that null survives the trip. The send time is
 * kept as the raw string and is turned into a Date or epoch milliseconds only on request, through
 * MessageManager.
 */
package velvirio.cn.message.http.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import velvirio.cn.message.manager.MessageManager;

/**
 * 服务器消息（推送及分页查询）
 */
public class MessageBean implements Parcelable {

    // 消息在服务端id
    private long id;
    private long conversationId;
    // 发送者账号id
    private long sender;
    private String senderName;
    private int type;
    // 会话信息
    private int groupChat;
    private String name;
    /**
     * These three Longs are boxed so a missing value stays null, unlike the primitive ids above,
     * which default to 0.
     */
    private Long createId;
    private Long dispGroupId;
    private Long lastMsgId;
    // 文本内容，文件消息时为文件id
    private String content;
    private String fileName;
    // 文件大小，如 "1.5MB"
    private String fileSize;
    private String extra;
    private String sendTime;

    public MessageBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * without the other shifts every later field into the wrong member.
     */
    protected MessageBean(Parcel in) {
        id = in.readLong();
        conversationId = in.readLong();
        sender = in.readLong();
        senderName = in.readString();
        type = in.readInt();
        groupChat = in.readInt();
        name = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null Long comes back as
        // null instead of failing on unboxing.
        createId = (Long) in.readValue(Long.class.getClassLoader());
        dispGroupId = (Long) in.readValue(Long.class.getClassLoader());
        lastMsgId = (Long) in.readValue(Long.class.getClassLoader());
        content = in.readString();
        fileName = in.readString();
        fileSize = in.readString();
        extra = in.readString();
        sendTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(conversationId);
        dest.writeLong(sender);
        dest.writeString(senderName);
        dest.writeInt(type);
        dest.writeInt(groupChat);
        dest.writeString(name);
        dest.writeValue(createId);
        dest.writeValue(dispGroupId);
        dest.writeValue(lastMsgId);
        dest.writeString(content);
        dest.writeString(fileName);
        dest.writeString(fileSize);
        dest.writeString(extra);
        dest.writeString(sendTime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android rebuilds a MessageBean from a Parcel through this static CREATOR, which calls the
     * protected Parcel constructor.
     */
    public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
        @Override
        public MessageBean createFromParcel(Parcel in) {
            return new MessageBean(in);
        }

        @Override
        public MessageBean[] newArray(int size) {
            return new MessageBean[size];
        }
    };

    public long getId() {
        return id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getSender() {
        return sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getType() {
        return type;
    }

    public int getGroupChat() {
        return groupChat;
    }

    public String getName() {
        return name;
    }

    public Long getCreateId() {
        return createId;
    }

    public Long getDispGroupId() {
        return dispGroupId;
    }

    public Long getLastMsgId() {
        return lastMsgId;
    }

    public String getContent() {
        return content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getExtra() {
        return extra;
    }

    public String getSendTime() {
        return sendTime;
    }

    /**
     * 发送时间，无法解析时为null
     */
    public Date getSendTimeDate() {
        return MessageManager.parserTimeStr2Date(sendTime);
    }

    public long getSendTimeLong() {
        Date date = getSendTimeDate();
        // When getSendTimeDate returns null this gives 0; otherwise it gives milliseconds since
        // the Unix epoch.
        return date == null ? 0 : date.getTime();
    }

    @Override
    public String toString() {
        // Leaves out createId, dispGroupId, lastMsgId, fileSize and extra.
        return "MessageBean{" +
                "id=" + id +
                ", conversationId=" + conversationId +
                ", sender=" + sender +
                ", senderName='" + senderName + '\'' +
                ", type=" + type +
                ", groupChat=" + groupChat +
                ", name='" + name + '\'' +
                ", content='" + content + '\'' +
                ", fileName='" + fileName + '\'' +
                ", sendTime='" + sendTime + '\'' +
                '}';
    }
}
