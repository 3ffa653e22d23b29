/*
 * Declares the mapping between list positions, sections and a string's index key.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

public interface Sortable {
    public int getSectionForPosition(int position);
    public int getPositionForSection(int section);
    public String getAlpha(String str);
}
