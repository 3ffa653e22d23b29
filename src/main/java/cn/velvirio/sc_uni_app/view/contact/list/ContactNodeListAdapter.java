/*
 * Adapter for one level of an organisation tree that lists departments first and then members in a
 * single list, with optional per-member selection. Positions below the department count map to
 * deptList and the rest to memberList; both lists are sorted at construction. Selection state
 * lives in selectedMap keyed by member id, seeded from a caller map keyed by phone numbers and
 * afterwards changed through setSelected and toggleSelected, which ignore ids it lacks. Row clicks
 * arrive through onItemClick and number-check clicks through listeners bound in getView, and both
 * report to the OnNodeSelectedListener when one is set.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.contact.MemberSelectedType;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

/**
 * Function:联系人列表内容适配器类
 */
public class ContactNodeListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater inflater;
    private Context context;
    // 以member id作为key值，将member选中状态存到selectedMap中并及时更新
    private Map<Long, MemberSelectedType> selectedMap = new HashMap<Long, MemberSelectedType>();
    /**
     * Used only by getView to count a department's children; nulled by destroy.
     */
    private ContactManager contactManager;
    private List<OrgDept> deptList;
    private List<OrgMember> memberList;
    private OnNodeSelectedListener onNodeSelectedListener;
    /**
     * Turns on the check controls for member rows and lets row clicks change selection.
     */
    private boolean showSelect = false;
    /**
     * Switches from one check per member to separate checks for the desk number and the mobile
     * number.
     */
    private boolean showMobile = false;
    //目录详情列表排序方法设置
    private static final Comparator<OrgDept> deptComparator = new Comparator<OrgDept>() {
        @Override
        public int compare(OrgDept lhs, OrgDept rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            // Ascending sortIndex, then ascending id; the sign of the id difference is mapped to
            // -1, 0 or 1 because a long difference can't be returned as an int directly.
            int result = lhs.getSortIndex() - rhs.getSortIndex();
            if (result == 0) {
                long lhsId = lhs.getId();
                long rhsId = rhs.getId();
                if (lhsId - rhsId < 0) {
                    result = -1;
                }
                else if (lhsId - rhsId != 0) {
                    result = 1;
                }
            }
            return result;
        }
    };

    /**
     * Ascending sortIndex, then by first letter, falling back to the member name when the first
     * letter is empty; equal indexes with letters "L" and "W" put L first.
     */
    private static final Comparator<OrgMember> memberComparator = new Comparator<OrgMember>() {
        @Override
        public int compare(OrgMember lhs, OrgMember rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            // sortIndex is an object, so equals checks the tie before the values are unboxed and
            // subtracted.
            if (!lhs.getSortIndex().equals(rhs.getSortIndex())) {
                return lhs.getSortIndex() - rhs.getSortIndex();
            }
            String lhsS = TextUtils.isEmpty(lhs.getFirstLetter()) ? lhs.getMemName() : lhs.getFirstLetter();
            String rhsS = TextUtils.isEmpty(rhs.getFirstLetter()) ? rhs.getMemName() : rhs.getFirstLetter();
            return lhsS.compareTo(rhsS);
        }
    };

    public ContactNodeListAdapter(Context context, ContactManager contactManager, List<OrgDept> deptList,
            List<OrgMember> memberList, Map<String, SelectMember> selectedMap) {
        this.context = context;
        this.contactManager = contactManager;
        this.deptList = deptList;
        this.memberList = memberList;

        inflater = LayoutInflater.from(context);

        // Null lists become empty so getCount and getItem need no null checks.
        if (this.deptList == null) {
            this.deptList = new ArrayList<OrgDept>(0);
        }
        if (this.memberList == null) {
            this.memberList = new ArrayList<OrgMember>(0);
        }
        // 遍历所有成员，如果该成员在已选Map中，则将该成员选中的电话或手机号码的标记赋给当前selectedMap
        if (selectedMap != null) {
            // Checks memTel2, then the mobile, then memTel, counting only entries of
            // TYPE_ORG_MEMBER; the first hit decides between Tel and Mobile, and members with no
            // hit get Unselected. When the caller map is null no entries are made, so the
            // selection methods below have nothing to act on.
            for (OrgMember member : this.memberList) {
                if (selectedMap.containsKey(member.getMemTel2())
                        && selectedMap.get(member.getMemTel2()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Tel);
                }
                else if (selectedMap.containsKey(member.getMemMobile())
                        && selectedMap.get(member.getMemMobile()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Mobile);
                }
                // SelectMemberActivity stores its picks under memTel
                else if (selectedMap.containsKey(member.getMemTel())
                        && selectedMap.get(member.getMemTel()).getType() == SelectMember.TYPE_ORG_MEMBER) {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Tel);
                }
                else {
                    this.selectedMap.put(member.getId(), MemberSelectedType.Unselected);
                }
            }
        }

        // Sorts in place, so lists passed in by the caller are reordered as well.
        sortItems();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Afterwards getView hands recycled rows back unchanged, since it checks context first.
        this.onNodeSelectedListener = null;
        this.context = null;
        this.contactManager = null;
    }

    /**
     * sortItems(对list排序)
     */
    public void sortItems() {
        // 部门排序
        Collections.sort(deptList, deptComparator);
        // 人员排序
        Collections.sort(memberList, memberComparator);
        // Public, so callers that edit either list can restore the order and refresh in one call.
        notifyDataSetChanged();
    }

    /**
     * setSelected(设置选取标识)
     *
     * @param id       成员id
     * @param selected 是否选中
     * @param tel      选中的号码
     */
    public void setSelected(Long id, boolean selected, String tel) {
        // Ids not seeded at construction are ignored, as are ids not found in memberList.
        if (!selectedMap.containsKey(id)) {
            return;
        }
        OrgMember member = getOrgMember(id);
        if (member == null) {
            return;
        }
        if (selected) {
            // Without number choice any selection is stored as Tel, which the single check draws
            // simply as selected.
            if (!showMobile) {
                selectedMap.put(id, MemberSelectedType.Tel);
            }
            else {
                // In number mode the given number picks the slot: matching memTel2 gives Tel,
                // matching the mobile gives Mobile, and a number matching neither leaves the state
                // as it was while still refreshing.
                if (member.getMemTel2() != null && member.getMemTel2().equals(tel)) {
                    selectedMap.put(id, MemberSelectedType.Tel);
                }
                else if (member.getMemMobile() != null && member.getMemMobile().equals(tel)) {
                    selectedMap.put(id, MemberSelectedType.Mobile);
                }
            }

        }
        else {
            selectedMap.put(id, MemberSelectedType.Unselected);
        }
        notifyDataSetChanged();
    }

    /**
     * 切换选中状态
     *
     * @param member 成员对象
     */
    public void toggleSelected(OrgMember member) {
        if (!selectedMap.containsKey(member.getId())) {
            return;
        }
        MemberSelectedType type = selectedMap.get(member.getId());
        // Unselected becomes Tel; Tel and Mobile both become Unselected.
        if (type == MemberSelectedType.Unselected) {
            selectedMap.put(member.getId(), MemberSelectedType.Tel);
        }
        else {
            selectedMap.put(member.getId(), MemberSelectedType.Unselected);
        }
        notifyDataSetChanged();
    }

    /**
     * isItemSelected(获取选取标志)
     *
     * @param member 成员对象
     * @return 是否已选中
     */
    public boolean isItemSelected(OrgMember member) {
        // Tel and Mobile both count as selected; members without an entry count as unselected.
        return selectedMap.containsKey(member.getId())
                && selectedMap.get(member.getId()) != MemberSelectedType.Unselected;
    }

    /**
     * 设置是否显示选中标识
     *
     * @param showSelect 是否显示
     */
    public void setShowSelect(boolean showSelect) {
        this.showSelect = showSelect;
    }

    /**
     * setShowMobile(设置是否显示手机号码)
     *
     * @param showMobile 是否显示
     */
    public void setShowMobile(boolean showMobile) {
        this.showMobile = showMobile;
    }

    /**
     * setOnNodeSelectedListener(设置接口监听事件)
     *
     * @param listener 接口监听事件
     */
    public void setOnNodeSelectedListener(OnNodeSelectedListener listener) {
        this.onNodeSelectedListener = listener;
    }

    /**
     * getOrgMember(根据id获取成员中对象)
     *
     * @param id 成员id
     * @return 成员对象
     */
    private OrgMember getOrgMember(Long id) {
        // Linear search through memberList by boxed id equality.
        if (id == null) {
            return null;
        }
        for (OrgMember member : memberList) {
            if (id.equals(member.getId())) {
                return member;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // Departments fill positions 0 to deptList.size() - 1 and members follow: 3 departments
        // and 5 members give 8 rows, with member 0 at position 3.
        return deptList.size() + memberList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < deptList.size()) {
            return deptList.get(position);
        }
        // In that example position 4 gives memberList.get(1), and anything outside 0 to 7 gives
        // null.
        if (position >= deptList.size() && position < deptList.size() + memberList.size()) {
            return memberList.get(position - deptList.size());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change when the lists are re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 已释放资源时不再绑定视图
        if (context == null) {
            return convertView;
        }

        Object item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_base, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Resets visibility and clears the number-check listeners so a recycled row keeps nothing
        // from the item it showed before.
        viewHolder.init();

        if (item instanceof OrgDept) {
            viewHolder.departLeftImageView.setVisibility(View.VISIBLE);
            viewHolder.leftImageView.setVisibility(View.GONE);
            viewHolder.leftTextView.setVisibility(View.INVISIBLE);
            viewHolder.deptChildView.setVisibility(View.VISIBLE);

            viewHolder.titleTextView.setText(((OrgDept) item).getDeptName());
            // The badge adds the departments and the members the manager returns for this
            // department's org code, queried again on every bind.
            int count = contactManager.getOrgDeptsByParentOrgCode(((OrgDept) item).getOrgCode()).size()
                    + contactManager.getOrgMembersByParentOrgCode(((OrgDept) item).getOrgCode()).size();
            viewHolder.deptChildView.setText(String.valueOf(count));
        }
        else if (item instanceof OrgMember) {
            viewHolder.departLeftImageView.setVisibility(View.GONE);
            viewHolder.leftImageView.setVisibility(View.VISIBLE);
            viewHolder.leftImageView.setImageResource(R.drawable.default_mem_portrait);
            OrgMember member = ((OrgMember) item);
            String title = member.getMemName();
            viewHolder.titleTextView.setText(title);
            if (showSelect) {
                // A member missing from selectedMap passes a null type, which draws as unselected.
                viewHolder.setSelected(showMobile, selectedMap.get(member.getId()), member);
                // Per-number listeners are bound only in number mode; in single-check mode the row
                // click handles selection.
                if (showMobile) {
                    bindClickListener(viewHolder, member);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = getItem(position);
        if (item != null && (item instanceof OrgDept)) {
            //点击部门
            if (onNodeSelectedListener != null) {
                onNodeSelectedListener.onClickDept((OrgDept) item);
            }
        }
        else if ((item != null && item instanceof OrgMember)) {
            //点击人员
            if (onNodeSelectedListener != null) {
                // Members always report onClickMember first, whether or not selection is on.
                onNodeSelectedListener.onClickMember((OrgMember) item);
            }
            // In number mode a row click changes no selection; the number checks handle it
            // instead.
            if (showSelect) {
                //非选号码
                if (!showMobile) {
                    //通知监听者，返回true时再更新选中状态
                    if (onNodeSelectedListener != null) {
                        // The listener decides: the state changes only when onSingleSelected
                        // returns true for the target state.
                        OrgMember orgMember = (OrgMember) item;
                        boolean selected = isItemSelected(orgMember);
                        // onSingleSelected最后一个参数为目标选中状态，与当前状态相反
                        if (onNodeSelectedListener.onSingleSelected(orgMember, !selected)) {
                            setSelected(orgMember.getId(), !selected, null);
                        }

                    }
                    else {
                        //无监听时直接切换选中状态
                        toggleSelected((OrgMember) item);
                    }
                }
            }
        }
    }

    /**
     * Each click computes the opposite of that number's current state; with a listener it only
     * reports it and leaves selectedMap alone, otherwise it applies it through setSelected. A
     * member selected by mobile clicking the desk check gets checked false, so setSelected stores
     * Tel.
     */
    private void bindClickListener(final ViewHolder viewHolder, final OrgMember orgMember) {
        viewHolder.telCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = selectedMap.get(orgMember.getId()) == MemberSelectedType.Tel;
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener
                            .onTelSelectedChange(orgMember, orgMember.getMemTel2(), !checked);
                }
                else {
                    setSelected(orgMember.getId(), !checked, orgMember.getMemTel2());
                }
            }
        });
        viewHolder.mobileCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = selectedMap.get(orgMember.getId()) == MemberSelectedType.Mobile;
                if (onNodeSelectedListener != null) {
                    onNodeSelectedListener
                            .onTelSelectedChange(orgMember, orgMember.getMemMobile(), !checked);
                }
                else {
                    setSelected(orgMember.getId(), !checked, orgMember.getMemMobile());
                }
            }
        });
    }

    /**
     * ViewHolder
     */
    final class ViewHolder {
        TextView catalogTextView;
        TextView leftTextView;
        CircleImageView leftImageView;
        ImageView departLeftImageView;
        TextView titleTextView;
        TextView deptChildView;

        LinearLayout checkLayout;
        ImageView checkImageView;
        LinearLayout telCheckLayout;
        ImageView telCheckImageView;
        LinearLayout mobileCheckLayout;
        ImageView mobileCheckImageView;

        /**
         * Header and check area start hidden; this adapter never shows the header.
         */
        public ViewHolder(View view) {
            catalogTextView = (TextView) view.findViewById(R.id.tv_catalog);
            leftTextView = (TextView) view.findViewById(R.id.tv_left);
            leftImageView = (CircleImageView) view.findViewById(R.id.img_left);
            departLeftImageView = (ImageView) view.findViewById(R.id.depart_img_left);
            titleTextView = (TextView) view.findViewById(R.id.tv_title);
            deptChildView = (TextView) view.findViewById(R.id.tv_dept_child);

            checkLayout = (LinearLayout) view.findViewById(R.id.ll_check);
            checkImageView = (ImageView) view.findViewById(R.id.iv_check);
            telCheckLayout = (LinearLayout) view.findViewById(R.id.ll_check_tel);
            telCheckImageView = (ImageView) view.findViewById(R.id.iv_check_tel);
            mobileCheckLayout = (LinearLayout) view.findViewById(R.id.ll_check_mobile);
            mobileCheckImageView = (ImageView) view.findViewById(R.id.iv_check_mobile);

            catalogTextView.setVisibility(View.GONE);
            checkLayout.setVisibility(View.GONE);
        }

        /**
         * Called on every bind so recycled rows start from a blank state.
         */
        public void init() {
            catalogTextView.setVisibility(View.GONE);

            departLeftImageView.setVisibility(View.GONE);

            leftImageView.setVisibility(View.INVISIBLE);
            leftTextView.setVisibility(View.INVISIBLE);

            deptChildView.setVisibility(View.GONE);

            checkLayout.setVisibility(View.GONE);
            telCheckLayout.setOnClickListener(null);
            mobileCheckLayout.setOnClickListener(null);
        }

        /**
         * Shows the check area in one of two modes: a single check lit for Tel or Mobile, or
         * separate desk and mobile checks, each hidden when its number is empty and lit only for
         * its own type.
         */
        public void setSelected(boolean mobile, MemberSelectedType type, OrgMember orgMember) {
            checkLayout.setVisibility(View.VISIBLE);
            if (mobile == false) {
                checkImageView.setVisibility(View.VISIBLE);
                telCheckLayout.setVisibility(View.GONE);
                mobileCheckLayout.setVisibility(View.GONE);

                if (type == MemberSelectedType.Tel || type == MemberSelectedType.Mobile) {
                    checkImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                }
                else {
                    checkImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                }
            }
            else {
                checkImageView.setVisibility(View.GONE);
                telCheckLayout.setVisibility(View.VISIBLE);
                mobileCheckLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(orgMember.getMemTel2())) {
                    telCheckLayout.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(orgMember.getMemMobile())) {
                    mobileCheckLayout.setVisibility(View.GONE);
                }
                if (type == MemberSelectedType.Tel) {
                    telCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                    mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                }
                else if (type == MemberSelectedType.Mobile) {
                    telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                    mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_selected);
                }
                else {
                    telCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                    mobileCheckImageView.setImageResource(R.drawable.icon_meeting_list_unselected);
                }
            }
        }

    }

    /**
     * 点击事件回调接口
     *
     */
    public interface OnNodeSelectedListener {
        /**
         * 点击部门事件回调
         *
         * @param dept 部门
         */
        public void onClickDept(OrgDept dept);

        /**
         * 点击人员事件回调
         *
         * @param member 人员
         */
        public void onClickMember(OrgMember member);

        /**
         * 点击选择事件回调
         *
         * @param member 人员
         * @param isSel  是否选择
         * @return 是否操作成功
         */
        public boolean onSingleSelected(OrgMember member, boolean isSel);

        /**
         * 电话号或手机号选择事件回调
         *
         * @param member 人员
         * @param number 号码
         * @param isSel  是否选择
         */
        public void onTelSelectedChange(OrgMember member, String number, boolean isSel);
    }

}
