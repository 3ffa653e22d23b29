/*
 * Runs a single chat conversation screen: it works out the conversation from a member id, a
 * conversation id or a dispatch group, creating one on the server when none exists locally, and
 * then pages its messages into a ChatRoomListAdapter. MessageLoadTask reads pages from the local
 * database and asks the server for older history when a page comes back short. A broadcast
 * receiver inserts, updates or replaces rows as the message layer reports changes. The input bar
 * sends text, voice recorded by PressToSpeakListener, pictures, videos and files. Content passed
 * in the launching Intent for forwarding or sharing is sent once a load has finished. The code
 * paths share item (the current conversation), listAdapter and currTimestamp, the timestamp of the
 * oldest loaded row, which serves as the paging cursor.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.broadcast.NotificationReceiver;
import cn.velvirio.sc_uni_app.dao.ChatRoomPersonOperationDao;
import cn.velvirio.sc_uni_app.dao.DBManager;
import cn.velvirio.sc_uni_app.service.PahoHepler;
import cn.velvirio.sc_uni_app.utils.AudioPlayManager;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.utils.NetUtils;
import cn.velvirio.sc_uni_app.utils.StorageUtil;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.common.activity.FileSelectActivity;
import cn.velvirio.sc_uni_app.view.common.activity.LocalImgSwitchActivity;
import cn.velvirio.sc_uni_app.view.contact.ContactDetailActivity;
import cn.velvirio.sc_uni_app.view.meeting.NewMeetingActivity;
import cn.velvirio.sc_uni_app.view.msg.list.ChatRoomListAdapter;
import cn.velvirio.sc_uni_app.vo.ChatRoomPersonOperation;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.vo.ShowBean;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.FreshListView;
import cn.velvirio.sc_uni_app.widget.ItemSelectPopupWindow;
import cn.velvirio.sc_uni_app.widget.MentionEditText;
import cn.velvirio.sc_uni_app.widget.TelSelectPopupWindow;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.PhoneUtils;
import cn.jaldevel.utils.StringUtils;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;
import velvirio.cn.message.MessageCallback;
import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.event.NoticeEventArgs;
import velvirio.cn.message.exception.MessageFileError;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConversationState;
import velvirio.cn.message.model.ConvrAccount;
import velvirio.cn.message.model.ConvrOrg;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.model.SendState;
import velvirio.cn.message.utils.MentionUtils;
import velvirio.cn.message.utils.NetworkUtils;
import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.log.SCLog;

/**
 * 聊天室
 */
@SuppressWarnings("unused")
public class ChatRoomActivity extends BaseActivity implements ChatRoomListAdapter.OnMessageClickListener, AudioPlayManager.AudioPlayListener {

    /**
     * The canonical class name prefixes every extra key below, so these keys cannot collide with
     * extras defined elsewhere under the same short names.
     */
    private static final String TAG = ChatRoomActivity.class.getCanonicalName();
    public static final String EXTRA_DATA = TAG + "._data";
    public static final String EXTRA_GROUP = TAG + ".extra_group";
    public static final String EXTRA_TRANSMIT = TAG + ".extra_transmit";
    public static final String EXTRA_SHARE_TEXT = TAG + ".extra_share_text";
    public static final String EXTRA_SHARE_FILE = TAG + ".extra_share_file";
    public static final String EXTRA_JUMP_MSG = TAG + ".extra_jump_msg";
    /**
     * onToggleSelectAllClick refuses to select everything once the adapter holds more than this
     * many rows. For example, with 31 loaded messages it shows a toast instead of selecting.
     */
    public static final int TRANSMIT_LIMIT_COUNT = 30;

    /**
     * These request codes go to startActivityForResult and are also passed to doSendMediaFile,
     * which uses them to choose image, video, voice or generic file sending.
     * REQUEST_CODE_TAKE_AUDIO is never sent to another activity; the voice recorder passes it
     * directly to doSendMediaFile.
     */
    public static final int REQUEST_CODE_TAKE_IMAGE = 100;
    public static final int REQUEST_CODE_PICK_IMAGE = 101;
    public static final int REQUEST_CODE_TAKE_VIDEO = 102;
    public static final int REQUEST_CODE_PICK_VIDEO = 103;
    public static final int REQUEST_CODE_TAKE_AUDIO = 104;
    public static final int REQUEST_CODE_CHOSE_MEMBER = 105;
    public static final int REQUEST_CODE_PICK_FILE = 106;
    /**
     * A local page holds 10 rows, and a shorter page triggers a server request for 50. A server
     * reply with fewer than 30 rows (50 × 0.6) clears hasRemoteMsgToRequest.
     */
    private static final int DB_LOAD_PAGE_SIZE = 10;
    private static final int REQUEST_PAGE_SIZE = 50;
    /**
     * These load kinds are stored in MessageLoadTask.loadType. doInBackground branches on that
     * field, not on the Integer it receives from executeOnExecutor.
     */
    public static final int LOADER_MSGS_FIRST = 1000;
    public static final int LOADER_MSGS_REFRESH = 1001;
    /**
     * The limit is 4 × 1024 × 1024 = 4,194,304 bytes. On a 2G/3G connection, captures or
     * selections larger than this total need a confirmation dialog before they are sent.
     */
    private static final long FILE_SIZE_LIMIT = 4 * 1024 * 1024;
    /**
     * Holds the timestamp of listAdapter's row 0, which is the oldest loaded message because every
     * page is sorted in ascending order. A value of 0 means nothing has been loaded, so the next
     * page is the newest. Refresh loads and server requests page backwards from this value.
     */
    private long currTimestamp = 0;
    /**
     * Volume icons ordered from quiet to loud. updateMicState picks one with db / 4, clamped to
     * indices 0..4.
     */
    private int[] recordIds = {
            R.drawable.icon_msg_send_vol_1,
            R.drawable.icon_msg_send_vol_2,
            R.drawable.icon_msg_send_vol_3,
            R.drawable.icon_msg_send_vol_4,
            R.drawable.icon_msg_send_vol_5,
    };
    /**
     * Set to the camera output file just before the camera is launched. onActivityResult reads it
     * back when PhoneUtils resolves the captured file.
     */
    private File storageFile = null;
    /**
     * Goes up in onStart and down in onStop, so a value above 0 means the screen is started. Only
     * then does an incoming message for this conversation get marked read at once.
     */
    private AtomicInteger stateCount = new AtomicInteger(0);

    /**
     * 服务器上是否可能还有更早的消息可请求
     */
    public boolean hasRemoteMsgToRequest = true;

    /**
     * 会话标题
     */
    protected TextView tvTitle;

    /**
     * 会话信息按钮
     */
    protected ImageButton btnInfo;

    protected TextView errorInfo;
    protected TextView notifyTextView;
    /**
     * showMsgFromOtherConver posts outMsgRunnable 3 s after showing the banner for another
     * conversation's message. Removing it before reposting restarts the 3 s wait on each new
     * message.
     */
    private Handler outMsgHandler = new Handler();
    private Runnable outMsgRunnable = new Runnable() {
        @Override
        public void run() {
            notifyTextView.setVisibility(View.GONE);
        }
    };
    /**
     * 聊天列表
     */
    protected FreshListView listView;
    /**
     * 录音提示模块
     */
    protected LinearLayout recordLayout;
    protected ImageView recordImageView;
    protected TextView recordTextView;

    /**
     * 有人@自己的同时聊天记录距离自己远的话，就会显示有人@自己,
     */
    protected TextView mentionView;
    protected ConstraintLayout clNotice;
    protected TextView tvNoticeTitle;
    protected TextView tvNoticeReadTimes;
    protected TextView tvNoticeCreator;
    protected TextView tvNoticeCreateTime;
    protected TextView tvNoticeContent;
    protected LinearLayout llInputLayout;
    /**
     * 语音/文字切换按钮
     */
    protected ImageButton changeVoiceBtn;
    protected ImageButton btnMakeVideoCall;
    protected ImageButton btnMakeTalkBack;

    protected ViewGroup moreMedias;
    protected TextView tvMakeVideo;
    protected TextView tvMakeTake;
    protected View moreMediasButton;
    protected View sendButton;
    protected ConstraintLayout clSelected;
    protected ImageView ivSelectedAll;
    protected TextView tvSelectedCount;
    protected TextView tvTransmit;
    protected Button btnNoticeRead;
    protected ImageButton sendPicture;
    /**
     * 发送视屏
     */
    protected ImageButton sendVideo;
    /**
     * 文件上传
     */
    protected ImageButton ibUpdateFile;
    /**
     * 发送位置
     */
    protected ImageButton ibLocation;
    /**
     * 需要跳转定位的消息UUID
     */
    private String jumpMsgUUID;
    protected MentionEditText messageEdit;
    protected TextView speakTextView;

    /**
     * Copied from item.convrId whenever the conversation is resolved. MentionManager lookups and
     * MentionMsgLoadTask use it.
     */
    private long conversationId;
    private ChatRoomListAdapter listAdapter;
    /**
     * The conversation on screen. A convrId of 0 means it is not resolved yet. check() blocks
     * every send until a nonzero id is set, and the receiver ignores conversation events while
     * item is null.
     */
    private MsgItem item;
    /**
     * Points to the conversation of the last message that arrived for another conversation.
     * Tapping the banner opens it through onChangeChatRoom.
     */
    private MsgItem outMsgItem;

    private Long userId;
    /**
     * True while the mention banner is visible. onScroll clears it once the mention message
     * scrolls into the first visible row.
     */
    private boolean isMentionShow;

    private BroadcastReceiver broadcastReceiver;

    private MessageManager messageManager;
    private Vibrator vibrator;
    /**
     * 选择号码的popupwindow
     */
    private TelSelectPopupWindow telSelectPopupWindow;
    private ItemSelectPopupWindow itemSelectPopupWindow;
    private ItemSelectPopupWindow longClickSelectPopupWindow;
    private AudioPlayManager audioPlayManager;
    /**
     * Set before audioPlayManager.startOrStop so that the startPlay callback knows which row to
     * animate. stopPlay clears it.
     */
    private String playVoiceMessageUUID;
    /**
     * Using a HashSet means the same path passed twice in the share extras is sent only once.
     */
    private HashSet<String> shareFilePaths = new HashSet<>();
    private String shareText;
    private String transmitMsgUUID;
    private ChatRoomPersonOperationDao dao;
    private DispGroup dispGroup;
    private Conversation conversation;
    private ContactManager contactManager;
    private boolean showMemberName = false;
    /**
     * Set to true before each MessageLoadTask starts. onPostExecute applies a result to the list
     * only while it is true and then clears it, so a task that finishes after another one has
     * already applied its result skips the list update.
     */
    private boolean shouldFinished = false;
    /**
     * Holds the unread notices from the last 15 days in the order the DAO returned them. Element 0
     * is the one shown in the banner and the one the read and detail buttons act on.
     */
    private List<Notice> unreadNoticeList = new ArrayList<>();

    /**
     * All three flags start as true and are lowered asynchronously by checkPermission. Until each
     * result arrives, the matching feature is allowed.
     */
    private boolean isPermission_CAMERA = true;
    private boolean isPermission_RECORD_AUDIO = true;
    private boolean isPermission_STORAGE = true;

    /**
     * The MsgItem built here has a member id and convrId 0. initView therefore resolves or creates
     * the single-chat conversation before anything is loaded.
     */
    public static void show(Context context, long memId, String name) {
        show(context, new MsgItem(memId, name));
    }

