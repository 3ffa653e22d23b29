/*
 * Maps meeting-message wire strings such as "join_meet" to enum constants and back. dataMap is
 * filled once in the static block, after every constant exists, and fromData and valueGetKey both
 * read it. fromName instead goes by the constant's own Java name. Each of the 27 constants has
 * exactly one wire string.
 */
package cn.jaldevel.sc_sip.meeting;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum SipMeetingMessageTypes
{
    JoinMeet,     LeaveMeet,
    VSRC,
    Audience,
    SPEAK,
    Lock,
    UnLock,
    AllAudience,
    AllSpeak,
    AvFollow,
    NoFollow,
    MeetingState,
    MemberState,

    LookVideo,
    CancelVideo,
    PrivateTalk,//单独通话
    MeetTalk,   //会议通话
    Call2Meet,
    QueryMeetingState,
    newCallIn,
    CloseWebcam, OpenWebcam,
    ConTel, AddVideo,
    CloseVideo,
    CloseSbcVideo, //视频资源上线下线通知
    MemberVolume,
    ;
    /**
     * Sized to the constant count. The keys are the wire strings, which differ from the constant
     * names, so "speaking" maps to SPEAK.
     */
    static final Map<String, SipMeetingMessageTypes> dataMap = new HashMap<>(values().length);

    static {

        dataMap.put("join_meet",               JoinMeet);
        dataMap.put("leave_meet",              LeaveMeet);
        dataMap.put("v_src",                   VSRC);
        dataMap.put("av_follow",              AvFollow);
        dataMap.put("no_follow",             NoFollow);
        dataMap.put("meet_lock",           Lock);
        dataMap.put("meet_unlock",         UnLock);
        dataMap.put("all_audience",        AllAudience);
        dataMap.put("all_speak",        AllSpeak);
        dataMap.put("audience",            Audience);
        dataMap.put("speaking",           SPEAK);

        dataMap.put("look_video",         LookVideo);
        dataMap.put("cancel_video",        CancelVideo);
        dataMap.put("meeting_state",      MeetingState);
        dataMap.put("member_state",       MemberState);

        dataMap.put("private_talk",      PrivateTalk);
        dataMap.put("meet_talk",         MeetTalk);
        dataMap.put("call2meet",         Call2Meet);
        dataMap.put("query_meeting_state",         QueryMeetingState);
        dataMap.put("new_callin",      newCallIn);
        dataMap.put("close_webcam",               CloseWebcam);
        dataMap.put("open_webcam",         OpenWebcam);
        dataMap.put("con_tel", ConTel);
        dataMap.put("add_video", AddVideo);
        dataMap.put("close_video",        CloseVideo);
        dataMap.put("close_sbc_video",        CloseSbcVideo);
        dataMap.put("member_volume",        MemberVolume);

    }

    /**
     * An unknown or null string gives null rather than an exception, so callers must check the
     * result.
     */
    public static SipMeetingMessageTypes fromData(String data) {
        return dataMap.get(data);
    }

    /**
     * An empty or null name gives null. Any other name must match a constant exactly, case
     * included, or valueOf throws IllegalArgumentException; "SPEAK" works here but "speaking"
     * fails.
     */
    public static SipMeetingMessageTypes fromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return valueOf(name);
    }
    /**
     * Reverse lookup by scanning every entry. Each constant has one key, so the last match is the
     * only match; SPEAK gives "speaking". A null value matches nothing and returns the empty
     * string.
     */
    public static String valueGetKey(SipMeetingMessageTypes value)
    {
        Set<Map.Entry<String, SipMeetingMessageTypes>> m = dataMap.entrySet();
        String key = "";
        for(Map.Entry<String,SipMeetingMessageTypes> entry:m){
            if(entry.getValue().equals(value))
                key = entry.getKey();
        }
        return key;
    }

}
