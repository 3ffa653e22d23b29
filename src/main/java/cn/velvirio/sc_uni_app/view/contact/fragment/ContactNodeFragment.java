/*
 * Shows one level of the organisation tree: the departments and members under a parent, which is
 * given either as an org code or as a numeric id and loaded from ContactManager when the view is
 * created. Callers must set the parent, the flags and the listeners before the view is created,
 * because onViewCreated reads them only once. Row clicks come back from the adapter through
 * OnNodeSelectedListener and are forwarded to OnNodeClickListener. Selection changes are first
 * checked with MemberActionListener and then mirrored into the adapter, and changeItemSelected
 * lets outside code push a selection change back into the list.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.ContactNodeListAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class ContactNodeFragment extends BaseFragment implements ISelectMember, ContactNodeListAdapter.OnNodeSelectedListener {

    protected TextView emptyTextView;
    protected ListView listView;
    private ContactNodeListAdapter listAdapter;
    private ContactManager contactManager;
    /**
     * When both this and parentId are set, the org code wins and parentId is ignored.
     */
    private String parentOrgCode;// 父节点的OrgCode
    private Long parentId;
    /**
     * While false, onSingleSelected always returns false, so every selection request from the
     * adapter is refused.
     */
    private boolean showSelected = false;// 是否可以选中
    private boolean showMobile = false;// 是否显示“手机号”的电话号码tag
    private OnNodeClickListener onNodeClickListener;
    private MemberActionListener memberActionListener;

    public void setParentOrgCode(String parentOrgCode) {
        this.parentOrgCode = parentOrgCode;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setShowMobile(boolean showMobile) {
        this.showMobile = showMobile;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    public void setOnNodeClickListener(OnNodeClickListener onNodeClickListener) {
        this.onNodeClickListener = onNodeClickListener;
    }

    @Override
    public void setMemberActionListener(MemberActionListener memberActionListener) {
        this.memberActionListener = memberActionListener;
    }

    @Override
    public void changeItemSelected(SelectMember selectMember, boolean isSelected) {
        // listAdapter is null before onViewCreated, after onDestroyView, and when no parent was
        // set. The second check skips the update when the list shows another adapter. Only org
        // members are applied, and other SelectMember types are ignored.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                listAdapter.setSelected(selectMember.getId(), isSelected, selectMember.getTel());
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact_node;
    }

    @Override
    protected void initView() {
        emptyTextView = ((TextView) rootView.findViewById(R.id.empty));
        listView = ((ListView) rootView.findViewById(R.id.listView));
        listView.setEmptyView(emptyTextView);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contactManager = ContactManager.getInstance(mContext);
        // With neither parent set no adapter is created, so the empty view stays visible and
        // changeItemSelected does nothing.
        if (TextUtils.isEmpty(parentOrgCode) && null == parentId) {
            // 不显示任何数据
            return;
        }
        List<OrgDept> orgDepts;
        List<OrgMember> orgMembers;
        // An org code loads members under that code. An id loads departments by parent id and
        // members by department id.
        if (!TextUtils.isEmpty(parentOrgCode)) {
            orgDepts = contactManager.getOrgDeptsByParentOrgCode(parentOrgCode);
            orgMembers = contactManager.getOrgMembersByParentOrgCode(parentOrgCode);
        } else {
            orgDepts = contactManager.getOrgDeptsByParentId(parentId);
            orgMembers = contactManager.getOrgMembersByDeptId(parentId);
        }

        // Without a MemberActionListener the adapter gets a null selection map.
        Map selectMap = null;
        if (memberActionListener != null) {
            selectMap = memberActionListener.getSelectedMap();
        }
        listAdapter = new ContactNodeListAdapter(mContext, contactManager, orgDepts, orgMembers, selectMap);
        listAdapter.setShowSelect(showSelected);
        listAdapter.setShowMobile(showMobile);
        listAdapter.setOnNodeSelectedListener(this);
        listView.setAdapter(listAdapter);
        // The adapter handles item clicks itself and reports them back through the listener set
        // just above, which reaches onClickDept and onClickMember.
        listView.setOnItemClickListener(listAdapter);
    }

    @Override
    public void onDestroyView() {
        // Both references are dropped here, so a recreated view fetches the manager again and
        // builds a new adapter in onViewCreated.
        contactManager = null;
        if (listAdapter != null) {
            listAdapter.destroy();
            listAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClickDept(OrgDept orgDept) {
        if (onNodeClickListener != null) {
            onNodeClickListener.onOrgDeptClick(orgDept);
        }
    }

    @Override
    public void onClickMember(OrgMember orgMember) {
        if (onNodeClickListener != null) {
            onNodeClickListener.onOrgMemberClick(orgMember);
        }
    }

    @Override
    public boolean onSingleSelected(OrgMember orgMember, boolean checked) {
        // Returns true only when selection is shown and either no listener is set or the listener
        // accepts the change for the member's main tel. Example: showSelected true with no
        // listener gives true, and showSelected false always gives false.
        return showSelected
                && (memberActionListener == null
                || memberActionListener.changeSelect(orgMember.getMemTel(), orgMember, checked));
    }

    @Override
    public void onTelSelectedChange(OrgMember orgMember, String tel, boolean checked) {
        // The member may be selected by second phone or by mobile, but by at most one of them.
        // Both are cleared first, then only the one that matches tel is set, and only
        // when checked. Example: with checked false, both numbers end up deselected.
        boolean selectedTel2 = tel.equals(orgMember.getMemTel2()) && checked;
        boolean selectedMobile = tel.equals(orgMember.getMemMobile()) && checked;
        if (memberActionListener != null) {
            if (!selectedTel2) {
                // A row is updated only when the listener reports that the change took effect, so
                // the list never shows a state the listener refused. Nothing happens at all when
                // no listener is set.
                if (memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, false)) {
                    listAdapter.setSelected(orgMember.getId(), false, orgMember.getMemTel2());
                }
            }
            if (!selectedMobile) {
                if (memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, false)) {
                    listAdapter.setSelected(orgMember.getId(), false, orgMember.getMemMobile());
                }
            }
            if (selectedTel2) {
                if (memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, true)) {
                    listAdapter.setSelected(orgMember.getId(), true, orgMember.getMemTel2());
                }
            }
            if (selectedMobile) {
                if (memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, true)) {
                    listAdapter.setSelected(orgMember.getId(), true, orgMember.getMemMobile());
                }
            }
        }
    }

    /**
     * Receives the department or member row the user tapped, forwarded unchanged from the adapter.
     */
    public interface OnNodeClickListener {
        void onOrgDeptClick(OrgDept orgDept);

        void onOrgMemberClick(OrgMember orgMember);
    }

}
