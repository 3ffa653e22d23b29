/*
 * Maps ConvrOrg entities to the CONVR_ORG SQLite table for greenDAO. The static createTable and
 * dropTable manage the schema. bindValues copies an entity's four fields into a statement, and
 * readKey and readEntity turn a cursor row back into a key or an entity. The column order set by
 * Properties, the CREATE TABLE text, the bind indexes and the cursor offsets must all agree, so
 * adding or moving a column means changing each of them together.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.ConvrOrg;

/** 
 * DAO for table "CONVR_ORG".
*/
public class ConvrOrgDao extends AbstractDao<ConvrOrg, Long> {

    public static final String TABLENAME = "CONVR_ORG";

    /**
     * Properties of entity ConvrOrg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is both the cursor position relative to offset and, plus one, the bind index;
         * the true flag marks this column as the primary key.
         */
        public final static Property ConversationId = new Property(0, long.class, "conversationId", true, "conversation_id");
        public final static Property Type = new Property(1, int.class, "type", false, "type");
        public final static Property OrgId = new Property(2, long.class, "orgId", false, "org_id");
        public final static Property LocalId = new Property(3, long.class, "localId", false, "local_id");
    }

    public ConvrOrgDao(DaoConfig config) {
        super(config);
    }
    
    public ConvrOrgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this against a table that already exists does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVR_ORG\" (" + //
                "\"conversation_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: conversationId
                "\"type\" INTEGER NOT NULL ," + // 1: type
                "\"org_id\" INTEGER NOT NULL ," + // 2: orgId
                "\"local_id\" INTEGER NOT NULL );"); // 3: localId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVR_ORG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConvrOrg entity) {
        stmt.clearBindings();
        // Bind indexes start at 1, so Property ordinal n binds at n + 1. All four fields are
        // primitives, so every slot is bound and none is left NULL.
        stmt.bindLong(1, entity.getConversationId());
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getOrgId());
        stmt.bindLong(4, entity.getLocalId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConvrOrg entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getConversationId());
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getOrgId());
        stmt.bindLong(4, entity.getLocalId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read without a NULL check because the column is declared NOT NULL and maps to
        // a primitive long.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public ConvrOrg readEntity(Cursor cursor, int offset) {
        ConvrOrg entity = new ConvrOrg( //
            cursor.getLong(offset + 0), // conversationId
            cursor.getInt(offset + 1), // type
            cursor.getLong(offset + 2), // orgId
            cursor.getLong(offset + 3) // localId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ConvrOrg entity, int offset) {
        entity.setConversationId(cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setOrgId(cursor.getLong(offset + 2));
        entity.setLocalId(cursor.getLong(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ConvrOrg entity, long rowId) {
        // Because conversation_id is an INTEGER PRIMARY KEY, it is SQLite's rowid, so rowId equals
        // the conversationId that bindValues wrote and setting it leaves the entity unchanged.
        entity.setConversationId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ConvrOrg entity) {
        if(entity != null) {
            return entity.getConversationId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ConvrOrg entity) {
        // The key is a primitive long and can never be unset, so there is nothing to test; any
        // caller of hasKey gets this exception.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
