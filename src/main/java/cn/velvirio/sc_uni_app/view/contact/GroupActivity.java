/*
 * Lists the contact manager's dispatch groups in a searchable list and opens a group's detail
 * screen when a row is tapped. initView binds the views, wires the search bar, registers a
 * broadcast receiver and calls initData. initData builds the list items from contactManager on a
 * pool thread and installs a fresh GroupListAdapter on the UI thread. originalList keeps the
 * unfiltered items of the latest load, and onSearchEditChanged filters it into the adapter as the
 * query changes. A group event broadcast reruns initData, and the receiver is unregistered in
 * onDestroy.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.list.BaseContactListAdapter;
import cn.velvirio.sc_uni_app.view.contact.list.GroupListAdapter;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.SideBar;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;

public class GroupActivity extends BaseActivity {

    private static final String TAG = GroupActivity.class.getCanonicalName();

    protected RelativeLayout topRelativeLayout;
    protected TextView titleTextView;
    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEditText;
    protected View cancelView;
    protected ListView listView;
    /** 用于显示字母的TextView */
    protected TextView dialog;
    /** 右边的字母sidebar */
    protected SideBar sideBar;
    /** 当list为空时显示的文本 */
    protected TextView empty;

    /** adapter for listView */
    protected GroupListAdapter listAdapter;
    /**
     * Unfiltered items from the latest load. In this class it is filled only in onPostExecute,
     * right after listAdapter is assigned, so while it is non-empty listAdapter is not null.
     */
    protected List<ContactItem_jwj> originalList = new ArrayList<>();
    protected ContactManager contactManager;
    /** 汉字转拼音对象 */
    protected CharacterParser characterParser;

    /**
     * Built once and then reused; it is registered by initContactReceiver and set back to null
     * after unregistering in destroyContactReceiver.
     */
    private BroadcastReceiver contactReceiver;

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_contact;
    }

    private void initBindView() {
        topRelativeLayout = findViewById(R.id.rl_top);
        titleTextView = findViewById(R.id.title);
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = findViewById(R.id.ll_search);
        searchEditText = findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        listView = findViewById(R.id.listView);
        dialog = findViewById(R.id.dialog);
        sideBar = findViewById(R.id.sideBar);
        empty = findViewById(R.id.empty);
    }

    @Override
    public void initView() {

        initBindView();

        contactManager = ContactManager.getInstance(context);
        characterParser = CharacterParser.getInstance();

        titleTextView.setText("我的群组");

        // The letter overlay and side index are not used on this screen.
        dialog.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the title bar for the search bar and gives the edit box focus so the soft
                // keyboard opens on it.
                topRelativeLayout.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();

                InputMethodManager manager =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // 搜索编辑框改变
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the cancel button's setText(""). Before the first
                // load listAdapter is still null, but onSearchEditChanged returns early then
                // because originalList is empty.
                onSearchEditChanged(s.toString(),listAdapter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // 取消按钮
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topRelativeLayout.setVisibility(View.VISIBLE);
                searchBtnView.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                // Clearing the text fires the watcher with an empty query, which puts the full
                // list back into the adapter.
                searchEditText.setText("");

                InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem_jwj contactItem = (ContactItem_jwj) parent.getAdapter().getItem(position);
                // The group is looked up again by id, so a row whose group is gone or has no group
                // number opens nothing.
                DispGroup group = contactManager.getDispGroupById(contactItem.id);
                if (group == null || group.getGroupNo() == null) {
                    return;
                }

                // 跳转到详情页面
                Intent intent = new Intent(context, GroupDetailActivity.class);
                // GroupDetailActivity reads this id with a default of -1 and looks the group up
                // itself.
                intent.putExtra(GroupDetailActivity.EXTRA_ID, contactItem.id);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The empty text shows whenever the adapter holds no rows, including after a search that
        // matches nothing.
        listView.setEmptyView(empty);

        initContactReceiver();
        initData();
    }

    @Override
    protected void onDestroy() {

        // Unregisters the receiver registered in initView so it no longer starts loads once this
        // screen is gone.
        destroyContactReceiver();
        super.onDestroy();
    }

    /**
     * Registers one receiver for the reset and loaded actions; the receiver object is built only
     * on the first call.
     */
    protected void initContactReceiver()
    {
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    // Broadcasts without a ContactEventArgs extra, or with a type other than
                    // TYPE_DISP_GROUP, are ignored.
                    ContactEventArgs eventArgs = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (eventArgs == null) {
                        return;
                    }
                    switch (eventArgs.getType())
                    {
                        // 通讯录加载完成或更新
                        case ContactEventArgs.TYPE_DISP_GROUP:
                            // The reload is posted to the main looper so that initData starts its
                            // AsyncTask from the UI thread, whose onPostExecute then updates the
                            // list views.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    initData();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
        intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
        registerReceiver(contactReceiver, intentFilter);
    }

    protected void destroyContactReceiver()
    {
        // The null check makes a second call, or a call made without a prior registration, do
        // nothing.
        if (contactReceiver != null) {
            unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
    }

    /**
     * 当搜索框变化时，过滤数据列表，并显示到listview中
     */
    protected void onSearchEditChanged(String newText, BaseContactListAdapter targetListAdapter) {

        Log.i(TAG, "onSearchEditChanged()");
        // With nothing loaded there is nothing to filter, and the adapter is left as it is.
        if (originalList.size() == 0) {
            return;
        }

        List<ContactItem_jwj> tmpList = new ArrayList<>();

        if (!TextUtils.isEmpty(newText)) {

            // 如果搜索内容不为空，就进行过滤
            for (ContactItem_jwj item : originalList) {

                // An item is kept when its text, the pinyin of its lower-cased text, or its
                // firstLetters contains the trimmed, lower-cased query. Items with null text never
                // match. For example, a query of two spaces is not empty, but it trims to an empty
                // string that every text contains, so all items with non-null text are shown.
                boolean match = (item.text != null) &&
                        (item.text.toLowerCase().contains(newText.trim().toLowerCase()) || (characterParser.getStringPinYin(item.text.toLowerCase()).contains(newText.trim().toLowerCase())) || (!TextUtils.isEmpty(item.firstLetters) && item.firstLetters.toLowerCase().contains(newText.trim().toLowerCase())));

                if (match) {
                    tmpList.add(item);
                }
            }

        } else {
            // 如果搜索框内容为空，就显示所有
            for (ContactItem_jwj item : originalList) {
                tmpList.add(item);
            }
        }

        // The adapter gets a new list each time, so filtering never changes originalList itself.
        targetListAdapter.setItems(tmpList);
    }

    /**
     * Loads the groups on the page-data pool executor and passes this activity as the adapter's
     * context. Each call builds and installs a new adapter instead of updating the current one.
     */
    protected void initData() {

        new AsyncTask<Context, Void, BaseContactListAdapter>() {

            @Override
            protected BaseContactListAdapter doInBackground(Context... params) {

                Log.d(TAG, "load data use AsyncTask");
                sipContext.libRegisterThread(Thread.currentThread().getName());

                List<ContactItem_jwj> withSectionContacts= buildAllGroups();

                return new GroupListAdapter(params[0], withSectionContacts);
            }

            @Override
            protected void onPostExecute(BaseContactListAdapter result) {

                // Replacing the adapter drops any active search filter, so the query in the box
                // is applied again below.
                listView.setAdapter(listAdapter = (GroupListAdapter) result);

                originalList.clear();
                // The adapter's items become the new unfiltered source, replacing those of any
                // earlier load.
                originalList.addAll(listAdapter.getItems());
                if (!TextUtils.isEmpty(searchEditText.getText())) {
                    onSearchEditChanged(searchEditText.getText().toString(), listAdapter);
                }

                Log.d(TAG, "load data use AsyncTask done");
            }
        }.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), this);

    }

    /**
     * Maps each DispGroup to a group list item with its name, id and sort index. Group types 0, 1
     * and 2 get their own icons; any other type keeps whatever icon the item was constructed with.
     * It runs on the pool thread from initData.
     */
    protected List<ContactItem_jwj> buildAllGroups() {

        Log.d(TAG, "buildAllGroups...");

        List<ContactItem_jwj> withSectionContacts= new ArrayList<>();

        List<DispGroup> groups = contactManager.getAllDispGroup();
        for (DispGroup group : groups) {

            ContactItem_jwj contact = new ContactItem_jwj(ContactItem_jwj.TYPE_GROUP, group.getGroupName());
            switch (group.getGroupType()) {
                // 调度组
                case 0:
                    contact.iconResId = R.drawable.icon_group_dispatch;
                    break;
                // 对讲组
                case 1:
                    contact.iconResId = R.drawable.icon_group_talkback;
                    break;
                // 广播组
                case 2:
                    contact.iconResId = R.drawable.icon_group_broadcast;
                    break;
            }

            contact.id = group.getId();
            contact.index = group.getSortIndex();
            withSectionContacts.add(contact);
        }

        Log.d(TAG, "buildAllGroups done");
        return withSectionContacts;
    }
}
