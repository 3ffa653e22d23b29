/*
 * Maps Notice entities to the NOTICE table for greenDAO, in the same pattern as the other DAOs:
 * Properties fixes the column order, bindValues writes fields at ordinal plus one, and readEntity
 * reads them back at offset plus ordinal. The id, conversation, creator, read count and creation
 * time are primitives and are always written. Title, content, creatorName and readIds are nullable
 * text. Because the key is a primitive long, every Notice carries its own id before insert instead
 * of getting one from SQLite.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.Notice;

/** 
 * DAO for table "NOTICE".
*/
public class NoticeDao extends AbstractDao<Notice, Long> {

    public static final String TABLENAME = "NOTICE";

    /**
     * Properties of entity Notice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * This is a primitive long key: it can't be null, so it is always bound, and an unset id
         * stays 0 and would be stored as 0.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, long.class, "conversationId", false, "conversation_id");
        public final static Property Title = new Property(2, String.class, "title", false, "title");
        public final static Property Content = new Property(3, String.class, "content", false, "content");
        public final static Property CreatorId = new Property(4, long.class, "creatorId", false, "creator_id");
        public final static Property CreatorName = new Property(5, String.class, "creatorName", false, "creator_name");
        public final static Property ReadTimes = new Property(6, int.class, "readTimes", false, "read_times");
        public final static Property ReadIds = new Property(7, String.class, "readIds", false, "read_ids");
        public final static Property CreateTime = new Property(8, long.class, "createTime", false, "create_time");
    }

    public NoticeDao(DaoConfig config) {
        super(config);
    }
    
    public NoticeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it is SQLite's rowid, and
        // inserting an id that already exists fails on the key constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"conversation_id\" INTEGER NOT NULL ," + // 1: conversationId
                "\"title\" TEXT," + // 2: title
                "\"content\" TEXT," + // 3: content
                "\"creator_id\" INTEGER NOT NULL ," + // 4: creatorId
                "\"creator_name\" TEXT," + // 5: creatorName
                "\"read_times\" INTEGER NOT NULL ," + // 6: readTimes
                "\"read_ids\" TEXT," + // 7: readIds
                "\"create_time\" INTEGER NOT NULL );"); // 8: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notice entity) {
        // Clearing first matters for the four nullable text fields: a null one is skipped below
        // and must end up NULL, not a value left from an earlier use of the statement.
        stmt.clearBindings();
        // The id is always bound, even when it is 0, so the caller decides the key; no NULL slot
        // is left for SQLite to fill in.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getConversationId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        stmt.bindLong(5, entity.getCreatorId());
 
        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(6, creatorName);
        }
        stmt.bindLong(7, entity.getReadTimes());
 
        String readIds = entity.getReadIds();
        if (readIds != null) {
            stmt.bindString(8, readIds);
        }
        stmt.bindLong(9, entity.getCreateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notice entity) {
        // Mirrors the DatabaseStatement overload binding for binding; keep both in step when
        // columns change.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getConversationId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(4, content);
        }
        stmt.bindLong(5, entity.getCreatorId());
 
        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(6, creatorName);
        }
        stmt.bindLong(7, entity.getReadTimes());
 
        String readIds = entity.getReadIds();
        if (readIds != null) {
            stmt.bindString(8, readIds);
        }
        stmt.bindLong(9, entity.getCreateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No NULL check is needed: _id is NOT NULL and maps to a primitive long.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public Notice readEntity(Cursor cursor, int offset) {
        // The four text columns are checked for NULL; the numeric ones are declared NOT NULL and
        // read directly into primitives. With offset 0, creatorId comes from column 4 and
        // createTime from column 8.
        Notice entity = new Notice( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // conversationId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
            cursor.getLong(offset + 4), // creatorId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // creatorName
            cursor.getInt(offset + 6), // readTimes
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // readIds
            cursor.getLong(offset + 8) // createTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Notice entity, int offset) {
        // Refills an existing instance with the same columns and NULL handling as the constructor
        // version.
        entity.setId(cursor.getLong(offset + 0));
        entity.setConversationId(cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreatorId(cursor.getLong(offset + 4));
        entity.setCreatorName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReadTimes(cursor.getInt(offset + 6));
        entity.setReadIds(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreateTime(cursor.getLong(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Notice entity, long rowId) {
        // rowId equals the bound _id because an INTEGER PRIMARY KEY is the rowid, so this leaves
        // the id as it was.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Notice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Notice entity) {
        // With a primitive key there is no unset state to test, so hasKey throws, and base-class
        // paths that call it, such as save, fail for Notice.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows the base class to write keys and values back into Notice instances.
        return true;
    }
    
}
