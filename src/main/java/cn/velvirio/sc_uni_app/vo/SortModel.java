/*
 * Contract for named items that carry letters used to sort them.
 */
package cn.velvirio.sc_uni_app.vo;

public interface SortModel {

    String getSortLetters();

    void setSortLetters(String sortLetters);

    void setName(String name);

    String getName();

}
