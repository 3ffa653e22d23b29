/*
 * Handles mention tokens in message text of the form @（{"accId":ID,"name":"NAME"}）, with
 * full-width parentheses. PATTERN_AT finds each token, and SPLIT_AT splits it so that index 1
 * holds the id and index 2 the name. From these, the methods test for a mention of the current
 * account, collect the mentioned ids, or render the tokens as colored @NAME text.
 */
package velvirio.cn.message.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionUtils {


    private static final Pattern PATTERN_AT = Pattern
            .compile("@（\\{\"accId\":(-?\\d*)," + "\"name\":\"(.*?)\"[}][）]");
    private static final String SPLIT_AT = "@（\\{\"accId\":|,\"name\":\"|\"[}][）]";

    public static boolean messageAtSelf(String message, long current) {
        if (!message.contains("@（{\"accId\"")) {
            return false;
        }

        Matcher matcher = PATTERN_AT.matcher(message);
        while (matcher.find()) {
            // Example: @（{"accId":12,"name":"n1"}） splits into "", "12", "n1", "". An id of 0
            // matches any current account.
            String[] split = matcher.group().split(SPLIT_AT, -1);
            if (TextUtils.equals(split[1].trim(), String.valueOf(current)) || TextUtils.equals(split[1].trim(), "0")) {
                return true;
            }
        }
        return false;
    }
    public static List<Long> getAtIdsByMsg(String message) {
        if (!message.contains("@（{\"accId\"")) {
            return null;
        }

        List<Long> ids = new ArrayList<>(2);
        Matcher m = PATTERN_AT.matcher(message);
        while (m.find()) {
            // The pattern allows an empty id, which makes Long.valueOf throw; that token is
            // printed and skipped. Returns null when no token marker appears at all.
            String[] split = m.group().split(SPLIT_AT);
            try {
                ids.add(Long.valueOf(split[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ids;
    }
    public static CharSequence mention2Show(String mention) {
        if (!mention.contains("@（{\"accId\"")) {
            return mention;
        }

        Matcher matcher = PATTERN_AT.matcher(mention);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int end = 0;
        while (matcher.find()) {
            String[] split = matcher.group().split(SPLIT_AT, -1);
            // end marks how far the input has been copied, so text between tokens is copied
            // unchanged. The span covers only @NAME and does not extend to text appended after it.
            ssb.append(mention, end, matcher.start());
            int start = ssb.length();
            ssb.append("@").append(split[2]);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    Color.parseColor("#FF0091D7"));
            ssb.setSpan(colorSpan, start, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            end = matcher.end();
        }
        ssb.append(mention.substring(end));

        return ssb;
    }
}
