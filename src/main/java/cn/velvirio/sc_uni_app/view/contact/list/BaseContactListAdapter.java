/*
 * Base list adapter for contact items that keeps a caller-supplied list, sorts it by section
 * letter and answers section lookups for an index bar. Every mutator edits the shared items list
 * and then either only refreshes the views (when the adapter is a ContactListAdapter) or re-sorts
 * through sortItems, which also refreshes. Sorting is two stable passes, first by index and then
 * by sort letters. Subclasses supply only getView and read items and context directly.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Function: 基本的通讯录列表适配器类
 */
public abstract class BaseContactListAdapter extends BaseAdapter implements Sortable {

    /**
     * Orders ascending by index; a null on either side counts as equal.
     */
    private static final Comparator<ContactItem_jwj> orderComparator = new Comparator<ContactItem_jwj>() {
        @Override
        public int compare(ContactItem_jwj lhs, ContactItem_jwj rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            return lhs.index - rhs.index;
        }
    };

    /**
     * Ascending by sort letters; null items or null letters go after all others, and letters
     * starting with "#" go after every lettered entry.
     */
    private static final Comparator<ContactItem_jwj> mComparator = new Comparator<ContactItem_jwj>() {

        @Override
        public int compare(ContactItem_jwj item1, ContactItem_jwj item2) {
            if (item1 == null || item1.getSortLetters() == null) {
                return (item2 == null || item2.getSortLetters() == null) ? 0 : 1;
            }
            if (item2 == null || item2.getSortLetters() == null) {
                return -1;
            }
            //进行判断，升序排列，"#"开头的排在最后
            if (item1.getSortLetters().startsWith("#") && !item2.getSortLetters().startsWith("#")) {
                return 1;
            }

            else if (!item1.getSortLetters().startsWith("#") && item2.getSortLetters().startsWith("#")) {
                return -1;
            }

            // Two "#" entries can't be told apart by letters, so names decide, with null names
            // last.
            if (item1.getSortLetters().startsWith("#") && item2.getSortLetters().startsWith("#")) {
                if (item1.getName() == null && item2.getName() == null) {
                    return 0;
                }
                else if (item1.getName() == null) {
                    return 1;
                }
                else if (item2.getName() == null) {
                    return -1;
                }
                else {
                    return item1.getName().compareTo(item2.getName());
                }
            }

            return item1.getSortLetters().compareTo(item2.getSortLetters());
        }
    };

    protected Context context;
    /**
     * Held by reference, not copied; after the one-argument constructor it is null and must be set
     * through setItems before other methods are used.
     */
    protected List<ContactItem_jwj> items;

    public BaseContactListAdapter(Context context) {
        this(context, null);
    }

    public BaseContactListAdapter(Context context, List<ContactItem_jwj> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * 排序
     */
    protected void sortItems() {
        // 首先按照系统中index进行排序
        Collections.sort(items, orderComparator);
        // 再按字符进行排序
        Collections.sort(items, mComparator);
        // Collections.sort is stable, so entries with the same letters keep their index order:
        // B(index 2), A(index 5), B(index 1) ends as A5, B1, B2.
        notifyDataSetChanged();
    }

    /**
     * 设置最新的list
     * @param items 新的列表
     */
    public void setItems(List<ContactItem_jwj> items) {
        this.items = items;
        // A ContactListAdapter keeps the order it is given and only refreshes; any other subclass
        // re-sorts, which also refreshes.
        if (this instanceof ContactListAdapter) {
            notifyDataSetChanged();
        }
        else {
            sortItems();
        }
    }

    /**
     * 添加单个item
     * @param item 要添加的项
     */
    public void addItem(ContactItem_jwj item) {
        if (item == null) {
            return;
        }
        items.add(item);
        if (this instanceof ContactListAdapter) {
            notifyDataSetChanged();
        }
        else {
            sortItems();
        }
    }

    public void addItems(List<ContactItem_jwj> list) {
        if (list == null) {
            return;
        }
        items.addAll(list);
        if (this instanceof ContactListAdapter) {
            notifyDataSetChanged();
        }
        else {
            sortItems();
        }

    }

    /**
     * 更新item
     * @param item 新的内容
     */
    public void updateItem(ContactItem_jwj item) {
        if (item == null) {
            return;
        }
        boolean isChanged = false;
        for (ContactItem_jwj ci : items) {
            // Only the first entry with a matching id is updated, and the redraw happens only when
            // its text changed; other fields are copied by update but not redrawn on their own.
            if (ci.id == item.id) {
                isChanged = !item.text.equals(ci.text);
                ci.update(item);
                break;
            }
        }
        if (isChanged) {
            if (this instanceof ContactListAdapter) {
                notifyDataSetChanged();
            }
            else {
                sortItems();
            }
        }
    }

    /**
     * 删除item
     * @param id 要删除项的id
     */
    public void removeItem(long id) {
        // Removes at most the first match and skips null entries; the list refreshes even when no
        // id matched.
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).id == id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            items.remove(index);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactItem_jwj getItem(int position) {
        if (position < 0 || getCount() <= position) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is sorted or changed.
        return position;
    }

    /**
     * 获得items数组
     * @return items数组
     */
    public List<ContactItem_jwj> getItems() {
        return this.items;
    }

    /**
     * 根据position获取分类首字母的char值
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the first sort letter, e.g. "A" gives 65, which
        // getPositionForSection takes back as its section.
        return items.get(position).getSortLetters().charAt(0);
    }

    /**
     * 根据分类首字母获取其第一次出现的position，没有则返回-1
     */
    @Override
    public int getPositionForSection(int section) {
        try {
            // Linear scan for the first item whose upper-cased first letter has that code; an
            // exception on the way, such as from a null item or null letters, is printed and ends
            // in -1.
            for (int i = 0; i < getCount(); i++) {
                if (items.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     */
    @Override
    public String getAlpha(String str) {
        // Trims, takes the first character and upper-cases it: " bob" gives "B", "3x" gives "#".
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        }
        else {
            return "#";
        }
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

}
