/*
 * Lists chosen members followed by bare phone numbers, with remove buttons. getCount and getItem
 * treat the two lists as one sequence, members first and then numbers. Each add re-sorts both
 * lists through sortItems, which also redraws. Each removal redraws directly. Clicking a row's
 * button removes its entry from the adapter and then reports it to RemoveMemberListener.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectedMemberAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<SelectMember> memberList;
    /**
     * Numbers chosen without a member entry, drawn after every member row.
     */
    protected List<String> telList;

    /**
     * Uses plain String.compareTo order, so "10" sorts before "9".
     */
    private static final Comparator<String> telComparator = new Comparator<String>() {

        @Override
        public int compare(String member1, String member2) {
            return member1.compareTo(member2);
        }
    };

    /**
     * Members without a name sort last. Names A, null and B come out as A, B, null.
     */
    private static final Comparator<SelectMember> memberComparator = new Comparator<SelectMember>() {

        @Override
        public int compare(SelectMember member1, SelectMember member2) {

            if(member1.getName() == null && member2.getName() == null) {
                return 0;
            } else if(member1.getName() == null){
                return 1;
            } else if(member2.getName() == null){
                return -1;
            } else {
                return member1.getName().compareTo(member2.getName());
            }
        }
    };

    protected RemoveMemberListener removeMemberListener;

    /**
     * The lists are kept as passed, not copied, so sorting and later adds or removals change the
     * caller's lists in place.
     */
    public SelectedMemberAdapter(Context context, List<SelectMember> members,List<String> tels) {
        super();
        this.context = context;
        this.memberList = members;
        this.telList = tels;
        inflater = LayoutInflater.from(context);
        if(this.memberList == null) {
            this.memberList = new ArrayList<>(0);
        }
        if(this.telList == null) {
            this.telList = new ArrayList<>(0);
        }

        sortItems();

    }

    public void setRemoveMemberListener(RemoveMemberListener listener) {
        this.removeMemberListener = listener;
    }

    public void addMember(SelectMember selectMember) {
        // An entry that is already equal by SelectMember.equals is ignored.
        if(selectMember == null || memberList.contains(selectMember)) {
            return;
        }

        // An entry with the same number is replaced only by a preferred type; otherwise it is kept
        int memberListSize = memberList.size();
        for(int i = 0; i < memberListSize; i++){
            SelectMember member = memberList.get(i);
            // For the same number with a different type, an existing TYPE_DIAL entry gives way,
            // and a new TYPE_ORG_MEMBER entry always wins. Adding a dial entry over an org-member
            // entry for one number keeps the org member. A matching number always ends the search,
            // whether or not anything was replaced.
            if(selectMember.getTel().equals(member.getTel())) {
                if(selectMember.getType() != member.getType()
                        && (member.getType() == SelectMember.TYPE_DIAL
                            || selectMember.getType() == SelectMember.TYPE_ORG_MEMBER)) {
                    memberList.set(i, selectMember);
                    sortItems();
                }
                return;
            } else if(selectMember.getType() == member.getType()
                    && selectMember.getId() == member.getId() && selectMember.getType() != SelectMember.TYPE_DIAL) {
                // A non-dial entry with the same type and id but another number replaces the old
                // one, so one member never appears twice under different numbers.
                memberList.set(i, selectMember);
                sortItems();
                return;
            }
        }

        // When nothing matched, the entry is appended and the re-sort places it.
        memberList.add(selectMember);
        sortItems();
    }

    /**
     * First tries removal by equals. Otherwise it removes the first entry with the same number and
     * type. The method returns right after removing inside the loop, so the list is not changed
     * while iteration continues.
     */
    public void removeMember(SelectMember selectMember) {
        if(selectMember == null) return;
        if(memberList.contains(selectMember)) {
            memberList.remove(selectMember);
            notifyDataSetChanged();
        } else {
            for(SelectMember member: memberList) {
                if(selectMember.getTel().equals(member.getTel())) {
                    if(selectMember.getType() == member.getType()) {
                        memberList.remove(member);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    public void addTel(String tel) {
        // Null or empty numbers and duplicates are ignored.
        if(TextUtils.isEmpty(tel) || telList.contains(tel)) {
            return;
        }

        telList.add(tel);
        sortItems();
    }

    public void removeTel(String tel) {
        if(TextUtils.isEmpty(tel) || !telList.contains(tel)) {
            return;
        }

        telList.remove(tel);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Members take positions 0 to m-1 and numbers take the rest. With 2 members and 3 numbers,
        // position 3 maps to telList index 1.
        return memberList.size() + telList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < memberList.size()) {
            return memberList.get(position);
        } else if (position >= memberList.size() && position < memberList.size() + telList.size()) {
            return telList.get(position - memberList.size());
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mholder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_meeting_added_contact,
                    parent, false);
            mholder = new ViewHolder(convertView);
            convertView.setTag(mholder);
        } else {
            mholder = (ViewHolder) convertView.getTag();
        }
        // Hidden on every bind because a recycled row may have shown a number. It is shown again
        // below only for members with a non-empty number.
        mholder.tvTel.setVisibility(View.GONE);

        final Object item = getItem(position);
        // An out-of-range position gives null here instead of a row view.
        if(item == null) return null;
        if(item instanceof SelectMember) {
            mholder.tvName.setText(((SelectMember)item).getName());
            // The listener is replaced on every bind, so a recycled button always removes the item
            // it currently shows.
            mholder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMember((SelectMember) item);
                    if(removeMemberListener != null) {
                        removeMemberListener.remove((SelectMember) item);
                    }
                }
            });
            if(!StringUtils.isEmpty(((SelectMember)item).getTel())) {
                mholder.tvTel.setVisibility(View.VISIBLE);
                mholder.tvTel.setText(((SelectMember)item).getTel());
            }
        } else if(item instanceof String) {
            mholder.tvName.setText((String)item);
            mholder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTel((String) item);
                    if(removeMemberListener != null) {
                        removeMemberListener.remove((String) item);
                    }
                }
            });
        }



        return convertView;
    }

    /**
     * Sorts both lists and then redraws, so each add path gets its notification through this call.
     */
    public void sortItems() {
        Collections.sort(memberList, memberComparator);
        Collections.sort(telList, telComparator);

        notifyDataSetChanged();
    }

    protected class ViewHolder {
        ImageButton imageButton;
        TextView tvName;
        TextView tvTel;

        public ViewHolder(View itemView) {
            imageButton = (ImageButton) itemView.findViewById(R.id.imageButton);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvTel = (TextView) itemView.findViewById(R.id.tv_tel);
            tvTel.setVisibility(View.GONE);
        }
    }

    /**
     * The two overloads tell a removed member entry apart from a removed bare number.
     */
    public interface RemoveMemberListener {
        public void remove(SelectMember member);
        public void remove(String tel);
    }
}
