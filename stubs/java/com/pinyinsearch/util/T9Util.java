/*
 * Stand-in for PinyinSearchLibrary (com.pinyinsearch), which is not served here: T9 (phone
 * keypad digits) search. A keyword matches when, from some character on, each following
 * character contributes a prefix of its pinyin (so full pinyin, initials and mixes match), or
 * when the text itself contains the keyword. The matched part of the text goes to
 * unit.getMatchKeyword().
 */
package com.pinyinsearch.util;

import com.pinyinsearch.model.PinyinSearchUnit;

import java.util.List;

public class T9Util {

    private static final String KEYS = "22233344455566677778889999";

    public static boolean match(PinyinSearchUnit unit, String keyword) {
        if (unit == null || keyword == null) {
            return false;
        }
        unit.getMatchKeyword().setLength(0);
        if (keyword.isEmpty()) {
            return false;
        }
        if (unit.getSyllables().isEmpty()) {
            PinyinUtil.parse(unit);
        }
        List<String> syllables = unit.getSyllables();
        for (int start = 0; start < syllables.size(); start++) {
            int end = matchFrom(syllables, start, keyword, 0);
            if (end > start) {
                unit.getMatchKeyword().append(unit.getBaseData(), start, end);
                return true;
            }
        }
        if (unit.getBaseData().contains(keyword)) {
            unit.getMatchKeyword().append(keyword);
            return true;
        }
        return false;
    }

    /** index after the last syllable used when keyword[pos..] is matched from syllable i; -1 if none */
    private static int matchFrom(List<String> syllables, int i, String keyword, int pos) {
        if (pos == keyword.length()) {
            return i;
        }
        if (i >= syllables.size()) {
            return -1;
        }
        String s = syllables.get(i);
        for (int k = Math.min(s.length(), keyword.length() - pos); k >= 1; k--) {
            boolean ok = true;
            for (int j = 0; j < k && ok; j++) {
                ok = digit(s.charAt(j)) == keyword.charAt(pos + j);
            }
            if (!ok) {
                continue;
            }
            int end = matchFrom(syllables, i + 1, keyword, pos + k);
            if (end >= 0) {
                return end;
            }
        }
        return -1;
    }

    private static char digit(char c) {
        char l = Character.toLowerCase(c);
        if (l >= 'a' && l <= 'z') {
            return KEYS.charAt(l - 'a');
        }
        return c;
    }
}
