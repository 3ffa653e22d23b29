/*
 * Event that carries only a session id, parceled as one int. The Parcel constructor and CREATOR
 * rebuild it from that int.
 */
package cn.jaldevel.sc_sip.event;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;

public class SipMediaEvent extends AbsEventArgs {

    @SuppressWarnings("unused")
    private static final String TAG = "cn.jaldevel.sip.SipMediaEventArgs";

    public static final String ACTION_MEDIA_EVENT = "cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT";
    public static final String EXTRA_ARGS = "EXTRA_SipEventArgsMEDIA_ARGS    ";
    public int sessionId;

    public SipMediaEvent(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        this.sessionId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This single int is all that readFromParcel reads back, so any new field must be added to
        // both methods at the same position.
        dest.writeInt(this.sessionId);
    }

    public SipMediaEvent(Parcel in) {
        super();
        this.readFromParcel(in);
    }

    public static final Parcelable.Creator<SipMediaEvent> CREATOR = new Parcelable.Creator<SipMediaEvent>() {
        public SipMediaEvent createFromParcel(Parcel in) {
            return new SipMediaEvent(in);
        }

        public SipMediaEvent[] newArray(int size) {
            return new SipMediaEvent[size];
        }

    };

}
