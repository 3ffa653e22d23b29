/*
 * Decodes a meeting member's state text into enum constants through a fixed table in which each
 * constant has exactly one key.
 */
package cn.jaldevel.sc_sip.meeting;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipMeetingMessageState {
    CallstRing, CallstFail, Speaking, Audience, Waiting, Leave, PrivateTalk, MeetTalk,SENDVIDEO,LOOKVIDEO;

    static final Map<String, SipMeetingMessageState> dataMap = new HashMap<String, SipMeetingMessageState>(
            values().length);

    static {
        dataMap.put("callst_ring", CallstRing);
        // Several keys reuse MeetingMessage constants: "audience", "leave" and "look_video".
        dataMap.put(MeetingMessage.TYPE_NO_TALKING, Audience);
        dataMap.put("callst_fail", CallstFail);
        dataMap.put("speaking", Speaking);
        dataMap.put("waiting", Waiting);
        dataMap.put(MeetingMessage.TYPE_LEAVE, Leave);
        dataMap.put("private_talk", PrivateTalk);
        dataMap.put("meet_talk", MeetTalk);
        dataMap.put("send_video", SENDVIDEO);
        dataMap.put(MeetingMessage.FIELD_LOOKVIDEO, LOOKVIDEO);
    }

    public static SipMeetingMessageState fromData(String data) {
        // Returns null for text not in the table, such as "Speaking" with a capital S.
        return dataMap.get(data);
    }

    public static SipMeetingMessageState fromName(String name) {
        // Takes the enum name, such as "Speaking", rather than the wire text, and returns null for
        // an empty or null name.
        return TextUtils.isEmpty(name) ? null : valueOf(name);
    }
}
