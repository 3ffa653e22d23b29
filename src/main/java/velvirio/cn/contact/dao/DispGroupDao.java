/*
 * Maps DispGroup objects to rows of the DISP_GROUP table for greenDAO. Properties fixes each
 * field's ordinal and column name. That single order is shared by the CREATE TABLE statement, the
 * bind indexes (ordinal plus one) and the cursor offsets in both readEntity methods, so a column
 * added or moved must change all of them together. Writes go through bindValues and reads through
 * readKey and readEntity, and after an insert the generated row id is copied back into the entity.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.DispGroup;

/**
 * DAO for table "DISP_GROUP".
*/
public class DispGroupDao extends AbstractDao<DispGroup, Long> {

    public static final String TABLENAME = "DISP_GROUP";

    /**
     * Properties of entity DispGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the key. Because _id is declared INTEGER PRIMARY KEY, it is SQLite's row id
         * and is assigned on insert when left null.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CenterId = new Property(1, Integer.class, "centerId", false, "center_id");
        public final static Property GroupName = new Property(2, String.class, "groupName", false, "group_name");
        public final static Property GroupLevel = new Property(3, Integer.class, "groupLevel", false, "group_level");
        public final static Property GroupType = new Property(4, Integer.class, "groupType", false, "group_type");
        public final static Property GroupNo = new Property(5, String.class, "groupNo", false, "group_no");
        public final static Property SortIndex = new Property(6, Integer.class, "sortIndex", false, "sort_index");
        public final static Property IsActive = new Property(7, Integer.class, "isActive", false, "is_active");
        public final static Property MaxMemNum = new Property(8, Integer.class, "maxMemNum", false, "max_memnum");
        public final static Property AccId = new Property(9, Long.class, "accId", false, "ACC_ID");
    }


    public DispGroupDao(DaoConfig config) {
        super(config);
    }
    
    public DispGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing; with false,
        // the statement fails. Columns marked NOT NULL here are read without null checks below.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DISP_GROUP\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"center_id\" INTEGER NOT NULL ," + // 1: centerId
                "\"group_name\" TEXT NOT NULL ," + // 2: groupName
                "\"group_level\" INTEGER NOT NULL ," + // 3: groupLevel
                "\"group_type\" INTEGER NOT NULL ," + // 4: groupType
                "\"group_no\" TEXT," + // 5: groupNo
                "\"sort_index\" INTEGER," + // 6: sortIndex
                "\"is_active\" INTEGER NOT NULL ," + // 7: isActive
                "\"max_memnum\" INTEGER," + // 8: maxMemNum
                "\"ACC_ID\" INTEGER);"); // 9: accId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DISP_GROUP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DispGroup entity) {
        // Clears values left over from an earlier use of a reused statement. Any index not bound
        // afterwards is written as NULL, which is how null optional fields reach the table.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 unbound, so SQLite generates the key. For example, a new
            // group that gets row id 7 has 7 stored back into it by updateKeyAfterInsert.
            stmt.bindLong(1, id);
        }
        // The NOT NULL columns (centerId, groupName, groupLevel, groupType and isActive) are bound
        // without a null check.
        stmt.bindLong(2, entity.getCenterId());
        stmt.bindString(3, entity.getGroupName());
        stmt.bindLong(4, entity.getGroupLevel());
        stmt.bindLong(5, entity.getGroupType());
 
        String groupNo = entity.getGroupNo();
        if (groupNo != null) {
            stmt.bindString(6, groupNo);
        }
 
        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(7, sortIndex);
        }
        stmt.bindLong(8, entity.getIsActive());
 
        Integer maxMemNum = entity.getMaxMemNum();
        if (maxMemNum != null) {
            stmt.bindLong(9, maxMemNum);
        }
 
        Long accId = entity.getAccId();
        if (accId != null) {
            stmt.bindLong(10, accId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DispGroup entity) {
        // Applies the same bindings as the DatabaseStatement version, for the plain Android
        // statement type, and the two methods must stay identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCenterId());
        stmt.bindString(3, entity.getGroupName());
        stmt.bindLong(4, entity.getGroupLevel());
        stmt.bindLong(5, entity.getGroupType());
 
        String groupNo = entity.getGroupNo();
        if (groupNo != null) {
            stmt.bindString(6, groupNo);
        }
 
        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(7, sortIndex);
        }
        stmt.bindLong(8, entity.getIsActive());
 
        Integer maxMemNum = entity.getMaxMemNum();
        if (maxMemNum != null) {
            stmt.bindLong(9, maxMemNum);
        }
 
        Long accId = entity.getAccId();
        if (accId != null) {
            stmt.bindLong(10, accId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query, or later
        // when the row also carries other columns. For example, with offset 10 the key is column
        // 10 and accId is column 19.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DispGroup readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first because getInt and getLong return
        // primitives and cannot yield null. Without the check, a missing sortIndex or accId would
        // come back as a number.
        DispGroup entity = new DispGroup(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // centerId
            cursor.getString(offset + 2), // groupName
            cursor.getInt(offset + 3), // groupLevel
            cursor.getInt(offset + 4), // groupType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // groupNo
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sortIndex
            cursor.getInt(offset + 7), // isActive
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // maxMemNum
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // accId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DispGroup entity, int offset) {
        // Refills an existing object in place instead of creating a new one, reading the same
        // offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCenterId(cursor.getInt(offset + 1));
        entity.setGroupName(cursor.getString(offset + 2));
        entity.setGroupLevel(cursor.getInt(offset + 3));
        entity.setGroupType(cursor.getInt(offset + 4));
        entity.setGroupNo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSortIndex(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setIsActive(cursor.getInt(offset + 7));
        entity.setMaxMemNum(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setAccId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DispGroup entity, long rowId) {
        // Writes the row id SQLite assigned into the entity, so the entity counts as keyed for
        // later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DispGroup entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DispGroup entity) {
        // Unlike getKey, this dereferences entity directly, so it must be called with a non-null
        // entity; a null id means no key has been set.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls on DispGroup rows, which are matched by their _id
        // key.
        return true;
    }
    
}
