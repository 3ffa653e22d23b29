/*
 * Maps ConversationState to the CONVERSATION_STATE table, one row per conversation, keyed by the
 * conversation id. The id is a primitive long that the caller sets before inserting; SQLite does
 * not generate it. Priority and the two flags are NOT NULL, and each boolean is stored as an
 * INTEGER 0 or 1.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.ConversationState;

/** 
 * DAO for table "CONVERSATION_STATE".
*/
public class ConversationStateDao extends AbstractDao<ConversationState, Long> {

    public static final String TABLENAME = "CONVERSATION_STATE";

    /**
     * Properties of entity ConversationState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key is a primitive long, so each conversation has at most one state row and
         * the key is never null.
         */
        public final static Property ConversationId = new Property(0, long.class, "conversationId", true, "conversation_id");
        public final static Property Priority = new Property(1, int.class, "priority", false, "priority");
        /**
         * This boolean and showMemberName are stored as INTEGER columns holding 1 or 0.
         */
        public final static Property DoNotDisturb = new Property(2, boolean.class, "doNotDisturb", false, "do_not_disturb");
        public final static Property ShowMemberName = new Property(3, boolean.class, "showMemberName", false, "show_member_name");
    }

    public ConversationStateDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationStateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // conversation_id INTEGER PRIMARY KEY aliases the rowid, so the conversation id the caller
        // supplies becomes the row id.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION_STATE\" (" + //
                "\"conversation_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: conversationId
                "\"priority\" INTEGER NOT NULL ," + // 1: priority
                "\"do_not_disturb\" INTEGER NOT NULL ," + // 2: doNotDisturb
                "\"show_member_name\" INTEGER NOT NULL );"); // 3: showMemberName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION_STATE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConversationState entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getConversationId());
        stmt.bindLong(2, entity.getPriority());
        // true is written as 1 and false as 0.
        stmt.bindLong(3, entity.getDoNotDisturb() ? 1L: 0L);
        stmt.bindLong(4, entity.getShowMemberName() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConversationState entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getConversationId());
        stmt.bindLong(2, entity.getPriority());
        // This mirrors the DatabaseStatement overload. Any column change must be made in both.
        stmt.bindLong(3, entity.getDoNotDisturb() ? 1L: 0L);
        stmt.bindLong(4, entity.getShowMemberName() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // There is no null check because conversation_id is declared NOT NULL.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public ConversationState readEntity(Cursor cursor, int offset) {
        // Any non-zero flag value reads back as true. For example, a stored 2 gives doNotDisturb
        // true.
        ConversationState entity = new ConversationState( //
            cursor.getLong(offset + 0), // conversationId
            cursor.getInt(offset + 1), // priority
            cursor.getShort(offset + 2) != 0, // doNotDisturb
            cursor.getShort(offset + 3) != 0 // showMemberName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ConversationState entity, int offset) {
        entity.setConversationId(cursor.getLong(offset + 0));
        entity.setPriority(cursor.getInt(offset + 1));
        entity.setDoNotDisturb(cursor.getShort(offset + 2) != 0);
        entity.setShowMemberName(cursor.getShort(offset + 3) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ConversationState entity, long rowId) {
        // The key is supplied by the caller, so the returned row id equals it. For example,
        // inserting conversationId 7 gives rowId 7, and the entity is left unchanged.
        entity.setConversationId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ConversationState entity) {
        if(entity != null) {
            return entity.getConversationId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ConversationState entity) {
        // Every call throws. The key is a primitive long and cannot be null, so there is no
        // unsaved state this method could detect.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
