/*
 * Shows the organization's department tree in an expandable list and sends taps on to other
 * contact screens. After the view is created it gets the contact manager, registers a broadcast
 * receiver and builds a DepartmentListAdapter. The receiver rebuilds that adapter on the main
 * looper when a member, department or corp event arrives, and it is unregistered in onDestroyView.
 * Opening private contacts or groups, and loading the list, each require the inherited sipContext
 * to exist and be registered; otherwise a toast is shown instead. Tapping a department, either as
 * a child row or as a group with no children, opens ContactNodeActivity with its org code.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.list.DepartmentListAdapter;
import cn.velvirio.sc_uni_app.view.szhzc.SZRecentCallActivity;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import cn.velvirio.sc_uni_app.utils.CharacterParser;

public class ContactFragment extends BaseFragment {
    protected View title;
    protected View searchBtnView;
    protected LinearLayout privateContactLayout;
    protected LinearLayout groupLayout;
    protected TextView emptyTextView;
    protected ExpandableListView expandableListView;
    protected ImageButton imgBtnDial;

    /**
     * Stored so that initView can apply a value that setHideTitle received before the view was
     * bound.
     */
    private boolean hideTitle = false;

    private ContactManager contactManager;
    /**
     * Replaced by each initData call that gets past its checks; the group click listener reads
     * this field, not the list's current adapter.
     */
    private ExpandableListAdapter expandableListAdapter;
    private CharacterParser characterParser;

    public static ContactFragment newInstance() {

        Bundle args = new Bundle();

        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact;
    }

    /**
     * Must run before any listener setup in initView, because every view field used there is
     * assigned here from rootView.
     */
    private void initBindView() {
        searchBtnView = rootView.findViewById(R.id.rl_search_btn);
        privateContactLayout = (LinearLayout) rootView.findViewById(R.id.ll_private);
        groupLayout = (LinearLayout) rootView.findViewById(R.id.ll_group);
        emptyTextView = (TextView) rootView.findViewById(R.id.empty);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        title = rootView.findViewById(R.id.rl_title);
        imgBtnDial = (ImageButton) rootView.findViewById(R.id.img_btn_dial);

    }

    @Override
    protected void initView() {
        initBindView();

        imgBtnDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SZRecentCallActivity.class);
                startActivity(intent);
            }
        });

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactSearchActivity.class);
                startActivity(intent);
            }
        });

        privateContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null sipContext and an unregistered one each show a toast and return before
                // the activity starts; the groups entry below repeats the same two checks.
                if(null == sipContext){
                    ToastUtil.showToast(mContext, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(mContext, "sip服务没有连接注册");
                    return;
                }
                Intent intent = new Intent(getActivity(), ContactPrivateActivity.class);
                startActivity(intent);
            }
        });

        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null == sipContext){
                    ToastUtil.showToast(mContext, "sip服务没有连接");
                    return;
                }
                if (!sipContext.isRegistered()) {
                    ToastUtil.showToast(mContext, "sip服务没有连接注册");
                    return;
                }
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                startActivity(intent);
            }
        });

        // AdapterView shows the empty view while the adapter is null or has no groups, so it also
        // covers the case where initData stopped at a SIP check.
        expandableListView.setEmptyView(emptyTextView);
        /**
         * 设置ExpandableListView视图
         * */
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only OrgDept children open a node screen; any other child type returns false and
                // leaves the click to the list itself.
                Object o = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                if (o instanceof OrgDept) {
                    Intent intent = new Intent(getActivity(), ContactNodeActivity.class);
                    intent.putExtra(ContactNodeActivity.EXTRA_ORG_CODE, ((OrgDept) o).getOrgCode());
                    startActivity(intent);

                    return true;
                }
                return false;
            }
        });
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group with no children has nothing to expand, so the tap opens that department
                // directly; the cast requires this adapter's groups to be OrgDept. Groups with
                // children return false, so they expand or collapse as usual.
                if (expandableListAdapter.getChildrenCount(groupPosition) == 0) {
                    OrgDept orgDept = (OrgDept) expandableListAdapter.getGroup(groupPosition);

                    Intent intent = new Intent(getActivity(), ContactNodeActivity.class);
                    intent.putExtra(ContactNodeActivity.EXTRA_ORG_CODE, orgDept.getOrgCode());
                    startActivity(intent);

                    return true;
                }

                return false;
            }
        });

        // Applies a hideTitle value that setHideTitle stored while title was still null.
        title.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager must be set before initData, which passes it to the adapter.
        contactManager = ContactManager.getInstance(mContext);
        characterParser = CharacterParser.getInstance();

        initContactReceiver();
        initData();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base class tears the view down, pairing with the registration in
        // onViewCreated.
        destroyContactReceiver();
        super.onDestroyView();
    }


    protected void initContactReceiver(){
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    // Events without a ContactEventArgs extra are ignored, as are null intents.
                    ContactEventArgs eventArgs = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (eventArgs == null) {
                        return;
                    }

                    // reload the department list for event types 3, 2 and 5
                    if (ContactEventArgs.TYPE_ORG_MEMBER == eventArgs.getType()
                            || ContactEventArgs.TYPE_ORG_DEPARTMENT == eventArgs.getType()
                            || ContactEventArgs.TYPE_ORG_CORP == eventArgs.getType()) {
                        // initData replaces the list's adapter and touches views, so the reload is
                        // posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                initData();
                            }
                        });
                    }
                }
            };
        }

        // Only the reset and loaded actions reach the receiver; the event type carried in the
        // extra then decides whether to reload.
        IntentFilter filter = new IntentFilter();
        filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
        filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
        mContext.registerReceiver(contactReceiver, filter);
    }

    protected void destroyContactReceiver() {
        if (contactReceiver != null) {
            // Clearing the field lets a later initContactReceiver build a new receiver and turns a
            // second destroy call into a no-op.
            mContext.unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
    }

    private BroadcastReceiver contactReceiver;

    /**
     * Builds a fresh adapter on each call instead of refreshing the old one, then expands group 0
     * so the top level is open. When SIP is missing or unregistered it shows a toast and leaves
     * the current adapter and list untouched.
     */
    private void initData() {
        if(null == sipContext){
            ToastUtil.showToast(mContext, "sip服务没有连接");
            return;
        }
        if (!sipContext.isRegistered()) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
            return;
        }
        if (mContext == null) {
            return;
        }

        expandableListAdapter = new DepartmentListAdapter(mContext, contactManager);
        expandableListView.setAdapter(expandableListAdapter);
        if (expandableListAdapter.getGroupCount() > 0) {
            expandableListView.expandGroup(0);
        }
    }

    /**
     * May be called before the view exists. In that case title is null, only the flag is stored,
     * and initView applies it later.
     */
    public void setHideTitle(boolean hideTitle) {
        if(title != null) {
            if (hideTitle) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }

        this.hideTitle = hideTitle;
    }

}
