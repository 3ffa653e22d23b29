package com.vallevan.system.moffice.unit;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class StringUtils {
    public static int WW;
    private final static Pattern EMAILER = Pattern
            .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    // Shared by StringCut, which appends to it, and DisposeName, which replaces it with a reversed
    // copy; nothing here clears it, so repeated StringCut calls accumulate entries.
    public static ArrayList<String> array = new ArrayList<String>();

    // 判断字符串是否包含中文
    public static boolean hasChinese(String chineseString) {
        String zhongwen = "[\\u4e00-\\u9fa5]+";
        for (int i = 0; i < chineseString.length(); i++) {
            // 获取一个字符
            String temp = chineseString.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches(zhongwen)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(String input) {
        // The star quantifier also matches an empty string, so "" counts as a number.
        Pattern pattern = Pattern.compile("[0-9]*");

        if (pattern.matcher(input).matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmptyNull(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        } else if (str.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    // 数组先逆序，再把name放到首位（不存在时加入，最多5个），返回逗号分隔的结果
    public static String DisposeName(String name) {
        String result = "";
        // 逆序添加到新数组
        ArrayList<String> newArray = new ArrayList<String>();
        // The reversed copy is stored back into the shared array, so every call flips the saved
        // order before looking up the name.
        for (int i = StringUtils.array.size() - 1; i >= 0; i--) {
            newArray.add(StringUtils.array.get(i));
        }
        StringUtils.array = newArray;
        int pos = 0;
        boolean isFalg = true;
        int size = StringUtils.array.size();
        if (size > 0) {
            // pos ends at the index of the first match in the reversed list and is only used when
            // a match was found.
            for (String item : StringUtils.array) {
                if (item.equals(name)) {
                    isFalg = false;
                    break;
                }
                pos++;
            }
        }

        int position = 0;
        // 不存在数组中
        if (isFalg) {
            if (StringUtils.array.size() < 5) {
                StringUtils.array.add(name);
                position = StringUtils.array.size() - 1;
            } else {
                // With five names already held, the last one is dropped in favour of the new name.
                StringUtils.array.set(StringUtils.array.size() - 1, name);
                position = StringUtils.array.size() - 1;
            }
        }

        if (StringUtils.array.size() > 0) {
            if (isFalg) {
                // Example: StringCut("a,b,c") fills [a,b,c], which is reversed to [c,b,a]. Name d
                // is appended at index 3 and ReorderT(3,3) gives "d,c,b,a". Name b is found at pos
                // 1 and ReorderF gives "b,c,a".
                result = ReorderT(position, position, StringUtils.array);
            } else {
                result = ReorderF(pos, pos, StringUtils.array);
            }
        } else {
            return result;
        }
        return result;
    }

    // 当新添加的元素在数组中不存在 调整数据
    private static String ReorderT(int Current_index, int index,
                                    ArrayList<String> mArray) {
        String result = "";
        // Walks from the start index to the end, wraps to 0 and stops on returning to the start,
        // so each element is emitted once with the start element first; the list must be
        // non-empty.
        while (true) {
            result += mArray.get(Current_index) + ",";
            Current_index++;
            if (Current_index == mArray.size()) {
                Current_index = 0;
            }
            if (Current_index == index) {
                break;
            }
        }
        // Drops the trailing comma.
        result = result.substring(0, result.length() - 1);
        return result;
    }

    // 当新添加的元素在数组中存在 调整数据
    private static String ReorderF(int pos, int position,
                                   ArrayList<String> mArray) {
        int index = pos;
        String result = mArray.get(index) + ",";
        int i = 0;
        do {
            // Skips the element already placed first; the bounds check below covers the case where
            // it was the last element and the skip moves i past the end.
            if (i == position) {
                i++;
            }
            if (i < mArray.size()) {
                result += mArray.get(i) + ",";
            }
            i++;
        } while (i < mArray.size());
        result = result.substring(0, result.length() - 1);
        return result;
    }

    // 字符串字符截取到数组
    public static void StringCut(String key) {
        // An empty key adds nothing, while a null key throws.
        if (!key.equals("")) {
            int i = 0;
            while (true) {
                // 判断再不再出现“，”，没有运行下一步
                int index = key.indexOf(",", i);
                // Each comma ends one item, so "a,,b" adds a, an empty string and b, and a
                // trailing comma adds a final empty item.
                if (index != -1) {
                    // 为真截取index之前的字符串
                    String temp = key.substring(i, index);
                    StringUtils.array.add(temp);
                    // String类型index之后的字符串
                    i = index + 1;
                }
                // 或者 key 不包含 ","
                else if (index == -1 && i == 0) {
                    String temp = key.substring(i, key.length());
                    StringUtils.array.add(temp);
                    break;
                } else if (index == -1 && i != 0) {
                    String temp = key.substring(i, key.length());
                    StringUtils.array.add(temp);
                    break;
                }
            }
        }
    }

    /**
     * 判断是否是数字
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static String replaceZH(String original, String replace) {
        // Stays null when no Chinese character is found; otherwise it holds the input with every
        // such character replaced.
        String result = null;
        String regex = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(original);
        while (m.find()) {
            result = m.replaceAll(replace);
        }
        return result;
    }

    /**
     * 判断是否包含中文
     */
    public static boolean isZh(String str) {
        Pattern pat = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher mat = pat.matcher(str);
        return mat.find();
    }
}
