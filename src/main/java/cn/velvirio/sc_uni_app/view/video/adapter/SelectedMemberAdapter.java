/*
 * Backs a list view with two lists at once: selected organization members first, then bare phone
 * numbers, each row showing a name or number and a remove button. Adds skip duplicates and resort
 * both lists; removes drop the entry and redraw, with no resort needed because the order is kept.
 * The remove button updates the adapter first and then tells the optional RemoveMemberListener, so
 * the owner can sync its own selection. The lists passed to the constructor are stored and changed
 * directly, not copied.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.contact.model.OrgMember;

/**
 * 已选中联系人或电话的适配器
 */
public class SelectedMemberAdapter extends BaseAdapter{

    /**
     * Callback for rows removed by tapping their button; the overload that is called matches the
     * row type.
     */
    public interface RemoveMemberListener {
        void remove(OrgMember orgMember);
        void remove(String tel);
    }

    protected Context context;
    protected List<OrgMember> memberList;
    protected List<String> telList;
    protected RemoveMemberListener removeMemberListener;
    protected LayoutInflater inflater;

    public void setRemoveMemberListener(RemoveMemberListener removeMemberListener) {
        this.removeMemberListener = removeMemberListener;
    }

    public SelectedMemberAdapter(Context context, List<OrgMember> memberList, List<String> telList) {
        this.context = context;
        this.memberList = memberList;
        this.telList = telList;
        this.inflater = LayoutInflater.from(context);
        // Null inputs become empty lists, so every later method can use both lists without null
        // checks.
        if(this.memberList == null) {
            this.memberList = new ArrayList<OrgMember>(0);
        }
        if(this.telList == null) {
            this.telList = new ArrayList<String>(0);
        }
        sortItems();
    }

    public void addOrgMember(OrgMember orgMember) {
        if(orgMember == null) return;
        // Duplicates are rejected both by equals and by matching id, so a different OrgMember
        // object with the same id is also ignored.
        if(memberList.contains(orgMember)) return;

        for(OrgMember m : memberList) {
            if(orgMember.getId().equals(m.getId())) {
                return;
            }
        }

        memberList.add(orgMember);
        sortItems();
    }

    public void removeOrgMember(OrgMember orgMember) {
        // Removal tries equals first and falls back to id matching, mirroring the two duplicate
        // checks in addOrgMember; only the first id match is removed, and returning right away
        // stops iteration over the list just changed.
        if(memberList.contains(orgMember)) {
            memberList.remove(orgMember);
            notifyDataSetChanged();
            return;
        }

        for(OrgMember m : memberList) {
            if(orgMember.getId().equals(m.getId())) {
                memberList.remove(m);
                notifyDataSetChanged();
                return;
            }
        }

    }

    public void addTel(String tel) {
        if(TextUtils.isEmpty(tel)) return;
        if(telList.contains(tel)) return;

        telList.add(tel);
        sortItems();
    }

    public void removeTel(String tel){
        if(TextUtils.isEmpty(tel)) return;
        if(!telList.contains(tel)) return;

        telList.remove(tel);
        notifyDataSetChanged();
    }

    /**
     * Also called by the constructor and both add methods; it ends with notifyDataSetChanged, so
     * callers need not call it.
     */
    public void sortItems() {
        Collections.sort(memberList, memberComparator);
        Collections.sort(telList, telComparator);
        notifyDataSetChanged();
    }

    private static final Comparator<OrgMember> memberComparator = new Comparator<OrgMember>() {
        @Override
        public int compare(OrgMember lhs, OrgMember rhs) {
            if(lhs == null || rhs == null) return 0;
            // Members are ordered by sort index ascending; ties fall back to the first letter, or
            // to the member name when that is empty. Example: indexes 2 and 5 give 2 - 5 = -3, so
            // the index-2 member comes first.
            if(lhs.getSortIndex().equals(rhs.getSortIndex())) {
                String lkey = !TextUtils.isEmpty(lhs.getFirstLetter())? lhs.getFirstLetter() : lhs.getMemName();
                String rkey = !TextUtils.isEmpty(rhs.getFirstLetter())? rhs.getFirstLetter() : rhs.getMemName();
                return lkey.compareTo(rkey);
            }else {
                return lhs.getSortIndex() - rhs.getSortIndex();
            }
        }
    };

    private static final Comparator<String> telComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // Plain lexicographic order, so "123" sorts before "9".
            return lhs.compareTo(rhs);
        }
    };

    @Override
    public int getCount() {
        // Positions 0 to memberList.size()-1 are members, and the rest are numbers.
        return memberList.size() + telList.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 members and 3 numbers, position 1 returns the second member and position
        // 3 returns telList.get(1); positions outside 0 to 4 return null.
        if(position >=0 && position < memberList.size()) {
            return memberList.get(position);
        }else if(position >= memberList.size() && position < memberList.size() + telList.size()) {
            return telList.get(position - memberList.size());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // New rows inflate the layout and cache their two views in a tag holder; recycled rows
        // reuse that holder.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_meeting_added_contact, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageButton = (ImageButton)convertView.findViewById(R.id.imageButton);
            viewHolder.textView = (TextView)convertView.findViewById(R.id.tv_name);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }


        final Object item = getItem(position);
        if (item == null) {
            return null;
        }

        if(item instanceof OrgMember) {
            viewHolder.textView.setText(((OrgMember)item).getMemName());
            // A fresh listener is set on every bind through the captured final item, so a recycled
            // button always removes the item now shown.
            viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeOrgMember((OrgMember)item);
                    if(removeMemberListener != null) {
                        removeMemberListener.remove((OrgMember)item);
                    }
                }
            });
        }else if(item instanceof String) {
            viewHolder.textView.setText((String)item);
            viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTel((String)item);
                    if(removeMemberListener != null) {
                        removeMemberListener.remove((String)item);
                    }
                }
            });
        }

        return convertView;
    }

    protected class ViewHolder {
        TextView textView;
        ImageButton imageButton;
    }
}
