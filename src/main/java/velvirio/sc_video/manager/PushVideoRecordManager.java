/*
 * Stores received camera pushes through PushVideoRecordDao from the given DaoSession and reads
 * them back newest first.
 */
package velvirio.sc_video.manager;

import java.util.List;

import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.dao.PushVideoRecordDao;
import velvirio.sc_video.model.PushVideoRecord;

/**
 * 收到的监控推送
 */
public class PushVideoRecordManager {
    private PushVideoRecordDao dao;

    public PushVideoRecordManager(DaoSession daoSession) {
        dao = daoSession.getPushVideoRecordDao();
    }

    public void insertOrReplace(PushVideoRecord record) {
        dao.insertOrReplace(record);
    }

    public void updateInTx(PushVideoRecord... records) {
        // All given records are updated in a single transaction.
        dao.updateInTx(records);
    }

    /**
     * 最新收到的在前
     */
    public List<PushVideoRecord> getAllPushVideoData() {
        // Rows are sorted by SendTime descending, and rows with equal SendTime are then sorted by
        // higher Id first.
        return dao.queryBuilder()
                .orderDesc(PushVideoRecordDao.Properties.SendTime, PushVideoRecordDao.Properties.Id)
                .list();
    }
}
