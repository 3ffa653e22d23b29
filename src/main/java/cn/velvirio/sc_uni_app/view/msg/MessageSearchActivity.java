/*
 * Searches as the user types and lists conversations whose name matches, followed by conversations
 * holding matching message records, each with its record count. Every edit cancels the previous
 * SearchTask and starts a new one, which queries the DAO off the main thread and replaces the
 * adapter's items. Tapping a name match opens the chat, while tapping a record match opens a
 * record search for that conversation with the same keyword.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.MessageSearchListAdapter;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.MessageInfo;

public class MessageSearchActivity extends BaseActivity {

    private final static int REQUEST_CODE_MSG_RECORD = 101;

    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEdit;
    protected TextView cancelView;
    protected ListView listView;
    protected View rlEmpty;

    private MessageManager messageManager;
    private MessageSearchListAdapter listAdapter;
    private SearchTask searchTask;

    @Override
    public int getLayoutId() {
        return R.layout.activity_message_search;
    }

    @Override
    public void initView() {
        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = findViewById(R.id.ll_search);
        searchEdit = findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);
        listView = findViewById(R.id.listView);
        rlEmpty = findViewById(R.id.rl_empty);

        messageManager = SipManager.getInstance().getMessageManager();

        // The screen opens straight into search mode, with the search bar shown and the search
        // button hidden.
        searchBtnView.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Cancel closes the keyboard and then leaves the screen.
                onBack(null);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchEditChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listAdapter = new MessageSearchListAdapter(context);
        listView.setAdapter(listAdapter);
        listView.setEmptyView(rlEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header row, so the click position indexes the adapter directly.
                MessageSearchListAdapter.ConversationItem item = listAdapter.getItem(position);
                onListItemClicked(position, item);
            }
        });

        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        // Focus combined with this soft-input mode makes the keyboard appear on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The manager reference is dropped when the screen is destroyed.
        messageManager = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the record-result screen also closes this one.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_MSG_RECORD){
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onListItemClicked(int index, final MessageSearchListAdapter.ConversationItem item) {
        MsgItem msgItem = new MsgItem();
        msgItem.convrId = item.getConversationId();
        msgItem.name = item.getConversationName();
        // Record matches carry false here; they open a result screen scoped to the conversation,
        // reusing the keyword the adapter stored with these results.
        if(!item.isFromConversation()){
            Intent intent = new Intent(MessageSearchActivity.this, MsgRecordSearchResultActivity.class);
            intent.putExtra(MsgRecordSearchResultActivity.EXTRA_CONVERSATION, item.getConversationId());
            intent.putExtra(MsgRecordSearchResultActivity.EXTRA_SEARCH_KEYWORD, listAdapter.getText());
            startActivityForResult(intent, REQUEST_CODE_MSG_RECORD);
        }else{
            // Name matches open the chat built from the conversation id and name copied into
            // msgItem.
            ChatRoomActivity.show(this, msgItem);
        }
        finish();
    }

    private void onSearchEditChanged(String text) {
        // Only a queued or running task needs cancelling; a finished one has already shown its results.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        // Empty text clears the list without starting a query.
        if (TextUtils.isEmpty(text)) {
            listAdapter.clear();
        } else {
            searchTask = new SearchTask(messageManager, listAdapter, text);
            searchTask.execute();
        }
    }

    /**
     * Static, so it holds no reference to the activity; it works only on the manager, adapter and
     * text passed in and clears the first two after delivering. A null result marks cancellation.
     */
    private static class SearchTask extends AsyncTask<Void, Void, List<MessageSearchListAdapter.ConversationItem>> {
        private MessageManager manager;
        private MessageSearchListAdapter listAdapter;
        private String text;

        SearchTask(MessageManager manager, MessageSearchListAdapter listAdapter, String text) {
            this.manager = manager;
            this.listAdapter = listAdapter;
            this.text = text;
        }

        @Override
        protected List<MessageSearchListAdapter.ConversationItem> doInBackground(Void... voids) {
            List<MessageSearchListAdapter.ConversationItem> list = new ArrayList<>();
            // Name matches go first, flagged true as coming from a conversation.
            List<Conversation> conversations = manager.getDaoManager().searchConversations(text);
            if (isCancelled()) {
                return null;
            }
            for (Conversation item : conversations) {
                list.add(new MessageSearchListAdapter.ConversationItem(item.getId(), item
                        .getName(), item.isGroupChat(), true));
            }
            if (isCancelled()) {
                return null;
            }
            // Matching records are counted per conversation id; for example, records in
            // conversations 7, 7 and 9 give {7: 2, 9: 1}.
            List<MessageInfo> records = manager.getDaoManager().pageSearchMessageRecord(0, 0, text, -1);
            LongSparseArray<Integer> msgMap = new LongSparseArray<>();
            for (MessageInfo item : records) {
                Integer cnt = msgMap.get(item.getConversationId());
                if(cnt == null) cnt = 0;
                cnt += 1;
                msgMap.put(item.getConversationId(), cnt);
            }
            if (isCancelled()) {
                return null;
            }
            // LongSparseArray keeps its keys sorted, so record matches follow in ascending
            // conversation id. A conversation can appear both as a name match and as a record
            // match, and ids whose conversation is no longer found are skipped.
            for (int i = 0; i < msgMap.size(); i++) {
                long convId = msgMap.keyAt(i);
                int count = msgMap.get(convId, 0);
                Conversation conversation = manager.getDaoManager().getConversation(convId);
                if (conversation != null) {
                    MessageSearchListAdapter.ConversationItem searchItem = new MessageSearchListAdapter.ConversationItem(conversation.getId(),
                            conversation.getName(), conversation.isGroupChat(), false);
                    searchItem.setCount(count);
                    list.add(searchItem);
                }
            }
            if (isCancelled()) {
                return null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<MessageSearchListAdapter.ConversationItem> list) {
            // A null or cancelled result leaves the list as it is; the keyword and the items are
            // set together so the stored text belongs to the rows shown.
            if (list != null && !isCancelled()) {
                listAdapter.setText(text);
                listAdapter.setItems(list);
            }
            manager = null;
            listAdapter = null;
        }
    }
}
