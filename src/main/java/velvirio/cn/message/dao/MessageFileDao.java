/*
 * Maps MessageFile objects to rows of the MESSAGE_FILE table and back. Properties fixes each
 * field's ordinal and column name; the ordinal is the column's position in the CREATE statement,
 * its cursor index relative to offset, and one less than its statement bind index. The two
 * bindValues methods write an entity into a statement, readEntity builds or refills an entity from
 * a cursor row, and updateKeyAfterInsert copies the SQLite row id into the entity. The type and
 * state fields pass through converters both ways, so stored integers must match what those
 * converters produce.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.FileTransState;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageType;

/** 
 * DAO for table "MESSAGE_FILE".
*/
public class MessageFileDao extends AbstractDao<MessageFile, Long> {

    public static final String TABLENAME = "MESSAGE_FILE";

    /**
     * Properties of entity MessageFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, flagged as primary key and mapped to _id; a null id lets SQLite assign the
         * row id on insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageUUID = new Property(1, String.class, "messageUUID", false, "message_uuid");
        public final static Property ConversationId = new Property(2, Long.class, "conversationId", false, "conversation_id");
        /**
         * The property class is int, the stored form, since typeConverter turns the entity's value
         * into an integer on write and back on read.
         */
        public final static Property Type = new Property(3, int.class, "type", false, "type");
        public final static Property FileId = new Property(4, String.class, "fileId", false, "file_id");
        public final static Property FileName = new Property(5, String.class, "fileName", false, "file_name");
        public final static Property FileLength = new Property(6, long.class, "fileLength", false, "file_length");
        public final static Property SendTime = new Property(7, long.class, "sendTime", false, "send_time");
        /**
         * Stored as INTEGER 1 or 0 because SQLite has no boolean column type.
         */
        public final static Property FromLocal = new Property(8, boolean.class, "fromLocal", false, "from_local");
        /**
         * Integer rather than int, unlike type, because this column allows NULL and the read path
         * maps NULL back to a null state.
         */
        public final static Property FileTransState = new Property(9, Integer.class, "fileTransState", false, "file_transport_state");
        public final static Property FileLocalPath = new Property(10, String.class, "fileLocalPath", false, "file_local_path");
        public final static Property FileServerPath = new Property(11, String.class, "fileServerPath", false, "file_server_path");
        public final static Property ThumbLocalPath = new Property(12, String.class, "thumbLocalPath", false, "thumbnail_local_path");
        public final static Property ThumbServerPath = new Property(13, String.class, "thumbServerPath", false, "thumbnail_server_path");
        public final static Property ThumbDownloadState = new Property(14, Integer.class, "thumbDownloadState", false, "thumb_download_state");
    }

    /**
     * One converter instance per field; the two FileTransState converters are separate objects of
     * the same class, so both state columns use the same integer mapping.
     */
    private final MessageType.MessageTypeConverter typeConverter = new MessageType.MessageTypeConverter();
    private final FileTransState.FileTransStateConverter fileTransStateConverter = new FileTransState.FileTransStateConverter();
    private final FileTransState.FileTransStateConverter thumbDownloadStateConverter = new FileTransState.FileTransStateConverter();

    public MessageFileDao(DaoConfig config) {
        super(config);
    }
    
    public MessageFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets callers run the create on a database that may already have the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // message_uuid is NOT NULL UNIQUE, so inserting a second row with the same UUID fails;
        // file_id is UNIQUE but nullable, and SQLite allows many NULLs in a UNIQUE column.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_FILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message_uuid\" TEXT NOT NULL UNIQUE ," + // 1: messageUUID
                "\"conversation_id\" INTEGER," + // 2: conversationId
                "\"type\" INTEGER NOT NULL ," + // 3: type
                "\"file_id\" TEXT UNIQUE ," + // 4: fileId
                "\"file_name\" TEXT," + // 5: fileName
                "\"file_length\" INTEGER NOT NULL ," + // 6: fileLength
                "\"send_time\" INTEGER NOT NULL ," + // 7: sendTime
                "\"from_local\" INTEGER NOT NULL ," + // 8: fromLocal
                "\"file_transport_state\" INTEGER," + // 9: fileTransState
                "\"file_local_path\" TEXT," + // 10: fileLocalPath
                "\"file_server_path\" TEXT," + // 11: fileServerPath
                "\"thumbnail_local_path\" TEXT," + // 12: thumbLocalPath
                "\"thumbnail_server_path\" TEXT," + // 13: thumbServerPath
                "\"thumb_download_state\" INTEGER);"); // 14: thumbDownloadState
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_FILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageFile entity) {
        // Statements are reused across entities; clearing first resets every parameter to NULL, so
        // a null field never keeps the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then picks a new row id for the
        // AUTOINCREMENT key; a set id writes that exact key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check, matching the NOT NULL column, so the entity must carry a
        // UUID before insert or update; bind index is ordinal plus one, so messageUUID at ordinal
        // 1 goes to 2.
        stmt.bindString(2, entity.getMessageUUID());
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(3, conversationId);
        }
        // type is NOT NULL, so its converted integer is bound on every call.
        stmt.bindLong(4, typeConverter.convertToDatabaseValue(entity.getType()));
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(5, fileId);
        }
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(6, fileName);
        }
        // Primitive fields need no null check; fromLocal is written as 1 or 0.
        stmt.bindLong(7, entity.getFileLength());
        stmt.bindLong(8, entity.getSendTime());
        stmt.bindLong(9, entity.getFromLocal() ? 1L: 0L);
 
        FileTransState fileTransState = entity.getFileTransState();
        if (fileTransState != null) {
            // Only a non-null state is converted; a null state stays NULL in the row and reads
            // back as null.
            stmt.bindLong(10, fileTransStateConverter.convertToDatabaseValue(fileTransState));
        }
 
        String fileLocalPath = entity.getFileLocalPath();
        if (fileLocalPath != null) {
            stmt.bindString(11, fileLocalPath);
        }
 
        String fileServerPath = entity.getFileServerPath();
        if (fileServerPath != null) {
            stmt.bindString(12, fileServerPath);
        }
 
        String thumbLocalPath = entity.getThumbLocalPath();
        if (thumbLocalPath != null) {
            stmt.bindString(13, thumbLocalPath);
        }
 
        String thumbServerPath = entity.getThumbServerPath();
        if (thumbServerPath != null) {
            stmt.bindString(14, thumbServerPath);
        }
 
        FileTransState thumbDownloadState = entity.getThumbDownloadState();
        if (thumbDownloadState != null) {
            stmt.bindLong(15, thumbDownloadStateConverter.convertToDatabaseValue(thumbDownloadState));
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for the platform SQLiteStatement; the two
     * must stay in step column for column, or rows written through one path would read back
     * differently.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageFile entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMessageUUID());
 
        Long conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindLong(3, conversationId);
        }
        stmt.bindLong(4, typeConverter.convertToDatabaseValue(entity.getType()));
 
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(5, fileId);
        }
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(6, fileName);
        }
        stmt.bindLong(7, entity.getFileLength());
        stmt.bindLong(8, entity.getSendTime());
        stmt.bindLong(9, entity.getFromLocal() ? 1L: 0L);
 
        FileTransState fileTransState = entity.getFileTransState();
        if (fileTransState != null) {
            stmt.bindLong(10, fileTransStateConverter.convertToDatabaseValue(fileTransState));
        }
 
        String fileLocalPath = entity.getFileLocalPath();
        if (fileLocalPath != null) {
            stmt.bindString(11, fileLocalPath);
        }
 
        String fileServerPath = entity.getFileServerPath();
        if (fileServerPath != null) {
            stmt.bindString(12, fileServerPath);
        }
 
        String thumbLocalPath = entity.getThumbLocalPath();
        if (thumbLocalPath != null) {
            stmt.bindString(13, thumbLocalPath);
        }
 
        String thumbServerPath = entity.getThumbServerPath();
        if (thumbServerPath != null) {
            stmt.bindString(14, thumbServerPath);
        }
 
        FileTransState thumbDownloadState = entity.getThumbDownloadState();
        if (thumbDownloadState != null) {
            stmt.bindLong(15, thumbDownloadStateConverter.convertToDatabaseValue(thumbDownloadState));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; a NULL id reads as null,
        // not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MessageFile readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal: with offset 15, type is read at 18 and
        // thumbDownloadState at 29. messageUUID and type are read without NULL checks because
        // their columns are NOT NULL, and fromLocal reads back true for any nonzero value.
        MessageFile entity = new MessageFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // messageUUID
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // conversationId
            typeConverter.convertToEntityProperty(cursor.getInt(offset + 3)), // type
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileName
            cursor.getLong(offset + 6), // fileLength
            cursor.getLong(offset + 7), // sendTime
            cursor.getShort(offset + 8) != 0, // fromLocal
            cursor.isNull(offset + 9) ? null : fileTransStateConverter.convertToEntityProperty(cursor.getInt(offset + 9)), // fileTransState
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // fileLocalPath
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // fileServerPath
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thumbLocalPath
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // thumbServerPath
            cursor.isNull(offset + 14) ? null : thumbDownloadStateConverter.convertToEntityProperty(cursor.getInt(offset + 14)) // thumbDownloadState
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessageFile entity, int offset) {
        // Refills an existing object in place, setting every field including id from the row with
        // the same NULL rules as the constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageUUID(cursor.getString(offset + 1));
        entity.setConversationId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setType(typeConverter.convertToEntityProperty(cursor.getInt(offset + 3)));
        entity.setFileId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileLength(cursor.getLong(offset + 6));
        entity.setSendTime(cursor.getLong(offset + 7));
        entity.setFromLocal(cursor.getShort(offset + 8) != 0);
        entity.setFileTransState(cursor.isNull(offset + 9) ? null : fileTransStateConverter.convertToEntityProperty(cursor.getInt(offset + 9)));
        entity.setFileLocalPath(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setFileServerPath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThumbLocalPath(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setThumbServerPath(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setThumbDownloadState(cursor.isNull(offset + 14) ? null : thumbDownloadStateConverter.convertToEntityProperty(cursor.getInt(offset + 14)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MessageFile entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the row id equals the key, so writing it back gives an
        // entity inserted with a null id its assigned key; if SQLite assigns row id 42, getId then
        // returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MessageFile entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(MessageFile entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert after an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
