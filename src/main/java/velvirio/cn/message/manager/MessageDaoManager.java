/*
 * Stores one local account's chat data through a greenDAO DaoSession. The data covers
 * conversations with their per-conversation state, members, organisation bindings, messages,
 * message files and notices. After most writes it broadcasts an Intent so listeners can refresh.
 * The constructor gets the session from the shared DBManager, and destroy drops it. Every method
 * except hasDaoSession and the background task in changeTransStatus dereferences daoSession
 * directly, so it must not be called after destroy. The accountId field is shared by most methods:
 * it is stamped on conversations and bindings, filters read-state and image queries, and is
 * appended to notice read lists. Conversation state rows are created on demand with default values
 * whenever a conversation is read without one.
 */
package velvirio.cn.message.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

import velvirio.cn.message.dao.ConversationDao;
import velvirio.cn.message.dao.ConversationStateDao;
import velvirio.cn.message.dao.ConvrAccountDao;
import velvirio.cn.message.dao.ConvrOrgDao;
import velvirio.cn.message.dao.DaoSession;
import velvirio.cn.message.dao.MessageFileDao;
import velvirio.cn.message.dao.MessageInfoDao;
import velvirio.cn.message.dao.NoticeDao;
import velvirio.cn.message.event.ConversationEventArgs;
import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.event.NoticeEventArgs;
import velvirio.cn.message.http.dto.ConvrAccountDto;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConversationState;
import velvirio.cn.message.model.ConvrAccount;
import velvirio.cn.message.model.ConvrOrg;
import velvirio.cn.message.model.FileTransState;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.model.SendState;
import velvirio.cn.message.utils.MediaFileUtils;
import velvirio.cn.sc_base.DateUtils;

public class MessageDaoManager {
    /**
     * Taken from DBManager in the constructor and cleared by destroy. Every query and write goes
     * through this one session.
     */
    private DaoSession daoSession;
    /**
     * Used for the thumbnail directory when creating media messages and as the sender of every
     * broadcast.
     */
    private Context context;
    /**
     * Local account id. It is written into Conversation.localId and ConvrOrg rows, used to filter
     * unread marking and image queries, and appended to or removed from Notice read-id lists.
     * Several methods have a parameter with the same name that shadows this field.
     */
    private long accountId;

    public MessageDaoManager(Context context, long accountId) {
        this.context = context;
        this.accountId = accountId;
        // initManager runs before getDaoSession, so the session is fetched only after DBManager
        // has been set up with this context and account.
        DBManager.getInstance().initManager(context, accountId);
        this.daoSession = DBManager.getInstance().getDaoSession();
    }

    /**
     * 是否有数据库操作管理器
     *
     * @return
     */
    public boolean hasDaoSession() {
        // Lets callers check whether the session exists before calling methods that would throw
        // NullPointerException without it.
        return daoSession != null;
    }

    public void destroy() {
        // The local reference is cleared before DBManager is torn down, so the changeTransStatus
        // background task sees null and returns instead of using a closed session.
        daoSession = null;
        DBManager.getInstance().destroy();
    }

    public void deleteAllData() {
        // Clears six tables in separate calls, not one transaction, and sends no broadcast, so
        // listeners are not told that the data is gone.
        daoSession.getConversationDao().deleteAll();
        daoSession.getConversationStateDao().deleteAll();
        daoSession.getConvrOrgDao().deleteAll();
        daoSession.getNoticeDao().deleteAll();
        daoSession.getMessageInfoDao().deleteAll();
        daoSession.getMessageFileDao().deleteAll();
    }

    /**
     * 创建文本消息
     *
     * @param conversationId
     * @param uuid
     * @param message
     * @return
     */
    public String createTextMessage(long conversationId, String uuid, String message) {
        // Builds the row in memory. The uuid becomes the message's local key, which all later
        // status updates and broadcasts use.
        MessageInfo messageInfo = MessageInfo.buildTextMessageInfo(uuid, accountId, conversationId, message);
        long id = daoSession.getMessageInfoDao().insert(messageInfo);
        // A row id of 0 or less is treated as failure: no change event is sent and null is
        // returned instead of the uuid.
        if (id > 0) {
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE", uuid);
        }
        return id <= 0 ? null : uuid;
    }

    /**
     * 创建媒体文件消息
     *
     * @param conversationId 聊天ID
     * @param uuid        消息ID
     * @param localFile   本地文件
     * @param fileName   显示文件名
     * @param fileType   文件类型：图片、语音、视频、文件
     * @param extra      额外信息
     * @return
     */
    public String createMediaMessage(long conversationId, String uuid, File localFile, String fileName, MessageType fileType, String extra) {
        String thumbPath = null;
        // Thumbnails are only made for images and videos. Each one is written into the media
        // thumbnail directory under a file named by the message uuid.
        if(fileType == MessageType.TYPE_IMAGE || fileType == MessageType.TYPE_VIDEO){
            File thumbFile = MediaFileUtils.createThumbnail(context, fileType.getId(), localFile
                    , new File(MediaFileUtils.getMediaThumbDir(context), uuid), uuid, null);
            // If thumbnail creation returns null, the file record is saved with a null thumbnail
            // path.
            if (thumbFile != null) {
                thumbPath = thumbFile.getAbsolutePath();
            }
        }
        //保存文件信息
        MessageFile file = MessageFile.createByLocalFile(localFile, fileName, fileType, uuid, thumbPath);
        daoSession.getMessageFileDao().insertInTx(file);

        //保存消息信息
        MessageInfo messageInfo = MessageInfo.buildFileMessageInfo(uuid, fileType, accountId, conversationId, localFile.getAbsolutePath(), extra);
        long id = daoSession.getMessageInfoDao().insert(messageInfo);
        if (id > 0) {
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE", uuid);
        }
        return id <= 0 ? null : uuid;
    }

    /**
     * 直接保存会话
     *
     * @param conversation
     */
    public void saveConversation(Conversation conversation) {
        // Ignores null input. The caller's object supplies identity and name. Its last-message
        // fields are taken from the stored row if one exists, else from the newest stored message,
        // else set to null. localId is always set to this account.
        if(conversation == null) return;
        Conversation conversation2 = getConversation(conversation.getId());
        // Reads the state before the conversation is written so the existing priority,
        // do-not-disturb and show-member-name values carry over. If no state exists, a default
        // with priority 0 is used.
        ConversationState conversationState = getConversationStateById(conversation.getId());
        if (conversationState == null) {
            conversationState = new ConversationState(conversation.getId(), 0, false, true);
        }
        if (conversation2 != null) {
            // An existing conversation keeps its stored last-message fields. The caller's values
            // for these four fields are discarded.
            conversation.setLastMsgId(conversation2.getLastMsgId());
            conversation.setType(conversation2.getType());
            conversation.setContent(conversation2.getContent());
            conversation.setSendTime(conversation2.getSendTime());
            conversation.setLocalId(accountId);
        } else {
            MessageInfo lastMessageInfo = getLastMessage(conversation.getId());
            if (lastMessageInfo != null) {
                conversation.setLastMsgId(lastMessageInfo.getUuid());
                conversation.setType(lastMessageInfo.getType());
                conversation.setContent(lastMessageInfo.getMessage());
                // The millisecond timestamp is stored as a formatted string.
                // insertOrReplaceConversation later parses it back with
                // MessageManager.parserTimeStr2Date to compare times.
                conversation.setSendTime(lastMessageInfo.getTimestamp() == null ? null
                        : DateUtils.formatTimeSecond(new Date(lastMessageInfo.getTimestamp())));
                conversation.setLocalId(accountId);
            } else {
                conversation.setLastMsgId(null);
                conversation.setType(null);
                conversation.setContent(null);
                conversation.setSendTime(null);
                conversation.setLocalId(accountId);
            }
        }
        // Only priority and do-not-disturb are copied from the incoming state. The
        // show-member-name flag stays as stored.
        if(conversation.getState() != null) {
            conversationState.setPriority(conversation.getState().getPriority());
            conversationState.setDoNotDisturb(conversation.getState().getDoNotDisturb());
        }
        // Both rows use insert-or-replace, so the call works whether or not the conversation
        // existed.
        daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
        daoSession.getConversationDao().insertOrReplaceInTx(conversation);
    }

