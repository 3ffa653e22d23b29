/*
 * Manages messaging for one signed-in account. connect builds the server request client, the
 * per-account push topic paths and a local database manager. Most other calls forward to the
 * server, mirror successful results into that database, and then announce changes with broadcast
 * Intents. Outgoing text is retried for up to three minutes, and outgoing media passes through
 * optional image compression into an upload queue. Incoming file messages feed a download queue
 * whose progress is tracked in memory. A single background thread runs compression, delayed
 * resends and queue insertions in order.
 */
package velvirio.cn.message.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import velvirio.cn.message.MessageCallback;
import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.event.FileDownloadProgressEventArgs;
import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.exception.MessageFileError;
import velvirio.cn.message.http.FileDownloadQueue;
import velvirio.cn.message.http.FileUploadQueue;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.http.dto.ConvrAccountDto;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.http.dto.NoticeComment;
import velvirio.cn.message.http.dto.SendFileDto;
import velvirio.cn.message.http.dto.SendMessageDto;
import velvirio.cn.message.http.impl.MessageRequestImpl;
import velvirio.cn.message.http.request.DownloadRequest;
import velvirio.cn.message.http.request.UploadRequest;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConvrAccount;
import velvirio.cn.message.model.ConvrOrg;
import velvirio.cn.message.model.DownloadItem;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.utils.ConfigurationService;
import velvirio.cn.message.utils.ImageFileUtils;
import velvirio.cn.message.utils.MediaFileUtils;
import velvirio.cn.message.utils.MentionUtils;
import velvirio.cn.message.utils.NetworkUtils;
import velvirio.cn.sc_base.DateUtils;
import velvirio.cn.sc_base.InstallCode;

/**
 * Mobile Message Manager
 * <p>
 * You can simple call {@link #connect(String, String, long)} method to connect
 * one account.
 * </p>
 *
 */
public class MessageManager {

    private final static String TAG = MessageManager.class.getCanonicalName();
    /**
     * Default quality for image compression; uploadMediaFile treats a quality of exactly 100 as
     * sending the image uncompressed.
     */
    public final static int DEF_PIC_COMPRESS = 75;    //默认压缩率
    public final static int REQUEST_PAGE_SIZE = 30;
    /**
     * Delay of 5,000 ms before a failed text send is retried when NetworkUtils reports no
     * connection.
     */
    private final static long NETWORK_ERROR_DISTANCE = 5 * 1000;

    /**
     * Window of 180,000 ms, counted from the first send attempt, during which sendTxtMessage keeps
     * retrying; after it the message is marked failed.
     */
    private static final long SEND_FAIL_TIME = 3 * 60 * 1000;//发送失败时间3分钟
    /**
     * 上个消息的创建时间
     */
    public final static String LAST_MSG_TIME = TAG + "last_msg_time";
    /**
     * 上个公告创建时间
     */
    public final static String LAST_NOTICE_TIME = TAG + "last_notice_time";

    /**
     * 文件大小是30M
     */
    public final static long MAX_FILE_SIZE = 30 * 1024 * 1024;

    /**
     * Settings store for the per-account watermarks: keys are LAST_MSG_TIME or LAST_NOTICE_TIME
     * with the account id appended, so account 42 uses LAST_MSG_TIME + "42". shutdown sets it to
     * null.
     */
    private ConfigurationService confService;
    /**
     * Bound to the "compress" thread; used only to delay text resends while the device is offline.
     */
    private final Handler resendTextMsgHandler;//重发文本消息
    /**
     * 用于向服务器标记消息已加载，以及向上传/下载队列添加任务
     */
    private Handler msgLoadHandler;
    /**
     * Single background thread whose Looper backs imageDealHandler, resendTextMsgHandler and
     * msgLoadHandler, so work posted to any of them never runs concurrently.
     */
    private HandlerThread handlerThread;
    /**
     * Receives WHAT_COMPRESS and WHAT_FINISHED messages that carry an image from compression to
     * the upload queue; sendMedia also posts its database insert here.
     */
    private Handler imageDealHandler;

    private Context context;
    /**
     * MD5 of the install code folded into a long; it becomes the high half of every locally
     * generated message UUID.
     */
    private final long installCodeLong;
    private MessageDaoManager daoManager;

    //检测是否在加载更多消息中
    private Set<Long> swipeRequestFlag = new HashSet<>();

    private String baseUrl;
    private String token;
    private long accountId;

    /**
     * 消息推送订阅的Topic路径
     */
    private static String FILE_SUBSCRIBE;
    /**
     * 消息推送订阅的Topic路径
     */
    private static String FILE_SELF_SUBSCRIBE;
    /**
     * 消息推送订阅的Topic路径
     */
    private static String TEXT_SUBSCRIBE;
    /**
     * 消息推送订阅的Topic路径
     */
    private static String TEXT_SELF_SUBSCRIBE;
    /**
     * 消息推送订阅的Topic路径，音视频消息
     */
    private static String VIDEO_SUBSCRIBE;
    /**
     * Like the topic fields above, these are static and rewritten by every connect, so with
     * several instances the paths of the last connected account apply.
     */
    private static String CONVERSATION_SUBSCRIBE;
    private static String CONVERSATION_QUIT;
    private static String CONVERSATION_NOTICE;
    private static String CONVERSATION_TOP;//会话置顶
    private static String CONVERSATION_REMIND;//会话免打扰
    private static String CONVERSATION_DISMISS;//会话解散
    /**
     * Marks the temporary compressed copy of an image; removeFromUploadList and the upload
     * callbacks rely on it to recognise and delete that copy.
     */
    public static final String COPY_PREFIX = "COPY_";
    /**
     * Instance-wide quality last set by sendImage. uploadMediaFile, compressFile and the upload
     * callbacks read it later, so a newer sendImage also changes it for images still in flight.
     */
    private int compress = DEF_PIC_COMPRESS;

    //正在上传的文件列表
    private ArrayList<String> inUploadList = new ArrayList<>();
    //正在下载的文件列表
    private ArrayList<String> inDownloadList = new ArrayList<>();

    //File download queue
    private FileDownloadQueue fileDownloadQueue;
    /**
     * Both queues are created lazily on first use, and shutdown sets them to null.
     */
    private FileUploadQueue fileUploadQueue;

    private MessageRequestImpl messageRequest;

    /**
     * Latest download progress per message uuid; onDownloadProgress fills it, and entries are
     * removed when a download finishes or fails.
     */
    private HashMap<String, DownloadProgress> downloadProgressMap = new HashMap<>();

    //压缩中图片的回调监听，按消息uuid保存
    private final Map<String, MessageCallback> compressListeners = Collections.synchronizedMap(new HashMap<String, MessageCallback>());

