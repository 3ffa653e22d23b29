/*
 * Holds one PoC signalling message: the op and type strings plus the whole JSON body they came
 * from, and carries it across Android Parcels. Only the JSONObject constructor copies op and type
 * out of the body; after that the setters change them independently of it. The has and opt methods
 * read straight from the stored body.
 */
package cn.jaldevel.sc_sip.poc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoCMessage implements Parcelable {
    /**
     * Declared content type and charset values; the wire field names and the allowed op and type
     * values follow.
     */
    public static final String
            CONTENT_TYPE = "application/xml", CONTENT_CHARSET = "UTF-8";
    public static final String
            FIELD_OP = "op",
            FIELD_TYPE = "type",
            OP_REQUEST = "request",
            OP_RESPONSE = "response",
            OP_FORWARD = "foward",
            OP_NOTIFY = "notify",
            TYPE_GROUP = "group",
            TYPE_PTT = "ptt",
            TYPE_GROUP_STATE = "group_state",
            TYPE_MEMBER_STATE = "member_state",
            TYPE_OPEN_AUDIO = "open_audio",
            TYPE_CLOSE_AUDIO = "close_audio",
            TYPE_RELEASE_PTT = "release_ptt",
            FIELD_GROUP = "group",
            FIELD_JOIN = "join",
            FIELD_LEAVE = "leave",
            FIELD_RESULT = "result",
            FIELD_CURRENT = "current",
            FIELD_MEMBER = "member",
            FIELD_MEMBERS = "members",
            FIELD_WAIT_LIST = "wait_list",
            FIELD_SPEAKER = "speaker",
            FIELD_STATE = "state",
            FIELD_AUDIO_TEL = "audio_tel",
            FIELD_TEL = "tel";

    /**
     * Values and key name for the scope field.
     */
    public static final String
            SCOPE_MEETING = "meeting",
            FIELD_SCOPE = "scope",
            SCOPE_VIDEO_MONITOR = "video_monitor";

    /**
     * Rebuilds instances through the Parcel constructor, so readFromParcel fixes the parcel order.
     */
    public static final Parcelable.Creator<PoCMessage> CREATOR = new Parcelable.Creator<PoCMessage>() {
        @Override
        public PoCMessage createFromParcel(Parcel source) {
            return new PoCMessage(source);
        }

        @Override
        public PoCMessage[] newArray(int size) {
            return new PoCMessage[size];
        }
    };

    private String op;
    private String type;
    /**
     * The body as received. The JSON constructor stores the caller's object itself, so later
     * changes to that object show here.
     */
    private JSONObject data;

    public PoCMessage() {
    }

    /**
     * Missing op or type keys become empty strings through optString, not null. The body itself
     * must be non-null.
     */
    public PoCMessage(JSONObject data) {
        this.op = data.optString(FIELD_OP);
        this.type = data.optString(FIELD_TYPE);
        this.data = data;
    }

    public PoCMessage(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Reads op, type and then the body text, in the same order writeToParcel writes them; a change
     * to one must be made to the other.
     */
    public void readFromParcel(Parcel src) {
        op = src.readString();
        type = src.readString();
        String str = src.readString();
        // A null body string leaves data null; a malformed one leaves data null and only logs. The
        // message is still built.
        try {
            if (str != null) {
                data = new JSONObject(str);
            }
        } catch (JSONException e) {
            Log.e(PoCMessage.class.getCanonicalName(), "readFromParcel:" + str);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(op);
        dest.writeString(type);
        // The body travels as JSON text, and null is written for a missing body so the reader can
        // tell the two cases apart.
        dest.writeString(data == null ? null : data.toString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special flags are needed.
        return 0;
    }

    @Override
    public String toString() {
        // Shows only the body; op and type changed through the setters are not included.
        return data == null ? "<null>" : data.toString();
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * These delegates need a body. After the no-arg constructor, or a parcel that carried none,
     * data is null and each call throws NullPointerException. Missing keys give org.json defaults;
     * optString("tel") returns an empty string.
     */
    public boolean has(String key) {
        return data.has(key);
    }

    public Object opt(String key) {
        return data.opt(key);
    }

    public boolean optBoolean(String key) {
        return data.optBoolean(key);
    }

    public double optDouble(String key, double fallback) {
        return data.optDouble(key, fallback);
    }

    public int optInt(String key, int fallback) {
        return data.optInt(key, fallback);
    }

    public long optLong(String key, long fallback) {
        return data.optLong(key, fallback);
    }

    public String optString(String key) {
        return data.optString(key);
    }

    public String optString(String key, String fallback) {
        return data.optString(key, fallback);
    }

    public JSONArray optJSONArray(String key) {
        return data.optJSONArray(key);
    }

    public JSONObject optJSONObject(String key) {
        return data.optJSONObject(key);
    }
}
