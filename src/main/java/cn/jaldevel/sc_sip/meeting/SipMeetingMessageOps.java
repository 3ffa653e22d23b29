/*
 * Decodes the op text of meeting messages into enum constants through a string-to-constant table,
 * and valueGetKey turns a constant back into its table string.
 */
package cn.jaldevel.sc_sip.meeting;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum SipMeetingMessageOps {
    REQUEST, RESPONSE, NOTIFY, FOWARD;

    static final Map<String, SipMeetingMessageOps> dataMap = new HashMap<String, SipMeetingMessageOps>(
            values().length);

    static {
        dataMap.put(MeetingMessage.OP_REQUEST, REQUEST);
        // Because OP_RESPONSE is "notify", that text maps to NOTIFY, and RESPONSE comes only from
        // the literal "response".
        dataMap.put("response", RESPONSE);
        dataMap.put(MeetingMessage.OP_RESPONSE, NOTIFY);
        dataMap.put("foward", FOWARD);
    }

    public static SipMeetingMessageOps fromData(String data) {
        // Returns null for any string not in the table, including null.
        return dataMap.get(data);
    }

    /**
     * Expects a constant name rather than wire text, so "NOTIFY" works and "notify" throws
     * IllegalArgumentException.
     */
    public static SipMeetingMessageOps fromName(String name) {
        return TextUtils.isEmpty(name) ? null : valueOf(name);
    }

    public static String valueGetKey(SipMeetingMessageOps value){
        // Scans the whole table, so NOTIFY gives "notify", and null or a value with no entry gives
        // an empty string.
        Set<Map.Entry<String, SipMeetingMessageOps>> set = dataMap.entrySet();
        String key = "";
        for (Map.Entry<String, SipMeetingMessageOps> entry : set) {
            if (entry.getValue().equals(value)) {
                key = entry.getKey();
            }
        }
        return key;
    }
}
