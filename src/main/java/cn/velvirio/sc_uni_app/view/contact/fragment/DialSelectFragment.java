/*
 * Loads every organisation member and local contact on a background thread into one letter-sorted
 * list. It then filters that list by the digits typed on a dial pad, matching names by T9 or
 * matching phone numbers. Each number change on the DialView calls search, which has doSearch
 * refill t9SearchList and then pushes that list into the adapter. originalList, t9SearchList and
 * the two cached inputs are shared between these steps and let a longer input skip work.
 * Selections go through MemberActionListener, and local contacts with several numbers go through a
 * TelSelectDialog. The dial pad slides in when its strip is tapped and slides out when the list
 * scrolls.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.DialSelectListAdapter;
import cn.velvirio.sc_uni_app.vo.ContactItem;
import cn.velvirio.sc_uni_app.vo.SearchBean;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.widget.DialView;
import cn.velvirio.sc_uni_app.widget.ScrollListenerListView;
import cn.velvirio.sc_uni_app.widget.TelSelectDialog;

import com.pinyinsearch.model.PinyinSearchUnit;
import com.pinyinsearch.util.PinyinUtil;
import com.pinyinsearch.util.T9Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * 拨号盘查找 ——使用T9搜索
 */

public class DialSelectFragment extends BaseFragment implements ISelectMember, DialSelectListAdapter.OnNodeSelectedListener {

    private static final String TAG = DialSelectFragment.class.getCanonicalName();

    /**
     * 全部的数据集合List {@link ContactItem}
     */
    private List<ContactItem> originalList = new ArrayList<>();
    /**
     * 经过T9搜索后的数据集合List {@link ContactItem}
     */
    private List<ContactItem> t9SearchList;
    /**
     * Holds the first input that gave no results. Any later input that contains it is answered
     * with an empty list without matching. It is cleared on an empty input or on one that no
     * longer contains it.
     */
    private StringBuffer firstNoT9SearchResultInput = new StringBuffer();
    protected ScrollListenerListView listView;
    // 显示拨号盘的控件
    protected RelativeLayout rlShowDial;
    // 拨号盘控件
    protected DialView dialView;
    private MemberActionListener memberActionListener;
    private String lastT9SearchInput;// 最后一次T9搜索的关键字
    /**
     * The last keyword after trimming. It is reapplied when the view is rebuilt and when loading
     * finishes, so the list keeps the current filter.
     */
    private String search;
    private OnDialClickListener onDialClickListener;
    private TelSelectDialog telSelectDialog;
    private DialSelectListAdapter listAdapter;

    /**
     * True while a show or hide animation runs. Both showDial and hideDial return early while it
     * is set, so a new animation never starts over a running one.
     */
    private boolean dialDoAnimation = false;

    @Override
    public void setMemberActionListener(MemberActionListener memberActionListener) {
        this.memberActionListener = memberActionListener;
    }

    public void setOnDialClickListener(OnDialClickListener onDialClickListener) {
        this.onDialClickListener = onDialClickListener;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_dial_select;
    }

