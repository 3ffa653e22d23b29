/*
 * Stand-in for PinyinSearchLibrary (com.pinyinsearch), which is not served here: pinyin of a
 * PinyinSearchUnit through pinyin4j (first reading, lower case, no tone).
 */
package com.pinyinsearch.util;

import com.pinyinsearch.model.PinyinSearchUnit;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinyinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static void parse(PinyinSearchUnit unit) {
        if (unit == null) {
            return;
        }
        unit.getSyllables().clear();
        for (char c : unit.getBaseData().toCharArray()) {
            String pinyin = null;
            if (isKanji(c)) {
                try {
                    String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                    if (all != null && all.length > 0) {
                        // Only the first reading pinyin4j gives is kept, so a character with
                        // several readings is searchable by just one of them; the library's own
                        // parse keeps its other readings as well.
                        pinyin = all[0];
                    }
                } catch (Exception ignored) {
                }
            }
            unit.getSyllables().add(pinyin == null ? String.valueOf(Character.toLowerCase(c)) : pinyin);
        }
    }

    /** syllables separated by spaces, e.g. "zhang san" */
    public static String getSortKey(PinyinSearchUnit unit) {
        if (unit == null) {
            return null;
        }
        if (unit.getSyllables().isEmpty()) {
            parse(unit);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : unit.getSyllables()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** first letter of the first syllable, lower case; null for an empty text */
    public static String getFirstLetter(PinyinSearchUnit unit) {
        if (unit == null) {
            return null;
        }
        if (unit.getSyllables().isEmpty()) {
            parse(unit);
        }
        if (unit.getSyllables().isEmpty()) {
            return null;
        }
        return unit.getSyllables().get(0).substring(0, 1);
    }

    public static boolean isKanji(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }
}
