/*
 * Shows the settings screen for one conversation, whose id arrives as an intent extra: its name,
 * member grid, do-not-disturb, priority and show-member-name switches, and the exit or disband
 * buttons. initView binds the views and wires the switches to the local DAO. It then loads the
 * conversation and either leaves after a short delay or fills the screen through initData and
 * starts listening for conversation broadcasts. initData reloads the member list into the grid
 * adapter and into accountMap, which doAddAccounts uses to skip people already present. Member,
 * name, quit and delete requests go through the message manager, with callbacks that show toasts
 * on failure.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.ContactDetailActivity;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.view.msg.list.MsgInfoAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.widget.EditTextDialog;
import cn.velvirio.sc_uni_app.widget.SettingItemBtn;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConvrAccount;

/**
 * Serves as the grid's item listener for opening, deleting and adding members, and as the confirm
 * listener of the rename dialog.
 */
public class MsgInfoActivity extends BaseActivity implements MsgInfoAdapter.ItemActionListener, DialogInterface.OnClickListener {

    private static final String TAG = MsgInfoActivity.class.getCanonicalName();
    /**
     * The key is prefixed with the canonical class name, so it cannot clash with other activities'
     * extras; callers must put a long conversation id under it.
     */
    public static final String EXTRA_CONVERSATION_ID = TAG + ".extra_conversation_id";
    /**
     * onActivityResult matches this code to recognise the member-picker result.
     */
    private static final int CODE_REQUEST_SELECT_MEMBER = 1;

    protected GridView gridView;
    protected LinearLayout llConversationName;
    protected TextView tvConversationName;
    protected LinearLayout llConversationNotice;
    protected SettingItemBtn sibDoNotDisturb;
    protected SettingItemBtn sibPriority;
    protected SettingItemBtn sibShowName;
    protected Button btnExit;
    protected Button btnDisband;

    private MessageManager messageManager;
    /**
     * Read from the intent, with 0 when the extra is missing; initView treats any value not above
     * 0 as no conversation.
     */
    private long conversationId;
    /**
     * Reloaded by the broadcast receiver; it is null when loading failed, and in that case the
     * screen closes.
     */
    private Conversation conversation;
    private long userId;
    private MsgInfoAdapter gridAdapter;
    /**
     * Members keyed by account id and rebuilt by initData; doAddAccounts checks it so accounts
     * already in the conversation are not added again.
     */
    private Map<Long, ConvrAccount> accountMap = new HashMap<Long, ConvrAccount>();
    /**
     * Created on the first rename request and reused after that.
     */
    private EditTextDialog editTextDialog;
    /**
     * Non-null exactly while registered, so registerReceiver and unregisterReceiver can each be
     * called more than once without harm.
     */
    private BroadcastReceiver receiver;

    @Override
    public int getLayoutId() {
        return R.layout.activity_msg_info;
    }

    /**
     * Looks up each view once; it must run before any listener or initData touches these fields.
     */
    private void initBindView() {
        gridView = (GridView) findViewById(R.id.gridView);
        llConversationName = (LinearLayout) findViewById(R.id.ll_conversation_name);
        tvConversationName = (TextView) findViewById(R.id.tv_conversation_name);
        llConversationNotice = (LinearLayout) findViewById(R.id.ll_conversation_notice);
        sibDoNotDisturb = (SettingItemBtn) findViewById(R.id.sib_do_not_disturb);
        sibPriority = (SettingItemBtn) findViewById(R.id.sib_priority);
        sibShowName = (SettingItemBtn) findViewById(R.id.sib_show_name);
        btnExit = (Button) findViewById(R.id.btn_exit);
        btnDisband = (Button) findViewById(R.id.btn_disband);

    }

