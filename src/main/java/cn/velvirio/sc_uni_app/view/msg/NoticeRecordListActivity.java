/*
 * Lists the notices of one conversation. It loads pages of PAGE_SIZE from the local DAO in a
 * background AsyncTask: a pull down resets the list and loads from the start, and a pull up loads
 * the next page. The paging cursor lastLoadTime is an AtomicLong shared with every LoadDataTask,
 * which moves it to the create time of the last notice returned. A notice-change receiver inserts,
 * updates or removes rows for this conversation. Tapping a row opens NoticeDetailActivity, and the
 * add button opens NoticeEditActivity with the conversation id.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.NoticeRecordListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import velvirio.cn.message.event.NoticeEventArgs;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Notice;

/**
 * 通知列表页
 */
public class NoticeRecordListActivity extends BaseActivity {
    public static final String EXTRA_CONVERSATION_ID = "extra_conversation_id";
    private static final int PAGE_SIZE = 10;

    private MessageManager messageManager;
    private NoticeRecordListAdapter listAdapter;

    private BroadcastReceiver noticeReceiver;
    /**
     * 0 means start from the first page. It is atomic because doInBackground moves it on a worker
     * thread while a pull down resets it on the main thread.
     */
    private AtomicLong lastLoadTime = new AtomicLong(0);
    private long conversationId;

    protected PullToRefreshListView listView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_notice_record_list;
    }

    @Override
    public void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        messageManager = SipManager.getInstance().getMessageManager();
        listAdapter = new NoticeRecordListAdapter(context);
        listView.setAdapter(listAdapter);
        // BOTH enables both pull directions handled by the listener below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the cursor and clearing the adapter before loading makes the first
                // page replace the list instead of being appended to it.
                lastLoadTime.set(0);
                listAdapter.clear();
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });

        // The list has a header row, so the tapped position is shifted by one: a tap on the first
        // notice arrives as position 1 and maps to adapter item 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // -1，是由于前面有一个 HeaderView
                Notice notice = listAdapter.getItem(position - 1);
                if (notice != null) {
                    Intent intent = new Intent(context, NoticeDetailActivity.class);
                    intent.putExtra(NoticeDetailActivity.EXTRA_NOTICE_ID, notice.getId());
                    startActivity(intent);
                }
            }
        });
        registerReceiver();

        conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, 0);
        // A missing extra leaves conversationId at 0, and the first page is then queried for
        // conversation 0.
        loadData();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver() {
        if (noticeReceiver == null) {
            noticeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(NoticeEventArgs.ACTION_NOTICE_CHANGE, intent.getAction())) {
                        NoticeEventArgs args = intent.getParcelableExtra("EXTRA_ARGS");
                        handleEvent(args);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(NoticeEventArgs.ACTION_NOTICE_CHANGE);
            registerReceiver(noticeReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (noticeReceiver != null) {
            unregisterReceiver(noticeReceiver);
            noticeReceiver = null;
        }
    }

    /**
     * 点击添加通知
     *
     * @param view 按钮View
     */
    public void onClickAddNotice(View view) {
        Intent intent = new Intent(this, NoticeEditActivity.class);
        intent.putExtra(NoticeEditActivity.EXTRA_CONVERSATION_ID, conversationId);
        startActivity(intent);
    }

    /**
     * The event maps notice ids to conversation ids. Comparing a Long with the long conversationId
     * unboxes it, so the null check must come first to avoid a NullPointerException.
     */
    private void handleEvent(NoticeEventArgs args) {
        for (Map.Entry<Long, Long> entry : args.getNoticeConversationMap().entrySet()) {
            // 只处理与通知相关的
            if (entry.getValue() != null && entry.getValue() == conversationId) {
                // The lookup uses both the notice id and this conversation; a null result means
                // the notice is no longer stored here, so its row is removed.
                Notice notice = messageManager.getDaoManager().getNotice(entry.getKey(), conversationId);
                // notice 不为空，只是插入或更新一项
                if (notice != null) {
                    listAdapter.insertOrUpdateItem(notice);
                } else { // notice 为空，需要删除对应的通知
                    listAdapter.removeNotice(entry.getKey());
                }
            }
        }
    }

    /**
     * Each call starts a fresh task, because an AsyncTask instance can run only once.
     */
    private void loadData() {
        new LoadDataTask(messageManager, listView, listAdapter, conversationId, lastLoadTime)
                .execute();
    }

    /**
     * Static nested class, so it reaches the list, the adapter and the cursor only through the
     * references passed to its constructor.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, List<Notice>> {
        private MessageManager manager;
        private PullToRefreshListView listView;
        private NoticeRecordListAdapter listAdapter;
        private long conversationId;
        private AtomicLong lastLoadTime;

        public LoadDataTask(MessageManager manager, PullToRefreshListView listView, NoticeRecordListAdapter listAdapter,
                            long conversationId, AtomicLong lastLoadTime) {
            this.manager = manager;
            this.listView = listView;
            this.listAdapter = listAdapter;
            this.conversationId = conversationId;
            this.lastLoadTime = lastLoadTime;
        }

        @Override
        protected List<Notice> doInBackground(Void... params) {
            // Queries from the current cursor. If the last notice in this page was created at T,
            // the next call passes T. An empty page leaves the cursor unchanged, so the next pull
            // up asks for the same position again.
            List<Notice> notices = manager.getDaoManager().pageNotices(conversationId, lastLoadTime.get(), PAGE_SIZE);
            if (notices.size() > 0) {
                lastLoadTime.set(notices.get(notices.size() - 1).getCreateTime());
            }
            return notices;
        }

        @Override
        protected void onPostExecute(List<Notice> list) {
            // Runs on the main thread and appends to the adapter. onRefreshComplete ends the pull
            // indicator for both pull directions and for the first load.
            listAdapter.addItems(list);
            listView.onRefreshComplete();

        }
    }
}
