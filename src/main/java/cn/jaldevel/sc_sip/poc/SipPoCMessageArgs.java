/*
 * Wraps a received PoCMessage as event arguments, parsing its op and type strings into enums at
 * construction and keeping an optional session id. It is parcelled as session id, op name and type
 * name, followed by the message's own fields, and read back in that order.
 */
package cn.jaldevel.sc_sip.poc;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

public class SipPoCMessageArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SipPoCMessageArgs";

    public static final String ACTION_POC_EVENT = "cn.jaldevel.sip.SipPoCMessageArgs.ACTION_POC_EVENT";
    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

    private long sessionId;
    private SipPoCMessageOps op;
    private SipPoCMessageTypes type;
    private PoCMessage message;

    /**
     * Op and type are looked up by wire string. A value with no enum constant, such as a "foward"
     * op or an "open_audio" type, leaves the field null.
     */
    public SipPoCMessageArgs(long sessionId, PoCMessage message) {
        this.sessionId = sessionId;
        this.op = SipPoCMessageOps.fromData(message.getOp());
        this.type = SipPoCMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipPoCMessageArgs(PoCMessage message) {
        // -1 stands for no session id.
        this.sessionId = -1;
        this.op = SipPoCMessageOps.fromData(message.getOp());
        this.type = SipPoCMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipPoCMessageArgs(Parcel source) {
        super(source);
    }

    public long getSessionId() {
        return sessionId;
    }

    public SipPoCMessageOps getOp() {
        return op;
    }

    public SipPoCMessageTypes getType() {
        return type;
    }

    public PoCMessage getMessage() {
        return message;
    }

    @Override
    protected void readFromParcel(Parcel src) {
        // The enums come back by constant name through fromName, matching writeToParcel, and the
        // message then reads its remaining fields itself.
        sessionId = src.readLong();
        op = SipPoCMessageOps.fromName(src.readString());
        type = SipPoCMessageTypes.fromName(src.readString());
        message = new PoCMessage(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        // Writes name(), not the wire string, so a null enum round-trips as null through fromName.
        dest.writeString(op == null ? null : op.name());
        dest.writeString(type == null ? null : type.name());
        if (message != null) {
            message.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<SipPoCMessageArgs> CREATOR = new Parcelable.Creator<SipPoCMessageArgs>() {
        @Override
        public SipPoCMessageArgs createFromParcel(Parcel source) {
            return new SipPoCMessageArgs(source);
        }

        @Override
        public SipPoCMessageArgs[] newArray(int size) {
            return new SipPoCMessageArgs[size];
        }
    };
}
