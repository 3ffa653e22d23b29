/*
 * Backs a checkable member list in which each row offers two numbers, tel2 and mobile, and lets at
 * most one of them be marked per member. Selection lives in selectedMap, keyed by org member id.
 * setData builds selectedMap from a map of already chosen entries keyed by phone number. A click
 * on a number either goes to OnNodeSelectedListener or goes straight to setSelected, which updates
 * the map and calls notifyDataSetChanged. That redraw runs getView again, where
 * ViewHolder.setSelected turns the map state into check icons.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.model.DispMember;

public class SelectDispMemberListAdapter extends BaseAdapter {

    private List<DispMember> items;
    /**
     * Holds one state per member id. setSelected ignores ids that are not in this map, so a member
     * can only be toggled after a setData call with a non-null selection map has put it here.
     */
    private Map<Long, MemberSelectedType> selectedMap = new HashMap<>();
    private LayoutInflater inflater;
    private OnNodeSelectedListener onNodeSelectedListener;

    public SelectDispMemberListAdapter(Context context, List<DispMember> items, Map<String, SelectMember> selectedOrgMemMap) {
        inflater = LayoutInflater.from(context);
        setData(items, selectedOrgMemMap);
    }

    /**
     * Tel2 is tested before mobile. If both of a member's numbers are chosen as org members, the
     * member is marked Tel.
     */
    public void setData(List<DispMember> items, Map<String, SelectMember> selectedOrgMemMap) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // When the selection map is null, selectedMap is not rebuilt and keeps the entries from
        // the previous data, even though items has been replaced.
        if(selectedOrgMemMap != null) {
            selectedMap.clear();
            for (DispMember item : this.items) {
                // The chosen entry must have type TYPE_ORG_MEMBER. A number chosen under any other
                // type falls through, and the member is marked Unselected.
                if (selectedOrgMemMap.containsKey(item.getMemTel2())
                        && selectedOrgMemMap.get(item.getMemTel2()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                    selectedMap.put(item.getOrgMemId(), MemberSelectedType.Tel);
                } else if (selectedOrgMemMap.containsKey(item.getMemMobile())
                        && selectedOrgMemMap.get(item.getMemMobile()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                    selectedMap.put(item.getOrgMemId(), MemberSelectedType.Mobile);
                } else {
                    selectedMap.put(item.getOrgMemId(), MemberSelectedType.Unselected);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the caller's list in place, since items holds the list passed in.
     */
    public void clearList() {
        items.clear();
        selectedMap.clear();
        notifyDataSetChanged();
    }

    /**
     * Checking marks Tel or Mobile, depending on which of the member's numbers equals tel. A tel
     * that matches neither leaves the state unchanged but still triggers a redraw. Unchecking sets
     * Unselected whatever tel is.
     */
    public void setSelected(Long orgMemId, boolean isChecked, String tel) {
        if(!selectedMap.containsKey(orgMemId)) {
            return;
        }
        DispMember orgMember = getOrgMember(orgMemId);
        if(orgMember == null) return;
        if(isChecked) {
            // Tel2 is compared first, so if a member's two numbers are equal and match tel, Tel
            // wins.
            if (orgMember.getMemTel2() != null && orgMember.getMemTel2().equals(tel)) {
                selectedMap.put(orgMemId, MemberSelectedType.Tel);
            } else if (orgMember.getMemMobile() != null && orgMember.getMemMobile().equals(tel)) {
                selectedMap.put(orgMemId, MemberSelectedType.Mobile);
            }
        } else {
            selectedMap.put(orgMemId, MemberSelectedType.Unselected);
        }
        notifyDataSetChanged();
    }

    /**
     * Does a linear scan and returns the first item whose id equals orgMemId, or null when the id
     * is null or absent.
     */
    private DispMember getOrgMember(Long orgMemId) {
        if(orgMemId == null) return null;
        for(DispMember item : items) {
            if(orgMemId.equals(item.getOrgMemId())) {
                return item;
            }
        }
        return null;
    }

    public void setOnNodeSelectedListener(OnNodeSelectedListener onNodeSelectedListener) {
        this.onNodeSelectedListener = onNodeSelectedListener;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public DispMember getItem(int i) {
        // An out-of-range index gives null instead of throwing.
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids are not stable when the data changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_base, arg2, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // A recycled row may still hold the listeners and hidden check layouts of its previous
        // member. init clears the listeners and shows both layouts before this member is bound.
        holder.init();
        DispMember orgMember = getItem(position);

        String memName = orgMember.getMemName();
        holder.titleTextView.setText(memName);
        // The avatar text keeps only the last two characters of the name. A four-character name
        // "ABCD" shows "CD", and names of two characters or fewer appear whole.
        if(memName != null && memName.length() > 2) {
            memName = memName.substring(memName.length() - 2);
        }
        holder.leftTextView.setText(memName);
        // An id missing from selectedMap yields null, which ViewHolder.setSelected handles in its
        // last branch and draws both icons unselected.
        holder.setSelected(selectedMap.get(orgMember.getOrgMemId()), orgMember);
        bindClickListener(holder, orgMember);
        return convertView;
    }

    /**
     * Each click reads the current state from selectedMap rather than the state at bind time. When
     * a listener is set, the adapter's own state changes only if that listener calls setSelected.
     */
    private void bindClickListener(ViewHolder holder, final DispMember orgMember) {
        holder.telCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking tel while the member is marked Mobile gives isChecked false, so a check
                // is requested. setSelected then replaces Mobile with Tel.
                boolean isChecked = selectedMap.get(orgMember.getOrgMemId()) == MemberSelectedType.Tel;
                if(onNodeSelectedListener != null) {
                    onNodeSelectedListener.onSelectedChange(orgMember, orgMember.getMemTel2(), !isChecked);
                } else {
                    setSelected(orgMember.getOrgMemId(), !isChecked, orgMember.getMemTel2());
                }
            }
        });
        holder.mobileCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = selectedMap.get(orgMember.getOrgMemId()) == MemberSelectedType.Mobile;
                if(onNodeSelectedListener != null) {
                    onNodeSelectedListener.onSelectedChange(orgMember, orgMember.getMemMobile(), !isChecked);
                } else {
                    setSelected(orgMember.getOrgMemId(), !isChecked, orgMember.getMemMobile());
                }
            }
        });
    }

    /**
     * tel is the number whose layout was clicked, and isChecked is the requested new state, the
     * inverse of the current one.
     */
    public interface OnNodeSelectedListener {
        void onSelectedChange(DispMember orgMember, String tel, boolean isChecked);
    }

    /**
     * Caches a row's child views so that a recycled row is not searched again with findViewById.
     */
    final class ViewHolder {
        TextView catalogTextView;
        TextView titleTextView;
        LinearLayout checkLayout;
        ImageView checkImageView;
        LinearLayout telCheckLayout;
        ImageView telCheckImageView;
        LinearLayout mobileCheckLayout;
        ImageView mobileCheckImageView;
        TextView leftTextView;
        ImageView leftImageView;

        public ViewHolder(View view) {
            catalogTextView = (TextView) view.findViewById(R.id.tv_catalog);
            leftTextView = (TextView) view.findViewById(R.id.tv_left);
            leftImageView = (ImageView) view.findViewById(R.id.img_left);
            titleTextView = (TextView) view.findViewById(R.id.tv_title);
            checkImageView = (ImageView) view.findViewById(R.id.iv_check);
            checkLayout = (LinearLayout) view.findViewById(R.id.ll_check);
            telCheckLayout = (LinearLayout) view.findViewById(R.id.ll_check_tel);
            telCheckImageView = (ImageView) view.findViewById(R.id.iv_check_tel);
            mobileCheckLayout = (LinearLayout) view.findViewById(R.id.ll_check_mobile);
            mobileCheckImageView = (ImageView) view.findViewById(R.id.iv_check_mobile);
            // The catalog header and the single check icon stay hidden. Only the per-number tel
            // and mobile checks are used in this list.
            catalogTextView.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.GONE);
            telCheckLayout.setVisibility(View.VISIBLE);
            mobileCheckLayout.setVisibility(View.VISIBLE);
        }
        public void init() {
            catalogTextView.setVisibility(View.GONE);
            leftImageView.setVisibility(View.INVISIBLE);
            leftTextView.setVisibility(View.VISIBLE);
            telCheckLayout.setOnClickListener(null);
            mobileCheckLayout.setOnClickListener(null);
            telCheckLayout.setVisibility(View.VISIBLE);
            mobileCheckLayout.setVisibility(View.VISIBLE);
        }
        /**
         * Layouts for empty numbers are hidden after init has made them visible. Every branch sets
         * both icons, so a recycled row never keeps the previous member's check marks.
         */
        public void setSelected(MemberSelectedType selectedType, DispMember orgMember) {
            if(TextUtils.isEmpty(orgMember.getMemTel2())) {
                telCheckLayout.setVisibility(View.GONE);
            }
            if(TextUtils.isEmpty(orgMember.getMemMobile())) {
                mobileCheckLayout.setVisibility(View.GONE);
            }

            if(selectedType == MemberSelectedType.Tel) {
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                return;
            } else if(selectedType == MemberSelectedType.Mobile) {
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                return;
            } else {
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                return;
            }
        }
    }
}
