/*
 * Carries a map from notice id to conversation id as a Parcelable for the notice change broadcast.
 * The parcel holds the entry count, followed by one key and value pair of longs per entry.
 * readFromParcel, reached through CREATOR, rebuilds the map entry by entry.
 */
package velvirio.cn.message.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class NoticeEventArgs implements Parcelable {

    private static final String TAG = NoticeEventArgs.class.getCanonicalName();

    /**
     * 会话有变化
     */
    public static final String ACTION_NOTICE_CHANGE = TAG
            + ".ACTION_CONVERSATION_CHANGE";

    /**
     * Intent publish extra数据key
     */
    public static final String EXTRA_ARGS = "EXTRA_ARGS";

    /**
     * The Map constructor copies entries into this map rather than keeping the caller's map, but
     * getNoticeConversationMap hands out this map itself.
     */
    private HashMap<Long,Long> noticeConversationMap = new HashMap<Long, Long>();

    public NoticeEventArgs(long noticeId,long conversationId) {
        noticeConversationMap.put(noticeId,conversationId);
    }

    protected NoticeEventArgs(Parcel in) {
        readFromParcel(in);
    }

    public NoticeEventArgs(Map<Long,Long> noticeConversationMap) {
        this.noticeConversationMap.putAll(noticeConversationMap);
    }

    /**
     * 将当前da数据写到relay中，收到android 跨进程
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // HashMap iteration order is unspecified, so entries may come back in another order; only
        // the pairs matter.
        dest.writeInt(noticeConversationMap.size());
        for (Map.Entry<Long,Long> entry : noticeConversationMap.entrySet()) {
            // Unboxing with longValue throws NullPointerException for a null key or value.
            dest.writeLong(entry.getKey().longValue());
            dest.writeLong(entry.getValue().longValue());
        }
    }

    /**
     * 从relay中读取事件数据
     *
     * @param in
     */
    protected void readFromParcel(Parcel in) {
        int count = in.readInt();
        for(int i = 0;i<count;i++){
            long noticeId = in.readLong();
            long conversationId = in.readLong();
            // A repeated notice id keeps the last conversation id read.
            noticeConversationMap.put(noticeId,conversationId);
        }

    }

    public static final Creator<NoticeEventArgs> CREATOR = new Creator<NoticeEventArgs>() {

        @Override
        public NoticeEventArgs createFromParcel(Parcel in) {
            return new NoticeEventArgs(in);
        }

        @Override
        public NoticeEventArgs[] newArray(int size) {
            return new NoticeEventArgs[size];
        }

    };

    public HashMap<Long,Long> getNoticeConversationMap() {
        return noticeConversationMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
