/*
 * Formats and parses server-style time strings in the default locale, and finds the start of a
 * day; each call creates its own SimpleDateFormat, so no formatter is shared across threads.
 */
package velvirio.cn.sc_base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * @Description: 日期工具类, 服务端时间格式为 yyyy-MM-dd HH:mm:ss(.SSS)
 */
public class DateUtils {

    public static final String PATTERN_SECOND = "yyyy-MM-dd HH:mm:ss";
    public static final String PATTERN_MILLISEC = "yyyy-MM-dd HH:mm:ss.SSS";

    public static Date now() {
        return new Date();
    }

    public static String formatTimeSecond(Date date) {
        return new SimpleDateFormat(PATTERN_SECOND, Locale.getDefault()).format(date);
    }

    /**
     * 解析失败返回null
     */
    public static Date parserTimeMillisec(String time) {
        return parse(PATTERN_MILLISEC, time);
    }

    /**
     * 解析失败返回null
     */
    public static Date parserTimeSecond(String time) {
        return parse(PATTERN_SECOND, time);
    }

    /**
     * 当天0点
     */
    public static Date dayBegin(Date date) {
        // Uses the default time zone, so the result is local midnight of the given date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date parse(String pattern, String time) {
        // A null input returns null, the same as a string that fails to parse.
        if (time == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Strict parsing rejects out-of-range fields, such as day 30 of February, instead of
        // rolling them over into the next month.
        format.setLenient(false);
        try {
            return format.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
