/*
 * Holds one unit of database work. It copies each registered DAO configuration, gives each copy
 * its own identity scope, builds the four DAOs on those copies and registers each DAO under its
 * entity class. Callers take a session from DaoMaster.newSession and then use the getters or the
 * base class's generic entity methods. clear drops the cached entities of all four scopes without
 * touching the database.
 */
package velvirio.sc_video.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.CollectVideoBean;
import velvirio.sc_video.model.PushVideoRecord;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.model.VideoRecordBean;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies, so the identity caches of one session never mix with those of another
     * session made from the same master.
     */
    private final DaoConfig collectVideoBeanDaoConfig;
    private final DaoConfig pushVideoRecordDaoConfig;
    private final DaoConfig videoLayerInfoDaoConfig;
    private final DaoConfig videoRecordBeanDaoConfig;

    private final CollectVideoBeanDao collectVideoBeanDao;
    private final PushVideoRecordDao pushVideoRecordDao;
    private final VideoLayerInfoDao videoLayerInfoDao;
    private final VideoRecordBeanDao videoRecordBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone must happen before initIdentityScope; otherwise the scope would be installed
        // on the master's shared config.
        collectVideoBeanDaoConfig = daoConfigMap.get(CollectVideoBeanDao.class).clone();
        collectVideoBeanDaoConfig.initIdentityScope(type);

        pushVideoRecordDaoConfig = daoConfigMap.get(PushVideoRecordDao.class).clone();
        pushVideoRecordDaoConfig.initIdentityScope(type);

        videoLayerInfoDaoConfig = daoConfigMap.get(VideoLayerInfoDao.class).clone();
        videoLayerInfoDaoConfig.initIdentityScope(type);

        videoRecordBeanDaoConfig = daoConfigMap.get(VideoRecordBeanDao.class).clone();
        videoRecordBeanDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have a scope, because each DAO takes its
        // identity scope from the config it is given.
        collectVideoBeanDao = new CollectVideoBeanDao(collectVideoBeanDaoConfig, this);
        pushVideoRecordDao = new PushVideoRecordDao(pushVideoRecordDaoConfig, this);
        videoLayerInfoDao = new VideoLayerInfoDao(videoLayerInfoDaoConfig, this);
        videoRecordBeanDao = new VideoRecordBeanDao(videoRecordBeanDaoConfig, this);

        registerDao(CollectVideoBean.class, collectVideoBeanDao);
        registerDao(PushVideoRecord.class, pushVideoRecordDao);
        registerDao(VideoLayerInfo.class, videoLayerInfoDao);
        registerDao(VideoRecordBean.class, videoRecordBeanDao);
    }
    
    /**
     * Empties the identity caches only. Later loads read fresh rows from the database, and objects
     * already handed out are left unchanged.
     */
    public void clear() {
        collectVideoBeanDaoConfig.clearIdentityScope();
        pushVideoRecordDaoConfig.clearIdentityScope();
        videoLayerInfoDaoConfig.clearIdentityScope();
        videoRecordBeanDaoConfig.clearIdentityScope();
    }

    public CollectVideoBeanDao getCollectVideoBeanDao() {
        return collectVideoBeanDao;
    }

    public PushVideoRecordDao getPushVideoRecordDao() {
        return pushVideoRecordDao;
    }

    public VideoLayerInfoDao getVideoLayerInfoDao() {
        return videoLayerInfoDao;
    }

    public VideoRecordBeanDao getVideoRecordBeanDao() {
        return videoRecordBeanDao;
    }

}
