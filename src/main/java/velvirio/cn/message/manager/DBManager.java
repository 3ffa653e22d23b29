/*
 * Opens a greenDAO database for the message module, one file per user, and hands out a shared
 * DaoSession. Callers take the singleton from getInstance and call initManager with a Context,
 * plus an optional user id that prefixes the file name, before asking for getDaoMaster or
 * getDaoSession; both return null while no context is set. The helper, DaoMaster and DaoSession
 * are built on first use and cached, and closeConnection drops them so the next call reopens the
 * file. MessageDBHelper overrides onUpgrade so schema version changes go through MigrationHelper
 * for the four entity tables.
 */
package velvirio.cn.message.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.query.QueryBuilder;

import velvirio.cn.message.dao.ConversationDao;
import velvirio.cn.message.dao.ConvrAccountDao;
import velvirio.cn.message.dao.ConvrOrgDao;
import velvirio.cn.message.dao.DaoMaster;
import velvirio.cn.message.dao.DaoSession;
import velvirio.cn.message.dao.MessageInfoDao;
import velvirio.cn.message.utils.MigrationHelper;

public class DBManager {

    public static final String TAG = "DBManager";

    private static final String BASE_DB_NAME = "message.db";

    /**
     * File name used when the helper is next created: message.db by default, or 42_message.db
     * after initManager with user id 42, so each user gets a separate file.
     */
    private String DB_NAME = BASE_DB_NAME;

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static DBManager instance = null;

    private Context context;
    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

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

    /**
     * Must run before any DAO access. A null userId keeps the current name. The name only takes
     * effect when a helper is next built, so closeConnection has to run before switching to
     * another user.
     */
    public void initManager(Context context, Long userId) {
        this.context = context;
        if(userId != null){
            this.DB_NAME = userId +"_"+ BASE_DB_NAME;
        }
    }

    /**
     * Releases the helper and session, then drops the context, so later get calls return null
     * until initManager runs again.
     */
    public synchronized void destroy() {
        closeConnection();
        if (context != null) {
            context = null;
        }
    }

    /**
     * 是否输出数据库调试日志
     * @param debug
     */
    public void setDebug(boolean debug){
        QueryBuilder.LOG_SQL = debug;
        QueryBuilder.LOG_VALUES = debug;
    }

    /**
     * On the first call after init or after closeHelper, this builds the helper and opens the
     * writable database; later calls return the cached master.
     */
    public DaoMaster getDaoMaster() {
        if (context == null) {
            return null;
        }
        if (daoMaster == null) {
            helper = new MessageDBHelper(context, DB_NAME, null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }

        return daoMaster;
    }

    public synchronized DaoSession getDaoSession() {
        if (context == null) {
            return null;
        }

        if (daoSession == null) {
            // getDaoMaster cannot return null here, because the context was checked just above.
            daoSession = getDaoMaster().newSession();
        }
        return daoSession;
    }

    public synchronized void closeConnection() {
        // Closing the helper closes the database file, and closeHelper also clears daoMaster, so
        // the next getDaoSession rebuilds the whole chain.
        closeHelper();
        closeDaoSession();
    }

    public void closeDaoSession() {
        if (daoSession != null) {
            // Empties the session's entity cache before the reference is dropped.
            daoSession.clear();
            daoSession = null;
        }
    }

    public void closeHelper() {
        if (helper != null) {
            helper.close();
            daoMaster = null;
            helper = null;
        }
    }

    private class MessageDBHelper extends DaoMaster.DevOpenHelper {

        public MessageDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
                @Override
                public void onCreateAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
                    DaoMaster.createAllTables(db, ifNotExists);
                }

                @Override
                public void onDropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
                    DaoMaster.dropAllTables(db, ifExists);
                }
            }, MessageInfoDao.class, ConversationDao.class, ConvrAccountDao.class, ConvrOrgDao.class);
        }
    }
}
