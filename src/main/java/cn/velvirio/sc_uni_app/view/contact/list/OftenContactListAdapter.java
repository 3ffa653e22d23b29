/*
 * Shows a list of recent contacts whose data are organisation members, and lets the user pick
 * either the second telephone or the mobile number for each member. The constructor copies each
 * item's member into memberList and seeds selectedMap from a map keyed by phone number. getView
 * draws each row from selectedMap and binds two toggle areas to it. A tap goes to
 * onNodeSelectedListener, which receives the member, the number and the wanted state; when no
 * listener is set, it goes straight to setSelected, which updates selectedMap and redraws. Each
 * member holds at most one selected number at a time.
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

import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * 最近联系人列表Adapter
 *
 */
public class OftenContactListAdapter extends BaseAdapter {

    // 列表项列表
    private List<OftenContact> items = new ArrayList<>();
    // 所有人员列表
    private List<OrgMember> memberList = new ArrayList<>();
    /**
     * Selection state per member id, one of Tel, Mobile or Unselected; only the constructor adds
     * ids, so an id absent here can never be selected later.
     */
    private Map<Long, MemberSelectedType> selectedMap = new HashMap<>();
    private LayoutInflater inflater;
    // 通知已选择变化的监听器
    private OnNodeSelectedListener onNodeSelectedListener;

    /**
     * Every item's data is cast to OrgMember, so a list holding other data fails here with a
     * ClassCastException. When members is null the method returns before filling memberList and
     * selectedMap, so every row is drawn unselected and setSelected ignores every id.
     */
    public OftenContactListAdapter(Context context, List<OftenContact> list, Map<String,SelectMember> members) {
        inflater = LayoutInflater.from(context);
        this.items = list;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if( members == null){
            return;
        }
        for( OftenContact c: this.items){
            OrgMember member = (OrgMember) c.getData();
            memberList.add(member);
            // The second telephone is tested before the mobile, so a member whose two numbers both
            // appear in members as TYPE_ORG_MEMBER starts as Tel; a key whose entry has another
            // type counts as no match.
            if( members.containsKey(member.getMemTel2()) && members.get(member.getMemTel2()).getType() == SelectMember.TYPE_ORG_MEMBER){
                selectedMap.put(member.getId(), MemberSelectedType.Tel);
            }else if( members.containsKey(member.getMemMobile()) && members.get(member.getMemMobile()).getType() == SelectMember.TYPE_ORG_MEMBER ){
                selectedMap.put(member.getId(), MemberSelectedType.Mobile);
            }else{
                selectedMap.put(member.getId(),MemberSelectedType.Unselected);
            }
        }
    }

    /**
     * 设置已选择项变化通知监听器
     *
     * @param listener
     */
    public void setOnNodeSelectedListener(OnNodeSelectedListener listener) {
        this.onNodeSelectedListener = listener;
    }

    /**
     * 设置选择状态
     *
     * @param memberId
     * @param isSelected
     */
    public void setSelected(Long memberId, boolean isSelected, String tel) {
        // Ids the constructor did not add are ignored, and the member must also be found in
        // memberList before anything changes.
        if (!selectedMap.containsKey(memberId)) {
            return;
        }
        OrgMember member = getOrgMember(memberId);
        if (member == null) {
            return;
        }
        // A select request only takes effect when tel equals the second telephone (checked first)
        // or the mobile; any other number leaves the state as it was, though the list is still
        // refreshed. Deselect ignores tel and clears whichever number was chosen.
        if (isSelected) {
            if( member.getMemTel2()!= null && member.getMemTel2().equals(tel)){
                selectedMap.put(memberId, MemberSelectedType.Tel);
            }else if( member.getMemMobile() != null && member.getMemMobile().equals(tel)){
                selectedMap.put(memberId, MemberSelectedType.Mobile);
            }
        } else {
            selectedMap.put(memberId, MemberSelectedType.Unselected);
        }
        // 刷新列表
        notifyDataSetChanged();
    }


