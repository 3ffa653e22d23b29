/*
 * Links a conversation to an org id, with type holding one of the four TYPE constants and localId
 * as a further long. The object is passed between components as a Parcelable, written in the order
 * conversationId, type, orgId, localId.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConvrOrg implements Parcelable {
    /**
     * The values stored in type. The setter accepts any int, so callers must keep type within
     * these four values.
     */
    public static final int TYPE_ACCOUNT_MEM_ID = 0;
    public static final int TYPE_DISP_GROUP = 1;
    public static final int TYPE_MULTI = 2;
    public static final int TYPE_ACCOUNT_ACC_ID = 3;

    private long conversationId;
    private int type;
    private long orgId;
    private long localId;

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected ConvrOrg(Parcel in) {
        this.conversationId = in.readLong();
        this.type = in.readInt();
        this.orgId = in.readLong();
        this.localId = in.readLong();
    }

    public static final Creator<ConvrOrg> CREATOR = new Creator<ConvrOrg>() {
        @Override
        public ConvrOrg createFromParcel(Parcel in) {
            return new ConvrOrg(in);
        }

        @Override
        public ConvrOrg[] newArray(int size) {
            return new ConvrOrg[size];
        }
    };

    /**
     * Takes type as a raw int, expected to be one of the TYPE constants above.
     */
    public ConvrOrg(long conversationId, int type, long orgId, long localId) {
        this.conversationId = conversationId;
        this.type = type;
        this.orgId = orgId;
        this.localId = localId;
    }

    public ConvrOrg() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.conversationId);
        dest.writeInt(this.type);
        dest.writeLong(this.orgId);
        dest.writeLong(this.localId);
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }
}
