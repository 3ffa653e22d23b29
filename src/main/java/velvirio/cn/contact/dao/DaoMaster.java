/*
 * Builds the greenDAO database for the contact entities. It creates and drops all six tables,
 * registers their DAO classes under the schema version, and hands out DaoSession objects. A
 * session can only be built for DAOs registered in the constructor, because DaoSession reads each
 * DAO's config from the map filled there. newDevSession opens the database through DevOpenHelper,
 * whose upgrade path discards stored data.
 */
package velvirio.cn.contact.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value is passed to the open helper. When a device holds a database with an older
     * version, onUpgrade runs, so the number must be raised whenever a table layout changes.
     */
    public static final int SCHEMA_VERSION = 6;

    public static void createAllTables(Database db, boolean ifNotExists) {
        DispGroupDao.createTable(db, ifNotExists);
        DispMemberDao.createTable(db, ifNotExists);
        OftenContactDao.createTable(db, ifNotExists);
        OrgCorpDao.createTable(db, ifNotExists);
        OrgDeptDao.createTable(db, ifNotExists);
        OrgMemberDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DispGroupDao.dropTable(db, ifExists);
        DispMemberDao.dropTable(db, ifExists);
        OftenContactDao.dropTable(db, ifExists);
        OrgCorpDao.dropTable(db, ifExists);
        OrgDeptDao.dropTable(db, ifExists);
        OrgMemberDao.dropTable(db, ifExists);
    }

    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DispGroupDao.class);
        registerDaoClass(DispMemberDao.class);
        registerDaoClass(OftenContactDao.class);
        registerDaoClass(OrgCorpDao.class);
        registerDaoClass(OrgDeptDao.class);
        registerDaoClass(OrgMemberDao.class);
    }

    public DaoSession newSession() {
        // The default session uses a per-session identity scope, so loading the same key twice in
        // one session returns the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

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
            // ifNotExists is false because this runs on a fresh database or right after
            // dropAllTables, where none of the tables exist.
            createAllTables(db, false);
        }
    }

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
            // Every table is dropped and rebuilt empty, so all stored rows are lost on any
            // upgrade, for example from version 5 to 6.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
