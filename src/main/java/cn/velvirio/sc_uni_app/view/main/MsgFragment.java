/*
 * Shows the signed-in user's conversation list and sends taps on to the chat, search, file-manager
 * and new-conversation screens. onViewCreated requests runtime permissions, binds views, takes the
 * message manager from SipManager and registers two broadcast receivers. onStart and each matching
 * broadcast call initData. While the manager is connected, initData queues LoadConversationTask on
 * a single-thread executor, which builds MsgItem rows and then replaces the adapter and the
 * title's unread count. Long-pressing a row writes priority, do-not-disturb, clear or delete
 * changes through the manager's DAO. Members picked in SelectMemberActivity return through
 * onActivityResult, which opens an existing one-to-one conversation or creates one before opening
 * the chat room.
 */
package cn.velvirio.sc_uni_app.view.main;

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
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.view.msg.MentionManager;
import cn.velvirio.sc_uni_app.view.msg.MessageFileManagerActivity;
import cn.velvirio.sc_uni_app.view.msg.MessageSearchActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.ItemClickPopupWindow;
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

public class MsgFragment extends BaseFragment {
    /**
     * The canonical class name doubles as the prefix of ACTION_LOAD_USER_DATA_SUCCESS, so that
     * action string is tied to this class.
     */
    private static final String TAG = MsgFragment.class.getCanonicalName();
    public static final String ACTION_LOAD_USER_DATA_SUCCESS = TAG + ".ACTION_LOAD_USER_DATA_SUCCESS";
    /**
     * Request code that onActivityResult matches to recognise the member picker's result.
     */
    public static final int CODE_REQUEST_SELECT_MEMBER = 100;
    /**
     * Passed to SelectMemberActivity as the most members a new conversation may be started with.
     */
    public static final int MESSAGE_LIMIT_COUNT = 128;
    /**
     * Static and single-threaded, so every load task from any instance runs one after another in
     * the order queued. Tasks never overlap, and whichever finishes last sets the adapter.
     */
    private static final ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Holds the rows of the latest non-empty load; onPostExecute clears and refills it.
     */
    private List<MsgItem> msgItems = new ArrayList<MsgItem>();
    /**
     * Stays null until the first load that reaches adapter creation, then is replaced by a new
     * adapter on each such load.
     */
    protected MsgListAdapter listAdapter;
    TextView errorInfo;
    LinearLayout noMsgList;
    ListView listView;
    RelativeLayout topView;
    TextView titleLabel;
    protected View searchBtnView;
    protected LinearLayout searchLayout;
    protected ClearEditText searchEdit;
    protected TextView cancelView;
    protected View createButton;
    protected View imgBtnFile;//文件管理
    /**
     * Created on the first long press and reused for later ones.
     */
    private ItemClickPopupWindow itemPopupWindow;
    /**
     * The three flags start true and change only in the permission callback. The storage flag is
     * only ever set to false, so once storage is denied it stays false for this fragment instance.
     */
    private boolean isPermission_CAMERA = true;
    private boolean isPermission_RECORD_AUDIO = true;
    private boolean isPermission_STORAGE = true;
    /**
     * Attaches an empty arguments bundle, so getArguments() is non-null even though nothing is
     * read from it here.
     */
    public static MsgFragment newInstance() {
        MsgFragment fragment = new MsgFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before any listener is wired in onViewCreated, because those calls dereference
     * these fields.
     */
    private void initBindView() {
        topView = (RelativeLayout) rootView.findViewById(R.id.top_view);
        titleLabel = (TextView) rootView.findViewById(R.id.title);
        createButton = rootView.findViewById(R.id.img_btn_create);
        imgBtnFile = rootView.findViewById(R.id.img_btn_file);
        errorInfo = (TextView) rootView.findViewById(R.id.error_info);
        noMsgList = (LinearLayout) rootView.findViewById(R.id.noMsgList);
        searchBtnView = rootView.findViewById(R.id.rl_search_btn);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_search);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.search_edit);
        cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        listView = (ListView) rootView.findViewById(R.id.listView);
    }

    /**
     * requestEach emits one Permission per requested name, and each is handled on its own in
     * accept. Camera and audio results are stored directly. Storage is recorded as denied if
     * either read or write is refused.
     */
    private void checkPermission()
    {
        //判断权限
        RxPermissions rxPermission = new RxPermissions(getActivity());
// 设置调试模式，控制台输出日志
        rxPermission.setLogging(true);
        rxPermission
                .requestEach(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA
                )
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        // The granted and rationale branches only log; the flags are set by the
                        // name checks below.
                        if (permission.granted) {
                            // 用户已经同意该权限
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                            Log.d(TAG, "permissionName=" + permission.name + ", .granted=" + permission.granted);
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            Log.d(TAG, "permissionName=" + permission.name + ", .granted=" + permission.granted);
                        }

                        if(permission.name.equalsIgnoreCase(Manifest.permission.CAMERA))
                        {
                            isPermission_CAMERA = permission.granted;
                        }

                        if(permission.name.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
                        {
                            isPermission_RECORD_AUDIO = permission.granted;
                        }

                        // Read and write both map to the one storage flag. A grant never sets it
                        // back to true, so a grant of one cannot hide a denial of the other.
                        if(permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                permission.name.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
                                )
                        {
                            if(permission.granted == false)
                            {
                                isPermission_STORAGE = false;
                            }
                        }
                    }
                });
    }


    private MessageManager messageManager;
    /**
     * Views are bound and the manager is fetched before the listeners and receivers are set up.
     * Receivers can call initData, and that returns early while messageManager is null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkPermission();
        initBindView();
        messageManager = SipManager.getInstance().getMessageManager();
        listView.setEmptyView(noMsgList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is taken as its MsgItem. Unlike the long-press handler, this
                // cast is done without a type check.
                Object object = view.getTag();
                onListItemClicked(position, (MsgItem) object);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = view.getTag();
                // Returning true consumes the long press. Returning false, when the tag is not a
                // MsgItem, lets normal handling go on.
                if (object != null && object instanceof MsgItem) {
                    onListItemLongClicked(view, position, (MsgItem) object);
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


        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateMessageClicked();
            }
        });

        imgBtnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFileManagerClicked();
            }
        });


        errorInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error banner opens the system settings screen so the user can restore a
                // network connection.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);//跳转到系统设置界面
                startActivity(intent);

            }
        });
        initReceiver();
    }

    /**
     * Receivers are unregistered first so no more broadcasts arrive. Clearing the manager then
     * makes any later initData call return without loading.
     */
    @Override
    public void onDestroyView() {
        destroyReceiver();
        messageManager = null;
        super.onDestroyView();
    }

    /**
     * Reloads the list each time the fragment becomes visible, not only when the view is first
     * created.
     */
    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    /**
     * A storage denial blocks opening the chat. A missing audio or camera permission only shows a
     * toast, so both toasts may appear, and the chat still opens.
     */
    private void onListItemClicked(final int position, final MsgItem msgItem)
    {
        if(isPermission_STORAGE == false)
        {
            ToastUtil.showToast(mContext,"没有读写存储权限，请设置对应权限");
            return;
        }


        if(isPermission_RECORD_AUDIO == false)
        {
            ToastUtil.showToast(mContext,"没有录音权限，请设置授权录音权限");
        }

        if(isPermission_CAMERA == false)
        {
            ToastUtil.showToast(mContext,"没有相机权限，请设置授权相机权限");
        }

        ChatRoomActivity.show(getActivity(), msgItem);
    }

    /**
     * Menu labels come from the current state: the priority label depends on msgItem.priority
     * being 0, and the do-not-disturb label on the stored conversation state. The switch below
     * reads positions 0 to 3 in the order the labels are added, so reorder both together.
     */
    private void onListItemLongClicked(View view, int position, MsgItem msgItem) {
        if (itemPopupWindow == null) {
            itemPopupWindow = new ItemClickPopupWindow(mContext);
        }
        // 优先级 免打扰 清空 删除
        final Conversation conversation = messageManager.getDaoManager().getConversation(Long.valueOf(msgItem.convrId));
        if (conversation == null) {
            return;
        }
        final MsgItem finalMsgItem = msgItem;
        List<Integer> listItems = new ArrayList<>(4);
        listItems.add(msgItem.priority == 0 ? R.string.message_info_priority : R.string.message_info_priority_cancel);
        listItems.add(conversation.getState().getDoNotDisturb() ? R.string.message_info_do_not_disturb_cancel : R.string.message_info_do_not_disturb);
        listItems.add(R.string.message_info_clean_message);
        listItems.add(R.string.message_info_delete_conversation);
        itemPopupWindow.setItems(listItems);
        itemPopupWindow.setOnItemClickListener(new ItemClickPopupWindow.OnItemClickListener() {
            @Override
            public void onClick(View itemView, int itemIndex, String tag) {
                switch (itemIndex) {
                    case 0://优先级
                        // Toggles priority from the row's value: priority 0 passes true, and any
                        // other value passes false.
                        messageManager.getDaoManager().updateConversationPriority(conversation.getId(), finalMsgItem.priority == 0);
                        break;
                    case 1://免打扰
                        // Uses the conversation loaded when the popup was built, so the toggle
                        // flips the state as it was at that moment.
                        messageManager.getDaoManager().updateConversationDoNotDisturb(conversation.getId(), !conversation.getState().getDoNotDisturb());
                        break;
                    case 2://清空消息
                        //清除数据库
                        messageManager.getDaoManager().cleanConversationMsg(conversation.getId().longValue());
                        messageManager.deleteConversationMessage(conversation.getId(), null);
                        break;
                    case 3://删除会话
                        // Removes the conversation record, then its messages, again without
                        // waiting for a callback.
                        messageManager.getDaoManager().deleteConversation(conversation.getId());
                        messageManager.deleteConversationMessage(conversation.getId(), null);
                        break;
                    default:
                        break;
                }
            }
        });
        itemPopupWindow.show(view);
    }

    /**
     * Starting a conversation needs sipContext to be non-null and registered; each failed check
     * shows a different toast.
     */
    private void onCreateMessageClicked() {
        if (sipContext == null) {
            ToastUtil.showToast(mContext, "sip服务没有连接");
            return;
        }
        if (!sipContext.isRegistered()) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
            return;
        }
        Log.i(TAG, "onCreateMessageClicked()");
        Intent intent = new Intent(getActivity(), SelectMemberActivity.class);
        intent.putExtra(SelectMemberActivity.EXTRA_TITLE_NAME, "选择人员创建会话");
        intent.putExtra(SelectMemberActivity.EXTRA_GET_ACC_ID, true);
        intent.putExtra(SelectMemberActivity.EXTRA_LIMIT_COUNT, MESSAGE_LIMIT_COUNT);
        // The picker's result comes back to onActivityResult under CODE_REQUEST_SELECT_MEMBER.
        startActivityForResult(intent, CODE_REQUEST_SELECT_MEMBER);
    }

    private void onFileManagerClicked()
    {
        Log.i(TAG, "onFileManagerClicked()");
        startActivity(new Intent(getActivity(), MessageFileManagerActivity.class));
    }

    @Override
    protected void initView() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_msg;
    }

    private BroadcastReceiver dataChangeReceiver;

    /**
     * Registers two receivers on mContext. One reloads the list on message and conversation
     * events; the other shows or hides the error banner on connectivity changes. destroyReceiver
     * must unregister both.
     */
    private void initReceiver() {
        dataChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                String action = intent.getAction();
                // These actions repeat the filter below, so any action added to the filter must
                // also be added here or it will not trigger a reload.
                if ("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED".equals(action) ||
                        "cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE".equals(action) ||
                        "cn.jaldevel.message.MessageEventArgs.ACTION_SENT".equals(action) ||
                        ACTION_LOAD_USER_DATA_SUCCESS.equals(action) ||
                        ConversationEventArgs.ACTION_CONVERSATION_CHANGE.equals(action) ||
                        ConversationEventArgs.ACTION_CONVERSATION_CLEAN.equals(action) ||
                        ConversationEventArgs.ACTION_CONVERSATION_DELETE.equals(action) ||
                        "cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE".equals(action)) {
                    initData();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_SENT");
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        intentFilter.addAction(ACTION_LOAD_USER_DATA_SUCCESS);
        intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
        intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
        intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);
        intentFilter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE");
        mContext.registerReceiver(dataChangeReceiver, intentFilter);

        networkingChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                String action = intent.getAction();
                // Stops any animation running on the banner before its visibility is changed.
                MsgFragment.this.errorInfo.clearAnimation();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    // A null active network means no connection, so the banner is shown. A
                    // CONNECTED network hides it.
                    if (info != null) { // connect Networking
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            errorInfo.setVisibility(View.GONE);
                        }
                        if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                            if(mContext == null)
                            {
                                return;
                            }
                            errorInfo.setVisibility(View.GONE);
                        }
                    } else {    //没有网络跳转的设置界面即可
                        if(mContext == null)
                        {
                            return;
                        }
                        errorInfo.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        IntentFilter intentFilter1 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(networkingChangeReceiver, intentFilter1);
    }


    private BroadcastReceiver networkingChangeReceiver;

    /**
     * The null checks let this run even if initReceiver never did. The fields are cleared
     * afterwards so a second call does nothing.
     */
    private void destroyReceiver() {
        if (dataChangeReceiver != null) {
            mContext.unregisterReceiver(dataChangeReceiver);
        }
        dataChangeReceiver = null;
        if (networkingChangeReceiver != null) {
            mContext.unregisterReceiver(networkingChangeReceiver);
        }
        networkingChangeReceiver = null;
    }

    /**
     * Skips loading when the manager is null (before onViewCreated or after onDestroyView) or
     * disconnected. Otherwise each call queues a new task, so a burst of broadcasts queues one
     * load per broadcast.
     */
    private void initData() {
        if (messageManager == null || !messageManager.isConnect()) {
            return;
        }
        LoadConversationTask messageTask = new LoadConversationTask(messageManager);
        messageTask.executeOnExecutor(SINGLE_TASK_EXECUTOR);
    }

    /**
     * Protected so a subclass can supply its own adapter over the same rows.
     */
    protected MsgListAdapter createListAdapter(List<MsgItem> data) {
        return new MsgListAdapter(getActivity(), data);
    }

    /**
     * A non-static inner class because onPostExecute writes the fragment's list, adapter and
     * title.
     */
    private class LoadConversationTask extends AsyncTask<Void, Void, List<MsgItem>> {
        /**
         * The manager is captured when the task is created, so the background work does not read
         * the fragment field that onDestroyView sets to null.
         */
        private MessageManager manager;

        LoadConversationTask(MessageManager manager) {
            this.manager = manager;
        }

        @Override
        protected List<MsgItem> doInBackground(Void... params) {
            // Checked again on the worker thread because the connection may drop between queuing
            // and running. The empty list then takes the empty-result path in onPostExecute.
            if (!manager.isConnect()) {
                return new ArrayList<>();
            }
            List<Conversation> messages = null;
            // userId is null when no user bean is loaded, and is passed to getConversations as is.
            Long userId = DataModel.getInstance().getUserBean() != null ? Long.valueOf(DataModel.getInstance().getUserBean().getUserId()) : null;
            messages = manager.getDaoManager().getConversations(userId);
            List<MsgItem> items = new ArrayList<MsgItem>();
            for (Conversation data : messages) {
                // Each conversation costs three DAO reads: its last message, its unread count and
                // its state record.
                MessageInfo msgInfo = manager.getDaoManager().getLastMessage(data.getId());
                int unreadCount = manager.getDaoManager().getUnreadCountByConvrId(data.getId());
                ConversationState conversationState = manager.getDaoManager().getConversationStateById(data.getId());
                MsgItem item;
                String content = "";
                boolean isMentioned = false;
                // A conversation with no messages gets empty preview text and a null time.
                if (msgInfo == null) {
                    item = new MsgItem(data.getName(), content, null);
                } else {
                    // Builds the preview: video, image and voice become bracketed labels, and a
                    // file adds its name, or nothing if the file is null. Text has mention markup
                    // converted for display and sets the mention flag; other types keep the raw
                    // message.
                    content = msgInfo.getMessage();
                    if (msgInfo.getType() == MessageType.TYPE_VIDEO) {
                        content = "[视频]";
                    } else if (msgInfo.getType() == MessageType.TYPE_IMAGE) {
                        content = "[图片]";
                    } else if (msgInfo.getType() == MessageType.TYPE_VOICE) {
                        content = "[音频]";
                    } else if (msgInfo.getType() == MessageType.TYPE_OTHER_FILE) {
                        content = "[文件]" + (msgInfo.getFile() == null ? "" : msgInfo.getFile().getFileName());
                    }else if (msgInfo.getType() == MessageType.TYPE_TEXT) {
                        isMentioned = MentionManager.isMentioned(msgInfo.getConversationId());
                        String displayTxt = MentionUtils.mention2Show(content).toString();
                        content = displayTxt;
                    }
                    // The row time comes from the conversation's send time, not the last
                    // message's.
                    item = new MsgItem(data.getName(), content,
                            MessageManager.parserTimeStr2Date(data.getSendTime()));
                    // Only the user's own messages that have not been sent successfully carry
                    // their send state; all others keep the item's default.
                    if (msgInfo.getIsSend() && msgInfo.getSendState() != SendState.STATE_SEND_SUCCESS) {
                        item.sendState = msgInfo.getSendState();
                    }
                }
                item.isMentioned = isMentioned;
                item.convrId = data.getId();
                item.unreadCount = unreadCount;
                // Priority is read from the conversation's own state, while do-not-disturb comes
                // from the separately loaded state record and keeps its default when that record
                // is null.
                item.priority = data.getState().getPriority();
                item.isGroup = data.isGroupChat();
                item.isDispGroup = data.isDispGroupChat();
                if (conversationState != null) {
                    item.doNotDisturb = conversationState.getDoNotDisturb();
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
            // An empty result with an existing adapter clears the adapter's rows and returns,
            // leaving the title and msgItems as they were. With no adapter yet, it falls through
            // and builds one over the empty list.
            if (result.size() == 0 && listAdapter != null) {
                // 改变列表重新加载
                listAdapter.setMsgItems(null);
                return;
            }
            // unReadCount counts conversations with unread messages, while unReadNumber sums the
            // messages. For example, rows with 3 and 5 unread give 2 and 8, and the title reads
            // "消息(2)".
            int unReadCount = 0;
            int unReadNumber = 0;
            for (MsgItem item : result) {
                if (item.unreadCount > 0) {
                    unReadCount++;
                    unReadNumber += item.unreadCount;
                }
            }
            msgItems.clear();
            msgItems.addAll(result);
            // Each load builds a fresh adapter over the result list itself, not over msgItems.
            listAdapter = createListAdapter(result);
            listView.setAdapter(listAdapter);

            if (unReadCount == 0) {
                titleLabel.setText("消息");
            } else {
                titleLabel.setText("消息(" + unReadCount + ")");
            }
        }
    }

    /**
     * 处理选中人员数据，发起会话。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* 选中人员回传 */
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_REQUEST_SELECT_MEMBER && data != null) {
            // accIds are the picked account ids. selectMap maps each account id to the member id
            // used to look up a one-to-one conversation.
            long[] accIds = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
            HashMap<Long, Long> selectMap =
                    (HashMap<Long, Long>) data.getSerializableExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_MEMBER_MAP);

            List<Long> sipUris = new ArrayList<>();
            // currentUserId falls back to 0 with no user bean and is widened to long for each
            // comparison. For example, picking [7, 12] while signed in as 7 leaves [12].
            int currentUserId = DataModel.getInstance().getUserBean() != null ? DataModel.getInstance().getUserBean().getUserId() : 0;
            for (long accId : accIds) {
                if (currentUserId != accId) {
                    sipUris.add(accId);
                }
            }

            // An empty list here means only the user's own id was picked.
            if (sipUris.size() == 0) {
                ToastUtil.showToast(mContext,"不能向自己发消息");
                return;
            }

            if (messageManager != null && messageManager.isConnect()) {
                getMultiConversation(sipUris, selectMap);
            } else {
                ToastUtil.showToast(mContext,"消息服务未启动");
            }
        }
        // super is called for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With exactly one recipient, an existing conversation for that member is opened, or a new one
     * is created. With two or more recipients, a multi conversation is always created.
     */
    private void getMultiConversation(List<Long> sipUris, HashMap<Long, Long> selectMap) {
        /* 获取会话标识 并跳转到聊天界面 */
        if (sipUris.size() == 1) {
            long accId = sipUris.get(0);
            // The Long from selectMap is unboxed, so the picked id must be present as a key.
            long memberId = selectMap.get(sipUris.get(0));
            Conversation conversation = messageManager.getDaoManager().getConversation(0, memberId);
            if (conversation == null) {
                // On success it opens the chat and reloads the list so the new conversation
                // appears. A failure or error only shows a toast.
                messageManager.createSingleConversation(sipUris.get(0),memberId, new ICallBack<Conversation>() {
                    @Override
                    public void onSuccess(String message, Conversation result) {
                        MsgItem msgItem = new MsgItem();
                        msgItem.convrId = result.getId();
                        msgItem.name = result.getName();
                        ChatRoomActivity.show(getActivity(), msgItem);
                        initData();
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {
                        ToastUtil.showToast(mContext,"创建会话失败："+errorMsg);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.showToast(mContext,"创建会话失败!");
                    }
                });
            } else {
                // An existing conversation is opened directly, without reloading the list.
                MsgItem msgItem = new MsgItem();
                msgItem.convrId = conversation.getId();
                msgItem.name = conversation.getName();
                ChatRoomActivity.show(getActivity(), msgItem);
            }
        } else {
            // A multi-recipient conversation is always created anew, then handled like the
            // one-to-one creation path.
            messageManager.createMultiConversation(sipUris, new ICallBack<Conversation>() {
                @Override
                public void onSuccess(String message, Conversation result) {
                    MsgItem msgItem = new MsgItem();
                    msgItem.convrId = result.getId();
                    msgItem.name = result.getName();
                    ChatRoomActivity.show(getActivity(), msgItem);
                    initData();
                }

                @Override
                public void onFail(int errCode, String errorMsg) {
                    ToastUtil.showToast(mContext,"创建会话失败："+errorMsg);
                }

                @Override
                public void onError(Throwable e) {
                    ToastUtil.showToast(mContext,"创建会话失败!");
                }
            });
        }
    }
}
