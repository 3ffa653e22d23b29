/*
 * Browses the organization's department tree as a stack of child ContactNodeFragments in
 * R.id.pager, one per level, with a breadcrumb TextView for each level in llDepartment. Tapping a
 * department pushes a new node fragment and a breadcrumb. Tapping a breadcrumb, or calling
 * backToLastDepartment, pops back to that level by removing later breadcrumbs and fragments. Child
 * 0 of llDepartment is taken to be tvRoot, and breadcrumb i maps to fragmentList entry i.
 * Selection changes reach every node in the stack, and memberActionListener must be set before
 * initView because each new node gets it on creation.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class SelectMemberNodeFragment extends BaseFragment implements ISelectMember, ContactNodeFragment.OnNodeClickListener {
    protected HorizontalScrollView scrollView;
    protected LinearLayout llDepartment;
    protected TextView tvRoot;
    private ContactManager contactManager;

    private MemberActionListener memberActionListener;
    private List<OrgDept> orgDeptList = new ArrayList<>();
    /**
     * The root node fragment is entry 0; each department opened appends one more.
     */
    private List<ContactNodeFragment> fragmentList = new ArrayList<>();
    private View.OnClickListener deptSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Index 0 means the root; any other breadcrumb carries its fragment index as its tag.
            int index = 0;
            if (v == tvRoot) {
                orgDeptList.clear();
            } else {
                index = (int) v.getTag();
                for (int i = orgDeptList.size() - 1; i > index; i--) {
                    orgDeptList.remove(i);
                }
            }

            // Keeps breadcrumbs 0 through index. Example: four children and index 1 give
            // removeViews(2, 2), leaving the root and the first department.
            llDepartment.removeViews(index + 1, llDepartment.getChildCount() - 1 - index);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // These are the reverse of the forward animations, so going back slides the other way.
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // Removes fragments from the end down to index + 1 and detaches their listeners, so
            // removed nodes no longer call back here.
            for (int i = fragmentList.size() - 1; i > index; i--) {
                ContactNodeFragment removeFragment = fragmentList.get(i);

                transaction.remove(removeFragment);
                removeFragment.setOnNodeClickListener(null);
                removeFragment.setMemberActionListener(null);
                fragmentList.remove(i);
            }
            transaction.show(fragmentList.get(index));
            transaction.commit();
        }
    };

    @Override
    public void setMemberActionListener(MemberActionListener listener) {
        memberActionListener = listener;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_select_member_node;
    }

    @Override
    protected void initView() {
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
        llDepartment = (LinearLayout) rootView.findViewById(R.id.ll_dept);
        tvRoot = (TextView) rootView.findViewById(R.id.tv_corp);
        contactManager = ContactManager.getInstance(mContext);

        buildContactNode();
    }

    @Override
    public void onDestroy() {
        contactManager = null;
        super.onDestroy();
    }
    @Override
    public void changeItemSelected(SelectMember selectMember, boolean isSelected) {
        // Every node in the stack is updated, including hidden ones, so going back shows current
        // ticks.
        for (ContactNodeFragment fragment : fragmentList) {
            fragment.changeItemSelected(selectMember, isSelected);
        }
    }

    private void buildContactNode() {
        // 首先判断组织下所有的部门是否为空,若为空则显示第一节点为用户所在的部门信息
        Long orgDeptId = 0L;

        List<OrgDept> orgDeptList = contactManager.getOrgDeptsByParentId(orgDeptId);
        // With no top-level departments under parent 0, the root node starts at the current user's
        // own department instead.
        if (orgDeptList.size() == 0) {
            long memberId = DataModel.getInstance().getUserBean().getOrgMemberId();
            OrgMember member = contactManager.getOrgMemberById(memberId);

            OrgDept dept = contactManager.getOrgDeptById(member.getDeptId());

            // 找不到部门时直接使用成员记录中的部门 id
            orgDeptId = dept == null ? member.getDeptId() : dept.getId();
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        ContactNodeFragment contactNodeFragment = new ContactNodeFragment();
        // The root node lists the children of orgDeptId: 0 for the top level, otherwise the user's
        // department.
        contactNodeFragment.setParentId(orgDeptId);
        contactNodeFragment.setOnNodeClickListener(this);
        contactNodeFragment.setMemberActionListener(memberActionListener);
        contactNodeFragment.setShowMobile(true);
        contactNodeFragment.setShowSelected(true);

        fragmentList.add(contactNodeFragment);
        transaction.add(R.id.pager, contactNodeFragment);
        transaction.show(contactNodeFragment);
        transaction.commit();

        tvRoot.setOnClickListener(deptSelectListener);

        // The 200 ms delay lets the breadcrumb row lay out before it scrolls to its right end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 200);

    }

    @Override
    public void onOrgDeptClick(OrgDept clickOrgDept) {
        // A null department is ignored, so no node or breadcrumb is added.
        if (clickOrgDept == null) {
            return;
        }
        orgDeptList.add(clickOrgDept);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        ContactNodeFragment contactNodeFragment = new ContactNodeFragment();
        contactNodeFragment.setParentId(clickOrgDept.getId());
        contactNodeFragment.setOnNodeClickListener(this);
        contactNodeFragment.setMemberActionListener(memberActionListener);
        contactNodeFragment.setShowMobile(true);
        contactNodeFragment.setShowSelected(true);

        fragmentList.add(contactNodeFragment);
        transaction.add(R.id.pager, contactNodeFragment);
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.show(contactNodeFragment);
        transaction.commit();

        // 添加节点显示用户处在哪个层级目录
        TextView textView = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.item_contact_node, llDepartment, false);
        llDepartment.addView(textView);
        textView.setOnClickListener(deptSelectListener);
        // The tag is the new fragment's index in fragmentList, which equals this breadcrumb's
        // child index, so tapping it trims back to this level.
        textView.setTag(fragmentList.size() - 1);
        textView.setText(clickOrgDept.getDeptName());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 200);
    }

    public boolean backToLastDepartment() {
        // More than one child means at least one department is open. With [root, A, B], child 1
        // (A) is clicked; with [root, A], child 0 is tvRoot, so the list returns to the root.
        if (llDepartment.getChildCount() > 1) {
            deptSelectListener.onClick(llDepartment.getChildAt(llDepartment.getChildCount() - 2));
            return true;
        }

        return false;
    }

    /**
     * Member taps trigger nothing in this fragment.
     */
    @Override
    public void onOrgMemberClick(OrgMember clickOrgMember) {
    }
}