    /**
     * 插入或更新会话（以时间新为准的更新）
     *
     * @param messageBean 消息信息
     * @param lastMsgId 真实消息ID
     * @return true:原本无该会话，false:已有该会话
     */
    public boolean insertOrReplaceConversation(MessageBean messageBean, String lastMsgId) {
        // Returns true when no conversation row existed, even if the bean was then skipped for
        // lacking data. Returns false when a row existed, whether or not it was updated.
        Conversation conversation = getConversation(messageBean.getConversationId());
        if (conversation != null) {
            //更新会话
            Date localSendDate = MessageManager.parserTimeStr2Date(conversation.getSendTime());
            // A stored send time that is missing or cannot be parsed is overwritten by any
            // incoming message that has a date.
            if (localSendDate == null && messageBean.getSendTimeDate() != null) {
                //更新会话
                conversation.setLastMsgId(lastMsgId);
                conversation.setType(MessageType.convert(messageBean.getType()));
                conversation.setContent(messageBean.getContent());
                conversation.setSendTime(messageBean.getSendTime());
                daoSession.getConversationDao().insertOrReplaceInTx(conversation);
            } else if (localSendDate != null && messageBean.getSendTimeDate() != null
                    && localSendDate.getTime() < messageBean.getSendTimeDate().getTime()) {
                //更新会话
                conversation.setLastMsgId(lastMsgId);
                conversation.setType(MessageType.convert(messageBean.getType()));
                conversation.setContent(messageBean.getContent());
                conversation.setSendTime(messageBean.getSendTime());
                daoSession.getConversationDao().insertOrReplaceInTx(conversation);
            }
            return false;
        } else {
            //插入会话
            if (messageBean.getLastMsgId() != null && messageBean.getLastMsgId() != 0 && messageBean.getSendTimeDate() != null) {
                insertConversation(messageBean, lastMsgId);
            }
            return true;
        }
    }

    /**
     * 插入会话信息
     *
     * @param messageBean
     * @param lastMsgId 真实消息ID
     */
    public void insertConversation(MessageBean messageBean, String lastMsgId) {
        // Uses insert-or-replace, so an existing row with the same id is overwritten entirely,
        // localId included. No state row is written here; getConversation creates one on first
        // read.
        Conversation conversation = new Conversation(messageBean.getConversationId()
                , messageBean.getGroupChat()
                , messageBean.getName()
                , messageBean.getCreateId(), messageBean.getDispGroupId()
                , lastMsgId
                , MessageType.convert(messageBean.getType()), messageBean.getContent()
                , messageBean.getSendTime(), accountId);
        daoSession.getConversationDao().insertOrReplaceInTx(conversation);

        //关联信息
        if (messageBean.getGroupChat() == 0) {
            //保存关联职员ID
            saveConvrOrg(messageBean.getConversationId(), ConvrOrg.TYPE_ACCOUNT_ACC_ID, messageBean.getSender());
        } else {
            //群组消息
            if (messageBean.getDispGroupId() == null || messageBean.getDispGroupId() == 0) {
                //没有显示群组，表示是办公群
                saveConvrOrg(messageBean.getConversationId(), ConvrOrg.TYPE_MULTI, -1);
            } else {
                //显示群组ID
                saveConvrOrg(messageBean.getConversationId(), ConvrOrg.TYPE_DISP_GROUP, messageBean.getDispGroupId());
            }
        }
    }