    @Override
    protected void initView() {
        listView = (ScrollListenerListView) rootView.findViewById(R.id.listView);
        rlShowDial = (RelativeLayout) rootView.findViewById(R.id.rl_show_dial);
        dialView = (DialView) rootView.findViewById(R.id.dial_view);
        rlShowDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDial();
            }
        });
        listView.setOnListScrollListener(new ScrollListenerListView.OnListScrollListener() {
            @Override
            public void onScroll(boolean scrollUp, boolean scroll) {
                if (scrollUp || scroll) {
                    hideDial();
                }
            }
        });
        dialView.setOnConfirmButtonClickListener(new DialView.OnConfirmButtonClickListener() {
            @Override
            public void onConfirmClick(String telNumber) {
                // telNumber is a separate String parameter, so clearing the dial does not change
                // the value handed to the listener.
                dialView.cleanTelNumber(true);
                if (onDialClickListener != null) {
                    onDialClickListener.onConfirm(telNumber);
                }
            }

            @Override
            public void onCancelClick() {
                dialView.cleanTelNumber(false);
                if (onDialClickListener != null) {
                    onDialClickListener.onCancel();
                }
            }
        });
        dialView.setOnTelNumberChangeListener(new DialView.OnTelNumberChangeListener() {
            @Override
            public void onNumberChange(String oldTelNumber, String newTelNumber) {
                // Every key press reruns the search with the whole new number, not just the added
                // digit.
                search(newTelNumber);
            }
        });
        // The dial tone is turned off while the current session is a meeting. sipContext comes
        // from BaseFragment.
        if (sipContext.getCurrentSession() != null && sipContext.getCurrentSession().isMeeting()) {
            dialView.setShowTone(false);
        } else {
            dialView.setShowTone(true);
        }
        // The first time, contacts load in the background and search runs when loading finishes.
        // When the view is rebuilt with data already loaded, the stored keyword is applied again
        // at once.
        if (originalList.size() <= 0) {
            initData(mContext);
        } else {
            search(search);
        }
    }

    @Override
    public void onDestroy() {
        // Unhooks this fragment so the adapter no longer calls back into it once it is destroyed.
        if (listAdapter != null) {
            listAdapter.setOnNodeSelectedListener(null);
        }
        listAdapter = null;
        super.onDestroy();
    }

    @Override
    public void changeItemSelected(SelectMember selectMember, boolean isSelected) {
        // Maps the selection type to the list's item type: a local contact becomes Type_Private
        // and an org member becomes Type_Member. Any other type is ignored.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            if (selectMember.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                listAdapter.setSelected(selectMember.getId(), ContactItem.ContactType.Type_Private, isSelected, selectMember.getTel());
            } else if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                listAdapter.setSelected(selectMember.getId(), ContactItem.ContactType.Type_Member, isSelected, selectMember.getTel());
            }
        }
    }

    @Override
    public void onMemberSelectedChange(OrgMember orgMember, String tel, boolean checked) {
        // Example: tel equals the member's mobile with checked true, so selectedTel2 is false and
        // selectedMobile is true. Tel2 is deselected first and then the mobile is selected, so at
        // most one of the two numbers stays selected.
        boolean selectedTel2 = tel.equals(orgMember.getMemTel2()) && checked;
        boolean selectedMobile = tel.equals(orgMember.getMemMobile()) && checked;
        if (memberActionListener != null) {
            if (!selectedTel2) {
                if (memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, false)) {
                    listAdapter.setSelected(orgMember.getId(), ContactItem.ContactType.Type_Member, false, orgMember.getMemTel2());
                }
            }
            if (!selectedMobile) {
                if (memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, false)) {
                    listAdapter.setSelected(orgMember.getId(), ContactItem.ContactType.Type_Member, false, orgMember.getMemMobile());
                }
            }
            if (selectedTel2) {
                if (memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, true)) {
                    listAdapter.setSelected(orgMember.getId(), ContactItem.ContactType.Type_Member, true, orgMember.getMemTel2());
                }
            }
            if (selectedMobile) {
                if (memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, true)) {
                    listAdapter.setSelected(orgMember.getId(), ContactItem.ContactType.Type_Member, true, orgMember.getMemMobile());
                }
            }
        }
        // The dial is cleared after every member selection change, even when the listener refused
        // it.
        dialView.cleanTelNumber(true);
    }

    @Override
    public void onLocalSelectedChange(final ContactItem contactItem, boolean currentChecked, String targetTel) {
        final LocalContact localContact = ContactManager.getInstance(mContext).getLocalContactById((int) contactItem.getId());
        // With exactly one number the selection is toggled directly, using targetTel when given or
        // else the contact's first phone. Contacts with more numbers go to the dialog instead.
        if (localContact.getPhone().size() == 1) {
            if (!TextUtils.isEmpty(targetTel)) {
                if (memberActionListener.changeSelect(targetTel, localContact, !currentChecked)) {
                    // 选中成功
                    // 选中回调
                    listAdapter.setSelected(contactItem.getId(), ContactItem.ContactType.Type_Private, !currentChecked, targetTel);
                }
            } else {
                if (memberActionListener.changeSelect(localContact.getFirstPhone(), localContact, !currentChecked)) {
                    // 选中回调
                    listAdapter.setSelected(contactItem.getId(), ContactItem.ContactType.Type_Private, !currentChecked, localContact.getFirstPhone());
                }
            }
            dialView.cleanTelNumber(true);
        } else {
            // The dialog is built once and reused. Its listener is replaced on every call so that
            // it refers to the current contactItem and localContact.
            if (telSelectDialog == null) {
                telSelectDialog = new TelSelectDialog(mContext);
            }
            telSelectDialog.setOnSelectTelListener(new TelSelectDialog.OnSelectTelListener() {
                @Override
                public void selectTel(String unselectedTel, String selectedTel) {
                    // The dialog reports one number to deselect and one to select. An empty value
                    // on either side is skipped, so a pure deselect or a pure select also works.
                    if (memberActionListener != null) {
                        if (!TextUtils.isEmpty(unselectedTel)) {
                            if (memberActionListener.changeSelect(unselectedTel, localContact, false)) {
                                listAdapter.setSelected(contactItem.getId(), ContactItem.ContactType.Type_Private, false, unselectedTel);
                            }
                        }
                        if (!TextUtils.isEmpty(selectedTel)) {
                            if (memberActionListener.changeSelect(selectedTel, localContact, true)) {
                                listAdapter.setSelected(contactItem.getId(), ContactItem.ContactType.Type_Private, true, selectedTel);
                            }
                        }
                    }
                    dialView.cleanTelNumber(true);
                }
            });
            telSelectDialog.setData(contactItem.getTelList(), targetTel);
            telSelectDialog.show();
        }
    }

    /**
     * 开始后台线程加载联系人,同时加载联系人T9搜索拼音组成{@link PinyinSearchUnit}
     *
     * @param context
     */
    public void initData(Context context) {
        // Loading runs on the page-data executor, and onPostExecute runs on the main thread.
        // Search runs only when at least one contact was loaded.
        new AsyncTask<Context, Void, List<ContactItem>>() {

            @Override
            protected List<ContactItem> doInBackground(Context... params) {
                if (params != null && params.length > 0) {
                    return doLoadContacts(params[0]);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ContactItem> t9List) {
                originalList.clear();
                originalList.addAll(t9List);
                if (originalList.size() > 0) {
                    search(search);
                }
            }
        }.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), context);
    }

    /**
     * 搜索成员
     *
     * @param search
     */
    public void search(String search) {
        // The trimmed keyword is stored before the context check, so a search made while the
        // context is null still takes effect later from initView or after loading.
        if (null == search) {
            this.search = null;
        } else {
            this.search = search.trim();
        }
        if (mContext == null) {
            return;
        }
        doSearch(this.search);
        // The adapter is created on the first search, and later searches reuse it through setData.
        // It is re-attached when the list shows some other adapter.
        if (listAdapter == null) {
            listAdapter = new DialSelectListAdapter(mContext, search, t9SearchList, memberActionListener.getSelectedMap());
            listAdapter.setOnNodeSelectedListener(this);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.setData(search, t9SearchList, memberActionListener.getSelectedMap());
            if (listView.getAdapter() != listAdapter) {
                listView.setAdapter(listAdapter);
            }
        }
    }

    protected void doSearch(String search) {
        // The same list object is reused and refilled on each search, never replaced after its
        // first creation.
        if (t9SearchList == null) {
            t9SearchList = new ArrayList<>();
        } else {
            t9SearchList.clear();
        }
        List<ContactItem> tmpList;
        // On an empty keyword every item's match data is reset so no highlight remains, both
        // cached inputs are reset, and the full list is shown.
        if (TextUtils.isEmpty(search)) {
            // 关键字为空时显示全部
            for (ContactItem contactItem : originalList) {
                contactItem.setSearchByType(SearchBean.SearchByType.SearchByNull);
                contactItem.clearMatchKeywords();
                contactItem.setMatchStartIndex(-1);
                contactItem.setMatchLength(0);
                contactItem.setMatchTel(null);
                contactItem.setMatchTelIndex(-1);
            }
            t9SearchList.addAll(originalList);
            lastT9SearchInput = "";
            firstNoT9SearchResultInput.delete(0, firstNoT9SearchResultInput.length());
            Log.d(TAG, "null == search, searchResultInput.length = " + firstNoT9SearchResultInput.length());
            return;
        } else {
            // 在第一次无结果的基础上增加搜索关键字，显示无结果
            if (firstNoT9SearchResultInput.length() > 0) {
                // Returning here leaves t9SearchList empty, because it was cleared above. Example:
                // "12" gave no results and was stored, so "123" returns at once, while "13" clears
                // the cache and runs a full search.
                if (search.contains(firstNoT9SearchResultInput.toString())) {
                    Log.d(TAG, "null != search, searchResultInput.length = " + firstNoT9SearchResultInput.length()
                            + " [" + firstNoT9SearchResultInput.toString() + "] "
                            + " ;keyword.length = " + search + " [" + search + "]");
                    return;
                } else {
                    Log.d(TAG, "null != search, searchResultInput.length = " + firstNoT9SearchResultInput.length()
                            + " [" + firstNoT9SearchResultInput.toString() + "] "
                            + " ;keyword.length = " + search + " [" + search + "]");
                    firstNoT9SearchResultInput.delete(0, firstNoT9SearchResultInput.length());
                }
            }
            // 在最后一次搜索条件的基础上增加搜索关键字
            if (!TextUtils.isEmpty(lastT9SearchInput) && search.contains(lastT9SearchInput)) {
                // The previous results are copied because t9SearchList is cleared just below,
                // before the loop refills it.
                tmpList = new ArrayList<>();
                tmpList.addAll(t9SearchList);
            } else {
                tmpList = originalList;
            }
        }

        t9SearchList.clear();
        for (int i = 0, size = tmpList.size(); i < size; i++) {
            ContactItem contactItem = tmpList.get(i);
            PinyinSearchUnit unit = contactItem.getPinyinSearchUnit();
            // A name match by T9 takes priority over a phone match. Only a name match records the
            // matched keyword, where that keyword first appears in the name, and its length, for
            // highlighting.
            boolean isMatch = T9Util.match(unit, search);
            boolean isTelMatch = contactItem.matchTel(search);
            if (isMatch) {
                contactItem.setSearchByType(SearchBean.SearchByType.SearchByName);
                contactItem.setMatchKeywords(unit.getMatchKeyword().toString());
                contactItem.setMatchStartIndex(contactItem.getName().indexOf(contactItem.getMatchKeywords().toString()));
                contactItem.setMatchLength(contactItem.getMatchKeywords().length());
                t9SearchList.add(contactItem);
            } else if (isTelMatch) {
                contactItem.setSearchByType(SearchBean.SearchByType.SearchByTel);
                t9SearchList.add(contactItem);
            }
        }
        // Only the first input that fails is stored, and it stays until the input is emptied or no
        // longer contains it. Non-empty results are sorted with the search comparator.
        if (t9SearchList.size() <= 0) {
            if (firstNoT9SearchResultInput.length() <= 0) {
                firstNoT9SearchResultInput.append(search);
                Log.d(TAG, "null != search, no search result, searchResultInput.length = " + firstNoT9SearchResultInput.length()
                        + " [" + firstNoT9SearchResultInput.toString() + "] "
                        + " ;keyword.length = " + search + " [" + search + "]");
            }
        } else {
            Collections.sort(t9SearchList, ContactItem.getSearchComparator());
        }
    }

    /**
     * 加载{@link OrgMember} 通讯录成员和{@link LocalContact} 本地联系人列表, 并且进行排序 并且加载T9搜索拼音组成
     * {@link PinyinSearchUnit}
     *
     * @return 返回所有全部{@link ContactItem} 包含 {@link LocalContact} 或者
     * {@link OrgMember}
     */
    protected List<ContactItem> doLoadContacts(Context context) {
        long loadTime, sortTime, loadStartTime, sortStartTime;
        // Items whose name starts with a kanji and all other items are loaded into separate lists,
        // and each list is sorted with the ascending comparator. The non-kanji items are then
        // merged into the kanji list by first letter, and the whole list is finally sorted by
        // type.
        List<ContactItem> contactItems = new ArrayList<>();
        List<ContactItem> kanjiItems = new ArrayList<>();
        List<ContactItem> nonKanjiItems = new ArrayList<>();
        if (context != null) {
            loadStartTime = System.currentTimeMillis();
            loadOrgMember(context, kanjiItems, nonKanjiItems);
            loadLocalContact(context, kanjiItems, nonKanjiItems);
            long loadEndTime = System.currentTimeMillis();
            loadTime = loadEndTime - loadStartTime;
            // 先通讯录汉字，再本地联系人汉字
            Log.e(TAG, "loadTime[" + loadTime + "]");
        }
        sortStartTime = System.currentTimeMillis();
        // all 按照的是abcd..... 排序
        Collections.sort(kanjiItems, ContactItem.getAscComparator());
        Collections.sort(nonKanjiItems, ContactItem.getAscComparator());


        contactItems.addAll(kanjiItems);
        // 按首字母把非汉字开头的联系人插入到汉字开头的联系人中
        boolean shouldInsert = false;
        int nonKanjiIndex = 0;
        int insertIndex = 0;
        // Each non-kanji item goes before the first merged item whose first letter is greater. The
        // scan resumes where the previous item was placed, since both lists are sorted. A null
        // first letter or one above 'z' is inserted at the current position. Example: kanji a, c
        // and non-kanji b, d. b stops at c and goes in at index 1, giving a, b, c, and nextIndex
        // passes the end. d then skips the inner loop and is appended at index 3.
        while (nonKanjiIndex < nonKanjiItems.size()) {
            String first1 = PinyinUtil.getFirstLetter(nonKanjiItems.get(nonKanjiIndex).getPinyinSearchUnit());
            int nextIndex = insertIndex;
            while (insertIndex < contactItems.size()) {
                String first2 = PinyinUtil.getFirstLetter(contactItems.get(insertIndex).getPinyinSearchUnit());
                nextIndex++;
                if (first1 == null || first1.charAt(0) < first2.charAt(0) || first1.charAt(0) > 'z') {
                    shouldInsert = true;
                    break;
                }
                insertIndex++;
                shouldInsert = false;
            }
            // The scan reached the end without finding a greater letter, so the item is appended.
            // nextIndex is bumped so the next scan starts past it.
            if (nextIndex >= contactItems.size()) {
                nextIndex++;
                shouldInsert = true;
            }
            if (shouldInsert) {
                contactItems.add(insertIndex, nonKanjiItems.get(nonKanjiIndex));
                shouldInsert = false;
            }
            nonKanjiIndex++;
            insertIndex = nextIndex;
        }

        // 按联系人类型排序
        Collections.sort(contactItems, ContactItem.getTypeComparator());


        long sortEndTime = System.currentTimeMillis();
        sortTime = sortEndTime - sortStartTime;
        // 先通讯录汉字，再本地联系人汉字， 并排序
        Log.e(TAG, "sortTime[" + sortTime + "]");
        return contactItems;
    }

    /**
     * 加载通讯录联系人列表，包括汉字和非汉字开头
     *
     * @param context
     * @param kanjiItems
     * @param nonKanjiItems
     */
    protected void loadOrgMember(Context context, List<ContactItem> kanjiItems, List<ContactItem> nonKanjiItems) {
        ContactManager contactManager = ContactManager.getInstance(context);
        List<OrgMember> members = contactManager.getAllOrgMembers();
        for (OrgMember item : members) {
            ContactItem contactItem = new ContactItem(item);
            // An empty name has no first character and is counted as non-kanji.
            boolean isKanji = contactItem.getName().length() > 0 && PinyinUtil.isKanji(contactItem.getName().charAt(0));
            if (isKanji) {
                kanjiItems.add(contactItem);
            } else {
                nonKanjiItems.add(contactItem);
            }
        }
    }

    /**
     * 加载本地联系人列表，包括汉字和非汉字开头
     *
     * @param context
     * @param kanjiItems
     * @param nonKanjiItems
     */
    protected void loadLocalContact(Context context, List<ContactItem> kanjiItems, List<ContactItem> nonKanjiItems) {
        ContactManager contactManager = ContactManager.getInstance(context);
        List<LocalContact> locals = contactManager.getAllLocalContacts();
        for (LocalContact item : locals) {
            // Contacts with no name or no numbers are dropped here, so every kept local contact
            // has at least one number for selection.
            if (item.getName() == null || item.getPhone() == null || item.getPhone().size() == 0) {
                // 过滤掉名字为空的和电话号码为空的
                continue;
            }
            ContactItem contactItem = new ContactItem(item);
            boolean isKanji = contactItem.getName().length() > 0 && PinyinUtil.isKanji(contactItem.getName().charAt(0));
            if (isKanji) {
                kanjiItems.add(contactItem);
            } else {
                nonKanjiItems.add(contactItem);
            }
        }
    }

    // 拨号盘显示动画
    private void showDial() {
        if (dialView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (dialDoAnimation) {
            return;
        }
        Animation showAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dialView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The view is kept invisible until the animation starts, which makes it visible, so it
        // does not flash at full size before sliding in.
        dialView.setVisibility(View.INVISIBLE);
        dialView.startAnimation(showAnimation);
        dialDoAnimation = true;
    }

    // 拨号盘隐藏动画
    private void hideDial() {
        if (dialView.getVisibility() == View.GONE) {
            return;
        }
        if (dialDoAnimation) {
            return;
        }
        Animation hideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE only at the end, so the pad stays visible while it slides out.
                dialView.setVisibility(View.GONE);
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialView.startAnimation(hideAnimation);
        dialDoAnimation = true;
    }


    /**
     * onConfirm receives the number typed on the dial. onCancel follows clearing the dial without
     * a number.
     */
    public interface OnDialClickListener {
        void onConfirm(String telNumber);

        void onCancel();
    }

}
