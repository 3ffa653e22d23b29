/*
 * greenDAO mapping between DispMember objects and the DISP_MEMBER table, keyed by a nullable Long
 * id. Properties fixes each field's ordinal and column name, and createTable lays out the columns
 * in the same order. Both bindValues overloads write an entity into a statement at ordinal plus
 * one, and both readEntity methods read a cursor row from a given offset in ordinal order. These
 * orders must stay aligned: adding or moving a field means changing Properties, the CREATE
 * statement, both overloads and both readers together.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.DispMember;

/**
 * DAO for table "DISP_MEMBER".
*/
public class DispMemberDao extends AbstractDao<DispMember, Long> {

    /**
     * The SQL strings below repeat this name as literals, so a rename must change them as well.
     */
    public static final String TABLENAME = "DISP_MEMBER";

    /**
     * Properties of entity DispMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only ordinal 0 is flagged as the primary key and maps to _id. Each ordinal equals the
         * cursor offset used in readEntity, and its bind index is the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Integer and Long wrappers let a missing value map to SQL NULL instead of 0.
         */
        public final static Property CenterId = new Property(1, Integer.class, "centerId", false, "center_id");
        public final static Property GroupId = new Property(2, Long.class, "groupId", false, "group_id");
        public final static Property OrgMemId = new Property(3, Long.class, "orgMemId", false, "org_mem_id");
        public final static Property MemLevel = new Property(4, Integer.class, "memLevel", false, "mem_level");
        public final static Property SortIndex = new Property(5, Integer.class, "sortIndex", false, "sort_index");
        public final static Property IsActive = new Property(6, Integer.class, "isActive", false, "is_active");
        public final static Property CenterTel = new Property(7, String.class, "centerTel", false, "center_tel");
        public final static Property GroupName = new Property(8, String.class, "groupName", false, "group_name");
        public final static Property MemName = new Property(9, String.class, "memName", false, "mem_name");
        public final static Property MemTel = new Property(10, String.class, "memTel", false, "mem_tel");
        public final static Property MemType = new Property(11, Integer.class, "memType", false, "mem_type");
        public final static Property MemMobile = new Property(12, String.class, "memMobile", false, "mem_mobile");
        public final static Property MemTel2 = new Property(13, String.class, "memTel2", false, "mem_tel2");
        public final static Property MemFax = new Property(14, String.class, "memFax", false, "mem_fax");
        public final static Property MemVideo = new Property(15, String.class, "memVideo", false, "mem_video");
        public final static Property MemGis = new Property(16, String.class, "memGis", false, "mem_gis");
    }

    public DispMemberDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Like the single-argument constructor, but it also hands the owning DaoSession to the base
     * class.
     */
    public DispMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true, running this against a database that already has the table does nothing; with
        // false, SQLite raises an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases SQLite's rowid: a null
        // id gets the next rowid, and the id of a deleted highest row can be issued again. No
        // column has NOT NULL, so every field may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DISP_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"center_id\" INTEGER," + // 1: centerId
                "\"group_id\" INTEGER," + // 2: groupId
                "\"org_mem_id\" INTEGER," + // 3: orgMemId
                "\"mem_level\" INTEGER," + // 4: memLevel
                "\"sort_index\" INTEGER," + // 5: sortIndex
                "\"is_active\" INTEGER," + // 6: isActive
                "\"center_tel\" TEXT," + // 7: centerTel
                "\"group_name\" TEXT," + // 8: groupName
                "\"mem_name\" TEXT," + // 9: memName
                "\"mem_tel\" TEXT," + // 10: memTel
                "\"mem_type\" INTEGER," + // 11: memType
                "\"mem_mobile\" TEXT," + // 12: memMobile
                "\"mem_tel2\" TEXT," + // 13: memTel2
                "\"mem_fax\" TEXT," + // 14: memFax
                "\"mem_video\" TEXT," + // 15: memVideo
                "\"mem_gis\" TEXT);"); // 16: memGis
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DISP_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DispMember entity) {
        // A statement may still hold the previous entity's values, so bindings are cleared first;
        // any field left null below stays unbound and is written as SQL NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so an insert lets SQLite choose the rowid, which
        // updateKeyAfterInsert then copies back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer centerId = entity.getCenterId();
        if (centerId != null) {
            // Integer values are widened to long for bindLong; SQLite stores both as INTEGER.
            stmt.bindLong(2, centerId);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(3, groupId);
        }
 
        Long orgMemId = entity.getOrgMemId();
        if (orgMemId != null) {
            stmt.bindLong(4, orgMemId);
        }
 
        Integer memLevel = entity.getMemLevel();
        if (memLevel != null) {
            stmt.bindLong(5, memLevel);
        }
 
        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(6, sortIndex);
        }
 
        Integer isActive = entity.getIsActive();
        if (isActive != null) {
            stmt.bindLong(7, isActive);
        }
 
        String centerTel = entity.getCenterTel();
        if (centerTel != null) {
            // Text columns use bindString at the same ordinal-plus-one index, e.g. centerTel,
            // ordinal 7, binds at 8.
            stmt.bindString(8, centerTel);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(9, groupName);
        }
 
        String memName = entity.getMemName();
        if (memName != null) {
            stmt.bindString(10, memName);
        }
 
        String memTel = entity.getMemTel();
        if (memTel != null) {
            stmt.bindString(11, memTel);
        }
 
        Integer memType = entity.getMemType();
        if (memType != null) {
            stmt.bindLong(12, memType);
        }
 
        String memMobile = entity.getMemMobile();
        if (memMobile != null) {
            stmt.bindString(13, memMobile);
        }
 
        String memTel2 = entity.getMemTel2();
        if (memTel2 != null) {
            stmt.bindString(14, memTel2);
        }
 
        String memFax = entity.getMemFax();
        if (memFax != null) {
            stmt.bindString(15, memFax);
        }
 
        String memVideo = entity.getMemVideo();
        if (memVideo != null) {
            stmt.bindString(16, memVideo);
        }
 
        String memGis = entity.getMemGis();
        if (memGis != null) {
            // Index 17 is memGis, ordinal 16, the last of the 17 columns.
            stmt.bindString(17, memGis);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DispMember entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer centerId = entity.getCenterId();
        if (centerId != null) {
            stmt.bindLong(2, centerId);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(3, groupId);
        }
 
        Long orgMemId = entity.getOrgMemId();
        if (orgMemId != null) {
            stmt.bindLong(4, orgMemId);
        }
 
        Integer memLevel = entity.getMemLevel();
        if (memLevel != null) {
            stmt.bindLong(5, memLevel);
        }
 
        Integer sortIndex = entity.getSortIndex();
        if (sortIndex != null) {
            stmt.bindLong(6, sortIndex);
        }
 
        Integer isActive = entity.getIsActive();
        if (isActive != null) {
            stmt.bindLong(7, isActive);
        }
 
        String centerTel = entity.getCenterTel();
        if (centerTel != null) {
            stmt.bindString(8, centerTel);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(9, groupName);
        }
 
        String memName = entity.getMemName();
        if (memName != null) {
            stmt.bindString(10, memName);
        }
 
        String memTel = entity.getMemTel();
        if (memTel != null) {
            stmt.bindString(11, memTel);
        }
 
        Integer memType = entity.getMemType();
        if (memType != null) {
            stmt.bindLong(12, memType);
        }
 
        String memMobile = entity.getMemMobile();
        if (memMobile != null) {
            stmt.bindString(13, memMobile);
        }
 
        String memTel2 = entity.getMemTel2();
        if (memTel2 != null) {
            stmt.bindString(14, memTel2);
        }
 
        String memFax = entity.getMemFax();
        if (memFax != null) {
            stmt.bindString(15, memFax);
        }
 
        String memVideo = entity.getMemVideo();
        if (memVideo != null) {
            stmt.bindString(16, memVideo);
        }
 
        String memGis = entity.getMemGis();
        if (memGis != null) {
            stmt.bindString(17, memGis);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row, nonzero when other
        // columns come before it; a NULL _id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DispMember readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, whose parameter order must match
        // ordinals 0 to 16; each NULL column becomes null, not 0 or an empty string.
        DispMember entity = new DispMember( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // centerId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // groupId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // orgMemId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // memLevel
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sortIndex
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // isActive
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // centerTel
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // groupName
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // memName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // memTel
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // memType
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // memMobile
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // memTel2
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // memFax
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // memVideo
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // memGis
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DispMember entity, int offset) {
        // Refreshes an existing entity in place and overwrites every field, setting null where the
        // column is NULL, so no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCenterId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setGroupId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOrgMemId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setMemLevel(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setSortIndex(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setIsActive(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCenterTel(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMemName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMemTel(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMemType(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setMemMobile(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMemTel2(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setMemFax(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setMemVideo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setMemGis(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DispMember entity, long rowId) {
        // rowId is the id SQLite reported for the inserted row; storing it back gives the entity
        // its key for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DispMember entity) {
        // Accepts null: a null entity gives null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DispMember entity) {
        // Unlike getKey, this dereferences entity directly, so the argument must be non-null; it
        // is true once an id is set or has been read.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class issue UPDATE statements for this entity.
        return true;
    }
    
}
