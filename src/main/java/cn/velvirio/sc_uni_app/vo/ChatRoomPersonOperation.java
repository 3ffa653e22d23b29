/*
 * Parcelable holder of one person's state in a chat conversation: id, conversation id, whether
 * audio input is open, and the last read message id. writeToParcel and readFromParcel must keep
 * the same field order: id, conversation id, audio flag as a byte, then last read id. CREATOR
 * rebuilds instances through the protected Parcel constructor, which calls readFromParcel.
 */
package cn.velvirio.sc_uni_app.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRoomPersonOperation implements Parcelable{

    private Long conversationId = 0L;
    private Long id;
    private boolean isOpenAudioInput = false;
    private Long lastReadMessageId  = 0L;

    public ChatRoomPersonOperation() {
    }

    public ChatRoomPersonOperation(Long id, Long conversationId,
                                   boolean isOpenAudioInput, Long lastReadMessageId) {
        this.id = id;
        this.conversationId = conversationId;
        this.isOpenAudioInput = isOpenAudioInput;
        this.lastReadMessageId = lastReadMessageId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeLong unboxes each Long, so a null field throws NullPointerException. The no-arg
        // constructor leaves id null while the other two Longs start at 0, so id must be set
        // before parceling.
        parcel.writeLong(id);
        parcel.writeLong(conversationId);
        // The flag is written as one byte, 1 or 0, and read back as true for any nonzero byte.
        parcel.writeByte((byte) (isOpenAudioInput ? 1 : 0));

        parcel.writeLong(lastReadMessageId);
    }

    protected void readFromParcel(Parcel parcel) {
        id = parcel.readLong();
        conversationId = parcel.readLong();
        isOpenAudioInput = parcel.readByte() != 0;
        lastReadMessageId = parcel.readLong();
    }

    protected ChatRoomPersonOperation(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator<ChatRoomPersonOperation> CREATOR = new Creator<ChatRoomPersonOperation>() {

        @Override
        public ChatRoomPersonOperation createFromParcel(Parcel parcel) {
            return new ChatRoomPersonOperation(parcel);
        }

        @Override
        public ChatRoomPersonOperation[] newArray(int size) {
            return new ChatRoomPersonOperation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public boolean getIsOpenAudioInput() {
        return isOpenAudioInput;
    }

    public void setIsOpenAudioInput(boolean openAudioInput) {
        isOpenAudioInput = openAudioInput;
    }

    public Long getLastReadMessageId() {
        return lastReadMessageId;
    }

    public void setLastReadMessageId(Long lastReadMessageId) {
        this.lastReadMessageId = lastReadMessageId;
    }

}
