/*
 * Static date formatting with patterns in the default locale and time zone. Every method that
 * takes a Date returns an empty string for null. convertTimeString picks a pattern by comparing
 * the date with the current calendar, and reckonByTime formats a millisecond duration.
 */
package cn.velvirio.sc_uni_app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class DateUtils {

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatDetail(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * yyyy-MM-dd HH:mm
     */
    public static String formatDetail2(Date date) {
        return format("yyyy-MM-dd HH:mm", date);
    }

    /**
     * yyyy-MM-dd
     */
    public static String formatDay(Date date) {
        return format("yyyy-MM-dd", date);
    }

    /**
     * yyyy/MM/dd HH:mm
     */
    public static String convertDateString(Date date) {
        return format("yyyy/MM/dd HH:mm", date);
    }

    /**
     * 列表时间：今天显示 HH:mm，昨天显示“昨天 HH:mm”，今年显示 MM-dd，更早显示 yyyy-MM-dd
     */
    public static String convertTimeString(Date date) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        // Days are compared only within the same year. Example: on the first day of a year, a date
        // from the previous day falls through to yyyy-MM-dd.
        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
            // A later date in the same year gives a negative difference and shows as MM-dd.
            int days = now.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return format("HH:mm", date);
            } else if (days == 1) {
                return "\u6628\u5929 " + format("HH:mm", date);
            }
            return format("MM-dd", date);
        }
        return format("yyyy-MM-dd", date);
    }

    /**
     * 通话时长：毫秒 → mm:ss，超过一小时为 HH:mm:ss
     */
    public static String reckonByTime(long ms) {
        // Example: 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving 01:02:05; 65000 ms
        // gives 01:05. Partial seconds are truncated, and negative input clamps to 00:00.
        long seconds = Math.max(0, ms / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    private static String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is built per call because that class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
