/*
 * Event wrapper that bundles a MeetingMessage, its decoded op and type enums, a session id and
 * optional invite-event and media types into one Parcelable. The message constructor decodes op
 * and type through the enums' fromData tables. The Parcel path writes the session id and enum
 * names first, then lets MeetingMessage append its own three strings, and readFromParcel consumes
 * them in the same sequence.
 */
package cn.jaldevel.sc_sip.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.AbsEventArgs;
import cn.jaldevel.sc_sip.SipInviteEventTypes;

import org.pjsip.pjsua2.SipMediaType;

public class SipMeetingMessageArgs extends AbsEventArgs {

    private static final String TAG = "cn.jaldevel.sip.SipMeetingMessageArgs";

    public static final String ACTION_MEETING_EVENT = "cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT";
    public static final String EXTRA_EMBEDDED = "EXTRA_SipEventArgs";

    /**
     * Set to -1 by the message constructor; only readFromParcel gives it another value.
     */
    private long sessionId;
    private SipMeetingMessageOps op;
    private SipMeetingMessageTypes type;
    private MeetingMessage message;
    /**
     * Event type and media type are written to the Parcel by enum name.
     */
    private SipInviteEventTypes mEventType;
    private SipMediaType mMediaType;

    public SipMeetingMessageArgs(MeetingMessage message) {
        // -1 is the value every message-built instance carries, since no setter exists.
        this.sessionId = -1;
        // An op string missing from the table gives null.
        this.op = SipMeetingMessageOps.fromData(message.getOp());
        this.type = SipMeetingMessageTypes.fromData(message.getType());
        this.message = message;
    }

    public SipInviteEventTypes getEventType() {
        return mEventType;
    }

    public void setEventType(SipInviteEventTypes mEventType) {
        this.mEventType = mEventType;
    }

    public SipMediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(SipMediaType mediaType) {
        this.mMediaType = mediaType;
    }

    public SipMeetingMessageArgs(Parcel parcel) {
        super(parcel);
    }

    public long getSessionId() {
        return sessionId;
    }


    public SipMeetingMessageOps getOp() {
        return op;
    }

    public SipMeetingMessageTypes getType() {
        return type;
    }


    public MeetingMessage getMessage() {
        return message;
    }



    @Override
    protected void readFromParcel(Parcel dest) {
        this.sessionId = dest.readLong();
        this.op = SipMeetingMessageOps.fromName(dest.readString());
        this.type = SipMeetingMessageTypes.fromName(dest.readString());
        String eventType = dest.readString();
        // A null name, which is written for an unset type, reads back as null instead of going
        // through valueOf.
        this.mEventType = eventType == null ? null : SipInviteEventTypes.valueOf(eventType);
        String mediaType = dest.readString();
        this.mMediaType = mediaType == null ? null : SipMediaType.valueOf(mediaType);
        // This read must come last, because MeetingMessage consumes the next three strings, which
        // writeToParcel appends after the two type names.
        this.message = new MeetingMessage(dest);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sessionId);
        // op is written by its enum name and read back with SipMeetingMessageOps.fromName, which
        // returns null for a null or empty name.
        dest.writeString(this.op == null ? null : this.op.name());
        dest.writeString(this.type == null ? null : this.type.name());
        dest.writeString(this.mEventType == null ? null : this.mEventType.name());
        dest.writeString(this.mMediaType == null ? null : this.mMediaType.name());
        if (this.message != null) {
            this.message.writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SipMeetingMessageArgs> CREATOR = new Creator<SipMeetingMessageArgs>() {
        @Override
        public SipMeetingMessageArgs createFromParcel(Parcel parcel) {
            return new SipMeetingMessageArgs(parcel);
        }

        @Override
        public SipMeetingMessageArgs[] newArray(int i) {
            return new SipMeetingMessageArgs[i];
        }
    };
}
