/*
 * Shows one conversation's message history page by page, either filtered by tab (all, file, image,
 * video) or by a text search, and opens file and image messages when they are tapped. Tab loads
 * and searches both run as AsyncTasks that query the message DAO from currentTimestamp. Each task
 * appends its rows to the shared adapter and moves currentTimestamp to the last row's timestamp,
 * so a pull-up continues from there. A change of tab, a change of search text or a clean broadcast
 * resets the cursor to 0 and clears the adapter before loading again. A receiver registered in
 * initView and removed in onDestroy reacts when this conversation is cleaned or deleted.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.velvirio.sc_uni_app.view.msg.list.ConversationMsgRecordListAdapter;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.List;

import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;

public class ConversationMsgRecordActivity extends BaseActivity {

  private static final String TAG = ConversationMsgRecordActivity.class.getCanonicalName();
  public static final String EXTRA_CONVERSATION_ID = TAG + ".extra_conversation_id";

  /**
   * Number of rows each tab query and each search query asks the DAO for.
   */
  private static final int PAGE_SIZE = 20;

  protected LinearLayout searchLayout;
  protected ClearEditText searchEdit;
  protected TextView cancelView;
  protected TabLayout tabLayout;
  protected PullToRefreshListView listView;
  protected RelativeLayout rlEmpty;

  private MessageManager messageManager;
  private ConversationMsgRecordListAdapter listAdapter;
  /**
   * Only the latest search is kept so that the next keystroke can cancel it; tab loads are not
   * tracked.
   */
  private SearchMessageTask searchTask;

  private long conversationId;
  /**
   * Paging cursor shared by both tasks: 0 means start from the first page, and each non-empty page
   * sets it to its last row's timestamp, which the next query then starts from.
   */
  private long currentTimestamp = 0L;

  private BroadcastReceiver receiver;

  private BaseDialog cleanDialog;
  protected View searchBtnView;

  @Override
  public int getLayoutId() {
    return R.layout.activity_conversation_msg_record;
  }

  @Override
  public void initView() {
    searchBtnView = findViewById(R.id.rl_search_btn);
    searchLayout = (LinearLayout) findViewById(R.id.ll_search);
    searchEdit = (ClearEditText) findViewById(R.id.search_edit);
    cancelView = (TextView) findViewById(R.id.tv_cancel);
    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    listView = (PullToRefreshListView) findViewById(R.id.listView);
    rlEmpty = (RelativeLayout) findViewById(R.id.rl_empty);

    messageManager = SipManager.getInstance().getMessageManager();

    tabLayout.addTab(tabLayout.newTab().setText(R.string.conversation_msg_record_tab_all));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.conversation_msg_record_tab_file));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.conversation_msg_record_tab_image));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.conversation_msg_record_tab_video));
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Reset first so that the newly chosen tab starts from its first page instead of appending
        // to the old tab's rows.
        currentTimestamp = 0L;
        listAdapter.clear();
        onTabChange(tabLayout.getSelectedTabPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting does not reset, so it appends the next page from the current cursor.
        onTabChange(tabLayout.getSelectedTabPosition());
      }
    });
    // The tab indicator width is set to 27dp, converted to pixels for this screen's density.
    UIUtils.setTabLayoutIndicatorWidth(tabLayout,
        DensityUtil.dip2px(tabLayout.getContext(), 27));

    searchBtnView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tabLayout.setVisibility(View.GONE);
        searchBtnView.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);

        // Clearing the text fires onTextChanged, which empties the list, so an opened search
        // starts blank.
        searchEdit.setText("");
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager)
            context.getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is requested only after focus moves to the field, because it attaches to
        // the focused view.
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
      }
    });

    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        tabLayout.setVisibility(View.VISIBLE);
        searchBtnView.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);

        // Leaving search reloads the "all" tab from its first page.
        onSearchCancel();

        InputMethodManager imm = (InputMethodManager)
            context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
      }
    });

    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit resets the cursor and list, then starts a fresh search, and
        // onSearchEditChanged cancels any search still running.
        currentTimestamp = 0L;
        listAdapter.clear();
        onSearchEditChanged(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    listAdapter = new ConversationMsgRecordListAdapter(context);
    listView.setAdapter(listAdapter);
    listView.setEmptyView(rlEmpty);
    // Only pulling from the bottom is enabled, so the pull-down callback below never does
    // anything.
    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up continues tab paging only when search is closed and its text is empty; otherwise
        // it continues the search, which with empty text just clears the list.
        if (TextUtils.isEmpty(searchEdit.getText())
          && searchLayout.getVisibility() == View.GONE) {
          onTabChange(tabLayout.getSelectedTabPosition());
        } else {
          onSearchEditChanged(searchEdit.getText().toString());
        }
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // header content
        MessageInfo info = listAdapter.getItem(position - 1);
        // Only file-type messages respond to a tap; other rows are ignored.
        if (MessageType.isFileMessage(info.getType())) {
          handleOpenFileMessage(info);
        }
      }
    });

    // A missing extra reads as 0, which the next check treats as an invalid conversation.
    conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, 0);

    if (conversationId == 0) {
      ToastUtil.showToast(context,
          R.string.conversation_msg_record_toast_conversation_id_error);
      // The screen closes after a delay, but this method keeps going, so the receiver is still
      // registered and a load for id 0 is still started.
      finishAfterDelay(300);
    }

    // The receiver is registered before the first load, so a clean that arrives during that load
    // still triggers a reload.
    registerReceiver();
    // At start the selected tab is position 0, so the first page of all message types is loaded.
    onTabChange(tabLayout.getSelectedTabPosition());
  }

  @Override
  protected void onDestroy() {
    // Unregistering here pairs with the registration in initView and stops broadcasts from
    // reaching a destroyed screen.
    unregisterReceiver();
    super.onDestroy();
  }

  private void registerReceiver() {
    // The null check keeps a second call from registering a second receiver.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (TextUtils.equals(
              ConversationEventArgs.ACTION_CONVERSATION_CLEAN, intent.getAction())) {

            ConversationEventArgs args =
                intent.getParcelableExtra("EXTRA_ARGS");
            // Broadcasts for other conversations are ignored; for this one a clean reloads the
            // current tab from its first page.
            if (args != null && args.getConversationId() == conversationId) {
              currentTimestamp = 0L;
              listAdapter.clear();
              onTabChange(tabLayout.getSelectedTabPosition());
            }
          } else if (TextUtils.equals(
              ConversationEventArgs.ACTION_CONVERSATION_DELETE, intent.getAction())) {

            ConversationEventArgs args =
                intent.getParcelableExtra("EXTRA_ARGS");
            // Deletion of this conversation shows a toast and closes the screen, since it has
            // nothing left to show.
            if (args != null && args.getConversationId() == conversationId) {
              ToastUtil.showToast(context,
                  R.string.conversation_msg_record_toast_delete);
              finishAfterDelay(300);
            }
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
      filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);
      // This is the Context overload taking a receiver and filter, not the private no-argument
      // method of the same name.
      registerReceiver(receiver, filter);
    }
  }

  private void unregisterReceiver() {
    if (receiver != null) {
      // Nulling the field makes later calls a no-op and lets registerReceiver create a new
      // receiver.
      unregisterReceiver(receiver);
      receiver = null;
    }
  }

  private void onSearchCancel() {
    searchEdit.setText("");
    // Tab 0 is the "all" tab added first in initView.
    TabLayout.Tab allTab = tabLayout.getTabAt(0);
    if (allTab != null && !allTab.isSelected()) {
      // Selecting "all" resets the cursor and list and loads through the tab listener.
      allTab.select();
      return;
    }
    // "all" is already selected, so only the indicator is moved back and the load is started here
    // by hand.
    tabLayout.setScrollPosition(0, 0, true);

    currentTimestamp = 0L;
    listAdapter.clear();
    onTabChange(0);
  }

  private void onSearchEditChanged(String text) {
    if (searchTask != null) {
      // Cancelling makes the old task's onPostExecute skip its rows, so stale results are not
      // appended to the new search.
      searchTask.cancel(true);
    }
    // Empty text runs no query; it only clears the list and stops the refresh indicator.
    if (TextUtils.isEmpty(text)) {
      listAdapter.clear();
      listView.onRefreshComplete();
    } else {
      // The current cursor is passed so that a pull-up during search fetches the next page of
      // matches.
      searchTask = new SearchMessageTask(messageManager,
          listAdapter, conversationId, text, currentTimestamp);
      searchTask.execute();
    }
  }

  private void onTabChange(int position) {
    // Position 0, or any position outside 1 to 3, leaves type null, which is what the "all" tab
    // passes to the DAO.
    MessageType type = null;
    if (position == 1) {
      type = MessageType.TYPE_OTHER_FILE;
    } else if (position == 2) {
      type = MessageType.TYPE_IMAGE;
    } else if (position == 3) {
      type = MessageType.TYPE_VIDEO;
    }
    new LoadMessageTask(messageManager,
        listAdapter, conversationId, currentTimestamp, type).execute();
  }

  /**
   * Takes a View so that it can act as a click handler; the dialog is built once and its message
   * and buttons are set again on each click.
   */
  public void onCleanMsgRecordClick(View v) {
    if (cleanDialog == null) {
      cleanDialog = new BaseDialog(context).builder();
    }

    cleanDialog.setMessage(R.string.conversation_msg_record_dialog_confirm_clean)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The server delete reports only success, with a toast; errors and failures are
            // ignored.
            messageManager.deleteConversationMessage(conversationId, new ICallBack<Void>() {
              @Override
              public void onSuccess(String message, Void aVoid) {
                ToastUtil.showToast(context,
                    R.string.conversation_msg_record_clean_complete);
              }

              @Override
              public void onError(Throwable throwable) {

              }

              @Override
              public void onFail(int code, String message) {

              }
            });

            // Local messages are cleared right away, without waiting for the server callback
            // above.
            messageManager.getDaoManager().cleanConversationMsg(conversationId);
          }
        });

    cleanDialog.show();
  }

  private void handleOpenFileMessage(MessageInfo info) {
    // Voice messages fall into this empty branch, so tapping them does nothing.
    if (info.getType() == MessageType.TYPE_VOICE) {
      // voice messages are not opened from the record list
    } else if (info.getType() == MessageType.TYPE_IMAGE) {
      // show picture
      Intent intent = new Intent(context, PictureMsgShowActivity.class);
      // The conversation id, message uuid and single-image flag tell the picture screen to show
      // just this one image.
      intent.putExtra(PictureMsgShowActivity.EXTRA_CONVERSATION_ID, info.getConversationId());
      intent.putExtra(PictureMsgShowActivity.EXTRA_MESSAGE_UUID, info.getUuid());
      intent.putExtra(PictureMsgShowActivity.EXTRA_SHOW_SINGLE_IMAGE, true);
      startActivity(intent);
    } else {
      /*
       * 1. if the file need download, go to download page;
       * 2. open the downloaded file;
       * 3. if application cannot open the file, tip to user.
       */
      if (info.getFile().localFileAvailable()) {
        // A local file is exposed through a content URI from StorageUtil rather than a raw file
        // path.
        Uri uri = StorageUtil.getUriForFile(context,
            new File(info.getFile().getFileLocalPath()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is taken from the file name so that a matching viewer app can be chosen.
        intent.setDataAndType(uri, FileUtils.getMimeType(info.getFile().getFileName()));
        // The read grant lets the receiving app open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
          // If no installed app handles the type, the user gets a toast instead of a crash.
          ToastUtil.showToast(context,
              R.string.message_file_download_toast_open_error);
        }
      } else {
        // A file that is not available locally is sent to the download screen, keyed by the
        // message uuid.
        Intent intent = new Intent(context, MessageFileDownloadActivity.class);
        intent.putExtra(MessageFileDownloadActivity.EXTRA_MSG_UUID, info.getUuid());
        startActivity(intent);
      }
    }
  }

  /**
   * Loads one page of the conversation's messages, filtered by type, off the main thread; it keeps
   * its own references to the manager and adapter and drops them once it finishes.
   */
  private class LoadMessageTask extends AsyncTask<Void, Void, List<MessageInfo>> {
    private MessageManager messageManager;
    private ConversationMsgRecordListAdapter listAdapter;
    private long conversationId;
    private long timestamp;
    private MessageType type;

    LoadMessageTask(MessageManager messageManager,
                    ConversationMsgRecordListAdapter listAdapter,
                    long conversationId, long timestamp, MessageType type) {
      this.messageManager = messageManager;
      this.listAdapter = listAdapter;
      this.conversationId = conversationId;
      this.timestamp = timestamp;
      this.type = type;
    }

    @Override
    protected List<MessageInfo> doInBackground(Void... params) {
      // With no manager or no connection it returns null, which onPostExecute treats as "stop the
      // refresh indicator".
      if (messageManager == null || !messageManager.isConnect()) {
        return null;
      }

      List<MessageInfo> messageInfoList = messageManager.getDaoManager()
          .pageMessageRecord(conversationId, timestamp, type, PAGE_SIZE);
      // Checked after the query so that a cancelled task skips the per-message file lookups.
      if (this.isCancelled()) {
        return null;
      }

      // File records are attached here in the background so that the adapter and
      // handleOpenFileMessage can read info.getFile().
      for (MessageInfo info : messageInfoList) {
        if (MessageType.isFileMessage(info.getType())) {
          info.setFile(messageManager.getDaoManager().getMessageFileByUUID(info.getUuid()));
        }
      }

      return messageInfoList;
    }

    @Override
    protected void onPostExecute(List<MessageInfo> messageInfoList) {
      try {
        // No adapter, a cancelled task or a null result only ends the refresh and adds no rows.
        if (listAdapter == null || this.isCancelled() || messageInfoList == null) {
          listView.onRefreshComplete();
          return;
        }

        // An empty page leaves the cursor as it was, so the next pull-up repeats the same query.
        if (messageInfoList.size() > 0) {
          // If a page's last row has timestamp 1500, the next query starts from 1500.
          currentTimestamp = messageInfoList.get(messageInfoList.size() - 1).getTimestamp();
        }
        listAdapter.addItems(messageInfoList);
        listView.onRefreshComplete();
      } finally {
        // In finally, so that the references are released whether or not rows were added.
        messageManager = null;
        listAdapter = null;
      }
    }
  }

  /**
   * The search counterpart of LoadMessageTask: it pages through rows that match the text, and
   * cancelling it from onSearchEditChanged discards its results.
   */
  private class SearchMessageTask extends AsyncTask<Void, Void, List<MessageInfo>> {
    private MessageManager messageManager;
    private ConversationMsgRecordListAdapter listAdapter;
    private long conversationId;
    private String text;
    private long timestamp;

    SearchMessageTask(MessageManager messageManager,
                      ConversationMsgRecordListAdapter listAdapter,
                      long conversationId, String text, long timestamp) {
      this.messageManager = messageManager;
      this.listAdapter = listAdapter;
      this.conversationId = conversationId;
      this.text = text;
      this.timestamp = timestamp;
    }

    @Override
    protected List<MessageInfo> doInBackground(Void... params) {
      if (messageManager == null || !messageManager.isConnect()) {
        return null;
      }

      List<MessageInfo> messageInfoList = messageManager.getDaoManager()
          .pageSearchMessageRecord(conversationId, timestamp, text, PAGE_SIZE);
      // A search cancelled by a newer keystroke stops here, before the file lookups.
      if (this.isCancelled()) {
        return null;
      }

      for (MessageInfo info : messageInfoList) {
        if (MessageType.isFileMessage(info.getType())) {
          info.setFile(messageManager.getDaoManager().getMessageFileByUUID(info.getUuid()));
        }
      }

      return messageInfoList;
    }

    @Override
    protected void onPostExecute(List<MessageInfo> messageInfoList) {
      try {
        // The cancel check matters most here, because a superseded search must not append to the
        // newer search's list.
        if (listAdapter == null || this.isCancelled() || messageInfoList == null) {
          listView.onRefreshComplete();
          return;
        }

        if (messageInfoList.size() > 0) {
          // Search results advance the same cursor as tab loads, so a pull-up during search
          // continues the matches.
          currentTimestamp = messageInfoList.get(messageInfoList.size() - 1).getTimestamp();
        }
        listAdapter.addItems(messageInfoList);
        listView.onRefreshComplete();
      } finally {
        // Released in finally, the same as in LoadMessageTask.
        messageManager = null;
        listAdapter = null;
      }
    }
  }
}
