/*
 * Browses the department tree as a breadcrumb trail of stacked fragments, starting at the
 * department whose org code arrives in the intent. Three structures stay in step. fragmentList
 * holds the root ContactNodeFragment at index 0 and one fragment per department below it.
 * orgDeptList holds those departments root first. deptLinearLayout holds the corp label followed
 * by one crumb per department, each tagged with its fragment index. Tapping a department pushes
 * onto all three, and tapping a crumb or pressing back trims them. Typing a search adds a
 * SearchMemberFragment to the end of fragmentList with no crumb, and cancelSearch removes it
 * again.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.fragment.ContactNodeFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SearchMemberFragment;
import cn.velvirio.sc_uni_app.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class ContactNodeActivity extends BaseActivity implements ContactNodeFragment.OnNodeClickListener {

    protected RelativeLayout topRelativeLayout;
    protected TextView titleTextView;
    protected View searchBtnView;

    protected LinearLayout searchLayout;
    protected ClearEditText searchEditText;
    protected View cancelView;

    protected HorizontalScrollView scrollView;
    protected LinearLayout deptLinearLayout;

    protected TextView corpTextView;
    protected FrameLayout pageContainer;
    /**
     * Intent Extra_Name
     */
    public static final String EXTRA_ORG_CODE = "extra_org_code";

    private ContactManager contactManager;
    /**
     * Departments on the current path, root first; entry k-1 matches fragmentList entry k and the
     * crumb tagged k.
     */
    private List<OrgDept> orgDeptList = new ArrayList<>();
    /**
     * Index 0 is the root level with parent id 0; while a search is open, the last entry is a
     * SearchMemberFragment.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact_node;
    }

    private void initBindView() {
        topRelativeLayout = (RelativeLayout) findViewById(R.id.rl_top);
        titleTextView = (TextView) findViewById(R.id.title);
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchEditText = (ClearEditText) findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        deptLinearLayout = (LinearLayout) findViewById(R.id.ll_dept);
        corpTextView = (TextView) findViewById(R.id.tv_corp);
        pageContainer = (FrameLayout) findViewById(R.id.pager);
    }

    @Override
    public void initView() {
        initBindView();
        // Must be set before the hint and buildContactNode, which both query it.
        contactManager = ContactManager.getInstance(this);

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the title bar for the search bar, then makes the field focusable and
                // focused before asking for the soft keyboard.
                topRelativeLayout.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理对象
                inputManager.showSoftInput(searchEditText, 1);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text returns early, so clearing the box never adds a search fragment, and
                // an existing one stays until cancelSearch removes it.
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                FragmentTransaction transaction = null;

                // The breadcrumb bar is hidden during a search because the search fragment has no
                // crumb of its own.
                if (scrollView.getVisibility() == View.VISIBLE) {
                    scrollView.setVisibility(View.GONE);
                }

                // The first non-empty text adds one SearchMemberFragment; later edits only pass
                // the new text to it, so at most one is kept at the end of the list.
                if (fragmentList.size() > 0 && (fragmentList.get(fragmentList.size() - 1) instanceof SearchMemberFragment)) {
                    ((SearchMemberFragment) fragmentList.get(fragmentList.size() - 1)).setSearch(s.toString());
                } else {
                    transaction = getSupportFragmentManager().beginTransaction();
                    SearchMemberFragment fragment = new SearchMemberFragment();
                    fragment.setOnNodeClickListener(ContactNodeActivity.this);
                    fragment.setSearch(s.toString());
                    fragment.setSelect(false);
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

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch(null);
            }
        });

        // The hint is filled with the total member count taken from the manager.
        searchEditText.setHint(getResources().getString(R.string.contact_search_prompt, contactManager.getAllOrgMembers().size()));

        buildContactNode(getIntent());
    }

    private View.OnClickListener deptSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tag k selects fragment k and keeps departments 0..k-1 of orgDeptList. For example,
            // with path A>B>C and B tapped (tag 2), C's crumb, C's fragment and orgDeptList
            // entry 2 are dropped, and fragment 2 is shown.
            int childIndex = 0;

            if (corpTextView == view) {
                childIndex = 0;

                titleTextView.setText(R.string.contact_member_tree);

                orgDeptList.clear();
            } else {
                // Crumb tags are Integer fragment indexes set when each crumb is made, so unboxing
                // here gives k of at least 1.
                childIndex = (int) view.getTag();

                // The title changes only when the tapped crumb is not already the last; with three
                // departments and tag 2 it takes entry 1, the tapped department.
                if (orgDeptList.size() > childIndex) {
                    titleTextView.setText(orgDeptList.get(childIndex - 1).getDeptName());
                }

                for (int i = orgDeptList.size() - 1; i >= childIndex; i--) {
                    orgDeptList.remove(i);
                }
            }

            // Keeps children 0..k; with the corp label and three crumbs (4 children) and tag 2,
            // this is removeViews(3, 1).
            deptLinearLayout.removeViews(childIndex + 1, deptLinearLayout.getChildCount() - 1 - childIndex);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

            // The loop stops above index k, so fragment k survives to be shown; with four
            // fragments and k = 2, only index 3 is removed.
            for (int i = fragmentList.size() - 1; i > childIndex; i--) {
                transaction.remove(fragmentList.get(i));
                fragmentList.remove(i);
            }
            transaction.show(fragmentList.get(childIndex));

            transaction.commit();
        }
    };

    /**
     * Walks the parent chain from the given department up to one whose parent id is 0, inserting
     * each at the front. For C under B under A, orgDeptList becomes [A, B, C]. It then creates the
     * root fragment plus one fragment and one crumb per department, giving 4 fragments and crumbs
     * tagged 1 to 3, and shows the last.
     */
    private void buildContactNode(Intent intent) {
        String orgCode = intent.getStringExtra(EXTRA_ORG_CODE);

        OrgDept parserOrgDept = contactManager.getOrgDeptByOrgCode(orgCode);
        if (null != parserOrgDept) {
            titleTextView.setText(parserOrgDept.getDeptName());
        }

        while (null != parserOrgDept) {
            orgDeptList.add(0, parserOrgDept);
            // getParentId is compared by equals against a Long 0, so a department with parent id 0
            // ends the walk as the top of the path.
            if (!parserOrgDept.getParentId().equals(0l)) {
                parserOrgDept = contactManager.getOrgDeptById(parserOrgDept.getParentId());
            } else {
                parserOrgDept = null;
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        ContactNodeFragment contactNodeFragment = new ContactNodeFragment();
        contactNodeFragment.setParentId(0l);
        contactNodeFragment.setOnNodeClickListener(this);
        fragmentList.add(contactNodeFragment);
        transaction.add(R.id.pager, contactNodeFragment);

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView noteTextView;
        for (int i = 0; i < orgDeptList.size(); i++) {
            OrgDept orgDept = orgDeptList.get(i);

            ContactNodeFragment nodeFragment = new ContactNodeFragment();
            nodeFragment.setParentId(orgDept.getId());
            nodeFragment.setOnNodeClickListener(this);
            fragmentList.add(nodeFragment);
            transaction.add(R.id.pager, nodeFragment);

            noteTextView = (TextView) inflater.inflate(R.layout.item_contact_node, deptLinearLayout, false);
            deptLinearLayout.addView(noteTextView);
            noteTextView.setOnClickListener(deptSelectListener);
            noteTextView.setTag(i + 1);
            noteTextView.setText(orgDept.getDeptName());
        }

        // Shows the deepest level; with an unknown code only the root fragment exists, so that one
        // is shown.
        transaction.show(fragmentList.get(fragmentList.size() - 1));
        transaction.commit();

        corpTextView.setText(R.string.contact_member_tree);
        corpTextView.setOnClickListener(deptSelectListener);

        // After 200 ms the crumb bar scrolls to its right end so the deepest crumb is visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 200);
    }

    /**
     * The text is cleared first; that fires onTextChanged with empty text, which returns early, so
     * no new search fragment appears while this one is being removed. The removal needs more than
     * one fragment with a search fragment at the end, and the level beneath it is then shown
     * again.
     */
    public void cancelSearch(View v) {
        searchEditText.setText("");

        topRelativeLayout.setVisibility(View.VISIBLE);
        searchBtnView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理对象
        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (scrollView.getVisibility() == View.GONE) {
            scrollView.setVisibility(View.VISIBLE);
        }

        if (fragmentList.size() > 1 && (fragmentList.get(fragmentList.size() - 1) instanceof SearchMemberFragment)) {
            SearchMemberFragment fragment = (SearchMemberFragment) fragmentList.get(fragmentList.size() - 1);
            fragmentList.remove(fragment);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.show(fragmentList.get(fragmentList.size() - 1));
            transaction.commit();
        }
    }

    /**
     * Pushes one level by appending the department, a ContactNodeFragment for its id and a crumb.
     * The crumb's tag is the new fragment's index, so with the root and two levels already present
     * the new crumb gets tag 3.
     */
    @Override
    public void onOrgDeptClick(OrgDept orgDept) {
        if (null == orgDept) {
            return;
        }

        orgDeptList.add(orgDept);
        titleTextView.setText(orgDept.getDeptName());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ContactNodeFragment contactNodeFragment = new ContactNodeFragment();
        contactNodeFragment.setParentId(orgDept.getId());
        contactNodeFragment.setOnNodeClickListener(this);
        fragmentList.add(contactNodeFragment);
        transaction.add(R.id.pager, contactNodeFragment);

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.show(contactNodeFragment);
        transaction.commit();

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView noteTextView = (TextView) inflater.inflate(R.layout.item_contact_node, deptLinearLayout, false);
        deptLinearLayout.addView(noteTextView);
        noteTextView.setOnClickListener(deptSelectListener);
        noteTextView.setTag(fragmentList.size() - 1);
        noteTextView.setText(orgDept.getDeptName());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 200);
    }

    @Override
    public void onOrgMemberClick(OrgMember orgMember) {

        // Opens the member's detail screen, passing the id as a primitive long under the key "id".
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra("id", orgMember.getId().longValue());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // System back and the toolbar back both go through checkBack, so each press first closes a
        // search, then steps up one crumb, and only then leaves.
        if (!checkBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onBack(View v) {
        if (!checkBack()) {
            return;
        }

        super.onBack(v);
    }

    /**
     * Back steps up one breadcrumb by simulating a tap on the second-last crumb. It leaves the
     * activity only when just the corp label remains. An open search is closed first.
     */
    protected boolean checkBack() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            cancelSearch(null);
            return false;
        }

        // More than one child means at least one department crumb exists; child count-2 is the
        // crumb before the last, or the corp label when only one department remains.
        if (deptLinearLayout.getChildCount() > 1) {
            deptSelectListener.onClick(deptLinearLayout.getChildAt(deptLinearLayout.getChildCount() - 2));
            return false;
        }

        return true;
    }

}
