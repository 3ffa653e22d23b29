/*
 * Saves camera viewing records through VideoRecordBeanDao and lists them most recent first.
 */
package velvirio.sc_video.manager;

import java.util.List;

import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.dao.VideoRecordBeanDao;
import velvirio.sc_video.model.VideoRecordBean;

/**
 * 监控观看记录（最近）
 */
public class VideoRecordManager {
    private VideoRecordBeanDao dao;

    public VideoRecordManager(DaoSession daoSession) {
        dao = daoSession.getVideoRecordBeanDao();
    }

    public void insertOrReplace(VideoRecordBean bean) {
        dao.insertOrReplace(bean);
    }

    /**
     * 最近开始观看的在前
     */
    public List<VideoRecordBean> getVideoRecords() {
        // Ties on StartTime are broken by higher Id first, so the result order is stable.
        return dao.queryBuilder()
                .orderDesc(VideoRecordBeanDao.Properties.StartTime, VideoRecordBeanDao.Properties.Id)
                .list();
    }
}
