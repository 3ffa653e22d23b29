/*
 * Process-wide singleton that lazily opens a per-user greenDAO database. initManager must run
 * first to set the context and file name. getDaoSession then creates the helper, DaoMaster and
 * session once and reuses them. closeConnection drops all three so the next call reopens the file;
 * destroy also clears the context, so the getters return null until initManager runs again.
 */
package velvirio.cn.contact.manager;

import android.content.Context;

import org.greenrobot.greendao.query.QueryBuilder;

import velvirio.cn.contact.dao.DaoMaster;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.sc_base.log.SCLog;

/**
 * 数据库管理
 */
public class DBManager {
    public static final String TAG = DBManager.class.getSimpleName();

    private static final String BASE_DB_NAME = "contact.db";
    /**
     * Static, so it is shared and rewritten by initManager; for example, user 42 gives
     * 42_contact.db.
     */
    private static String DB_NAME = BASE_DB_NAME;
    // 单例实现
    private volatile static DBManager instance;

    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private Context context;

    public static DBManager getInstance() {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager();
                }
            }
        }
        return instance;
    }

    public void initManager(Context context, long userId) {
        this.context = context;
        // Renaming does not close an open helper, so the new file is used only after
        // closeConnection.
        DB_NAME = userId + "_" + BASE_DB_NAME;
        SCLog.i(TAG, "initManager : " + DB_NAME + " context == null(" + (this.context == null) + ")");
    }

    public synchronized void destroy() {
        closeConnection();
        if(context != null) {
            context = null;
        }
        SCLog.i(TAG, "destroy : " + DB_NAME);
    }

    /**
     * 设置debug模式开启或关闭，默认关闭
     */
    public void setDebug(boolean flag) {
        QueryBuilder.LOG_SQL = flag;
        QueryBuilder.LOG_VALUES = flag;
    }

    public DaoMaster getDaoMaster() {
        if(context == null) {
            // Returns null before initManager or after destroy; callers must check for it.
            return null;
        }
        if (null == daoMaster) {
            helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return daoMaster;
    }

    public synchronized DaoSession getDaoSession() {
        if(context == null) {
            return null;
        }
        if (null == daoSession) {
            daoSession = getDaoMaster().newSession();
        }
        return daoSession;
    }

    /**
     * 关闭所有的连接,在退出前关闭或Service中不再使用时
     */
    public synchronized void closeConnection() {
        closeHelper();
        closeDaoSession();
    }

    public void closeDaoSession() {
        if (null != daoSession) {
            // clear empties the session's cached entities before the reference is dropped.
            daoSession.clear();
            daoSession = null;
        }
    }

    public void closeHelper() {
        if (helper != null) {
            helper.close();
            helper = null;
            // Clearing daoMaster together with the helper makes getDaoMaster reopen the database
            // on its next call.
            daoMaster = null;
        }
    }
}