    @Override
    public void initView() {
        initBindView();

        userId = DataModel.getUserId();
        messageManager = SipManager.getInstance().getMessageManager();

        sibDoNotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch writes straight to the local DAO; when the update returns false the
                // switch is set back to its previous state, so the screen matches what is stored.
                if (!messageManager.getDaoManager().updateConversationDoNotDisturb(conversation.getId(), isChecked)) {
                    sibDoNotDisturb.setChecked(!isChecked);
                }
            }
        });

        sibPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!messageManager.getDaoManager().updateConversationPriority(conversation.getId(), isChecked)) {
                    sibPriority.setChecked(!isChecked);
                }
            }
        });

        sibShowName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!messageManager.getDaoManager().updateConversationShowMemberName(conversation.getId(), isChecked)) {
                    sibShowName.setChecked(!isChecked);
                }
            }
        });

        Intent intent = getIntent();
        // The 0 default means a missing extra leads to no DAO lookup at all.
        conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0l);
        conversation = conversationId > 0 ? messageManager.getDaoManager().getConversation(conversationId) : null;
        // For a missing or unknown id the screen shows a toast and closes after 500 ms through
        // onBack; the receiver is not registered in this branch.
        if (conversation == null) {
            ToastUtil.showToast(context, "会话加载错误");
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBack(null);
                }
            }, 500);
        } else {
            initData(conversation);
            registerReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no broadcast reaches a torn-down activity, and
        // does nothing when loading failed. Clearing messageManager makes onClickExit and
        // onClickDisband do nothing if they are called later.
        unregisterReceiver();
        messageManager = null;
        super.onDestroy();
    }

    @Override
    public void onBack(View v) {
        // While the grid is in delete mode, back only leaves that mode; a second back closes the
        // screen.
        if (gridAdapter != null && gridAdapter.isShowDelete()) {
            gridAdapter.setShowDelete(false);
        } else {
            super.onBack(v);
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as onBack, applied to the hardware back key.
        if (gridAdapter != null && gridAdapter.isShowDelete()) {
            gridAdapter.setShowDelete(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This listener is set as the rename dialog's confirm listener, so the dialog passed in is
        // that EditTextDialog.
        EditTextDialog etd = (EditTextDialog) dialog;
        String name = etd.getText();
        // Names must be 1 to 10 characters long: an empty name or an 11-character name shows the
        // error toast and sends nothing.
        if (name == null || name.length() < 1 || name.length() > 10) {
            ToastUtil.showToast(context, R.string.message_info_change_name_error);
        } else {
            // Success leaves the screen as it is; tvConversationName is refreshed only by
            // initData, for example when the receiver handles a change broadcast.
            messageManager.updateConversationName(conversation.getId(), name, new ICallBack<Void>() {
                @Override
                public void onSuccess(String successMsg, Void result) {
                }

                @Override
                public void onFail(int code, String message) {
                    ToastUtil.showToast(context, "群名称修改失败：" + message);
                }

                @Override
                public void onError(Throwable ex) {
                    ToastUtil.showToast(context, "群名称修改失败！");
                }
            });
        }
    }

    /**
     * 群名称修改
     *
     * @param v
     */
    public void onClickName(View v) {
        // Only the creator of a group chat (groupChat 1) may rename; for one-to-one chats or other
        // members the tap does nothing.
        boolean isCan = conversation.getGroupChat() == 1 && userId == conversation.getCreateId();
        if (!isCan) {
            return;
        }

        if (editTextDialog == null) {
            editTextDialog = new EditTextDialog.Builder(this)
                    .setTitle(R.string.message_info_change_name_title)
                    .setHint(R.string.message_info_change_name_hint)
                    .setOnConfirmListener(this)
                    .builder();
        }
        // Cleared each time so a reused dialog does not show the last typed name.
        editTextDialog.setText("");
        if (!editTextDialog.isShowing()) {
            editTextDialog.show();
        }
    }

    /**
     * 会话消息记录跳转
     *
     * @param v
     */
    public void onClickMessageRecord(View v) {
        if (conversation == null) {
            return;
        }
        Intent intent = new Intent(this, ConversationMsgRecordActivity.class);
        // Passes the id from the intent, the same value the conversation was loaded from.
        intent.putExtra(ConversationMsgRecordActivity.EXTRA_CONVERSATION_ID, conversationId);
        startActivity(intent);
    }

    /**
     * 公告记录
     *
     * @param v
     */
    public void onClickNotice(View v) {
        Intent intent = new Intent(this, NoticeRecordListActivity.class);
        // Uses a plain key string rather than a class-prefixed constant, so the receiving screen
        // must look the id up under exactly this name.
        intent.putExtra("extra_conversation_id", conversation.getId());
        startActivity(intent);
    }

    /**
     * 退出
     *
     * @param v
     */
    public void onClickExit(View v) {
        if (messageManager != null) {
            // A successful quit shows a toast and closes the screen via finishAfterDelay(300); a
            // failure shows the code and message and keeps the screen open.
            messageManager.quitConversation(conversation.getId(), new ICallBack<Void>() {
                        @Override
                        public void onSuccess(String s, Void aVoid) {
                            ToastUtil.showToast(context, R.string.message_info_toast_quit_success);
                            finishAfterDelay(300);
                        }

                        @Override
                        public void onFail(int code, String message) {
                            ToastUtil.showToast(context, getString(R.string.message_info_toast_quit_error_with_msg, code, message));
                        }

                        @Override
                        public void onError(Throwable ex) {
                            ToastUtil.showToast(context, R.string.message_info_toast_quit_error);
                        }
                    }
            );
        }
    }

    /**
     * 删除并解散群
     *
     * @param v
     */
    public void onClickDisband(View v) {
        if (messageManager != null) {
            // Deleting follows the same pattern as quitting: a success toast and a delayed finish,
            // or a failure toast built from the callback's code and message.
            messageManager.deleteConversation(conversation.getId(), new ICallBack<Void>() {
                        @Override
                        public void onSuccess(String s, Void aVoid) {
                            ToastUtil.showToast(context, R.string.message_info_toast_delete_success);
                            finishAfterDelay(300);
                        }

                        @Override
                        public void onFail(int code, String message) {
                            ToastUtil.showToast(context, getString(R.string.message_info_toast_delete_error_with_msg, code, message));
                        }

                        @Override
                        public void onError(Throwable ex) {
                            ToastUtil.showToast(context, R.string.message_info_toast_delete_error);
                        }
                    }
            );
        }
    }

    @Override
    public void onClickItem(int position) {
        // Opens a contact card. A non-zero member id is used directly. Otherwise, for a non-zero
        // account id, the member id is first fetched from the account detail. With memId null or 0
        // and accId 0 nothing happens.
        final ConvrAccount item = gridAdapter.getItem(position);
        if (item.getMemId() != null && item.getMemId() != 0) {
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra("id", item.getMemId().longValue());
            startActivity(intent);
        } else if (item.getAccId() != 0) {
            // This is the contact library's ICallBack, not the message package's ICallBack
            // imported above, so the name must be fully qualified.
            ContactManager.getInstance(this).requestAccountDetail(item.getAccId(), new velvirio.cn.contact.http.ICallBack<AccountDetail>() {
                @Override
                public void onResponseSuccess(AccountDetail result) {
                    if (result != null) {
                        Intent intent = new Intent(MsgInfoActivity.this, ContactDetailActivity.class);
                        intent.putExtra("id", result.getMemId().longValue());
                        startActivity(intent);
                    } else {
                        ToastUtil.showToast(MsgInfoActivity.this, R.string.message_toast_get_member_id_error);
                    }
                }

                @Override
                public void onResponseFail(int errorCode, String msg) {
                    ToastUtil.showToast(MsgInfoActivity.this, R.string.message_toast_get_member_id_error);
                }

                @Override
                public void onFailure(Throwable ex) {
                    ToastUtil.showToast(MsgInfoActivity.this, R.string.message_toast_get_member_id_error);
                }
            });
        }
    }

    @Override
    public void onDelete(int position) {
        // The item is captured before the async call, so the success callback removes that same
        // object even if positions shift in the meantime.
        final ConvrAccount item = gridAdapter.getItem(position);
        messageManager.conversationDeleteAccounts(conversationId, item.getAccId(), new ICallBack<Void>() {
            @Override
            public void onSuccess(String successMsg, Void result) {
                gridAdapter.removeItem(item);
            }

            @Override
            public void onFail(int code, String message) {
                ToastUtil.showToast(context, "删除会议成员失败：" + message);
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, "删除会议成员失败！");
            }
        });
    }

    @Override
    public void addAccount() {
        // The result should carry an account-id array and an account-to-member id map, both read
        // in onActivityResult.
        Intent intent = new Intent(this, SelectMemberActivity.class);
        intent.putExtra(SelectMemberActivity.EXTRA_TITLE_NAME, "选择人员添加到会话");
        intent.putExtra(SelectMemberActivity.EXTRA_GET_ACC_ID, true);
        startActivityForResult(intent, CODE_REQUEST_SELECT_MEMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed picker result that has data is handled; super is still called for every
        // result.
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_REQUEST_SELECT_MEMBER && data != null) {
            long[] ids = data.getLongArrayExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS);
            // Unchecked cast: the extra must be a HashMap from account id to member id.
            HashMap<Long, Long> accountMemberIdMap = (HashMap<Long, Long>) data.getSerializableExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_MEMBER_MAP);
            doAddAccounts(ids, accountMemberIdMap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the whole screen from a conversation: the switches from its state, the visibility
     * of group-only rows and buttons, and then the member grid.
     */
    private void initData(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        tvConversationName.setText(conversation.getName());
        // Priority is stored as a number; any non-zero value shows the switch as on.
        sibPriority.setChecked(conversation.getState().getPriority() != 0);
        sibDoNotDisturb.setChecked(conversation.getState().getDoNotDisturb());

        sibShowName.setChecked(conversation.getState().getShowMemberName());

        // groupChat 1 marks a group; any other value is handled as one-to-one and hides the notice
        // row.
        if (conversation.getGroupChat() == 1) {
            llConversationNotice.setVisibility(View.VISIBLE);
            sibShowName.setVisibility(View.VISIBLE);
            if (conversation.getCreateId() == DataModel.getUserId()) {
                //自己是会议创建人，当会议未关联消息读取组时，可以删除
                if (conversation.getDispGroupId() == null || conversation.getDispGroupId() == 0) {
                    btnDisband.setVisibility(View.VISIBLE);
                }
            } else {
                //自己不是会议创建人，当会议未关联消息读取组时，可以退出
                if (!conversation.isDispGroupChat()) {
                    btnExit.setVisibility(View.VISIBLE);
                }
            }
        } else {
            llConversationNotice.setVisibility(View.GONE);
        }

        // accountMap is cleared first, then filled in this callback, which runs before the call
        // returns when the members are already stored locally.
        accountMap.clear();
        messageManager.getConversationAccounts(conversationId, new ICallBack<List<ConvrAccount>>() {
            @Override
            public void onSuccess(String successMsg, List<ConvrAccount> result) {
                ConvrAccount account = null;
                // Picks the member to show first: the creator in a group, or the current user in a
                // one-to-one chat (groupChat 0); if several match, the last one found is used.
                for (ConvrAccount acc : result) {
                    accountMap.put(acc.getAccId(), acc);
                    if ((conversation.getGroupChat() == 1 && acc.getAccId() == conversation.getCreateId().longValue())
                            || (conversation.getGroupChat() == 0 && acc.getAccId() == userId)) {
                        account = acc;
                    }
                }
                // Moving it to index 0 puts it first in the grid; members [A, B, C] with creator C
                // become [C, A, B].
                if (account != null) {
                    result.remove(account);
                    result.add(0, account);
                }
                // 当前用户是否是管理员
                boolean isCan = conversation.getGroupChat() == 1 && userId == conversation.getCreateId();
                // The adapter is created on the first load and refilled on later reloads, such as
                // after adding members or on a change broadcast, so the grid keeps the same
                // adapter.
                if (gridAdapter == null) {
                    gridAdapter = new MsgInfoAdapter(MsgInfoActivity.this, result);
                    gridAdapter.setItemActionListener(MsgInfoActivity.this);
                    gridAdapter.setCanControl(isCan);
                    gridView.setAdapter(gridAdapter);
                } else {
                    gridAdapter.setItems(result);
                    gridAdapter.setCanControl(isCan);
                }
            }

            @Override
            public void onFail(int code, String message) {
                ToastUtil.showToast(context, "获取会话成员失败！" + message);
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, "获取会话成员失败！");
            }
        });
    }

    /**
     * Builds the set of accounts to add. It skips the current user and anyone already in
     * accountMap, and keeps only ids whose member is found in local contacts through the member
     * map. For ids [5, 7, 9], where 5 is the user, 7 is already a member and 9 maps to a known
     * member, only 9 is sent.
     */
    private void doAddAccounts(long[] ids, HashMap<Long, Long> accountMemberIdMap) {
        Map<Long, ConvrAccount> addAccountMap = new HashMap<Long, ConvrAccount>();
        for (long id : ids) {
            if (id != DataModel.getUserId() && !accountMap.containsKey(id)) {
                Long memberId = accountMemberIdMap.get(id);
                OrgMember fromMem = memberId != null ? ContactManager.getInstance(context).getOrgMemberById(memberId) : null;
                ConvrAccount account = new ConvrAccount();
                account.setConversationId(conversationId);
                account.setAccId(id);
                // An account whose member record is not found is built but never put in the map,
                // so it is dropped without notice.
                if (fromMem != null) {
                    account.setMemId(fromMem.getId());
                    account.setName(fromMem.getMemName());
                    account.setTel(fromMem.getMemTel());
                    addAccountMap.put(id, account);
                }
            }
        }
        // When no account is left, nothing is sent and a toast says the number of new members is
        // zero.
        if (addAccountMap.size() == 0) {
            ToastUtil.showToast(context, "新增成员数量为零");
            return;
        }

        messageManager.conversationAddAccounts(conversationId, addAccountMap, new ICallBack<Void>() {
            @Override
            public void onSuccess(String successMsg, Void result) {
                // On success initData reloads the whole screen, which fetches the members again
                // and rebuilds accountMap and the grid.
                initData(conversation);
            }

            @Override
            public void onFail(int code, String message) {
                ToastUtil.showToast(context, "添加会议成员失败：" + message);
            }

            @Override
            public void onError(Throwable ex) {
                ToastUtil.showToast(context, "添加会议成员失败！");
            }
        });
    }

    /**
     * Listens for change, clean and delete broadcasts about this conversation; the receiver is
     * created and registered once and kept until unregisterReceiver.
     */
    protected void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_CHANGE, intent.getAction())
                            || TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_CLEAN, intent.getAction())) {
                        ConversationEventArgs args = intent.getParcelableExtra("EXTRA_ARGS");
                        // A change or clean broadcast without args also triggers a reload; one for
                        // another conversation is ignored.
                        if (args != null && args.getConversationId() != conversationId) {
                            return;
                        }
                        // The row is read again so the name and switches show the stored state; if
                        // it comes back null the screen is left as it is.
                        conversation = conversationId > 0 ? messageManager.getDaoManager().getConversation(conversationId) : null;
                        if (conversation != null) {
                            initData(conversation);
                        }
                    } else if (TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_DELETE, intent.getAction())) {
                        ConversationEventArgs args = intent.getParcelableExtra("EXTRA_ARGS");
                        // A delete of this conversation shows a toast and closes the screen after
                        // 300 ms.
                        if (args.getConversationId() == conversationId) {
                            ToastUtil.showToast(context, R.string.conversation_msg_record_toast_delete);
                            finishAfterDelay(300);
                        }
                    }
                }
            };

            // One filter carries all three actions, matching the branches in onReceive.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
            intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
            intentFilter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);

            registerReceiver(receiver, intentFilter);
        }
    }

    protected void unregisterReceiver() {
        if (receiver != null) {
            // Reset to null so a later registerReceiver builds and registers a new receiver.
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

}
