/*
 * Lists the file, image and video attachments of stored messages in pages of PAGE_SIZE, either
 * filtered by a tab or matched against a search text. Each load runs in a background task that
 * reads from the message manager's DAO, builds list items carrying the sender, and on the main
 * thread appends them to the shared adapter. Paging uses currentTimestamp as a cursor: it holds
 * the send time of the last row shown and is handed to the next query. Every tab switch or text
 * edit resets it to zero and clears the adapter before the first page loads, and pulling up at the
 * list's end loads the next page for whichever mode is showing.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.DensityUtil;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.utils.UIUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.MessageFileManagerListAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;

public class MessageFileManagerActivity extends BaseActivity {

    private final static String TAG = MessageFileManagerActivity.class.getCanonicalName();
    /**
     * Upper bound on rows per load; the search task also cuts its merged results down to this
     * many.
     */
    private final static int PAGE_SIZE = 20;

    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEdit;
    protected TextView cancelView;
    protected TabLayout tabLayout;
    protected PullToRefreshListView listView;
    protected RelativeLayout rlEmpty;

    private MessageManager messageManager;
    private MessageFileManagerListAdapter listAdapter;
    /**
     * Latest search task, kept so that a new keystroke can cancel it before its rows are appended.
     */
    private SearchFileTask searchTask;
    /**
     * Paging cursor shared by both task kinds: the send time of the last item appended, or zero
     * before the first page. Each task copies it when constructed and updates it in onPostExecute;
     * for example, if the first page ends with a file sent at 5000, the next pull passes 5000 to
     * the DAO.
     */
    private long currentTimestamp = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_message_file_manager;
    }

    @Override
    public void initView() {
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = findViewById(R.id.ll_search);
        searchEdit = findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        tabLayout = findViewById(R.id.tab_layout);
        listView = findViewById(R.id.listView);
        rlEmpty = findViewById(R.id.rl_empty);

        messageManager = SipManager.getInstance().getMessageManager();

        // Tab order matters, because onTabChange maps positions 1, 2 and 3 to other files, images
        // and videos.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.message_file_manager_tab_all));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.message_file_manager_tab_file));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.message_file_manager_tab_image));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.message_file_manager_tab_video));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A newly selected tab starts from its first page, so the cursor and the rows
                // shown are dropped before loading.
                currentTimestamp = 0;
                listAdapter.clear();
                onTabChange(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting keeps the cursor and the rows, so it appends the next page of the
                // same tab instead of reloading it.
                onTabChange(tabLayout.getSelectedTabPosition());
            }
        });
        UIUtils.setTabLayoutIndicatorWidth(tabLayout, DensityUtil.dip2px(tabLayout.getContext(), 22));

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search mode hides the tabs; clearing the text fires the text watcher,
                // which empties the list.
                tabLayout.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.setText("");

                // The edit field is focused and the keyboard requested so the user can type at
                // once.
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in tab mode, onSearchCancel reloads the first page of tab 0, and the
                // keyboard is closed.
                tabLayout.setVisibility(View.VISIBLE);
                searchBtnView.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                onSearchCancel();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit starts a fresh first page of search results, so earlier rows and the
                // cursor are discarded.
                currentTimestamp = 0;
                listAdapter.clear();
                onSearchEditChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listAdapter = new MessageFileManagerListAdapter(context);
        listView.setAdapter(listAdapter);
        listView.setEmptyView(rlEmpty);
        // Only pulling from the end triggers a load; onPullDownToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Search mode is recognised by non-empty text or a visible search bar; a pull with
                // the bar open but empty text goes to onSearchEditChanged, which just clears the
                // list and stops the indicator.
                if (!TextUtils.isEmpty(searchEdit.getText()) || searchLayout.getVisibility() != View.GONE) {
                    onSearchEditChanged(searchEdit.getText().toString());
                } else {
                    onTabChange(tabLayout.getSelectedTabPosition());
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refreshable list counts one row ahead of the adapter, so position 1 maps to
                // adapter item 0.
                MessageFileManagerListAdapter.FileMessageItem item = listAdapter.getItem(position - 1);
                // Only items that MessageType classifies as file messages react to a tap.
                if (MessageType.isFileMessage(item.getMessageFile().getType())) {
                    handleOpenFileMessage(item.getMessageFile());
                }
            }
        });
        // Initial load: the first page of tab 0 with the cursor still at zero.
        onTabChange(0);
    }

    private void onSearchCancel() {
        // Clearing the text fires the watcher, which resets the cursor and list and cancels any
        // running search task.
        searchEdit.setText("");
        // Select "all" so later pages load from the same tab that is shown.
        currentTimestamp = 0;
        listAdapter.clear();
        // When tab 0 is already selected, select() would only raise a reselect, which keeps the
        // cursor, so the first page is loaded directly instead.
        if (tabLayout.getSelectedTabPosition() != 0 && tabLayout.getTabAt(0) != null) {
            // The tab listener resets the list and loads the first page.
            tabLayout.getTabAt(0).select();
        } else {
            onTabChange(0);
        }
    }

    private void onSearchEditChanged(String text) {
        // The previous search is cancelled so its rows are not appended after the new query's,
        // since both share the adapter and the cursor.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // Empty text shows no results and stops the pull indicator that a pull-up may have
        // started.
        if (TextUtils.isEmpty(text)) {
            listAdapter.clear();
            listView.onRefreshComplete();
        } else {
            // The task copies the cursor now: zero right after an edit, or the last row's send
            // time on a pull-up.
            searchTask = new SearchFileTask(messageManager, listAdapter, text, currentTimestamp);
            searchTask.execute();
        }
    }

    private void onTabChange(int position) {
        // Position 0, and any index outside 1 to 3, passes a null type to the DAO.
        MessageType messageType = null;
        if (position == 1) {
            messageType = MessageType.TYPE_OTHER_FILE;
        } else if (position == 2) {
            messageType = MessageType.TYPE_IMAGE;
        } else if (position == 3) {
            messageType = MessageType.TYPE_VIDEO;
        }
        // Each call starts a new task from the current cursor.
        new LoadMessageTask(messageManager, listAdapter, currentTimestamp, messageType).execute();
    }

    private void handleOpenFileMessage(MessageFile messageFile) {
        // Voice messages are not opened from this list.
        if (messageFile.getType() == MessageType.TYPE_VOICE) {
            return;
        }
        // Images open in the in-app viewer, identified by conversation id and message UUID, in
        // single-image mode.
        if (messageFile.getType() == MessageType.TYPE_IMAGE) {
            Intent intent = new Intent(context, PictureMsgShowActivity.class);
            intent.putExtra(PictureMsgShowActivity.EXTRA_CONVERSATION_ID, messageFile.getConversationId());
            intent.putExtra(PictureMsgShowActivity.EXTRA_MESSAGE_UUID, messageFile.getMessageUUID());
            intent.putExtra(PictureMsgShowActivity.EXTRA_SHOW_SINGLE_IMAGE, true);
            startActivity(intent);
        } else if (messageFile.localFileAvailable()) {
            Uri uri = StorageUtil.getUriForFile(context, new File(messageFile.getFileLocalPath()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, FileUtils.getMimeType(messageFile.getFileName()));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtil.showToast(context, R.string.message_file_download_toast_open_error);
            }
        } else {
            // A file not yet on the device goes to the download screen for its message.
            Intent intent = new Intent(context, MessageFileDownloadActivity.class);
            intent.putExtra(MessageFileDownloadActivity.EXTRA_MSG_UUID, messageFile.getMessageUUID());
            startActivity(intent);
        }
    }

    /**
     * Loads one page of files of a given type from a cursor, attaching to each file the sender
     * taken from its message record.
     */
    private class LoadMessageTask extends AsyncTask<Void, Void, List<MessageFileManagerListAdapter.FileMessageItem>> {
        private MessageManager messageManager;
        private MessageFileManagerListAdapter listAdapter;
        private long timestamp;
        private MessageType type;

        LoadMessageTask(MessageManager messageManager, MessageFileManagerListAdapter listAdapter, long timestamp, MessageType type) {
            this.messageManager = messageManager;
            this.listAdapter = listAdapter;
            this.timestamp = timestamp;
            this.type = type;
        }

        @Override
        protected List<MessageFileManagerListAdapter.FileMessageItem> doInBackground(Void... voids) {
            // With no manager or no connection the result is null, which onPostExecute turns into
            // an empty page.
            if (messageManager == null || !messageManager.isConnect()) {
                return null;
            }
            List<MessageFileManagerListAdapter.FileMessageItem> files = new ArrayList<>();
            List<MessageFile> messageFiles = messageManager.getDaoManager().pageMessageFile(0,
                    timestamp, type, PAGE_SIZE);
            // A task cancelled during the query returns an empty list without building items.
            if (isCancelled()) {
                return files;
            }
            // Files whose message record is missing are dropped, so a page can hold fewer than
            // PAGE_SIZE items.
            for (MessageFile file : messageFiles) {
                MessageInfo msg = messageManager.getDaoManager().getMessageInfoByUUID(file.getMessageUUID());
                if (msg != null) {
                    files.add(new MessageFileManagerListAdapter.FileMessageItem(file, msg.getSenderId(), msg.getSenderName()));
                }
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<MessageFileManagerListAdapter.FileMessageItem> files) {
            try {
                if (listAdapter == null || isCancelled()) {
                    listView.onRefreshComplete();
                    return;
                }
                if (files == null) files = new ArrayList<>();
                if (files.size() > 0) {
                    // The cursor moves to the send time of the last appended item; an empty page
                    // leaves it unchanged, so a later pull sends the same query again.
                    currentTimestamp = files.get(files.size() - 1).getMessageFile().getSendTime();
                }
                listAdapter.addItems(files);
                listView.onRefreshComplete();
            } finally {
                // The references are cleared once results are delivered, so the finished task no
                // longer keeps the manager and adapter reachable.
                messageManager = null;
                listAdapter = null;
            }
        }
    }

    /**
     * Merges a file search, a sender-name search and, when the user's own name contains the text,
     * the user's own messages into one page sorted newest first.
     */
    private class SearchFileTask extends AsyncTask<Void, Void, List<MessageFileManagerListAdapter.FileMessageItem>> {
        private MessageManager manager;
        private MessageFileManagerListAdapter listAdapter;
        private String text;
        private long timestamp;

        public SearchFileTask(MessageManager manager, MessageFileManagerListAdapter listAdapter, String text, long timestamp) {
            this.manager = manager;
            this.listAdapter = listAdapter;
            this.text = text;
            this.timestamp = timestamp;
        }

        @Override
        protected List<MessageFileManagerListAdapter.FileMessageItem> doInBackground(Void... voids) {
            if (manager == null || !manager.isConnect()) {
                return null;
            }
            // The user's own name and id let the user's messages show the local name instead of
            // the stored one.
            String selfSenderName = DataModel.getSelfMemberName(manager.getContext());
            long selfSenderId = DataModel.getUserId();

            List<MessageFileManagerListAdapter.FileMessageItem> fileItems = new ArrayList<>();
            List<MessageFile> files = manager.getDaoManager().pageSearchMessageFile(0, timestamp, text, PAGE_SIZE);
            if (isCancelled()) {
                return fileItems;
            }
            List<MessageInfo> msgList = manager.getDaoManager().pageMessageFileBySearchSenderName(0, timestamp, text, PAGE_SIZE);
            if (isCancelled()) {
                return fileItems;
            }
            // For example, the text "li" with an own name of "Alice" adds the user's own messages
            // found by sender id.
            if (selfSenderName != null && selfSenderName.contains(text)) {
                List<MessageInfo> msgList1 = manager.getDaoManager().pageMessageFileBySenderId(0, timestamp, DataModel.getUserId(), PAGE_SIZE);
                msgList.addAll(msgList1);
            }
            if (isCancelled()) {
                return fileItems;
            }
            // Message UUIDs already listed; a message returned by several queries appears once,
            // with the entry from the first query that found it.
            Set<String> added = new HashSet<>(files.size() + msgList.size());
            //message file name filter
            for (MessageFile file : files) {
                MessageInfo messageInfo = messageManager.getDaoManager().getMessageInfoByUUID(file.getMessageUUID());
                if (messageInfo == null) {
                    continue;
                }
                // The user's own messages show the local self name when it is known; all others
                // keep the stored sender name.
                if (messageInfo.getSenderId() == selfSenderId && selfSenderName != null) {
                    fileItems.add(new MessageFileManagerListAdapter.FileMessageItem(file, messageInfo.getSenderId(), selfSenderName));
                } else {
                    fileItems.add(new MessageFileManagerListAdapter.FileMessageItem(file, messageInfo.getSenderId(), messageInfo.getSenderName()));
                }
                added.add(messageInfo.getUuid());
            }
            //message sender name filter
            for (MessageInfo item : msgList) {
                if (added.contains(item.getUuid())) continue;
                if (item.getSenderId() == selfSenderId && selfSenderName != null) {
                    fileItems.add(new MessageFileManagerListAdapter.FileMessageItem(item.getFile(), item.getSenderId(), selfSenderName));
                } else {
                    fileItems.add(new MessageFileManagerListAdapter.FileMessageItem(item.getFile(), item.getSenderId(), item.getSenderName()));
                }
                added.add(item.getUuid());
            }
            // Each query returns up to PAGE_SIZE rows from the same cursor, so the merged list can
            // exceed a page. For example, 20 file matches and 15 sender matches sharing 5 messages
            // leave 30 items, sorted newest first, of which the first 20 are returned.
            Collections.sort(fileItems, new MessageFileComparator());
            if (fileItems.size() > PAGE_SIZE) {
                return fileItems.subList(0, PAGE_SIZE);
            } else {
                return fileItems;
            }
        }

        @Override
        protected void onPostExecute(List<MessageFileManagerListAdapter.FileMessageItem> files) {
            try {
                if (listAdapter == null || isCancelled()) {
                    listView.onRefreshComplete();
                    return;
                }
                if (files == null) files = new ArrayList<>();
                if (files.size() > 0) {
                    // After the newest-first sort, the last item is the oldest returned, and its
                    // send time becomes the cursor for the next pull.
                    currentTimestamp = files.get(files.size() - 1).getMessageFile().getSendTime();
                }
                listAdapter.addItems(files);
                listView.onRefreshComplete();
            } finally {
                manager = null;
                listAdapter = null;
            }
        }
    }

    /**
     * Orders items by send time, newest first; an item without a file is placed ahead of one that
     * has a file.
     */
    private class MessageFileComparator implements Comparator<MessageFileManagerListAdapter.FileMessageItem> {
        @Override
        public int compare(MessageFileManagerListAdapter.FileMessageItem t1, MessageFileManagerListAdapter.FileMessageItem t2) {
            if (t1.getMessageFile() == null || t2.getMessageFile() == null) {
                return t2.getMessageFile() == null ? 1 : -1;
            }
            // For example, t1 sent at 100 and t2 at 200 give a diff of 100, so the result is 1 and
            // t2 comes first. The sign is returned instead of casting the long difference to int,
            // which could truncate it.
            long diff = t2.getMessageFile().getSendTime() - t1.getMessageFile().getSendTime();
            if (diff == 0) {
                return 0;
            } else if (diff > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
