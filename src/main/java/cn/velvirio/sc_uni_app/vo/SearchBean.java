/*
 * Contract for list items matched by phone number or name, exposing the matched span, sort key and
 * pinyin search unit.
 */
package cn.velvirio.sc_uni_app.vo;

import com.pinyinsearch.model.PinyinSearchUnit;

public interface SearchBean {

    enum SearchByType{
        SearchByNull, SearchByTel, SearchByName
    }

    void clearMatchKeywords();

    void setMatchKeywords(String mathcKeywords);

    StringBuffer getMatchKeywords();

    int getMatchLength();

    int getMatchStartIndex();

    SearchByType getSearchByType();

    String getSortKey();

    PinyinSearchUnit getPinyinSearchUnit();

}
