/*
 * Parses the op field of a PoC message. fromData takes the wire string and returns null when it is
 * unknown. fromName takes a constant name, returns null for an empty name and throws for an
 * unknown one.
 */
package cn.jaldevel.sc_sip.poc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SipPoCMessageOps
{
    REQUEST, RESPONSE, NOTIFY;
    static final Map<String, SipPoCMessageOps> dataMap = new HashMap<>(values().length);

    static {
        dataMap.put("request", REQUEST);
        dataMap.put("response", RESPONSE);
        dataMap.put("notify", NOTIFY);
    }

    public static SipPoCMessageOps fromData(String data) {
        return dataMap.get(data);
    }

    public static SipPoCMessageOps fromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return valueOf(name);
    }

}
