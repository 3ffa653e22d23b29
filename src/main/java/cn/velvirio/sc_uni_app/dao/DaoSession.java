/*
 * Builds one greenDAO session over a database, holding a DAO for each of three entity types: chat
 * room person operations, collection meets and collection meet members. The constructor clones
 * each DAO's configuration from the shared map and sets up an identity scope of the given type on
 * the copy. It then creates each DAO from its copy and registers it by entity class. This lets the
 * base session's generic entity calls find the right DAO. clear() empties those three identity
 * caches.
 */
package cn.velvirio.sc_uni_app.dao;

import cn.velvirio.sc_uni_app.vo.ChatRoomPersonOperation;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeet;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeetMember;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final ChatRoomPersonOperationDao chatRoomPersonOperationDao;
    private final CollectionMeetDao collectionMeetDao;
    private final CollectionMeetMemberDao collectionMeetMemberDao;
    /**
     * The cloned configs are kept so clear() can reach the identity scope each DAO was built with.
     */
    private final DaoConfig chatRoomPersonOperationDaoConfig;
    private final DaoConfig collectionMeetDaoConfig;
    private final DaoConfig collectionMeetMemberDaoConfig;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold a config for each of the three DAO classes; a missing entry makes get
        // return null and clone() throw NullPointerException. Cloning keeps this session's
        // identity scope separate from other sessions built from the same map.
        chatRoomPersonOperationDaoConfig = daoConfigMap.get(ChatRoomPersonOperationDao.class).clone();
        chatRoomPersonOperationDaoConfig.initIdentityScope(type);

        collectionMeetDaoConfig = daoConfigMap.get(CollectionMeetDao.class).clone();
        collectionMeetDaoConfig.initIdentityScope(type);

        collectionMeetMemberDaoConfig = daoConfigMap.get(CollectionMeetMemberDao.class).clone();
        collectionMeetMemberDaoConfig.initIdentityScope(type);

        chatRoomPersonOperationDao = new ChatRoomPersonOperationDao(chatRoomPersonOperationDaoConfig, this);
        collectionMeetDao = new CollectionMeetDao(collectionMeetDaoConfig, this);
        collectionMeetMemberDao = new CollectionMeetMemberDao(collectionMeetMemberDaoConfig, this);

        // Registration keys each DAO by its entity class, which is how AbstractDaoSession routes
        // insert, update, delete and load calls for that class.
        registerDao(ChatRoomPersonOperation.class, chatRoomPersonOperationDao);
        registerDao(CollectionMeet.class, collectionMeetDao);
        registerDao(CollectionMeetMember.class, collectionMeetMemberDao);
    }
    
    /**
     * After this, entities already handed out are no longer cached, so the next load of the same
     * key reads the row from the database again.
     */
    public void clear() {
        chatRoomPersonOperationDaoConfig.clearIdentityScope();
        collectionMeetDaoConfig.clearIdentityScope();
        collectionMeetMemberDaoConfig.clearIdentityScope();
    }

    public ChatRoomPersonOperationDao getChatRoomPersonOperationDao() {
        return chatRoomPersonOperationDao;
    }

    public CollectionMeetDao getCollectionMeetDao() {
        return collectionMeetDao;
    }

    public CollectionMeetMemberDao getCollectionMeetMemberDao() {
        return collectionMeetMemberDao;
    }

}
