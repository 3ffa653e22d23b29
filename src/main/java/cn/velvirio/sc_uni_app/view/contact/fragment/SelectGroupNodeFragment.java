/*
 * Lists all dispatch groups, sorted, and lets the user drill into one group to pick its members'
 * phone numbers. Tapping a group slides a member list in over the group list, starts an
 * asynchronous member load through ContactManager and appends a breadcrumb node to llGroup.
 * Tapping the root label, or calling backToGroup, slides the member list out, empties it and drops
 * that node. Selection moves both ways: onSelectedChange passes picks from the member adapter to
 * memberActionListener, and changeItemSelected copies picks made elsewhere into the adapter.
 * initView binds the views and contactManager, so it must run before anything else here.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.SelectDispMemberListAdapter;
import cn.velvirio.sc_uni_app.view.contact.list.SelectGroupListAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;

public class SelectGroupNodeFragment extends BaseFragment implements ISelectMember,
        SelectDispMemberListAdapter.OnNodeSelectedListener {

    protected HorizontalScrollView scrollView;
    protected LinearLayout llGroup;
    protected TextView tvRoot;

    protected ListView lvGroup;
    protected ListView lvDispMember;

    private MemberActionListener memberActionListener;
    private List<DispGroup> groupList;
    /**
     * Higher group level sorts first; within one level, the lower sort index comes first. Example:
     * lhs level 1 and rhs level 3 give 3 - 1 = 2, so the level-3 group is placed ahead.
     */
    private final Comparator<DispGroup> groupComparator = new Comparator<DispGroup>() {
        @Override
        public int compare(DispGroup lhs, DispGroup rhs) {
            // 按照组织层级由大到小，排序值由小到大
            int value = rhs.getGroupLevel() - lhs.getGroupLevel();
            // Computed on every call, but it only decides the order when the two levels tie.
            int sortValue = lhs.getSortIndex() - rhs.getSortIndex();
            if (value == 0) {
                value = sortValue;
            }

            return value;
        }
    };
    private List<DispMember> memberList;
    /**
     * Orders by ascending sort index, and breaks ties with String.compareTo on the member names.
     */
    private static final Comparator<DispMember> memberComparator = new Comparator<DispMember>() {
        @Override
        public int compare(DispMember lhs, DispMember rhs) {
            // 按照用户名排序排序值由小到大
            int value = lhs.getSortIndex() - rhs.getSortIndex();
            if (value == 0) {
                value = lhs.getMemName().compareTo(rhs.getMemName());
            }

            return value;
        }
    };

    private SelectGroupListAdapter groupListAdapter;
    private SelectDispMemberListAdapter memberListAdapter;
    private ContactManager contactManager;

    @Override
    public void setMemberActionListener(MemberActionListener listener) {
        memberActionListener = listener;
    }
    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_select_group_node;
    }


    @Override
    protected void initView() {
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scrollView);
        llGroup = (LinearLayout) rootView.findViewById(R.id.ll_group);
        tvRoot = (TextView) rootView.findViewById(R.id.tv_root);
        lvGroup = (ListView) rootView.findViewById(R.id.lv_group);
        lvDispMember = (ListView) rootView.findViewById(R.id.lv_disp_member);
        contactManager = ContactManager.getInstance(mContext);

        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped group's id picks which members load, and its name labels the
                // breadcrumb.
                DispGroup clickGroup = groupListAdapter.getItem(position);

                // 显示自定义群组成员列表
                showMemberList();

                // 加载自定义群组成员信息
                loadDispMember(clickGroup.getId());
                // 添加节点显示用户处在哪个层级目录
                TextView textView = (TextView) LayoutInflater.from(mContext)
                        .inflate(R.layout.item_contact_node, llGroup, false);
                // Child 0 is the root label, so the group node lands at index 1, which both back
                // paths remove.
                llGroup.addView(textView);
                textView.setText(clickGroup.getGroupName());
            }
        });

        tvRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏自定义群组成员信息列表
                hideMemberList();
                // 清空列表装载的数据
                if (memberListAdapter != null) {
                    memberListAdapter.clearList();
                }

                // The guard skips the removal when only the root label is present.
                if (llGroup.getChildCount() > 1) {
                    llGroup.removeViews(1, 1);
                }
            }
        });

        buildGroupList();
    }
    @Override
    public void onDestroy() {
        contactManager = null;
        if (memberListAdapter != null) {
            memberListAdapter.setOnNodeSelectedListener(null);
            memberListAdapter = null;
        }

        super.onDestroy();
    }


    @Override
    public void changeItemSelected(SelectMember selectMember, boolean isSelected) {
        // Only acts while the member adapter is attached to the list, and copies only org-member
        // entries; other selection types are ignored.
        if (memberListAdapter != null && lvDispMember.getAdapter() == memberListAdapter) {
            if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                memberListAdapter.setSelected(selectMember.getId(), isSelected, selectMember.getTel());
            }
        }
    }

    private void buildGroupList() {
        groupList = contactManager.getAllDispGroup();
        // Sorts the manager's list in place, and the adapter then shows that same list.
        Collections.sort(groupList, groupComparator);

        groupListAdapter = new SelectGroupListAdapter(mContext, groupList);
        lvGroup.setAdapter(groupListAdapter);
    }

    /**
     * 当成员选择的号码发生变更时候通知本类做出相应行为
     *
     * @param member
     * @param tel
     * @param isSelected
     */
    @Override
    public void onSelectedChange(DispMember member, String tel, boolean isSelected) {
        // Each flag is true only when this number is being selected. Example: tel2 "A", mobile
        // "B", the user picks "B": tel2Selected is false and mobileSelected is true, so A is
        // deselected and B is selected. Unticking "B" leaves both flags false, so both numbers are
        // deselected.
        boolean tel2Selected = tel.equals(member.getMemTel2()) && isSelected;
        boolean mobileSelected = tel.equals(member.getMemMobile()) && isSelected;

        if (memberActionListener != null) {
            // Deselection runs before selection, so the listener drops the other number before it
            // adds the new one. The adapter tick changes only when changeSelect returns true.
            if (!tel2Selected && memberActionListener.changeSelect(member.getMemTel2(), member, false)) {
                memberListAdapter.setSelected(member.getOrgMemId(), false, member.getMemTel2());
            }
            if (!mobileSelected && memberActionListener.changeSelect(member.getMemMobile(), member, false)) {
                memberListAdapter.setSelected(member.getOrgMemId(), false, member.getMemMobile());
            }

            if (tel2Selected && memberActionListener.changeSelect(member.getMemTel2(), member, true)) {
                memberListAdapter.setSelected(member.getOrgMemId(), true, member.getMemTel2());
            }
            if (mobileSelected && memberActionListener.changeSelect(member.getMemMobile(), member, true)) {
                memberListAdapter.setSelected(member.getOrgMemId(), true, member.getMemMobile());
            }

        }
    }

    private void loadDispMember(long dispGroupId) {
        // 清空列表装载的数据
        if (memberListAdapter != null) {
            // Emptying first keeps the previous group's members off screen while this request is
            // pending.
            memberListAdapter.clearList();
        }

        contactManager.requestDispGroupMembers(dispGroupId, null, new ICallBack<List<DispMember>>() {
            @Override
            public void onResponseSuccess(List<DispMember> dispMembers) {
                // The adapter is built on the first successful load, with this fragment as its
                // node listener; later loads reuse it through setData. memberActionListener must
                // already be set, because its selected map seeds the ticks.
                if (memberListAdapter == null) {
                    memberListAdapter = new SelectDispMemberListAdapter(mContext, dispMembers, memberActionListener.getSelectedMap());
                    memberListAdapter.setOnNodeSelectedListener(SelectGroupNodeFragment.this);
                    lvDispMember.setAdapter(memberListAdapter);
                } else {
                    memberListAdapter.setData(dispMembers, memberActionListener.getSelectedMap());
                }
            }

            @Override
            public void onResponseFail(int errorCode, String failMsg) {
                // A failure reported by the server shows the server's own message.
                ToastUtil.showToast(mContext, failMsg);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A thrown error shows a fixed message instead.
                ToastUtil.showToast(mContext, "加载群组成员错误");
            }
        });


    }

    private void showMemberList() {
        Animation slideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right);
        Animation showAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_show);

        // The slide and the fade run together and share one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(slideAnimation);
        animationSet.addAnimation(showAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                lvDispMember.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The group list is hidden only at the end, so it stays underneath until the
                // member list fully covers it.
                lvGroup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Held invisible until the animation starts, so the list does not flash into place first.
        lvDispMember.setVisibility(View.INVISIBLE);
        lvDispMember.startAnimation(animationSet);
    }

    private void hideMemberList() {
        Animation slideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        Animation hideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_hide);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(slideOutAnimation);
        animationSet.addAnimation(hideAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list becomes GONE only after the slide-out finishes, so it stays VISIBLE for
                // the whole animation.
                lvDispMember.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Shown at once, so the group list is already underneath as the member list slides away.
        lvGroup.setVisibility(View.VISIBLE);
        lvDispMember.startAnimation(animationSet);

    }

    /**
     * Returns true when it handled back by leaving an open group, and false when the group list
     * was already showing. It removes index 1 only when a group node is present, since the member
     * list can stay visible while it slides out after the node is gone.
     */
    public boolean backToGroup() {
        if (lvDispMember.getVisibility() == View.VISIBLE) {
            hideMemberList();
            // 清空列表装载的数据
            if (memberListAdapter != null) {
                // Same steps as the root label's click handler, so Back and tapping the root leave
                // the same state.
                memberListAdapter.clearList();
            }
            if (llGroup.getChildCount() > 1) {
                llGroup.removeViews(1, 1);
            }
            return true;
        }

        return false;
    }


}
