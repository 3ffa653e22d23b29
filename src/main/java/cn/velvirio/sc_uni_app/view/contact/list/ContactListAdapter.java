/*
 * Concrete contact list adapter that draws each item as a row with an optional letter header, a
 * two-character name badge and the full name. Because the base class checks for this type,
 * setItems, addItem and addItems here only refresh, so the list is sorted only when it is passed
 * to the two-argument constructor.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;

import java.util.List;

/**
 * 通讯录组织结构树——联系人列表适配器类
 */
public class ContactListAdapter extends BaseContactListAdapter {

    /**
     * When true, letter headers are hidden on every row.
     */
    private boolean isSearch = false;
    private final static String TAG = ContactListAdapter.class.getCanonicalName();

    public ContactListAdapter(Context context) {
        // Leaves items null until setItems supplies a list.
        super(context);
    }

    public ContactListAdapter(Context context, List<ContactItem_jwj> items) {
        super(context, items);
        sortItems();
    }

    public void setIsSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem_jwj item = this.getItem(position);

        if (item == null) {
            return null;
        }

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_base, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
         // 得到分类显示的position值
        int section = 0;
        try {
             // Rows whose letters throw here keep section 0, a code no letter has, so they get no
             // header.
             section = getSectionForPosition(position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 相同首字母的项只显示第一个（A，B等），搜索时不显示
        if ( !isSearch && position == getPositionForSection(section)) {
            viewHolder.catalogTextView.setVisibility(View.VISIBLE);
            viewHolder.catalogTextView.setText(item.getSortLetters());
        }
        else {
            viewHolder.catalogTextView.setVisibility(View.GONE);
        }

        String lefttext = item.getName();
        if (lefttext != null) {
            // The badge keeps the last two characters of the name, so a five-character name shows
            // its final two; names of two characters or fewer show whole.
            lefttext = lefttext.length() > 2 ? lefttext.substring(lefttext.length() - 2) : lefttext;

        }

        viewHolder.leftTextView.setText(lefttext);
        viewHolder.titleTextView.setText(item.getName());
        return convertView;
    }

    /**
     * ViewHolder
     */
    final class ViewHolder {
        TextView catalogTextView;
        TextView leftTextView;
        ImageView leftImageView;
        TextView titleTextView;

        public ViewHolder(View view) {
            catalogTextView = (TextView) view.findViewById(R.id.tv_catalog);
            leftTextView = (TextView) view.findViewById(R.id.tv_left);
            leftImageView = (ImageView) view.findViewById(R.id.img_left);
            titleTextView = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
