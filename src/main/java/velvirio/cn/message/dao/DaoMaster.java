/*
 * Ties seven table DAOs to one SQLite database at schema version 13. Static helpers create or drop
 * every table, and the constructors register each DAO class so the base master holds one
 * configuration per table, which newSession hands to a DaoSession. The nested open helpers run
 * when the platform opens the database: onCreate builds all tables, and the dev helper rebuilds
 * them from scratch on any version change.
 */
package velvirio.cn.message.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 13): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the master and the open helpers; raising it makes the helper call onUpgrade
     * on existing databases, which with DevOpenHelper wipes every table.
     */
    public static final int SCHEMA_VERSION = 13;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Here and in dropAllTables, with the flag false a table that already exists (or is
        // already gone) makes the statement fail, so onCreate relies on a fresh database.
        ConversationDao.createTable(db, ifNotExists);
        ConversationStateDao.createTable(db, ifNotExists);
        ConvrAccountDao.createTable(db, ifNotExists);
        ConvrOrgDao.createTable(db, ifNotExists);
        MessageFileDao.createTable(db, ifNotExists);
        MessageInfoDao.createTable(db, ifNotExists);
        NoticeDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ConversationDao.dropTable(db, ifExists);
        ConversationStateDao.dropTable(db, ifExists);
        ConvrAccountDao.dropTable(db, ifExists);
        ConvrOrgDao.dropTable(db, ifExists);
        MessageFileDao.dropTable(db, ifExists);
        MessageInfoDao.dropTable(db, ifExists);
        NoticeDao.dropTable(db, ifExists);
    }
    
    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link DevOpenHelper}.
     */
    public static DaoSession newDevSession(Context context, String name) {
        // Getting the writable database runs onCreate or the destructive onUpgrade before the
        // session is built.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        return new DaoMaster(db).newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface so both constructors share
        // one path.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the table config that newSession later copies for each session;
        // a DAO left out here has no entry in daoConfigMap, so DaoSession could not build it.
        registerDaoClass(ConversationDao.class);
        registerDaoClass(ConversationStateDao.class);
        registerDaoClass(ConvrAccountDao.class);
        registerDaoClass(ConvrOrgDao.class);
        registerDaoClass(MessageFileDao.class);
        registerDaoClass(MessageInfoDao.class);
        registerDaoClass(NoticeDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities per session, so loading the same key twice returns
        // the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)} -
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists true keeps the drop from failing on a table the older schema lacked; all
            // stored rows are lost before onCreate recreates empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