    /**
     * 获取成员信息
     *
     * @param memberId
     * @return
     */
    private OrgMember getOrgMember(Long memberId) {
        // Linear search by id over memberList; returns null for a null id or when no member
        // matches.
        if (memberId != null) {
            for (OrgMember m : memberList) {
                if (memberId.equals(m.getId())) {
                    return m;
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OftenContact getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list order changes.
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
        // Rows are recycled, so init resets visibility and drops the click listeners bound for the
        // member this view showed before, ahead of binding new ones.
        holder.init();
        OftenContact c = getItem(position);
        String name = ((OrgMember) c.getData()).getMemName();
        holder.titleTextView.setText(name);
        // The avatar text is the last two characters of the name, e.g. "ABCD" gives "CD"; a name
        // of two or fewer characters, or null, is shown whole.
        String lowName = null;
        if (name != null && name.length() > 2) {
            lowName = name.substring(name.length() - 2);
        } else {
            lowName = name;
        }
        holder.leftTextView.setText(lowName);
        // The state is looked up by the item's data id; a missing entry comes back null and is
        // drawn as unselected.
        holder.setSelected(selectedMap.get(c.getDataId()), (OrgMember) c.getData());
        bindClickListener(holder, (OrgMember) c.getData());
        return convertView;
    }


    /**
     * Receives the member, the tapped number and the requested new state; while a listener is set,
     * a tap does not change the adapter's own state, so the row only changes once setSelected is
     * called.
     */
    public static interface OnNodeSelectedListener {
        void onSelectedChange(OrgMember member, String tel, boolean isSelected);
    }

    /**
     * 绑定用来响应选择状态变化的点击监听器
     *
     * @param holder
     */
    private void bindClickListener(ViewHolder holder, final OrgMember member) {
        holder.telCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles only the tel choice: state Tel requests deselect, while Mobile or
                // Unselected requests selecting the second telephone, e.g. from Mobile this leads
                // setSelected to replace Mobile with Tel.
                boolean isSelected= false;
                MemberSelectedType mt = selectedMap.get(member.getId());
                if( mt == MemberSelectedType.Tel){
                    isSelected = true;
                }
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener.onSelectedChange(member, member.getMemTel2(), !isSelected);
                } else {
                    setSelected(member.getId(), !isSelected, member.getMemTel2());
                }

            }
        });
        holder.mobileCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the tel handler for the mobile number: state Mobile requests deselect,
                // anything else requests selecting the mobile.
                boolean isSelected= false;
                MemberSelectedType mt = selectedMap.get(member.getId());
                if( mt == MemberSelectedType.Mobile){
                    isSelected = true;
                }
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener.onSelectedChange(member, member.getMemMobile(), !isSelected);
                } else {
                    setSelected(member.getId(), !isSelected, member.getMemMobile());
                }
            }
        });
    }

    /**
     * Holds the row views of item_contact_base; this list uses the two per-number toggles and
     * keeps the single checkImageView hidden.
     */
    final class ViewHolder {
        TextView catalogTextView;
        TextView leftTextView;
        ImageView leftImageView;
        TextView titleTextView;
        ImageView checkImageView;
        LinearLayout checkLayout;
        LinearLayout telCheckLayout, mobileCheckLayout;
        ImageView telCheckImageView, mobileCheckImageView;

        public ViewHolder(View convertView) {
            catalogTextView = (TextView) convertView
                    .findViewById(R.id.tv_catalog);
            leftTextView = (TextView) convertView.findViewById(R.id.tv_left);
            leftImageView = (ImageView) convertView.findViewById(R.id.img_left);
            titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
            checkImageView = (ImageView) convertView.findViewById(R.id.iv_check);
            checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_check);
            telCheckLayout = (LinearLayout) convertView.findViewById(R.id.ll_check_tel);
            telCheckImageView = (ImageView) convertView.findViewById(R.id.iv_check_tel);
            mobileCheckLayout = (LinearLayout) convertView.findViewById(R.id.ll_check_mobile);
            mobileCheckImageView = (ImageView) convertView.findViewById(R.id.iv_check_mobile);
            catalogTextView.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
        }

        public void init() {
            catalogTextView.setVisibility(View.GONE);
            leftImageView.setVisibility(View.INVISIBLE);
            leftTextView.setVisibility(View.VISIBLE);
            checkLayout.setVisibility(View.GONE);
            telCheckLayout.setOnClickListener(null);
            mobileCheckLayout.setOnClickListener(null);
        }

        /**
         * The check area is always shown, but each number's toggle is hidden when that number is
         * empty, so a member with only a mobile shows one toggle. The icons follow the state; null
         * falls to the last branch and both icons show unselected.
         */
        public void setSelected(MemberSelectedType selected, OrgMember member) {
            checkLayout.setVisibility(View.VISIBLE);
            checkImageView.setVisibility(View.GONE);
            telCheckLayout.setVisibility(View.VISIBLE);
            mobileCheckLayout.setVisibility(View.VISIBLE);
            if( TextUtils.isEmpty(member.getMemTel2())){
                telCheckLayout.setVisibility(View.GONE);
            }
            if( TextUtils.isEmpty(member.getMemMobile())){
                mobileCheckLayout.setVisibility(View.GONE);
            }
            if (selected == MemberSelectedType.Tel) {
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
            } else if( selected == MemberSelectedType.Mobile){
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
            }else{
                telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
            }
        }
    }
}
