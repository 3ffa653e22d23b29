/*
 * Stores the per-conversation display settings, keyed by conversation id: priority, do-not-disturb
 * and whether member names are shown. The object is passed between components as a Parcelable.
 * Defaults are priority 0, do-not-disturb off and member names shown, so the no-argument
 * constructor yields those settings.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConversationState implements Parcelable {
    private long conversationId;
    private int priority = 0;
    private boolean doNotDisturb = false;
    private boolean showMemberName = true;

    public ConversationState() {

    }

    public ConversationState(long conversationId, int priority, boolean doNotDisturb, boolean showMemberName) {
        this.conversationId = conversationId;
        this.priority = priority;
        this.doNotDisturb = doNotDisturb;
        this.showMemberName = showMemberName;
    }

    /**
     * The read order must match writeToParcel. Any nonzero byte reads as true.
     */
    protected ConversationState(Parcel in) {
        this.conversationId = in.readLong();
        this.priority = in.readInt();
        this.doNotDisturb = in.readByte() != 0;
        this.showMemberName = in.readByte() != 0;
    }

    public static final Creator<ConversationState> CREATOR = new Creator<ConversationState>() {
        @Override
        public ConversationState createFromParcel(Parcel in) {
            return new ConversationState(in);
        }

        @Override
        public ConversationState[] newArray(int size) {
            return new ConversationState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.conversationId);
        dest.writeInt(this.priority);
        // Booleans are written as single bytes, 1 for true and 0 for false, since the parcel
        // format here stores them as bytes.
        dest.writeByte((byte) (this.doNotDisturb ? 1 : 0));
        dest.writeByte((byte) (this.showMemberName ? 1 : 0));
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getDoNotDisturb() {
        return doNotDisturb;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    public boolean getShowMemberName() {
        return showMemberName;
    }

    public void setShowMemberName(boolean showMemberName) {
        this.showMemberName = showMemberName;
    }
}