    public static void show(Context context, MsgItem item) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this screen in the task,
        // so opening another conversation from the notification banner does not stack chat
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_DATA, item);
        context.startActivity(intent);
    }

    /**
     * 打开聊天室并定位到指定消息
     *
     * @param uuid    聊天室消息的位置
     */
    public static void showWithMsg(Context context, MsgItem item, String uuid) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_DATA, item);
        if (!TextUtils.isEmpty(uuid)) {
            intent.putExtra(EXTRA_JUMP_MSG, uuid);
        }
        context.startActivity(intent);
    }

    public static void transmitMsg(Context context, long memId, String name, String transmitUUID) {
        transmitMsg(context, new MsgItem(memId, name), transmitUUID);
    }

    /**
     * Only a nonempty uuid is stored. doSendTransmitMsg forwards the message after this screen's
     * first load completes for a resolved conversation.
     */
    public static void transmitMsg(Context context, MsgItem item, String transmitUUID) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_DATA, item);
        if (StringUtils.notEmpty(transmitUUID)) {
            intent.putExtra(EXTRA_TRANSMIT, transmitUUID);
        }
        context.startActivity(intent);
    }

    public static void shareText(Context context, MsgItem item, String text) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_DATA, item);
        if (StringUtils.notEmpty(text)) {
            intent.putExtra(EXTRA_SHARE_TEXT, text);
        }
        context.startActivity(intent);
    }

    /**
     * A null or empty list adds no extra. Of the shared files, only those recognised as image or
     * video are sent after loading; the rest produce a toast.
     */
    public static void shareFiles(Context context, MsgItem item, ArrayList<String> paths) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_DATA, item);
        if (paths != null && paths.size() > 0) {
            intent.putStringArrayListExtra(EXTRA_SHARE_FILE, paths);
        }
        context.startActivity(intent);
    }

    /**
     * Only EXTRA_GROUP is set here, so initView takes the dispatch-group branch. That branch looks
     * up the group's conversation or creates it.
     */
    public static void show(Context context, DispGroup dispGroup) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_GROUP, dispGroup);
        context.startActivity(intent);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_room;
    }

    /**
     * Binds every view field and wires the click handlers. initView calls it first because every
     * later step reads these fields.
     */
    private void initBindView() {
        tvTitle = findViewById(R.id.title);
        btnInfo = findViewById(R.id.btn_info);
        errorInfo = findViewById(R.id.error_info);
        notifyTextView = findViewById(R.id.tv_notify);
        listView = findViewById(R.id.listView);
        recordLayout = findViewById(R.id.ll_record);
        recordImageView = findViewById(R.id.iv_record);
        recordTextView = findViewById(R.id.tv_record);
        mentionView = findViewById(R.id.tv_mention);
        clNotice = findViewById(R.id.cl_notice);
        tvNoticeTitle = findViewById(R.id.tv_notice_title);
        tvNoticeReadTimes = findViewById(R.id.tv_notice_read_times);
        tvNoticeCreator = findViewById(R.id.tv_notice_creator);
        tvNoticeCreateTime = findViewById(R.id.tv_notice_create_time);
        tvNoticeContent = findViewById(R.id.tv_notice_content);
        llInputLayout = findViewById(R.id.ll_input_layout);
        changeVoiceBtn = findViewById(R.id.voice_text_change_btn);
        moreMediasButton = findViewById(R.id.more_medias_button);
        messageEdit = findViewById(R.id.message);
        speakTextView = findViewById(R.id.speak_text);
        sendButton = findViewById(R.id.send_button);
        moreMedias = findViewById(R.id.more_medias);
        tvMakeVideo = findViewById(R.id.tv_make_video);
        tvMakeTake = findViewById(R.id.tv_make_talk);
        clSelected = findViewById(R.id.cl_selected);
        ivSelectedAll = findViewById(R.id.iv_selected_all);
        tvSelectedCount = findViewById(R.id.tv_selected_count);
        tvTransmit = findViewById(R.id.tv_transmit);
        sendPicture = findViewById(R.id.send_picture);
        sendVideo = findViewById(R.id.send_video);
        btnMakeVideoCall = findViewById(R.id.make_video_call_btn);
        btnMakeTalkBack = findViewById(R.id.make_talk_back_btn);
        ibUpdateFile = findViewById(R.id.img_btn_update_file);
        ibLocation = findViewById(R.id.img_btn_location);
        btnNoticeRead = findViewById(R.id.btn_notice_read);


        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowInfoClick();
            }
        });
        changeVoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleVoiceOrText(true);
            }
        });
        moreMediasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleMediaClicked();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendButtonClicked();
            }
        });
        sendPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendPictureClicked();
            }
        });
        sendVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendVideoClicked();
            }
        });
        btnMakeVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMakeCallClick(false);
            }
        });
        btnMakeTalkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMakeCallClick(true);
            }
        });
        notifyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeChatRoom();
            }
        });
        ibUpdateFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendFileClick();
            }

        });
        ibLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendLocationClick();
            }

        });
        btnNoticeRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReadNoticeClick();
            }

        });
        clNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenNoticeDetailClick();
            }
        });
        ivSelectedAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToggleSelectAllClick();
            }
        });
        tvTransmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTransmitClick();
            }
        });
    }


    /**
     * 判断app是否有权限()
     */
    private void checkPermission() {
        // requestEach emits one Permission result per name, possibly after the system dialog
        // closes. Each result updates the matching flag, so the flags can change after initView
        // has returned.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(true);
        rxPermissions.requestEach(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (!permission.granted) {
                            Log.d(TAG, "permissionName=" + permission.name + ", .granted=" + permission.granted);
                        }

                        if (permission.name.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                            isPermission_CAMERA = permission.granted;
                        }

                        if (permission.name.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                            isPermission_RECORD_AUDIO = permission.granted;
                        }

                        // The storage flag is only ever lowered. A denial of either read or write
                        // turns storage-dependent features off, and nothing here raises it again.
                        if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.name.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            if (!permission.granted) {
                                isPermission_STORAGE = false;
                            }
                        }


                    }
                });
    }

    @Override
    public void initView() {
        initBindView();
        checkPermission();

        // The id is unboxed into a Long. atFunction and the call helpers use it to leave the
        // current user out of member lists.
        userId = (long) DataModel.getUserId();
        contactManager = ContactManager.getInstance(this);
        messageManager = SipManager.getInstance().getMessageManager();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioPlayManager = new AudioPlayManager(this);
        audioPlayManager.setAudioPlayListener(this);
        dao = DBManager.getInstance(this).getDaoSession().getChatRoomPersonOperationDao();

        // The receiver is registered before the conversation is known. Its branches therefore
        // check item, listAdapter or messageManager before they use them.
        initBroadcastReceiver();
        initEvent();

        Intent intent = getIntent();
        MsgItem item = intent.getParcelableExtra(EXTRA_DATA);
        DispGroup dg = intent.getParcelableExtra(EXTRA_GROUP);
        // 需要转发的消息
        transmitMsgUUID = intent.getStringExtra(EXTRA_TRANSMIT);
        shareText = intent.getStringExtra(EXTRA_SHARE_TEXT);
        ArrayList<String> filePaths = intent.getStringArrayListExtra(EXTRA_SHARE_FILE);
        if (filePaths != null) {
            shareFilePaths.addAll(filePaths);
        }

        jumpMsgUUID = intent.getStringExtra(EXTRA_JUMP_MSG);
        if (item != null) {
            this.item = item;
            tvTitle.setText(this.item.name);
            // This path has a member id but no conversation id. After the self-chat check,
            // getAccountByOrgMember finds or creates the conversation, and that code calls
            // initData itself, hence the early return.
            if (this.item.convrId == 0 && this.item.memId != 0) {
                // Opening a chat with one's own member id is refused. finish runs 500 ms later
                // through a Handler.
                if (DataModel.getOrgMemberId() == this.item.memId) {
                    ToastUtil.showToast(context, "不能向自己发消息");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                    return;
                }
                getAccountByOrgMember(this.item.memId);
                return;
            } else if (this.item.convrId != 0) {   //有会话id
                // The cached conversation is read synchronously so the text watcher can tell group
                // chats apart at once. getConversation then refreshes it from the server while
                // initData loads messages in parallel.
                conversationId = item.convrId;
                conversation = messageManager.getDaoManager().getConversation(conversationId);
                btnInfo.setVisibility(View.VISIBLE);
                getConversation(this.item.convrId);
                initData();
            } else {
                loadErrorFinish();
                return;
            }
        } else if (dg != null) {
            dispGroup = dg;
            tvTitle.setText(dispGroup.getGroupName());
            loadConversationByGroup(dispGroup);
            return;
        } else {
            loadErrorFinish();
            return;
        }
    }

    //生命周期
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop. The count makes received messages count as read, and the broadcast
        // informs NotificationReceiver that a chat screen is in the foreground.
        stateCount.incrementAndGet();
        sendBroadcast(new Intent(NotificationReceiver.ACTION_MESSAGE_ACTIVITY_START));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes, it marks the whole conversation as read in the DAO. The
        // unresolved case (convrId 0) is skipped.
        if (item != null && item.convrId != 0) {
            messageManager.getDaoManager().markAsReadByConvrId(item.convrId);
        }
        if (audioPlayManager != null) {
            audioPlayManager.registerSensor();
        }
    }

    @Override
    protected void onPause() {
        // Drops the stored mention for this conversation and hides the keyboard. It also stops the
        // sensor that AudioPlayManager registered in onResume.
        if (item != null) {
            MentionManager.removeMentionMsg(item.convrId);
        }
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (audioPlayManager != null) {
            audioPlayManager.unregisterSensor();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The stop broadcast is sent before the counter goes down, which mirrors onStart in
        // reverse order.
        sendBroadcast(new Intent(NotificationReceiver.ACTION_MESSAGE_ACTIVITY_STOP));
        stateCount.decrementAndGet();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // messageManager is set to null here. The conversation broadcast branches and
        // handleConversationNotExist check for that before using it.
        destroyBroadcastReceiver();
        messageManager = null;

        if (audioPlayManager != null) {
            audioPlayManager.destroy();
            audioPlayManager = null;
        }
        super.onDestroy();
    }

    private void initEvent() {
        // Tapping the input box forces focus and touch focus onto it and jumps to the newest
        // message, so the keyboard does not cover the last rows.
        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageEdit.setFocusable(true);
                messageEdit.setFocusableInTouchMode(true);
                messageEdit.requestFocus();
                messageEdit.requestFocusFromTouch();
                scrollToBottom();
            }
        });
        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the input box closes the media panel. onToggleMediaClicked moves focus
                // away to the panel for the same reason.
                if (hasFocus) {
                    moreMedias.setVisibility(View.GONE);
                    scrollToBottom();
                }
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button and the "+" button take turns: any text shows send, and an empty
                // box shows "+".
                if (messageEdit.length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    moreMediasButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    moreMediasButton.setVisibility(View.VISIBLE);
                }
                // The mention picker runs only for group chats. conversation can still be null
                // early on, and then no picker opens.
                if (conversation != null && conversation.getGroupChat() != 0) {
                    atFunction(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageEdit.setFilters(new InputFilter[]{new MessageInputFilter()});
        speakTextView.setOnTouchListener(new PressToSpeakListener());
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null && inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // With NORMAL transcript mode the list follows new rows only when it is already scrolled
        // to the bottom, so reading older history is not interrupted.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // 下拉刷新
        listView.setonRefreshListener(new FreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputManager != null && inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            // Runs on every scroll event. Once the mention message, marked seen (isSeen equals 1),
            // becomes the first visible row, the "@" banner is hidden and the flag is cleared.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (item == null) {
                    return;
                }
                MessageInfo mentionMsg = MentionManager.getMentionMsg(item.convrId);
                if (isMentionShow && mentionMsg != null && mentionMsg.getIsSeen().equals(1)) {
                    Log.i(TAG, "onScroll: in");
                    if (listAdapter.getItem(firstVisibleItem).getId().equals(mentionMsg.getId())) {
                        mentionView.setVisibility(View.GONE);
                        isMentionShow = false;
                    }
                }
            }
        });
    }

    /**
     * 消息输入框输入@时（@人）的功能
     */
    private void atFunction(CharSequence s, int start, int before, int count) {
        // Opens the member picker when the change is a pure insertion (before == 0) whose inserted
        // text is exactly "@". For example, typing "@" at index 5 gives start 5, count 1 and the
        // substring "@". Pasting "a@" gives "a@", and no picker opens. The result comes back in
        // onActivityResult under REQUEST_CODE_CHOSE_MEMBER.
        String str = String.valueOf(s);
        if (before == 0 && "@".equals(str.substring(start, start + count))) {
            CharSequence subSequence = s.subSequence(start, start + count - 1);
            messageManager.getConversationAccounts(this.item.convrId, new ICallBack<List<ConvrAccount>>() {
                @Override
                public void onSuccess(String tag, List<ConvrAccount> accounts) {
                    if (accounts == null) {
                        ToastUtil.showToast(context, "获取成员失败");
                        return;
                    }
                    ArrayList<ConvrAccount> members = new ArrayList<>(accounts);
                    // 从成员列表中移除自己
                    for (int i = members.size() - 1; i >= 0; i--) {
                        ConvrAccount member = members.get(i);
                        if (member != null && member.getAccId() == userId) {
                            members.remove(i);
                            break;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("members", members);
                    startActivityForResult(ChoseMemActivity.class, bundle, REQUEST_CODE_CHOSE_MEMBER);
                }

                @Override
                public void onFail(int i, String s) {
                    ToastUtil.showToast(context, "获取成员失败：" + s);
                }

                @Override
                public void onError(Throwable throwable) {
                    ToastUtil.showToast(context, "获取成员失败");
                }
            });
        }
    }

    /**
     * The receiver object is created once and reused, while the IntentFilter below is rebuilt and
     * registered on each call. Each branch matches one action and ignores events for conversations
     * other than item.convrId.
     */
    private void initBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Messages for the open conversation are collected and appended. A message for
                    // any other conversation instead looks up that conversation's name and shows a
                    // banner that can switch to it.
                    if ("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED".equals(action)) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        MessageInfo[] datas = eventArgs.getDatas();

                        // 用户在聊天
                        if (datas != null && listAdapter != null) {
                            List<MessageInfo> items = new ArrayList<>();
                            for (final MessageInfo data : datas) {
                                if (data == null) {
                                    continue;
                                }
                                data.setShowMessage(MentionUtils.mention2Show(data.getMessage()));
                                // 是不是显示的聊天，不是则通知
                                if (data.getConversationId().equals(item.convrId)) {
                                    // The list receives the database copy of the message rather
                                    // than the broadcast object, so showMessage is set on that
                                    // copy as well.
                                    MessageInfo dbInfo = messageManager.getDaoManager().getMessageInfoByUUID(data.getUuid());
                                    if (dbInfo != null) {
                                        dbInfo.setShowMessage(MentionUtils.mention2Show(dbInfo.getMessage()));
                                    }
                                    items.add(dbInfo);
                                    // Marks read only while the screen is started (stateCount >
                                    // 0). A message arriving while the screen is stopped stays
                                    // unread.
                                    if (stateCount.get() > 0) {
                                        messageManager.getDaoManager().markAsReadByUUID(data.getUuid());
                                    }
                                    continue;
                                } else {
                                    final String senderName = data.getSenderName();
                                    // Anything other than text is summarised as a placeholder, so
                                    // the banner shows "sender:text" only for text messages.
                                    final String message = data.getType() != MessageType.TYPE_TEXT ? "[其他消息]" : data.getMessage();
                                    messageManager.getConversationInfo(data.getConversationId(), new ICallBack<Conversation>() {
                                        @Override
                                        public void onSuccess(String s, Conversation data) {
                                            if (data != null && !TextUtils.isEmpty(data.getName())) {
                                                final String senderMsg = senderName + ":" + message;
                                                //如果是企信组，则名称改为 组名 + 发信人 + 内容
                                                final String finalMsg = data.getGroupChat() != 0 ? data.getName() + "-" + senderMsg : senderMsg;
                                                {
                                                    outMsgItem = new MsgItem();
                                                    outMsgItem.name = data.getName();
                                                    outMsgItem.convrId = data.getId();
                                                    showMsgFromOtherConver(finalMsg);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(int i, String s) {
                                            ToastUtil.showToast(context, "获取会话失败：" + s);
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            ToastUtil.showToast(context, "获取会话失败！");
                                        }
                                    });
                                }
                            }
                            // The batch is sorted by timestamp and appended at the end, and then
                            // the list jumps to the last row. currTimestamp is re-read from row 0
                            // in case the adapter was empty before.
                            Collections.sort(items, new MessageInfoComparator());
                            listAdapter.addAll(items);
                            listAdapter.notifyDataSetChanged();

                            listView.setSelection(listAdapter.getCount());
                            if (listAdapter.getCount() > 0) {
                                currTimestamp = listAdapter.getItem(0).getTimestamp();
                            }

                            return;
                        }
                    } else if ("cn.jaldevel.message.MessageEventArgs.ACTION_SENT".equals(action)) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        Log.i(TAG, eventArgs.getUuid());

                        if (listAdapter != null) {
                            // Marks the row with this uuid as sent successfully, which updates its
                            // status indicator.
                            listAdapter.updateSendByUUID(eventArgs.getUuid(), SendState.STATE_SEND_SUCCESS);
                        }
                    } else if ("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED".equals(action)) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        Log.i(TAG, eventArgs.getUuid());
                        if (listAdapter != null) {
                            // The row is replaced with a fresh database read so that it picks up
                            // the downloaded file's local path.
                            listAdapter.updateItem(messageManager.getDaoManager().getMessageInfoByUUID(eventArgs.getUuid()));
                        }
                    } else if ("cn.jaldevel.message.MessageEventArgs.ACTION_PROGRESS".equals(action)) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        Log.i(TAG, eventArgs.getUuid());
                        if (listAdapter != null) {
                            // Converts the byte counts to a whole percentage. For example, current
                            // 300 and total 1200 give (int)(30000.0 / 1200) = 25.
                            listAdapter.updateProgress(eventArgs.getUuid(), (int) (eventArgs.getCurrent() * 100.0 / eventArgs.getTotal()));
                        }
                    } else if ("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE".equals(action)) {
                        MessageEventArgs eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgs");
                        if (eventArgs == null) {
                            return;
                        }

                        // A change event carries either a single uuid or a batch of messages. In
                        // both cases the database copy replaces or inserts the row, but only when
                        // it belongs to the open conversation, and the cursor is refreshed
                        // afterwards.
                        if (!TextUtils.isEmpty(eventArgs.getUuid())) {
                            Log.i(TAG, "MessageEventArgs.ACTION_CHANGE : uuid=" + eventArgs.getUuid());
                            MessageInfo info = messageManager.getDaoManager().getMessageInfoByUUID(eventArgs.getUuid());
                            if (listAdapter != null && info.getConversationId() != null && info.getConversationId().equals(item.convrId)) {
                                info.setShowMessage(MentionUtils.mention2Show(info.getMessage()));

                                listAdapter.insertOrReplaceItem(info);
                                if (listAdapter.getCount() > 0) {
                                    currTimestamp = listAdapter.getItem(0).getTimestamp();
                                }
                            }
                        } else if (eventArgs.getDatas() != null && eventArgs.getDatas().length > 0) {
                            Log.i(TAG, "MessageEventArgs.ACTION_CHANGE : count=" + eventArgs.getCount());
                            for (MessageInfo data : eventArgs.getDatas()) {
                                if (data != null) {
                                    MessageInfo info = messageManager.getDaoManager().getMessageInfoByUUID(data.getUuid());

                                    if (listAdapter != null && info.getConversationId() != null && info.getConversationId().equals(item.convrId)) {
                                        info.setShowMessage(MentionUtils.mention2Show(info.getMessage()));

                                        listAdapter.insertOrReplaceItem(info);

                                        if (listAdapter.getCount() > 0) {
                                            currTimestamp = listAdapter.getItem(0).getTimestamp();
                                        }

                                    }
                                }
                            }
                        }
                    } else if (TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_CHANGE, action)) {
                        ConversationEventArgs arg = intent.getParcelableExtra("EXTRA_ARGS");
                        if (arg == null) {
                            return;
                        }
                        if (messageManager == null
                                || item == null
                                || arg.getConversationId() != item.convrId) {
                            return;
                        }

                        final Conversation conversation = messageManager.getDaoManager().getConversation(arg.getConversationId());

                        if (conversation == null) {
                            finish();
                        } else {
                            initChatRoom();
                            // For ordinary group chats the title is first set to the name and then
                            // replaced by the member-count string once the accounts arrive.
                            // Dispatch-group chats keep their title.
                            if (conversation.isGroupChat() && !conversation.isDispGroupChat()) {
                                tvTitle.setText(conversation.getName());
                                tvMakeTake.setText(R.string.message_make_audio_meet);
                                tvMakeVideo.setText(R.string.message_make_video_meet);
                                messageManager.getConversationAccounts(conversation.getId(), new ICallBack<List<ConvrAccount>>() {
                                    @Override
                                    public void onSuccess(String s, List<ConvrAccount> accounts) {
                                        if (!conversation.isDispGroupChat()) {
                                            tvTitle.setText(getResources().getString(R.string.message_send_title, accounts.size()));
                                        }
                                    }

                                    @Override
                                    public void onFail(int i, String s) {
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                    }
                                });
                            }
                        }
                    } else if (TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_CLEAN, intent.getAction())) {
                        ConversationEventArgs arg = intent.getParcelableExtra("EXTRA_ARGS");
                        if (arg == null) {
                            return;
                        }
                        if (messageManager == null
                                || item == null
                                || arg.getConversationId() != item.convrId) {
                            return;
                        }

                        // listAdapter stays non-null after clear, so the reloaded first page goes
                        // through the prepend branch of onPostExecute instead of creating a new
                        // adapter.
                        listAdapter.clear();
                        initData();
                    } else if (TextUtils.equals(ConversationEventArgs.ACTION_CONVERSATION_DELETE, intent.getAction())) {
                        ConversationEventArgs arg = intent.getParcelableExtra("EXTRA_ARGS");
                        if (arg == null) {
                            return;
                        }
                        if (messageManager == null
                                || item == null
                                || arg.getConversationId() != item.convrId) {
                            return;
                        }

                        ToastUtil.showToast(context, R.string.conversation_msg_record_toast_delete);
                        // The conversation was deleted elsewhere. The screen shows a toast and
                        // closes 300 ms later.
                        finishAfterDelay(300);
                    } else if (TextUtils.equals(NoticeEventArgs.ACTION_NOTICE_CHANGE, action)) {
                        // A notice change reloads the notice banner only once the conversation id
                        // is known.
                        if (item != null && item.convrId != 0) {
                            loadUnreadNotice(item.convrId);
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_SENT");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_PROGRESS");
        filter.addAction("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
        filter.addAction(ConversationEventArgs.ACTION_CONVERSATION_DELETE);
        filter.addAction(NoticeEventArgs.ACTION_NOTICE_CHANGE);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * destroy 广播接收者
     */
    private void destroyBroadcastReceiver() {
        // Unregisters only if initBroadcastReceiver created the receiver, which avoids the
        // exception that unregistering an unknown receiver throws.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * listView滚到到底部
     */
    private void scrollToBottom() {
        // Selects the last row (count - 1). Nothing happens before the first load has created the
        // adapter.
        if (listView != null && listAdapter != null) {
            listView.setSelection(listAdapter.getCount() - 1);
            Log.i(TAG, "scrollToBottom: firstIndex=" + listView.getFirstVisiblePosition());
        }
    }

    private void loadErrorFinish() {
        ToastUtil.showToast(context, R.string.message_toast_conversation_load_error);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Guard used by every send path: sending requires a resolved conversation id. It shows a toast
     * and returns false otherwise.
     */
    private boolean check() {
        if (item == null || item.convrId == 0) {
            Toast.makeText(this, "会话无效，不能发送消息", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 首次加载消息
     */
    private void initData() {
        // The first load runs on the page-data executor. jumpMsgUUID is passed along so the first
        // page can end at a specific message.
        shouldFinished = true;
        new MessageLoadTask(messageManager, LOADER_MSGS_FIRST, jumpMsgUUID).executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), LOADER_MSGS_FIRST);
    }

    /**
     * 下拉刷新，加载更早的消息
     */
    private void refreshData() {
        // Pull-to-refresh. The REFRESH load type makes doInBackground page backwards from
        // currTimestamp instead of loading the newest rows.
        shouldFinished = true;
        new MessageLoadTask(messageManager, LOADER_MSGS_REFRESH, jumpMsgUUID).executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor(), LOADER_MSGS_FIRST);
    }

    @Override
    public void onBack(View view) {
        // While multi-selection is active, back leaves selection mode instead of closing the
        // screen. onBackPressed behaves the same way.
        if (isMultiSelection()) {
            hideMultiSelection();
        } else {
            super.onBack(view);
        }
    }

    @Override
    public void onBackPressed() {
        if (isMultiSelection()) {
            hideMultiSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker or camera, is ignored before
        // the request code is looked at.
        if (resultCode != RESULT_OK) {
            return;
        }
        Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ",...)");

        switch (requestCode) {
            case REQUEST_CODE_TAKE_IMAGE:        //拍照
            case REQUEST_CODE_TAKE_VIDEO:        //拍摄视频
                // PhoneUtils resolves the captured file from storageFile or the returned Intent.
                // Over the 4 MiB limit on 2G/3G a warning dialog comes first. Otherwise videos
                // still ask for confirmation and photos are sent straight away.
                final File file = PhoneUtils.getActivyResultMediaFile(this, storageFile, data);
                if (file != null && file.exists()) {
                    if (NetUtils.isNow2G3G(this) && file.length() > FILE_SIZE_LIMIT) {
                        Log.d(TAG, "2G/3G file > " + FILE_SIZE_LIMIT);
                        new BaseDialog(this).builder()
                                .setMessage("选择的文件较大，当前网络环境下传输失败的几率较高！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doSendMediaFile(requestCode, file);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
                            new BaseDialog(this).builder()
                                    .setMessage("是否发送视频：" + file.getName())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doSendMediaFile(requestCode, file);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            doSendMediaFile(requestCode, file);
                        }
                    }
                } else {
                    Log.e(TAG, "file=null");
                    Toast.makeText(this, "拍摄失败", Toast.LENGTH_SHORT).show();
                }
                break;
            //形参为列表
            case REQUEST_CODE_PICK_IMAGE:       //本地图片选择ShowBean对象集合
            case REQUEST_CODE_PICK_VIDEO:
                // Sizes of all picked items are summed before the network check. For example,
                // three 2 MiB images total 6 MiB, which exceeds 4 MiB, so on 2G/3G the warning
                // dialog appears.
                final List<ShowBean> showBeans = (List<ShowBean>) data.getSerializableExtra(LocalImgSwitchActivity.EXTRA_DATA);
                long size = 0;
                for (ShowBean selectedItem : showBeans) {
                    size += new File(selectedItem.getPath()).length();
                }
                if (NetUtils.isNow2G3G(this) && size > FILE_SIZE_LIMIT) {
                    Log.d(TAG, "2G/3G file > " + FILE_SIZE_LIMIT);
                    new BaseDialog(this).builder()
                            .setMessage("选择的文件较大，当前网络环境下传输失败的几率较高！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doSendMediaFiles(requestCode, showBeans);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    doSendMediaFiles(requestCode, showBeans);
                }
                break;
            case REQUEST_CODE_PICK_FILE:        //选择本地文件
                // The file picker returns an array of paths. An absent or empty array ends the
                // case, and the rest follows the same total-size check as picked media.
                final String[] paths = data.getStringArrayExtra(FileSelectActivity.EXTRA_RESULT_FILE_PATHS);
                if (paths == null || paths.length == 0) {
                    break;
                }
                size = 0;
                for (String path : paths) {
                    size += new File(path).length();
                }
                if (NetUtils.isNow2G3G(this) && size > FILE_SIZE_LIMIT) {
                    Log.d(TAG, "2G/3G file > " + FILE_SIZE_LIMIT);
                    new BaseDialog(this).builder()
                            .setMessage("选择的文件较大，当前网络环境下传输失败的几率较高！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doSendMediaFiles(requestCode, paths);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    doSendMediaFiles(requestCode, paths);
                }
                break;
            case REQUEST_CODE_CHOSE_MEMBER:    //选择成员
                if (data.getExtras() == null) {
                    break;
                }
                // The chosen member comes back under the key "members" and is inserted into the
                // input box as a mention through setMemInfo.
                ConvrAccount member = data.getExtras().getParcelable("members");
                if (member != null) {
                    messageEdit.setMemInfo(member.getAccId(), member.getName());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int pos, MessageInfo item) {
        Intent intent = null;
        if (item.getType() == MessageType.TYPE_VOICE) {      //语音消息
            if (!item.getFile().localFileAvailable()) {
                ToastUtil.showToast(context, "消息没有下载完成！", 1);
                return;
            }

            if (audioPlayManager != null) {
                playVoiceMessageUUID = item.getUuid();
                if (item.getVoiceIsSeen() == 0) {
                    // 未读状态的话，点击语音则设为已读
                    messageManager.getDaoManager().markVoiceAsReadByUUID(item.getUuid());
                }

                // startOrStop toggles playback. The startPlay and stopPlay callbacks then animate
                // or reset the row identified by playVoiceMessageUUID.
                audioPlayManager.startOrStop(item.getFile().getFileLocalPath());
            }
        } else if (item.getType() == MessageType.TYPE_IMAGE) {      //图片消息,
            if (!item.getFile().localFileAvailable() && !item.getFile().thumbnailAvailable()) {
                ToastUtil.showToast(context, "消息没有下载完成！", 1);
                return;
            }

            intent = new Intent(context, PictureMsgShowActivity.class);
            intent.putExtra(PictureMsgShowActivity.EXTRA_CONVERSATION_ID, item.getConversationId());
            intent.putExtra(PictureMsgShowActivity.EXTRA_MESSAGE_UUID, item.getUuid());
        } else if (MessageType.isFileMessage(item.getType())) {    //文本文件，二进制文件，视频消息(文件消息)
            if (item.getFile().localFileAvailable()) {      //已下载
                // A content Uri from StorageUtil, together with the read-grant flag, lets the
                // external viewer open the local file. The MIME type comes from the file name.
                Uri uri = StorageUtil.getUriForFile(context, new File(item.getFile().getFileLocalPath()));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, FileUtils.getMimeType(item.getFile().getFileName()));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {      //未下载
                intent = new Intent(context, MessageFileDownloadActivity.class);
                intent.putExtra(MessageFileDownloadActivity.EXTRA_MSG_UUID, item.getUuid());
            }
        }

        if (intent != null) {
            // Without an app for the MIME type, startActivity throws ActivityNotFoundException,
            // which is caught and shown as a toast.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtil.showToast(context, R.string.message_file_download_toast_open_error);
            }
        }
    }

    @Override
    public void onClickError(int pos, final MessageInfo item) {
        // Only the user's own messages that failed or were cancelled offer a resend. Nothing is
        // resent without a connection, and text messages resend by uuid while media messages
        // re-upload with a new callback.
        if (item.getIsSend() && (item.getSendState() == SendState.STATE_SEND_FAILED || item.getSendState() == SendState.STATE_CANCEL_SEND)) {
            new BaseDialog(context).builder()
                    .setMessage("是否重传？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!PahoHepler.getInstance().isConnect()) {
                                Toast.makeText(context, "等待连接……", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (item.getType() == MessageType.TYPE_TEXT) {
                                messageManager.resendMessage(item.getUuid());
                            } else {
                                messageManager.resendMedia(item.getUuid(), new SendMediaCallback());
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onItemLongClick(int pos, final MessageInfo item) {
        if (item.getType() == MessageType.TYPE_TEXT) {
            if (longClickSelectPopupWindow == null) {
                longClickSelectPopupWindow = new ItemSelectPopupWindow(context, true);
            }
            List<String> list = new ArrayList<>();
            list.add("复制");
            list.add("转发");
            if (item.getIsSend() && (item.getSendState() == SendState.STATE_SEND_FAILED || item.getSendState() == SendState.STATE_CANCEL_SEND)) {
                list.add("重新发送");
            }
            list.add("多选");
            longClickSelectPopupWindow.setOnItemSelectListener(new ItemSelectPopupWindow.OnItemSelectListener() {
                @Override
                public void onItemSelected(int pos, String value) {
                    if ("复制".equals(value)) {
                        // Copies the display form produced by mention2Show rather than the raw
                        // stored message.
                        PhoneUtils.copyText(context, MentionUtils.mention2Show(item.getMessage()).toString());
                    } else if ("重新发送".equals(value)) {
                        messageManager.resendMessage(item.getUuid());
                    } else if ("转发".equals(value)) {
                        // Forwarding text goes through the share screen as a plain-text
                        // ACTION_SEND, not through server message ids.
                        Intent intent = new Intent(ChatRoomActivity.this, ShareToChatRoomActivity.class);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, item.getMessage());
                        startActivity(intent);
                    } else if ("多选".equals(value)) {
                        showMultiSelection();
                    }
                }
            });
            longClickSelectPopupWindow.showPopupWindow(moreMedias, list);
            return true;
        } else if (item.getType() == MessageType.TYPE_VIDEO) {
            if (item.getSendState() == SendState.STATE_SEND_SUCCESS) {
                if (longClickSelectPopupWindow == null) {
                    longClickSelectPopupWindow = new ItemSelectPopupWindow(context, true);
                }
                List<String> list = new ArrayList<>();
                list.add("转发");
                list.add("多选");
                longClickSelectPopupWindow.setOnItemSelectListener(new ItemSelectPopupWindow.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int pos, String value) {
                        if ("转发".equals(value)) {
                            Long convrId = item.getConversationId();
                            Long msgId = item.getServerId();
                            // A video without a conversation id or server id can only be forwarded
                            // by its local uuid; otherwise its server id is used.
                            if (convrId == null || msgId == null) {
                                ShareToChatRoomActivity.transmitMessages(context, item.getUuid());
                            } else {
                                ShareToChatRoomActivity.transmitMessages(context, convrId, new long[]{msgId});
                            }
                        } else if ("多选".equals(value)) {
                            showMultiSelection();
                        }
                    }
                });
                longClickSelectPopupWindow.showPopupWindow(moreMedias, list);
                return true;
            }
        }
        // Rows that reach this point are non-text, non-video, or videos not yet sent successfully.
        // A state cannot be SUCCESS and FAILED at once, so at most one of this block and the next
        // runs.
        if (item.getSendState() == SendState.STATE_SEND_SUCCESS) {
            if (longClickSelectPopupWindow == null) {
                longClickSelectPopupWindow = new ItemSelectPopupWindow(context, true);
            }
            List<String> list = new ArrayList<>();
            list.add("多选");
            longClickSelectPopupWindow.setOnItemSelectListener(new ItemSelectPopupWindow.OnItemSelectListener() {
                @Override
                public void onItemSelected(int pos, String value) {
                    if ("多选".equals(value)) {
                        showMultiSelection();
                    }
                }
            });
            longClickSelectPopupWindow.showPopupWindow(moreMedias, list);
        }
        if (item.getIsSend() && (item.getSendState() == SendState.STATE_SEND_FAILED || item.getSendState() == SendState.STATE_CANCEL_SEND)) {
            new BaseDialog(context).builder()
                    .setMessage("是否重传？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!PahoHepler.getInstance().isConnect()) {
                                Toast.makeText(context, "等待连接……", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (item.getType() == MessageType.TYPE_TEXT) {
                                messageManager.resendMessage(item.getUuid());
                            } else {
                                messageManager.resendMedia(item.getUuid(), new SendMediaCallback());
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public void onClickDownload(int pos, MessageInfo item) {
        // Only rows whose state is FAILED retry the thumbnail download. The retry also needs a
        // live manager connection and a network.
        if (item.getSendState() == SendState.STATE_SEND_FAILED) {
            if (messageManager == null || !messageManager.isConnect() || !NetworkUtils.checkNet(context)) {
                return;
            }
            messageManager.messageThumbDownloadAgain(item.getUuid());
        }
    }

    @Override
    public void onClickProfile(int pos, MessageInfo item) {
        // Fetches the sender's account detail from the server, then opens the contact screen by
        // its member id. A null detail or any failure shows the same toast.
        contactManager.requestAccountDetail(item.getSenderId(), new velvirio.cn.contact.http.ICallBack<AccountDetail>() {
            @Override
            public void onResponseSuccess(AccountDetail accountDetail) {
                if (accountDetail != null) {
                    Intent intent = new Intent(ChatRoomActivity.this, ContactDetailActivity.class);
                    intent.putExtra("id", accountDetail.getMemId().longValue());
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_member_id_error);
                }
            }

            @Override
            public void onResponseFail(int i, String s) {
                ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_member_id_error);
            }

            @Override
            public void onFailure(Throwable throwable) {
                ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_member_id_error);
            }
        });
    }

    @Override
    public void onToggleSelect(int pos, MessageInfo item) {
        tvSelectedCount.setText(getString(R.string.message_selected_count, listAdapter.getSelectedCount()));
        ivSelectedAll.setSelected(listAdapter.isSelectedAll());
    }

    @Override
    public void startPlay() {
        if (listAdapter != null) {
            listAdapter.startPlayVoice(playVoiceMessageUUID);
        }
    }

    @Override
    public void stopPlay() {
        if (listAdapter != null) {
            listAdapter.stopPlayVoice();
            playVoiceMessageUUID = null;
        }
    }

    /**
     * Accepts an inserted chunk only if every character matches INPUT_PATTERN. Otherwise it
     * returns "", which drops the whole insertion. Only the new text is checked, never the
     * existing content in dest.
     */
    private static class MessageInputFilter implements InputFilter {
        /**
         * The pattern allows two character ranges, the first being printable ASCII from space to
         * tilde. It is compiled once and shared by every filter instance.
         */
        private static Pattern INPUT_PATTERN = Pattern.compile("^[ -~Α-￥]*$");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            return doFilter(source.toString()) ? source : "";
        }

        private boolean doFilter(String str) {
            return INPUT_PATTERN.matcher(str).matches();
        }
    }

    public void onShowInfoClick() {
        // Opens the info screen only for a positive conversation id that is still present in the
        // local DAO.
        if (item.convrId > 0 && messageManager.getDaoManager().getConversation(item.convrId) != null) {
            Intent intent = new Intent(this, MsgInfoActivity.class);
            intent.putExtra(MsgInfoActivity.EXTRA_CONVERSATION_ID, item.convrId);
            startActivity(intent);
        } else {
            ToastUtil.showToast(context, R.string.message_toast_convr_id_error);
        }
    }

    /**
     * 语音图标点击时执行
     *
     * @param isOption 是否保存当前输入方式
     */
    protected void onToggleVoiceOrText(boolean isOption) {
        if (messageEdit.getVisibility() == View.VISIBLE) {
            messageEdit.setVisibility(View.GONE);
            speakTextView.setVisibility(View.VISIBLE);
            changeVoiceBtn.setImageResource(R.drawable.btn_wenzishuru);
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            messageEdit.setVisibility(View.VISIBLE);
            speakTextView.setVisibility(View.GONE);
            changeVoiceBtn.setImageResource(R.drawable.btn_yuyinshuru);
        }
        if (moreMedias.getVisibility() == View.VISIBLE) {
            moreMedias.setVisibility(View.GONE);
        }
        if (isOption) {
            updatePersonOperation();
        }
    }

    private void closeMoreMediaView() {
        if (moreMedias.getVisibility() == View.VISIBLE) {
            moreMedias.setVisibility(View.GONE);
        }
    }

    /**
     * "+"号图片点击执行
     */
    protected void onToggleMediaClicked() {
        // The keyboard is hidden before the panel opens. Focus then moves to the panel, because
        // the input box's focus listener hides the panel whenever the box gains focus.
        if (moreMedias.getVisibility() == View.VISIBLE) {
            moreMedias.setVisibility(View.GONE);
        } else {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(messageEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            moreMedias.setVisibility(View.VISIBLE);
            moreMedias.requestFocus();
            moreMedias.requestFocusFromTouch();
        }
    }

    /**
     * 发送文本消息
     */
    private void onSendButtonClicked() {
        // Sends the text returned by getSendMsg. Empty text is ignored, and anything longer than
        // 200 characters shows a toast and keeps the text. For example, 201 characters are
        // rejected.
        if (!check()) {
            return;
        }
        String message = messageEdit.getSendMsg();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (message.length() > 200) {
            ToastUtil.showToast(this, R.string.message_send_toast_text_too_long);
            return;
        }
        try {
            messageManager.sendMessage(item.convrId, message);
            Log.i(TAG, "onSendButtonClicked: message = "+ message);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The box is cleared even when sendMessage threw, because the exception is only logged.
        messageEdit.clear();
        scrollToBottom();
    }

    /**
     * 发送视屏
     */
    private void onSendVideoClicked() {
        if (!check()) {
            return;
        }
        if (itemSelectPopupWindow == null) {
            itemSelectPopupWindow = new ItemSelectPopupWindow(this);
        }
        List<String> list = new ArrayList<>();
        list.add("相册");
        itemSelectPopupWindow.setOnItemSelectListener(new ItemSelectPopupWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(int pos, String value) {

                if (!isPermission_STORAGE) {
                    ToastUtil.showToast(context, "没有读写存储权限，请设置对应权限");
                    return;
                }
                if ("拍摄".equals(value)) {
                    if (!isPermission_CAMERA) {
                        ToastUtil.showToast(context, "没有相机权限，请设置授权相机权限");
                        return;
                    }
                    storageFile = StorageUtil.getVideoOutputDirFile(context);
                    PhoneUtils.takeVideo(ChatRoomActivity.this, storageFile.getAbsolutePath(), REQUEST_CODE_TAKE_VIDEO, 10, 1048576, 640, 480, false);
                } else if ("相册".equals(value)) {
                    // The album picker receives choose_type 1 here and 0 for pictures, and returns
                    // a list of ShowBean under LocalImgSwitchActivity.EXTRA_DATA.
                    Intent intent = new Intent(ChatRoomActivity.this, LocalImgSwitchActivity.class);
                    intent.putExtra("choose_type", 1);
                    startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
                }
            }
        });
        itemSelectPopupWindow.showPopupWindow(moreMedias, list);
    }

    /**
     * 发送图片
     */
    private void onSendPictureClicked() {
        if (!check()) {
            return;
        }
        if (itemSelectPopupWindow == null) {
            itemSelectPopupWindow = new ItemSelectPopupWindow(this);
        }
        List<String> list = new ArrayList<>();
        list.add("拍照");
        list.add("相册");
        itemSelectPopupWindow.setOnItemSelectListener(new ItemSelectPopupWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(int pos, String value) {
                // Storage permission is checked before either choice, and the camera choice also
                // needs camera permission. Both refusals show a toast and launch nothing.
                if (!isPermission_STORAGE) {
                    ToastUtil.showToast(context, "没有读写存储权限，请设置对应权限");
                    return;
                }

                if ("拍照".equals(value)) {
                    if (!isPermission_CAMERA) {
                        ToastUtil.showToast(context, "没有相机权限，请设置授权相机权限");
                        return;
                    }
                    // storageFile is set before the camera starts so onActivityResult can find the
                    // photo. The camera receives it as a Uri from StorageUtil.
                    storageFile = StorageUtil.getPictureOutputFile(context);
                    PhoneUtils.takePhoto(ChatRoomActivity.this, StorageUtil.getUriForFile(getApplicationContext(), storageFile), REQUEST_CODE_TAKE_IMAGE);
                } else if ("相册".equals(value)) {
                    Intent intent = new Intent(ChatRoomActivity.this, LocalImgSwitchActivity.class);
                    intent.putExtra("choose_type", 0);
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                }
            }
        });
        itemSelectPopupWindow.showPopupWindow(moreMedias, list);
    }

    /**
     * Hold-to-talk works as a small state machine. DOWN starts a fresh recording, MOVE toggles
     * cancel mode by finger height, UP or CANCEL stops the recording and sends or discards it, and
     * a 60 s timer can end it early with a dialog. Its handlers run on the thread that created the
     * listener.
     */
    private class PressToSpeakListener implements View.OnTouchListener {
        private MediaRecorder recorder;
        private long startRecordTime;
        private File tmpFile;
        /**
         * Raw amplitude is divided by BASE before the decibel formula. SPACE is the 300 ms
         * interval between volume polls, and MAX_AUDIO_LIMIT is 60,000 ms.
         */
        private final int BASE = 600;
        private final long SPACE = 300;
        private final int MAX_AUDIO_LIMIT = 60 * 1000;
        private boolean prepareCancel = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Recording is refused while sipContext reports a current session, and so is any
            // recording without a resolved conversation.
            if (sipContext.getCurrentSession() != null) {
                ToastUtil.showToast(context,"正在通话中....");
                return false;
            }

            if (!check()) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Before a new recording starts, a leftover recorder from a previous press is
                    // stopped and released, its unsent file is deleted, and a pending limit timer
                    // is cancelled.
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                    }
                    if (tmpFile != null && tmpFile.exists()) {
                        tmpFile.delete();
                        tmpFile = null;
                    }
                    limitHandler.removeCallbacks(limitRunable);
                    // The file is named after the current time in milliseconds with an .aac
                    // suffix, inside the app's voice folder. getRecordFile returns null when the
                    // file cannot be created, and then the press is ignored.
                    tmpFile = getRecordFile();

                    if (tmpFile == null) {
                        return false;
                    }

                    if (!isPermission_STORAGE) {
                        ToastUtil.showToast(context, "没有读写存储权限，请设置对应权限");
                        return false;
                    }

                    if (!isPermission_RECORD_AUDIO) {
                        ToastUtil.showToast(context, "没有录音权限，请设置授权录音权限");
                        return false;
                    }

                    // Records microphone input as AAC in an ADTS stream. A prepare failure
                    // releases the recorder and ends the gesture without any UI change.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(tmpFile.getAbsolutePath());
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        // A prepare failure is logged, and the recorder is released without starting.
                        SCLog.e(TAG, e.toString());
                        recorder.release();
                        recorder = null;
                        return false;
                    }
                    recorder.start();
                    // startRecordTime feeds the 1.5 s minimum in stopRecord. updateMicState(true)
                    // starts the volume-polling loop.
                    startRecordTime = System.currentTimeMillis();
                    prepareCancel = false;
                    updateMicState(true);
                    // The overlay appears only after 500 ms. A tap released earlier cancels this
                    // runnable in stopRecord, so neither the overlay nor the 60 s timer ever
                    // starts.
                    recordHandler.postDelayed(initRecordViewRunnable, 500);
                    break;
                // No break here: CANCEL sets prepareCancel and then runs the UP branch, so the
                // recording is stopped and its file deleted.
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture ends the recording and discards the file.
                    prepareCancel = true;
                case MotionEvent.ACTION_UP:
                    // Once the 60 s limit has fired, lifting the finger does nothing. The limit
                    // dialog's buttons call stopRecord instead.
                    if (!isInLimit) {   // 达到录音时长上限后由限时对话框处理
                        recordImageView.setImageResource(R.drawable.icon_msg_send_vol_1);
                        recordLayout.setVisibility(View.GONE);
                        SCLog.w(TAG, "录音文件：" + tmpFile.getAbsolutePath());
                        stopRecord();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Touch coordinates are relative to the talk view, so a negative y means the
                    // finger is above its top edge. For example, y = -80 switches to cancel mode
                    // and y = -20 switches back.
                    if (event.getY() < -50) {
                        recordTextView.setText(R.string.message_send_voice_cancel);
                        recordTextView.setBackgroundResource(R.color.msg_voice_text_cancel);
                        recordImageView.setImageResource(R.drawable.icon_quxiao);
                        prepareCancel = true;
                    } else {
                        recordTextView.setText(R.string.message_send_voice_pull_up);
                        recordTextView.setBackgroundColor(Color.TRANSPARENT);
                        prepareCancel = false;
                        // Refreshes the icon once without scheduling another poll, because the
                        // loop started on DOWN is still running.
                        updateMicState(false);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        File getRecordFile() {
            File rootDir = new File(SCFileUtils.bindAppPacketToPath(context), "voice");
            File file = new File(rootDir, System.currentTimeMillis() + ".aac");
            if (!file.exists()) {
                if (!SCFileUtils.createFile(file)) {
                    return null;
                }
            }
            return file;
        }

        /**
         * Cancels the poll, overlay and limit callbacks first so none of them fires after release.
         * stop() is wrapped because MediaRecorder throws when stopped in an unusable state. The
         * file is then sent, or deleted when it was cancelled, shorter than 1500 ms, or larger
         * than 30 MiB (31,457,280 bytes).
         */
        void stopRecord() {
            recordHandler.removeCallbacks(recordRunnable);
            recordHandler.removeCallbacks(initRecordViewRunnable);
            limitHandler.removeCallbacks(limitRunable);
            if (tmpFile != null && tmpFile.exists()) {
                if (recorder != null) {
                    try {
                        recorder.setOnErrorListener(null);
                        recorder.setOnInfoListener(null);
                        recorder.setPreviewDisplay(null);
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        Log.i("Exception", Log.getStackTraceString(e));
                    } catch (RuntimeException e) {
                        Log.i("Exception", Log.getStackTraceString(e));
                    } catch (Exception e) {
                        Log.i("Exception", Log.getStackTraceString(e));
                    }
                    recorder.release();
                    recorder = null;
                    if (!prepareCancel) {   //没取消就发送，取消就删除文件
                        // For example, a release after 1.2 s is under 1500 ms, so the file is
                        // deleted with a toast.
                        if ((System.currentTimeMillis() - startRecordTime) < 1500) {
                            ToastUtil.showToast(context, "录音少于1秒");
                            tmpFile.delete();
                        } else if (tmpFile.length() > 30 * 1024 * 1024) {
                            ToastUtil.showToast(context, "上传音频文件过大");
                            tmpFile.delete();
                        } else {
                            doSendMediaFile(REQUEST_CODE_TAKE_AUDIO, tmpFile);
                            // The reference is dropped after the file is handed to the sender, so
                            // the next DOWN does not delete a file that is still being uploaded.
                            tmpFile = null;
                        }
                    } else {
                        tmpFile.delete();
                    }
                }
            }
        }

        void updateMicState(boolean isContinue) {
            if (recorder != null) {
                // Converts amplitude to a level: amp / 600, then 20·log10 of that when it is above
                // 1, else 0. For example, 1800 gives 3, then 9 (from 9.54), and icon index 9 / 4 =
                // 2. An amplitude of 6000 gives 10, then 20, and index 5, which is clamped to 4.
                int mic = recorder.getMaxAmplitude() / BASE;
                Log.e(TAG, "getMaxAmplitude: " + recorder.getMaxAmplitude());
                if (mic > 1) {
                    mic = (int) (Math.log10(mic) * 20);
                } else {
                    mic = 0;
                }
                // Only the polling loop passes true, which keeps it going every 300 ms. One-off
                // refreshes pass false.
                if (isContinue) {
                    recordHandler.postDelayed(recordRunnable, SPACE);
                }
                final int db = mic;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The volume icon is not updated while the cancel icon is showing.
                        if (!prepareCancel) {
                            int volumeId = db / 4;
                            if (volumeId < 0) {
                                volumeId = 0;
                            } else if (volumeId > ChatRoomActivity.this.recordIds.length - 1) {
                                volumeId = ChatRoomActivity.this.recordIds.length - 1;
                            }
                            ChatRoomActivity.this.recordImageView.setImageResource(ChatRoomActivity.this.recordIds[volumeId]);
                        }
                    }
                });
            }
        }

        final Handler recordHandler = new Handler();
        final Runnable recordRunnable = new Runnable() {
            @Override
            public void run() {
                updateMicState(true);
            }
        };

        /**
         * Runs 500 ms after the press. It shows the overlay, resets the hint, starts the 60 s
         * limit from that moment and gives a 30 ms vibration.
         */
        final Runnable initRecordViewRunnable = new Runnable() {
            @Override
            public void run() {
                recordLayout.setVisibility(View.VISIBLE);
                recordTextView.setText(R.string.message_send_voice_pull_up);
                recordTextView.setBackgroundColor(Color.TRANSPARENT);
                limitHandler.postDelayed(limitRunable, MAX_AUDIO_LIMIT);
                vibrator.vibrate(30);
            }
        };

        /**
         * True from the moment the limit fires until a dialog button is pressed. During that time
         * ACTION_UP leaves the recording to the dialog.
         */
        private boolean isInLimit = false;
        private final Handler limitHandler = new Handler();
        /**
         * Stops capturing at 60 s and asks whether to send. Each button sets prepareCancel and
         * calls stopRecord, which releases the recorder and then sends or deletes the file.
         */
        private final Runnable limitRunable = new Runnable() {
            @Override
            public void run() {
                isInLimit = true;
                recordImageView.setImageResource(R.drawable.icon_msg_send_vol_1);
                recordLayout.setVisibility(View.GONE);
                SCLog.w(TAG, "录音文件：" + tmpFile.getAbsolutePath());
                if (recorder != null) {
                    recorder.stop();
                    new BaseDialog(context)
                            .builder()
                            .setMessage("录音时间不能超过60秒！，是否发送录音")
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prepareCancel = true;
                                    stopRecord();
                                    isInLimit = false;
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prepareCancel = false;
                                    stopRecord();
                                    isInLimit = false;
                                }
                            })
                            .show();
                }
            }
        };
    }

    /**
     * isOption is true for the talk-back button (voice) and false for the video button. The target
     * member comes from memId directly or from the conversation's ConvrOrg type. Otherwise the
     * conversation's accounts are fetched: a single chat calls the first other member, and a group
     * opens the meeting screen.
     */
    public void onMakeCallClick(boolean isOption) {
        if (item.memId == 0 && item.convrId == 0) {
            ToastUtil.showToast(this, R.string.message_toast_get_tel_error);
        } else if (item.memId != 0) {
            getMemberAndMakeCall(item.memId, isOption);
        } else {    //排除成员相关，判断是否为人员相关（单聊）
            ConvrOrg org = messageManager.getDaoManager().getConvrOrg(item.convrId);
            if (org.getType() == ConvrOrg.TYPE_ACCOUNT_MEM_ID) {
                getMemberAndMakeCall(org.getOrgId(), isOption);
            } else if (org.getType() == ConvrOrg.TYPE_ACCOUNT_ACC_ID) {
                contactManager.requestAccountDetail(org.getOrgId(), new  velvirio.cn.contact.http.ICallBack<AccountDetail>() {
                    @Override
                    public void onResponseSuccess(AccountDetail accountDetail) {
                        // An account-id org is converted to a member id through the account detail
                        // before the call.
                        getMemberAndMakeCall(accountDetail.getMemId(), isOption);
                    }

                    @Override
                    public void onResponseFail(int i, String s) {
                        ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_tel_error);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_tel_error);
                    }
                });
            } else {
                messageManager.getConversationAccounts(item.convrId, new ICallBack<List<ConvrAccount>>() {
                    @Override
                    public void onSuccess(String s, List<ConvrAccount> accounts) {
                        if (accounts.size() == 0) {
                            ToastUtil.showToast(ChatRoomActivity.this, R.string.message_toast_get_tel_error);
                            return;
                        }
                        Conversation conversation = messageManager.getDaoManager().getConversation(item.convrId);
                        // In a non-group conversation, the first account that is not the current
                        // user is called, and the method returns.
                        if (conversation != null && conversation.getGroupChat() == 0) {
                            for (ConvrAccount account : accounts) {
                                if (userId != null && userId == account.getAccId()) {
                                    continue;
                                }
                                getMemberAndMakeCall(account.getMemId(), isOption);
                                return;
                            }
                        }
                        // Group conversations build meeting members from accounts that have a
                        // phone number, leaving out the current user. The meeting type extra is
                        // the negation of isOption.
                        ArrayList<MeetingMember> members = new ArrayList<>();
                        for (ConvrAccount account : accounts) {
                            if (TextUtils.isEmpty(account.getTel()) || (userId != null && account.getAccId() == userId)) {
                                continue;
                            }
                            members.add(new MeetingMember(account));
                        }
                        Intent intent = new Intent(ChatRoomActivity.this, NewMeetingActivity.class);
                        intent.putParcelableArrayListExtra("extra_meet_members", members);
                        intent.putExtra("extra_meet_type", !isOption);

                        startActivity(intent);
                    }

                    @Override
                    public void onFail(int i, String s) {
                        ToastUtil.showToast(context, "获取会话成员失败！" + s);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ToastUtil.showToast(context, "获取会话成员失败！");
                    }
                });
            }
        }
    }

    /**
     * 切换聊天室
     */
    public void onChangeChatRoom() {
        // Reopens this activity for the conversation named in the banner. CLEAR_TOP plus finish
        // replaces the current screen.
        show(context, outMsgItem);
        finish();
    }

    /**
     * 选择文件发送
     */
    public void onSendFileClick() {
        // The file picker needs storage permission. Its result comes back under
        // REQUEST_CODE_PICK_FILE as an array of paths.
        if (!isPermission_STORAGE) {
            ToastUtil.showToast(context, "没有读写存储权限，请设置对应权限");
            return;
        }
        Intent intent = new Intent(context, FileSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    /**
     * 发送地理位置（暂未实现）
     */
    public void onSendLocationClick() {
    }

    /**
     * 全选或取消选择
     */
    public void onToggleSelectAllClick() {
        // Select-all is refused when more than 30 rows are loaded. Otherwise it flips the current
        // all-selected state and refreshes the counters.
        if (listAdapter.getCount() > TRANSMIT_LIMIT_COUNT) {
            ToastUtil.showToast(context, R.string.message_send_toast_select_all_out);
            return;
        }

        listAdapter.setSelectAll(!listAdapter.isSelectedAll());
        onToggleSelect(0, null);
    }

    /**
     * 转发选中的消息
     */
    public void onTransmitClick() {
        // Converts the selected uuids into server ids. Rows without a server id are left out; for
        // example, 3 selected rows where 1 has no server id yields an array of 2. The ids are
        // forwarded from this conversation through the share screen.
        if (listAdapter.getSelectedCount() == 0) {
            ToastUtil.showToast(context, R.string.message_send_toast_transmit_count_0);
            return;
        }
        List<String> selectedMsgUUID = listAdapter.getSelectedMsgUUID();
        List<Long> serverIds = new ArrayList<>(selectedMsgUUID.size());
        for (String uuid : selectedMsgUUID) {
            MessageInfo info = messageManager.getDaoManager().getMessageInfoByUUID(uuid);
            if (info != null && info.getServerId() != null) {
                serverIds.add(info.getServerId());
            }
        }
        long[] msgIds = new long[serverIds.size()];
        for (int i = 0; i < serverIds.size(); i++) {
            msgIds[i] = serverIds.get(i);
        }
        ShareToChatRoomActivity.transmitMessages(context, item.convrId, msgIds);
    }

    /**
     * 阅读最新的一条可以阅读的通知。
     */
    public void onReadNoticeClick() {
        // Acts on element 0, the notice shown in the banner. After a successful read, the notices
        // are reloaded so the banner moves to the next one or hides.
        if (unreadNoticeList.size() <= 0) {
            return;
        }
        Notice notice = unreadNoticeList.get(0);
        messageManager.requestReadNotice(notice.getId(), new ICallBack<Void>() {
            @Override
            public void onSuccess(String s, Void aVoid) {
                ToastUtil.showToast(context, R.string.notice_detail_toast_read_notice_success);
                loadUnreadNotice(item.convrId);
            }

            @Override
            public void onFail(int i, String s) {
                ToastUtil.showToast(context, getString(R.string.notice_detail_toast_read_notice_error_with_msg, i, s));
            }

            @Override
            public void onError(Throwable throwable) {
                ToastUtil.showToast(context, R.string.notice_detail_toast_read_notice_error);
            }
        });
    }

    /**
     * 打开通知详情
     */
    public void onOpenNoticeDetailClick() {
        if (unreadNoticeList.size() <= 0) {
            return;
        }
        Notice notice = unreadNoticeList.get(0);

        if (notice != null) {
            Intent intent = new Intent(context, NoticeDetailActivity.class);
            intent.putExtra("extra_notice_id", notice.getId());
            startActivity(intent);
        }
    }

    /**
     * 消息提示框
     *
     * @param msg 提示消息信息
     */
    public void showMsgFromOtherConver(String msg) {
        // Shows the text from another conversation and restarts the 3 s hide timer, so only the
        // latest message stays visible.
        notifyTextView.setVisibility(View.VISIBLE);
        notifyTextView.setText(msg);
        outMsgHandler.removeCallbacks(outMsgRunnable);
        outMsgHandler.postDelayed(outMsgRunnable, 3000);
    }

    /**
     * Orders messages by ascending timestamp. For example, 100 against 200 returns -1 and equal
     * values return 0. Both timestamps are unboxed Longs.
     */
    private static class MessageInfoComparator implements Comparator<MessageInfo> {
        @Override
        public int compare(MessageInfo o1, MessageInfo o2) {
            if (o1.getTimestamp() > o2.getTimestamp()) {
                return 1;
            }
            return o1.getTimestamp().equals(o2.getTimestamp()) ? 0 : -1;
        }
    }

    /**
     * 获取成员信息并选择号码发起呼叫
     *
     * @param memId   成员ID
     * @param isVoice 是否语音呼叫
     */
    private void getMemberAndMakeCall(long memId, final boolean isVoice) {
        // A member id of 0 or a member missing from the contact cache shows the same error toast.
        // Otherwise a number picker opens, and the chosen targetUri is dialled as a voice or video
        // call.
        if (memId == 0) {
            Toast.makeText(this, R.string.message_toast_get_tel_error, Toast.LENGTH_LONG).show();
            return;
        }
        Log.e(TAG, "getMemberAndMakeCall : " + isVoice);
        OrgMember orgMember = contactManager.getOrgMemberById(memId);
        if (orgMember == null) {
            Toast.makeText(this, R.string.message_toast_get_tel_error, Toast.LENGTH_LONG).show();
        } else {
            if (telSelectPopupWindow == null) {
                telSelectPopupWindow = new TelSelectPopupWindow(this);
            }
            // The listener is replaced on every call, so the shared popup always uses the isVoice
            // value of the latest button press.
            telSelectPopupWindow.setOnTelSelectedListener(new TelSelectPopupWindow.OnTelSelectedListener() {
                @Override
                public void onTelSelect(String value, String targetUri) {
                    Log.e(TAG, "getMemberAndMakeCall setOnTelSelectedListener : " + isVoice);
                    if (isVoice) {
                        CallUtil.makeCall(ChatRoomActivity.this, sipContext, "voice_call", targetUri);
                    } else {
                        CallUtil.makeCall(ChatRoomActivity.this, sipContext, "video_call", targetUri);
                    }
                }
            });
            telSelectPopupWindow.showPopupWindow(tvMakeTake, orgMember);
        }
    }

    private boolean isMultiSelection() {
        return listAdapter != null && listAdapter.isMultiSelection();
    }

    /**
     * Selection mode hides the input bar and shows the select-and-forward bar. It closes the media
     * panel too, while hiding selection mode only restores the input bar.
     */
    private void showMultiSelection() {
        llInputLayout.setVisibility(View.GONE);
        clSelected.setVisibility(View.VISIBLE);
        listAdapter.setMultiSelection(true);
        closeMoreMediaView();
    }

    private void hideMultiSelection() {
        llInputLayout.setVisibility(View.VISIBLE);
        clSelected.setVisibility(View.GONE);
        listAdapter.setMultiSelection(false);
    }

    /**
     * Restores per-conversation UI state: the saved input mode, whether to show member names (read
     * only while the manager is connected), and the notice banner. It runs after each conversation
     * resolution and on conversation-change broadcasts.
     */
    private void initChatRoom() {
        if (item == null || item.convrId == 0) {
            return;
        }

        ChatRoomPersonOperation operation;
        operation = dao.queryBuilder().where(ChatRoomPersonOperationDao.Properties.ConversationId.eq(item.convrId)).build().unique();
        // The mode is switched only while the text box is visible, so repeated calls cannot flip
        // it back to text input.
        if (operation != null && operation.getIsOpenAudioInput()) {//语音输入状态
            if (messageEdit.getVisibility() == View.VISIBLE) {
                onToggleVoiceOrText(false);
            }
        }

        if (messageManager != null && messageManager.isConnect()) {
            ConversationState state = messageManager.getDaoManager().getConversationStateById(item.convrId);
            if (state != null) {
                this.showMemberName = state.getShowMemberName();
                if (listAdapter != null) {
                    listAdapter.setShowMemberName(showMemberName);
                }
            }
        }

        loadUnreadNotice(item.convrId);
    }

    /**
     * 记录聊天室的输入方式及最后阅读的消息
     */
    private void updatePersonOperation() {
        if (item == null || item.convrId == 0) {
            return;
        }
        ChatRoomPersonOperation operation = dao.queryBuilder().where(ChatRoomPersonOperationDao.Properties.ConversationId.eq(item.convrId)).build().unique();
        if (operation == null) {
            operation = new ChatRoomPersonOperation();
            operation.setConversationId(item.convrId);

        }
        operation.setIsOpenAudioInput(messageEdit.getVisibility() == View.GONE);
        if (listAdapter != null && listAdapter.getCount() > 0) {
            MessageInfo info = listAdapter.getItem(listAdapter.getCount() - 1);
            if (info != null) {
                operation.setLastReadMessageId(info.getId());
            }
        }
        dao.insertOrReplaceInTx(operation);
    }

    private void getAccountByOrgMember(final long memId) {
        // Looks for an existing local conversation with first argument 0 and the member id. When
        // it is found, the screen is set up at once. Otherwise the member's account id is fetched
        // and a single conversation is created on the server.
        Conversation conversation = messageManager.getDaoManager().getConversation(0, memId);
        if (conversation != null) {
            MsgItem item = new MsgItem(memId, conversation.getName());
            item.convrId = conversation.getId();
            tvTitle.setText(item.name);
            this.item = item;
            conversationId = item.convrId;
            initData();
            btnInfo.setVisibility(View.VISIBLE);
            initChatRoom();

            messageManager.requestConversationNotices(conversation.getId());
        } else {
            contactManager.requestAccountIdByOrgMemberId(memId, new velvirio.cn.contact.http.ICallBack<OrgMemberAccount>() {
                @Override
                public void onResponseSuccess(OrgMemberAccount orgMemberAccount) {
                    long id = orgMemberAccount.getAccId();
                    createConversation(id, memId);
                }

                @Override
                public void onResponseFail(int i, String s) {
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Toast.makeText(context, "获取联系人账号失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * id is the account id and memId the member id. On success the screen is set up exactly as for
     * a conversation found locally.
     */
    private void createConversation(long id, final long memId){
        // id 为账号ID
        messageManager.createSingleConversation(id, memId, new ICallBack<Conversation>() {
            @Override
            public void onSuccess(String s, Conversation data) {
                MsgItem item = new MsgItem(memId, data.getName());
                item.convrId = data.getId();
                tvTitle.setText(item.name);
                ChatRoomActivity.this.item = item;
                conversationId = item.convrId;
                initData();
                btnInfo.setVisibility(View.VISIBLE);
                initChatRoom();

                messageManager.requestConversationNotices(data.getId());
            }

            @Override
            public void onFail(int i, String s) {
                Toast.makeText(context, "创建会话失败！" + s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable throwable) {
                Toast.makeText(context, "创建会话失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes the conversation name from the server. Group chats get meeting labels and a
     * member-count title, except dispatch-group chats with a positive group id. A member fetch
     * failing with code 1203 and that exact message offers to delete the conversation.
     */
    private void getConversation(final long conversationId){
        messageManager.getConversationInfo(conversationId, new ICallBack<Conversation>() {
            @Override
            public void onSuccess(String tag, final Conversation conversation) {
                item.name = conversation.getName();
                if (conversation.getGroupChat() == 0) {
                    tvTitle.setText(item.name);
                } else {
                    tvTitle.setText(conversation.getName());
                    tvMakeTake.setText(R.string.message_make_audio_meet);
                    tvMakeVideo.setText(R.string.message_make_video_meet);
                    messageManager.getConversationAccounts(conversation.getId(), new ICallBack<List<ConvrAccount>>() {
                        @Override
                        public void onSuccess(String s, List<ConvrAccount> accounts) {
                            if (conversation.getDispGroupId() != null && conversation.getDispGroupId() > 0) {
                                return;
                            }
                            tvTitle.setText(getResources().getString(R.string.message_send_title, accounts.size()));
                        }

                        @Override
                        public void onFail(int i, String s) {
                            Log.i(TAG, "myDebug onFail code=" + i + ",message=" + s);
                            //群主解散群后，出现群成员退出时,做的处理
                            if (1203 == i && "会话不存在".equals(s)) {
                                handleConversationNotExist();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }
                    }, true);
                }
                // Runs for single and group chats alike, after the title work is queued.
                initChatRoom();
                messageManager.requestConversationNotices(conversation.getId());
            }

            @Override
            public void onFail(int i, String s) {
                ToastUtil.showToast(context, "获取会话出错！" + s);
            }

            @Override
            public void onError(Throwable throwable) {
                ToastUtil.showToast(context, "获取会话出错！");
            }
        });
    }

    /**
     * Deletes the conversation row and its messages only when both messageManager and the cached
     * conversation field are set. Otherwise confirming does nothing.
     */
    private void handleConversationNotExist() {
        new AlertDialog.Builder(this).setTitle("会话不存在")
                .setMessage("该聊天室不存在，已经被群主解散，是否删除")
                .setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (messageManager == null || conversation == null) {
                            return;
                        }
                        messageManager.getDaoManager().deleteConversation(conversation.getId());
                        messageManager.deleteConversationMessage(conversation.getId(), null);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create().show();
    }

    /**
     * Looks up the group's local conversation with first argument 1 and the group id. When found,
     * the screen is set up and members and notices are requested; otherwise the group conversation
     * is created on the server.
     */
    private void loadConversationByGroup(DispGroup group) {
        conversation = messageManager.getDaoManager().getConversation(1, group.getId().longValue());
        if (conversation != null) {
            MsgItem item = new MsgItem();
            item.convrId = conversation.getId();
            item.name = conversation.getName();
            tvTitle.setText(group.getGroupName());
            this.item = item;
            conversationId = item.convrId;
            initData();
            btnInfo.setVisibility(View.VISIBLE);
            initChatRoom();
            tvMakeTake.setText(R.string.message_make_audio_meet);
            tvMakeVideo.setText(R.string.message_make_video_meet);
            // The null callback means the member fetch runs here only for its side effects; its
            // result is not read.
            messageManager.getConversationAccounts(conversation.getId(), null,  true);
            messageManager.requestConversationNotices(conversation.getId());
        } else {
            createConversation(group.getId().longValue());
        }
    }

    private void createConversation(long groupId) {
        if (messageManager == null) {
            return;
        }
        messageManager.createGroupConversation(groupId, new ICallBack<Conversation>() {
            @Override
            public void onSuccess(String s, Conversation data) {
                MsgItem item = new MsgItem();
                item.convrId = data.getId();
                item.name = data.getName();
                tvTitle.setText(data.getName());
                ChatRoomActivity.this.item = item;
                conversationId = item.convrId;
                initData();
                btnInfo.setVisibility(View.VISIBLE);
                tvMakeTake.setText(R.string.message_make_audio_meet);
                tvMakeVideo.setText(R.string.message_make_video_meet);
                messageManager.getConversationAccounts(data.getId(), null, true);
                messageManager.requestConversationNotices(data.getId());
            }

            @Override
            public void onFail(int i, String s) {
                ToastUtil.showToast(context, "创建会话出错！" + s);
            }

            @Override
            public void onError(Throwable throwable) {
                ToastUtil.showToast(context, "创建会话出错！");
            }
        });
    }

    /**
     * 加载最新未读通知到界面
     *
     * @param convrId 会话ID
     */
    private void loadUnreadNotice(long convrId) {
        // Rebuilds unreadNoticeList from the DAO, keeping notices younger than 1,296,000,000 ms
        // (15 × 24 × 3600 × 1000). For example, a 16-day-old notice is skipped. The first kept
        // notice is shown, and if none is kept the banner hides. A null DAO list empties the list
        // and leaves the banner as it was.
        List<Notice> noticeList = messageManager.getDaoManager().getConversationUnreadNotices(convrId);
        unreadNoticeList.clear();
        if (noticeList != null) {
            Notice showNotice = null;
            long now = System.currentTimeMillis();
            for (Notice notice : noticeList) {
                // 只保留15天内的通知
                if (now - notice.getCreateTime() < 1296000000L) {
                    unreadNoticeList.add(notice);
                    if (showNotice == null) {
                        showNotice = notice;
                    }
                }
            }
            showUnreadNotice(showNotice);
        }
    }

    /**
     * @param notice 要显示的通知，为空时隐藏通知栏
     */
    private void showUnreadNotice(Notice notice) {
        // A null notice hides the banner. Otherwise every banner field is filled from the notice,
        // with the creation time formatted by DateUtils.
        if (notice != null) {
            clNotice.setVisibility(View.VISIBLE);
            tvNoticeTitle.setText(notice.getTitle());
            tvNoticeReadTimes.setText(getString(R.string.notice_record_read_times, notice.getReadTimes()));
            tvNoticeCreator.setText(notice.getCreatorName());
            tvNoticeCreateTime.setText(DateUtils.formatDetail2(new Date(notice.getCreateTime())));
            tvNoticeContent.setText(notice.getContent());
        } else {
            clNotice.setVisibility(View.GONE);
        }
    }

    /**
     * Requests 50 messages older than createTime. A reply of fewer than 30 ends further remote
     * requests, and an empty or null reply stops here. For example, a reply of 20 clears the flag
     * but still reruns MessageLoadTask with the same load type and no jump uuid to read the
     * database again.
     */
    private void requestMsgBeforeTime(long convrId, long createTime, final int fromLoadType) {
        if (messageManager != null) {
            messageManager.requestMsgPageBeforeTime(convrId, createTime, 0, REQUEST_PAGE_SIZE, new ICallBack<List<MessageBean>>() {
                @Override
                public void onSuccess(String s, List<MessageBean> data) {
                    if (data == null || data.size() < REQUEST_PAGE_SIZE * 0.6) {
                        hasRemoteMsgToRequest = false;
                        if (data == null || data.size() <= 0) {
                            return;
                        }
                    }
                    new MessageLoadTask(messageManager, fromLoadType).executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor());
                }

                @Override
                public void onFail(int i, String s) {
                    ToastUtil.showToast(context, "同步聊天记录失败：" + s);
                }

                @Override
                public void onError(Throwable throwable) {
                    ToastUtil.showToast(context, "同步聊天记录失败！");
                }
            });
        }
    }

    private void initMentionView() {
        // Estimates the first visible index as count minus the number of child views. For example,
        // 25 rows with 8 visible gives 17. The mention banner appears only if the mention is older
        // than that row.
        int firstVisible = listView.getCount() - listView.getChildCount();
        MessageInfo first = listAdapter.getItem(firstVisible);
        final MessageInfo mentionMsg = MentionManager.getMentionMsg(item.convrId);
        // The mention is taken out of MentionManager here, so it is shown at most once per
        // arrival.
        MentionManager.removeMentionMsg(item.convrId);

        if (mentionMsg == null || conversation.getGroupChat() == 0
                || userId == null) {
            return;
        }

        if (mentionMsg.getTimestamp() < first.getTimestamp()) {
            // @消息不在当前可见范围内时才提示
            isMentionShow = true;
            mentionView.post(new Runnable() {
                @Override
                public void run() {
                    mentionView.setVisibility(View.VISIBLE);
                    mentionView.setText(mentionMsg.getSenderName() + "@你");
                }
            });

            mentionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MentionMsgLoadTask(messageManager, conversationId, mentionMsg.getUuid(), mentionMsg.getTimestamp(), currTimestamp)
                            .executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor());
                }
            });
        }
    }

    /**
     * 发送不同类型的多个文件
     */
    private void doSendMediaFiles(int requestCode, List<ShowBean> datas) {
        // Each picked item is sent separately through doSendMediaFile, one message per file. The
        // array overload below does the same for file-picker paths.
        for (ShowBean data : datas) {
            File file = new File(data.getPath());
            doSendMediaFile(requestCode, file);
        }
    }

    private void doSendMediaFiles(int requestCode, String[] paths) {
        for (String path : paths) {
            File file = new File(path);
            doSendMediaFile(requestCode, file);
        }
    }

    private void doSendMediaFile(int requestCode, File file) {
        // A path already in the upload queue is refused with a toast, so tapping twice does not
        // upload it twice.
        if (messageManager.isInUpLoadList(file.getAbsolutePath())) {
            Toast.makeText(this, "已在上传队列中", Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestCode == REQUEST_CODE_TAKE_IMAGE || requestCode == REQUEST_CODE_PICK_IMAGE) {
            // Images are compressed using the quality stored under the configuration key, or 75
            // when none is set. File-picker results are routed by extension: image, then video,
            // then generic file.
            messageManager.sendImage(item.convrId, file, file.getName(), "", new SendMediaCallback(), sipContext.getConfigurationService().getInt("FILE_UPLOAD_COMPRESS.CallSettingActivity", 75));
        } else if (requestCode == REQUEST_CODE_TAKE_VIDEO || requestCode == REQUEST_CODE_PICK_VIDEO) {
            messageManager.sendVideo(item.convrId, file, file.getName(), "", new SendMediaCallback());
        } else if (requestCode == REQUEST_CODE_TAKE_AUDIO) {
            messageManager.sendVoice(item.convrId, file, "", new SendMediaCallback());
        } else if (requestCode == REQUEST_CODE_PICK_FILE) {
            if (FileUtils.isImageFile(file.getName())) {
                messageManager.sendImage(item.convrId, file, file.getName(), "", new SendMediaCallback(), sipContext.getConfigurationService().getInt("FILE_UPLOAD_COMPRESS.CallSettingActivity", 75));
            } else if (FileUtils.isVideoFile(file.getName())) {
                messageManager.sendVideo(item.convrId, file, file.getName(), "", new SendMediaCallback());
            } else {
                messageManager.sendFile(item.convrId, file, file.getName(), "", new SendMediaCallback());
            }
        }
        scrollToBottom();
    }

    /**
     * Only onError does anything: it logs the error code and message for MessageFileError, the
     * plain message otherwise, or "unknow" when err is null.
     */
    private class SendMediaCallback implements MessageCallback {
        @Override
        public void onResult(String uuid, int curr, int total, String path, Object args) {
        }

        @Override
        public void onError(String uuid, Throwable err) {
            String msg = "unknow";
            if (err instanceof MessageFileError) {
                MessageFileError e = (MessageFileError) err;
                msg = "[" + e.getCode() + "] " + e.getMessage();
            } else if (err != null) {
                msg = err.getMessage();
            }
            Log.w(TAG, "send media error : " + msg);
        }

        @Override
        public void onProgress(String uuid, long current, long total) {
        }
    }

    private void doSendTransmitMsg() {
        //消息转发
        if (!StringUtils.isEmpty(transmitMsgUUID) && item.convrId != 0) {
            // Without a connected manager the method returns before transmitMsgUUID is cleared, so
            // the forward is tried again after the next completed load.
            if (messageManager == null || !messageManager.isConnect()) {
                ToastUtil.showToast(context, R.string.message_toast_manager_not_init);
                return;
            }

            MessageInfo info = messageManager.getDaoManager().getMessageInfoByUUID(transmitMsgUUID);
            if (info.getType() == MessageType.TYPE_TEXT) {//文本信息
                messageManager.sendMessage(item.convrId, info.getMessage());
            } else if (info.getType() == MessageType.TYPE_IMAGE) {//图片信息
                MessageFile messageFile = messageManager.getDaoManager().getMessageFileByUUID(transmitMsgUUID);
                if (!messageFile.localFileAvailable()) {
                    ToastUtil.showToast(context, "转发图片失败！\n没有取到图片文件。");
                    return;
                }
                File file = new File(messageFile.getFileLocalPath());
                // Uses the local file name when it has an extension, and otherwise the stored file
                // name. For example, a local "a1b2" becomes the stored name such as "photo.jpg" so
                // the receiver sees a typed file.
                String name = file.getName().contains(".") ? file.getName() : messageFile.getFileName();
                messageManager.sendImage(item.convrId, file, name, "", new SendMediaCallback(), sipContext.getConfigurationService().getInt("FILE_UPLOAD_COMPRESS.CallSettingActivity", 75));

            } else if (info.getType() == MessageType.TYPE_VIDEO) {//视屏信息
                MessageFile messageFile = messageManager.getDaoManager().getMessageFileByUUID(transmitMsgUUID);
                if (!messageFile.localFileAvailable()) {
                    ToastUtil.showToast(context, "转发视频失败！\n没有取到视频文件。");
                    return;
                }
                File file = new File(messageFile.getFileLocalPath());
                String name = file.getName().contains(".") ? file.getName() : messageFile.getFileName();
                messageManager.sendVideo(item.convrId, file, name, "", new SendMediaCallback());
            }
            // Cleared for every message type, including those that did not match any branch above.
            transmitMsgUUID = null;
        }
    }

    /**
     * Loads one page of messages off the UI thread and merges it into the list on the UI thread.
     * The first load creates the adapter and later loads prepend older pages. After that it sends
     * any pending forward or shared content.
     */
    private class MessageLoadTask extends AsyncTask<Integer, Void, List<MessageInfo>> {
        protected MessageManager manager;
        private int loadType;
        private String jumpMsgUUID;

        MessageLoadTask(MessageManager manager) {
            this.manager = manager;
        }

        public MessageLoadTask(MessageManager manager, int loadType) {
            this(manager, loadType, null);
        }

        public MessageLoadTask(MessageManager manager, int loadType, String jumpMsgUUID) {
            this.manager = manager;
            this.loadType = loadType;
            this.jumpMsgUUID = jumpMsgUUID;
        }

        @Override
        protected List<MessageInfo> doInBackground(Integer... params) {
            if (LOADER_MSGS_FIRST != loadType && LOADER_MSGS_REFRESH != loadType) {
                return null;
            }
            if (item == null || item.convrId == 0) {
                return null;
            }
            List<MessageInfo> items = null;

            Long loginUserId = null;
            // loginUserId stays null when no user is logged in, and the DAO queries receive that
            // null.
            boolean success = (DataModel.getInstance().getUserBean() != null) ? true : false;
            if (success) {
                loginUserId = (long) DataModel.getInstance().getUserBean().getUserId();
            }

            try {
                // A first load with a jump uuid pages up to that message. A refresh with a nonzero
                // cursor pages older than currTimestamp. Every other case loads the newest page.
                if (LOADER_MSGS_FIRST == loadType && !TextUtils.isEmpty(jumpMsgUUID)) {
                    items = manager.getDaoManager().getAllMessagesBeforeByUUID(item.convrId, loginUserId, jumpMsgUUID, DB_LOAD_PAGE_SIZE);
                } else {
                    if (LOADER_MSGS_FIRST != loadType && currTimestamp != 0) {
                        items = manager.getDaoManager().pageMessageInfo(item.convrId, loginUserId, currTimestamp, DB_LOAD_PAGE_SIZE);
                    } else {
                        items = manager.getDaoManager().pageMessageInfo(item.convrId, loginUserId, null, DB_LOAD_PAGE_SIZE);
                    }
                }
                // A short local page asks the server for older messages before currTimestamp. The
                // cursor has not yet been moved to this page at this point, and the server
                // callback arrives later.
                if (items.size() < DB_LOAD_PAGE_SIZE && hasRemoteMsgToRequest) {
                    //加载不够10条时，去服务器取
                    requestMsgBeforeTime(item.convrId, currTimestamp, loadType);
                }

                // Sorting ascending makes element 0 the oldest row, which becomes the new cursor.
                // For example, a page with timestamps from 500 to 900 sets currTimestamp to 500.
                Collections.sort(items, new MessageInfoComparator());

                if (items.size() > 0) {
                    currTimestamp = items.get(0).getTimestamp();
                }
                Log.w(TAG, "MessageLoadTask id: " + loadType + " currTimestamp: " + currTimestamp);

                // File rows get their MessageFile attached and every row gets its display text
                // here, in the background, so the adapter only reads prepared fields.
                for (MessageInfo info : items) {
                    if (MessageType.isFileMessage(info.getType())) {
                        MessageFile messageFile = manager.getDaoManager().getMessageFileByUUID(info.getUuid());
                        info.setFile(messageFile);
                    }
                    info.setShowMessage(MentionUtils.mention2Show(info.getMessage()));
                }
                return items;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<MessageInfo> list) {
            // Applies the page only while shouldFinished is set. A null result shows a toast and
            // stops the refresh spinner, and the method returns before the sharing block runs.
            if (shouldFinished) {
                if (list == null) {
                    Toast.makeText(ChatRoomActivity.this, "load data fail!", Toast.LENGTH_SHORT).show();
                    ChatRoomActivity.this.listView.onRefreshComplete();
                    return;
                }
                ChatRoomActivity.this.listView.onRefreshComplete();
                if (listAdapter == null) {      //首次加载
                    ChatRoomActivity.this.listAdapter = new ChatRoomListAdapter(ChatRoomActivity.this, list);
                    ChatRoomActivity.this.listAdapter.setOnMessageClickListener(ChatRoomActivity.this);
                    ChatRoomActivity.this.listAdapter.setShowMemberName(showMemberName);
                    ChatRoomActivity.this.listView.setAdapter(ChatRoomActivity.this.listAdapter);
                    // 延迟到列表布局完成后再定位
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (LOADER_MSGS_FIRST == loadType && !TextUtils.isEmpty(jumpMsgUUID)) {
                                ChatRoomActivity.this.listView.setSelection(0);
                            } else {
                                ChatRoomActivity.this.listView.setSelection(ChatRoomActivity.this.listAdapter.getCount() - 1);
                            }
                            final MessageInfo mentionMsg = MentionManager.getMentionMsg(conversationId);
                            if (mentionMsg != null) {
                                initMentionView();
                            }
                        }
                    }, 100);
                } else {
                    // Older rows go in front. Selecting list.size() keeps the row that was
                    // previously first at the top; for example, after prepending 10 rows, row 10
                    // is the old row 0.
                    ChatRoomActivity.this.listAdapter.addAll(0, list);
                    ChatRoomActivity.this.listView.setSelection(list.size());   // 保持在新加载消息之后的位置
                    final MessageInfo mentionMsg = MentionManager.getMentionMsg(conversationId);
                    if (mentionMsg != null) {
                        initMentionView();
                    }
                }
                shouldFinished = false;
            }
            // The shared/transmit content below is sent once, after the first completed load: each
            // kind clears its field when sent.
            manager = null;
            // Only one kind of pending content is sent per completion, in the order forward, then
            // text, then files, and each clears its field. This block runs even when the list
            // update above was skipped.
            if (item.convrId != 0) {
                if (!TextUtils.isEmpty(transmitMsgUUID)) {
                    // 转发的消息发到相应聊天室
                    doSendTransmitMsg();
                } else if (!TextUtils.isEmpty(shareText)) {
                    // 分享的文本发到相应聊天室
                    try {
                        messageManager.sendMessage(item.convrId, shareText);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    shareText = null;
                } else if (shareFilePaths != null && shareFilePaths.size() > 0) {
                    for (String path : shareFilePaths) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Shared files are checked as video first, then image. Missing files
                            // and other types only show a toast, and the whole set is cleared
                            // afterwards.
                            if (FileUtils.isVideoFile(file.getName())) {
                                doSendMediaFile(REQUEST_CODE_PICK_VIDEO, file);
                            } else if (FileUtils.isImageFile(file.getName())) {
                                doSendMediaFile(REQUEST_CODE_PICK_IMAGE, file);
                            } else {
                                ToastUtil.showToast(context, "分享的文件不是视频文件或图片文件");
                            }
                        } else {
                            ToastUtil.showToast(context, "分享的文件不存在");
                        }
                    }
                    shareFilePaths.clear();
                }
            }
            Log.w(TAG, "1 currTimestamp: " + currTimestamp);
        }
    }

    /**
     * Runs when the "@" banner is tapped. It loads every message between the mention and the
     * current cursor, prepends them and scrolls to the top, where the mention now is. With nothing
     * to load, it scrolls to the mention's existing row instead.
     */
    private class MentionMsgLoadTask extends AsyncTask<Void, Void, List<MessageInfo>> {

        private MessageManager manager;
        private long conversationId;
        private String uuid;
        private long mentionTimestamp;
        private long currentTimestamp;

        public MentionMsgLoadTask(MessageManager manager, long conversationId, String uuid, long mentionTimestamp, long currentTimestamp) {
            this.manager = manager;
            this.conversationId = conversationId;
            this.uuid = uuid;
            this.mentionTimestamp = mentionTimestamp;
            this.currentTimestamp = currentTimestamp;
        }

        @Override
        protected List<MessageInfo> doInBackground(Void... voids) {
            // Loads only when the mention is older than the oldest loaded row. Otherwise it
            // returns null and onPostExecute looks up the row by uuid.
            if (mentionTimestamp < currentTimestamp) {
                Log.i(TAG, "aonClick: current: " + currentTimestamp);
                List<MessageInfo> items = manager.getDaoManager().getMessageBtwTime(conversationId, mentionTimestamp, currentTimestamp);
                for (MessageInfo info : items) {
                    if (MessageType.isFileMessage(info.getType())) {
                        MessageFile messageFile = manager.getDaoManager().getMessageFileByUUID(info.getUuid());
                        info.setFile(messageFile);
                    }
                    info.setShowMessage(MentionUtils.mention2Show(info.getMessage()));
                }
                Collections.sort(items, new MessageInfoComparator());
                return items;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MessageInfo> list) {
            int i = 0;
            if (list != null && list.size() > 0) {
                ChatRoomActivity.this.listAdapter.addAll(0, list);
            } else {
                // Selection stays at 0 after a prepend because the mention is the oldest loaded
                // row. Otherwise it is the adapter's index for the uuid.
                i = ChatRoomActivity.this.listAdapter.getItemIndex(uuid);
            }

            listView.clearFocus();
            final int selection = i;
            // The selection is posted 100 ms later so it applies after the list has laid out the
            // prepended rows.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(selection);
                }
            }, 100);
            // The cursor moves to the new oldest row, and the banner is hidden whichever path was
            // taken.
            currTimestamp = listAdapter.getItem(0).getTimestamp();
            isMentionShow = false;
            mentionView.setVisibility(View.GONE);
            manager = null;
        }
    }
}
