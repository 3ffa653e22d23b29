/*
 * Maps PushVideoRecord objects to rows of the PUSH_VIDEO_RECORD table and back for greenDAO's
 * AbstractDao. createTable and dropTable manage the table. The two bindValues variants write an
 * entity's thirteen fields into a prepared insert or update statement, and the readEntity pair
 * rebuild or refresh an entity from a cursor row. The primary key is the nullable id at column
 * position 1, not 0, so readKey, updateKeyAfterInsert, getKey and hasKey all work on that field
 * while videoInfoId sits first. Dates are stored as epoch milliseconds and the boolean as 0 or 1.
 */
package velvirio.sc_video.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.PushVideoRecord;

/** 
 * DAO for table "PUSH_VIDEO_RECORD".
 */
public class PushVideoRecordDao extends AbstractDao<PushVideoRecord, Long> {

    public static final String TABLENAME = "PUSH_VIDEO_RECORD";

    /**
     * Properties of entity PushVideoRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals here match the column positions in createTable and the cursor offsets in
         * readEntity. Statement bind indexes are these ordinals plus one, so Time, with ordinal 2,
         * binds at index 3.
         */
        public final static Property VideoInfoId = new Property(0, long.class, "videoInfoId", false, "VIDEO_INFO_ID");
        /**
         * The only property marked as primary key. It maps to _id, so the column aliases SQLite's
         * rowid.
         */
        public final static Property Id = new Property(1, Long.class, "id", true, "_id");
        public final static Property Time = new Property(2, java.util.Date.class, "time", false, "TIME");
        public final static Property Sender = new Property(3, int.class, "sender", false, "SENDER");
        public final static Property SenderName = new Property(4, String.class, "senderName", false, "SENDER_NAME");
        public final static Property Type = new Property(5, int.class, "type", false, "TYPE");
        public final static Property Readed = new Property(6, boolean.class, "readed", false, "READED");
        public final static Property SendTime = new Property(7, java.util.Date.class, "sendTime", false, "SEND_TIME");
        public final static Property Receivers = new Property(8, String.class, "receivers", false, "RECEIVERS");
        public final static Property Dev_id = new Property(9, String.class, "dev_id", false, "DEV_ID");
        public final static Property Dev_short_num = new Property(10, String.class, "dev_short_num", false, "DEV_SHORT_NUM");
        public final static Property Name = new Property(11, String.class, "name", false, "NAME");
        public final static Property Address = new Property(12, String.class, "address", false, "ADDRESS");
    }


    public PushVideoRecordDao(DaoConfig config) {
        super(config);
    }
    
    public PushVideoRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When true, calling this on a database that already has the table does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns for primitive fields are NOT NULL, while object-typed fields such as dates and
        // strings allow NULL. _id has no NOT NULL, so inserting with a null id lets SQLite assign
        // the next rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"PUSH_VIDEO_RECORD\" (" + //
                "\"VIDEO_INFO_ID\" INTEGER NOT NULL ," + // 0: videoInfoId
                "\"_id\" INTEGER PRIMARY KEY ," + // 1: id
                "\"TIME\" INTEGER," + // 2: time
                "\"SENDER\" INTEGER NOT NULL ," + // 3: sender
                "\"SENDER_NAME\" TEXT," + // 4: senderName
                "\"TYPE\" INTEGER NOT NULL ," + // 5: type
                "\"READED\" INTEGER NOT NULL ," + // 6: readed
                "\"SEND_TIME\" INTEGER," + // 7: sendTime
                "\"RECEIVERS\" TEXT," + // 8: receivers
                "\"DEV_ID\" TEXT," + // 9: dev_id
                "\"DEV_SHORT_NUM\" TEXT," + // 10: dev_short_num
                "\"NAME\" TEXT," + // 11: name
                "\"ADDRESS\" TEXT);"); // 12: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUSH_VIDEO_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PushVideoRecord entity) {
        // Clearing first matters because the statement is reused. A field that is null now but was
        // set last time would otherwise keep the old value instead of being written as NULL.
        stmt.clearBindings();
        // videoInfoId is a primitive long, so it is always bound, matching its NOT NULL column.
        stmt.bindLong(1, entity.getVideoInfoId());
 
        // When id is null, index 2 stays NULL and SQLite picks the key on insert;
        // updateKeyAfterInsert then copies that rowid back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            // Stored as milliseconds since the epoch. For example, a Date 1500 ms after the epoch
            // becomes the integer 1500, and readEntity turns it back into new Date(1500).
            stmt.bindLong(3, time.getTime());
        }
        stmt.bindLong(4, entity.getSender());
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(5, senderName);
        }
        stmt.bindLong(6, entity.getType());
        // The boolean is stored as 1 or 0, and readEntity treats any non-zero value as true.
        stmt.bindLong(7, entity.getReaded() ? 1L: 0L);
 
        java.util.Date sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindLong(8, sendTime.getTime());
        }
 
        String receivers = entity.getReceivers();
        if (receivers != null) {
            stmt.bindString(9, receivers);
        }
 
        String dev_id = entity.getDev_id();
        if (dev_id != null) {
            stmt.bindString(10, dev_id);
        }
 
        String dev_short_num = entity.getDev_short_num();
        if (dev_short_num != null) {
            stmt.bindString(11, dev_short_num);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(13, address);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PushVideoRecord entity) {
        // Same bindings as the DatabaseStatement variant above. The index order must stay in step
        // with that variant and with the column order in createTable.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getVideoInfoId());
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(2, id);
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(3, time.getTime());
        }
        stmt.bindLong(4, entity.getSender());
 
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(5, senderName);
        }
        stmt.bindLong(6, entity.getType());
        stmt.bindLong(7, entity.getReaded() ? 1L: 0L);
 
        java.util.Date sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindLong(8, sendTime.getTime());
        }
 
        String receivers = entity.getReceivers();
        if (receivers != null) {
            stmt.bindString(9, receivers);
        }
 
        String dev_id = entity.getDev_id();
        if (dev_id != null) {
            stmt.bindString(10, dev_id);
        }
 
        String dev_short_num = entity.getDev_short_num();
        if (dev_short_num != null) {
            stmt.bindString(11, dev_short_num);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(12, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(13, address);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key lives at offset + 1 because videoInfoId comes first. With offset 0, a row's _id
        // is read from cursor column 1.
        return cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
    }    

    @Override
    public PushVideoRecord readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its property ordinal, so a caller whose query puts
        // these columns after others passes the count of earlier columns as offset. Nullable
        // columns are checked with isNull first, so a NULL column becomes a null field.
        PushVideoRecord entity = new PushVideoRecord( //
            cursor.getLong(offset + 0), // videoInfoId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // time
            cursor.getInt(offset + 3), // sender
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // senderName
            cursor.getInt(offset + 5), // type
            cursor.getShort(offset + 6) != 0, // readed
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // sendTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // receivers
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // dev_id
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // dev_short_num
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // name
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // address
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PushVideoRecord entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same column layout and
        // null handling as the constructor-based readEntity.
        entity.setVideoInfoId(cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setSender(cursor.getInt(offset + 3));
        entity.setSenderName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.getInt(offset + 5));
        entity.setReaded(cursor.getShort(offset + 6) != 0);
        entity.setSendTime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setReceivers(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDev_id(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDev_short_num(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAddress(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PushVideoRecord entity, long rowId) {
        // The rowid SQLite returns is written into the entity so that later update and delete
        // calls can find the row. An entity inserted with id 7 also gets rowid 7.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PushVideoRecord entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PushVideoRecord entity) {
        // True once id is set, either by the caller or by updateKeyAfterInsert. A null entity
        // makes this throw, since getId is called on it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
