/*
 * Lets the user choose a conversation to receive content. The content is either messages forwarded
 * from inside the app, or text, images and videos handed in through the system send actions.
 * initView binds the views, wires up search and create-conversation, registers a receiver that
 * reloads the list, starts the background load and reads the intent to fix the mode. The mode
 * fields transmitUUID, conversationId/transmitIds, shareText and shareFilePaths are set only in
 * initView and handleSend, and are read later by doShare and transmitMessages. Tapping a row, or
 * finishing the create-conversation flow, ends in doShare, which confirms with a dialog and then
 * routes to a ChatRoomActivity entry point or a server-side transmit call.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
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
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.view.msg.list.ShareToChatRoomListAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;

public class ShareToChatRoomActivity extends BaseActivity {
    private static final String TAG = ShareToChatRoomActivity.class.getCanonicalName();
    /**
     * Extra keys carry the canonical class name as a prefix, so they cannot collide with other
     * extras placed in the same intent.
     */
    private static final String EXTRA_TRANSMIT_UUID = TAG + ".extra_transmit_uuid";
    private static final String EXTRA_TRANSMIT_FROM = TAG + ".extra_transmit_from";
    private static final String EXTRA_TRANSMIT_IDS = TAG + ".extra_transmit_ids";

    private static final int CODE_REQUEST_NEW_CONVERSATION = 100;

    /**
     * Starts the picker in forward-by-UUID mode; doShare later passes the UUID to
     * ChatRoomActivity.transmitMsg for the chosen conversation.
     */
    public static void transmitMessages(final Activity context, String uuid) {
        Intent intent = new Intent(context, ShareToChatRoomActivity.class);
        intent.putExtra(EXTRA_TRANSMIT_UUID, uuid);
        context.startActivity(intent);
    }

    /**
     * Starts the picker in forward-by-ids mode; initView retitles the screen only when the source
     * id is nonzero and the id array is nonempty.
     */
    public static void transmitMessages(final Activity context, long fromConversationId, long[] transmitIds) {
        Intent intent = new Intent(context, ShareToChatRoomActivity.class);
        intent.putExtra(EXTRA_TRANSMIT_FROM, fromConversationId);
        intent.putExtra(EXTRA_TRANSMIT_IDS, transmitIds);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_to_chat_room;
    }

    protected TextView tvTitle;
    protected RelativeLayout topView;
    protected View createButton;

    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEdit;
    protected TextView cancelView;

    protected TextView tvRecent;
    protected ListView listView;
    protected RelativeLayout rlEmpty;
    protected TextView tvEmpty;

    //绑定控件
    private void initBindView() {
        tvTitle = findViewById(R.id.tv_title);
        topView = findViewById(R.id.top_view);
        createButton = findViewById(R.id.btn_create);

        searchBtnView = findViewById(R.id.rl_search_btn);
        searchLayout = findViewById(R.id.ll_search);
        searchEdit = findViewById(R.id.search_edit);
        cancelView = findViewById(R.id.tv_cancel);

        tvRecent = findViewById(R.id.tv_recent);
        listView = findViewById(R.id.listView);
        rlEmpty = findViewById(R.id.rl_empty);
        tvEmpty = findViewById(R.id.tv_empty);
    }

    @Override
    public void initView() {
        initBindView();

        // Must be assigned before initData runs, because initData passes it as the task argument;
        // a null manager makes the background load return null and show the failure toast.
        messageManager = SipManager.getInstance().getMessageManager();

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The member picker is asked for account ids; its answer comes back in
                // onActivityResult under CODE_REQUEST_NEW_CONVERSATION.
                Intent intent = new Intent(ShareToChatRoomActivity.this, SelectMemberActivity.class);
                intent.putExtra(SelectMemberActivity.EXTRA_TITLE_NAME, "选择人员创建会话");
                intent.putExtra(SelectMemberActivity.EXTRA_GET_ACC_ID, true);
                startActivityForResult(intent, CODE_REQUEST_NEW_CONVERSATION);
            }
        });

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search mode hides the title bar and search button and shows the input; clearing
                // the text resets the adapter filter to the full list.
                topView.setVisibility(View.GONE);
                searchBtnView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);

                searchEdit.setText("");
                //弹出键盘
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving search mode restores the title bar, clears the filter through search("")
                // and hides the keyboard using the edit box's window token.
                topView.setVisibility(View.VISIBLE);
                searchBtnView.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);

                tvRecent.setVisibility(View.VISIBLE);
                listAdapter.search("");
                tvEmpty.setText(R.string.message_share_search_empty);

                //获取InputMethodManager，隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit refilters the adapter. An empty query shows the full list, so the
                // recent header returns and the empty view says there are no recent conversations;
                // otherwise the header hides and the empty view reports no match.
                listAdapter.search(charSequence);
                if (TextUtils.isEmpty(charSequence)) {
                    tvRecent.setVisibility(View.VISIBLE);
                    tvEmpty.setText(R.string.message_share_recent_empty);
                } else {
                    tvRecent.setVisibility(View.GONE);
                    tvEmpty.setText(R.string.message_share_search_empty);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        listAdapter = new ShareToChatRoomListAdapter(this);
        listView.setAdapter(listAdapter);
        // ListView shows rlEmpty by itself whenever the adapter has no items, for example when the
        // filter matches nothing.
        listView.setEmptyView(rlEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current items, which may be a filtered
                // subset, so the item must come from the adapter.
                Conversation item = listAdapter.getItem(position);
                ShareToChatRoomActivity.this.doShare(item);
            }
        });

        // The receiver is registered before the first load, so a change that arrives during the
        // load triggers another reload.
        initReceiver();
        initData();

        Intent intent = getIntent();
        // Missing extras yield a null UUID, a source id of 0 and a null array; 0 is treated as "no
        // source conversation" in the check below.
        transmitUUID = intent.getStringExtra(EXTRA_TRANSMIT_UUID);
        conversationId = intent.getLongExtra(EXTRA_TRANSMIT_FROM, 0);
        transmitIds = intent.getLongArrayExtra(EXTRA_TRANSMIT_IDS);

        // handleSend acts only on ACTION_SEND and ACTION_SEND_MULTIPLE; the intents built by
        // transmitMessages set no action, so shareText and shareFilePaths stay null in forward
        // mode.
        handleSend(intent);
        // Example: source id 5 with ids {7, 9} gives true; source id 0 or an empty array gives
        // false and keeps the default title.
        boolean hasTransmitIds = conversationId != 0 && transmitIds != null && transmitIds.length > 0;
        if (!TextUtils.isEmpty(transmitUUID) || hasTransmitIds) {
            tvTitle.setText(R.string.msg_send_transmit);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops broadcasts from reaching a destroyed activity
        // and keeps the receiver from holding on to it.
        destroyReceiver();

        super.onDestroy();
    }

    /**
     * A set, so a file that appears more than once in a multiple share is sent only once.
     */
    private HashSet<String> shareFilePaths;
    private String shareText;

    private void handleSend(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        Log.e(TAG, "action : " + action + " type : " + type);

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Only the exact "text/plain" type is read as text; other types that match neither
            // branch leave both share fields null.
            if ("text/plain".equals(type)) {
                shareText = intent.getStringExtra(Intent.EXTRA_TEXT);

            } else if (type.startsWith("image/") || type.startsWith("video/")) {

                shareFilePaths = new HashSet<>();

                List<Uri> imageUris = null;

                // A single share carries one stream Uri; it is wrapped in a list so both actions
                // use the same loop.
                if (Intent.ACTION_SEND.equals(action)) {
                    imageUris = new ArrayList<>();
                    imageUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }

                // With no stream list, shareFilePaths stays an empty set, so doShare just closes
                // the screen.
                if (imageUris == null) return;

                for (Uri imageUri : imageUris) {
                    // Each Uri is resolved to an absolute file path; Uris that cannot be resolved
                    // are skipped.
                    String filePathFromUri = StorageUtil.getAbsolutePathFromUri(this, imageUri);

                    if (TextUtils.isEmpty(filePathFromUri)) continue;

                    // Files inside the app's own data directory are dropped, so an incoming share
                    // cannot make the app send its private files.
                    if (isAppPrivatePath(filePathFromUri)) continue;

                    shareFilePaths.add(filePathFromUri);
                }
            }
        }
    }

    /**
     * Both paths are canonicalized, so symlinks and ".." segments resolve before the compare.
     * Example: dataDir /data/data/x and path /data/data/x/../x/db resolve to /data/data/x/db,
     * which counts as private. The separator suffix keeps a sibling such as /data/data/xy from
     * matching. If canonicalization fails, the file is treated as private and skipped.
     */
    private boolean isAppPrivatePath(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void doShare(final Conversation item) {
        // Nothing is sent until the positive button is pressed; the negative button only dismisses
        // the dialog.
        new BaseDialog(context)
                .builder()
                .setMessage("发送给：\n\t" + item.getName())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The MsgItem tells ChatRoomActivity which conversation to open, by id and
                        // display name.
                        MsgItem msgItem = new MsgItem();
                        msgItem.convrId = item.getId();
                        msgItem.name = item.getName();

                        // The branches run in a fixed priority: UUID forward, then id forward,
                        // then shared text, then shared files, and otherwise the screen just
                        // closes.
                        if (!TextUtils.isEmpty(transmitUUID)) {
                            AppActivities.instance().finishTopInclude(ChatRoomActivity.class);
                            ChatRoomActivity.transmitMsg(ShareToChatRoomActivity.this, msgItem, transmitUUID);
                        } else if (transmitIds != null && transmitIds.length > 0) {
                            // This branch checks only that the id array is nonempty; the source
                            // conversation id is read inside transmitMessages.
                            transmitMessages(item.getId(), item.getName());
                        } else {
                            if (!TextUtils.isEmpty(shareText)) {
                                AppActivities.instance().finishTopInclude(ChatRoomActivity.class);
                                ChatRoomActivity.shareText(ShareToChatRoomActivity.this, msgItem, shareText);
                            } else if (shareFilePaths != null && shareFilePaths.size() > 0) {
                                AppActivities.instance().finishTopInclude(ChatRoomActivity.class);
                                // The set is copied into an ArrayList because shareFiles takes a
                                // list.
                                ArrayList<String> filePaths = new ArrayList<>();
                                filePaths.addAll(shareFilePaths);
                                ChatRoomActivity.shareFiles(ShareToChatRoomActivity.this, msgItem, filePaths);
                            } else {
                                // Reached when there is nothing to send, for example when every
                                // shared Uri was skipped.
                                finish();
                            }
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private long[] transmitIds;
    /**
     * The source conversation for forwarding, sent to the server together with the ids.
     */
    private long conversationId;
    private String transmitUUID;

    private void transmitMessages(final long dstConversationId, final String name) {

        // Forwarding needs a connected manager; otherwise a toast is shown and nothing is sent.
        if (messageManager != null && messageManager.isConnect()) {
            // Builds a comma list without spaces. Example: {12, 34, 56} becomes "[12, 34, 56]",
            // then "[12,34,56]", then after cutting the brackets "12,34,56". The caller's length
            // check means the array is never null or empty here.
            String idsStr = Arrays.toString(transmitIds).replace(" ", "");
            idsStr = idsStr.substring(1, idsStr.length() - 1);

            messageManager.transmitMessages(conversationId, String.valueOf(dstConversationId), idsStr, new ICallBack<Void>() {
                @Override
                public void onSuccess(String msg, Void data) {
                    // On success the target chat opens, using the id and name captured by the
                    // callback.
                    ToastUtil.showToast(context, R.string.message_share_toast_transmit_success);

                    AppActivities.instance().finishTopInclude(ChatRoomActivity.class);

                    MsgItem item = new MsgItem();
                    item.convrId = dstConversationId;
                    item.name = name;
                    ChatRoomActivity.show(ShareToChatRoomActivity.this, item);
                }

                @Override
                public void onFail(int code, String msg) {
                    // The failure toast includes the server's code and message, formatted into the
                    // string resource.
                    ToastUtil.showToast(context, getString(R.string.message_share_toast_transmit_error_with_msg, code, msg));
                }

                @Override
                public void onError(Throwable error) {
                    ToastUtil.showToast(context, R.string.message_share_toast_transmit_error);
                }
            });
        } else {
            ToastUtil.showToast(context, R.string.message_toast_manager_not_init);
        }
    }

    private ShareToChatRoomListAdapter listAdapter;
    private MessageManager messageManager;
    private BroadcastReceiver dataChangeReceiver;

    private void initReceiver() {
        // Every accepted broadcast reloads the whole conversation list instead of patching single
        // rows.
        dataChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored before the string compares.
                if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                String action = intent.getAction();

                // These action strings must stay identical to the ones added to the filter below,
                // or matching broadcasts would be delivered and then ignored.
                if ("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED".equals(action)
                        || "cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE".equals(action)
                        || "cn.jaldevel.message.MessageEventArgs.ACTION_SENT".equals(action)
                        || ConversationEventArgs.ACTION_CONVERSATION_CHANGE.equals(action)
                ) {
                    initData();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_SENT");
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
        registerReceiver(dataChangeReceiver, intentFilter);
    }

    private void destroyReceiver() {
        // The null check lets destroy run even if initReceiver never did. Clearing the field stops
        // a second call from unregistering again, which Android rejects with
        // IllegalArgumentException.
        if (dataChangeReceiver != null) {
            unregisterReceiver(dataChangeReceiver);
        }
        dataChangeReceiver = null;
    }

    /**
     * Loads the logged-in user's conversations on the page-data executor and passes them to the
     * adapter in onPostExecute on the main thread. A null result keeps the old items and shows a
     * toast.
     */
    private void initData() {
        //  获取所有会话
        new AsyncTask<MessageManager, Void, List<Conversation>>() {
            @Override
            protected List<Conversation> doInBackground(MessageManager... managers) {
                // The manager arrives as the task argument, not from the field, so the value
                // captured at execute time is the one used.
                if (managers == null || managers.length == 0) return null;

                MessageManager manager = managers[0];
                if (manager == null) return null;

                //  查询userId
                Long userId = null;

                if (DataModel.getInstance().getUserBean() != null) {
                    // The int user id is widened to long; userId stays null when no user is logged
                    // in, which ends the load with null.
                    userId = (long) DataModel.getInstance().getUserBean().getUserId();
                }
                if (userId == null) return null;

                return manager.getDaoManager().getConversations(userId);
            }

            @Override
            protected void onPostExecute(List<Conversation> conversations) {
                if (conversations == null) {
                    ToastUtil.showToast(context, "load data fail!");
                    return;
                }

                // setItems replaces the adapter's whole list, so each reload reflects the latest
                // query in full.
                if (listAdapter != null) {
                    listAdapter.setItems(conversations);
                }
            }
        }.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), messageManager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data from the member picker is handled here.
        if (requestCode == CODE_REQUEST_NEW_CONVERSATION && resultCode == RESULT_OK && data != null) {
            long[] selectOriIds = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
            // Maps each selected account id to its member id; the single-chat path takes the peer
            // id from this map.
            HashMap<Long, Long> origanAccIdMembeId = (HashMap<Long, Long>) data.getSerializableExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_MEMBER_MAP);
            List<Long> selectAccIds = new ArrayList<>();
            //过滤自己
            int mySelfAccId = DataModel.getInstance().getUserBean() != null ? DataModel.getInstance().getUserBean().getUserId() : 0;
            for (long i : selectOriIds
                    ) {
                if (mySelfAccId != i) {
                    selectAccIds.add(i);
                }
            }
            if (selectAccIds.size() == 0) {
                ToastUtil.showToast(context, "不能向自己发消息");
                return;
            }
            getMultiConversation(selectAccIds, origanAccIdMembeId);
        }
        // super is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One remaining account gives a single chat, and two or more give a group chat. Every success
     * path reloads the list and then opens the confirm dialog for the resulting conversation.
     */
    private void getMultiConversation(List<Long> accIds, HashMap<Long, Long> origanAccIdMembeId) {
        if (accIds.size() == 1) {//单聊处理
            // The peer id is the member id mapped from the account id, not the account id itself.
            long peerId = origanAccIdMembeId.get(accIds.get(0));
            // An existing local conversation with this peer is reused, so picking the same person
            // again creates no new conversation on the server.
            Conversation single = messageManager.getDaoManager().getConversation(0, peerId);
            if (single != null) {
                initData();
                doShare(single);
            } else {
                // Only when no local conversation exists is one created, from the account id and
                // peer member id; failures show a toast and nothing is shared.
                messageManager.createSingleConversation(accIds.get(0), peerId, new ICallBack<Conversation>() {
                    @Override
                    public void onSuccess(String msg, Conversation data) {
                        initData();
                        doShare(data);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        ToastUtil.showToast(context, "创建会话失败：" + msg);
                    }

                    @Override
                    public void onError(Throwable error) {
                        ToastUtil.showToast(context, "创建会话失败!");

                    }
                });
            }
        } else {//群聊处理
            // A group conversation is created from all remaining account ids; doShare then asks
            // before sending to it.
            messageManager.createMultiConversation(accIds, new ICallBack<Conversation>() {
                @Override
                public void onSuccess(String msg, Conversation data) {
                    //会刷新列表
                    initData();
                    doShare(data);
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.showToast(context, "创建会话失败：" + msg);

                }

                @Override
                public void onError(Throwable error) {
                    ToastUtil.showToast(context, "创建会话失败!");

                }
            });
        }
    }
}
