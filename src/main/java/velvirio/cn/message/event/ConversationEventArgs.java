/*
 * Carries one conversation id as a Parcelable payload for the conversation change, delete and
 * clean broadcasts, with the action names and the extra key as constants. The parcel holds a
 * single long. writeToParcel writes it, and the Parcel constructor, which CREATOR calls, reads it
 * back through readFromParcel.
 */
package velvirio.cn.message.event;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversationEventArgs implements Parcelable {

    /**
     * Prefix for the action strings, so each action is this class's canonical name followed by a
     * suffix.
     */
    private static final String TAG = ConversationEventArgs.class.getCanonicalName();

    /**
     * 会话有变化
     */
    public static final String ACTION_CONVERSATION_CHANGE = TAG
            + ".ACTION_CONVERSATION_CHANGE";

    /**
     * 删除会话
     */
    public static final String ACTION_CONVERSATION_DELETE = TAG
            + ".ACTION_CONVERSATION_DELETE";

    /**
     * 清除会话
     */
    public static final String ACTION_CONVERSATION_CLEAN = TAG
            + ".ACTION_CONVERSATION_CLEAN";

    /**
     * Intent publish extra数据key
     */
    public static final String EXTRA_ARGS = "EXTRA_ARGS";

    /**
     * Defaults to 0 and is the only field written to the parcel.
     */
    private long conversationId = 0;

    public ConversationEventArgs(long conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Used by CREATOR; the field comes straight from the parcel, so the read order must match
     * writeToParcel.
     */
    protected ConversationEventArgs(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 将当前da数据写到relay中，收到android 跨进程
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {

        dest.writeLong(conversationId);
    }

    /**
     * 从relay中读取事件数据
     *
     * @param in
     */
    protected void readFromParcel(Parcel in) {
        conversationId = in.readLong();
    }

    public static final Creator<ConversationEventArgs> CREATOR = new Creator<ConversationEventArgs>() {

        @Override
        public ConversationEventArgs createFromParcel(Parcel in) {
            return new ConversationEventArgs(in);
        }

        @Override
        public ConversationEventArgs[] newArray(int size) {
            return new ConversationEventArgs[size];
        }

    };

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
