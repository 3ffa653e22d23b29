/*
 * Static string helpers for phone numbers, blank checks, integer parsing, comma lists, URL
 * building and hex output. Blank checks trim first, so whitespace-only input counts as empty in
 * isEmpty, notEmpty, toInt and the query test in buildURL.
 */
package cn.jaldevel.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtils {

    /**
     * Matches an optional 86 or +86 prefix, then 1, a digit from 3 to 9 and nine more digits.
     * Example: 13912345678 and +8613912345678 both match.
     */
    private static final Pattern CELL_PHONE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");

    private StringUtils() {
    }

    /**
     * 号码过滤：只保留数字、*、#，以及开头的 +；null 返回空串
     */
    public static String filterNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String tel = number.trim();
        for (int i = 0; i < tel.length(); i++) {
            char c = tel.charAt(i);
            // A plus sign is kept only while nothing has been kept yet. Example: " +86-139 1234"
            // gives +861391234, "a+1" gives +1, and "1+2" gives 12.
            if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean notEmpty(String str) {
        return !isEmpty(str);
    }

    public static int toInt(String str, int def) {
        if (isEmpty(str)) {
            return def;
        }
        try {
            // Non-digits or values outside the int range return def.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * 是否手机号（可带 86 / +86 前缀）
     */
    public static boolean isCellPhone(String tel) {
        return tel != null && CELL_PHONE.matcher(tel.trim()).matches();
    }

    /**
     * 逗号分隔的字符串转列表；null 返回 null
     */
    public static List<String> String2List(String str) {
        if (str == null) {
            return null;
        }
        // Limit -1 keeps trailing empty strings: "a,,b," gives [a, "", b, ""], and "" gives one
        // empty element. Wrapping the result in an ArrayList makes the list resizable.
        return new ArrayList<String>(Arrays.asList(str.split(",", -1)));
    }

    /**
     * scheme://host:port/path[?query]
     */
    public static URL buildURL(String scheme, String host, int port, String path, String query) throws MalformedURLException {
        // The file part always starts with exactly one slash. Example: "api/x" and "/api/x" both
        // give /api/x, and a null path gives /.
        StringBuilder file = new StringBuilder("/");
        if (path != null) {
            file.append(path.startsWith("/") ? path.substring(1) : path);
        }
        if (notEmpty(query)) {
            file.append('?').append(query);
        }
        // A port of -1 makes java.net.URL use the scheme's default port.
        return new URL(scheme, host, port, file.toString());
    }

    public static String byte2Hex(byte b) {
        // Masking gives an int from 0 to 255. Example: (byte)-1 gives FF and (byte)10 gives 0A.
        return String.format("%02X", b & 0xFF);
    }
}
