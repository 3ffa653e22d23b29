/*
 * Lets the user pick organisation members from a department tree they drill into. In single mode
 * one member click returns that member at once; otherwise picks collect in a selection list and
 * are returned on confirm. Navigation is a stack: fragmentList holds one fragment per level, and
 * deptLinearLayout holds a matching breadcrumb whose tag is that fragment's index. A
 * SearchMemberFragment can sit on top of the stack while search is open. Fragments report picks
 * through changeSelect and read selectedMemberMap through getSelectedMap, and updateFragments
 * pushes every change back to all of them. With EXTRA_GET_ACC_ID, each pick first fetches an
 * account id asynchronously, counted in loadCount, and some contact broadcasts rebuild the tree
 * and drop the selection.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.fragment.ContactNodeFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.PrivateContactFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SearchMemberFragment;
import cn.velvirio.sc_uni_app.view.contact.list.SelectedMemberAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

/**
 * Serves three callback roles: node clicks from the tree fragments, select and deselect actions
 * from member rows, and removals from the selected-list adapter.
 */
public class SelectMemberActivity extends BaseActivity implements ContactNodeFragment.OnNodeClickListener,
        MemberActionListener, SelectedMemberAdapter.RemoveMemberListener {

    /**
     * Every extra key below is built from this canonical class name, so the keys belong to this
     * activity alone.
     */
    private static final String TAG = SelectMemberActivity.class.getCanonicalName();

    /**
     * Title text for the screen; when it is absent or empty, the meeting_audio string is shown
     * instead.
     */
    public static final String EXTRA_TITLE_NAME = TAG + ".extra_title_name";
    /**
     * Single-pick mode hides the bottom bar, tells tree fragments not to show select state, and
     * makes a member click return immediately.
     */
    public static final String EXTRA_IS_SINGLE = TAG + ".extra_is_single";
    /**
     * When true, every pick triggers an account id lookup and the result carries account ids as
     * well as members.
     */
    public static final String EXTRA_GET_ACC_ID = TAG + ".extra_get_acc_id";
    /**
     * Maximum number of picks; when it is absent, DEFAULT_LIMIT_COUNT applies.
     */
    public static final String EXTRA_LIMIT_COUNT = TAG + ".extra_limit_count";
    public static final String EXTRA_DIAL = TAG + "extra_dial";

    // return extra
    public static final String EXTRA_ARGS_SELECT_MEMBERS = TAG + ".extra_args_select_members";
    /**
     * Result key for a long[] of account ids; in single mode the array has exactly one element.
     */
    public static final String EXTRA_ARGS_SELECT_ACC_IDS = TAG + ".extra_args_select_acc_id";
    /**
     * Result key for a Serializable HashMap from account id to org member id, the inverse of
     * accIdMap.
     */
    public static final String EXTRA_ARGS_SELECT_ACC_MEMBER_MAP = TAG + ".extra_args_select_acc_member_map";
    /**
     * Result key for the single OrgMember returned in single mode.
     */
    public static final String EXTRA_SINGLE_MEMBER = TAG + ".extra_single_member";

    /**
     * changeSelect rejects a new pick once selectedMemberMap already holds this many entries. With
     * 16, picks 1 to 16 are accepted and the 17th only shows a toast.
     */
    public static final int DEFAULT_LIMIT_COUNT = 16;

    protected RelativeLayout topRelativeLayout;
    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEditText;
    protected View cancelView;
    protected HorizontalScrollView scrollView;
    protected LinearLayout deptLinearLayout;
    protected TextView corpTextView;

    protected FrameLayout pageContainer;
    protected LinearLayout bottomLayout;

    protected View coverView;
    protected TextView chooseTextView;
    protected TextView chooseHintTextView;
    protected Button addButton;
    protected ListView selectListView;
    protected SelectedMemberAdapter listAdapter;

    protected List<OrgDept> orgDeptList = new ArrayList<>();
    /**
     * Navigation stack: index 0 is the root tree, each breadcrumb tag indexes into this list, and
     * the top entry may be a search or private-contact fragment.
     */
    protected List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Keyed by phone number, so a number already present is not added a second time.
     */
    protected Map<String, SelectMember> selectedMemberMap = new HashMap<>();

    // orgMember id => acc id
    private Map<Long, Long> accIdMap = new HashMap<>();

    protected CharacterParser characterParser;
    protected ContactManager contactManager;
    /**
     * Guards clickChoose and touchOutSide so a second toggle cannot start while a show or hide
     * animation is running.
     */
    protected boolean runAnimation = false;

    protected TextView tvTitle;

    private boolean isSingle = false;
    private boolean getAccId = false;
    private int limitCount = DEFAULT_LIMIT_COUNT;

    /**
     * Number of account lookups in flight. It goes up before each request and down in each of the
     * three callbacks.
     */
    private AtomicInteger loadCount = new AtomicInteger();
    /**
     * Set by every changeSelect or remove call, even one rejected by the limit. checkBack then
     * asks before leaving.
     */
    private boolean isSelectChange = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_member;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        topRelativeLayout = (RelativeLayout) findViewById(R.id.rl_top);
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchEditText = (ClearEditText) findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        deptLinearLayout = (LinearLayout) findViewById(R.id.ll_dept);
        corpTextView = (TextView) findViewById(R.id.tv_corp);
        pageContainer = (FrameLayout) findViewById(R.id.pager);
        coverView = findViewById(R.id.view);
        chooseTextView = (TextView) findViewById(R.id.tv_choose);
        chooseHintTextView = (TextView) findViewById(R.id.tv_choose_hint);
        addButton = (Button) findViewById(R.id.btn_add);
        selectListView = (ListView) findViewById(R.id.lv_selected);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_ll);
        // Starts the in-flight lookup count at zero before any pick can be made.
        loadCount.set(0);

        Intent intent = getIntent();

        String titleStr = intent.getStringExtra(EXTRA_TITLE_NAME);
        if (!TextUtils.isEmpty(titleStr)) {
            tvTitle.setText(titleStr);
        } else {
            tvTitle.setText(getResources().getString(R.string.meeting_audio));
        }

        // Single mode returns on the first member click, so the count and confirm bar would have
        // no use.
        isSingle = intent.getBooleanExtra(EXTRA_IS_SINGLE, false);
        if (isSingle) {
            bottomLayout.setVisibility(View.GONE);
        }

        getAccId = intent.getBooleanExtra(EXTRA_GET_ACC_ID, false);
        // Any int is accepted here. A value of 0 makes size 0 >= 0 true, so every pick is
        // rejected.
        limitCount = intent.getIntExtra(EXTRA_LIMIT_COUNT, DEFAULT_LIMIT_COUNT);

        contactManager = ContactManager.getInstance(SelectMemberActivity.this);
        characterParser = CharacterParser.getInstance();

        // Swaps the title bar for the search field, makes the field focusable, focuses it and asks
        // for the soft keyboard.
        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topRelativeLayout.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);

                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search results are not a department level, so the breadcrumb strip is hidden
                // while typing.
                if (scrollView.getVisibility() == View.VISIBLE) {
                    scrollView.setVisibility(View.GONE);
                }
                // A search fragment already on top is reused with the new text. Otherwise one is
                // pushed only for non-empty text, so clearing to "" never creates one.
                if (fragmentList.size() > 0 && fragmentList.get(fragmentList.size() - 1) instanceof SearchMemberFragment) {
                    SearchMemberFragment fragment = (SearchMemberFragment) fragmentList.get(fragmentList.size() - 1);
                    fragment.setSearch(s.toString());
                } else if (s.length() > 0) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    SearchMemberFragment fragment = new SearchMemberFragment();
                    fragment.setMemberActionListener(SelectMemberActivity.this);
                    fragment.setOnNodeClickListener(SelectMemberActivity.this);
                    fragment.setSearch(s.toString());
                    fragment.setSelect(true);
                    fragmentList.add(fragment);
                    transaction.add(R.id.pager, fragment);
                    transaction.show(fragment);
                    transaction.commit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Cancel restores the tree view through the same path the back handling uses.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectMemberActivity.this.cancelSearch(null);
            }
        });

        // Must run after the views are bound, because initData touches selectListView,
        // deptLinearLayout and the fragment pager.
        initData();
        initContactReceiver();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super so the receiver cannot fire into a destroyed activity.
        destroyContactReceiver();
        super.onDestroy();
    }

    private void initData() {
        // the account ids go with the picks, so none from before a reload reach confirmAdd
        selectedMemberMap.clear();
        accIdMap.clear();

        // A fresh adapter starts empty, so the list and the count shown by updateStateView start
        // again at zero.
        listAdapter = new SelectedMemberAdapter(this, null, null);
        listAdapter.setRemoveMemberListener(this);
        selectListView.setAdapter(listAdapter);
        // Replaces the whole fragment stack and breadcrumbs with a single root level.
        buildContactNode();
        updateStateView();
    }

    private BroadcastReceiver contactReceiver;

    protected void initContactReceiver() {
        // The receiver is created once and kept. destroyContactReceiver nulls it so a later
        // registration builds a new one.
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    // Event args travel as a Parcelable under "Extra_AbsEventArgs"; an intent
                    // without them is ignored.
                    ContactEventArgs args = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (args == null) {
                        return;
                    }
                    // Only event types 3, 2 and 5 trigger a reload; every other type is ignored.
                    if (3 == args.getType() ||
                            2 == args.getType() ||
                            5 == args.getType()) {
                        // Posted to the main looper because initData changes views and commits
                        // fragment transactions.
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
        IntentFilter filter = new IntentFilter();
        filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
        filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
        context.registerReceiver(contactReceiver, filter);
    }

    /**
     * Nulling the field makes a second call a no-op rather than a second unregister.
     */
    protected void destroyContactReceiver() {
        if (contactReceiver != null) {
            context.unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
    }

    /**
     * System back goes through checkBack, which returns false when it has handled the press
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (!checkBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The toolbar back goes through the same checks as system back.
     */
    @Override
    public void onBack(View view) {
        if (!checkBack()) {
            return;
        }
        super.onBack(view);
    }

    /**
     * Steps in order: an open search is closed; a level below the root pops one level; an unsaved
     * change shows a dialog; only otherwise may the screen leave.
     */
    protected boolean checkBack() {
        if (topRelativeLayout.getVisibility() == View.GONE) {
            cancelSearch(null);
            return false;
        } else {
            if (deptLinearLayout.getChildCount() > 1) {
                // Clicks the second-to-last breadcrumb. For example, children [root, A, B] give a
                // count of 3, so child 1 (A) is clicked and B is popped.
                deptSelectListener.onClick(deptLinearLayout.getChildAt(deptLinearLayout.getChildCount() - 2));
                return false;
            }
        }
        if (isSelectChange) {
            // Cancel leaves without setting a result. Save runs confirmAdd, which may show a toast
            // and stay open.
            new BaseDialog(context).builder()
                    .setMessage(R.string.select_member_change)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SelectMemberActivity.super.onBack(null);
                        }
                    }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmAdd(null);
                }
            })
                    .show();
            return false;
        } else {
            return true;
        }
    }

    public void cancelSearch(View v) {
        topRelativeLayout.setVisibility(View.VISIBLE);
        searchBtnView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        // Clearing the text fires onTextChanged, which passes "" to the open search fragment and
        // hides the breadcrumb strip. That is why the strip is shown again below.
        searchEditText.setText("");
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (scrollView.getVisibility() == View.GONE) {
            scrollView.setVisibility(View.VISIBLE);
        }
        // Pops the search fragment only when it is on top and not the only entry, then shows the
        // level underneath again.
        if (fragmentList.size() > 1 && fragmentList.get(fragmentList.size() - 1) instanceof SearchMemberFragment) {
            SearchMemberFragment fragment = (SearchMemberFragment) fragmentList.get(fragmentList.size() - 1);
            fragmentList.remove(fragment);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(fragmentList.get(fragmentList.size() - 1));
            transaction.commit();
        }
    }

    @Override
    public void onOrgDeptClick(OrgDept dept) {
        if (dept == null) {
            return;
        }
        topRelativeLayout.setVisibility(View.VISIBLE);
        searchBtnView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        if (scrollView.getVisibility() == View.GONE) {
            scrollView.setVisibility(View.VISIBLE);
        }
        orgDeptList.add(dept);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ContactNodeFragment fragment = new ContactNodeFragment();
        fragment.setParentId(dept.getId());
        fragment.setShowSelected(!isSingle);
        fragment.setOnNodeClickListener(SelectMemberActivity.this);
        fragment.setMemberActionListener(this);
        fragmentList.add(fragment);
        transaction.add(R.id.pager, fragment);
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.show(fragment);
        transaction.commit();
        TextView textView = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.item_contact_node, deptLinearLayout, false);
        deptLinearLayout.addView(textView);
        textView.setOnClickListener(deptSelectListener);
        // The tag is the new fragment's index in fragmentList. The root is at 0, so the first
        // department entered gets tag 1.
        textView.setTag(fragmentList.size() - 1);
        textView.setText(dept.getDeptName());
        // Delayed 200 ms so the new breadcrumb is laid out before the strip scrolls to its right
        // end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 200);
    }

    @Override
    public void onOrgMemberClick(final OrgMember member) {
        if (isSingle) {
            singleConfirmAdd(member);
        }
    }

    @Override
    public boolean changeSelect(final String tel, final Object data, boolean isSelect) {
        isSelectChange = true;
        if (isSelect && !selectedMemberMap.containsKey(tel)) {
            // Example: limitCount 16 with 16 entries and a new number gives a toast and false.
            if (selectedMemberMap.size() >= limitCount) {
                ToastUtil.showToast(this, R.string.meeting_limit_toast);
                return false;
            } else {
                // Data is cast to OrgMember, so callers must pass the row's OrgMember.
                final OrgMember orgMember = (OrgMember) data;
                final SelectMember selectMember = new SelectMember(orgMember, tel);
                // In this path the pick is recorded only once the lookup succeeds, so the map,
                // list and fragments change in the callback. The updateStateView at the end of the
                // method still runs with the old count.
                if (getAccId) {
                    loadCount.getAndIncrement();
                    contactManager.requestAccountIdByOrgMemberId(orgMember.getId(), new ICallBack<OrgMemberAccount>() {
                        @Override
                        public void onResponseSuccess(OrgMemberAccount memberAccount) {
                            // Decremented first so confirmAdd sees the lookup as finished.
                            loadCount.decrementAndGet();
                            long accId = memberAccount.getAccId();
                            accIdMap.put(orgMember.getId(), accId);

                            selectedMemberMap.put(tel, selectMember);
                            listAdapter.addMember(selectMember);
                            updateFragments(selectMember, true);
                            updateStateView();
                        }

                        @Override
                        public void onResponseFail(int code, String msg) {
                            ToastUtil.showToast(context, "获取联系人" + orgMember.getMemName() + "的账号失败: " + msg);
                            loadCount.decrementAndGet();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            ToastUtil.showToast(context, "获取联系人" + orgMember.getMemName() + "的账号失败!");
                            loadCount.decrementAndGet();
                        }
                    });
                } else {
                    selectedMemberMap.put(tel, selectMember);
                    listAdapter.addMember(selectMember);
                    updateFragments(selectMember, true);
                }
            }
        } else if (!isSelect && selectedMemberMap.containsKey(tel)) {
            // Deselect drops both the pick and its account id. A new SelectMember built from data
            // and the number is handed to the adapter and fragments.
            selectedMemberMap.remove(tel);
            accIdMap.remove(((OrgMember) data).getId());
            SelectMember selectMember = new SelectMember((OrgMember) data, tel);
            listAdapter.removeMember(selectMember);
            updateFragments(selectMember, false);
        }
        updateStateView();
        return true;
    }

    @Override
    public Map<String, SelectMember> getSelectedMap() {
        return selectedMemberMap;
    }

    @Override
    public void cleanSearch() {
        searchEditText.setText("");
    }

    @Override
    public void remove(String tel) {

    }

    @Override
    public void remove(SelectMember selectMember) {
        isSelectChange = true;
        selectedMemberMap.remove(selectMember.getTel());
        accIdMap.remove(selectMember.getId());
        updateFragments(selectMember, false);
        updateStateView();
    }

    /**
     * Resets the stack to one root fragment, parent id 0. Fragments already added to the pager
     * earlier are removed here, along with their breadcrumbs.
     */
    private void buildContactNode() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removing the old fragments and adding the new root happen in one transaction.
        for (Fragment old : fragmentList) {
            transaction.remove(old);
        }
        fragmentList.clear();
        orgDeptList.clear();
        // Child 0 is kept; only the department breadcrumbs after it are removed.
        if (deptLinearLayout.getChildCount() > 1) {
            deptLinearLayout.removeViews(1, deptLinearLayout.getChildCount() - 1);
        }
        ContactNodeFragment fragment = new ContactNodeFragment();
        fragment.setParentId(0L);
        fragment.setShowSelected(!isSingle);
        fragment.setOnNodeClickListener(SelectMemberActivity.this);
        fragment.setMemberActionListener(this);
        fragmentList.add(fragment);
        transaction.add(R.id.pager, fragment);
        transaction.show(fragmentList.get(fragmentList.size() - 1));
        transaction.commit();
        corpTextView.setText(R.string.contact_member_tree);
        // The root breadcrumb maps to position 0 in deptSelectListener.
        corpTextView.setOnClickListener(deptSelectListener);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 200);
    }

    /**
     * Pops back to the clicked level. For fragmentList [root, A, B] with A clicked (tag 1),
     * removeViews(2, 1) drops B's breadcrumb, the loop removes B, and A is shown.
     */
    private View.OnClickListener deptSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = 0;
            if (v == corpTextView) {
                position = 0;
            } else {
                position = (Integer) v.getTag();
            }
            // At the root with only child 0, this removes zero views.
            deptLinearLayout.removeViews(position + 1, deptLinearLayout.getChildCount() - 1 - position);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // A PrivateContactFragment on top is removed first, before the index-based loop.
            if (fragmentList.size() > 0 && fragmentList.get(fragmentList.size() - 1) instanceof PrivateContactFragment) {
                transaction.remove(fragmentList.get(fragmentList.size() - 1));
                fragmentList.remove(fragmentList.size() - 1);
            }
            for (int i = fragmentList.size() - 1; i > position; i--) {
                transaction.remove(fragmentList.get(i));
                fragmentList.remove(i);
            }
            transaction.show(fragmentList.get(position));
            transaction.commit();
        }
    };

    /**
     * The result is sent only after the account lookup succeeds. The accId is put into the result
     * intent as a one-element array under EXTRA_ARGS_SELECT_ACC_IDS.
     */
    public void singleConfirmAdd(final OrgMember member) {
        // Without account ids the member is returned at once. A failed lookup shows a toast and
        // keeps the screen open so another member can be picked.
        if (getAccId) {
            contactManager.requestAccountIdByOrgMemberId(member.getId(), new ICallBack<OrgMemberAccount>() {
                @Override
                public void onResponseSuccess(OrgMemberAccount memberAccount) {
                    long accId = memberAccount.getAccId();
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SINGLE_MEMBER, member);
                    intent.putExtra(EXTRA_ARGS_SELECT_ACC_IDS, new long[]{accId});
                    setResult(RESULT_OK, intent);
                    SelectMemberActivity.super.onBack(null);
                }

                @Override
                public void onResponseFail(int code, String msg) {
                    ToastUtil.showToast(context, msg);
                }

                @Override
                public void onFailure(Throwable error) {
                    ToastUtil.showToast(context, "获取联系人账号失败");
                }
            });
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SINGLE_MEMBER, member);
            setResult(RESULT_OK, intent);
            SelectMemberActivity.super.onBack(null);
        }
    }

    /**
     * Steps in order: pending lookups block, an empty selection blocks, then the result intent is
     * built and set.
     */
    public void confirmAdd(View v) {
        if (getAccId && loadCount.get() != 0) {
            ToastUtil.showToast(context, "未获取到所有选择的人员的账号");
            return;
        }

        List<SelectMember> orgList = new ArrayList<>();

        orgList.addAll(selectedMemberMap.values());

        if (orgList.size() == 0) {
            ToastUtil.showToast(context, "选择的人员为空");
            return;
        }

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(EXTRA_ARGS_SELECT_MEMBERS, (ArrayList<SelectMember>) orgList);

        if (getAccId) {
            Map<Long, Long> map = new HashMap<>();
            // Ids come out in HashMap iteration order, not pick order. If two members share an
            // account id, the inverse map keeps only one of them.
            long[] accIds = new long[accIdMap.size()];
            int index = 0;
            for (Map.Entry<Long, Long> entry : accIdMap.entrySet()) {
                accIds[index] = entry.getValue();
                map.put(entry.getValue(), entry.getKey());
                index += 1;
            }
            intent.putExtra(EXTRA_ARGS_SELECT_ACC_MEMBER_MAP, (Serializable) map);
            intent.putExtra(EXTRA_ARGS_SELECT_ACC_IDS, accIds);
        }

        setResult(RESULT_OK, intent);
        // Returns with RESULT_OK through BaseActivity.onBack, after the result has been set.
        SelectMemberActivity.super.onBack(null);
    }

    /**
     * Tapping the cover hides an open list, unless an animation is running.
     */
    public void touchOutSide(View view) {
        if (runAnimation) {
            return;
        }
        if (selectListView.getVisibility() == View.VISIBLE) {
            hideList();
        }
    }

    /**
     * Toggles the selected-member list, ignoring taps while an animation runs.
     */
    public void clickChoose(View view) {
        Log.w(TAG, "clickChoose");
        if (runAnimation) {
            return;
        }
        if (selectListView.getVisibility() == View.VISIBLE) {
            hideList();
        } else {
            showList();
        }
    }

    /**
     * Grows the list from 0 to its current layout height. Each animation frame writes the height
     * into the layout params and requests layout.
     */
    private void showList() {
        Log.w(TAG, "init show height:");
        runAnimation = true;
        ValueAnimator animator = ValueAnimator.ofInt(0, selectListView.getLayoutParams().height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                (selectListView.getLayoutParams()).height = value;
                selectListView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.w(TAG, "start anim");
                chooseHintTextView.setVisibility(View.GONE);
                Log.w(TAG, "start anim done");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.w(TAG, "end anim");
                coverView.clearAnimation();
                selectListView.clearAnimation();
                // The list is now visible, so the button switches to the confirm text.
                updateStateView();
                runAnimation = false;
                Log.w(TAG, "end anim done");
            }
        });
        Animation alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_show);
        Log.w(TAG, "start show");
        coverView.setVisibility(View.VISIBLE);
        selectListView.setVisibility(View.VISIBLE);
        animator.start();
        coverView.startAnimation(alphaAni);
        Log.w(TAG, "start show done");
    }

    /**
     * Shrinks the list to 0 and then puts back its saved height, so the next showList grows to the
     * same full height.
     */
    private void hideList() {
        Log.w(TAG, "init hide");
        runAnimation = true;
        final int orignalHeight = selectListView.getLayoutParams().height;
        ValueAnimator animator = ValueAnimator.ofInt(selectListView.getLayoutParams().height, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                (selectListView.getLayoutParams()).height = value;
                selectListView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.w(TAG, "end anim");
                chooseHintTextView.setVisibility(View.VISIBLE);
                // The list and cover are hidden only after the shrink, and the hint is shown
                // again.
                coverView.setVisibility(View.GONE);
                (selectListView.getLayoutParams()).height = orignalHeight;
                selectListView.setVisibility(View.GONE);
                selectListView.clearAnimation();
                updateStateView();
                runAnimation = false;
                Log.w(TAG, "end anim done");
            }
        });
        Animation alphaAni = AnimationUtils.loadAnimation(this, R.anim.alpha_hide);
        Log.w(TAG, "start hide");
        animator.start();
        coverView.startAnimation(alphaAni);
    }

    /**
     * Notifies every fragment in the stack that implements ISelectMember, hidden ones too, so each
     * level shows the right state when revealed.
     */
    private void updateFragments(SelectMember member, boolean isSelect) {
        if (member == null) {
            return;
        }
        Fragment fragment;
        for (int i = 0; i < fragmentList.size(); i += 1) {
            fragment = fragmentList.get(i);
            if (fragment instanceof ISelectMember) {
                ((ISelectMember) fragment).changeItemSelected(member, isSelect);
            }
        }
    }

    /**
     * The count comes from the adapter. The button reads complete while the list is hidden and
     * confirm while it is shown.
     */
    private void updateStateView() {
        chooseTextView.setText(getResources().getString(R.string.meeting_added_count, listAdapter.getCount()));
        if (selectListView.getVisibility() == View.GONE) {
            addButton.setText(getResources().getString(R.string.complete));
        } else {
            addButton.setText(getResources().getString(R.string.confirm));
        }
    }
}
