/*
 * Maps Conversation entities to the CONVERSATION table for greenDAO. The Properties ordinals, the
 * column order in createTable, the bind positions and the cursor offsets all describe the same ten
 * columns in the same order. Changing one means changing all of them, or values land in the wrong
 * fields. bindValues writes an entity into an insert or update statement. readEntity turns a
 * cursor row back into an entity. The message type is stored as an integer through a MessageType
 * converter, in both directions.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.MessageType;

/** 
 * DAO for table "CONVERSATION".
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset of its column, and the bind position is one more. The
         * key property maps to the SQLite column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupChat = new Property(1, int.class, "groupChat", false, "group_chat");
        public final static Property Name = new Property(2, String.class, "name", false, "name");
        /**
         * The Java property createId maps to a column spelled creater_id. Queries should go
         * through this Property rather than a hand-typed column name.
         */
        public final static Property CreateId = new Property(3, Long.class, "createId", false, "creater_id");
        public final static Property DispGroupId = new Property(4, Long.class, "dispGroupId", false, "disp_group_id");
        public final static Property LastMsgId = new Property(5, String.class, "lastMsgId", false, "last_msg_id");
        /**
         * type is declared as Integer because the column holds the converter's integer, not the
         * MessageType enum.
         */
        public final static Property Type = new Property(6, Integer.class, "type", false, "type");
        public final static Property Content = new Property(7, String.class, "content", false, "content");
        public final static Property SendTime = new Property(8, String.class, "sendTime", false, "send_time");
        /**
         * localId is a primitive long, so the column is NOT NULL. An entity that never set it is
         * stored as 0.
         */
        public final static Property LocalId = new Property(9, long.class, "localId", false, "local_id");
    }

    /**
     * One converter instance serves both the bind and read paths, so the enum-to-integer mapping
     * stays symmetric.
     */
    private final MessageType.MessageTypeConverter typeConverter = new MessageType.MessageTypeConverter();

    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, running this on an existing table leaves the table and its rows
        // untouched instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so a row inserted with a
        // null id gets a new id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"group_chat\" INTEGER NOT NULL ," + // 1: groupChat
                "\"name\" TEXT," + // 2: name
                "\"creater_id\" INTEGER," + // 3: createId
                "\"disp_group_id\" INTEGER," + // 4: dispGroupId
                "\"last_msg_id\" TEXT," + // 5: lastMsgId
                "\"type\" INTEGER," + // 6: type
                "\"content\" TEXT," + // 7: content
                "\"send_time\" TEXT," + // 8: sendTime
                "\"local_id\" INTEGER NOT NULL );"); // 9: localId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // This deletes every stored conversation along with the table. With ifExists, dropping a
        // missing table does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation entity) {
        // Bindings are cleared first because the statement is reused across entities. A null field
        // then leaves its slot unbound and is stored as NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // groupChat is an int and its column is NOT NULL, so it is bound on every call with no
        // null check.
        stmt.bindLong(2, entity.getGroupChat());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Long createId = entity.getCreateId();
        if (createId != null) {
            stmt.bindLong(4, createId);
        }
 
        Long dispGroupId = entity.getDispGroupId();
        if (dispGroupId != null) {
            stmt.bindLong(5, dispGroupId);
        }
 
        String lastMsgId = entity.getLastMsgId();
        if (lastMsgId != null) {
            stmt.bindString(6, lastMsgId);
        }
 
        MessageType type = entity.getType();
        if (type != null) {
            // The enum is stored as the converter's integer. A null type leaves column 7 as NULL
            // rather than calling the converter.
            stmt.bindLong(7, typeConverter.convertToDatabaseValue(type));
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }
 
        String sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindString(9, sendTime);
        }
        // localId is bound on every call because the column is NOT NULL. It is the tenth slot,
        // matching ordinal 9.
        stmt.bindLong(10, entity.getLocalId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
        // This is the same binding as above, for the platform SQLiteStatement type. Any column
        // change must be made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupChat());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Long createId = entity.getCreateId();
        if (createId != null) {
            stmt.bindLong(4, createId);
        }
 
        Long dispGroupId = entity.getDispGroupId();
        if (dispGroupId != null) {
            stmt.bindLong(5, dispGroupId);
        }
 
        String lastMsgId = entity.getLastMsgId();
        if (lastMsgId != null) {
            stmt.bindString(6, lastMsgId);
        }
 
        MessageType type = entity.getType();
        if (type != null) {
            stmt.bindLong(7, typeConverter.convertToDatabaseValue(type));
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }
 
        String sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindString(9, sendTime);
        }
        stmt.bindLong(10, entity.getLocalId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the entity's columns start partway through a wider row, as in a joined
        // query. A NULL _id reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Arguments follow columns 0 to 9. Nullable columns map SQL NULL to null; group_chat and
        // local_id are NOT NULL and are read directly. The type column goes through the converter
        // only when it is not NULL.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // groupChat
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // createId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // dispGroupId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lastMsgId
            cursor.isNull(offset + 6) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 6)), // type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // content
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // sendTime
            cursor.getLong(offset + 9) // localId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // This refills an existing entity in place, for example when reloading it, using the same
        // offsets as the constructor path so both readers agree.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupChat(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreateId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDispGroupId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLastMsgId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // A NULL type column sets type to null and never calls the converter.
        entity.setType(cursor.isNull(offset + 6) ? null : typeConverter.convertToEntityProperty(cursor.getInt(offset + 6)));
        entity.setContent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSendTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLocalId(cursor.getLong(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // After an insert, the SQLite row id is written back as the entity's id. For example,
        // inserting with a null id that SQLite assigns 42 leaves getId() returning 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Conversation entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Conversation entity) {
        // An entity with a null id is treated as not yet stored, so greenDAO's save inserts it
        // instead of updating.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
