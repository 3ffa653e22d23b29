/*
 * Shows the user's conversation list for the messaging service and lets the user open, pin, mute,
 * clear or delete conversations, or start new ones. onViewCreated binds the views, takes the
 * MessageManager from SipManager and registers two broadcast receivers. onStart and any matching
 * message or conversation broadcast call initData, which runs LoadConversationTask on one shared
 * background thread. That task reads the conversations from the manager's DAO and turns each into
 * a MsgItem with a preview text, unread count, pin and mute flags, and onPostExecute puts a fresh
 * adapter on the list. onDestroyView unregisters the receivers and clears messageManager, so any
 * later initData call does nothing.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.view.main.MsgListAdapter;
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.view.msg.MentionManager;
import cn.velvirio.sc_uni_app.view.msg.MessageFileManagerActivity;
import cn.velvirio.sc_uni_app.view.msg.MessageSearchActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.ItemClickPopupWindow;
import cn.velvirio.sc_uni_app.widget.ItemCreatePopupWindow;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConversationState;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.SendState;
import velvirio.cn.message.utils.MentionUtils;

public class SZMsgFragment extends BaseFragment {
    private static final String TAG = SZMsgFragment.class.getCanonicalName();
    /**
     * Built from the canonical class name so the action string is specific to this class; it is in
     * the data receiver's filter, so sending it causes a full reload.
     */
    public static final String ACTION_LOAD_USER_DATA_SUCCESS = TAG + ".ACTION_LOAD_USER_DATA_SUCCESS";

    // 群组时最大选择成员个数
    public static final int MESSAGE_LIMIT_COUNT = 128;

    /**
     * Request code used when the group-chat entry of the create menu starts SelectMemberActivity;
     * onActivityResult handles only results carrying this code.
     */
    public static final int CODE_REQUEST_SELECT_MEMBER = 100;

    /**
     * Network banner: the connectivity receiver shows it when there is no active network and hides
     * it once connected, and clicking it opens the system settings screen.
     */
    TextView errorInfo;
    RelativeLayout topView;
    LinearLayout noMsgList;   // 空白消息列表
    protected View imgBtnFile;

    protected LinearLayout searchLayout;
    protected ClearEditText searchEdit;
    protected TextView cancelView;
    protected View searchBtnView;
    ListView listView;

    // 接收到系统的新消息、消息已读状态变更等数据改变的广播接收器
    private BroadcastReceiver dataChangeReceiver;
    private BroadcastReceiver networkingChangeReceiver;

    /**
     * Replaced as a whole after each non-empty load; the adapter is built from the loaded list
     * itself, not from this field.
     */
    private List<MsgItem> msgItems = new ArrayList<MsgItem>();
    /**
     * Rebuilt on each non-empty load and stays null until the first one, so before that the list
     * shows its empty view.
     */
    protected MsgListAdapter listAdapter;
    private MessageManager messageManager;
    private ItemClickPopupWindow itemPopupWindow;
    private ItemCreatePopupWindow createPopupWindow;

    // 加载会话的单例异步线程
    private static final ExecutorService SINGLE_TASK_EXECUTOR = Executors
            .newSingleThreadExecutor();

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments in this class.
     */
    public static SZMsgFragment newInstance() {

        Bundle args = new Bundle();

        SZMsgFragment fragment = new SZMsgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initBindView() {
        topView = (RelativeLayout) rootView.findViewById(R.id.top_view);
        imgBtnFile = rootView.findViewById(R.id.img_btn_file);
        errorInfo = (TextView) rootView.findViewById(R.id.error_info);
        noMsgList = (LinearLayout) rootView.findViewById(R.id.noMsgList);

        // 搜索框
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_search);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.search_edit);
        cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        searchBtnView = rootView.findViewById(R.id.rl_search_btn);
        listView = (ListView) rootView.findViewById(R.id.listView);
    }

    /**
     * The three flags start as true and change only when checkPermission's callbacks arrive, so a
     * click made before the results come back is not blocked.
     */
    private boolean isPermission_CAMERA = true;
    private boolean isPermission_RECORD_AUDIO = true;
    private boolean isPermission_STORAGE = true;
    /**
     * 检查权限
     * permissionName 权限名称
     * granted        是否允许权限
     */
    private void checkPermission() {
        // requestEach emits one Permission result for each requested name, and each emission runs
        // the consumer once.
        RxPermissions permissions = new RxPermissions(getActivity());
        permissions.setLogging(true);
        permissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (!permission.granted) {
                            Log.d(TAG, "permissionName=" + permission.name + ", .granted=" + permission.granted);
                        }

                        // The camera and audio flags follow the most recent result for their own
                        // permission.
                        if (permission.name.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                            isPermission_CAMERA = permission.granted;
                        }
                        if (permission.name.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                            isPermission_RECORD_AUDIO = permission.granted;
                        }

                        // Either storage permission being denied clears the flag, and nothing in
                        // this class sets it back to true, so one denied read or write permission
                        // keeps chat rooms blocked for the life of the fragment.
                        if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                permission.name.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            if (!permission.granted) {
                                isPermission_STORAGE = false;
                            }
                        }

                    }
                });
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only starts the request; the results arrive asynchronously, after the rest of this
        // method has run.
        checkPermission();

        initBindView();
        // Must be set before initReceiver, because the receivers call initData, which does nothing
        // while messageManager is null.
        messageManager = SipManager.getInstance().getMessageManager();
        // The ListView shows noMsgList while the adapter is null or empty.
        listView.setEmptyView(noMsgList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag holds the MsgItem that is passed to the chat room.
                MsgItem item = (MsgItem) view.getTag();
                onListItemClicked(position, item);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = view.getTag();
                // Returns true only when a MsgItem was found and the menu was shown; otherwise the
                // long click is not consumed.
                if (obj != null && obj instanceof MsgItem) {
                    onListItemLongClicked(view, position, (MsgItem) obj);
                    return true;
                }

                return false;
            }
        });

        searchBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MessageSearchActivity.class));
            }
        });

        errorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        initReceiver();
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onDestroyView() {
        // Receivers are unregistered first; clearing messageManager afterwards makes any pending
        // initData call return without queuing a load.
        destroyReceiver();
        messageManager = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts, so changes made while it was hidden show up.
        initData();
    }

    private void onListItemClicked(int position, MsgItem item) {
        // Missing storage permission stops the chat room from opening, while missing audio or
        // camera permission only shows a warning and the chat room still opens.
        if (!isPermission_STORAGE) {
            ToastUtil.showToast(mContext, "没有读写存储权限，请设置对应权限");
            return;
        }
        if (!isPermission_RECORD_AUDIO) {
            ToastUtil.showToast(mContext, "没有录音权限，请设置授权录音权限");
        }
        if (!isPermission_CAMERA) {
            ToastUtil.showToast(mContext, "没有相机权限，请设置授权相机权限");
        }
        ChatRoomActivity.show(getActivity(), item);
    }

    private void onListItemLongClicked(View view, int position, final MsgItem item) {
        if (itemPopupWindow == null) {
            itemPopupWindow = new ItemClickPopupWindow(mContext);
        }

        // The conversation is looked up fresh from the DAO by convrId; if it no longer exists, no
        // menu is shown.
        final Conversation conversation = messageManager.getDaoManager().getConversation(Long.valueOf(item.convrId));
        if (conversation == null) {
            return;
        }
        List<Integer> list = new ArrayList<>(4);
        // Menu positions are fixed: 0 pin, 1 mute, 2 clear history, 3 delete, and the first two
        // labels switch with the current state. For example, with item.priority equal to 0 the pin
        // label is shown, and choosing it calls updateConversationPriority(id, true).
        list.add(item.priority == 0 ? R.string.message_info_priority  : R.string.message_info_priority_cancel);
        list.add(conversation.getState().getDoNotDisturb() ? R.string.message_info_do_not_disturb_cancel : R.string.message_info_do_not_disturb);
        list.add(R.string.message_info_clean_message);
        list.add(R.string.message_info_delete_conversation);
        itemPopupWindow.setItems(list);
        itemPopupWindow.setOnItemClickListener(new ItemClickPopupWindow.OnItemClickListener() {
            @Override
            public void onClick(View anchor, int which, String text) {
                // 0:消息置顶 1:消息免打扰 2:清除聊天记录 3:删除会话
                switch (which) {
                    case 0:
                        // Passes true when the item is currently unpinned (priority 0) and false
                        // otherwise, which toggles the pin.
                        messageManager.getDaoManager().updateConversationPriority(conversation.getId(), (item.priority == 0));
                        break;
                    case 1:
                        // Writes the opposite of the DND value in the conversation object loaded
                        // when the menu was built.
                        messageManager.getDaoManager().updateConversationDoNotDisturb(conversation.getId(), !conversation.getState().getDoNotDisturb());
                        break;
                    case 2:
                        // Clears the local messages first, then asks the manager to delete the
                        // conversation's messages, with no callback to report the result.
                        messageManager.getDaoManager().cleanConversationMsg(conversation.getId());
                        messageManager.deleteConversationMessage(conversation.getId(), null);
                        break;
                    case 3:
                        // Removes the local conversation, then asks the manager to delete its
                        // messages, again with no callback.
                        messageManager.getDaoManager().deleteConversation(conversation.getId());
                        messageManager.deleteConversationMessage(conversation.getId(), null);
                        break;
                }
            }
        });

        itemPopupWindow.show(view);
    }

    /**
     * 跳转到文件管理界面
     */
    private void onFileManagerClicked() {
        Log.i(TAG, "onFileManagerClicked()");
        startActivity(new Intent(getActivity(), MessageFileManagerActivity.class));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.sz_fragment_msg;
    }

    private void initReceiver() {
        dataChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that are null or have no action are ignored.
                if (intent == null || TextUtils.isEmpty(intent.getAction()))
                    return;
                String action = intent.getAction();

                // Checks the same set of actions that the filter below registers; any match
                // triggers a full reload, not an update of a single item.
                if ("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED".equals(action)
                        || "cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE".equals(action)
                        || "cn.jaldevel.message.MessageEventArgs.ACTION_SENT".equals(action)
                        || ACTION_LOAD_USER_DATA_SUCCESS.equals(action)
                        || ConversationEventArgs.ACTION_CONVERSATION_CHANGE.equals(action)
                        || ConversationEventArgs.ACTION_CONVERSATION_CLEAN.equals(action)
                        || ConversationEventArgs.ACTION_CONVERSATION_DELETE.equals(action)
                        || "cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE".equals(action)) {
                    initData();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_SENT");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        filter.addAction(ACTION_LOAD_USER_DATA_SUCCESS);
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE");
        // Registered on mContext, so destroyReceiver must unregister it there, with the same
        // Context, when the view is destroyed.
        mContext.registerReceiver(dataChangeReceiver, filter);

        networkingChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || TextUtils.isEmpty(intent.getAction()))
                    return;
                String action = intent.getAction();
                errorInfo.clearAnimation();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); //获取活动网络连接信息
                    // A null active network means no connection and shows the banner; other states
                    // such as CONNECTING leave the banner as it is.
                    if (activeNetwork != null) {
                        if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                            errorInfo.setVisibility(View.GONE);
                        }
                        if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                            if (mContext != null) {
                                errorInfo.setVisibility(View.VISIBLE);
                            }
                        }

                    } else { // not connected to the internet
                        if (mContext != null)
                            errorInfo.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        IntentFilter networkingFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(networkingChangeReceiver, networkingFilter);
    }

    /**
     * Clears both fields after unregistering, so calling this a second time skips the unregister
     * calls.
     */
    private void destroyReceiver() {
        if(dataChangeReceiver != null) {
            mContext.unregisterReceiver(dataChangeReceiver);
        }
        dataChangeReceiver = null;

        if(networkingChangeReceiver != null)
            mContext.unregisterReceiver(networkingChangeReceiver);
        networkingChangeReceiver = null;
    }

    /**
     * Queues a load only while the manager exists and reports itself connected; otherwise the list
     * keeps whatever it last showed.
     */
    private void initData() {
        if (messageManager != null && messageManager.isConnect()) {
            new LoadConversationTask(messageManager).executeOnExecutor(SINGLE_TASK_EXECUTOR);
        }else {
            return;
        }
    }

    /**
     * A non-static inner class, so onPostExecute can update this fragment's list, adapter and item
     * fields on the main thread.
     */
    private class LoadConversationTask extends
            AsyncTask<Void, Void, List<MsgItem>> {

        private MessageManager manager;

        LoadConversationTask(MessageManager manager) {
            this.manager = manager;
        }

        @Override
        protected List<MsgItem> doInBackground(Void... voids) {
            // The connection is checked again here because it may have dropped while the task
            // waited in the queue; the empty list returned then clears the shown list if an
            // adapter exists.
            if (!manager.isConnect()) {
                return new ArrayList<MsgItem>();
            }

            List<Conversation> conversations;
            // userId is null when no user is loaded, and that null is passed straight to
            // getConversations.
            Long userId = DataModel.getInstance().getUserBean() != null ? Long.valueOf(DataModel.getInstance().getUserBean().getUserId()) : null;

            conversations = manager.getDaoManager().getConversations(userId);
            List<MsgItem> items = new ArrayList<>();
            // For each conversation this makes three separate DAO reads: the last message, the
            // unread count and the stored state.
            for (Conversation c : conversations) {
                MessageInfo msg = manager.getDaoManager().getLastMessage(c.getId());
                int count = manager.getDaoManager().getUnreadCountByConvrId(c.getId());
                ConversationState state = manager.getDaoManager().getConversationStateById(c.getId());
                MsgItem item = null;
                boolean isMentioned = false;
                // A conversation with no messages gets an empty preview and a null time.
                if (msg == null) {
                    item = new MsgItem(c.getName(), "", null);
                } else {
                    String content = msg.getMessage();
                    // Video, image, voice and file messages are shown as bracketed labels, with
                    // the file name added after the file label when a file is attached; only text
                    // messages are checked for mentions and have their mention markup converted
                    // for display. Other types keep their raw message text.
                    if(msg.getType() == MessageType.TYPE_VIDEO){
                        content = "[视频]";
                        isMentioned = false;
                    }else if(msg.getType() == MessageType.TYPE_IMAGE){
                        content = "[图片]";
                        isMentioned = false;
                    }else if(msg.getType() == MessageType.TYPE_VOICE){
                        content = "[音频]";
                        isMentioned = false;
                    }else if(msg.getType() == MessageType.TYPE_OTHER_FILE){
                        content = "[文件]" + (msg.getFile() == null ? "" : msg.getFile().getFileName());
                        isMentioned = false;
                    }else if(msg.getType() == MessageType.TYPE_TEXT){
                        isMentioned = MentionManager.isMentioned(msg.getConversationId());
                        content = MentionUtils.mention2Show(content).toString();

                    }

                    // The time shown comes from the conversation's send time, not from the last
                    // message.
                    item = new MsgItem(c.getName(), content, MessageManager.parserTimeStr2Date(c.getSendTime()));
                    // Only outgoing messages that did not reach STATE_SEND_SUCCESS carry a send
                    // state, so the list can mark failed or pending sends.
                    if(msg.getIsSend()){
                        if(msg.getSendState() != SendState.STATE_SEND_SUCCESS){
                            item.sendState = msg.getSendState();
                        }
                    }
                }
                item.isMentioned = isMentioned;
                item.convrId = c.getId();
                item.unreadCount = count;
                // Priority comes from the conversation's own state object, while mute below comes
                // from the separately loaded state, which leaves the MsgItem default in place when
                // no state is stored.
                item.priority = c.getState().getPriority();
                item.isGroup = c.isGroupChat();
                item.isDispGroup = c.isDispGroupChat();
                if(state != null){
                    item.doNotDisturb = state.getDoNotDisturb();
                }
                items.add(item);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MsgItem> result) {
            if (result == null) {
                return;
            }

            // An empty result with an existing adapter clears the adapter's items and leaves
            // msgItems unchanged; with no adapter yet, it falls through and builds an adapter over
            // the empty list.
            if (result.size() == 0 && listAdapter != null){
                listAdapter.setMsgItems(null);
                return;
            }

            int totalUnreadCount = 0;
            for (MsgItem r : result) {
                if(r.unreadCount > 0){
                    totalUnreadCount += r.unreadCount;
                }
            }

            msgItems.clear();
            msgItems.addAll(result);

            // A new adapter is created on every load; subclasses can override createListAdapter to
            // supply their own adapter.
            listAdapter = createListAdapter(result);
            listView.setAdapter(listAdapter);
        }
    }

    protected MsgListAdapter createListAdapter(List<MsgItem> result) {
        return new MsgListAdapter(getActivity(), result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for the member-selection request that carry data are handled;
        // super is called in every case.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_REQUEST_SELECT_MEMBER && data != null) {
                long[] selectAccIds = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
                HashMap<Long, Long> selectMap = (HashMap) data.getSerializableExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_MEMBER_MAP);
                List<Long> memberIds = new ArrayList<>();

                // Own id is 0 when no user is loaded. The user's own account is removed from the
                // selection: for example, selected [5, 7] with owner 5 leaves [7], which opens a
                // single chat.
                int ownerAccId = DataModel.getInstance().getUserBean() != null ? DataModel.getInstance().getUserBean().getUserId() : 0;
                for (long accId : selectAccIds) {
                    if (ownerAccId != accId) {
                        memberIds.add(accId);
                    }
                }

                // If every selected id was the user's own, nothing is created and a toast is shown
                // instead.
                if (memberIds.size() == 0) {
                    ToastUtil.showToast(mContext, "不能向自己发消息");
                    return;
                }

                // Creation needs a connected manager; otherwise only a toast is shown.
                if (messageManager != null && messageManager.isConnect()) {
                    getMultiConversation(memberIds, selectMap);
                } else {
                    ToastUtil.showToast(mContext, "消息服务未启动");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getMultiConversation(List<Long> memberIds, HashMap<Long, Long> selectMap) {
        // selectMap maps each selected account id to a member id, and that member id is used to
        // look up an existing one-to-one conversation before a new one is created.
        if (memberIds.size() == 1) {   // 选择一个好友则创建单聊界面
            long accId = memberIds.get(0);
            long memberId = selectMap.get(memberIds.get(0));
            Conversation conversation = messageManager.getDaoManager().getConversation(0, memberId);
            if (conversation != null) {
                MsgItem item = new MsgItem();
                item.convrId = conversation.getId();
                item.name = conversation.getName();
                ChatRoomActivity.show(getActivity(), item);
            } else {
                // On success the new chat is opened and the list is reloaded; failures and errors
                // only show a toast.
                messageManager.createSingleConversation(memberIds.get(0), memberId, new ICallBack<Conversation>() {
                    @Override
                    public void onSuccess(String msg, Conversation conversation) {
                        MsgItem item = new MsgItem();
                        item.convrId = conversation.getId();
                        item.name = conversation.getName();
                        ChatRoomActivity.show(getActivity(), item);
                        initData();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        ToastUtil.showToast(mContext, "创建会话失败：" + msg);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        ToastUtil.showToast(mContext, "创建会话失败!");
                    }
                });

            }
        } else {  // 选择多个好友则创建群聊界面
            // Two or more members always create a new group conversation; no search for an
            // existing group is made first.
            messageManager.createMultiConversation(memberIds, new ICallBack<Conversation>() {
                @Override
                public void onSuccess(String msg, Conversation conversation) {
                    MsgItem item = new MsgItem();
                    item.convrId = conversation.getId();
                    item.name = conversation.getName();
                    ChatRoomActivity.show(getActivity(), item);
                    initData();
                }

                @Override
                public void onFail(int code, String msg) {
                    ToastUtil.showToast(mContext, "创建会话失败：" + msg);
                }

                @Override
                public void onError(Throwable ex) {
                    ToastUtil.showToast(mContext, "创建会话失败!");
                }
            });
        }
    }

    /**
     * 创建消息布局的点击事件
     * @param view 弹出菜单的锚点视图
     */
    public void onCreateMessageClicked(View view) {
        // Both checks must pass before the create menu is shown; sipContext comes from the base
        // fragment.
        if (sipContext == null) {
            ToastUtil.showToast(mContext, "sip服务没有连接");
            return;
        }
        if (!sipContext.isRegistered()) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
            return;
        }

        Log.i(TAG, "onCreateMessageClicked()");
        onCreateBtnClicked(view);
    }

    private void onCreateBtnClicked(View view) {
        if (createPopupWindow == null) {
            createPopupWindow = new ItemCreatePopupWindow(mContext);
        }

        // Menu position 0 starts a meeting and position 1 picks members for a new conversation;
        // the switch below depends on this order.
        List<ItemCreatePopupWindow.CreateBean> list = new ArrayList<>(2);
        list.add(new ItemCreatePopupWindow.CreateBean(R.drawable.icon_create_meet, "发起会议"));
        list.add(new ItemCreatePopupWindow.CreateBean(R.drawable.icon_create_msg, "发起群聊"));
        createPopupWindow.setItems(list);

        createPopupWindow.setOnItemClickListener(new ItemCreatePopupWindow.OnItemClickListener() {
            @Override
            public void onClick(View anchor, int which, String text) {
                switch (which) {
                    case 0:
                        startActivity(SZCreateMeetActivity.class);
                        break;
                    case 1: {
                        Intent intent = new Intent(getActivity(), SelectMemberActivity.class);
                        intent.putExtra(SelectMemberActivity.EXTRA_TITLE_NAME, "选择人员创建会话");
                        // Asks the picker for account ids, capped at MESSAGE_LIMIT_COUNT;
                        // onActivityResult reads them back under the selected-account-id extras.
                        intent.putExtra(SelectMemberActivity.EXTRA_GET_ACC_ID, true);
                        intent.putExtra(SelectMemberActivity.EXTRA_LIMIT_COUNT, MESSAGE_LIMIT_COUNT);
                        startActivityForResult(intent, CODE_REQUEST_SELECT_MEMBER);
                        break;
                    }
                }

            }

        });

        createPopupWindow.show(view);

    }
}
