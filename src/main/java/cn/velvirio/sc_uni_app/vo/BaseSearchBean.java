/*
 * Base search model that holds a sort key, a pinyin search unit and the state of the last match:
 * how it matched, the matched keywords, start index and length. Two shared comparators order beans
 * by sort key with China-locale collation, ascending or descending. Subclasses pass raw keys
 * through parseSortKey so that keys not starting with a Latin letter gather under '#'.
 */
package cn.velvirio.sc_uni_app.vo;

import com.pinyinsearch.model.PinyinSearchUnit;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class BaseSearchBean implements SearchBean {
    /**
     * Shared by both comparators below; it orders strings by China-locale collation rules rather
     * than by raw char codes.
     */
    private static Comparator<Object> mChineseComparator = Collator.getInstance(Locale.CHINA);

    protected String mSortKey;

    protected PinyinSearchUnit mPinyinSearchUnit;

    protected SearchByType mSearchByType;
    protected StringBuffer mMatchKeywords;
    protected int mMatchStartIndex;
    protected int mMatchLength;

    public static Comparator<BaseSearchBean> getDescComparator() {
        return mDescComparator;
    }

    /**
     * Descending order comes from swapping the arguments to the collator, not from negating its
     * result.
     */
    private static Comparator<BaseSearchBean> mDescComparator = new Comparator<BaseSearchBean>() {

        @Override
        public int compare(BaseSearchBean lhs, BaseSearchBean rhs) {
            return mChineseComparator.compare(rhs.mSortKey, lhs.mSortKey);
        }
    };

    public static Comparator<BaseSearchBean> getAscComparator() {
        return mAscComparator;
    }

    private static Comparator<BaseSearchBean> mAscComparator = new Comparator<BaseSearchBean>() {

        @Override
        public int compare(BaseSearchBean lhs, BaseSearchBean rhs) {
            return mChineseComparator.compare(lhs.mSortKey, rhs.mSortKey);
        }
    };

    @Override
    public String getSortKey() {
        return mSortKey;
    }

    public void setSortKey(String sortKey) {
        mSortKey = sortKey;
    }

    @Override
    public PinyinSearchUnit getPinyinSearchUnit() {
        return mPinyinSearchUnit;
    }

    public void setPinyinSearchUnit(PinyinSearchUnit pinyinSearchUnit) {
        mPinyinSearchUnit = pinyinSearchUnit;
    }

    @Override
    public SearchByType getSearchByType() {
        return mSearchByType;
    }

    public void setSearchByType(SearchByType searchByType) {
        mSearchByType = searchByType;
    }

    @Override
    public StringBuffer getMatchKeywords() {
        return mMatchKeywords;
    }

    public void setMatchKeywords(StringBuffer matchKeywords) {
        mMatchKeywords = matchKeywords;
    }

    /**
     * The buffer is created only when missing, then emptied and refilled in place, so a buffer
     * handed out earlier by getMatchKeywords sees the new text.
     */
    @Override
    public void setMatchKeywords(String keywords) {
        if (mMatchKeywords == null) {
            mMatchKeywords = new StringBuffer();
        }
        mMatchKeywords.delete(0, mMatchKeywords.length());
        mMatchKeywords.append(keywords);
    }

    @Override
    public int getMatchStartIndex() {
        return mMatchStartIndex;
    }

    public void setMatchStartIndex(int matchStartIndex) {
        mMatchStartIndex = matchStartIndex;
    }

    @Override
    public int getMatchLength() {
        return mMatchLength;
    }

    public void setMatchLength(int matchLength) {
        mMatchLength = matchLength;
    }

    /**
     * Empties the buffer but keeps it; a null buffer stays null, so getMatchKeywords can still
     * return null afterwards.
     */
    @Override
    public void clearMatchKeywords() {
        if (mMatchKeywords != null) {
            mMatchKeywords.delete(0, mMatchKeywords.length());
        }
    }

    /**
     * A key starting with an ASCII letter passes unchanged, any other first char gets a '#'
     * prefix, and null or empty becomes "#". E.g. "ZHANG" stays "ZHANG" and "3D" becomes "#3D".
     */
    protected String parseSortKey(String sortKey) {
        String key = "";
        if (sortKey != null && sortKey.length() > 0) {
            if ((sortKey.charAt(0) >= 'a' && sortKey.charAt(0) <= 'z') || (sortKey.charAt(0) >= 'A' && sortKey.charAt(0) <= 'Z')) {
                key = sortKey;
            } else {
                key =  "#" + sortKey;
            }
        } else {
            key = String.valueOf('#');
        }
        return key;
    }
}
