/*
 * Registration event holding a result code, a reason text and an expiration value. It is parceled
 * as int, string, int, and the Parcel constructor and CREATOR read it back in that order.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

public class SipRegEvent extends AbsEventArgs {

    @SuppressWarnings("unused")
    private static final String TAG = "cn.jaldevel.sip.SipRegistrationEventArgs";

    public static final String ACTION_REGISTRATION_EVENT = "cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";
    public static final String ACTION_SIP_ACCOUNT_CHANGE = "cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_SIP_ACCOUNT_CHANGE";
    public static final String EXTRA_ARGS = "EXTRA_SipEventArgsREG_ARGS";

    public int code;
    public String reason;
    public int expiration;
    /**
     * Not written to the Parcel, so an instance rebuilt from a Parcel has it false.
     */
    public boolean changeCallId;

    public SipRegEvent(int code, String reason, int expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        this.code = in.readInt();
        // reason may be null, because Parcel strings carry null through writeString and
        // readString.
        this.reason = in.readString();
        this.expiration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.reason);
        dest.writeInt(this.expiration);
    }

    public SipRegEvent(Parcel in) {
        super();
        this.readFromParcel(in);
    }

    public static final Parcelable.Creator<SipRegEvent> CREATOR = new Parcelable.Creator<SipRegEvent>() {
        public SipRegEvent createFromParcel(Parcel in) {
            return new SipRegEvent(in);
        }

        public SipRegEvent[] newArray(int size) {
            return new SipRegEvent[size];
        }

    };

}
