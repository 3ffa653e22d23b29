/*
 * Carries one invite event as a session id, an event type and an int state stored in ringing, and
 * flattens them into a Parcel. The Parcel constructor and CREATOR rebuild an instance by reading
 * the three values back in the order writeToParcel writes them.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;
import cn.jaldevel.sc_sip.SipInviteEventTypes;

public class SipInviteEvent extends AbsEventArgs {
    @SuppressWarnings("unused")
    private static final String TAG = "cn.jaldevel.sip.SipInviteEventArgs";

    public static final String ACTION_INVITE_EVENT = "cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT";
    public static final String EXTRA_ARGS = "EXTRA_SipEventArgsINVITE_ARGS";
    public int sessionId;
    public SipInviteEventTypes eventType;
    /**
     * Set from the constructor's state argument.
     */
    public int ringing = 0;

    public SipInviteEvent(int sessionId, SipInviteEventTypes eventType, int state) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.ringing = state;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // The reads must follow the write order sessionId, eventType, ringing. Reading them in a
        // different order would assign later values to the wrong fields.
        this.sessionId = in.readInt();
        // eventType is rebuilt with valueOf on the written string, so a string that is not a
        // constant name throws IllegalArgumentException.
        this.eventType = SipInviteEventTypes.valueOf(in.readString());
        this.ringing = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.sessionId);
        // eventType must be non-null here, because toString is called on it.
        dest.writeString(this.eventType.toString());
        dest.writeInt(this.ringing);
    }

    public SipInviteEvent(Parcel in) {
        super();
        this.readFromParcel(in);
    }

    public static final Parcelable.Creator<SipInviteEvent> CREATOR = new Parcelable.Creator<SipInviteEvent>() {
        public SipInviteEvent createFromParcel(Parcel in) {
            return new SipInviteEvent(in);
        }

        public SipInviteEvent[] newArray(int size) {
            return new SipInviteEvent[size];
        }

    };
}
