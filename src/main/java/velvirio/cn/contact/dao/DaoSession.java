/*
 * Holds one DAO per contact entity for a single unit of work against the database. The constructor
 * copies each DAO's configuration out of the map that DaoMaster filled and gives the copy its own
 * identity scope. It then builds the DAO on that copy and registers the DAO under its entity
 * class, so the session's generic insert, load and delete calls can find it. clear empties those
 * caches, and the getters expose the DAOs.
 */
package velvirio.cn.contact.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OrgCorp;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dispGroupDaoConfig;
    private final DaoConfig dispMemberDaoConfig;
    private final DaoConfig oftenContactDaoConfig;
    private final DaoConfig orgCorpDaoConfig;
    private final DaoConfig orgDeptDaoConfig;
    private final DaoConfig orgMemberDaoConfig;

    private final DispGroupDao dispGroupDao;
    private final DispMemberDao dispMemberDao;
    private final OftenContactDao oftenContactDao;
    private final OrgCorpDao orgCorpDao;
    private final OrgDeptDao orgDeptDao;
    private final OrgMemberDao orgMemberDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that this session's identity scope is separate from other
        // sessions built from the same DaoMaster. For a DAO class that DaoMaster did not register,
        // get returns null and the clone call then throws.
        dispGroupDaoConfig = daoConfigMap.get(DispGroupDao.class).clone();
        dispGroupDaoConfig.initIdentityScope(type);

        dispMemberDaoConfig = daoConfigMap.get(DispMemberDao.class).clone();
        dispMemberDaoConfig.initIdentityScope(type);

        oftenContactDaoConfig = daoConfigMap.get(OftenContactDao.class).clone();
        oftenContactDaoConfig.initIdentityScope(type);

        orgCorpDaoConfig = daoConfigMap.get(OrgCorpDao.class).clone();
        orgCorpDaoConfig.initIdentityScope(type);

        orgDeptDaoConfig = daoConfigMap.get(OrgDeptDao.class).clone();
        orgDeptDaoConfig.initIdentityScope(type);

        orgMemberDaoConfig = daoConfigMap.get(OrgMemberDao.class).clone();
        orgMemberDaoConfig.initIdentityScope(type);

        dispGroupDao = new DispGroupDao(dispGroupDaoConfig, this);
        dispMemberDao = new DispMemberDao(dispMemberDaoConfig, this);
        oftenContactDao = new OftenContactDao(oftenContactDaoConfig, this);
        orgCorpDao = new OrgCorpDao(orgCorpDaoConfig, this);
        orgDeptDao = new OrgDeptDao(orgDeptDaoConfig, this);
        orgMemberDao = new OrgMemberDao(orgMemberDaoConfig, this);

        // Registration maps each entity class to its DAO. A model class left out here cannot be
        // handled through the session's generic methods, such as insert(entity).
        registerDao(DispGroup.class, dispGroupDao);
        registerDao(DispMember.class, dispMemberDao);
        registerDao(OftenContact.class, oftenContactDao);
        registerDao(OrgCorp.class, orgCorpDao);
        registerDao(OrgDept.class, orgDeptDao);
        registerDao(OrgMember.class, orgMemberDao);
    }

    /**
     * Empties the per-session caches, so later loads read fresh rows from the database instead of
     * returning objects held from earlier queries. Entity objects already handed out are left as
     * they are.
     */
    public void clear() {
        dispGroupDaoConfig.clearIdentityScope();
        dispMemberDaoConfig.clearIdentityScope();
        oftenContactDaoConfig.clearIdentityScope();
        orgCorpDaoConfig.clearIdentityScope();
        orgDeptDaoConfig.clearIdentityScope();
        orgMemberDaoConfig.clearIdentityScope();
    }

    public DispGroupDao getDispGroupDao() {
        return dispGroupDao;
    }

    public DispMemberDao getDispMemberDao() {
        return dispMemberDao;
    }

    public OftenContactDao getOftenContactDao() {
        return oftenContactDao;
    }

    public OrgCorpDao getOrgCorpDao() {
        return orgCorpDao;
    }

    public OrgDeptDao getOrgDeptDao() {
        return orgDeptDao;
    }

    public OrgMemberDao getOrgMemberDao() {
        return orgMemberDao;
    }

}
