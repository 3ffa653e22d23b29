/*
 * Runs a screen for choosing meeting participants, up to a fixed cap, from several contact sources
 * hosted as fragments in one container. The chosen entries live in two shared collections: a map
 * of named members keyed by phone number, and a list of bare phone numbers. Every fragment reports
 * picks through changeSelect or onConfirm, and each change is pushed back to every created
 * fragment through updateFragments and to the bottom list adapter. A back press first unwinds the
 * search box and any nested fragment, then asks whether to save unsaved changes. Confirming
 * returns the chosen members and numbers to the caller as a result Intent.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.fragment.DialSelectFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.PrivateContactFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SearchMemberMultiFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SelectGroupNodeFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SelectMeetMemberFragment;
import cn.velvirio.sc_uni_app.view.contact.fragment.SelectMemberNodeFragment;
import cn.velvirio.sc_uni_app.view.contact.list.SelectedMemberAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * 选择会议人员界面
 *
 * @see OrgMember
 * @see LocalContact
 */
public class SelectMeetMemberActivity extends BaseActivity
        implements MemberActionListener,
        SelectMeetMemberFragment.OnClickTypeListener,
        SelectedMemberAdapter.RemoveMemberListener, DialSelectFragment.OnDialClickListener {

    /**
     * Cap on the number of named members plus bare numbers together; both changeSelect and
     * onConfirm refuse a new entry once the sum reaches it, so with 10 members and 6 numbers the
     * next pick is refused.
     */
    public static final int LIMIT_COUNT = 16;

    /**
     * The canonical class name, used both as the log tag and as the prefix of every extra key
     * below.
     */
    private static final String TAG = SelectMeetMemberActivity.class.getCanonicalName();

    /**
     * Keys the caller uses to pass in the title, any preselected members and numbers, and whether
     * only one entry may be picked; each is the class name joined directly to a suffix.
     */
    public static final String EXTRA_IN_TITLE                 = TAG + "extra_in_title";
    public static final String EXTRA_IN_SELECT_MEMBERS        = TAG + "extra_in_select_members";
    public static final String EXTRA_IN_TELS                  = TAG + "extra_in_tels";
    public static final String EXTRA_IN_SINGLE                = TAG + "extra_in_single";
    /**
     * Keys under which results go back to the caller: lists from confirmAdd, or a single member
     * and its number from confirmSingleSelect.
     */
    public static final String EXTRA_ARGS_SELECT_MEMBERS      = TAG + "extra_args_select_members";
    public static final String EXTRA_ARGS_TELS                = TAG + "extra_args_tels";
    public static final String EXTRA_ARGS_SINGLE_SELECT_MEMBER      = TAG + "extra_args_single_select_member";
    public static final String EXTRA_ARGS_SINGLE_TEL                = TAG + "extra_args_single_tel";

    protected TextView tvTitle;
    protected RelativeLayout topRelativeLayout;
    protected RelativeLayout searchRelativeLayout;
    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEditText;
    protected View cancelView;
    protected View coverView;

    protected ListView selectListView;
    protected Button addButton;
    protected SelectedMemberAdapter listAdapter;

    protected TextView chooseTextView;
    protected TextView chooseHintTextView;

    /**
     * True while the selected list is expanding or collapsing; showList, hideList, clickChoose and
     * touchOutSide all return early while it is set so that two animations never overlap.
     */
    private boolean runAnimation = false;


    /**
     * Created at most once by initContactReceiver, and set back to null by destroyContactReceiver
     * after it is unregistered.
     */
    private BroadcastReceiver contactReceiver;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_meet_member;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.title);
        topRelativeLayout = (RelativeLayout)findViewById(R.id.rl_top);
        searchRelativeLayout = (RelativeLayout) findViewById(R.id.rl_search_layout);
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchEditText = (ClearEditText) findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        coverView = findViewById(R.id.view);

        chooseTextView = (TextView) findViewById(R.id.tv_choose);
        chooseHintTextView = (TextView) findViewById(R.id.tv_choose_hint);
        addButton = (Button) findViewById(R.id.btn_add);
        selectListView = (ListView) findViewById(R.id.lv_selected);

        // Opening search hides the top bar and search button, shows the input row, and focuses the
        // field before requesting the soft keyboard, because the keyboard is shown for a view that
        // has focus.
        SelectMeetMemberActivity.this.searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topRelativeLayout.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change, including clearing, switches to the search fragment unless it
                // is already current. getFragment then returns that cached instance, so the query
                // goes to the fragment that was just shown.
                if (currentFragmentType != FragmentType.SearchMember) {
                    showFragment(FragmentType.SearchMember);
                }
                ((SearchMemberMultiFragment)(getFragment(FragmentType.SearchMember))).search(s.toString().trim());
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

        // initData fills the selection state and shows the first fragment, so it must run after
        // every view above has been looked up.
        initData(getIntent());

        initContactReceiver();
    }

    /**
     * Restores the top bar, clears the query and hides the keyboard. The text is cleared before
     * switching fragments because clearing fires the watcher, which would otherwise bring the
     * search fragment back after the switch.
     */
    public void cancelSearch(View view) {
        topRelativeLayout.setVisibility(View.VISIBLE);
        searchBtnView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchEditText.setText("");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        showFragment(FragmentType.SelectMeet);
    }

    /**
     * Toggles the dial pad: a second press returns to the main fragment. The search row is hidden
     * only while the dial pad is showing.
     */
    public void openDial(View view) {
        if(currentFragmentType == FragmentType.Dial) {
            showFragment(FragmentType.SelectMeet);
            searchRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            showFragment(FragmentType.Dial);
            searchRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used in single-select mode to hand one member and its number back at once. It calls the
     * parent onBack directly, so checkBack and its unsaved-change dialog are skipped.
     */
    public void confirmSingleSelect(SelectMember member) {
        Intent data = new Intent();
        data.putExtra(EXTRA_ARGS_SINGLE_SELECT_MEMBER, member);
        data.putExtra(EXTRA_ARGS_SINGLE_TEL, member.getTel());
        setResult(Activity.RESULT_OK, data);
        super.onBack(null);
    }

    /**
     * Copies the map values and bare numbers into new lists for the result Intent and closes
     * through the parent onBack, skipping checkBack. Members come back in the map's insertion
     * order.
     */
    public void confirmAdd(View view) {
        ArrayList<SelectMember> selectMembers = new ArrayList<>();
        selectMembers.addAll(selectedMemberMap.values());
        ArrayList<String> tels = new ArrayList<>();
        tels.addAll(addTelList);

        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_ARGS_SELECT_MEMBERS, selectMembers);
        data.putStringArrayListExtra(EXTRA_ARGS_TELS, tels);
        setResult(Activity.RESULT_OK, data);
        super.onBack(view);
    }

    /**
     * Tapping the dimmed cover collapses the selected list, if it is open and no animation is
     * running.
     */
    public void touchOutSide(View view) {
        if(runAnimation) {
            return;
        }

        if(selectListView.getVisibility() == View.VISIBLE) {
            hideList();
        }
    }

    /**
     * Toggles the selected list; the log call runs before the animation guard, so it records
     * ignored taps too.
     */
    public void clickChoose(View view) {
        Log.w(TAG, "clickChoose");

        if(runAnimation) {
            return;
        }

        if(selectListView.getVisibility() != View.VISIBLE) {
            showList();
        } else {
            hideList();
        }
    }

    private boolean isSingle = false;
    /**
     * Rebuilds the selection state from the launching Intent. Title, members, numbers and the
     * single flag are each optional, and a missing flag means multi-select.
     */
    private void initData(Intent data) {
        String title = data.getStringExtra(EXTRA_IN_TITLE);
        if(!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        List<SelectMember> memberList = data.getParcelableArrayListExtra(EXTRA_IN_SELECT_MEMBERS);
        List<String> tels = data.getStringArrayListExtra(EXTRA_IN_TELS);
        isSingle = data.getBooleanExtra(EXTRA_IN_SINGLE, false);
        // Both collections are cleared first so that reading the Intent again replaces the earlier
        // state rather than adding to it.
        selectedMemberMap.clear();
        addTelList.clear();
        if (memberList != null && memberList.size() > 0) {
            for (SelectMember member: memberList) {
                // Keyed by number, so two incoming members with the same number leave only the
                // later one in the map.
                selectedMemberMap.put(member.getTel(), member);
            }
        }
        if (tels != null && tels.size() > 0) {
            addTelList.addAll(tels);
        }
        // The adapter gets the incoming member list and the shared addTelList itself, so numbers
        // the adapter adds or removes are the same list the cap and duplicate checks read.
        listAdapter = new SelectedMemberAdapter(this, memberList, addTelList);
        listAdapter.setRemoveMemberListener(this);
        selectListView.setAdapter(listAdapter);

        // Sets the count text and button label before the first fragment is shown.
        updateStateView();
        showFragment(FragmentType.SelectMeet);
    }

    @Override
    public void onBackPressed() {
        // checkBack either handles the press itself and returns false, or returns true to let the
        // activity close.
        if (!checkBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onBack(View view) {
        if (!checkBack()) {
            return;
        }
        super.onBack(view);
    }

    /**
     * Works in layers, with one step per press: an open search box is closed first; then a
     * non-main fragment may step back inside its own tree or return to the main fragment; finally,
     * if the selection changed, a save prompt is shown. It returns true only when the main
     * fragment is showing, search is closed and nothing changed.
     */
    protected boolean checkBack() {
        if (topRelativeLayout.getVisibility() == View.GONE) {
            cancelSearch(null);
        } else if(currentFragmentType != FragmentType.SelectMeet) {
            // The two empty branches are intentional. When the member or group fragment can move
            // up one level by itself, that move is the whole back action and the fragment stays
            // current.
            if (currentFragmentType == FragmentType.MemberNode
                    && ((SelectMemberNodeFragment) getFragment(FragmentType.MemberNode)).backToLastDepartment()) {

            } else if (currentFragmentType == FragmentType.GroupNode
                    && ((SelectGroupNodeFragment)getFragment(FragmentType.GroupNode)).backToGroup()) {

            } else {
                // The search row is shown again explicitly because the dial pad hides it.
                showFragment(FragmentType.SelectMeet);
                searchRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (isSelectChange) {
            // Offers to discard or save the changes. Both buttons end by leaving the screen, and
            // closing the dialog any other way keeps the screen open.
            new BaseDialog(context).builder().setMessage(R.string.select_member_change)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The qualified super call skips this class's onBack override, which
                            // would run checkBack again and show the same dialog again.
                            SelectMeetMemberActivity.super.onBack(null);
                        }
                    }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmAdd(null);
                        }
                    }).show();
        } else {
            return true;
        }
        return false;
    }

    private boolean isSelectChange = false;
    /**
     * Called by the fragments when an item is ticked or unticked. It returns whether the selection
     * actually changed, and a false return tells the caller to keep its own state. Each created
     * fragment is told of the change through updateFragments.
     */
    @Override
    public boolean changeSelect(String tel, Object member, boolean selected) {
        // Set at the start of every call; checkBack reads it to decide whether leaving needs the
        // save prompt.
        isSelectChange = true;
        boolean isChange = true;
        SelectMember selectMember = null;
        // New number: the source object decides the entry kind. A dispatch member is stored as the
        // organisation member it points to, and anything else becomes a bare-number entry.
        if (selected && !selectedMemberMap.containsKey(tel)) {
            // Checked before any entry is built, so at the cap nothing is stored and false is
            // returned.
            if (addTelList.size() + selectedMemberMap.size() >= LIMIT_COUNT) {
                ToastUtil.showToast(this, R.string.meeting_limit_toast);
                return false;
            }

            if (member instanceof LocalContact) {
                selectMember = new SelectMember((LocalContact)member, tel);
            } else if (member instanceof OrgMember) {
                selectMember = new SelectMember((OrgMember)member, tel);
            } else if (member instanceof DispMember) {
                OrgMember orgMember = ContactManager.getInstance(context).getOrgMemberById(((DispMember) member).getOrgMemId());
                if (null == orgMember) {
                    return false;
                }
                selectMember = new SelectMember(orgMember, tel);
            } else {
                selectMember = new SelectMember(tel);
            }

            // In single-select mode the first pick ends the screen at once with that member as the
            // result.
            if (isSingle) {
                confirmSingleSelect(selectMember);
                return true;
            } else {
                // The number is dropped from the bare list so that one number never sits in both
                // collections.
                addTelList.remove(tel);
                ToastUtil.showToast(context, getString(R.string.meeting_add_member_toast, selectMember.getName()));

                selectedMemberMap.put(tel, selectMember);
                listAdapter.addMember(selectMember);
                updateFragments(selectMember, true);
            }

        } else if (!selected && selectedMemberMap.containsKey(tel)) {
            if (member instanceof LocalContact) {
                selectMember = new SelectMember((LocalContact)member, tel);
            } else if (member instanceof OrgMember) {
                selectMember = new SelectMember((OrgMember)member, tel);
            } else if (member instanceof DispMember) {
                OrgMember orgMember = ContactManager.getInstance(context).getOrgMemberById(((DispMember) member).getOrgMemId());
                if (null == orgMember) {
                    return false;
                }
                selectMember = new SelectMember(orgMember, tel);
            }

            // An entry is removed only when the untick comes from the same kind of source as the
            // stored entry. If the stored entry has another kind, the map is kept as it is.
            if (selectMember != null && selectedMemberMap.get(tel).getType() == selectMember.getType()) {
                selectedMemberMap.remove(tel);
                listAdapter.removeMember(selectMember);
                updateFragments(selectMember, false);
            }

        } else if (selected && selectedMemberMap.containsKey(tel)) {
            // type 3: already selected as an organisation member
            if (selectedMemberMap.get(tel).getType() == SelectMember.TYPE_ORG_MEMBER) {
                ToastUtil.showToast(context, "已选中");
                isChange = false;
            } else if(!(member instanceof OrgMember || member instanceof  DispMember)) {
                ToastUtil.showToast(context, "已选中");
                isChange = false;
            } else {
                if(member instanceof OrgMember) {
                    selectMember = new SelectMember((OrgMember)member, tel);
                } else if(member instanceof DispMember) {
                    OrgMember orgMember = ContactManager.getInstance(context).getOrgMemberById(((DispMember) member).getOrgMemId());
                    if (null == orgMember) {
                        return false;
                    }
                    selectMember = new SelectMember(orgMember, tel);
                }

                // An organisation member replaces an entry of another kind under the same number.
                // The old entry is reported to the fragments as unselected before the new one is
                // reported as selected.
                SelectMember removeTem = selectedMemberMap.remove(tel);
                if (removeTem != null) {
                    updateFragments(removeTem, false);
                }

                ToastUtil.showToast(context, getString(R.string.meeting_add_member_toast, selectMember.getName()));

                selectedMemberMap.put(tel, selectMember);
                listAdapter.addMember(selectMember);
                updateFragments(selectMember, true);
            }

        } else {
            // Unticking a number that is not in the map changes nothing.
            isChange = false;
        }

        // The count and button text are refreshed on every path that reaches here; the early
        // returns above skip this refresh.
        updateStateView();
        return isChange;
    }

    @Override
    public Map<String, SelectMember> getSelectedMap() {
        // Returns the live map, not a copy, so fragments read the current selection when they mark
        // their rows.
        return selectedMemberMap;
    }

    /**
     * Clearing the text fires the search watcher, so the search fragment becomes current and gets
     * an empty query.
     */
    @Override
    public void cleanSearch() {
        searchEditText.setText("");
    }

    /**
     * A LinkedHashMap keeps insertion order, and that order is the order confirmAdd returns
     * members in. The key is always the number the member was picked with.
     */
    protected LinkedHashMap<String, SelectMember> selectedMemberMap = new LinkedHashMap<>();

    /**
     * Numbers picked by hand that matched no known member; this list is shared with the adapter.
     */
    protected List<String> addTelList = new ArrayList<>();

    @Override
    public void onClickMember() {
        showFragment(FragmentType.MemberNode);
    }

    @Override
    public void onClickGroup() {
        showFragment(FragmentType.GroupNode);
    }

    @Override
    public void onClickPrivate() {
        showFragment(FragmentType.Private);
    }

    /**
     * Called from the selected list when a member row is removed. The fragments are told to untick
     * it so their rows match the map.
     */
    @Override
    public void remove(SelectMember member) {
        selectedMemberMap.remove(member.getTel());
        updateFragments(member, false);
        updateStateView();
    }

    /**
     * Removes a bare number; no fragment shows bare numbers, so only the counters are refreshed.
     */
    @Override
    public void remove(String tel) {
        addTelList.remove(tel);
        updateStateView();
    }

    /**
     * Called with a number typed on the dial pad. It checks, in order, the cap, duplicates and
     * single mode, and then looks for an organisation member, then a local contact, falling back
     * to a bare number.
     */
    @Override
    public void onConfirm(String tel) {
        if(selectedMemberMap.size() + addTelList.size() >= LIMIT_COUNT) {
            ToastUtil.showToast(this, R.string.meeting_limit_toast);
            return;
        }

        // A number already present as a member or as a bare number is refused with a toast.
        if(selectedMemberMap.containsKey(tel) || addTelList.contains(tel)) {
            ToastUtil.showToast(this, R.string.meeting_tel_has_add);
            return;
        }

        // In single mode the typed number is returned as a bare-number member without any lookup.
        if (isSingle) {
            confirmSingleSelect(new SelectMember(tel));
            return;
        }

        ContactManager cm = ContactManager.getInstance(context);
        // The lookup tries the member's phone field first and then the mobile field.
        OrgMember member = cm.getOrgMemberByTel(tel);
        if (member == null) {
            member = cm.getOrgMemberByMobile(tel);
        }
        // Keeps only one entry per organisation member: an entry already stored for the same
        // member id under a different number is removed before the new number is added. For
        // example, member 42 stored by office number and then dialed by mobile ends with only the
        // mobile entry.
        if (member != null) {
            for (SelectMember old: selectedMemberMap.values()) {
                // type 3: organisation member
                if (old.getType() == SelectMember.TYPE_ORG_MEMBER) {
                    // Only the first matching entry is removed; the loop breaks right after the
                    // removal, before the map is touched again during iteration.
                    if (member.getId().longValue() == old.getId()) {
                        SelectMember removeTem = selectedMemberMap.remove(old.getTel());
                        if (removeTem != null) {
                            listAdapter.removeMember(removeTem);
                            updateFragments(removeTem, false);
                        }
                        break;
                    }
                }
            }

            SelectMember sm = new SelectMember(member, tel);
            ToastUtil.showToast(context, getString(R.string.meeting_add_member_toast, sm.getName()));

            selectedMemberMap.put(tel, sm);
            listAdapter.addMember(sm);
            updateFragments(sm, true);

            updateStateView();
            return;
        }

        // The local contact match uses all of the contact's numbers and follows the same
        // one-entry-per-contact rule as the organisation member case.
        LocalContact localContact = cm.getLocalContactByAllTel(tel);
        if (localContact != null) {
            for (SelectMember old: selectedMemberMap.values()) {
                // type 2: local contact
                if(old.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                    // The contact id is compared as an int against the stored id.
                    if(localContact.getId().intValue() == old.getId()) {
                        SelectMember removeTem = selectedMemberMap.remove(old.getTel());
                        if(removeTem != null) {
                            listAdapter.removeMember(removeTem);
                            updateFragments(removeTem, false);
                        }
                        break;
                    }
                }
            }

            SelectMember sm = new SelectMember(localContact, tel);
            ToastUtil.showToast(context, getString(R.string.meeting_add_member_toast, sm.getName()));

            selectedMemberMap.put(tel, sm);
            listAdapter.addMember(sm);
            updateFragments(sm, true);
        } else {
            ToastUtil.showToast(context, getString(R.string.meeting_add_tel_toast, tel));

            // the adapter's tel list is addTelList itself: addTel adds, sorts and shows it
            listAdapter.addTel(tel);
        }
        updateStateView();
    }

    @Override
    public void onCancel() {
        // Leaves the dial pad only when it is current, showing the main fragment and its search
        // row again.
        if (currentFragmentType == FragmentType.Dial) {
            showFragment(FragmentType.SelectMeet);
            searchRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the selected list by animating its height from 0 up to the height in its layout
     * parameters while the cover fades in.
     */
    private void showList() {
        Log.w(TAG, "init show height:");
        if(runAnimation) {
            return;
        }

        if(selectListView.getVisibility() == View.VISIBLE) {
            return;
        }
        // The flag is set before the animator starts and cleared only in onAnimationEnd, so taps
        // during the animation are ignored.
        runAnimation = true;

        // The target height is read before any update changes it; hideList puts that same height
        // back after collapsing, so each expansion reaches the full size again.
        ValueAnimator animator = ValueAnimator.ofInt(0, selectListView.getLayoutParams().height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                selectListView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                selectListView.requestLayout();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.w(TAG, "start anim");
                coverView.setVisibility(View.VISIBLE);
                selectListView.setVisibility(View.VISIBLE);
                chooseHintTextView.setVisibility(View.GONE);

                Log.w(TAG, "start anim done");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.w(TAG, "end anim");

                coverView.clearAnimation();
                selectListView.clearAnimation();
                updateStateView();

                runAnimation = false;

                Log.w(TAG, "end anim done");
            }
        });

        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_show);

        Log.w(TAG, "start show");

        // Both views are made invisible before starting, so they take part in layout without being
        // drawn until onAnimationStart makes them visible.
        coverView.setVisibility(View.INVISIBLE);
        selectListView.setVisibility(View.INVISIBLE);

        animator.start();
        coverView.startAnimation(alphaAnimation);

        Log.w(TAG, "start show done");
    }

    /**
     * Collapses the selected list to height 0 and fades out the cover, then marks the list gone.
     */
    private void hideList() {
        Log.w(TAG, "init hide");

        if(runAnimation) {
            return;
        }

        if(selectListView.getVisibility() == View.GONE) {
            return;
        }
        runAnimation = true;

        // Kept so the list's layout height can be restored after the collapse animation has left
        // it at 0.
        final int originalHeight = selectListView.getLayoutParams().height;
        ValueAnimator animator = ValueAnimator.ofInt(selectListView.getLayoutParams().height, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                selectListView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                selectListView.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.w(TAG, "end anim");

                chooseHintTextView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                // The height is restored and the list hidden in the same step, so the restored
                // height is never drawn.
                selectListView.getLayoutParams().height = originalHeight;
                selectListView.setVisibility(View.GONE);
                selectListView.clearAnimation();
                updateStateView();

                runAnimation = false;

                Log.w(TAG, "end anim done");
            }
        });

        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_hide);

        Log.w(TAG, "start hide");
        animator.start();
        coverView.startAnimation(alphaAnimation);
    }

    /**
     * Tells every fragment created so far about one added or removed entry; array slots for
     * fragments not yet created are null and skipped.
     */
    private void updateFragments(SelectMember sm, boolean isAdd) {
        for (ISelectMember member: fragmentList) {
            if (null != member) {
                member.changeItemSelected(sm, isAdd);
            }
        }
    }

    /**
     * Shows the count reported by the adapter. The button reads complete while the list is
     * collapsed and confirm while it is open, which is why the animation end handlers call this
     * again.
     */
    private void updateStateView() {
        chooseTextView.setText(getResources().getString(R.string.meeting_added_count, listAdapter.getCount()));
        if(selectListView.getVisibility() == View.GONE) {
            addButton.setText(getResources().getString(R.string.complete));
        } else {
            addButton.setText(getResources().getString(R.string.confirm));
        }
    }

    /**
     * Listeners are cleared from each cached fragment so they drop their references to this
     * activity, and then the receiver is unregistered.
     */
    @Override
    protected void onDestroy() {
        for(ISelectMember member : fragmentList) {
            if(member != null) {
                member.setMemberActionListener(null);
                if (member instanceof SelectMeetMemberFragment) {
                    ((SelectMeetMemberFragment) member).setOnClickTypeListener(null);
                } else if (member instanceof DialSelectFragment) {
                    ((DialSelectFragment) member).setOnDialClickListener(null);
                }
            }
        }
        destroyContactReceiver();
        super.onDestroy();
    }

    /**
     * Cache of fragment instances indexed by FragmentType id, with one slot per type. It is
     * replaced wholesale when contact data reloads.
     */
    private ISelectMember[] fragmentList = new ISelectMember[FragmentType.values().length];

    /**
     * Null before the first fragment is shown and after a contact reload; showFragment uses null
     * to mean there is nothing to hide.
     */
    private FragmentType currentFragmentType;

    /**
     * Shows one fragment in the container and hides the current one in a single transaction; a
     * fragment is added the first time it is shown and only shown or hidden after that. Asking for
     * the fragment that is already current does nothing.
     */
    private void showFragment(FragmentType fragmentType) {
        if(fragmentType == null || fragmentType == currentFragmentType) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment fragment;
        // A cached fragment was already added by an earlier call, so adding it again is skipped; a
        // new one is added to the container here.
        if(fragmentList[fragmentType.id] != null) {
            fragment = (Fragment) fragmentList[fragmentType.id];
        } else {
            fragment = (Fragment) getFragment(fragmentType);
            ft.add(R.id.pager, fragment);
        }

        // Skipped when nothing is current, for example on first display or after a reload has
        // removed every fragment.
        if(currentFragmentType != null) {
            ft.hide((Fragment) fragmentList[currentFragmentType.id]);
        }

        ft.show(fragment);
        ft.commit();

        // The search scope comes from the fragment being left, because currentFragmentType still
        // holds the old type here: searching from the member tree looks only at organisation
        // members, searching from private contacts looks only at local contacts, and anything else
        // searches all.
        if(fragment instanceof SearchMemberMultiFragment) {
            SearchMemberMultiFragment.SearchType searchType = SearchMemberMultiFragment.SearchType.All;
            if(currentFragmentType == FragmentType.MemberNode) {
                searchType = SearchMemberMultiFragment.SearchType.OrgMember;
            } else if(currentFragmentType == FragmentType.Private) {
                searchType = SearchMemberMultiFragment.SearchType.LocalContact;
            }
            ((SearchMemberMultiFragment)fragment).setSearchType(searchType);
        }

        // Updated only after the transaction and the search scope, which both rely on the previous
        // type.
        currentFragmentType = fragmentType;

        // The group tree has no search row; every other fragment shows it.
        switch (currentFragmentType) {
            case GroupNode:
                searchRelativeLayout.setVisibility(View.GONE);
                break;
            default:
                searchRelativeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns the cached fragment for a type, or creates it, wires this activity in as its
     * listener and caches it. It does not add it to the container; showFragment does that.
     */
    private ISelectMember getFragment(FragmentType fragmentType) {
        if(fragmentList[fragmentType.id] != null) {
            return fragmentList[fragmentType.id];
        }

        ISelectMember member = null;

        switch (fragmentType) {
            case SelectMeet :
                SelectMeetMemberFragment selectMeetMemberFragment = new SelectMeetMemberFragment();
                selectMeetMemberFragment.setMemberActionListener(this);
                selectMeetMemberFragment.setOnClickTypeListener(this);
                member = selectMeetMemberFragment;
                break;
            case MemberNode :
                member = new SelectMemberNodeFragment();
                member.setMemberActionListener(this);
                break;
            case GroupNode :
                member = new SelectGroupNodeFragment();
                member.setMemberActionListener(this);
                break;
            case Private :
                member = new PrivateContactFragment();
                member.setMemberActionListener(this);
                break;
            case Dial :
                DialSelectFragment dialSelectFragment = new DialSelectFragment();
                dialSelectFragment.setMemberActionListener(this);
                dialSelectFragment.setOnDialClickListener(this);
                // The dial fragment is given its data before it is added to the container.
                dialSelectFragment.initData(context);
                member = dialSelectFragment;
                break;
            case SearchMember :
                member = new SearchMemberMultiFragment();
                member.setMemberActionListener(this);
                break;
        }

        fragmentList[fragmentType.id] = member;

        return member;
    }

    /**
     * Names the hosted fragments; each id is its slot in fragmentList, and the ids run from 0 to 5
     * in declaration order.
     */
    private enum FragmentType {
        SelectMeet(0), MemberNode(1), GroupNode(2), Private(3),
        Dial(4), SearchMember(5);

        private int id;

        private FragmentType(int id) {
            this.id = id;
        }

    }

    /**
     * Builds the receiver only once but registers it on every call, for two contact actions. Each
     * received event carries its arguments under a fixed extra key, and events without them are
     * ignored.
     */
    protected void initContactReceiver(){
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    final ContactEventArgs eventArgs = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (eventArgs == null) {
                        return;
                    }
                    // event types 3, 2 and 5 mean the contact data was reset or reloaded
                    if (ContactEventArgs.TYPE_ORG_MEMBER == eventArgs.getType() || ContactEventArgs.TYPE_ORG_DEPARTMENT == eventArgs.getType() || ContactEventArgs.TYPE_ORG_CORP == eventArgs.getType()) {
                        // The rebuild is posted to the main looper because it changes fragments
                        // and views.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared first so showFragment neither hides a fragment that has
                                // just been removed nor skips SelectMeet because it looks current.
                                currentFragmentType = null;
                                if (!isDestroyed()) {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    for (ISelectMember f : fragmentList) {
                                        if (f != null) {
                                            ft.remove((Fragment) f);
                                        }
                                    }
                                    // A new empty cache makes getFragment build new fragments
                                    // against the reloaded contact data.
                                    fragmentList = new ISelectMember[FragmentType.values().length];
                                    ft.commit();
                                    // The selection map is left as it is, so the new fragments
                                    // read the existing selection through getSelectedMap.
                                    showFragment(FragmentType.SelectMeet);
                                }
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
     * Safe to call more than once: the receiver is unregistered only while it is set, and is then
     * cleared.
     */
    protected void destroyContactReceiver() {
        if (contactReceiver != null) {
            context.unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
    }
}
