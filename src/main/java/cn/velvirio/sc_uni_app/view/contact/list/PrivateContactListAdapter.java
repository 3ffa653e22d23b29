/*
 * Shows local phone-book contacts sorted by name, each with a single check mark, and remembers
 * which of a contact's numbers was chosen. setData takes the list, marks contacts whose numbers
 * appear as TYPE_LOCAL_CONTACT in a map keyed by phone number, and sorts the list. setSelected
 * changes one contact's state and number, and getSelectedTel reads the number back by row
 * position. State is kept in two maps keyed by contact id, selectedMap and selectedTelMap.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.MemberSelectedType;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.model.LocalContact;

/**
 * 个人通讯录列表Adapter
 *
 */
public class PrivateContactListAdapter extends BaseAdapter {

    // 列表项列表
    private List<LocalContact> items = new ArrayList<>();
    /**
     * Per contact id, Tel for selected or Unselected; only ids that setData placed here can change
     * state through setSelected.
     */
    private Map<Integer, MemberSelectedType> selectedMap = new HashMap<>();
    // 选择项所选择的电话号码
    private Map<Integer, String> selectedTelMap = new HashMap<>();
    private LayoutInflater inflater;

    public PrivateContactListAdapter(Context context, List<LocalContact> list, Map<String,SelectMember> members) {
        inflater = LayoutInflater.from(context);
        setData( list, members);
    }

    /**
     * 按照姓名排序
     */
    public void sortItems() {
        // Collections.sort reorders the list in place, so the list passed to setData is reordered
        // too; the list is then redrawn.
        Collections.sort(items, mComparator);
        //  刷新列表
        notifyDataSetChanged();
    }

    /**
     * The given list becomes the adapter's list by reference. Entries in both maps are added or
     * overwritten here but never removed, so ids from a list given earlier keep their state. If
     * members is null, no entries are made for this list.
     */
    public void setData(List<LocalContact> list, Map<String,SelectMember> members){
        this.items = list;
        if (this.items == null) {
            this.items = new ArrayList<>(0);
        }
        if( members != null){
            for( LocalContact c: this.items){
                boolean contain = false;
                String phoneTel = null;
                if( c.getPhone() != null){
                    // The first of the contact's numbers found in members with type
                    // TYPE_LOCAL_CONTACT wins, e.g. phones [A, B] with both present select A; keys
                    // whose entry has another type are skipped.
                    for( String t: c.getPhone()){
                        if( members.containsKey(t) && members.get(t).getType() == SelectMember.TYPE_LOCAL_CONTACT){
                            contain = true;
                            phoneTel = t;
                            break;
                        }
                    }
                }
                selectedMap.put(c.getId(), contain?MemberSelectedType.Tel:MemberSelectedType.Unselected);
                if( contain && phoneTel!=null){
                    selectedTelMap.put(c.getId(), phoneTel);
                }
            }
        }
        // Sorting runs on every call, including from the constructor, and it also triggers
        // notifyDataSetChanged.
        sortItems();
    }

    /**
     * 设置选择状态
     *  @param id
     * @param isSelected
     * @param tel 选择的电话号码
     */
    public void setSelected(Integer id, boolean isSelected, String tel) {
        if (!selectedMap.containsKey(id)) {
            return;
        }
        // Selecting records tel as given; deselecting drops the stored number, so getSelectedTel
        // then returns null for that contact.
        if (isSelected) {
            selectedMap.put(id, MemberSelectedType.Tel);
            selectedTelMap.put(id, tel);
        } else {
            selectedMap.put(id, MemberSelectedType.Unselected);
            selectedTelMap.remove(id);
        }
        // 刷新列表
        notifyDataSetChanged();
    }

    /**
     * Returns null when the position is out of range or the contact has no chosen number.
     */
    public String getSelectedTel( int position ){
        LocalContact c = getItem(position);
        if( c == null){
            return null;
        }
        return selectedTelMap.get(c.getId());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LocalContact getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_base, parent,
                    false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.init();
        // 获取联系人对象
        LocalContact c = getItem(position);
        // 获取姓名
        String name = c.getName();
        // 设置姓名显示
        holder.titleTextView.setText(name);
        // The same two-character avatar text rule: "ABCD" gives "CD", and shorter or null names
        // are shown whole.
        String lowName = null;
        if (name != null && name.length() > 2) {
            lowName = name.substring(name.length() - 2);
        } else {
            lowName = name;
        }
        holder.leftTextView.setText(lowName);
        // A null state (contact not in selectedMap) and Unselected both draw the unselected icon.
        holder.setSelected(selectedMap.get(c.getId()));
        return convertView;
    }



    final class ViewHolder {
        TextView catalogTextView;
        TextView leftTextView;
        ImageView leftImageView;
        TextView titleTextView;
        ImageView checkImageView;
        LinearLayout checkLayout;

        public ViewHolder(View convertView) {
            catalogTextView = (TextView) convertView
                    .findViewById(R.id.tv_catalog);
            leftTextView = (TextView) convertView.findViewById(R.id.tv_left);
            leftImageView = (ImageView) convertView.findViewById(R.id.img_left);
            titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
            checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_check);
            checkImageView = (ImageView) convertView.findViewById(R.id.iv_check);
            catalogTextView.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
            checkImageView.setVisibility(View.GONE);
        }

        public void init() {
            catalogTextView.setVisibility(View.GONE);
            leftImageView.setVisibility(View.INVISIBLE);
            leftTextView.setVisibility(View.VISIBLE);
            checkLayout.setVisibility(View.GONE);
            checkImageView.setVisibility(View.GONE);
        }

        public void setSelected(MemberSelectedType selected) {
            checkLayout.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.VISIBLE);
            if (selected != null && selected != MemberSelectedType.Unselected) {
                checkImageView.setImageResource(R.drawable.icon_meeting_list_selected);
            } else {
                checkImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
            }
        }
    }

    /**
     * Names are ordered ascending by String.compareTo, which compares UTF-16 code units rather
     * than pronunciation, and null names go last, e.g. ["Bob", null, "Amy"] becomes ["Amy", "Bob",
     * null].
     */
    private static final Comparator<LocalContact> mComparator = new Comparator<LocalContact>() {
        @Override
        public int compare(LocalContact o1, LocalContact o2) {
            if (o1.getName() == null && o2.getName() == null) {
                return 0;
            }
            // 升序，空的排在后面
            if (o1.getName() == null) {
                return 1;
            }
            if (o2.getName() == null) {
                return -1;
            }
            return o1.getName().compareTo(o2.getName());
        }
    };
}
