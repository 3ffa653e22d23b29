/*
 * Formats the current local time as month and day followed by hours and minutes, each padded to
 * two digits; month 3, day 7 at 9:05 gives "03月07日 09:05".
 */
package com.vallevan.system.moffice.unit;

import java.util.Calendar;

public class TimeUtil {

    public static String getTime(){
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so one is added.
        int month = c.get(Calendar.MONTH)+1; // 月
        int day = c.get(Calendar.DAY_OF_MONTH); // 日
        String time = setComplement(month) + "月" + setComplement(day) + "日";
        int hour = c.get(Calendar.HOUR_OF_DAY); // 时
        int min = c.get(Calendar.MINUTE); // 分
        int sec=c.get(Calendar.SECOND); // 秒
        time  = time + " " + setComplement(hour) +":"+setComplement(min);
        return time;
    }

    /**
     * 得到一个两位的数字 前面是空位补0
     */
    private static String setComplement(int timeNumber){
        // Pads only values up to 9, so 5 becomes "05" and 12 stays "12".
        if (timeNumber <= 9) {
            return "0" + timeNumber;
        }
        return String.valueOf(timeNumber);
    }
}
