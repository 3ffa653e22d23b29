/*
 * Searches the organisation's members by name and shows the matches in a list whose rows can be
 * selected or clicked. Each search runs as an AsyncTask on the shared page-data executor. The
 * background step loads all members once into a cached list, filters it, and builds a new adapter.
 * onPostExecute then attaches that adapter to the list. Selection changes from the adapter are
 * passed on to the MemberActionListener, and member clicks go to the node click listener.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.SearchMemberListAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

public class SearchMemberFragment extends BaseFragment implements ISelectMember,
        SearchMemberListAdapter.OnNodeSelectedListener {

    private ContactNodeFragment.OnNodeClickListener onNodeClickListener;

    private ContactManager contactManager;
    protected ListView listView;
    protected TextView emptyTextView;
    /**
     * Holds the latest query, so initView can run a search that was requested before the view
     * existed.
     */
    protected String search;
    /**
     * Read only when an adapter is built, so changing it affects the next search, not the list
     * already shown.
     */
    private boolean isSelect;
    private SearchMemberListAdapter listAdapter;

    private MemberActionListener memberActionListener;

    /**
     * Filled once from the contact manager and then reused for every search. Every access happens
     * inside a block synchronized on this list, because searches run on executor threads.
     */
    private final List<OrgMember> originalItems = new ArrayList<>();
    private CharacterParser characterParser;

    public void setSearch(String search) {
        this.search = search;
        // Before initView has set contactManager, updateData returns at once; the stored query is
        // then searched when initView runs.
        updateData(search);
    }

    public void setSelect(boolean select) {
        this.isSelect = select;
    }

    @Override
    public void setMemberActionListener(MemberActionListener memberActionListener) {
        this.memberActionListener = memberActionListener;
    }

    public void setOnNodeClickListener(ContactNodeFragment.OnNodeClickListener onNodeClickListener) {
        this.onNodeClickListener = onNodeClickListener;
    }

    @Override
    public void changeItemSelected(SelectMember selectMember, boolean selected) {
        // Only applies when the adapter currently shown is this fragment's own, so selection
        // changes from a stale adapter are not applied.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            listAdapter.setSelected(selectMember.getId(), selected);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact_node;
    }

    @Override
    protected void initView() {
        emptyTextView = rootView.findViewById(R.id.empty);
        listView = rootView.findViewById(R.id.listView);
        // The manager must be set before updateData below, because updateData returns early while
        // it is null.
        contactManager = ContactManager.getInstance(mContext);
        characterParser = CharacterParser.getInstance();
        listView.setEmptyView(emptyTextView);
        updateData(search);
    }


    @Override
    public void onDestroyView() {
        contactManager = null;
        characterParser = null;

        if (null != listAdapter) {
            // Detaching the listener stops the old adapter from calling back into this fragment
            // after its view is gone.
            listAdapter.setOnNodeSelectedListener(null);
            listAdapter = null;
        }
        super.onDestroyView();
    }



    private void updateData(String search) {
        if (mContext == null) {
            return;
        }
        if (contactManager == null) {
            return;
        }

        AsyncTask<String, Void, SearchMemberListAdapter> init
                = new AsyncTask<String, Void, SearchMemberListAdapter>() {
            @Override
            protected SearchMemberListAdapter doInBackground(String... strings) {
                // If no argument is passed, the search is empty and every cached member is shown.
                String search = "";
                if (strings != null && strings.length > 0) {
                    search = strings[0];
                }

                // The selection map is read on the background thread and handed to the new adapter
                // so it can mark members that are already selected.
                Map<String, SelectMember> selectedMap = null;
                if (memberActionListener != null) {
                    selectedMap = memberActionListener.getSelectedMap();
                }
                synchronized (originalItems) {
                    buildMember();
                    List<OrgMember> newItemList = new ArrayList<>();
                    // With an empty query, members with null names are still listed; with a
                    // non-empty query, they are skipped.
                    if (TextUtils.isEmpty(search)) {
                        newItemList.addAll(originalItems);
                    } else {
                        for (OrgMember item : originalItems) {
                            // A member matches if its lower-cased name contains the lower-cased
                            // query, or if the pinyin of the name or its pinyin initials contain
                            // the trimmed, lower-cased query. For example, the query " Ab " is
                            // checked as " ab " against the name and as "ab" against the two
                            // pinyin forms.
                            if (item.getMemName() != null && (item.getMemName().toLowerCase().contains(search.toLowerCase())
                                    || CharacterParser.getInstance().getStringPinYin(item.getMemName()).toLowerCase().contains(search.trim().toLowerCase())
                                    || CharacterParser.getInstance().getStringPinYinFirstLetters(item.getMemName()).toLowerCase().contains(search.trim().toLowerCase()))) {
                                newItemList.add(item);
                            }
                        }
                    }
                    final SearchMemberListAdapter adapter = new SearchMemberListAdapter(mContext, newItemList, selectedMap);
                    adapter.setOnNodeSelectedListener(SearchMemberFragment.this);
                    adapter.setSelect(isSelect);
                    return adapter;
                }
            }

            @Override
            protected void onPostExecute(SearchMemberListAdapter adapter) {
                listAdapter = adapter;
                listView.setAdapter(listAdapter);
                // The adapter also serves as the list's item click listener, so row taps are
                // handled by the adapter.
                listView.setOnItemClickListener(listAdapter);
            }
        };

        init.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), search);
    }

    private void buildMember() {
        // Read once, since onDestroyView may clear the field while this runs in the background.
        ContactManager manager = contactManager;
        if (manager == null) {
            return;
        }
        // Loads only while the cache is empty, so members added to the manager later are not
        // picked up by this fragment.
        if (originalItems.size() == 0) {
            originalItems.addAll(manager.getAllOrgMembers());
        }
    }

    @Override
    public boolean onSelected(OrgMember member, boolean selected) {
        if (memberActionListener == null) {
            // With no listener attached, every selection change is reported as accepted.
            return true;
        }
        // Org members are selected by their getMemTel number.
        return memberActionListener.changeSelect(member.getMemTel(), member, selected);
    }

    @Override
    public void onClickMember(OrgMember member) {
        if (onNodeClickListener != null) {
            onNodeClickListener.onOrgMemberClick(member);
        }
    }

    @Override
    public void cleanSearch() {
        if (memberActionListener != null) {
            memberActionListener.cleanSearch();
        }
    }
}
