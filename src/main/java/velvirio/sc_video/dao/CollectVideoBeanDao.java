/*
 * Maps CollectVideoBean entities to the COLLECT_VIDEO_BEAN table for greenDAO. Properties gives
 * each column an ordinal, which fixes both the 1-based bind index in bindValues (ordinal + 1) and
 * the cursor position in readEntity (offset + ordinal); createTable lists the columns in that same
 * order. The id and the string fields may be NULL, while the int, long and boolean fields are NOT
 * NULL, with booleans stored as 0 or 1. After an insert, the row id becomes the entity's id.
 */
package velvirio.sc_video.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.CollectVideoBean;

/** 
 * DAO for table "COLLECT_VIDEO_BEAN".
 */
public class CollectVideoBeanDao extends AbstractDao<CollectVideoBean, Long> {

    public static final String TABLENAME = "COLLECT_VIDEO_BEAN";

    /**
     * Properties of entity CollectVideoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, mapped to the _id column; changing an ordinal without also
         * changing createTable, bindValues and readEntity puts values in the wrong columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DevName = new Property(1, String.class, "devName", false, "DEV_NAME");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Province = new Property(3, String.class, "province", false, "PROVINCE");
        public final static Property Parental = new Property(4, int.class, "parental", false, "PARENTAL");
        public final static Property Parentid = new Property(5, long.class, "parentid", false, "PARENTID");
        public final static Property DevShortNum = new Property(6, String.class, "devShortNum", false, "DEV_SHORT_NUM");
        public final static Property District = new Property(7, String.class, "district", false, "DISTRICT");
        public final static Property City = new Property(8, String.class, "city", false, "CITY");
        public final static Property Address = new Property(9, String.class, "address", false, "ADDRESS");
        public final static Property IsSelected = new Property(10, boolean.class, "isSelected", false, "IS_SELECTED");
        public final static Property IsPushed = new Property(11, boolean.class, "isPushed", false, "IS_PUSHED");
    }


    /**
     * Used when the DAO is built without a session.
     */
    public CollectVideoBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Ties the DAO to the given DaoSession.
     */
    public CollectVideoBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the call does nothing when the table already exists instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when the
        // inserted id is NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"COLLECT_VIDEO_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEV_NAME\" TEXT," + // 1: devName
                "\"NAME\" TEXT," + // 2: name
                "\"PROVINCE\" TEXT," + // 3: province
                "\"PARENTAL\" INTEGER NOT NULL ," + // 4: parental
                "\"PARENTID\" INTEGER NOT NULL ," + // 5: parentid
                "\"DEV_SHORT_NUM\" TEXT," + // 6: devShortNum
                "\"DISTRICT\" TEXT," + // 7: district
                "\"CITY\" TEXT," + // 8: city
                "\"ADDRESS\" TEXT," + // 9: address
                "\"IS_SELECTED\" INTEGER NOT NULL ," + // 10: isSelected
                "\"IS_PUSHED\" INTEGER NOT NULL );"); // 11: isPushed
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COLLECT_VIDEO_BEAN\"";
        db.execSQL(sql);
    }

    /**
     * Binds an entity to the insert or update statement through the Database wrapper; the
     * SQLiteStatement overload below binds the same way, and both must change together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, CollectVideoBean entity) {
        // Clearing first matters because statements are reused: a null field is skipped, so
        // without this step it would keep the previous entity's value instead of being bound as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 as NULL, so SQLite generates the key.
            stmt.bindLong(1, id);
        }
 
        String devName = entity.getDevName();
        if (devName != null) {
            stmt.bindString(2, devName);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(4, province);
        }
        stmt.bindLong(5, entity.getParental());
        stmt.bindLong(6, entity.getParentid());
 
        String devShortNum = entity.getDevShortNum();
        if (devShortNum != null) {
            stmt.bindString(7, devShortNum);
        }
 
        String district = entity.getDistrict();
        if (district != null) {
            stmt.bindString(8, district);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(9, city);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }
        // Booleans are bound as 1 or 0 to match the INTEGER NOT NULL columns.
        stmt.bindLong(11, entity.getIsSelected() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsPushed() ? 1L: 0L);
    }

    /**
     * Same binding as the overload above, for raw Android statements.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CollectVideoBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String devName = entity.getDevName();
        if (devName != null) {
            stmt.bindString(2, devName);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(4, province);
        }
        stmt.bindLong(5, entity.getParental());
        stmt.bindLong(6, entity.getParentid());
 
        String devShortNum = entity.getDevShortNum();
        if (devShortNum != null) {
            stmt.bindString(7, devShortNum);
        }
 
        String district = entity.getDistrict();
        if (district != null) {
            stmt.bindString(8, district);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(9, city);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }
        stmt.bindLong(11, entity.getIsSelected() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsPushed() ? 1L: 0L);
    }

    /**
     * The key sits at column offset + 0; a NULL id reads back as null rather than 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset is the cursor index of this entity's first column, so column i is read at offset + i;
     * nullable columns are checked with isNull, so NULL stays null instead of becoming 0 or an
     * empty string.
     */
    @Override
    public CollectVideoBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the property order, with id first and isPushed last.
        CollectVideoBean entity = new CollectVideoBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // devName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // province
            cursor.getInt(offset + 4), // parental
            cursor.getLong(offset + 5), // parentid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // devShortNum
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // district
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // city
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // address
            cursor.getShort(offset + 10) != 0, // isSelected
            cursor.getShort(offset + 11) != 0 // isPushed
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the cursor so an object can be refreshed
     * in place; it reads the same positions as the method above.
     */
    @Override
    public void readEntity(Cursor cursor, CollectVideoBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProvince(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParental(cursor.getInt(offset + 4));
        entity.setParentid(cursor.getLong(offset + 5));
        entity.setDevShortNum(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDistrict(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCity(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAddress(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // getShort(...) != 0 turns the stored 1 or 0 back into true or false.
        entity.setIsSelected(cursor.getShort(offset + 10) != 0);
        entity.setIsPushed(cursor.getShort(offset + 11) != 0);
     }
    
    /**
     * Writes the SQLite row id, which equals _id for an INTEGER PRIMARY KEY column, into the
     * entity after the insert so it carries its new key.
     */
    @Override
    protected final Long updateKeyAfterInsert(CollectVideoBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Returns null for a null entity or for one whose id is unset.
     */
    @Override
    public Long getKey(CollectVideoBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Expects a non-null entity; an id of null means it has no key yet.
     */
    @Override
    public boolean hasKey(CollectVideoBean entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets greenDAO update an attached entity's fields in place, as the readEntity
     * overload that takes an existing entity does.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
