/*
 * Draws the rows of a search result that mixes groups, phone-book contacts and organisation
 * members, sorted on construction through the base class. Each row may show a letter header, an
 * avatar icon or name text, and a source label. For members with an organisation code, the label
 * is the department name looked up through ContactManager.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;

import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

/**
 * 快速搜索列表Adapter
 *
 */
public class SearchContactAdapter extends BaseContactListAdapter {


    private ContactManager contactManager;

    /**
     * sortItems runs after super(...) has taken the list, so rows are ordered before the first
     * draw.
     */
    public SearchContactAdapter(Context context, List<ContactItem_jwj> list) {
        super(context, list);
        this.contactManager = ContactManager.getInstance(context);
        sortItems();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // An out-of-range position returns a null view instead of a row.
        ContactItem_jwj item = getItem(position);
        if (item == null) {
            return null;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_contact_base, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // init makes the avatar text visible again, because a recycled view may come from a group
        // row that hid it.
        holder.init();
        //根据position获取分类的首字母的Char ascii值
        int section = 0;
        // If the section lookup throws, section stays 0, and the header then shows only when this
        // position equals the position returned for section 0.
        try {
            section = getSectionForPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            holder.catalogTextView.setVisibility(View.VISIBLE);
            holder.catalogTextView.setText(item.getSortLetters());
        } else {
            holder.catalogTextView.setVisibility(View.GONE);
        }

        // type 1 is a group row: the icon from iconResId replaces the name text, and the label
        // reads "群组" (group).
        if (1 == item.type) {
            holder.leftTextView.setVisibility(View.INVISIBLE);
            holder.leftImageView.setVisibility(View.VISIBLE);
            holder.leftImageView.setBackgroundResource(item.iconResId);
            holder.titleTextView.setText(item.getName());
            holder.extraTextView.setText("群组");

        } else if (item.type == 0 && item.isPrivate) {
            // type 0 with isPrivate is labelled "手机通讯录" (phone contacts); every other row,
            // including type 0 without isPrivate, falls to the member branch.
            String name = item.getName();
            String lowName = null;
            if (name != null && name.length() > 2) {
                lowName = name.substring(name.length() - 2);
            } else {
                lowName = name;
            }
            holder.leftTextView.setText(lowName);
            holder.titleTextView.setText(item.getName());
            holder.extraTextView.setText("手机通讯录");
        } else {
            String name = item.getName();
            String lowName = null;
            if (name != null && name.length() > 2) {
                lowName = name.substring(name.length() - 2);
            } else {
                lowName = name;
            }
            holder.leftTextView.setText(lowName);
            holder.titleTextView.setText(item.getName());
            // item.data is cast to OrgMember here, so any such row with data must hold one. A
            // department is looked up only when the org code is non-empty; a missing code or a
            // null dept falls back to "部门通讯录" (department directory).
            if (item.data != null && !TextUtils.isEmpty(((OrgMember) item.data).getOrgCode())) {
                OrgDept dept = contactManager.getOrgDeptById(((OrgMember) item.data).getDeptId());
                if( dept!= null){
                    holder.extraTextView.setText(dept.getDeptName());
                }else {
                    holder.extraTextView.setText("部门通讯录");
                }
            } else {
                holder.extraTextView.setText("部门通讯录");
            }
        }
        return convertView;
    }


    /**
     * extraTextView stays visible, and every branch of getView sets its text, so init does not
     * need to reset it.
     */
    final class ViewHolder {
        TextView catalogTextView;
        TextView leftTextView;
        ImageView leftImageView;
        TextView titleTextView;
        TextView extraTextView;

        public ViewHolder(View convertView) {
            catalogTextView = (TextView) convertView
                    .findViewById(R.id.tv_catalog);
            leftTextView = (TextView) convertView.findViewById(R.id.tv_left);
            leftImageView = (ImageView) convertView.findViewById(R.id.img_left);
            titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
            extraTextView = (TextView) convertView.findViewById(R.id.tv_extra);
            catalogTextView.setVisibility(View.GONE);
            leftTextView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.INVISIBLE);
            extraTextView.setVisibility(View.VISIBLE);
        }

        public void init() {
            catalogTextView.setVisibility(View.GONE);
            leftTextView.setVisibility(View.VISIBLE);
            leftImageView.setVisibility(View.INVISIBLE);
        }
    }
}
