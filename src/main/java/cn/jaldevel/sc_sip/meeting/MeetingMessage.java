/*
 * Wraps one JSON meeting-control message. The constructor copies op and type out of the JSON
 * object, and the whole object is kept so the has and opt delegates can look up fields. The
 * message crosses components as a Parcel of three strings: op, type and the JSON text.
 * writeToParcel writes them in that order, and readFromParcel reads them back the same way. The
 * constants name the JSON keys and the values used for op, type and member state.
 */
package cn.jaldevel.sc_sip.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingMessage implements Parcelable {


    public static final String CONTENT_TYPE = "application/xml";
    public static final String CONTENT_CHARSET = "UTF-8";


    /**
     * FIELD_ constants are JSON keys, and OP_ and TYPE_ constants are values of the op and type
     * keys.
     */
    public static final String FIELD_OP = "op";
    public static final String OP_REQUEST = "request";
    /**
     * OP_RESPONSE holds "notify", which SipMeetingMessageOps maps to NOTIFY.
     */
    public static final String OP_RESPONSE = "notify";
    public static final String FIELD_PROTOCOL = "protocol";
    public static final String FIELD_SCOPE = "scope";
    public static final String VALUE_FIELD_SCOPE = "meeting";
    public static final String FIELD_TYPE = "type";
    public static final String TYPE_JOIN = "join";
    public static final String TYPE_LEAVE = "leave";
    public static final String TYPE_KICK_OUT = "remove";
    public static final String TYPE_CAN_TALKING = "speak";
    public static final String TYPE_ALL_CAN_TALKING = "all_speak";
    public static final String TYPE_NO_TALKING = "audience";
    public static final String TYPE_ALL_NO_TALKING = "all_audience";
    public static final String TYPE_NO_FOLLOW = "no_follow";
    public static final String TYPE_AV_FOLLOW = "av_follow";
    public static final String TYPE_LOCK = "lock";
    public static final String TYPE_LOCK_VIDEO = "lock_video";
    public static final String TYPE_UNLOCK = "unlock";
    public static final String TYPE_MEETING_STATE = "meeting_state";
    public static final String TYPE_MEMBER_STATE = "member_state";
    public static final String TYPE_INVITE = "join_meeting";
    public static final String FIELD_CENTERID = "centerId";
    public static final String FIELD_CMD = "cmd";
    public static final String FIELD_TEL = "tel";
    public static final String FIELD_RESULT = "result";
    public static final String FIELD_REASON = "reason";
    public static final String FIELD_MEMBER_TYPE = "member_type";
    public static final String FIELD_VSOURCE = "v_src";
    public static final String FIELD_VIDEO_IP = "video_ip";
    public static final String FIELD_VIDEO_PORT = "video_port";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_HOST = "chairman";
    public static final String FIELD_MEMBER_LIST = "members";
    public static final String FIELD_ALL_MEMBER_LIST = "all_members";
    public static final String FIELD_MEMBER = "member";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_JOIN = "join";
    public static final String FIELD_LEAVE = "leave";
    public static final String FIELD_LOCKED = "locked";
    public static final String FIELD_FOLLOW = "av_follow";
    public static final String FIELD_ALLAUDIENCE = "all_audience";
    public static final String FIELD_LOOKVIDEO = "look_video";
    public static final String FIELD_VOLLEVEL = "vol_level";
    public static final String FIELD_CALL_ID = "drainage_id";
    public static final String FIELD_CALLED = "conTel";
    public static final String FIELD_CALLER = "handleTel";
    /**
     * op and type are copies taken from data at construction. setData does not refresh them, and
     * setOp or setType do not change data.
     */
    private String op;
    private String type;
    private JSONObject data;

    /**
     * Leaves op, type and data null, so data must be set before any accessor that reads it.
     */
    public MeetingMessage() {
    }

    public MeetingMessage(JSONObject data) {
        // optString returns an empty string when op or type is missing, so neither is null here.
        // The data argument itself must be non-null.
        this.op = data.optString(FIELD_OP);
        this.type = data.optString(FIELD_TYPE);
        this.data = data;
    }

    public MeetingMessage(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Reads op, type and the JSON text as three consecutive strings, the layout that writeToParcel
     * produces. SipMeetingMessageArgs relies on this layout to read a nested message from its own
     * Parcel.
     */
    public void readFromParcel(Parcel dest) {
        this.op = dest.readString();
        this.type = dest.readString();
        String jsonData = dest.readString();
        // writeToParcel writes null when there is no data
        if (jsonData == null) {
            return;
        }
        // Text that does not parse as a JSON object leaves data null, just as a missing body does.
        try {
            this.data = new JSONObject(jsonData);
        } catch (JSONException e) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.op);
        dest.writeString(this.type);
        // A missing body is written as a null string, so readFromParcel can detect it and keep
        // data null.
        dest.writeString(this.data == null ? null : this.data.toString());
    }

    public static final Creator<MeetingMessage> CREATOR = new Creator<MeetingMessage>() {
        @Override
        public MeetingMessage createFromParcel(Parcel parcel) {
            return new MeetingMessage(parcel);
        }

        @Override
        public MeetingMessage[] newArray(int i) {
            return new MeetingMessage[i];
        }
    };


    @Override
    public String toString() {
        // Prints only the JSON body, not op or type, and "<null>" when there is no body.
        return null == data ? "<null>" : data.toString();
    }


    public String getOp() {
        return this.op;
    }

    public void setOp(String op) {
        this.op = op;
    }


    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public JSONObject getData() {
        return this.data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }


    /**
     * This and each delegate below forward to data with org.json semantics, so they throw
     * NullPointerException while data is null.
     */
    public boolean has(String name) {
        return this.data.has(name);
    }

    public Object opt(String name) {
        return this.data.opt(name);
    }

    /**
     * Returns false when the key is missing or its value cannot be read as a boolean.
     */
    public boolean optBoolean(String name) {
        return this.data.optBoolean(name);
    }

    public double optDouble(String name, double defaultValue) {
        return this.data.optDouble(name, defaultValue);
    }

    public int optInt(String name, int defaultValue) {
        return this.data.optInt(name, defaultValue);
    }

    public long optLong(String name, long defaultValue) {
        return this.data.optLong(name, defaultValue);
    }


    /**
     * Returns an empty string for a missing key; the two-argument form supplies another default.
     */
    public String optString(String name) {
        return this.data.optString(name);
    }

    public String optString(String name, String defaultValue) {
        return this.data.optString(name, defaultValue);
    }

    /**
     * Returns null when the key is absent or its value is not an array.
     */
    public JSONArray optJSONArray(String name) {
        return this.data.optJSONArray(name);
    }

    /**
     * Returns null when the key is absent or its value is not an object.
     */
    public JSONObject optJSONObject(String name) {
        return this.data.optJSONObject(name);
    }

}
