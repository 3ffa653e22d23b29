/*
 * Converts text to pinyin one char at a time with pinyin4j, using a shared lowercase, toneless
 * output format. getStringPinYin keeps whole syllables, while getStringPinYinFirstLetters keeps
 * only each syllable's first letter. A null input returns an empty string.
 */
package cn.velvirio.sc_uni_app.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j），非汉字原样保留
 */
public class CharacterParser {

    /**
     * An eagerly built singleton. Its format is configured once in the constructor and only read
     * afterwards.
     */
    private static final CharacterParser instance = new CharacterParser();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static CharacterParser getInstance() {
        return instance;
    }

    /**
     * 全拼，如“张三” → “zhangsan”
     */
    public String getStringPinYin(String text) {
        return convert(text, false);
    }

    /**
     * 首字母，如“张三” → “zs”
     */
    public String getStringPinYinFirstLetters(String text) {
        return convert(text, true);
    }

    private String convert(String text, boolean firstLetter) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                // pinyin4j returns null for characters it has no reading for, such as ASCII
                // letters, so those chars are copied unchanged.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyin == null || pinyin.length == 0) {
                sb.append(c);
            } else {
                // Only the first reading in the array is used. Example: "A张" gives Azhang in full
                // and Az as first letters.
                sb.append(firstLetter ? pinyin[0].substring(0, 1) : pinyin[0]);
            }
        }
        return sb.toString();
    }
}
