/*
 * Holds one chat conversation, read from JSON by Gson, where @SerializedName maps the snake_case
 * keys, and passed between Android components as a Parcelable. readFromParcel and writeToParcel
 * must keep the same field order: id, groupChat, name, objectName, createId, lastMsgId, type,
 * content, sendTime, localId. The type travels as MessageType's id and is restored through
 * MessageType.convert. groupChat is an int flag read by isGroupChat, and isDispGroupChat narrows
 * it to groups that also carry a positive dispGroupId.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Conversation implements Parcelable {
    private Long id;
    @SerializedName("group_chat")
    private int groupChat;
    private String name;
    @SerializedName("creater_id")
    private Long createId;
    @SerializedName("disp_group_id")
    private Long dispGroupId;

    @SerializedName("object_name")
    private String objectName;

    @SerializedName("last_msg_id")
    private String lastMsgId;

    private MessageType type;
    private String content;
    @SerializedName("send_time")
    private String sendTime;

    /**
     * Stays -1 unless a constructor or setLocalId assigns it.
     */
    private long localId = -1;

    private ConversationState state;

    public Conversation() {
    }

    /**
     * Reads through readFromParcel, which holds the one copy of the read order that mirrors
     * writeToParcel.
     */
    protected Conversation(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * Full constructor that sets every field except objectName and state, so those two stay null.
     */
    public Conversation(Long id, int groupChat, String name, Long createId, Long dispGroupId, String lastMsgId, MessageType type, String content, String sendTime, long localId) {
        this.id = id;
        this.groupChat = groupChat;
        this.name = name;
        this.createId = createId;
        this.dispGroupId = dispGroupId;
        this.lastMsgId = lastMsgId;
        this.type = type;
        this.content = content;
        this.sendTime = sendTime;
        this.localId = localId;
    }

    protected void readFromParcel(Parcel in) {
        // id and createId are read as primitive longs, so after unparcelling these boxed fields
        // are never null.
        this.id = in.readLong();
        this.groupChat = in.readInt();
        this.name = in.readString();
        this.objectName = in.readString();
        this.createId = in.readLong();
        this.lastMsgId = in.readString();
        // The int written from type.getId() is mapped back to a constant here.
        this.type = MessageType.convert(in.readInt());
        this.content = in.readString();
        this.sendTime = in.readString();
        this.localId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes id and createId, and the type is written as its numeric id rather than
        // its ordinal.
        dest.writeLong(this.id);
        dest.writeInt(this.groupChat);
        dest.writeString(this.name);
        dest.writeString(this.objectName);
        dest.writeLong(this.createId);
        dest.writeString(this.lastMsgId);
        dest.writeInt(this.type.getId());
        dest.writeString(this.content);
        dest.writeString(this.sendTime);
        dest.writeLong(this.localId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isGroupChat() {
        // Only the value 1 counts as a group: groupChat 0 or 2 both give false.
        return groupChat == 1;
    }

    public boolean isDispGroupChat() {
        // For example, groupChat 1 with dispGroupId 7 gives true, while dispGroupId 0 or null
        // gives false.
        return isGroupChat() && dispGroupId != null && dispGroupId > 0;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(int groupChat) {
        this.groupChat = groupChat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Long getDispGroupId() {
        return dispGroupId;
    }

    public void setDispGroupId(Long dispGroupId) {
        this.dispGroupId = dispGroupId;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public ConversationState getState() {
        return state;
    }

    public void setState(ConversationState state) {
        this.state = state;
    }
}
