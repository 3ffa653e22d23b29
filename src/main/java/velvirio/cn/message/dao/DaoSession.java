/*
 * Gives one unit of work its own set of the seven table DAOs, each bound to a private copy of the
 * configuration DaoMaster registered. The constructor clones each config, gives the copy an
 * identity scope of the requested type, builds the DAO on it with this session, and maps the
 * entity class to that DAO so the base session's generic operations can find it by entity type.
 * clear drops every cached entity, and the getters return the same DAO instances for the session's
 * whole lifetime.
 */
package velvirio.cn.message.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.ConversationState;
import velvirio.cn.message.model.ConvrAccount;
import velvirio.cn.message.model.ConvrOrg;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.Notice;

public class DaoSession extends AbstractDaoSession {

    /**
     * Session-local copies; the identity scope each one holds is what clear empties.
     */
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig conversationStateDaoConfig;
    private final DaoConfig convrAccountDaoConfig;
    private final DaoConfig convrOrgDaoConfig;
    private final DaoConfig messageFileDaoConfig;
    private final DaoConfig messageInfoDaoConfig;
    private final DaoConfig noticeDaoConfig;

    private final ConversationDao conversationDao;
    private final ConversationStateDao conversationStateDao;
    private final ConvrAccountDao convrAccountDao;
    private final ConvrOrgDao convrOrgDao;
    private final MessageFileDao messageFileDao;
    private final MessageInfoDao messageInfoDao;
    private final NoticeDao noticeDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same daoConfigMap. The map needs an entry for every one of these DAO classes, as
        // DaoMaster's constructor supplies; otherwise get returns null and the clone call throws
        // NullPointerException.
        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        conversationStateDaoConfig = daoConfigMap.get(ConversationStateDao.class).clone();
        conversationStateDaoConfig.initIdentityScope(type);

        convrAccountDaoConfig = daoConfigMap.get(ConvrAccountDao.class).clone();
        convrAccountDaoConfig.initIdentityScope(type);

        convrOrgDaoConfig = daoConfigMap.get(ConvrOrgDao.class).clone();
        convrOrgDaoConfig.initIdentityScope(type);

        messageFileDaoConfig = daoConfigMap.get(MessageFileDao.class).clone();
        messageFileDaoConfig.initIdentityScope(type);

        messageInfoDaoConfig = daoConfigMap.get(MessageInfoDao.class).clone();
        messageInfoDaoConfig.initIdentityScope(type);

        noticeDaoConfig = daoConfigMap.get(NoticeDao.class).clone();
        noticeDaoConfig.initIdentityScope(type);

        // Each DAO gets its session-local config and this session, so its entity cache belongs to
        // this session alone.
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        conversationStateDao = new ConversationStateDao(conversationStateDaoConfig, this);
        convrAccountDao = new ConvrAccountDao(convrAccountDaoConfig, this);
        convrOrgDao = new ConvrOrgDao(convrOrgDaoConfig, this);
        messageFileDao = new MessageFileDao(messageFileDaoConfig, this);
        messageInfoDao = new MessageInfoDao(messageInfoDaoConfig, this);
        noticeDao = new NoticeDao(noticeDaoConfig, this);

        // Registration is keyed by entity class, so a generic call such as insert on a MessageFile
        // object is routed to messageFileDao.
        registerDao(Conversation.class, conversationDao);
        registerDao(ConversationState.class, conversationStateDao);
        registerDao(ConvrAccount.class, convrAccountDao);
        registerDao(ConvrOrg.class, convrOrgDao);
        registerDao(MessageFile.class, messageFileDao);
        registerDao(MessageInfo.class, messageInfoDao);
        registerDao(Notice.class, noticeDao);
    }
    
    /**
     * Empties the entity caches of all seven DAOs; later loads read rows from the database again
     * and return new objects instead of ones handed out before.
     */
    public void clear() {
        conversationDaoConfig.clearIdentityScope();
        conversationStateDaoConfig.clearIdentityScope();
        convrAccountDaoConfig.clearIdentityScope();
        convrOrgDaoConfig.clearIdentityScope();
        messageFileDaoConfig.clearIdentityScope();
        messageInfoDaoConfig.clearIdentityScope();
        noticeDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the instance built in the constructor, one per session.
     */
    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public ConversationStateDao getConversationStateDao() {
        return conversationStateDao;
    }

    public ConvrAccountDao getConvrAccountDao() {
        return convrAccountDao;
    }

    public ConvrOrgDao getConvrOrgDao() {
        return convrOrgDao;
    }

    public MessageFileDao getMessageFileDao() {
        return messageFileDao;
    }

    public MessageInfoDao getMessageInfoDao() {
        return messageInfoDao;
    }

    public NoticeDao getNoticeDao() {
        return noticeDao;
    }

}