    /**
     * 自定义排序值，针对优先显示（大者靠前显示）
     *
     * @param conversationId conversationId
     * @param isTop          是否置顶（置顶可能变成非置顶的）
     */
    public boolean updateConversationPriority(long conversationId, boolean isTop) {
        // Pinning gives the conversation the current highest priority plus one, so the most
        // recently pinned ranks first. For example, if the top stored priority is 3, the new one
        // is 4. Returns true only when the value actually changed and a broadcast was sent. A
        // missing conversation returns false.
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            ConversationState conversationState = getConversationStateById(conversationId);
            // getConversation has already stored a default state if there was none, so this branch
            // only covers a state that is still missing.
            if (conversationState == null) {
                conversationState = new ConversationState(conversationId, 0, false, true);
            }
            // An already pinned conversation keeps its priority, so pinning it again does not move
            // it up.
            if (isTop && conversationState.getPriority() == 0) {
                conversationState.setPriority(getMaxConversationPriority() + 1);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
                //更新UI
                MessageManager.sendUpdateConversationBroadcast(context, conversationId);
                return true;
            } else if (!isTop && conversationState.getPriority() != 0) {
                conversationState.setPriority(0);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
                MessageManager.sendUpdateConversationBroadcast(context, conversationId);
                return true;
            }
        }
        return false;
    }

    /**
     * 设置消息免打扰属性
     *
     * @param conversationId
     * @param doNotDisturb
     * @return
     */
    public boolean updateConversationDoNotDisturb(long conversationId, boolean doNotDisturb) {
        // Writes and broadcasts only when the flag actually changes. An unknown conversation
        // returns false.
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            ConversationState conversationState = getConversationStateById(conversationId);
            if (conversationState == null) {
                conversationState = new ConversationState(conversationId, 0, false, true);
            }
            if (doNotDisturb != conversationState.getDoNotDisturb()) {
                conversationState.setDoNotDisturb(doNotDisturb);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
                MessageManager.sendUpdateConversationBroadcast(context, conversationId);
                return true;
            }
        }
        return false;
    }

    /**
     * 设置消息是否显示用户名称
     *
     * @param conversationId
     * @param isShow
     * @return
     */
    public boolean updateConversationShowMemberName(long conversationId, boolean isShow) {
        // Same pattern as do-not-disturb: no write or broadcast when the stored flag already
        // matches.
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            ConversationState conversationState = getConversationStateById(conversationId);
            if (conversationState == null) {
                conversationState = new ConversationState(conversationId, 0, false, true);
            }
            if (isShow != conversationState.getShowMemberName()) {
                conversationState.setShowMemberName(isShow);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
                MessageManager.sendUpdateConversationBroadcast(context, conversationId);
                return true;
            }
        }
        return false;
    }

    /**
     * 更新会话成员(增、删)
     *
     * @param conversationId 会话ID
     * @param accountDtos 会话成员
     */
    public void updateConvrAccounts(long conversationId, List<ConvrAccountDto> accountDtos){
        //查询会话成员列表
        List<ConvrAccount> convrAccounts2 = getConvrAccounts(conversationId);
        List<ConvrAccount> deleteList = new ArrayList<>();
        List<ConvrAccount> convrAccounts = new ArrayList<>();
        Map<Long, Boolean> idMap = new HashMap<>(accountDtos.size());

        for (ConvrAccountDto convrAccount : accountDtos) {
            // Each lookup uses unique(), which in greenDAO throws if more than one row matches the
            // conversation and account.
            ConvrAccount act = getConvrAccount(conversationId, convrAccount.getId());
            if (act != null) {
                act.setMemId(convrAccount.getMemId());
                act.setName(convrAccount.getName());
            } else {
                act = new ConvrAccount(convrAccount, conversationId);
            }
            convrAccounts.add(act);
            // The map acts as a set of incoming account ids. A stored member whose id is absent
            // gets null and is queued for deletion.
            idMap.put(convrAccount.getId(), true);
        }
        for (ConvrAccount convrAccount : convrAccounts2) {
            if (idMap.get(convrAccount.getAccId()) == null) {
                deleteList.add(convrAccount);
            }
        }

        // Deletion runs before the insert-or-replace, so removed members never reappear from this
        // call.
        if (deleteList.size() > 0) {
            //删除不是该会话成员的账号信息
            daoSession.getConvrAccountDao().deleteInTx(deleteList);
        }
        daoSession.getConvrAccountDao().insertOrReplaceInTx(convrAccounts);
    }

    /**
     * 插入会话成员列表
     *
     * @param convrAccounts
     */
    public void insertConvrAccounts(List<ConvrAccount> convrAccounts) {
        // Null is ignored. Insert-or-replace means existing members are overwritten, not
        // duplicated.
        if (convrAccounts != null) {
            daoSession.getConvrAccountDao().insertOrReplaceInTx(convrAccounts);
        }
    }


    /*********************** 消息相关 ************************/
    /**
     * 插入消息列表
     *
     * @param messageList
     */
    public void insertMessageInfo(List<MessageInfo> messageList) {
        // A plain insert, not insert-or-replace. Null and empty lists are skipped so no empty
        // transaction is opened.
        if (messageList != null && messageList.size() > 0) {
            daoSession.getMessageInfoDao().insertInTx(messageList);
        }
    }

    /**
     * 插入消息文件信息
     *
     * @param fileList
     */
    public void insertMessageFile(List<MessageFile> fileList) {
        // Same rule as insertMessageInfo: a plain insert, with null and empty lists skipped.
        if (fileList != null && fileList.size() > 0) {
            daoSession.getMessageFileDao().insertInTx(fileList);
        }
    }

    /*********************** 删除操作 ************************/
    /**
     * 删除单个会话成员
     *
     * @param conversationId
     * @param accountId
     */
    public void deleteConvrAccount(long conversationId, long accountId) {
        // The accountId parameter shadows the field. Here it is the member's account id within the
        // conversation, not the local account.
        ConvrAccount convrAccount = getConvrAccount(conversationId, accountId);
        if (convrAccount != null) {
            daoSession.getConvrAccountDao().delete(convrAccount);
        }
    }

    /**
     * 删除消息文件
     *
     * @param deletePhysicalFile 是否同时删除本地文件
     */
    public void deleteMessageFile(String messageUUID, boolean deletePhysicalFile) {
        // Physical files are removed only when the record is not marked fromLocal and the flag is
        // set. The database row is deleted in every case where a record exists.
        MessageFile messageFile = getMessageFileByUUID(messageUUID);
        if (messageFile != null) {
            if (!messageFile.getFromLocal() && deletePhysicalFile) {
                if (!TextUtils.isEmpty(messageFile.getFileLocalPath())) {
                    File file = new File(messageFile.getFileLocalPath());
                    // The main file and the thumbnail are checked separately. The result of
                    // delete() is not checked, so a failed removal still leads to the row being
                    // deleted.
                    if (file.exists()) {
                        //删除文件
                        file.delete();
                    }
                }
                if (!TextUtils.isEmpty(messageFile.getThumbLocalPath())) {
                    File file = new File(messageFile.getThumbLocalPath());
                    if (file.exists()) {
                        //删除文件
                        file.delete();
                    }
                }
            }
            daoSession.getMessageFileDao().deleteByKey(messageFile.getId());
        }
    }

    /**
     * 清空会话消息记录
     *
     * @param conversationId
     * @param action
     */
    public void cleanConversationMsg(long conversationId, String action) {
        // Loads every message of the conversation, for all local accounts. It deletes each
        // message's file record and physical files, then removes the messages in one transaction,
        // and finally broadcasts.
        List<MessageInfo> messageInfos = daoSession.getMessageInfoDao().
                queryBuilder().where(MessageInfoDao.Properties.ConversationId.eq(conversationId)).list();
        List<Long> deleteIds = new ArrayList<>(messageInfos.size());
        for (MessageInfo messageInfo : messageInfos) {
            deleteIds.add(messageInfo.getId());
            deleteMessageFile(messageInfo.getUuid(), true);
        }
        daoSession.getMessageInfoDao().deleteByKeyInTx(deleteIds);

        Intent intent = new Intent(action);
        // Conversation events carry their arguments under "EXTRA_ARGS", while per-message events
        // use "EXTRA_SipEventArgs". Receivers must read the key that matches the action.
        intent.putExtra("EXTRA_ARGS", new ConversationEventArgs(conversationId));
        context.sendBroadcast(intent);
    }

    /**
     * 清空会话消息记录
     *
     * @param conversationId
     */
    public void cleanConversationMsg(long conversationId) {
        // The clean action tells listeners the conversation still exists and only its history is
        // gone.
        cleanConversationMsg(conversationId, ConversationEventArgs.ACTION_CONVERSATION_CLEAN);
    }

    /**
     * 删除会话
     *
     * @param conversationId
     */
    public void deleteConversation(long conversationId) {
        //删除会话
        daoSession.getConversationDao().deleteByKeyInTx(conversationId);
        //删除会话状态
        daoSession.getConversationStateDao().deleteByKeyInTx(conversationId);
        //删除会话成员
        List<ConvrAccount> deleteAccounts = daoSession.getConvrAccountDao().queryBuilder().
                where(ConvrAccountDao.Properties.ConversationId.eq(conversationId)).list();
        // Members are loaded first because deleteInTx works on entities. An empty result skips the
        // delete.
        if(deleteAccounts != null && deleteAccounts.size() > 0) {
            daoSession.getConvrAccountDao().deleteInTx(deleteAccounts);
        }
        //删除会话关联的组织架构
        List<ConvrOrg> deleteOrgs = daoSession.getConvrOrgDao().queryBuilder().
                where(ConvrOrgDao.Properties.ConversationId.eq(conversationId)).list();
        // Removing the bindings stops getConversation(type, orgId) from finding the deleted
        // conversation.
        if(deleteOrgs != null && deleteOrgs.size() > 0) {
            daoSession.getConvrOrgDao().deleteInTx(deleteOrgs);
        }

        // Message and file removal is shared with cleanConversationMsg. The DELETE action is sent
        // instead of CLEAN, and only after every related table has been cleared.
        cleanConversationMsg(conversationId, ConversationEventArgs.ACTION_CONVERSATION_DELETE);
    }

    /*********************** 过程通知相关操作 ************************/
    /**
     * 保存会话邀请消息
     *
     * @param notices
     */
    public void saveNotices(List<Notice> notices) {
        // The map of notice id to conversation id is the broadcast payload. If two notices share
        // an id they collapse to one entry, and the later one wins both in the map and in the
        // insert-or-replace. notices must not be null.
        Map<Long, Long> map = new HashMap<>(notices.size());
        for (Notice notice : notices) {
            map.put(notice.getId(), notice.getConversationId());
        }
        daoSession.getNoticeDao().insertOrReplaceInTx(notices);
        sendNoticeEvent(NoticeEventArgs.ACTION_NOTICE_CHANGE, map);
    }

    /**
     * 移出通知
     *
     * @param id
     */
    public void deleteNotice(long id) {
        // The notice must exist. getNotice returns null for an unknown id, and the next lines
        // dereference it.
        Notice notice = getNotice(id);
        Map<Long, Long> map = new HashMap<>(2);
        map.put(notice.getId(), notice.getConversationId());
        daoSession.getNoticeDao().deleteByKey(notice.getId());
        sendNoticeEvent(NoticeEventArgs.ACTION_NOTICE_CHANGE, map);
    }

    /**
     * 客户端重启后，将发送中及传输中的状态改为失败
     */
    public void changeTransStatus() {
        // Runs on AsyncTask's default serial executor, so the caller returns at once. The session
        // is checked because destroy may have run before the task starts.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (daoSession == null) {
                    return;
                }
                //更新正在发送中的消息
                List<MessageInfo> messageInfos = daoSession.getMessageInfoDao().
                        queryBuilder().where(MessageInfoDao.Properties.SendState.eq(SendState.STATE_SENDING.getId())).list();
                List<MessageInfo> sendingMessages = new ArrayList<>(messageInfos.size());
                for (MessageInfo messageInfo : messageInfos) {
                    if (SendState.STATE_SENDING == messageInfo.getSendState()) {
                        messageInfo.setSendState(SendState.STATE_SEND_FAILED);
                        sendingMessages.add(messageInfo);
                    }
                }
                daoSession.getMessageInfoDao().updateInTx(sendingMessages);

                //更新文件信息
                List<MessageFile> messageFiles = daoSession.getMessageFileDao().queryBuilder().whereOr(
                        MessageFileDao.Properties.FileTransState.eq(FileTransState.STATE_UPLOADING.ordinal()),
                        MessageFileDao.Properties.FileTransState.eq(FileTransState.STATE_DOWNLOADING.ordinal()),
                        MessageFileDao.Properties.ThumbDownloadState.eq(FileTransState.STATE_DOWNLOADING.ordinal())).list();
                List<MessageFile> transFailedFiles = new ArrayList<>(messageFiles.size());
                // Only one state changes per file. An upload state takes precedence, then the file
                // download state, then the thumbnail state. A file whose main and thumbnail
                // downloads were both in progress keeps its thumbnail state as it was.
                for (MessageFile messageFile : messageFiles) {
                    if (FileTransState.STATE_UPLOADING == messageFile.getFileTransState()) {
                        messageFile.setFileTransState(FileTransState.STATE_UPLOAD_FAILED);
                        transFailedFiles.add(messageFile);
                    } else if (FileTransState.STATE_DOWNLOADING == messageFile.getFileTransState()) {
                        messageFile.setFileTransState(FileTransState.STATE_DOWNLOAD_FAILED);
                        transFailedFiles.add(messageFile);
                    } else if (FileTransState.STATE_DOWNLOADING == messageFile.getThumbDownloadState()) {
                        messageFile.setThumbDownloadState(FileTransState.STATE_DOWNLOAD_FAILED);
                        transFailedFiles.add(messageFile);
                    }
                }
                daoSession.getMessageFileDao().updateInTx(transFailedFiles);

                // The payload holds every message the query returned, which are the ones just
                // marked failed. It goes under the same extra key as per-message events.
                MessageEventArgs messageEventArgs = new MessageEventArgs(messageInfos.toArray(new MessageInfo[0]));
                Intent intent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
                intent.putExtra("EXTRA_SipEventArgs", messageEventArgs);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Empty or unknown uuids change nothing and send no event. The returned entity is not used by
     * the three public wrappers.
     */
    private MessageInfo updateMessageSendState(String uuid, SendState sendState) {
        if (!TextUtils.isEmpty(uuid)) {
            MessageInfo messageInfo = getMessageInfoByUUID(uuid);
            if (messageInfo != null) {
                messageInfo.setSendState(sendState);
                daoSession.getMessageInfoDao().updateInTx(messageInfo);
                sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE", uuid);
                return messageInfo;
            }
        }
        return null;
    }

    /**
     * 更新消息发送状态为发送中
     *
     * @param uuid
     */
    public void updateSendingByUUID(String uuid) {
        updateMessageSendState(uuid, SendState.STATE_SENDING);
    }

    /**
     * 更新消息发送状态为发送失败
     *
     * @param uuid
     */
    public void updateSendFailByUUID(String uuid) {
        updateMessageSendState(uuid, SendState.STATE_SEND_FAILED);
    }

    /**
     * 更新消息发送状态为取消发送
     *
     * @param uuid
     */
    public void updateSendCanceledByUUID(String uuid) {
        updateMessageSendState(uuid, SendState.STATE_CANCEL_SEND);
    }


    /**
     * 消息发送成功
     *
     * @param uuid
     * @param sendTime
     * @param msgId
     */
    public void updateSentByUUID(String uuid, Long conversationId, Long sendTime, long msgId) {
        // Unknown uuids are ignored. A null conversationId makes getConversation return null, so
        // only the message is updated.
        MessageInfo messageInfo = getMessageInfoByUUID(uuid);
        if (messageInfo != null) {
            Conversation conversation = getConversation(conversationId);
            if (conversation != null) {
                // Unlike insertOrReplaceConversation, this overwrites the conversation's
                // last-message fields with no time comparison. A null sendTime keeps the old
                // conversation time.
                conversation.setLastMsgId(messageInfo.getUuid());
                if (sendTime != null) {
                    conversation.setSendTime(DateUtils.formatTimeSecond(new Date(sendTime)));
                }
                conversation.setType(messageInfo.getType());
                conversation.setContent(messageInfo.getMessage());
                daoSession.getConversationDao().updateInTx(conversation);
            }
            messageInfo.setSendState(SendState.STATE_SEND_SUCCESS);
            messageInfo.setServerId(msgId);
            // The server time replaces the message timestamp that paging and sorting order by. A
            // null sendTime clears it.
            messageInfo.setTimestamp(sendTime);
            daoSession.getMessageInfoDao().updateInTx(messageInfo);
            // Successful sends use the SENT action rather than CHANGE.
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_SENT", uuid);
        }
    }

    /********************* 消息状态及语音查看状态更新 ***********************/
    /**
     * 标记为已读
     *
     * @param conversationId 会话ID
     */
    public void markAsReadByConvrId(long conversationId) {
        // Only messages of this local account that are still unseen are loaded. The update runs
        // even when the list is empty.
        List<MessageInfo> messageInfos = daoSession.getMessageInfoDao().
                queryBuilder().where(MessageInfoDao.Properties.ConversationId.eq(conversationId),
                MessageInfoDao.Properties.LocalId.eq(accountId),
                MessageInfoDao.Properties.IsSeen.eq(0)).list();
        for (MessageInfo messageInfo : messageInfos) {
            messageInfo.setIsSeen(1);
        }
        daoSession.getMessageInfoDao().updateInTx(messageInfos);

        // This broadcast carries no extras, unlike the per-message events, so receivers cannot
        // tell which conversation changed.
        Intent intent = new Intent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
        context.sendBroadcast(intent);
    }

    /**
     * 标记为已读
     *
     * @param messageUUID 消息本地UUID
     */
    public void markAsReadByUUID(String messageUUID) {
        // Empty uuids are ignored before any query. An unknown uuid sends no event.
        if (TextUtils.isEmpty(messageUUID)) {
            return;
        }
        MessageInfo messageInfo = getMessageInfoByUUID(messageUUID);
        if (messageInfo != null) {
            messageInfo.setIsSeen(1);
            daoSession.getMessageInfoDao().updateInTx(messageInfo);
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE", messageUUID);
        }
    }

    /**
     * 标记语音为已播放/已查看
     *
     * @param messageUUID 消息本地UUID
     */
    public void markVoiceAsReadByUUID(String messageUUID) {
        // Sets the separate voice-seen flag; isSeen is left unchanged.
        if (TextUtils.isEmpty(messageUUID)) {
            return;
        }
        MessageInfo messageInfo = getMessageInfoByUUID(messageUUID);
        if (messageInfo != null) {
            messageInfo.setVoiceIsSeen(1);
            daoSession.getMessageInfoDao().updateInTx(messageInfo);
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE", messageUUID);
        }
    }

    /****************************** 传输状态更新 ********************************/
    /**
     * 更新文件传输状态
     *
     * @param messageUUID
     */
    private void updateMessageFileTransState(String messageUUID, FileTransState fileTransState, String action) {
        // Shared by the upload and download setters. The action chooses the broadcast: upload
        // states use CHANGE, download states use DOWNLOADED.
        if (TextUtils.isEmpty(messageUUID)) {
            return;
        }
        MessageFile messageFile = getMessageFileByUUID(messageUUID);
        if (messageFile != null) {
            messageFile.setFileTransState(fileTransState);
            daoSession.getMessageFileDao().updateInTx(messageFile);
            sendMessageEvent(action, messageUUID);
        }
    }

    /**
     * 更新上传中
     *
     * @param messageUUID
     */
    public void updateFileToUploading(String messageUUID) {
        updateMessageFileTransState(messageUUID, FileTransState.STATE_UPLOADING, "cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
    }

    /**
     * 更新上传失败
     *
     * @param messageUUID
     */
    public void updateFileToUploadFailed(String messageUUID) {
        updateMessageFileTransState(messageUUID, FileTransState.STATE_UPLOAD_FAILED, "cn.jaldevel.message.MessageEventArgs.ACTION_CHANGE");
    }

    /**
     * 更新上传完成
     *
     * @param messageUUID
     * @param sendTime    发送时间
     */
    public void updateFileToUploadDone(String messageUUID, Long conversationId, Long sendTime) {
        // Besides marking the upload done, this fills the file record's conversation id and send
        // time. The file paging and search methods filter and sort on these fields.
        if (TextUtils.isEmpty(messageUUID)) {
            return;
        }
        MessageFile messageFile = getMessageFileByUUID(messageUUID);
        if (messageFile != null) {
            if (conversationId != null) {
                messageFile.setConversationId(conversationId);
            }
            if (sendTime != null) {
                messageFile.setSendTime(sendTime);
            }
            messageFile.setFileTransState(FileTransState.STATE_UPLOAD_DONE);
            daoSession.getMessageFileDao().updateInTx(messageFile);
            // The SENT action matches updateSentByUUID, so listeners see file completion the same
            // way as message completion.
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_SENT", messageUUID);
        }
    }

    /**
     * 更新下载中
     *
     * @param messageUUID
     */
    public void updateFileToDownloading(String messageUUID) {
        updateMessageFileTransState(messageUUID, FileTransState.STATE_DOWNLOADING, "cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
    }

    /**
     * 更新下载失败
     *
     * @param messageUUID
     */
    public void updateFileToDownloadFailed(String messageUUID) {
        updateMessageFileTransState(messageUUID, FileTransState.STATE_DOWNLOAD_FAILED, "cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
    }

    /**
     * 更新下载完成
     *
     * @param messageUUID
     */
    public void updateFileToDownloadDone(String messageUUID) {
        updateMessageFileTransState(messageUUID, FileTransState.STATE_DOWNLOAD_DONE, "cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED");
    }

    /**
     * 更新缩略图下载状态
     *
     * @param messageUUID
     */
    private void updateThumbDownloadState(String messageUUID, FileTransState fileTransState) {
        // Changes only the thumbnail state. The main file transfer state is kept.
        if (TextUtils.isEmpty(messageUUID)) {
            return;
        }
        MessageFile messageFile = getMessageFileByUUID(messageUUID);
        if (messageFile != null) {
            messageFile.setThumbDownloadState(fileTransState);
            daoSession.getMessageFileDao().updateInTx(messageFile);
            sendMessageEvent("cn.jaldevel.message.MessageEventArgs.ACTION_DOWNLOADED", messageUUID);
        }
    }

    /**
     * 更新缩略图下载中
     *
     * @param messageUUID
     */
    public void updateThumbToDownloading(String messageUUID) {
        updateThumbDownloadState(messageUUID, FileTransState.STATE_DOWNLOADING);
    }

    /**
     * 更新缩略图下载失败
     *
     * @param messageUUID
     */
    public void updateThumbToDownloadFailed(String messageUUID) {
        updateThumbDownloadState(messageUUID, FileTransState.STATE_DOWNLOAD_FAILED);
    }

    /**
     * 更新缩略图下载完成
     *
     * @param messageUUID
     */
    public void updateThumbToDownloadDone(String messageUUID) {
        updateThumbDownloadState(messageUUID, FileTransState.STATE_DOWNLOAD_DONE);
    }

    /**
     * 更新会话通知为已读
     *
     * @param noticeId 通知ID
     * @param read true是已读，否则是未读
     */
    public void updateNoticeReadState(long noticeId, boolean read) {
        // readIds is a comma-separated list of account ids. Marking as read appends this account
        // without checking for duplicates, so repeating it for account 5 turns "5" into "5,5". The
        // update sends no broadcast.
        Notice notice = getNotice(noticeId);
        if (notice != null) {
            if (read) {
                notice.setReadIds(TextUtils.isEmpty(notice.getReadIds()) ? String.valueOf(accountId) : notice.getReadIds() + "," + accountId);
            } else if(!TextUtils.isEmpty(notice.getReadIds())){
                // Unreading splits the list, de-duplicates it through a HashSet and removes this
                // account. For example, "3,5,7" for account 5 becomes 3 and 7, in hash order. An
                // empty list is left untouched.
                String[] ids = notice.getReadIds().split(",");
                HashSet<String> readIds = new HashSet<>(Arrays.asList(ids));
                readIds.remove(String.valueOf(accountId));
                StringBuilder sb = new StringBuilder();
                for (String id : readIds) {
                    if (sb.length() == 0) {
                        sb.append(id);
                    } else {
                        // Only ids after the first are trimmed, and the removal above compares
                        // untrimmed strings, so " 5" would not match account 5.
                        sb.append(",").append(id.trim());
                    }
                }
                notice.setReadIds(sb.toString());
            }
            daoSession.getNoticeDao().updateInTx(notice);
        }
    }

    /****************************** 单个实体类查询 *********************************/
    public MessageInfo getMessageInfoById(long id) {
        // The file record is attached through the message uuid. For messages without a file row it
        // stays null.
        List<MessageInfo> messageInfos = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Id.eq(id)).limit(1).list();
        MessageInfo messageInfo = null;
        if (messageInfos.size() > 0) {
            messageInfo = messageInfos.get(0);
        }
        if (messageInfo != null) {
            messageInfo.setFile(getMessageFileByUUID(messageInfo.getUuid()));
        }
        return messageInfo;
    }

    /**
     * 获取消息（一条）
     *
     * @param uuid
     * @return
     */
    public MessageInfo getMessageInfoByUUID(String uuid) {
        // An empty uuid returns null without querying. The result carries its file record, as
        // getMessageInfoById does.
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        List<MessageInfo> retVal = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Uuid.eq(uuid)).limit(1).list();
        MessageInfo messageInfo = null;
        if (retVal.size() > 0) {
            messageInfo = retVal.get(0);
        }
        if (messageInfo != null) {
            messageInfo.setFile(getMessageFileByUUID(messageInfo.getUuid()));
        }
        return messageInfo;
    }

    /**
     * 消息详情（一条）
     *
     * @param conversationId
     * @param serverId
     */
    public MessageInfo getMessageInfoByServerId(long conversationId, long serverId) {
        // Unlike the uuid and id lookups, no file record is attached here.
        List<MessageInfo> retVal = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId), MessageInfoDao.Properties.ServerId.eq(serverId)).limit(1).list();
        return retVal.size() > 0 ? retVal.get(0) : null;
    }

    /********************** 聊天记录分页查询 **************************/

    /**
     * 聊天记录分页
     *
     * @param conversationId 会话ID
     * @param accountId      用户ID。用于区分多个账号登录情况
     * @param beforeTime     时间
     * @param pageSize
     * @return
     */
    public List<MessageInfo> pageMessageInfo(long conversationId, Long accountId, Long beforeTime, int pageSize) {
        // Newest first. The accountId parameter shadows the field, and null means no local-account
        // filter. For the next page, pass the oldest timestamp of the current page: with a page
        // ending at 1000, beforeTime 1000 returns only messages strictly before 1000.
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId)).
                orderDesc(MessageInfoDao.Properties.Timestamp);
        if (accountId != null) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.LocalId.eq(accountId));
        }
        if (beforeTime != null) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Timestamp.lt(beforeTime));
        }
        return messageInfoQueryBuilder.limit(pageSize).list();
    }

    /**
     * 获取会话当前消息
     *
     * @param conversationId
     * @param accountId
     * @param messageId
     * @return
     */
    public List<MessageInfo> getAllMessagesBeforeByUUID(long conversationId, Long accountId, String messageId, int pageSize) {
        // An unknown uuid falls back to the newest page. pageSize is used only in that case.
        MessageInfo messageInfo = getMessageInfoByUUID(messageId);
        if (messageInfo == null) {
            return pageMessageInfo(conversationId, accountId, null, pageSize);
        }

        // Returns every message at or after the anchor's timestamp, the anchor included, newest
        // first and with no limit.
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId)
                        , MessageInfoDao.Properties.Timestamp.ge(messageInfo.getTimestamp()))
                .orderDesc(MessageInfoDao.Properties.Timestamp);
        if (accountId != null) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.LocalId.eq(accountId));
        }
        return messageInfoQueryBuilder.list();
    }

    /**
     * 查询限定时间段内（最新时间往前的时间段）的聊天记录(按时间新旧排序)
     *
     * @param conversationId
     * @param startTime      需要小于第二个时间
     * @param endTime
     * @return
     */
    public List<MessageInfo> getMessageBtwTime(long conversationId, long startTime, long endTime) {
        // An empty or reversed range returns null rather than an empty list. Otherwise the range
        // includes startTime and excludes endTime.
        if (startTime >= endTime) {
            return null;
        }
        return daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId),
                        MessageInfoDao.Properties.Timestamp.ge(startTime),
                        MessageInfoDao.Properties.Timestamp.lt(endTime)
                ).orderDesc(MessageInfoDao.Properties.Timestamp).list();
    }

    /**
     * 会话最新一条消息
     *
     * @param conversationId
     * @return
     */
    public MessageInfo getLastMessage(long conversationId) {
        // Newest by timestamp across all local accounts. saveConversation uses it to fill a new
        // conversation's last-message fields.
        List<MessageInfo> retVal = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId)).
                orderDesc(MessageInfoDao.Properties.Timestamp).limit(1).list();
        return retVal.size() > 0 ? retVal.get(0) : null;
    }

    /***
     * 查询指定时间之前的图片（最多10条）
     * @param beforeTime 时间
     * @return
     */
    public List<MessageInfo> queryImageBefore(long conversationId, long beforeTime) {
        // The 10 images nearest to the time are returned, before it here and after it below.
        return daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                        MessageInfoDao.Properties.ConversationId.eq(conversationId),
                        MessageInfoDao.Properties.LocalId.eq(accountId),
                        MessageInfoDao.Properties.Timestamp.lt(beforeTime)
                ).orderDesc(MessageInfoDao.Properties.Timestamp).limit(10).list();
    }

    /***
     * 查询指定时间之后的图片（最多10条）
     * @param afterTime 时间
     * @return
     */
    public List<MessageInfo> queryImageAfter(long conversationId, long afterTime) {
        // Strictly after the time, oldest first, so the nearest image comes first, up to 10.
        return daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                        MessageInfoDao.Properties.ConversationId.eq(conversationId),
                        MessageInfoDao.Properties.LocalId.eq(accountId),
                        MessageInfoDao.Properties.Timestamp.gt(afterTime)
                ).orderAsc(MessageInfoDao.Properties.Timestamp).limit(10).list();
    }

    /**
     * 分页获取接近当前时间的消息列表
     *
     * @param conversationId 会话ID
     * @param beforeTime        时间（获取以它为中心的附近图片）
     * @return
     */
    public List<MessageInfo> queryImageCloser(long conversationId, long beforeTime) {
        // Up to 5 images strictly before the time and up to 5 at or after it, nearest first within
        // each half. The image exactly at the time falls in the second half.
        List<MessageInfo> messageInfos = new ArrayList<>();
        //之前的图片
        messageInfos.addAll(daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                        MessageInfoDao.Properties.ConversationId.eq(conversationId),
                        MessageInfoDao.Properties.LocalId.eq(accountId),
                        MessageInfoDao.Properties.Timestamp.lt(beforeTime)
                ).orderDesc(MessageInfoDao.Properties.Timestamp).limit(5).list());
        //之后的图片
        messageInfos.addAll(daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                        MessageInfoDao.Properties.ConversationId.eq(conversationId),
                        MessageInfoDao.Properties.LocalId.eq(accountId),
                        MessageInfoDao.Properties.Timestamp.ge(beforeTime)
                ).orderAsc(MessageInfoDao.Properties.Timestamp).limit(5).build().list());
        // The halves are joined without re-sorting. With images at times 1, 2 and 3 before time 4
        // and at 4 and 5 after it, the result is [3,2,1,4,5], so the first half must be reversed
        // to get chronological order.
        return messageInfos;
    }

    /**
     * 按时间倒叙排列分页获取会话类型的聊天消息记录
     *
     * @param conversationId 会话ID
     * @param beforeTime     时间
     * @param pageSize
     * @return
     */
    public List<MessageInfo> pageMessageRecord(long conversationId, long beforeTime, MessageType messageType, int pageSize) {
        // A null type means all types, and beforeTime 0 means no upper bound. No local-account
        // filter is applied.
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.ConversationId.eq(conversationId));
        if (messageType != null) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Type.eq(messageType.getId()));
        }
        if (beforeTime != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Timestamp.lt(beforeTime));
        }
        return messageInfoQueryBuilder.orderDesc(MessageInfoDao.Properties.Timestamp).limit(pageSize).list();
    }

    /**
     * 根据关键字进行分页查询聊天消息记录
     *
     * @param conversationId   会话ID，0-表示全部
     * @param beforeTime 时间，0-表示不限时间
     * @param keyword    查询关键字
     * @param pageSize   分页量
     * @return
     */
    public List<MessageInfo> pageSearchMessageRecord(long conversationId, long beforeTime, String keyword, int pageSize) {
        // Text messages whose body contains the keyword are merged with messages whose file name
        // contains it. The keyword goes into LIKE unescaped, so % and _ inside it act as
        // wildcards.
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder().
                where(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_TEXT.getId()),
                        MessageInfoDao.Properties.Message.like("%" + keyword + "%"));
        if (conversationId != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.ConversationId.eq(conversationId));
        }
        if (beforeTime != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Timestamp.lt(beforeTime));
        }
        // A negative pageSize applies no limit to either query and skips the final trim.
        if(pageSize >= 0){
            messageInfoQueryBuilder.limit(pageSize);
        }
        List<MessageInfo> messageInfos = messageInfoQueryBuilder.orderDesc(MessageInfoDao.Properties.Timestamp).list();
        // Copied into a new list so the file-based matches can be appended. Text matches come
        // without a file record; file matches gain one through getMessageInfoByUUID.
        List<MessageInfo> retList = new ArrayList<>(messageInfos);

        QueryBuilder<MessageFile> messageFileQueryBuilder = daoSession.getMessageFileDao().queryBuilder()
                .where(MessageFileDao.Properties.FileName.like("%" + keyword + "%"));
        if (conversationId != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.ConversationId.eq(conversationId));
        }
        if (beforeTime != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.SendTime.lt(beforeTime));
        }
        if(pageSize >= 0){
            messageFileQueryBuilder.limit(pageSize);
        }
        // File records are filtered and ordered by their own SendTime, which
        // updateFileToUploadDone fills. Each match then costs one extra message lookup.
        List<MessageFile> messageFiles = messageFileQueryBuilder.orderDesc(MessageFileDao.Properties.SendTime).list();
        for (MessageFile messageFile : messageFiles) {
            MessageInfo messageInfo = getMessageInfoByUUID(messageFile.getMessageUUID());
            if (messageInfo != null) {
                retList.add(messageInfo);
            }
        }

        // Descending by timestamp, with null counted as 0 so undated messages sort last. The sign
        // of the long difference is returned instead of casting it to int, which could overflow
        // for large millisecond gaps.
        Collections.sort(retList, new Comparator<MessageInfo>() {
            @Override
            public int compare(MessageInfo o1, MessageInfo o2) {
                long data1 = o2.getTimestamp() == null ? 0 : o2.getTimestamp();
                long data2 = o1.getTimestamp() == null ? 0 : o1.getTimestamp();
                long result = data1 - data2;
                if (result == 0) {
                    return 0;
                } else if (result > 0) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // Each source is limited to pageSize separately, so the merged list can hold up to twice
        // that. For example, with pageSize 20, 20 text hits and 15 file hits give 35 sorted rows,
        // trimmed to the newest 20.
        if (retList.size() > pageSize && pageSize > 0) {
            return retList.subList(0, pageSize);
        }

        return retList;
    }

    /**
     * 按时间分页，根据发送者姓名搜索查询文件（图片、音频、视频、文件类别）
     *
     * @param conversationId 会话ID，0-表示全部，其他表示对应会话下
     * @param beforeTime 时间，0-表示不限时间
     * @param senderName 查询关键字
     * @param pageSize   分页量
     * @return
     */
    public List<MessageInfo> pageMessageFileBySearchSenderName(long conversationId, long beforeTime, String senderName, int pageSize) {
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder();
        // greenDAO joins this OR group with the later where conditions using AND, so results are
        // one of the four file types and also match the optional filters.
        messageInfoQueryBuilder.whereOr(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_VOICE.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_VIDEO.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_OTHER_FILE.getId()));
        if (conversationId != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.ConversationId.eq(conversationId));
        }
        // An empty name applies no sender filter. Otherwise the name is matched as a substring.
        if (!TextUtils.isEmpty(senderName)) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.SenderName.like("%" + senderName + "%"));
        }
        if (beforeTime != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Timestamp.lt(beforeTime));
        }
        List<MessageInfo> messageInfos = messageInfoQueryBuilder.
                orderDesc(MessageInfoDao.Properties.Timestamp).limit(pageSize).list();
        // One extra query per message attaches its file record.
        for (MessageInfo messageInfo : messageInfos) {
            messageInfo.setFile(getMessageFileByUUID(messageInfo.getUuid()));
        }
        return messageInfos;
    }

    /**
     * 按时间分页，根据发送者ID查询文件（图片、音频、视频、文件类别）
     *
     * @param conversationId 会话ID，0-表示全部，其他表示对应会话下
     * @param beforeTime  时间，0-表示不限时间
     * @param senderId    发送者ID，0-表示不限
     * @param pageSize 分页量
     * @return
     */
    public List<MessageInfo> pageMessageFileBySenderId(long conversationId, long beforeTime, long senderId, int pageSize) {
        // Same as the sender-name search, but senderId 0 means any sender.
        QueryBuilder<MessageInfo> messageInfoQueryBuilder = daoSession.getMessageInfoDao().queryBuilder();
        messageInfoQueryBuilder.whereOr(MessageInfoDao.Properties.Type.eq(MessageType.TYPE_IMAGE.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_VOICE.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_VIDEO.getId()),
                MessageInfoDao.Properties.Type.eq(MessageType.TYPE_OTHER_FILE.getId()));
        if (conversationId != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.ConversationId.eq(conversationId));
        }
        if (senderId != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.SenderId.eq(senderId));
        }
        if (beforeTime != 0) {
            messageInfoQueryBuilder.where(MessageInfoDao.Properties.Timestamp.lt(beforeTime));
        }
        List<MessageInfo> messageInfos = messageInfoQueryBuilder.
                orderDesc(MessageInfoDao.Properties.Timestamp).limit(pageSize).list();
        for (MessageInfo messageInfo : messageInfos) {
            messageInfo.setFile(getMessageFileByUUID(messageInfo.getUuid()));
        }
        return messageInfos;
    }

    /**
     * 未读数
     *
     * @param conversationId
     * @return
     */
    public int getUnreadCountByConvrId(long conversationId) {
        // Counts unseen messages of the conversation across all local accounts by loading the
        // rows, unlike markAsReadByConvrId, which only touches this account's messages.
        List<MessageInfo> messageInfos = daoSession.getMessageInfoDao().
                queryBuilder().where(MessageInfoDao.Properties.ConversationId.eq(conversationId),
                MessageInfoDao.Properties.IsSeen.eq(0)).list();
        return messageInfos != null?messageInfos.size():0;
    }

    /********************* 会话消息服务器关联信息 *****************************/

    /**
     * 获取会话列表
     *
     * @return
     */
    public List<Conversation> getConversations(Long localId) {
        // Null localId returns conversations of every account. No ordering is applied here.
        QueryBuilder<Conversation> queryBuilder = daoSession.getConversationDao().queryBuilder();
        if (localId != null) {
            queryBuilder.where(ConversationDao.Properties.LocalId.eq(localId));
        }
        List<Conversation> conversations = queryBuilder.list();
        for (Conversation conversation : conversations) {
            ConversationState conversationState = getConversationStateById(conversation.getId());
            // Reading also writes: a conversation without a state gets a default row (priority 0)
            // stored, so later state updates have a row to change.
            if (conversationState == null) {
                conversationState = new ConversationState(conversation.getId(), 0, false, true);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
            }
            conversation.setState(conversationState);
        }
        return conversations;
    }

    /**
     * 会话列表查询
     *
     * @return
     */
    public List<Conversation> searchConversations(String keyword) {
        // Matches names as a substring with no local-account filter, and fills missing states just
        // as getConversations does.
        List<Conversation> conversations = daoSession.getConversationDao().
                queryBuilder().where(ConversationDao.Properties.Name.like("%" + keyword + "%")).list();
        for (Conversation conversation : conversations) {
            ConversationState conversationState = getConversationStateById(conversation.getId());
            if (conversationState == null) {
                conversationState = new ConversationState(conversation.getId(), 0, false, true);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
            }
            conversation.setState(conversationState);
        }
        return conversations;
    }

    /**
     * 获取会话（一条）
     *
     * @param type  会话类型
     * @param orgId 绑定的对应ID，不同类型对应不同
     * @return
     */
    public Conversation getConversation(int type, long orgId) {
        // Looks up the binding written by insertConversation or saveConvrOrg for this account. For
        // example, TYPE_ACCOUNT_ACC_ID with account 42 finds the one-to-one chat with 42, or
        // returns null.
        ConvrOrg convrOrg = getConvrOrg(type, orgId);
        if (convrOrg != null) {
            return getConversation(convrOrg.getConversationId());
        }
        return null;
    }

    /**
     * 获取会话（一条）
     *
     * @param conversationId
     * @return
     */
    public Conversation getConversation(Long conversationId) {
        // Null returns null without querying. When found, the conversation always carries a state,
        // which is created and stored if missing.
        if (conversationId == null) {
            return null;
        }
        List<Conversation> retVal = daoSession.getConversationDao().queryBuilder().
                where(ConversationDao.Properties.Id.eq(conversationId)).limit(1).list();
        Conversation conversation = null;
        if (retVal.size() > 0) {
            conversation = retVal.get(0);
        }
        if (conversation != null) {
            ConversationState conversationState = getConversationStateById(conversation.getId());
            if (conversationState == null) {
                conversationState = new ConversationState(conversationId, 0, false, true);
                daoSession.getConversationStateDao().insertOrReplaceInTx(conversationState);
            }
            conversation.setState(conversationState);
        }
        return conversation;
    }

    /**
     * Highest stored priority across all states, or 0 when there are none. Since unpinned
     * conversations hold 0, a result of 0 means nothing is pinned.
     */
    public int getMaxConversationPriority() {
        List<ConversationState> states = daoSession.getConversationStateDao().queryBuilder()
                .orderDesc(ConversationStateDao.Properties.Priority).limit(1).list();
        if (states == null || states.size() == 0) {
            return 0;
        }
        return states.get(0).getPriority();
    }

    /**
     * Returns null when absent. Callers decide whether to create the default.
     */
    public ConversationState getConversationStateById(long conversationId) {
        List<ConversationState> retVal = daoSession.getConversationStateDao().queryBuilder().
                where(ConversationStateDao.Properties.ConversationId.eq(conversationId)).limit(1).list();
        return retVal.size() > 0 ? retVal.get(0) : null;
    }

    /**
     * 保存会话绑定
     *
     * @param conversationId 会话ID
     * @param type           绑定类型：1-群组id、2-办公群、3-职员id
     * @param orgId          组织ID。类型为办公群类型时，该值设置为-1
     */
    public void saveConvrOrg(long conversationId, int type, long orgId) {
        // Stamps the binding with this local account so getConvrOrg(type, orgId) can filter by it.
        ConvrOrg convrOrg = new ConvrOrg(conversationId, type, orgId, accountId);
        daoSession.getConvrOrgDao().insertOrReplaceInTx(convrOrg);
    }

    /********************** 会话成员 *****************************/
    /**
     * 会话类型
     *
     * @param conversationId
     * @return
     */
    public ConvrOrg getConvrOrg(long conversationId) {
        // Not filtered by local account, unlike the type/orgId lookup. greenDAO's unique() throws
        // if more than one binding matches.
        return daoSession.getConvrOrgDao().queryBuilder().
                where(ConvrOrgDao.Properties.ConversationId.eq(conversationId)).unique();
    }

    /**
     * 会话类型
     */
    public ConvrOrg getConvrOrg(int type, long orgId) {
        // All three conditions must match. More than one hit makes unique() throw.
        return daoSession.getConvrOrgDao().queryBuilder()
                .where(ConvrOrgDao.Properties.Type.eq(type),
                        ConvrOrgDao.Properties.OrgId.eq(orgId),
                        ConvrOrgDao.Properties.LocalId.eq(accountId)).unique();
    }

    /**
     * 会话成员信息
     *
     * @param conversationId
     * @param accountId
     * @return
     */
    public ConvrAccount getConvrAccount(long conversationId, long accountId) {
        // The accountId parameter shadows the field: it is the member's account id, matched
        // against AccId.
        return daoSession.getConvrAccountDao().queryBuilder().
                where(ConvrAccountDao.Properties.ConversationId.eq(conversationId),
                        ConvrAccountDao.Properties.AccId.eq(accountId)).unique();
    }

    /**
     * 会话根据ID查询会话成员列表
     *
     * @param conversationId
     * @return
     */
    public List<ConvrAccount> getConvrAccounts(long conversationId) {
        // All members of the conversation, used by updateConvrAccounts to find the ones to remove.
        return daoSession.getConvrAccountDao().queryBuilder().
                where(ConvrAccountDao.Properties.ConversationId.eq(conversationId)).build().list();
    }

    public MessageFile getMessageFileByUUID(String uuid) {
        // No empty-uuid check here. Text messages normally have no file row, so null is the usual
        // result for them.
        List<MessageFile> messageFiles = daoSession.getMessageFileDao().queryBuilder().where(MessageFileDao.Properties.MessageUUID.eq(uuid)).limit(1).list();
        return messageFiles.size() > 0 ? messageFiles.get(0) : null;
    }

    /**
     * 媒体文件分页概要
     *
     * @param conversationId     会话ID，0标示不限定会话ID
     * @param beforeTime         时间，0标示不限
     * @param messageType             类型
     * @param pageSize           分页大小
     * @return
     */
    public List<MessageFile> pageMessageFile(long conversationId, long beforeTime, MessageType messageType, int pageSize) {
        // conversationId 0 and beforeTime 0 each remove their filter, and a null type means all
        // types. Results are ordered by the file's own SendTime, newest first.
        QueryBuilder<MessageFile> messageFileQueryBuilder = daoSession.getMessageFileDao().queryBuilder();
        if (conversationId != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.ConversationId.eq(conversationId));
        }
        if (messageType != null) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.Type.eq(messageType.getId()));
        }
        if (beforeTime != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.SendTime.lt(beforeTime));
        }
        return messageFileQueryBuilder.orderDesc(MessageFileDao.Properties.SendTime).limit(pageSize).list();
    }

    public List<MessageFile> pageSearchMessageFile(long conversationId, long beforeTime, String keyword,  int pageSize) {
        // Unlike pageSearchMessageRecord, an empty keyword applies no name filter and returns all
        // files in range.
        QueryBuilder<MessageFile> messageFileQueryBuilder = daoSession.getMessageFileDao().queryBuilder();
        if (conversationId != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.ConversationId.eq(conversationId));
        }
        if (!TextUtils.isEmpty(keyword)) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.FileName.like("%" + keyword + "%"));
        }
        if (beforeTime != 0) {
            messageFileQueryBuilder.where(MessageFileDao.Properties.SendTime.lt(beforeTime));
        }
        return messageFileQueryBuilder.orderDesc(MessageFileDao.Properties.SendTime).limit(pageSize).list();
    }

    /********************** 通知操作 *****************************/
    /**
     * 分页获取会话的通知消息
     *
     * @param conversationId 会话ID
     * @param tillTime       截止时间
     * @param pageSize
     * @return
     */
    public List<Notice> pageNotices(long conversationId, long tillTime, int pageSize) {
        // tillTime 0 returns the newest page. Otherwise only notices created strictly before
        // tillTime are returned, newest first.
        if (tillTime == 0) {
            return daoSession.getNoticeDao().queryBuilder()
                    .where(NoticeDao.Properties.ConversationId.eq(conversationId))
                    .orderDesc(NoticeDao.Properties.CreateTime).limit(pageSize).list();
        } else {
            return daoSession.getNoticeDao().queryBuilder()
                    .where(NoticeDao.Properties.ConversationId.eq(conversationId), NoticeDao.Properties.CreateTime.lt(tillTime))
                    .orderDesc(NoticeDao.Properties.CreateTime).limit(pageSize).list();
        }
    }

    /**
     * 会话前15天未读的会话通知
     *
     * @return
     */
    public List<Notice> getConversationUnreadNotices(long conversationId) {
        List<Notice> unreadList = new ArrayList<>();

        // Only notices created after MessageManager.getTimeBefore15Days() are loaded. The unread
        // check happens in memory against this account through Notice.isRead.
        List<Notice> notices = daoSession.getNoticeDao().queryBuilder()
                .where(NoticeDao.Properties.ConversationId.eq(conversationId),
                        NoticeDao.Properties.CreateTime.gt(MessageManager.getTimeBefore15Days()))
                .orderDesc(NoticeDao.Properties.CreateTime).list();
        for (Notice notice : notices) {
            if (!notice.isRead(accountId)) {
                unreadList.add(notice);
            }
        }

        return unreadList;
    }

    public Notice getNotice(long id, long conversationId) {
        // Both the id and the conversation must match. Returns null otherwise.
        List<Notice> notices = daoSession.getNoticeDao().queryBuilder().
                where(NoticeDao.Properties.Id.eq(id), NoticeDao.Properties.ConversationId.eq(conversationId)).limit(1).list();
        return notices.size() > 0 ? notices.get(0) : null;
    }

    public Notice getNotice(long id) {
        // Lookup by id alone. deleteNotice and updateNoticeReadState rely on it.
        List<Notice> notices = daoSession.getNoticeDao().queryBuilder().
                where(NoticeDao.Properties.Id.eq(id)).limit(1).list();
        return notices.size() > 0 ? notices.get(0) : null;
    }


    /********************** 事件处理 *****************************/
    private void sendMessageEvent(String action, String messageUUID) {
        // Every per-message event carries a MessageEventArgs holding only the uuid. Receivers
        // reload the message themselves.
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_SipEventArgs", new MessageEventArgs(messageUUID));
        context.sendBroadcast(intent);
    }

    private void sendNoticeEvent(String action, Map<Long, Long> noticeMap) {
        // Notice events carry the map of notice id to conversation id under "EXTRA_ARGS".
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_ARGS", new NoticeEventArgs(noticeMap));
        context.sendBroadcast(intent);
    }
}
