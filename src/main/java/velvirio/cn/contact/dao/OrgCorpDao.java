/*
 * greenDAO mapping between OrgCorp objects and the three-column ORG_CORP table: a Long key plus
 * corp name and org code text. Properties, createTable, both bindValues overloads and both
 * readEntity methods use the same order, id, corpName and orgCode, with each bind index one above
 * its ordinal, so a new field must be added to all of them.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OrgCorp;

/**
 * DAO for table "ORG_CORP".
*/
public class OrgCorpDao extends AbstractDao<OrgCorp, Long> {

    public static final String TABLENAME = "ORG_CORP";

    /**
     * Properties of entity OrgCorp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CorpName = new Property(1, String.class, "corpName", false, "corp_name");
        public final static Property OrgCode = new Property(2, String.class, "orgCode", false, "org_code");
    }

    public OrgCorpDao(DaoConfig config) {
        super(config);
    }
    
    public OrgCorpDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY without AUTOINCREMENT aliases the rowid: an id set on the entity
        // is stored as given, a null one gets the next rowid, and ids of deleted rows can come
        // back.
        db.execSQL("CREATE TABLE " + constraint + "\"ORG_CORP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"corp_name\" TEXT," + // 1: corpName
                "\"org_code\" TEXT);"); // 2: orgCode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORG_CORP\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrgCorp entity) {
        // Cleared first because the statement may still hold the previous entity's values; a null
        // name or code stays unbound and is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String corpName = entity.getCorpName();
        if (corpName != null) {
            stmt.bindString(2, corpName);
        }
 
        String orgCode = entity.getOrgCode();
        if (orgCode != null) {
            stmt.bindString(3, orgCode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OrgCorp entity) {
        // Same steps for the platform SQLiteStatement; both overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String corpName = entity.getCorpName();
        if (corpName != null) {
            stmt.bindString(2, corpName);
        }
 
        String orgCode = entity.getOrgCode();
        if (orgCode != null) {
            stmt.bindString(3, orgCode);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OrgCorp readEntity(Cursor cursor, int offset) {
        // The argument order id, corpName, orgCode must match column offsets 0, 1 and 2.
        OrgCorp entity = new OrgCorp( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // corpName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // orgCode
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OrgCorp entity, int offset) {
        // Refreshes in place, setting a field to null where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCorpName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrgCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(OrgCorp entity, long rowId) {
        // Writes the new rowid back so later update or delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OrgCorp entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrgCorp entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the base class to run UPDATE statements for this entity.
        return true;
    }
    
}
