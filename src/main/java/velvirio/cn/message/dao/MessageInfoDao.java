/*
 * Maps MessageInfo entities to the MESSAGE_INFO table through greenDAO. On writes, bindValues
 * binds each non-null field at its ordinal plus one and turns the MessageType and SendState enums
 * into numbers through the two converter fields. On reads, readEntity checks each nullable column
 * for NULL and runs the same converters the other way. The _id key is optional: an entity without
 * an id gets one from SQLite on insert, and updateKeyAfterInsert copies it back so that hasKey
 * then reports the entity as stored. uuid is required and unique across rows.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.SendState;

/** 
 * DAO for table "MESSAGE_INFO".
*/
public class MessageInfoDao extends AbstractDao<MessageInfo, Long> {

    public static final String TABLENAME = "MESSAGE_INFO";

    /**
     * Properties of entity MessageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The boxed Long type lets an entity exist before it has a row; ordinal 0 maps to the _id
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "uuid");
        public final static Property LocalId = new Property(2, Long.class, "localId", false, "local_id");
        public final static Property ServerId = new Property(3, Long.class, "serverId", false, "server_id");
        public final static Property SenderId = new Property(4, Long.class, "senderId", false, "sender_id");
        public final static Property SenderName = new Property(5, String.class, "senderName", false, "sender_name");
        public final static Property ConversationId = new Property(6, Long.class, "conversationId", false, "conversation_id");
        /**
         * This is the only non-key field with a primitive type; it is stored as 1 or 0 in an
         * INTEGER NOT NULL column.
         */
        public final static Property IsSend = new Property(7, boolean.class, "isSend", false, "is_send");
        public final static Property Type = new Property(8, Integer.class, "type", false, "type");
        public final static Property Message = new Property(9, String.class, "message", false, "message");
        public final static Property Timestamp = new Property(10, Long.class, "timestamp", false, "timestamp");
        public final static Property IsSeen = new Property(11, Integer.class, "isSeen", false, "is_seen");
        public final static Property VoiceIsSeen = new Property(12, Integer.class, "voiceIsSeen", false, "voice_is_seen");
        public final static Property SendState = new Property(13, Integer.class, "sendState", false, "send_state");
        public final static Property Remark = new Property(14, String.class, "remark", false, "remark");
    }

    /**
     * The bind and read paths share these converter objects, so the same instance translates each
     * enum to its stored number and back.
     */
    private final MessageType.MessageTypeConverter typeConverter = new MessageType.MessageTypeConverter();
    private final SendState.SendStateConverter sendStateConverter = new SendState.SendStateConverter();

    public MessageInfoDao(DaoConfig config) {
        super(config);
    }
    
    public MessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids that are not reused, even after the row holding
        // the largest id is deleted. The UNIQUE constraint on uuid makes a plain insert of a
        // second row with the same uuid fail with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"uuid\" TEXT NOT NULL UNIQUE ," + // 1: uuid
                "\"local_id\" INTEGER," + // 2: localId
                "\"server_id\" INTEGER," + // 3: serverId
                "\"sender_id\" INTEGER," + // 4: senderId
                "\"sender_name\" TEXT," + // 5: senderName
                "\"conversation_id\" INTEGER," + // 6: conversationId
                "\"is_send\" INTEGER NOT NULL ," + // 7: isSend
                "\"type\" INTEGER," + // 8: type
                "\"message\" TEXT," + // 9: message
                "\"timestamp\" INTEGER," + // 10: timestamp
                "\"is_seen\" INTEGER," + // 11: isSeen
                "\"voice_is_seen\" INTEGER," + // 12: voiceIsSeen
                "\"send_state\" INTEGER," + // 13: sendState
                "\"remark\" TEXT);"); // 14: remark
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageInfo entity) {
        // Every slot is cleared to NULL first, so a field skipped below because it is null is
        // stored as NULL rather than any value bound to this statement earlier.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, and SQLite then assigns the next key for this
        // AUTOINCREMENT column; a non-null id writes that exact key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The column is NOT NULL UNIQUE, so each entity needs its own non-null uuid before it is
        // written.
        stmt.bindString(2, entity.getUuid());
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(3, localId);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(4, serverId);
        }
 
        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(5, senderId);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(6, senderName);
        }
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(7, conversationId);
        }
        // The boolean becomes 1 or 0, and readEntity treats any nonzero value as true.
        stmt.bindLong(8, entity.getIsSend() ? 1L: 0L);
 
        MessageType type = entity.getType();
        if (type != null) {
            // The stored number is whatever the converter returns for the enum, so changing that
            // mapping changes what existing rows decode to; a null type leaves the column NULL.
            stmt.bindLong(9, typeConverter.convertToDatabaseValue(type));
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(10, message);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }
 
        Integer isSeen = entity.getIsSeen();
        if (isSeen != null) {
            stmt.bindLong(12, isSeen);
        }
 
        Integer voiceIsSeen = entity.getVoiceIsSeen();
        if (voiceIsSeen != null) {
            stmt.bindLong(13, voiceIsSeen);
        }
 
        SendState sendState = entity.getSendState();
        if (sendState != null) {
            stmt.bindLong(14, sendStateConverter.convertToDatabaseValue(sendState));
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(15, remark);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageInfo entity) {
        // This overload binds the same way as the DatabaseStatement overload above, for the plain
        // Android statement type; the two must be changed together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException for null, so here a null uuid
        // fails before the statement runs.
        stmt.bindString(2, entity.getUuid());
 
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(3, localId);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(4, serverId);
        }
 
        Long senderId = entity.getSenderId();
        if (senderId != null) {
            stmt.bindLong(5, senderId);
        }
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(6, senderName);
        }
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(7, conversationId);
        }
        stmt.bindLong(8, entity.getIsSend() ? 1L: 0L);
 
        MessageType type = entity.getType();
        if (type != null) {
            stmt.bindLong(9, typeConverter.convertToDatabaseValue(type));
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(10, message);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(11, timestamp);
        }
 
        Integer isSeen = entity.getIsSeen();
        if (isSeen != null) {
            stmt.bindLong(12, isSeen);
        }
 
        Integer voiceIsSeen = entity.getVoiceIsSeen();
        if (voiceIsSeen != null) {
            stmt.bindLong(13, voiceIsSeen);
        }
 
        SendState sendState = entity.getSendState();
        if (sendState != null) {
            stmt.bindLong(14, sendStateConverter.convertToDatabaseValue(sendState));
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(15, remark);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column can be NULL here, so it is checked first and mapped to a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MessageInfo readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + ordinal, so with offset 5 the uuid comes from cursor column
        // 6. The offset lets a row that starts later in a joined cursor be decoded. uuid and
        // isSend skip the NULL check because their columns are NOT NULL.
        MessageInfo entity = new MessageInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // localId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // serverId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // senderId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // senderName
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // conversationId
            cursor.getShort(offset + 7) != 0, // isSend
            cursor.isNull(offset + 8) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 8)), // type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // message
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timestamp
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // isSeen
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // voiceIsSeen
            cursor.isNull(offset + 13) ? null : sendStateConverter.convertToEntityProperty(cursor.getInt(offset + 13)), // sendState
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // remark
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessageInfo entity, int offset) {
        // Overwrites every field of the given instance, setting NULL columns back to null, in the
        // same column order as the constructor version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.getString(offset + 1));
        entity.setLocalId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setServerId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSenderId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSenderName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setConversationId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setIsSend(cursor.getShort(offset + 7) != 0);
        entity.setType(cursor.isNull(offset + 8) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 8)));
        entity.setMessage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setIsSeen(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setVoiceIsSeen(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setSendState(cursor.isNull(offset + 13) ? null : sendStateConverter.convertToEntityProperty(cursor.getInt(offset + 13)));
        entity.setRemark(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MessageInfo entity, long rowId) {
        // rowId is the key SQLite assigned, or the id that was bound. It is written back so that
        // later updates and deletes of this instance find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MessageInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(MessageInfo entity) {
        // A null id marks an entity that has not been inserted yet. With an id, the base class's
        // save updates the existing row instead of inserting a new one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets the base class write keys and row values back into existing instances through
        // the setters used above.
        return true;
    }
    
}
