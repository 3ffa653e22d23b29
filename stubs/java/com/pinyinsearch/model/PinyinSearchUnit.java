/*
 * Stand-in for PinyinSearchLibrary (com.pinyinsearch), which is not served here: a text to be
 * searched, its per-character pinyin (filled by PinyinUtil.parse) and the part of the text that
 * the last T9Util.match matched.
 */
package com.pinyinsearch.model;

import java.util.ArrayList;
import java.util.List;

public class PinyinSearchUnit {
    private final String baseData;
    /** one entry per character of baseData: its lower-case pinyin, or the character itself */
    final List<String> syllables = new ArrayList<>();
    private final StringBuffer matchKeyword = new StringBuffer();

    public PinyinSearchUnit(String baseData) {
        this.baseData = baseData == null ? "" : baseData;
    }

    public String getBaseData() {
        return baseData;
    }

    public StringBuffer getMatchKeyword() {
        return matchKeyword;
    }

    /** for com.pinyinsearch.util */
    public List<String> getSyllables() {
        return syllables;
    }
}