    /**
     * Reads the install code, starts the shared background thread and binds three handlers to its
     * Looper, so their work runs strictly one task at a time.
     */
    public MessageManager(Context context) {
        //此行代码，预防context为某个对象断开后置空
        this.context = context.getApplicationContext();

        String uuid = InstallCode.request(context);
        this.installCodeLong = makeMd5ToLong(uuid);

        // handlerThread is still null at this point, so every construction creates and starts a
        // new thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("compress");
        }
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        // The callback returns false, so Handler's own handleMessage also runs afterwards; for
        // this plain Handler that does nothing.
        imageDealHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == ImageFileUtils.WHAT_COMPRESS) {
                    File file = (File) msg.obj;    //上传的文件

                    Bundle oldBundle = msg.getData();
                    // Copies the Bundle so that compression keeps its own parameters after this
                    // Message has been handled and recycled.
                    Bundle bundle = new Bundle(oldBundle);
                    compressFile(file, bundle, imageDealHandler);
                } else if (msg.what == ImageFileUtils.WHAT_FINISHED) {

                    // msg.obj now holds the compressed file. The parameters are rebuilt without
                    // fileName, so the name is passed to the queue but never appears in the upload
                    // URL.
                    Bundle oldBundle = msg.getData();
                    Map<String, String> pars = new HashMap<>(oldBundle.size());
                    pars.put("msg_id", oldBundle.getString("msg_id"));
                    pars.put("token", oldBundle.getString("token"));
                    pars.put("receivers", oldBundle.getString("receivers"));
                    pars.put("type", oldBundle.getString("type"));
                    // msg exists only when the sender gave a non-empty remark, so it is copied
                    // only if present.
                    if (oldBundle.getString("msg") != null) {
                        pars.put("msg", oldBundle.getString("msg"));
                    }
                    String fileName = oldBundle.getString("fileName");

                    String url = buildURL(baseUrl, "/message/uploadFileSendMsg", pars);
                    // The listener parked by uploadMediaFile is removed here, so each compression
                    // run delivers it once; it is null if none was given.
                    pushFileUploadQueue(
                            pars.get("msg_id"), //mssageId
                            pars.get("receivers"), //receiver of file
                            (File) msg.obj,    //file
                            fileName, MessageType.TYPE_IMAGE, //media type
                            compressListeners.remove(pars.get("msg_id")),    //file listener
                            url); //url
                }
                return false;
            }
        });
        // Text resends share the compress thread, so a delayed resend waits behind any compression
        // already running.
        resendTextMsgHandler = new Handler(handlerThread.getLooper());
        msgLoadHandler = new Handler(handlerThread.getLooper());
        confService = new ConfigurationService(this.context);
    }

    /**
     * 关闭消息管理器
     */
    public void shutdown() {
        Log.i(TAG, "shutdown()");

        // Queues are shut down and dropped first, so the disconnect call below finds them null and
        // skips cancelAll.
        if (fileDownloadQueue != null) {
            fileDownloadQueue.shutdown();
            fileDownloadQueue = null;
        }
        if (fileUploadQueue != null) {
            fileUploadQueue.shutdown();
            fileUploadQueue = null;
        }
        if (confService != null) {
            // Flushes pending settings before the store is dropped; methods that read confService
            // must not run after shutdown.
            confService.commit();
            confService = null;
        }

        disconnect();
    }

    /**
     * Falls back to String.hashCode if MD5 is unavailable; otherwise it ORs each of the first
     * eight digest bytes into the result, shifted left by that byte's index.
     */
    private static long makeMd5ToLong(String str) {
        try {
            MessageDigest m = MessageDigest.getInstance("md5");
            byte[] data = m.digest(str.getBytes());
            if (data == null) {
                return str.hashCode();
            }
            long l = 0L;
            for (int i = 0, sz = Math.min(data.length, 8); i < sz; i++) {
                l |= ((long) (data[i] & 0xFF)) << i;
            }
            return l;
        } catch (NoSuchAlgorithmException e) {
            return str.hashCode();
        }
    }

    public Context getContext() {
        return context;
    }

    public MessageDaoManager getDaoManager() {
        return this.daoManager;
    }

    /**
     * Each topic getter returns null until connect has run at least once.
     */
    public static String getTextSubscribe() {
        return TEXT_SUBSCRIBE;
    }

    public static String getTextSelfSubscribe() {
        return TEXT_SELF_SUBSCRIBE;
    }

    public static String getFileSubscribe() {
        return FILE_SUBSCRIBE;
    }

    public static String getFileSelfSubscribe() {
        return FILE_SELF_SUBSCRIBE;
    }

    public static String getVideoSubscribe() {
        return VIDEO_SUBSCRIBE;
    }

    public static String getConversationSubscribe() {
        return CONVERSATION_SUBSCRIBE;
    }

    public static String getConversationQuit() {
        return CONVERSATION_QUIT;
    }

    public static String getConversationNotice() {
        return CONVERSATION_NOTICE;
    }

    public static String getConversationTop() {
        return CONVERSATION_TOP;
    }

    public static String getConversationRemind() {
        return CONVERSATION_REMIND;
    }

    public static String getConversationDismiss() {
        return CONVERSATION_DISMISS;
    }


    /**
     * 清除本地所有消息数据
     */
    public void clearLocalData() {
        // Without a connected database there is nothing to clear, and no broadcast is sent.
        if (daoManager == null) {
            return;
        }
        daoManager.deleteAllData();

        // The broadcast carries no extras; receivers learn only that local data changed.
        Intent intent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        context.sendBroadcast(intent);
    }

    /**
     * 连接消息服务器.
     * <p/>
     * <p/>
     * 此方法会为该账号创建内部数据库连接
     *
     * @param url       消息服务器地址
     * @param token     Token
     * @param accountId 账号id
     * @return 消息服务器地址
     */
    public String connect(String url, String token, long accountId) {

        // baseUrl and token are kept because uploadMediaFile and saveReceivedMessage reuse them to
        // build upload and file URLs.
        messageRequest = new MessageRequestImpl(context, url, token);

        this.baseUrl = url;
        this.token = token;
        this.accountId = accountId;
        // Topic paths embed the account id, so accountId 42 gives
        // "/SCAppMsg/msg/member/42/txtMsg".
        TEXT_SUBSCRIBE = String.format("/SCAppMsg/msg/member/%s/txtMsg", accountId);
        TEXT_SELF_SUBSCRIBE = String.format("/SCAppMsg/msg/self/%s/txtMsg", accountId);
        FILE_SUBSCRIBE = String.format("/SCAppMsg/msg/member/%s/fileMsg", accountId);
        FILE_SELF_SUBSCRIBE = String.format("/SCAppMsg/msg/self/%s/fileMsg", accountId);
        VIDEO_SUBSCRIBE = String.format("/SCAppMsg/msg/member/%s/sipHD/camera", accountId);
        CONVERSATION_SUBSCRIBE = String.format("/velvirio-app-msg/conversation/%s", accountId);
        CONVERSATION_QUIT = String.format("/velvirio-app-msg/conversation/quit/%s", accountId);
        CONVERSATION_NOTICE = String.format("/velvirio-app-msg/notice/%s/#", accountId);
        CONVERSATION_TOP = String.format("/velvirio-app-msg/conversation/top/%s", accountId);
        CONVERSATION_REMIND = String.format("/velvirio-app-msg/conversation/remind/%s", accountId);
        CONVERSATION_DISMISS = String.format("/velvirio-app-msg/conversation/dismiss/%s", accountId);

        // Opens the per-account database and calls changeTransStatus on it before any broadcast
        // tells listeners the manager is connected.
        daoManager = new MessageDaoManager(context, this.accountId);
        daoManager.changeTransStatus();

        // disconnect sends the same action, so receivers call isConnect to tell the two events
        // apart.
        context.sendBroadcast(new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE"));
        return baseUrl;
    }

    public void disconnect() {
        // With a null request client, the guarded network methods show the "not initialized" toast
        // instead of calling the server.
        messageRequest = null;

        if (daoManager != null) {
            daoManager.destroy();
            daoManager = null;
        }

        context.sendBroadcast(new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_MANAGER_CONNECTED_CHANGE"));
        // Clears the in-progress path lists and the progress map, so isInDownloadList and
        // getDownloadProgress report no running transfers afterwards.
        inDownloadList.clear();
        inUploadList.clear();

        downloadProgressMap.clear();

        if (fileDownloadQueue != null) {
            fileDownloadQueue.cancelAll();
        }
        if (fileUploadQueue != null) {
            fileUploadQueue.cancelAll();
        }
    }

    /**
     * 判断内部数据库是否已连接
     *
     * @return true：已连接 false：未连接
     */
    public boolean isConnect() {
        // True only when a database manager exists and reports an open session.
        return (daoManager != null) && daoManager.hasDaoSession();
    }

    /**
     * 返回客户端UUID
     *
     * @return UUID字符串
     */
    private String createUUID() {
        // The high 64 bits come from the install hash and the low 64 bits from System.nanoTime, so
        // ids vary both by install and by call time.
        UUID uuid = new UUID(installCodeLong, System.nanoTime());
        return uuid.toString();
    }

    /**
     * 创建个人会话
     */
    public void createSingleConversation(final long accId, final long member_id, final ICallBack<Conversation> callback) {
        // Wraps the caller's callback so the conversation is stored locally before the caller sees
        // it; a null callback is allowed.
        SimpleCallback<Conversation> net_callback = new SimpleCallback<Conversation>(callback) {
            @Override
            public void onSuccess(String time, Conversation conversation) {
                if (conversation.getId() != null) {
                    daoManager.saveConversation(conversation);
                    // member_id, not accId, is stored as the org link. Members are then fetched
                    // with no callback to fill the local member table.
                    daoManager.saveConvrOrg(conversation.getId(), ConvrOrg.TYPE_ACCOUNT_MEM_ID, member_id);

                    requestConversationAccounts(conversation.getId(), null);
                }
                super.onSuccess(time, conversation);
            }
        };
        messageRequest.createSingleConversation(accId, net_callback);
    }

    /**
     * 创建多人会话
     */
    public void createMultiConversation(List<Long> memberIds, ICallBack<Conversation> callback) {

        if (memberIds == null || memberIds.size() == 0) {
            return;
        }
        // List.toString gives "[1, 2]", so ids becomes "1, 2" with a space after each comma. A
        // null or empty list returns without calling back.
        String text = memberIds.toString();
        String ids = text.substring(1, text.length() - 1);

        SimpleCallback<Conversation> net_callback = new SimpleCallback<Conversation>(callback) {
            @Override
            public void onSuccess(String time, Conversation conversation) {
                if (conversation.getId() != null) {
                    daoManager.saveConversation(conversation);
                    // Multi-person conversations are stored with org id -1.
                    daoManager.saveConvrOrg(conversation.getId(), ConvrOrg.TYPE_MULTI, -1L);
                    requestConversationAccounts(conversation.getId(), null);
                }

                super.onSuccess(time, conversation);
            }
        };
        messageRequest.createMultiConversation(ids, net_callback);
    }

    /**
     * 创建群组会话
     */
    public void createGroupConversation(final long groupId, ICallBack<Conversation> callback) {

        SimpleCallback<Conversation> net_callback = new SimpleCallback<Conversation>(callback) {
            @Override
            public void onSuccess(String time, Conversation conversation) {
                if (conversation.getId() != null) {
                    daoManager.saveConversation(conversation);
                    // The group id becomes the org link for a group conversation.
                    daoManager.saveConvrOrg(conversation.getId(), ConvrOrg.TYPE_DISP_GROUP, groupId);

                    requestConversationAccounts(conversation.getId(), null);
                }

                super.onSuccess(time, conversation);
            }
        };
        messageRequest.createGroupConversation(groupId, net_callback);
    }

    /**
     * 获取会话
     */
    public void getConversation(final long conversationId, ICallBack<Conversation> callback) {

        SimpleCallback<Conversation> net_callback = new SimpleCallback<Conversation>(callback) {
            @Override
            public void onSuccess(String time, Conversation conversation) {
                // Org rows follow the server data: a non-null getDispGroupId links as
                // TYPE_DISP_GROUP, groupChat == 1 is stored as TYPE_MULTI with -1, and any other
                // case adds no org row.
                if (conversation.getId() != null) {
                    daoManager.saveConversation(conversation);
                }
                if (conversation.getDispGroupId() != null) {
                    daoManager.saveConvrOrg(conversation.getId(), ConvrOrg.TYPE_DISP_GROUP, conversation.getDispGroupId());
                } else if (conversation.getGroupChat() == 1) {
                    daoManager.saveConvrOrg(conversation.getId(), ConvrOrg.TYPE_MULTI, -1L);
                }
                super.onSuccess(time, conversation);
            }
        };
        messageRequest.getConversationInfo(conversationId, net_callback);
    }

    /**
     * 获取会话信息
     *
     * @param conversationId
     * @param callback
     */
    public void getConversationInfo(final long conversationId, final ICallBack<Conversation> callback) {
        // Checks the cache first. A stored conversation is returned synchronously, with the
        // current time formatted to seconds; only a miss goes to the server through
        // getConversation.
        Conversation conversation = daoManager.getConversation(conversationId);
        if (conversation != null) {
            if (callback != null) {
                callback.onSuccess(DateUtils.formatTimeSecond(new Date(System.currentTimeMillis())), conversation);
            }
        } else {
            getConversation(conversationId, callback);
        }
    }

    /**
     * 获取会话成员
     *
     * @param conversationId
     * @param callback
     */
    public void getConversationAccounts(final long conversationId, final ICallBack<List<ConvrAccount>> callback) {
        getConversationAccounts(conversationId, callback, false);
    }

    /**
     * 获取会话成员
     *
     * @param conversationId 会话id
     * @param callback       回调
     * @param forceRequest   是否强制同步请求
     */
    public void getConversationAccounts(final long conversationId, final ICallBack<List<ConvrAccount>> callback, boolean forceRequest) {

        // A cached list with zero or one member is treated as incomplete and always refetched.
        // Otherwise the cache is returned at once, and when forceRequest is set the server reply
        // calls the same callback a second time.
        List<ConvrAccount> convrAccounts = daoManager.getConvrAccounts(conversationId);
        if (convrAccounts == null || convrAccounts.size() <= 1) {
            forceRequest = true;
        } else if (callback != null) {
            String timeNow = DateUtils.formatTimeSecond(new Date(System.currentTimeMillis()));
            callback.onSuccess(timeNow, convrAccounts);
        }

        if (forceRequest) {
            requestConversationAccounts(conversationId, callback);
        }
    }

    /**
     * 请求会话成员
     *
     * @param conversationId 会话id
     * @param callback       回调
     */
    public void requestConversationAccounts(final long conversationId, final ICallBack<List<ConvrAccount>> callback) {

        // On success the server list replaces the local members. An empty or null reply deletes
        // the conversation locally and does not call the callback.
        messageRequest.getConversationAccounts(conversationId, new ICallBack<List<ConvrAccountDto>>() {
            @Override
            public void onSuccess(String time, List<ConvrAccountDto> convrAccountDtos) {
                if (convrAccountDtos == null || convrAccountDtos.size() == 0) {
                    daoManager.deleteConversation(conversationId);
                } else {
                    daoManager.updateConvrAccounts(conversationId, convrAccountDtos);
                    List<ConvrAccount> convrAccounts = daoManager.getConvrAccounts(conversationId);
                    if (callback != null) {
                        callback.onSuccess(time, convrAccounts);
                    }

                    // Membership checks run after the callback, and any exception from them is
                    // swallowed so it cannot affect the reply already delivered.
                    try {
                        Conversation conversation = daoManager.getConversation(conversationId);
                        if (conversation != null) {
                            // In a group chat, the conversation is deleted locally when the
                            // current account is not among the returned members.
                            if (conversation.isGroupChat()) {
                                boolean contains = false;
                                for (ConvrAccount convrAccount : convrAccounts) {
                                    if (convrAccount.getAccId() == accountId) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if (!contains) {
                                    daoManager.deleteConversation(conversationId);
                                }
                            } else {
                                // In a one-to-one chat, the first member who is not the current
                                // account becomes the org link, stored by member id.
                                for (ConvrAccount convrAccount : convrAccounts) {
                                    if (convrAccount.getAccId() != accountId) {
                                        daoManager.saveConvrOrg(conversationId, ConvrOrg.TYPE_ACCOUNT_MEM_ID, convrAccount.getMemId());
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }


    /**
     * 在会话中增加用户
     *
     * @param conversationId 会话id
     * @param accountIds     增加用户id列表
     * @param callback       回调
     */
    public void conversationAddAccounts(final long conversationId, final Map<Long, ConvrAccount> accountIds, final ICallBack<Void> callback) {
        // Only the map keys go to the server; the values supply name, member id and phone for the
        // local rows built after success.
        final ArrayList<Long> list = new ArrayList<>(accountIds.keySet());
        messageRequest.conversationAddAccounts(conversationId, list, new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                List<ConvrAccount> ids = new ArrayList<>();
                for (Map.Entry<Long, ConvrAccount> entry : accountIds.entrySet()) {
                    long accountId1 = entry.getKey();
                    ConvrAccount convrAccount = entry.getValue();
                    ConvrAccount convrAccount1 = new ConvrAccount();
                    convrAccount1.setConversationId(conversationId);
                    convrAccount1.setAccId(accountId1);
                    convrAccount1.setName(convrAccount.getName());
                    convrAccount1.setMemId(convrAccount.getMemId());
                    convrAccount1.setTel(convrAccount.getTel());
                    ids.add(convrAccount1);
                }
                daoManager.insertConvrAccounts(ids);
                super.onSuccess(time, aVoid);
            }
        });
    }


    /**
     * 在会话中移除用户
     *
     * @param conversationId 会话id
     * @param accountId      删除用户id
     * @param callback       回调
     */
    public void conversationDeleteAccounts(final long conversationId, final long accountId, final ICallBack<Void> callback) {

        messageRequest.conversationDeleteAccounts(conversationId, accountId, new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                // The member row is removed locally only after the server accepts the removal.
                daoManager.deleteConvrAccount(conversationId, accountId);
                super.onSuccess(time, aVoid);
            }
        });
    }

    /**
     * 删除会话中的聊天记录
     *
     * @param conversationId
     * @param callback
     */
    public void deleteConversationMessage(final long conversationId, final ICallBack<Void> callback) {
        // Only the server copy of the history is cleared here. Failures are shown as toasts and
        // then passed on to the caller.
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }

        SimpleCallback<Void> simpleCallback = new SimpleCallback<Void>(callback) {
            @Override
            public void onFail(int statusCode, String msg) {
                Toast.makeText(context, "删除聊天记录同步失败：" + msg, Toast.LENGTH_SHORT).show();
                super.onFail(statusCode, msg);
            }

            @Override
            public void onError(Throwable error) {
                Toast.makeText(context, "网络错误，删除聊天记录同步失败！", Toast.LENGTH_SHORT).show();
                super.onError(error);
            }
        };
        messageRequest.deleteConversationMessage(conversationId, null, simpleCallback);
    }

    /**
     * 请求获取某一个会话，在开始时时间之前的消息
     *
     * @param conversationId
     * @param callback
     */
    public void requestMsgPageBeforeTime(final long conversationId, long beforeTime, int page, int pageSize, final ICallBack<List<MessageBean>> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blocks overlapping page loads per conversation. A second request for the same id is
        // rejected with a toast until the first one succeeds, fails or errors, and each of those
        // outcomes clears the flag.
        if (swipeRequestFlag.contains(conversationId)) {
            Toast.makeText(context, "数据已经在加载中...", Toast.LENGTH_SHORT).show();
            return;
        }
        swipeRequestFlag.add(conversationId);

        SimpleCallback<List<MessageBean>> simpleCallback = new SimpleCallback<List<MessageBean>>(callback) {
            @Override
            public void onSuccess(String time, List<MessageBean> list) {
                // The page is stored as ordinary received messages (isChange false) before the
                // flag is cleared and the caller is told.
                saveReceivedMessage(list, false);

                swipeRequestFlag.remove(conversationId);
                super.onSuccess(time, list);
            }

            @Override
            public void onFail(int statusCode, String msg) {
                swipeRequestFlag.remove(conversationId);
                super.onFail(statusCode, msg);
            }

            @Override
            public void onError(Throwable error) {
                swipeRequestFlag.remove(conversationId);
                super.onError(error);
            }
        };
        messageRequest.queryConversationMessage(conversationId, beforeTime, page, pageSize, simpleCallback);
    }

    /**
     * 向server请求丢失的消息
     */
    public void requestUnreceivedMsg() {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Asks for messages newer than the stored watermark, but never from earlier than 30 days
        // before the start of today; with no stored time (0), the query starts at that 30-day
        // bound.
        long msgTime = confService.getLong(LAST_MSG_TIME + accountId, 0);
        long thirthTime = getTimeBefore30ays();
        if (msgTime < thirthTime) {
            msgTime = thirthTime;
        }
        Log.i(TAG, "confService get " + LAST_MSG_TIME + accountId + " time:" + msgTime + "--" + DateUtils.formatTimeSecond(new Date(msgTime)));
        messageRequest.requestMsgAfterTime(msgTime, new SimpleCallback<List<MessageBean>>(null) {
            @Override
            public void onSuccess(String time, List<MessageBean> messageBeen) {

                Log.e(TAG, "请求数据 len：" + messageBeen.size());
                // Goes through onReceivedMessage, so the watermark advances and the server is told
                // the messages were loaded.
                onReceivedMessage(messageBeen, false);
                super.onSuccess(time, messageBeen);
            }
        });
    }

    /**
     * 转发消息
     *
     * @param conversationId
     * @param receivers      接收会话ID
     * @param messageIds     转发的消息
     * @param callback
     */
    public void transmitMessages(final long conversationId, String receivers, String messageIds, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.transmitMessages(conversationId, receivers, messageIds, new SimpleCallback<>(callback));
    }

    /**
     * 更新会话名
     *
     * @param conversationId
     * @param newName
     * @param callback
     */
    public void updateConversationName(final long conversationId, final String newName, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleCallback<Void> simpleCallback = new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                // Expects the conversation to be cached. The local name is updated and a change
                // broadcast is sent before the caller's callback runs.
                Conversation conversation = daoManager.getConversation(conversationId);
                conversation.setName(newName);
                daoManager.saveConversation(conversation);

                sendUpdateConversationBroadcast(context, conversationId);
                super.onSuccess(time, aVoid);
            }
        };
        messageRequest.updateConversationName(conversationId, newName, simpleCallback);
    }

    /**
     * 退出会话
     *
     * @param conversationId
     * @param callback
     */
    public void quitConversation(final long conversationId, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleCallback<Void> simpleCallback = new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                // Quitting and deleting both remove the conversation locally, and only after the
                // server accepts.
                getDaoManager().deleteConversation(conversationId);
                super.onSuccess(time, aVoid);
            }
        };
        messageRequest.quitConversation(conversationId, simpleCallback);
    }

    /**
     * 删除会话
     *
     * @param conversationId
     * @param callback
     */
    public void deleteConversation(final long conversationId, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleCallback<Void> simpleCallback = new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                getDaoManager().deleteConversation(conversationId);
                super.onSuccess(time, aVoid);
            }
        };
        messageRequest.deleteConversation(conversationId, simpleCallback);
    }

    /**
     * 向server请求未读的公告
     */
    public void requestUnreceivedNotice() {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        // If the stored notice time is absent (0) or before 1 January of the current year, the
        // query starts 15 days before the start of today instead.
        long fifteenDaysAgo = getTimeBefore15Days();

        long msgTime = confService.getLong(LAST_NOTICE_TIME + accountId, 0);
        if (msgTime < getNowYear()) {
            msgTime = fifteenDaysAgo;
        }

        messageRequest.queryNoticeAfterTime(msgTime, new SimpleCallback<List<Notice>>(null) {
            @Override
            public void onSuccess(String time, List<Notice> respDtos) {
                onReceivedNotice(respDtos);
                super.onSuccess(time, respDtos);
            }

            @Override
            public void onFail(int statusCode, String msg) {
                super.onFail(statusCode, msg);
            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
            }
        });
    }

    public void requestConversationNotices(final long conversationId) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        long fifteenDaysAgo = getTimeBefore15Days();

        // Always asks for this conversation's notices from the last 15 days, whatever the stored
        // watermark. Replies go through onReceivedNotice, which still overwrites that watermark.
        messageRequest.queryConversationNoticesAfterTime(conversationId, fifteenDaysAgo, new SimpleCallback<List<Notice>>(null) {
            @Override
            public void onSuccess(String time, List<Notice> respDtos) {
                onReceivedNotice(respDtos);
                super.onSuccess(time, respDtos);
            }

            @Override
            public void onFail(int statusCode, String msg) {
                super.onFail(statusCode, msg);
            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
            }
        });
    }


    /**
     * 发布公告
     *
     * @param conversationId
     * @param noticeTitle
     * @param noticeContent
     * @param callback
     */
    public void requestSendNotice(final long conversationId, final String noticeTitle, String noticeContent, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.sendNotice(conversationId, noticeTitle, noticeContent, callback);
    }

    /**
     * 编辑公告
     *
     * @param noticeId
     * @param noticeTitle
     * @param noticeContent
     * @param callback
     */
    public void requestUpdateNotice(final long noticeId, final String noticeTitle, String noticeContent, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Edits are sent only for notices present in the local database; otherwise a toast is
        // shown.
        Notice notice = daoManager.getNotice(noticeId);
        if (notice == null) {
            Toast.makeText(context, "编辑的公告不存在。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.updateNotice(noticeId, noticeTitle, noticeContent, callback);
    }

    /**
     * 获取公告评论
     *
     * @param noticeId
     */
    public void requestNoticeComments(long noticeId, ICallBack<List<NoticeComment>> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.queryNoticeComment(noticeId, callback);
    }

    /**
     * 发送公告评论
     *
     * @param noticeId
     * @param comment
     * @param callback
     */
    public void requestSendNoticeComment(long noticeId, String comment, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.saveNoticeComment(noticeId, comment, callback);
    }

    /**
     * 删除公告
     *
     * @param noticeId
     */
    public void requestDeleteNotice(long noticeId, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        messageRequest.deleteNotice(noticeId, callback);
    }


    /**
     * 读取点击看完公告
     *
     * @param noticeId
     */
    public void requestReadNotice(final long noticeId, ICallBack<Void> callback) {
        if (messageRequest == null) {
            Toast.makeText(context, "消息模块未初始化。", Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleCallback<Void> simpleCallback = new SimpleCallback<Void>(callback) {
            @Override
            public void onSuccess(String time, Void aVoid) {
                // The read flag is set locally only after the server confirms.
                daoManager.updateNoticeReadState(noticeId, true);
                super.onSuccess(time, aVoid);
            }
        };
        messageRequest.readNotice(noticeId, simpleCallback);
    }

    /**
     * 处理会话变化
     *
     * @param conversationId
     * @param operateId
     * @param accountIds
     */
    public void handleConversationChange(final Long conversationId, int operateId, List<Long> accountIds) {
        // A null or zero conversation id is ignored.
        if (conversationId == null || conversationId.equals(Long.valueOf(0))) {
            return;
        }
        // operateId 0 and 3 remove the listed accounts locally, 1 refetches members, 2 refetches
        // the conversation, and any other value does nothing.
        switch (operateId) {
            case 0:
            case 3:
                if (accountIds != null && accountIds.size() > 0) {

                    for (Long accountId : accountIds) {
                        if (accountId == null) {
                            continue;
                        }
                        // If the current account is among those removed, the whole conversation is
                        // deleted instead of a single member row.
                        if (accountId.longValue() == this.accountId) {
                            daoManager.deleteConversation(conversationId);
                        } else {
                            daoManager.deleteConvrAccount(conversationId, accountId);
                        }
                    }
                    // One broadcast is sent after the loop, and only when the account list was
                    // non-empty.
                    sendUpdateConversationBroadcast(context, conversationId);
                }
                break;
            case 1:
                // Failures are ignored; the broadcast goes out only after the new member list is
                // stored.
                requestConversationAccounts(conversationId, new ICallBack<List<ConvrAccount>>() {
                    @Override
                    public void onSuccess(String time, List<ConvrAccount> convrAccounts) {
                        sendUpdateConversationBroadcast(context, conversationId);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onFail(int statusCode, String msg) {
                    }
                });
                break;
            case 2:
                getConversation(conversationId, new ICallBack<Conversation>() {

                    @Override
                    public void onSuccess(String time, Conversation conversation) {
                        sendUpdateConversationBroadcast(context, conversationId);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onFail(int statusCode, String msg) {
                    }
                });
                break;
            default:
                break;
        }
    }

    public static void sendUpdateConversationBroadcast(Context context, long conversationId) {

        Intent intent = new Intent(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
        ConversationEventArgs args = new ConversationEventArgs(conversationId);
        // The ConversationEventArgs extra is stored under "EXTRA_ARGS";
        // requestUnsavedConversations sends the same action without it.
        intent.putExtra("EXTRA_ARGS", args);
        context.sendBroadcast(intent);
    }

    /**
     * 接收消息
     */
    public void onReceivedMessage(final List<MessageBean> messages, boolean isChange) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        // Messages are stored first. For isChange batches nothing else happens, so neither the
        // time watermark nor the server-side loaded marker moves.
        saveReceivedMessage(messages, isChange);

        if (isChange) {
            return;
        }
        // Collects the newest send time and, per conversation, the highest server message id. For
        // example, (conv 5, id 10), (conv 5, id 12) and (conv 8, id 3) give {5: 12, 8: 3}.
        final Map<Long, Long> convrMsgMap = new HashMap<>(messages.size());
        long localMsgTime = confService.getLong(LAST_MSG_TIME + accountId, 0);
        long msgTime = localMsgTime;
        for (MessageBean message : messages) {
            long createTime = message.getSendTimeLong();
            if (msgTime < createTime) {
                msgTime = createTime;
            }

            //保存最大messageId
            if (convrMsgMap.containsKey(message.getConversationId())) {
                long maxMessageId = convrMsgMap.get(message.getConversationId());
                if (maxMessageId < message.getId()) {
                    convrMsgMap.put(message.getConversationId(), message.getId());
                }
            } else {
                convrMsgMap.put(message.getConversationId(), message.getId());
            }
        }
        // msgTime starts at the stored value, so the watermark can only stay the same or move
        // forward.
        if (msgTime >= localMsgTime) {
            updateLastMessageServerTime(msgTime);
        }

        // Marking is posted to the background thread. One request per conversation carries that
        // conversation's highest id, and every outcome is ignored.
        msgLoadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Long, Long> entry : convrMsgMap.entrySet()) {
                    messageRequest.updateMsgHasLoad(entry.getKey(), entry.getValue(), new ICallBack<Void>() {
                        @Override
                        public void onError(Throwable error) {

                        }

                        @Override
                        public void onFail(int statusCode, String msg) {

                        }

                        @Override
                        public void onSuccess(String time, Void aVoid) {

                        }
                    });
                }
            }
        });
    }

    /**
     * 记录收到的消息的创建时间，用于请求时作为参数时间
     *
     * @param msgTime
     */
    private void updateLastMessageServerTime(Long msgTime) {
        // Null or non-positive times are dropped, so a reply without a parsable send time leaves
        // the watermark unchanged.
        if (msgTime != null && msgTime > 0) {
            Log.i(TAG, "confService put " + LAST_MSG_TIME + accountId + " time:" + msgTime + "--" + DateUtils.formatTimeSecond(new Date(msgTime)));
            confService.putLong(LAST_MSG_TIME + accountId, msgTime, true);
        }
    }

    /**
     * 接收公告
     */
    public void onReceivedNotice(List<Notice> notices) {
        if (notices == null || notices.size() <= 0) {
            return;
        }
        // Notices are saved first; their conversations that are not yet stored locally are fetched
        // afterwards.
        daoManager.saveNotices(notices);

        List<Long> unsaveIds = new ArrayList<>();
        long maxTime = 0;
        for (Notice notice : notices) {
            if (notice.getCreateTime() > maxTime) {
                maxTime = notice.getCreateTime();
            }
            Conversation conversation = daoManager.getConversation(notice.getConversationId());
            if (conversation == null) {
                unsaveIds.add(notice.getConversationId());
            }
        }
        requestUnsavedConversations(unsaveIds);
        // maxTime is the largest createTime in this batch, and it is stored even if it is older
        // than the previous watermark.
        confService.putLong(LAST_NOTICE_TIME + accountId, maxTime);
    }

    /**
     * 接收到删除的公告ID
     */
    public void onReceivedDelete(long id) {
        daoManager.deleteNotice(id);
    }

    /**
     * 发送文本消息
     *
     * @param conversationId
     * @param message
     * @return
     */
    public String sendMessage(final long conversationId, final String message) {
        // The local row is created before sending; a null or empty uuid means nothing was stored,
        // so nothing is sent and null is returned.
        final String uuid = daoManager.createTextMessage(conversationId, createUUID(), message);
        if (!TextUtils.isEmpty(uuid)) {
            // Mentioned ids are sent comma-separated, so [3, 7] becomes "3,7".
            String atIds = list2String(MentionUtils.getAtIdsByMsg(message));
            sendTxtMessage(message, conversationId, atIds, uuid, System.currentTimeMillis());
            return uuid;
        }
        return null;
    }

    public void resendMessage(String uuid) {
        MessageInfo messageInfo = daoManager.getMessageInfoByUUID(uuid);
        if (messageInfo != null) {
            String atIds = list2String(MentionUtils.getAtIdsByMsg(messageInfo.getMessage()));
            // A manual resend passes the current time, so it gets a fresh three-minute retry
            // window.
            sendTxtMessage(messageInfo.getMessage(), messageInfo.getConversationId(), atIds, messageInfo.getUuid(), System.currentTimeMillis());
        }
    }

    /**
     * 异步发送消息
     *
     * @param message
     * @param conversationId
     * @param atIds
     * @param uuid
     */
    private void sendTxtMessage(final String message, final long conversationId, final String atIds, final String uuid, final long startSendTime) {
        // With no request client, the call does nothing and the stored message keeps its current
        // state.
        if (messageRequest != null) {
            messageRequest.sendText(conversationId,
                    message, atIds, new ICallBack<SendMessageDto>() {

                        @Override
                        public void onSuccess(String str_time, SendMessageDto sendMessageDto) {
                            Log.e(TAG, "发送成功");
                            // The server send time becomes both the stored send time and the new
                            // watermark; the first returned conversation id is stored as the
                            // server id.
                            Date createTime = parserTimeStr2Date(sendMessageDto.getSendTime());

                            Long sendTime = null;
                            if (createTime != null) {
                                sendTime = createTime.getTime();
                            }
                            Long serverId = null;
                            if (sendMessageDto.getConversations() != null && sendMessageDto.getConversations().size() > 0) {
                                serverId = sendMessageDto.getConversations().get(0);
                            }

                            updateLastMessageServerTime(sendTime);
                            daoManager.updateSentByUUID(uuid, serverId, sendTime, sendMessageDto.getMessageId());
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            Log.e(TAG, "onFail  发送失败：" + code);
                            // A failure within SEND_FAIL_TIME of the original startSendTime
                            // retries, at once if a network is available and otherwise after 5 s
                            // on the background handler. A send started at t=0 that fails at 170 s
                            // retries; one that fails at 185 s is marked failed.
                            if (System.currentTimeMillis() - startSendTime < SEND_FAIL_TIME) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendTxtMessage(message, conversationId, atIds, uuid, startSendTime);
                                    }
                                };
                                if (NetworkUtils.checkNet(context)) {
                                    runnable.run();
                                } else {
                                    resendTextMsgHandler.postDelayed(runnable, NETWORK_ERROR_DISTANCE);
                                }
                            } else {
                                daoManager.updateSendFailByUUID(uuid);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Same retry rule as onFail, keyed on the same startSendTime.
                            Log.e(TAG, "onError  发送失败：" + error.getMessage());
                            if (System.currentTimeMillis() - startSendTime < SEND_FAIL_TIME) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        sendTxtMessage(message, conversationId, atIds, uuid, startSendTime);
                                    }
                                };
                                if (NetworkUtils.checkNet(context)) {
                                    runnable.run();
                                } else {
                                    resendTextMsgHandler.postDelayed(runnable, NETWORK_ERROR_DISTANCE);
                                }
                            } else {
                                daoManager.updateSendFailByUUID(uuid);
                            }
                        }
                    });
        }
    }

    /**
     * 异步发送图片
     *
     * @param conversationId
     * @param file           文件对象
     * @param remark         描述
     * @param listener       回调监听对象，可为空
     */
    public void sendImage(long conversationId, File file, String fileName, String remark, MessageCallback listener, int compress) {
        // Sets the shared quality before sending; a value of 100 skips compression.
        this.compress = compress;
        sendMedia(conversationId, file, fileName, MessageType.TYPE_IMAGE, remark, listener);
    }

    /**
     * 异步发送视频
     *
     * @param conversationId
     * @param file           文件对象
     * @param remark         描述
     * @param listener       回调监听对象，可为空
     */
    public void sendVideo(long conversationId, File file, String fileName, String remark, MessageCallback listener) {
        sendMedia(conversationId, file, fileName, MessageType.TYPE_VIDEO, remark, listener);
    }

    /**
     * @param conversationId
     * @param file           文件对象
     * @param remark         描述
     * @param listener       回调监听对象，可为空
     */
    public void sendVoice(long conversationId, File file, String remark, MessageCallback listener) {
        // Voice messages always use the file's own name.
        sendMedia(conversationId, file, file.getName(), MessageType.TYPE_VOICE, remark, listener);
    }

    /**
     * 异步发送其他文件
     *
     * @param conversationId
     * @param file           文件对象
     * @param remark         描述
     * @param listener       回调监听对象，可为空
     */
    public void sendFile(long conversationId, File file, String fileName, String remark, MessageCallback listener) {
        sendMedia(conversationId, file, fileName, MessageType.TYPE_OTHER_FILE, remark, listener);
    }

    /**
     * 重发文件
     *
     * @param uuid
     */
    public void resendMedia(String uuid) {
        resendMedia(uuid, null);
    }

    /**
     * 重发文件
     *
     * @param uuid
     * @param listener MessageCallback 可为空
     */
    public void resendMedia(String uuid, MessageCallback listener) {
        MessageInfo messageInfo = daoManager.getMessageInfoByUUID(uuid);
        MessageFile messageFile = daoManager.getMessageFileByUUID(uuid);
        // Rebuilds the File from the stored local path and marks the message as sending again
        // before re-uploading.
        File file = new File(messageFile.getFileLocalPath());
        daoManager.updateSendingByUUID(uuid);
        uploadMediaFile(uuid, String.valueOf(messageInfo.getConversationId()), file,
                messageFile.getFileName(), messageInfo.getType(), messageInfo.getRemark(), listener);
    }

    /**
     * 取消文件上传
     *
     * @param uuid
     */
    public void cancelMedia(String uuid) {
        // The database is marked cancelled only when the queue reports that it removed the upload.
        if (fileUploadQueue.cancelUpload(uuid)) {
            daoManager.updateSendCanceledByUUID(uuid);
        }
    }

    /**
     * 异步发送媒体文件
     *
     * @param conversationId
     * @param file           文件对象
     * @param type           文件类型
     * @param remark         描述
     * @param listener       回调监听对象，可为空
     */
    public void sendMedia(final long conversationId, File file, String fileName, MessageType type, String remark, MessageCallback listener) {
        // A null or missing file returns silently without creating a message.
        if (file == null || !file.exists()) {
            return;
        }

        final File uploadFile = new File(file.getAbsolutePath());
        // The database insert and upload setup run on the background thread, so this method
        // returns before the message row exists.
        imageDealHandler.post(new Runnable() {
            @Override
            public void run() {
                String uuid = daoManager.createMediaMessage(conversationId, createUUID(), uploadFile, fileName, type, remark);
                uploadMediaFile(uuid, String.valueOf(conversationId), uploadFile, fileName, type, remark, listener);
            }
        });

    }


    /**
     * 压缩文件
     *
     * @param file    文件对象
     * @param oldData 上传参数，压缩完成后发送文件时使用
     * @param handler 接收压缩结果的Handler
     */
    protected void compressFile(File file, Bundle oldData, Handler handler) {

        //压缩时创建一个副本，原文件不做改动
        String fileName = file.getName();
        // The copy's name is COPY_ plus the file name, never doubled: "a.jpg" and "COPY_a.jpg"
        // both give "COPY_a.jpg".
        if (!fileName.startsWith(COPY_PREFIX)) {
            fileName = COPY_PREFIX + fileName;
        }
        File tmpFile = MediaFileUtils.getTmpFile(context, fileName);
        // An existing copy is reused as the finished result without compressing again, by sending
        // WHAT_FINISHED straight to the handler.
        if (tmpFile.exists()) {
            Message msg = Message.obtain();
            msg.what = ImageFileUtils.WHAT_FINISHED;
            msg.obj = tmpFile;
            msg.setData(oldData);
            handler.sendMessage(msg);
            return;
        }
        try {
            // The copy is compressed at the shared quality; compressImage receives the handler and
            // the upload bundle.
            ImageFileUtils.copyFile(file, tmpFile, true);
            ImageFileUtils.compressImage(tmpFile, compress, oldData, handler);
        } catch (IOException e) {
            Log.e(TAG, "compressFile : " + e.getMessage(), e);
            //复制失败，继续压缩
            ImageFileUtils.compressImage(tmpFile, compress, oldData, handler);
        }
    }

    /**
     * 上传文件
     *
     * @param uuid           该文件所在消息的uuid
     * @param conversationId
     * @param uploadFile     需要上传的文件
     * @param fileName       文件名字
     * @param type           该文件所在消息的type
     * @param remark         该文件所在消息的remark
     * @param listener       MessageCallback 可为空
     */
    private void uploadMediaFile(final String uuid, final String conversationId, File uploadFile,
                                 String fileName, MessageType type, final String remark, MessageCallback listener) {
        // Builds the upload query: msg_id is the local uuid, receivers is the conversation id, and
        // type maps image, video, voice and other file to 0, 1, 2 and 4.
        Map<String, String> params = new HashMap<String, String>(10);
        params.put("msg_id", uuid);    //messageId
        params.put("token", token);
        params.put("receivers", conversationId);    //receiver of file
        // A fileName without a dot is replaced by the uploaded file's own name.
        String fileTmpName = fileName;
        if (!fileName.contains(".")) {
            fileTmpName = uploadFile.getName();
        }
        if (type == MessageType.TYPE_IMAGE) {
            params.put("type", "0");
        } else if (type == MessageType.TYPE_VIDEO) {
            params.put("type", "1");
        } else if (type == MessageType.TYPE_VOICE) {
            params.put("type", "2");
        } else if (type == MessageType.TYPE_OTHER_FILE) {
            params.put("type", "4");
        }
        if (!TextUtils.isEmpty(remark)) {
            params.put("msg", remark);//该参数值可以为空
        }

        // The absolute path is recorded before either branch, so isInUpLoadList also reports the
        // file while it is being compressed.
        addToUploadList(uploadFile.getAbsolutePath());

        //压缩图片
        if (this.compress != 100 && type == MessageType.TYPE_IMAGE) {
            // Images below quality 100 go through compression. The listener is parked under the
            // uuid, and all parameters plus fileName travel in the Message bundle to the compress
            // thread.
            if (!handlerThread.isAlive()) {
                handlerThread.start();
            }
            if (listener != null) {
                compressListeners.put(uuid, listener);
            }
            Message msg = imageDealHandler.obtainMessage(ImageFileUtils.WHAT_COMPRESS);
            msg.obj = uploadFile;

            Bundle bundle = new Bundle(params.size());
            bundle.putString("fileName", fileTmpName);
            for (Map.Entry<String, String> en : params.entrySet()) {
                bundle.putString(en.getKey(), en.getValue());
            }
            msg.setData(bundle);
            imageDealHandler.sendMessage(msg);
        } else {
            params.remove("fileName");
            // Other files and uncompressed images are queued directly with the URL built here.
            String url = buildURL(baseUrl, "/message/uploadFileSendMsg", params);
            Log.i(TAG, "uploadMediaFile uuid : " + uuid);
            pushFileUploadQueue(uuid, conversationId, uploadFile, fileTmpName, type, listener, url);
        }
    }

    private void addToUploadList(String s) {
        if (!(s == null)) {
            inUploadList.add(s);
        }
    }

    /**
     * Removes the first entry that is the same file, has the same name, or whose name with COPY_
     * prepended equals the given name. This way the compressed copy "COPY_a.jpg" clears the entry
     * for "/sd/a.jpg".
     */
    private void removeFromUploadList(File uploadFile) {
        if (uploadFile == null) {
            return;
        }
        int size = inUploadList.size();
        for (int i = 0; i < size; i++) {
            File file2 = new File(inUploadList.get(i));
            boolean e1 = file2.equals(uploadFile);
            boolean e2 = TextUtils.equals(file2.getName(), uploadFile.getName());
            boolean e3 = TextUtils.equals(COPY_PREFIX + file2.getName(), uploadFile.getName());
            if (e1 || e2 || e3) {
                inUploadList.remove(i);
                break;
            }
        }
    }

    /**
     * Matches by equality or by substring in either direction, so an entry "/sd/a.jpg" matches a
     * query of "a.jpg".
     */
    public boolean isInUpLoadList(String str) {
        if (str == null) {
            return false;
        }
        int size = inUploadList.size();
        for (int i = 0; i < size; i++) {
            if (inUploadList.get(i).equals(str) || inUploadList.get(i).contains(str)
                    || str.contains(inUploadList.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void addToDownloadList(String str) {
        if (!(str == null)) {
            inDownloadList.add(str);
        }
    }

    /**
     * Uses the same loose matching as isInDownloadList and removes only the first match.
     */
    private void removeFromDownloadList(String str) {
        if (str == null) {
            return;
        }
        int size = inDownloadList.size();
        for (int i = 0; i < size; i++) {
            if (inDownloadList.get(i).equals(str) || inDownloadList.get(i).contains(str)
                    || str.contains(inDownloadList.get(i))) {
                inDownloadList.remove(i);
                break;
            }
        }
    }

    public boolean isInDownloadList(String str) {
        if (str == null) {
            return false;
        }
        int size = inDownloadList.size();
        for (int i = 0; i < size; i++) {
            if (inDownloadList.get(i).equals(str) || inDownloadList.get(i).contains(str)
                    || str.contains(inDownloadList.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static String buildURL(String baseUrl, String path, Map<String, String> params) {

        StringBuilder url = new StringBuilder(baseUrl);
        if (baseUrl.endsWith("/") && path.startsWith("/")) {
            url.append(path.substring(1));
        } else {
            url.append(path);
        }
        boolean first = true;
        if (path.indexOf('?') < 0) {
            url.append('?');
        } else {
            //路径中已带参数，后续参数需以&连接
            first = false;
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    url.append('&');
                }
                url.append(entry.getKey());
                url.append('=');
                url.append(Uri.encode(entry.getValue()));
                first = false;
            }
        }
        return url.toString();
    }

    /**
     * 保存收到的信息同时发送导数据库...
     *
     * @param messages
     * @param isChange
     */
    private void saveReceivedMessage(List<MessageBean> messages, boolean isChange) {

        if (messages == null || messages.size() == 0) {
            return;
        }

        List<MessageInfo> infos = new ArrayList<>();
        List<MessageFile> files = new ArrayList<>(messages.size());
        List<DownloadItem> downloadItems = null;
        List<Long> unsaveIds = new ArrayList<>();

        for (MessageBean m : messages) {
            Log.w(TAG, "received(" + isChange + ") Msg :" + m.toString());

            // Messages already stored under the same conversation and server id are skipped, so
            // repeated pages or pushes are not duplicated.
            if (getDaoManager().getMessageInfoByServerId(m.getConversationId(), m.getId()) != null) {
                continue;
            }

            MessageType messageType = MessageType.convert(m.getType());
            // Only normal message types are stored. Messages whose built MessageInfo has an empty
            // sender name are also dropped.
            if (MessageType.isNormalMessage(messageType)) {
                String uuid = createUUID();
                MessageInfo messageInfo = new MessageInfo(m, this.accountId, uuid);
                if (TextUtils.isEmpty(messageInfo.getSenderName())) {
                    continue;
                }
                infos.add(messageInfo);

                // File messages also get a MessageFile row. When a thumbnail is needed, only the
                // thumbnail is queued; otherwise voice messages queue the file itself and other
                // types queue nothing.
                if (MessageType.isFileMessage(messageInfo.getType())) {
                    MessageFile messageFile = MessageFile.createByMessageBean(m, uuid, baseUrl, context, token);
                    files.add(messageFile);

                    if (messageFile.needLoadThumbnail()) {
                        if (downloadItems == null) {
                            downloadItems = new ArrayList<>(messages.size());
                        }
                        DownloadItem item = new DownloadItem(
                                MessageType.TYPE_THUMBNAIL.getId(), //type,
                                messageInfo.getUuid(),  //uuid,
                                messageFile.getThumbServerPath(),   //serverPath
                                new File(messageFile.getThumbLocalPath()) //localFile
                        );
                        downloadItems.add(item);
                        addToDownloadList(messageFile.getThumbServerPath());

                    } else {
                        //语音消息直接下载文件本身
                        if (messageInfo.getType() == MessageType.TYPE_VOICE) {
                            if (downloadItems == null) {
                                downloadItems = new ArrayList<>(messages.size());
                            }
                            DownloadItem item = new DownloadItem(
                                    messageInfo.getType().getId(), //type,
                                    messageInfo.getUuid(),  //uuid,
                                    messageFile.getFileServerPath(),   //serverPath
                                    new File(messageFile.getFileLocalPath()) //localFile
                            );
                            downloadItems.add(item);
                            addToDownloadList(messageFile.getThumbServerPath());
                        }
                    }
                }
                // For isChange batches, a missing conversation is inserted from the message.
                // Otherwise insertOrReplaceConversation decides, and a true result marks the
                // conversation for fetching from the server.
                if (isChange) {
                    if (daoManager.getConversation(m.getConversationId()) == null) {
                        daoManager.insertConversation(m, uuid);
                        unsaveIds.add(m.getConversationId());
                    }
                } else {
                    //更新会话
                    if (daoManager.insertOrReplaceConversation(m, uuid)) {  //需要更新conversation
                        unsaveIds.add(m.getConversationId());
                    }
                }
            }
        }
        // Conversation fetches start before the messages are inserted; the rows are written before
        // the broadcast so receivers can read them.
        requestUnsavedConversations(unsaveIds);

        //保存消息到本地数据库
        daoManager.insertMessageInfo(infos);
        daoManager.insertMessageFile(files);

        //发送回调
        MessageEventArgs args = new MessageEventArgs(infos.toArray(new MessageInfo[0]));
        // isChange selects ACTION_CHANGE and otherwise ACTION_RECEIVED; both are limited to this
        // app's package and carry the stored MessageInfo array.
        if (isChange) {
            Intent intent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("EXTRA_SipEventArgs", args);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_RECEIVED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("EXTRA_SipEventArgs", args);
            context.sendBroadcast(intent);
        }

        // Downloads are queued last; a null list means no file in the batch needs downloading.
        pushDownloadQueue(downloadItems);
    }

    /**
     * 获取不在本地会话列表中的会话信息
     *
     * @param unsaveIds
     */
    private void requestUnsavedConversations(List<Long> unsaveIds) {
        if (unsaveIds.size() > 0) {
            for (final Long conversationId : unsaveIds) {
                // Id 0 is skipped. Each success broadcasts a conversation change without extras,
                // and failures are ignored.
                if (conversationId == 0) {
                    continue;
                }
                getConversation(conversationId, new ICallBack<Conversation>() {
                    @Override
                    public void onSuccess(String time, Conversation conversation) {
                        Intent intent = new Intent(ConversationEventArgs.ACTION_CONVERSATION_CHANGE);
                        context.sendBroadcast(intent);
                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onFail(int statusCode, String msg) {

                    }
                });
            }
        }
    }

    /**
     * Returns a copy of the tracked progress so callers cannot change the map's entry. If nothing
     * is tracked yet but the file's server path is still in the download list, a 0/0 progress is
     * returned; otherwise the result is null.
     */
    public DownloadProgress getDownloadProgress(String messageUuid) {
        if (downloadProgressMap.containsKey(messageUuid)) {
            return downloadProgressMap.get(messageUuid).clone();
        } else {
            MessageFile messageFile = daoManager.getMessageFileByUUID(messageUuid);
            if (isInDownloadList(messageFile.getFileServerPath())) {
                return new DownloadProgress(messageUuid, 0, 0, System.currentTimeMillis());
            }
        }
        return null;
    }

    /**
     * Skips missing records, empty server paths and paths already downloading. A local path is
     * created first if none is stored, and the path joins the download list before queueing so
     * repeated calls do not queue it again.
     */
    public void messageFileDownloadAgain(String uuid) {
        MessageInfo messageInfo = daoManager.getMessageInfoByUUID(uuid);
        MessageFile messageFile = daoManager.getMessageFileByUUID(uuid);
        if (messageInfo == null || messageFile == null || TextUtils.isEmpty(messageFile.getFileServerPath())) {
            return;
        }
        if (isInDownloadList(messageFile.getFileServerPath())) {
            return;
        }
        if (TextUtils.isEmpty(messageFile.getFileLocalPath())) {
            messageFile.createFileLocalPath(context, messageInfo.getType());
        }
        ArrayList<DownloadItem> items = new ArrayList<>();
        items.add(new DownloadItem(
                messageInfo.getType().getId(), //type,
                messageInfo.getUuid(), //messageId,
                messageFile.getFileServerPath(),   //serverPath
                new File(messageFile.getFileLocalPath())     //localFile
        ));
        addToDownloadList(messageFile.getFileServerPath());
        pushDownloadQueue(items);
    }

    /**
     * Same flow as messageFileDownloadAgain, but for the thumbnail columns and TYPE_THUMBNAIL.
     */
    public void messageThumbDownloadAgain(String uuid) {
        MessageFile messageFile = daoManager.getMessageFileByUUID(uuid);
        if (messageFile == null || TextUtils.isEmpty(messageFile.getThumbServerPath())) {
            return;
        }
        if (isInDownloadList(messageFile.getThumbServerPath())) {
            return;
        }
        if (TextUtils.isEmpty(messageFile.getThumbLocalPath())) {
            messageFile.createThumbLocalPath(context);
        }

        ArrayList<DownloadItem> items = new ArrayList<>(1);
        items.add(new DownloadItem(
                MessageType.TYPE_THUMBNAIL.getId(), //type,
                uuid, //messageId,
                messageFile.getThumbServerPath(),   //serverPath
                new File(messageFile.getThumbLocalPath())     //localFile
        ));
        addToDownloadList(messageFile.getThumbServerPath());
        pushDownloadQueue(items);
    }

    private void pushDownloadQueue(List<DownloadItem> downloadItems) {
        if (downloadItems != null && !downloadItems.isEmpty()) {

            // The queue is created and started on first use.
            if (fileDownloadQueue == null) {
                fileDownloadQueue = new FileDownloadQueue(context);
                fileDownloadQueue.startup();
            }

            List<DownloadRequest> requests = new ArrayList<>(downloadItems.size());
            for (DownloadItem item : downloadItems) {

                if (item == null) {
                    continue;
                }
                // Marks the thumbnail or file as downloading in the database at once, although the
                // request reaches the queue later on the background thread.
                if (MessageType.TYPE_THUMBNAIL.getId() == item.type) {
                    daoManager.updateThumbToDownloading(item.uuid);
                } else {
                    daoManager.updateFileToDownloading(item.uuid);
                }

                requests.add(new DownloadRequest(item.uuid, item.serverPath, item,
                        new DownloadRequest.Listener() {
                            @Override
                            public void onFinished(DownloadItem item) {
                                onDownloadFinished(item);
                            }
                        }, new DownloadRequest.ProgressLinstener() {
                    @Override
                    public void progress(DownloadItem item, long progress, long total) {
                        Log.d(TAG, "download progress (uuid:" + item.uuid + ", progress:" + progress + ", total:" + total + ", path:" + item.serverPath + ")");
                        onDownloadProgress(item, progress, total);
                    }
                }, new DownloadRequest.ErrorListener() {
                    @Override
                    public void onError(DownloadItem item, MessageFileError error) {
                        Log.e(TAG, "download fail (uuid:" + item.uuid + ", path:" + item.serverPath + ") with error: " + error.toString());
                        // Any download error goes through onDownloadNotFound, which marks the file
                        // or thumbnail failed.
                        MessageManager.this.onDownloadNotFound(item);
                    }
                }));
            }

            // Adding to the queue is posted to the background thread so it runs in order with the
            // other queue work there.
            msgLoadHandler.post(new Runnable() {
                @Override
                public void run() {
                    fileDownloadQueue.addAll(requests);
                }
            });
        }
    }

    /**
     * The success and failure handlers both drop the progress entry and the list path, then update
     * the thumbnail or file column chosen by item.type.
     */
    private void onDownloadFinished(DownloadItem item) {
        if (item == null) {
            return;
        }
        downloadProgressMap.remove(item.uuid);
        removeFromDownloadList(item.serverPath);
        if (MessageType.TYPE_THUMBNAIL.getId() == item.type) {
            daoManager.updateThumbToDownloadDone(item.uuid);
        } else {
            daoManager.updateFileToDownloadDone(item.uuid);
        }
    }

    private void onDownloadNotFound(DownloadItem item) {
        if (item == null) {
            return;
        }
        downloadProgressMap.remove(item.uuid);
        removeFromDownloadList(item.serverPath);
        if (MessageType.TYPE_THUMBNAIL.getId() == item.type) {
            daoManager.updateThumbToDownloadFailed(item.uuid);
        } else {
            daoManager.updateFileToDownloadFailed(item.uuid);
        }
    }

    /**
     * Broadcasts at most once every 500 ms per uuid, and always when progress equals total. The
     * first call always broadcasts because lastUpdateTime is 0. With a broadcast at 1000 ms, a
     * tick at 1300 ms is skipped unless complete, and one at 1520 ms is sent.
     */
    private void onDownloadProgress(DownloadItem item, long progress, long total) {
        DownloadProgress downloadProgress = downloadProgressMap.get(item.uuid);
        //进度
        long updateTime = System.currentTimeMillis();
        long lastUpdateTime = 0L;
        if (downloadProgress == null) {
            downloadProgress = new DownloadProgress(
                    item.uuid,
                    progress,
                    total,
                    updateTime);
            downloadProgressMap.put(item.uuid, downloadProgress);
        } else {
            lastUpdateTime = downloadProgress.getUpdateTime();
            downloadProgress.setProgress(progress);
            downloadProgress.setTotal(total);
            downloadProgressMap.put(item.uuid, downloadProgress);
        }
        //距上次通知至少500ms或下载完成时才广播进度
        if (updateTime - lastUpdateTime >= 500 || progress == total) {
            // updateTime advances only when a broadcast is sent, so the 500 ms gap counts from the
            // last broadcast, not the last tick.
            downloadProgress.setUpdateTime(updateTime);
            //通知进度变化
            Intent progressIntent = new Intent(FileDownloadProgressEventArgs.ACTION_DOWNLOAD_PROGRESS);
            FileDownloadProgressEventArgs args = new FileDownloadProgressEventArgs(item.uuid, progress, total);
            progressIntent.putExtra(FileDownloadProgressEventArgs.EXTRA_ARGS, args);
            context.sendBroadcast(progressIntent);
        }
    }

    private void pushFileUploadQueue(final String uuid,//messageId
                                     final String conversationId,  //receiver of file
                                     File file,  //file
                                     String fileName,    //file name
                                     final MessageType type, //media type
                                     final MessageCallback listener, //file listener
                                     String url) {
        // An empty URL or a missing file returns before any database change.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (file == null || !file.exists()) {
            return;
        }

        // Marks the message as sending and the file as uploading before the request is queued.
        daoManager.updateSendingByUUID(uuid);
        daoManager.updateFileToUploading(uuid);

        if (fileUploadQueue == null) {
            fileUploadQueue = FileUploadQueue.create(context, FileUploadQueue.TYPE_HTTP);
            fileUploadQueue.startup();
        }

        // prepareUrl is null. Completion, progress and errors go to onUploadFinish,
        // onUploadProgress and onUploadError with the uuid and listener captured here.
        final UploadRequest request = fileUploadQueue.createRequest(
                uuid, //uuid
                conversationId, //
                file,   //file
                fileName,    //file name
                url,    //url
                null,  //prepareUrl
                new UploadRequest.Listener() {
                    @Override
                    public void onFinished(File file, String response) {
                        onUploadFinish(uuid, type, conversationId, file, response, listener);
                    }

                    @Override
                    public void onProgress(File file, long progress, long total) {
                        onUploadProgress(uuid, file, progress, total, listener);
                    }
                }, new UploadRequest.ErrorListener() {
                    @Override
                    public void onError(File file, MessageFileError error) {
                        onUploadError(uuid, type, file, error, listener);
                    }
                }
        );

        msgLoadHandler.post(new Runnable() {
            @Override
            public void run() {
                fileUploadQueue.add(request);
            }
        });
    }

    private void onUploadFinish(String uuid, MessageType type, String conversationId, File file, String response, MessageCallback listener) {
        Log.i(TAG, "uploadMediaFile response : " + response);

        // The temporary compressed copy is deleted once the upload ends, and its entry is then
        // removed from the upload list.
        if (compress != 100 && type == MessageType.TYPE_IMAGE
                && file.exists() && file.getName().startsWith(COPY_PREFIX)) {
            file.delete();
        }
        removeFromUploadList(file);

        Long result = null;
        String message = "";
        int statusCode = -1;

        Long msgId = null;
        Long sendTime = null;

        // The response is JSON. statusCode stays -1 for an empty or unparsable body, which counts
        // as failure, and only code 0 with data supplies the send time, server conversation id and
        // message id.
        try {
            if (TextUtils.isEmpty(response)) {
                //上传失败
            } else {
                SendFileDto.SendFileResultDto dto = new Gson().fromJson(response, SendFileDto.SendFileResultDto.class);
                if (dto != null) {
                    statusCode = dto.getCode();
                    message = dto.getMessage();
                    if (dto.getCode() == 0 && dto.getData() != null) {
                        Date sendDate = parserTimeStr2Date(dto.getData().getSendTime());
                        if (sendDate != null) {
                            sendTime = sendDate.getTime();
                        }

                        List<Long> conversations = dto.getData().getConversations();
                        if (conversations != null && conversations.size() > 0) {
                            result = conversations.get(0);
                        }
                        msgId = dto.getData().getMessageId();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onFinish " + e.getMessage());
        }
        try {
            // Database errors here are logged so that the listener is still notified.
            if (statusCode == 0) {
                Log.w(TAG, "upload success : (uuid=" + uuid + ",senderTime=" + sendTime + ",messageId=" + msgId + ")");
                daoManager.updateFileToUploadDone(uuid, result, sendTime);
                daoManager.updateSentByUUID(uuid, result, sendTime, msgId);
                updateLastMessageServerTime(sendTime);
            } else {
                Log.w(TAG, "upload fail : (file=" + file + ",code=" + statusCode + ",error=" + message + ")");
                daoManager.updateFileToUploadFailed(uuid);
                daoManager.updateSendFailByUUID(uuid);
            }
        } catch (Throwable e) {
            Log.e(TAG, "broadcase file sended ", e);
        }

        if (listener != null) {
            try {
                // The listener receives the parsed status code, or -1 if none could be read.
                listener.onResult(uuid, statusCode, type.getId(), conversationId, file);
            } catch (Throwable e) {
                Log.e(TAG, "notify callback.onResult()", e);
            }
        }
    }

    private void onUploadProgress(String uuid, File file, long progress, long total, MessageCallback listener) {
        Log.i(TAG, "file:" + file.getName() + ",progress:" + progress + "/" + total);


        // Unlike downloads, every upload progress tick is broadcast, with no throttling.
        Intent progressIntent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_PROGRESS");
        MessageEventArgs args = new MessageEventArgs(uuid, progress, total);
        progressIntent.putExtra("EXTRA_SipEventArgs", args);
        context.sendBroadcast(progressIntent);

        if (listener != null) {
            try {
                listener.onProgress(uuid, progress, total);
            } catch (Throwable e) {
                Log.e(TAG, "notify callback.onProgress()", e);
            }
        }
    }

    private void onUploadError(String uuid, MessageType type, File file, MessageFileError error, MessageCallback listener) {
        // Marks the file and message failed, removes the compressed copy and its list entry, then
        // passes the error to the listener.
        Log.e(TAG, "upload fail : (file=" + file + ",code=" + error.getCode() + ",error=" + error.getMessage() + ")", error);
        daoManager.updateFileToUploadFailed(uuid);
        daoManager.updateSendFailByUUID(uuid);

        if (compress != 100 && type == MessageType.TYPE_IMAGE
                && file.exists() && file.getName().startsWith(COPY_PREFIX)) {
            file.delete();
        }
        removeFromUploadList(file);

        if (listener != null) {
            try {
                listener.onError(uuid, error);
            } catch (Throwable e) {
                Log.e(TAG, "notify callback.onError()", e);
            }
        }
    }

    /**
     * 把java.util.List转为逗号分隔的字符串
     *
     * @return
     */
    public static String list2String(List list) {
        // Joins elements with commas and no spaces, so [3, 7] gives "3,7"; a null or empty list
        // gives an empty string.
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder all = new StringBuilder();
        for (Object id : list) {
            all.append(id.toString()).append(",");
        }
        return all.substring(0, all.length() - 1);
    }

    /**
     * Tries the millisecond format first and then the seconds format; an empty string, or one
     * neither format parses, gives null. Being static synchronized, calls from different threads
     * run one at a time.
     */
    public synchronized static Date parserTimeStr2Date(String sendTime) {
        Date date = null;
        if (!TextUtils.isEmpty(sendTime)) {
            date = DateUtils.parserTimeMillisec(sendTime);
            if (date == null) {
                date = DateUtils.parserTimeSecond(sendTime);
            }
        }
        return date;
    }

    /**
     * Start of today as DateUtils.dayBegin computes it, minus 15 × 86,400,000 = 1,296,000,000 ms.
     */
    public static long getTimeBefore15Days() {
        long dayMillis = 24 * 60 * 60 * 1000;
        long halfMonthMillis = 15 * dayMillis;
        long now = System.currentTimeMillis();
        Date d1 = new Date(now);
        Date d2 = DateUtils.dayBegin(d1);
        return d2.getTime() - halfMonthMillis;
    }

    /**
     * Start of today as DateUtils.dayBegin computes it, minus 30 × 86,400,000 = 2,592,000,000 ms.
     */
    public static long getTimeBefore30ays() {
        long dayMillis = 24 * 60 * 60 * 1000;
        long monthMillis = 30 * dayMillis;
        long now = System.currentTimeMillis();
        Date d1 = new Date(now);
        Date d2 = DateUtils.dayBegin(d1);
        return d2.getTime() - monthMillis;
    }

    /**
     * Calendar set to 1 January, 00:00:00 of the current year in the default time zone; used as
     * the cutoff for the stored notice time.
     */
    public static long getNowYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.set(year, 0, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Progress of one download keyed by message uuid. progress is atomic and total and updateTime
     * are volatile, so reads from another thread see the latest values.
     */
    public static class DownloadProgress implements Cloneable {

        private String uuid;
        private AtomicLong progress;
        private volatile long total;
        private volatile long updateTime;

        public DownloadProgress(String uuid, long progress, long total, long updateTime) {
            this.uuid = uuid;
            this.progress = new AtomicLong(progress);
            this.total = total;
            this.updateTime = updateTime;
        }

        public long getProgress() {
            return progress.get();
        }

        public void setProgress(long progress) {
            this.progress.set(progress);
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * super.clone copies the fields but would share the AtomicLong, so a new one is made to
         * keep the copy unaffected by later progress updates.
         */
        @Override
        protected DownloadProgress clone() {
            DownloadProgress downloadProgress = null;
            try {
                downloadProgress = (DownloadProgress) super.clone();
                downloadProgress.progress = new AtomicLong(this.progress.get());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return downloadProgress;
        }
    }

    /**
     * Forwards each outcome to an optional wrapped callback and ignores a null one. The anonymous
     * subclasses in this class do their local work in an override, then call super to forward the
     * result.
     */
    public static class SimpleCallback<T> implements ICallBack<T> {

        private ICallBack<T> callback;

        public SimpleCallback(ICallBack<T> callback) {

            this.callback = callback;
        }

        @Override
        public void onSuccess(String time, T obj) {
            if (this.callback != null) {
                this.callback.onSuccess(time, obj);
            }
        }

        @Override
        public void onFail(int statusCode, String msg) {
            if (this.callback != null) {
                this.callback.onFail(statusCode, msg);
            }
        }

        @Override
        public void onError(Throwable error) {
            if (this.callback != null) {
                this.callback.onError(error);
            }
        }
    }
}
