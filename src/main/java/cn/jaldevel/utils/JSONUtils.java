/*
 * Reads a date, integer or boolean field from a JSONObject, returning null instead of throwing
 * when the key is absent or the value is unreadable.
 */
package cn.jaldevel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class JSONUtils {

    /**
     * Parses the value as a date in yyyy-MM-dd HH:mm:ss format.
     *
     * @return the date, or null if the value is missing or cannot be parsed
     */
    public static Date safeDate(JSONObject jsonObject, String name) {
        String value = jsonObject.optString(name, null);
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        try {
            // Built per call since SimpleDateFormat is not thread-safe; it parses in the default
            // locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Strings are parsed as double and truncated, so "3.9" gives 3 and "1e10" clamps to
     * Integer.MAX_VALUE. Numbers use intValue, and any other type gives null.
     */
    public static Integer safeInteger(JSONObject jsonObject, String name) {
        Object value = jsonObject.opt(name);
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (Exception e) {
                return null;
            }

        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        return null;
    }

    /**
     * Only an absent key gives null. A present value that is neither a Boolean nor a
     * "true"/"false" string reads as false.
     */
    public static Boolean safeBoolean(JSONObject jsonObject, String name) {
        Object value = jsonObject.opt(name);
        if (value == null) {
            return null;
        }

        return jsonObject.optBoolean(name);
    }

}
