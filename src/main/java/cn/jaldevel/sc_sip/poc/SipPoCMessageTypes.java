/*
 * Parses the type field of a PoC message into four constants. fromData maps wire strings such as
 * "group_state" and gives null for any other string. fromName restores a constant from its Java
 * name, as used when parcelling.
 */
package cn.jaldevel.sc_sip.poc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipPoCMessageTypes
{
    PTT, Group, GroupState, MemberState;
    static final Map<String, SipPoCMessageTypes> dataMap = new HashMap<>(values().length);

    static {
        dataMap.put("ptt", PTT);
        dataMap.put("group", Group);
        dataMap.put("group_state", GroupState);
        dataMap.put("member_state", MemberState);
    }

    public static SipPoCMessageTypes fromData(String data) {
        return dataMap.get(data);
    }

    public static SipPoCMessageTypes fromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return valueOf(name);
    }

}
