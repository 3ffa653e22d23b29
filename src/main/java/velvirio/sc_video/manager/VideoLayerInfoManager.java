/*
 * Caches loaded camera nodes through VideoLayerInfoDao so they can be searched later.
 * insertOrReplaceInTx writes a whole batch in one transaction, and searchVideoDev reads them back
 * by substring.
 */
package velvirio.sc_video.manager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.dao.VideoLayerInfoDao;
import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 摄像头节点的本地缓存：加载过的节点都存入本地，供搜索使用
 */
public class VideoLayerInfoManager {
    private VideoLayerInfoDao dao;

    public VideoLayerInfoManager(DaoSession daoSession) {
        dao = daoSession.getVideoLayerInfoDao();
    }

    public void insertOrReplaceInTx(List<VideoLayerInfo> list) {
        dao.insertOrReplaceInTx(list);
    }

    /**
     * 按名称、设备号或短号搜索已加载的摄像头（不含父节点），关键字为空时没有结果
     */
    public List<VideoLayerInfo> searchVideoDev(String key) {
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }
        // The key is wrapped in % wildcards so it can match anywhere, so key "12" matches a device
        // number "A120". A % or _ typed in the key also acts as a LIKE wildcard.
        String like = "%" + key + "%";
        // greenDAO joins where and the whereOr group with AND: a row needs Parental 0 and a match
        // in at least one of the three columns.
        return dao.queryBuilder()
                .where(VideoLayerInfoDao.Properties.Parental.eq(0))
                .whereOr(VideoLayerInfoDao.Properties.Name.like(like),
                        VideoLayerInfoDao.Properties.Dev_id.like(like),
                        VideoLayerInfoDao.Properties.Dev_short_num.like(like))
                .orderAsc(VideoLayerInfoDao.Properties.Name)
                .list();
    }
}
