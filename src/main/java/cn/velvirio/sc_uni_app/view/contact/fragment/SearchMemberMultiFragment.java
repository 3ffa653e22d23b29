/*
 * Searches org members and local contacts together, wrapping each one in a SelectMember so both
 * kinds share one list and one adapter. The searchType setting chooses which of the two sources
 * are loaded. Each query runs as an AsyncTask on the page-data executor. The background step
 * builds the cached source list once, filters it by name or pinyin, and creates a new adapter,
 * which onPostExecute attaches to the list. Selection taps from the adapter go through the
 * MemberActionListener, and the adapter's marks are updated only for changes the listener accepts.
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
import cn.velvirio.sc_uni_app.view.contact.list.SearchMemberMultiAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.widget.TelSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class SearchMemberMultiFragment extends BaseFragment implements ISelectMember,
        SearchMemberMultiAdapter.OnNodeSelectedListener {

    protected ListView listView;
    protected TextView emptyTextView;
    protected String search;
    private SearchMemberMultiAdapter listAdapter;

    private MemberActionListener memberActionListener;

    /**
     * Cache of wrapped members shared by all searches. It is read, filled and cleared only while
     * holding its own lock.
     */
    private final List<SelectMember> originalItems = new ArrayList<>();

    private TelSelectDialog telSelectDialog;

    /**
     * All means both org members and local contacts are loaded.
     */
    private SearchType searchType = SearchType.All;

    public enum SearchType {
        All,
        OrgMember,
        LocalContact;
    }

    public void search(String search) {
        this.search = search;
        // Stored first, so initView can repeat the query if the view did not exist yet.
        updateData(this.search);
    }

    public void setSearchType(SearchType searchType) {
        synchronized (originalItems) {
            this.searchType = searchType;
            // Clearing the cache under the same lock used by the search threads makes the next
            // search rebuild from the new source set; the new type does not show until search is
            // called again.
            originalItems.clear();
        }
    }

    @Override
    public void setMemberActionListener(MemberActionListener memberActionListener) {
        this.memberActionListener = memberActionListener;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact_node;
    }

    @Override
    protected void initView() {
        emptyTextView = rootView.findViewById(R.id.empty);
        listView = rootView.findViewById(R.id.listView);
        listView.setEmptyView(emptyTextView);
        updateData(this.search);
    }

    @Override
    public void changeItemSelected(SelectMember selectMember, boolean selected) {
        // Both member kinds are forwarded to the adapter in the same way, with their type and
        // number; any other type is ignored.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            if (selectMember.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                listAdapter.setSelected(selectMember.getId(), selectMember.getType(), selected, selectMember.getTel());
            } else if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                listAdapter.setSelected(selectMember.getId(), selectMember.getType(), selected, selectMember.getTel());
            }
        }
    }

    @Override
    public void onMemberSelectedChange(OrgMember member, String tel, boolean selected) {
        // The two flags mark which of the member's two numbers should end up selected. When
        // selected is false, or when tel matches neither number, both flags are false and both
        // numbers are dropped. tel must not be null.
        final boolean tel2Selected = tel.equals(member.getMemTel2()) && selected;
        final boolean telMobileSelected = tel.equals(member.getMemMobile()) && selected;
        if (memberActionListener != null) {
            // Dropping runs before adding, so at most one of the two numbers stays selected. For
            // example, if tel equals getMemTel2 and selected is true, the mobile number is dropped
            // and then tel2 is added.
            if (!tel2Selected) {
                // changeSelect is called even for numbers that were never selected; its return
                // value decides whether the adapter's mark changes.
                if (memberActionListener.changeSelect(member.getMemTel2(), member, false)) {
                    listAdapter.setSelected(member.getId(), 3, false, member.getMemTel2());
                }
            }
            if (!telMobileSelected) {
                if (memberActionListener.changeSelect(member.getMemMobile(), member, false)) {
                    listAdapter.setSelected(member.getId(), 3, false, member.getMemMobile());
                }
            }
            if (tel2Selected) {
                if (memberActionListener.changeSelect(member.getMemTel2(), member, true)) {
                    listAdapter.setSelected(member.getId(), 3, true, member.getMemTel2());
                }
            }
            if (telMobileSelected) {
                if (memberActionListener.changeSelect(member.getMemMobile(), member, true)) {
                    listAdapter.setSelected(member.getId(), 3, true, member.getMemMobile());
                }
            }
        }
    }

    @Override
    public void onLocalSelectedChange(final LocalContact contact, boolean currentSelect, String tel) {
        // A contact with one number is toggled directly, flipping currentSelect. The number used
        // is the tel passed in, or the first phone when tel is empty.
        if (contact.getPhone().size() == 1) {
            if (!TextUtils.isEmpty(tel)) {
                // memberActionListener is used here without a null check, unlike the dialog path
                // below, so it must be set before a local contact with one number is tapped.
                if (memberActionListener.changeSelect(tel, contact, !currentSelect)) {
                    listAdapter.setSelected((long) contact.getId(), 2, !currentSelect, tel);
                }
            } else {
                if (memberActionListener.changeSelect(contact.getFirstPhone(), contact, !currentSelect)) {
                    listAdapter.setSelected((long) contact.getId(), 2, !currentSelect, contact.getFirstPhone());
                }
            }
        } else {
            // The dialog is created once and reused. Its callback is replaced on every call so it
            // captures the contact that was tapped.
            if (telSelectDialog == null) {
                telSelectDialog = new TelSelectDialog(mContext);
            }
            telSelectDialog.setOnSelectTelListener(new TelSelectDialog.OnSelectTelListener() {
                @Override
                public void selectTel(String tel, String tel2) {
                    if (memberActionListener != null) {
                        // tel is the number to drop and tel2 the number to add; the drop runs
                        // first.
                        if (!TextUtils.isEmpty(tel)) {
                            if (memberActionListener.changeSelect(tel, contact, false)) {
                                listAdapter.setSelected((long) contact.getId(), 2, false, tel);
                            }
                        }
                        if (!TextUtils.isEmpty(tel2)) {
                            if (memberActionListener.changeSelect(tel2, contact, true)) {
                                listAdapter.setSelected((long) contact.getId(), 2, true, tel2);
                            }
                        }
                    }
                }
            });
            // The tel passed to this method is shown as the contact's current selection in the
            // dialog.
            telSelectDialog.setData(contact.getPhone(), tel);
            telSelectDialog.show();
        }
    }

    @Override
    public void cleanSearch() {
        if (memberActionListener != null) {
            memberActionListener.cleanSearch();
        }
    }

    private void updateData(String search) {
        // Unlike SearchMemberFragment, there is no manager check here, because buildMember gets
        // the ContactManager itself.
        if (mContext == null) {
            return;
        }

        AsyncTask<String, Void, SearchMemberMultiAdapter> init
                = new AsyncTask<String, Void, SearchMemberMultiAdapter>() {
            @Override
            protected SearchMemberMultiAdapter doInBackground(String... strings) {
                String search = "";
                if (strings != null && strings.length > 0) {
                    search = strings[0];
                }

                Map<String, SelectMember> selectedMap = null;
                if (memberActionListener != null) {
                    selectedMap = memberActionListener.getSelectedMap();
                }
                synchronized (originalItems) {
                    buildMember();
                    List<SelectMember> newItemList = new ArrayList<>();
                    if (TextUtils.isEmpty(search)) {
                        newItemList.addAll(originalItems);
                    } else {
                        CharacterParser characterParser = CharacterParser.getInstance();
                        for (SelectMember item : originalItems) {
                            // Here the name is matched case-sensitively against the query as
                            // typed, while the pinyin and pinyin-initial forms are matched against
                            // the trimmed, lower-cased query.
                            if (item.getName() != null
                                    && (item.getName().contains(search)
                                    || characterParser.getStringPinYin(item.getName()).toLowerCase().contains(search.trim().toLowerCase())
                                    || characterParser.getStringPinYinFirstLetters(item.getName()).toLowerCase().contains(search.trim().toLowerCase()))) {
                                newItemList.add(item);
                            }
                        }
                    }
                    // The context is checked again after the background filtering, and null is
                    // returned when it is gone; onPostExecute then leaves the list unchanged.
                    if (mContext == null) {
                        return null;
                    }
                    final SearchMemberMultiAdapter adapter = new SearchMemberMultiAdapter(mContext, newItemList, selectedMap);
                    adapter.setOnNodeSelectedListener(SearchMemberMultiFragment.this);
                    return adapter;
                }
            }

            @Override
            protected void onPostExecute(SearchMemberMultiAdapter adapter) {
                if (adapter == null) {
                    return;
                }
                listAdapter = adapter;
                listView.setAdapter(listAdapter);
            }
        };

        init.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), search);
    }

    private void buildMember() {
        if (mContext == null) {
            return;
        }
        // Builds only while the cache is empty, that is, on the first search and after each
        // setSearchType. Org members come first, followed by local contacts.
        if (originalItems.size() == 0) {
            if (searchType == SearchType.All || searchType == SearchType.OrgMember) {
                List<OrgMember> orgMemberList = ContactManager.getInstance(mContext).getAllOrgMembers();
                for (OrgMember orgMember : orgMemberList) {
                    // Every org member is included, with no check on its name or numbers.
                    originalItems.add(new SelectMember(orgMember, null));
                }
            }
            if (searchType == SearchType.All || searchType == SearchType.LocalContact) {
                List<LocalContact> localContactList = ContactManager.getInstance(mContext).getAllLocalContacts();
                for (LocalContact localContact : localContactList) {
                    // A local contact is kept only if it has a name and at least one phone number,
                    // since the search needs a name and selection needs a number.
                    if (localContact.getName() != null && localContact.getPhone() != null && localContact.getPhone().size() != 0) {
                        originalItems.add(new SelectMember(localContact, null));
                    }
                }
            }
        }
    }
}
