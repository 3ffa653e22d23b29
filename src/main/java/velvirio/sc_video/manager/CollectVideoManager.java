/*
 * Keeps collected cameras in the greenDAO table behind CollectVideoBeanDao, which is taken from
 * the DaoSession given to the constructor. The device number is kept in the DevName column, which
 * contain() matches exactly. getCollectVideoInfo() lists every row in ascending Id order.
 */
package velvirio.sc_video.manager;

import android.text.TextUtils;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

import velvirio.sc_video.dao.CollectVideoBeanDao;
import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.model.CollectVideoBean;

/**
 * 收藏的监控，devName 保存设备号
 */
public class CollectVideoManager {
    private CollectVideoBeanDao dao;

    public CollectVideoManager(DaoSession daoSession) {
        dao = daoSession.getCollectVideoBeanDao();
    }

    public boolean contain(String devId) {
        // An empty or null device number is never looked up and counts as not collected.
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        return dao.queryBuilder()
                .where(CollectVideoBeanDao.Properties.DevName.eq(devId))
                .count() > 0;
    }

    public void insertOrReplace(CollectVideoBean bean) {
        // greenDAO's insertOrReplace overwrites a row whose primary key matches the bean's, and
        // inserts a new row otherwise.
        dao.insertOrReplace(bean);
    }

    public QueryBuilder<CollectVideoBean> queryBuilder() {
        return dao.queryBuilder();
    }

    public void deleteById(Long id) {
        dao.deleteByKey(id);
    }

    public List<CollectVideoBean> getCollectVideoInfo() {
        return dao.queryBuilder()
                .orderAsc(CollectVideoBeanDao.Properties.Id)
                .list();
    }
}
