/*
 * Shows a dial-pad contact search. Contacts are loaded once on a background executor into
 * originalList. Each search call then filters that list into t9SearchList, by T9 name match first
 * and phone match second, sorts the hits, and hands the list to a ContactAdapter. The adapter
 * draws catalog headers and highlights the matched number. Tapping a row looks the contact up
 * through ContactManager and opens its detail screen, while the clear button only forwards to a
 * registered listener. The scroll listener is read only in initView, so it must be set before the
 * view is built.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ContactDetailActivity;
import cn.velvirio.sc_uni_app.vo.ContactItem;
import cn.velvirio.sc_uni_app.vo.SearchBean;
import cn.velvirio.sc_uni_app.widget.ScrollListenerListView;

import com.pinyinsearch.model.PinyinSearchUnit;
import com.pinyinsearch.util.PinyinUtil;
import com.pinyinsearch.util.T9Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public  class DialSearchFragment extends BaseFragment {

    private static final String TAG = DialSearchFragment.class.getCanonicalName();

    protected TextView tvSearch;
    protected TextView tvClean;
    protected ScrollListenerListView listView;

    private OnCleanDialListener onCleanDialListener;

    /**
     * Every contact loaded by initData, in the order doLoadContacts returns. While it is empty,
     * initView starts a load instead of searching.
     */
    private List<ContactItem> originalList = new ArrayList<>();

    /**
     * Compared with the new keyword in doSearch to decide whether the previous results can be
     * filtered instead of the full list. It is reset to "" when the keyword is empty.
     */
    private String lastT9SearchInput;
    /**
     * Holds the first keyword that matched nothing. While later keywords still contain it,
     * doSearch returns early, and the result list has already been cleared by then, so it stays
     * empty.
     */
    private StringBuffer firstNoT9SearchResultInput = new StringBuffer();

    /**
     * This one instance is reused for every search and passed to the adapter, which keeps a
     * reference to it. Clearing or filling it therefore changes what the list shows once the
     * adapter is notified.
     */
    private List<ContactItem> t9SearchList;

    private ContactAdapter listAdapter;

    /**
     * The last keyword, trimmed, or null. The adapter also reads it to find the highlighted part
     * of a matched number.
     */
    private String search;

    protected ScrollListenerListView.OnListScrollListener onListScrollListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_dial_search;
    }

    @Override
    protected void initView() {
        tvSearch = (TextView) rootView.findViewById(R.id.tv_search);
        tvClean = (TextView) rootView.findViewById(R.id.tv_clean);
        listView = (ScrollListenerListView) rootView.findViewById(R.id.listView);

        tvClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCleanDialListener != null) {
                    onCleanDialListener.onClean();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for positions outside the current results, so such clicks
                // are ignored.
                ContactItem item = listAdapter.getItem(position);
                if (item == null) {
                    return;
                }

                // Each row type is looked up by id in its own ContactManager store before it is
                // opened.
                if (ContactItem.ContactType.Type_Group == item.getType()) {
                    DispGroup group = ContactManager.getInstance(mContext).getDispGroupById(item.getId());
                    openGroup(group);
                } else if (ContactItem.ContactType.Type_Member == item.getType()) {
                    OrgMember orgMember = ContactManager.getInstance(mContext).getOrgMemberById(item.getId());
                    openOrgMember(orgMember);
                } else if (ContactItem.ContactType.Type_Private == item.getType()) {
                    // Local contact ids are looked up as int, so the long item id is narrowed
                    // here.
                    LocalContact localContact = ContactManager.getInstance(mContext).getLocalContactById((int) item.getId());
                    openLocalContact(localContact);
                }
            }
        });

        // The listener is captured now, so one set later through setOnListScrollListener does not
        // reach this list view.
        listView.setOnListScrollListener(onListScrollListener);

        // A rebuilt view reuses the cached contacts and reruns the last keyword instead of
        // reloading.
        if (originalList.size() <= 0) {
            initData(mContext);
        } else {
            search(search);
        }

        tvSearch.setText(search);
    }

    /**
     * Loads contacts on the shared common executor. Once loading finishes, the cached list is
     * replaced on the main thread and the current keyword is applied again.
     */
    public void initData(Context context) {
        new AsyncTask<Context, Void, List<ContactItem>>() {

            @Override
            protected List<ContactItem> doInBackground(Context... params) {
                if (params != null &&  params.length > 0) {
                    return doLoadContacts(params[0]);
                }
                return null;
            }
            @Override
            protected void onPostExecute(List<ContactItem> contactItems) {
                originalList.clear();
                originalList.addAll(contactItems);
                // When nothing was loaded, no search runs, so the list keeps whatever it was
                // showing.
                if (originalList.size() > 0) {
                    search(search);
                }
            }
        }.executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor(), context);


    }

    public void search(String search) {
        // The keyword is stored before the mContext check, so a search made while no context is
        // available is still applied when initView runs.
        if (search == null) {
            this.search = search;
        } else {
            this.search = search.trim();
        }

        if (mContext == null) {
            return;
        }

        doSearch(this.search);
        // The adapter is created on the first search. Later searches reuse it and reattach it when
        // the list view was recreated with a different adapter.
        if (listAdapter == null) {
            listAdapter = new ContactAdapter(mContext, t9SearchList);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.setData(t9SearchList);
            if (listView.getAdapter() != listAdapter) {
                listView.setAdapter(listAdapter);
            }
        }
        tvSearch.setText(this.search);
    }

    protected void doSearch(String keyword) {
        // The same list object is emptied rather than replaced, because the adapter holds a
        // reference to it.
        if (t9SearchList == null) {
            t9SearchList = new ArrayList<>();
        } else {
            t9SearchList.clear();
        }
        // With an empty keyword, every contact is shown in load order. Its match state is reset so
        // the adapter shows the first stored number without highlighting, and both
        // incremental-search markers are cleared.
        if (TextUtils.isEmpty(keyword)) {
            for (ContactItem contactItem:originalList) {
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
        }

        // Example: "12" gave no hits and was stored. Typing "123" contains "12", so the search
        // returns with an empty list. Typing "13" does not contain it, so the marker is cleared
        // and a full search runs. The check is contains, not startsWith.
        if (firstNoT9SearchResultInput.length() > 0) {
            if (keyword.contains(firstNoT9SearchResultInput.toString()) == true) {
                Log.d(TAG, "null != search, searchResultInput.length = " + firstNoT9SearchResultInput.length() + " [" + firstNoT9SearchResultInput.toString() + "] "
                        + " ;keyword.length = " + keyword + " [" + keyword + "]");
                return;
            }

            Log.d(TAG, "null != search, searchResultInput.length = " + firstNoT9SearchResultInput.length() + " [" + firstNoT9SearchResultInput.toString() + "] "
                    + " ;keyword.length = " + keyword + " [" + keyword + "]");

            firstNoT9SearchResultInput.delete(0, firstNoT9SearchResultInput.length());
        }

        List<ContactItem> sourceList = originalList;
        // When the new keyword contains the previous one, only the previous hits are rescanned.
        // They are copied first because t9SearchList is cleared on the next line.
        if (TextUtils.isEmpty(lastT9SearchInput) != true && keyword.contains(lastT9SearchInput) == true) {
            sourceList = new ArrayList<>();
            sourceList.addAll(t9SearchList);
        }
        t9SearchList.clear();

        // A name match takes priority over a phone match for the same contact, and contacts
        // matching neither are dropped.
        for (int i = 0, size = sourceList.size(); i < size; i++) {
            ContactItem contact = sourceList.get(i);
            PinyinSearchUnit unit = contact.getPinyinSearchUnit();
            boolean matchName = T9Util.match(unit, keyword);
            boolean matchTel = contact.matchTel(keyword);
            if (matchName == true) {
                contact.setSearchByType(SearchBean.SearchByType.SearchByName);
                contact.setMatchKeywords(unit.getMatchKeyword().toString());
                // indexOf gives -1 when the matched keyword does not appear literally in the name,
                // so the start index can be -1 even for a name hit.
                contact.setMatchStartIndex(contact.getName().indexOf(contact.getMatchKeywords().toString()));
                contact.setMatchLength(contact.getMatchKeywords().length());
                t9SearchList.add(contact);
            } else if (matchTel == true) {
                // A phone hit only records the search type here.
                contact.setSearchByType(SearchBean.SearchByType.SearchByTel);
                t9SearchList.add(contact);
            }
        }

        // Only the first empty-result keyword is remembered, because later ones contain it and
        // return early above.
        if (t9SearchList.size() <= 0) {
            if (firstNoT9SearchResultInput.length() <= 0) {
                firstNoT9SearchResultInput.append(keyword);
                Log.d(TAG, "null != search, no search result, searchResultInput.length = " + firstNoT9SearchResultInput.length() + " [" + firstNoT9SearchResultInput.toString() + "] "
                        + " ;keyword.length = " + keyword + " [" + keyword + "]");
            }
        } else {
            // Results are only sorted when there are any, using the search comparator rather than
            // the one used for loading.
            Collections.sort(t9SearchList, ContactItem.getSearchComparator());
        }
    }

    /** 查询所有需要的列表 */
    protected List<ContactItem> doLoadContacts(Context context) {
        // Contacts are loaded only when ContactManager holds a token, so without one the result is
        // an empty list. Names starting with a Kanji and all other names are collected and sorted
        // separately, then merged and grouped by type.
        List<ContactItem> searchList = new ArrayList<>();
        List<ContactItem> mContactKanjiList = new ArrayList<>();
        List<ContactItem> mContactOtherList = new ArrayList<>();
        if (context != null) {
            long loadStartTime = System.currentTimeMillis();
            if(ContactManager.getInstance(context).hasToken()) {
                loadOrgMember(context, mContactKanjiList, mContactOtherList);
                loadLocalContact(context, mContactKanjiList, mContactOtherList);
            }
            long loadEndTime = System.currentTimeMillis();
            Log.w(TAG, "loadTime[" + (loadEndTime - loadStartTime) + "]");
        }
        long sortStartTime = System.currentTimeMillis();
        Collections.sort(mContactKanjiList, ContactItem.getAscComparator());
        Collections.sort(mContactOtherList, ContactItem.getAscComparator());
        // The sorted Kanji list is the base, and each sorted non-Kanji item is inserted before the
        // first base item whose first letter is greater.
        searchList.addAll(mContactKanjiList);
        // 将排序好的非汉字列表按首字母合并进列表
        boolean isNeedAdd = false;
        int index = 0;
        String first_letter;
        String list_first_letter;
        // Example: base letters [a, c] and another item b. At 'a', b >= a, so the scan goes on. At
        // 'c', b < c, so it breaks and inserts at 1, giving [a, b, c]. lastIndex has counted both
        // examined items and becomes 2, so the next item resumes at c. Because the other list is
        // sorted too, each scan only moves forward.
        for (int i = 0; i < mContactOtherList.size(); i++) {
            first_letter = PinyinUtil.getFirstLetter(mContactOtherList.get(i).getPinyinSearchUnit());
            // 记录下一个元素开始比较的位置
            int lastIndex = index;
            for (; index < searchList.size(); index++) {
                list_first_letter = PinyinUtil.getFirstLetter(
                        searchList.get(index).getPinyinSearchUnit());
                lastIndex++;
                // 判断是否添加或结束循环
                if (first_letter != null && (first_letter.charAt(0) >= list_first_letter.charAt(0))
                        && first_letter.charAt(0) <= 'z') {
                    isNeedAdd = false;
                } else {
                    isNeedAdd = true;
                    break;
                }

            }
            // 已经到达最后一个元素，在最后添加新的元素
            if (lastIndex >= searchList.size()) {
                lastIndex++;
                isNeedAdd = true;
            }
            // 添加
            if (isNeedAdd) {
                searchList.add(index, mContactOtherList.get(i));
                isNeedAdd = false;
            }
            // 下一个元素从记录的位置开始比较
            index = lastIndex;
        }
        // Collections.sort is stable, so grouping by type keeps the letter order built above
        // within each type.
        Collections.sort(searchList, ContactItem.getTypeComparator());
        long sortEndTime = System.currentTimeMillis();
        Log.w(TAG, "sortTime[" + (sortEndTime - sortStartTime) + "]");

        return searchList;
    }

    protected void loadOrgMember(Context context, List<ContactItem> mContactKanjiList,
                              List<ContactItem> mContactOtherList) {
        List<OrgMember> orgMemberList = ContactManager.getInstance(context).getAllOrgMembers();

        for(OrgMember member : orgMemberList) {
            ContactItem item = new ContactItem(member);
            // Empty names are treated as non-Kanji and go to the other list.
            boolean isKanji = item.getName().length() > 0 ? PinyinUtil.isKanji(item.getName().charAt(0)) : false;
            if (isKanji) {
                mContactKanjiList.add(item);
            }else {
                mContactOtherList.add(item);
            }
        }
    }

    protected void loadLocalContact(Context context, List<ContactItem> mContactKanjiList,
                                 List<ContactItem> mContactOtherList) {
        List<LocalContact> localContactList = ContactManager.getInstance(context).getAllLocalContacts();
        for(LocalContact localContact : localContactList) {
            // Local contacts without a name are skipped entirely.
            if (localContact.getName() != null) {
                ContactItem item = new ContactItem(localContact);
                boolean isKanji = item.getName().length() > 0 ? PinyinUtil.isKanji(item.getName().charAt(0)) : false;
                if (isKanji) {
                    mContactKanjiList.add(item);
                }else {
                    mContactOtherList.add(item);
                }
            }
        }

    }

    public void openOrgMember(OrgMember orgMember) {
        if (orgMember != null) {
            Intent it = new Intent(mContext, ContactDetailActivity.class);
            // The detail screen receives the contact id as a long extra.
            it.putExtra("id", orgMember.getId().longValue());
            mContext.startActivity(it);
            mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        }
    }
    public void openGroup(DispGroup group) {

    }
    public void openLocalContact(LocalContact localContact) {
        if (localContact != null) {
            Intent it = new Intent(mContext, ContactDetailActivity.class);
            it.putExtra("id", localContact.getId().longValue());
            // The isPrivate flag tells the detail screen that the id refers to a local contact.
            it.putExtra("isPrivate", true);
            mContext.startActivity(it);
            mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Renders search rows and adds a catalog header above the first row and wherever the contact
     * type differs from the row before.
     */
    private class ContactAdapter extends BaseAdapter {

        private List<ContactItem> items;
        private LayoutInflater inflater;
        private int matchColor;

        ContactAdapter(Context context, List<ContactItem> items) {
            inflater = LayoutInflater.from(context);
            setData(items);
            matchColor = context.getResources().getColor(R.color.contact_tel_match);
        }

        /**
         * A null list becomes an empty one, so getCount and getItem never see null.
         */
        public void setData(List<ContactItem> items) {
            this.items = items;
            if (this.items == null) {
                this.items = new ArrayList<ContactItem>(0);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ContactItem getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dial_search_contact, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContactItem item = getItem(position);
            // Views are recycled, so the header is hidden first and shown again only where this
            // row needs it.
            holder.tvCatalog.setVisibility(View.GONE);

            // The first row always shows a header, labelled private or member by its type.
            if (position == 0) {
                holder.tvCatalog.setVisibility(View.VISIBLE);
                if (item.getType() == ContactItem.ContactType.Type_Private) {
                    holder.tvCatalog.setText(R.string.dial_search_item_catalog_private);
                } else {
                    holder.tvCatalog.setText(R.string.dial_search_item_catalog_member);
                }

            } else if (getItem(position - 1).getType() != item.getType()) {
                holder.tvCatalog.setVisibility(View.VISIBLE);
                if (item.getType() == ContactItem.ContactType.Type_Private) {
                    holder.tvCatalog.setText(R.string.dial_search_item_catalog_private);
                }
            }

            holder.tvName.setText(item.getName());

            // Example: matchTel "13800" with keyword "380" gives index 1, so characters 1 to 3
            // take the match colour.
            if (TextUtils.isEmpty(item.getMatchTel()) == false) {
                SpannableString str = new SpannableString(item.getMatchTel());
                int index = item.getMatchTel().indexOf(search);
                str.setSpan(new ForegroundColorSpan(matchColor), index, index + search.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.tvTel.setText(str);
            } else if (item.getTelList().size() > 0) {
                holder.tvTel.setText(item.getTelList().get(0));
            } else {
                holder.tvTel.setText("");
            }

            return convertView;
        }

        class ViewHolder {

            TextView tvCatalog;
            TextView tvName;
            TextView tvTel;
            ImageView ivDetail;

            ViewHolder(View itemView) {
                tvCatalog = (TextView) itemView.findViewById(R.id.tv_catalog);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                tvTel = (TextView) itemView.findViewById(R.id.tv_tel);
                ivDetail = (ImageView) itemView.findViewById(R.id.iv_details);
            }
        }
    }

    public void setOnCleanDialListener(OnCleanDialListener listener) {
        this.onCleanDialListener = listener;
    }

    /**
     * Takes effect only if called before initView, which passes the listener to the list view.
     */
    public void setOnListScrollListener(ScrollListenerListView.OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    /**
     * Called when the clear button is tapped.
     */
    public interface OnCleanDialListener {
        void onClean();
    }
}
