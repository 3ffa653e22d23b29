/*
 * Lazily created singleton that opens a greenDAO database per user and builds four record managers
 * on one shared DaoSession. init must run before any getter is used. Calling init again for
 * another user closes the old database and replaces every manager, so managers fetched earlier
 * still point at the closed session.
 */
package velvirio.sc_video;

import android.content.Context;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_video.dao.DaoMaster;
import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.manager.CollectVideoManager;
import velvirio.sc_video.manager.PushVideoRecordManager;
import velvirio.sc_video.manager.VideoLayerInfoManager;
import velvirio.sc_video.manager.VideoRecordManager;

/**
 * 视频模块数据管理：每个用户一个数据库文件 "<userId>_video.db"，init 之前各管理器为 null
 */
public class VideoDataManager {
    private static final String TAG = VideoDataManager.class.getSimpleName();

    private static final String BASE_DB_NAME = "video.db";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static VideoDataManager instance;

    private DaoMaster.DevOpenHelper helper;
    private DaoSession daoSession;

    private VideoLayerInfoManager videoLayerInfoManager;
    private VideoRecordManager videoRecordManager;
    private PushVideoRecordManager pushVideoRecordManager;
    private CollectVideoManager collectVideoManager;

    public static VideoDataManager getInstance() {
        if (instance == null) {
            synchronized (VideoDataManager.class) {
                if (instance == null) {
                    instance = new VideoDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * 打开用户的数据库，之前打开的数据库先关闭
     */
    public synchronized void init(Context context, int userId) {
        // Clearing the session drops its cached entities before the helper closes the database.
        if (helper != null) {
            daoSession.clear();
            helper.close();
        }
        // For userId 42 the file is 42_video.db.
        String dbName = userId + "_" + BASE_DB_NAME;
        SCLog.i(TAG, "init : " + dbName);
        helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), dbName, null);
        // Getting a writable database here makes the open helper create or upgrade the schema
        // before any manager uses it.
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        videoLayerInfoManager = new VideoLayerInfoManager(daoSession);
        videoRecordManager = new VideoRecordManager(daoSession);
        pushVideoRecordManager = new PushVideoRecordManager(daoSession);
        collectVideoManager = new CollectVideoManager(daoSession);
    }

    /**
     * Returns null until init has run.
     */
    public VideoLayerInfoManager getVideoLayerInfoManager() {
        return videoLayerInfoManager;
    }

    public VideoRecordManager getVideoRecordManager() {
        return videoRecordManager;
    }

    public PushVideoRecordManager getPushVideoRecordManager() {
        return pushVideoRecordManager;
    }

    public CollectVideoManager getCollectVideoManager() {
        return collectVideoManager;
    }
}
