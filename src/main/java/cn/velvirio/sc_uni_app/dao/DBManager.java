/*
 * Opens the local database file lazily and shares one DaoSession. getInstance creates the
 * singleton with double-checked locking and stores the application context from the first call
 * that supplies one. getDaoSession returns null until a context is set. destroy closes the helper
 * and drops the session and the context, so a later getInstance with a context followed by
 * getDaoSession reopens the database.
 */
package cn.velvirio.sc_uni_app.dao;

import android.content.Context;

/**
 * sc_uni_app 本地数据库（收藏会议、聊天室个人设置）管理类
 */
public class DBManager {

    private static final String DB_NAME = "sc_uni_app.db";

    /**
     * volatile lets the double-checked locking publish a fully built instance to other threads.
     */
    private volatile static DBManager instance = null;

    private Context context;
    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DBManager() {
    }

    public static DBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager();
                }
            }
        }
        // This check also runs after destroy has nulled the context, which lets a later call
        // attach a new one.
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized DaoSession getDaoSession() {
        if (context == null) {
            return null;
        }
        if (daoSession == null) {
            if (daoMaster == null) {
                // The writable database opens here, on the calling thread, on first use after
                // construction or after destroy.
                helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
                daoMaster = new DaoMaster(helper.getWritableDatabase());
            }
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    /**
     * 关闭数据库连接，下次 getDaoSession 时重新打开
     */
    public synchronized void destroy() {
        if (daoSession != null) {
            daoSession.clear();
            daoSession = null;
        }
        if (helper != null) {
            helper.close();
            helper = null;
        }
        daoMaster = null;
        context = null;
    }
}
