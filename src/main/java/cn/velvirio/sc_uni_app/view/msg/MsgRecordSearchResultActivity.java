/*
 * Shows the messages in one conversation that match a search keyword, and opens the chat room at a
 * chosen result. initView reads the conversation id and keyword from the intent, loads the
 * conversation, and then either listens for conversation broadcasts or shows a toast and closes.
 * onStart calls searchRecord, which clears the list and starts a SearchTask; the task queries
 * matching messages on a background thread and fills the adapter and the count text on the UI
 * thread. The receiver renames the title, reruns the search or closes the screen when an event
 * names this conversation.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.MsgRecordSearchResultListAdapter;
import cn.velvirio.sc_uni_app.view.msg.list.MsgRecordSearchResultListAdapter.SearchResultItem;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.MessageInfo;

public class MsgRecordSearchResultActivity extends BaseActivity {

	private static final String TAG = MsgRecordSearchResultActivity.class
			.getCanonicalName();
	/**
	 * Both extra keys are prefixed with the canonical class name; EXTRA_CONVERSATION carries a
	 * long conversation id, not a parcelled object.
	 */
	public static final String EXTRA_CONVERSATION = TAG
			+ ".extra_conversation";
	public static final String EXTRA_SEARCH_KEYWORD = TAG
			+ ".extra_search_keyword";

	private MessageManager messageManager;

	private Conversation conversation;

	protected TextView tvTitle;
	protected TextView tvResultCount;
	protected ListView listView;

	private BroadcastReceiver receiver;

	private MsgRecordSearchResultListAdapter listAdapter;

	private String searchKeyword;

	@Override
	public int getLayoutId() {
		return R.layout.activity_message_record_search_result;
	}

	@Override
	public void initView() {
		tvTitle = (TextView) findViewById(R.id.title);
		tvResultCount = (TextView) findViewById(R.id.tv_result_count);
		listView = (ListView) findViewById(R.id.listView);

		messageManager = SipManager.getInstance().getMessageManager();

		listAdapter = new MsgRecordSearchResultListAdapter(context);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				MsgRecordSearchResultListAdapter.SearchResultItem item = listAdapter.getItem(position);
				onListItemClicked(position, item);
			}
		});

		// A missing id falls back to 0; if no conversation is found for it, the null branch below
		// closes the screen.
		long convrId = getIntent().getLongExtra(EXTRA_CONVERSATION, 0);
		searchKeyword = getIntent().getStringExtra(EXTRA_SEARCH_KEYWORD);

		conversation = messageManager.getDaoManager().getConversation(convrId);

		// The count reads 0 until SearchTask finishes and rewrites this text with the real number
		// of results.
		tvResultCount.setText(getString(R.string.message_record_search_result_search_count, 0, searchKeyword));

		if (conversation != null) {
			tvTitle.setText(conversation.getName());

			// The receiver is registered only when the conversation loaded; unregisterReceiver
			// checks for null, so onDestroy is correct on both paths.
			registerReceiver();
		} else {
			loadErrorFinish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The search runs on every start, so coming back to this screen requeries and redraws the
		// results.
		searchRecord();
	}

	@Override
	protected void onDestroy() {
		// With messageManager cleared, any broadcast still delivered hits the receiver's null
		// guard and returns early.
		messageManager = null;
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * The MsgItem is built from the current conversation, not from the result, so every row opens
	 * the same chat room; only the message UUID differs.
	 */
	private void onListItemClicked(int position, MsgRecordSearchResultListAdapter.SearchResultItem item) {
		MsgItem msgItem = new MsgItem();
		msgItem.convrId = conversation.getId();
		msgItem.name = conversation.getName();
		if (!TextUtils.isEmpty(item.getMessageUUID())) {
			ChatRoomActivity.showWithMsg(this, msgItem, item.getMessageUUID());
		} else {
			ChatRoomActivity.show(this, msgItem);
		}

		// RESULT_OK goes back to the starting activity, and this screen closes once the chat room
		// is launched.
		setResult(RESULT_OK);
		finish();
	}

	private void loadErrorFinish() {
		ToastUtil.showToast(context,
				R.string.message_toast_conversation_load_error);
		// Closing waits 500 ms instead of happening at once, so the toast first appears over this
		// screen.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				MsgRecordSearchResultActivity.this.finish();
			}
		}, 500);
	}

	private void searchRecord() {
		// The list is cleared before the query starts, so old results are not shown while the task
		// runs; with no conversation, the list stays empty.
		listAdapter.clear();

		if (conversation != null) {
			// The static task gets the manager, adapter and count view instead of the activity.
			new SearchTask(messageManager, listAdapter, tvResultCount,
					conversation.getId(), searchKeyword).execute((Void) null);
		}
	}

	private void registerReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (TextUtils.equals(
							ConversationEventArgs.ACTION_CONVERSATION_CHANGE,
							action)) {
						// 会话信息变化，刷新会话名称
						ConversationEventArgs args = intent
								.getParcelableExtra("EXTRA_ARGS");

						// Events are ignored once the screen is torn down, or when the extras
						// carry no args.
						if (args == null || messageManager == null
								|| conversation == null) {
							return;
						}

						// Events for other conversations are ignored.
						if (args.getConversationId() == conversation.getId()) {
							// 重新查询会话信息
							conversation = messageManager.getDaoManager()
									.getConversation(args.getConversationId());
							// The conversation may have been removed between the event and this
							// lookup.
							if (conversation != null) {
								tvTitle.setText(conversation.getName());
							} else {
								loadErrorFinish();
							}
						}
					} else if (TextUtils
							.equals(
									ConversationEventArgs.ACTION_CONVERSATION_CLEAN,
									action)) {
						// 删除聊天记录，刷新当前列表
						ConversationEventArgs args = intent
								.getParcelableExtra("EXTRA_ARGS");

						if (args == null || messageManager == null
								|| conversation == null) {
							return;
						}

						if (args.getConversationId() == conversation.getId()) {
							// After history is cleared, the search is rerun, which clears the list
							// and shows the new count.
							searchRecord();
						}
					} else if (TextUtils
							.equals(
									ConversationEventArgs.ACTION_CONVERSATION_DELETE,
									action)) {
						// 删除会话，关闭当前页面
						ConversationEventArgs args = intent
								.getParcelableExtra("EXTRA_ARGS");

						if (args == null || messageManager == null
								|| conversation == null) {
							return;
						}

						if (args.getConversationId() == conversation.getId()) {
							// When the open conversation is deleted, a toast is shown and the
							// screen closes.
							loadErrorFinish();
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
			filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
			filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);

			registerReceiver(receiver, filter);
		}
	}

	private void unregisterReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 搜索消息记录task，在后台线程搜索
	 */
	private static class SearchTask extends
			AsyncTask<Void, Void, List<SearchResultItem>> {

		private MessageManager manager;
		private MsgRecordSearchResultListAdapter listAdapter;
		/**
		 * A soft reference, so a pending task does not pin the count view and its context in
		 * memory.
		 */
		private SoftReference<TextView> resultCountRef;
		private long conversationId;
		private String text;

		SearchTask(MessageManager manager,
				MsgRecordSearchResultListAdapter listAdapter,
				TextView resultCountView, long convrId, String text) {
			this.manager = manager;
			this.listAdapter = listAdapter;
			this.resultCountRef = new SoftReference<TextView>(resultCountView);
			this.conversationId = convrId;
			this.text = text;
		}

		@Override
		protected List<SearchResultItem> doInBackground(Void... params) {
			List<SearchResultItem> messageItems = new ArrayList<SearchResultItem>();

			List<MessageInfo> messageInfos = manager.getDaoManager()
					.pageSearchMessageRecord(conversationId, 0, text, -1);
			SearchResultItem msgItem;
			for (MessageInfo info : messageInfos) {
				// Each MessageInfo becomes a row holding its UUID, text and sender, with its
				// millisecond timestamp turned into a display string by DateUtils.
				msgItem = new SearchResultItem(info.getUuid(), info.getMessage(), info.getSenderName(), DateUtils.convertTimeString(new Date(info.getTimestamp())));
				messageItems.add(msgItem);
			}


			// A cancelled task returns null, so onPostExecute leaves the list unchanged.
			if (isCancelled()) {
				messageItems = null;
			}

			return messageItems;
		}

		@Override
		protected void onPostExecute(final List<SearchResultItem> data) {
			if (data != null && !isCancelled()) {
				listAdapter.setItems(data);
				// The count is taken from the adapter after setItems, so it matches the rows
				// shown; if the view was collected, the count is skipped.
				TextView countView = resultCountRef.get();
				if (countView != null) {
					countView.setText(countView
							.getContext()
							.getString(
									R.string.message_record_search_result_search_count,
									listAdapter.getCount(), text));
				}
			}

			// References are dropped whether or not data was applied, so the finished task holds
			// nothing.
			manager = null;
			listAdapter = null;
			resultCountRef.clear();
			resultCountRef = null;
		}
	}
}
