/*
 * Notice posted in a conversation, kept as a mutable bean that Android components can pass to each
 * other as a Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, and CREATOR rebuilds instances from that stream. Read state is kept as a
 * comma-separated string of account ids, which isRead scans.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 会话公告
 */
public class Notice implements Parcelable {

    private long id;
    // 会话id
    private long conversationId;
    private String title;
    private String content;
    // 发布者账号id
    private long creatorId;
    private String creatorName;
    // 已读次数
    private int readTimes;
    // 已读账号id，逗号分隔
    private String readIds;
    // 创建时间（毫秒）
    private long createTime;

    public Notice() {
    }

    /**
     * Sets every field directly; readIds is stored as given, so the caller must keep it in the
     * comma-separated form that isRead expects.
     */
    public Notice(long id, long conversationId, String title, String content, long creatorId,
            String creatorName, int readTimes, String readIds, long createTime) {
        this.id = id;
        this.conversationId = conversationId;
        this.title = title;
        this.content = content;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.readTimes = readTimes;
        this.readIds = readIds;
        this.createTime = createTime;
    }

    /**
     * Field order here must match writeToParcel exactly: Parcel values carry no names, so adding,
     * removing or reordering a field in only one of the two methods shifts every later read.
     */
    protected Notice(Parcel in) {
        id = in.readLong();
        conversationId = in.readLong();
        title = in.readString();
        content = in.readString();
        creatorId = in.readLong();
        creatorName = in.readString();
        readTimes = in.readInt();
        readIds = in.readString();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(conversationId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(creatorId);
        dest.writeString(creatorName);
        dest.writeInt(readTimes);
        dest.writeString(readIds);
        dest.writeLong(createTime);
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild a Notice from a Parcel and to allocate
     * typed arrays.
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    /**
     * 该账号是否已读
     */
    public boolean isRead(long accountId) {
        // Null or empty readIds means nobody has read the notice.
        if (TextUtils.isEmpty(readIds)) {
            return false;
        }
        // Entries are trimmed and compared as text, so readIds "3, 17,25" with accountId 17
        // matches on the second entry, while an entry with leading zeros such as "017" would not
        // match.
        for (String id : readIds.split(",")) {
            if (id.trim().equals(String.valueOf(accountId))) {
                return true;
            }
        }
        return false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public int getReadTimes() {
        return readTimes;
    }

    public void setReadTimes(int readTimes) {
        this.readTimes = readTimes;
    }

    public String getReadIds() {
        return readIds;
    }

    public void setReadIds(String readIds) {
        this.readIds = readIds;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
