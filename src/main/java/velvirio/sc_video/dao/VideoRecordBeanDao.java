/*
 * Maps VideoRecordBean objects to rows of the VIDEO_RECORD_BEAN table for greenDAO's AbstractDao.
 * All five fields are nullable, and the Long id in the first column is the rowid key. Besides
 * binding and reading rows, it keeps the session it was built with and hands that session to every
 * entity it attaches, so loaded or inserted beans hold a reference back to that DaoSession.
 * createTable and dropTable are called from DaoMaster's table helpers.
 */
package velvirio.sc_video.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.VideoRecordBean;

/** 
 * DAO for table "VIDEO_RECORD_BEAN".
 */
public class VideoRecordBeanDao extends AbstractDao<VideoRecordBean, Long> {

    public static final String TABLENAME = "VIDEO_RECORD_BEAN";

    /**
     * Properties of entity VideoRecordBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Nullable key at ordinal 0; it stays null until insert fills it from the rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VideoId = new Property(1, Long.class, "videoId", false, "VIDEO_ID");
        /**
         * StartTime and StopTime are kept as epoch milliseconds in nullable INTEGER columns.
         */
        public final static Property StartTime = new Property(2, java.util.Date.class, "startTime", false, "START_TIME");
        public final static Property StopTime = new Property(3, java.util.Date.class, "stopTime", false, "STOP_TIME");
        public final static Property DevTel = new Property(4, String.class, "devTel", false, "DEV_TEL");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;


    public VideoRecordBeanDao(DaoConfig config) {
        super(config);
    }
    
    public VideoRecordBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, so a row may hold only a key. _id, as INTEGER PRIMARY KEY,
        // becomes the rowid when left NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_RECORD_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"VIDEO_ID\" INTEGER," + // 1: videoId
                "\"START_TIME\" INTEGER," + // 2: startTime
                "\"STOP_TIME\" INTEGER," + // 3: stopTime
                "\"DEV_TEL\" TEXT);"); // 4: devTel
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_RECORD_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoRecordBean entity) {
        // Every field here is optional, so without this clear a reused statement could keep values
        // from the previous entity.
        stmt.clearBindings();
 
        // A null id leaves index 1 NULL, so SQLite assigns the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindLong(2, videoId);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // Only the millisecond value is stored. A Date 61000 ms after the epoch is written as
            // 61000, and readEntity rebuilds it with new Date(61000).
            stmt.bindLong(3, startTime.getTime());
        }
 
        java.util.Date stopTime = entity.getStopTime();
        if (stopTime != null) {
            stmt.bindLong(4, stopTime.getTime());
        }
 
        String devTel = entity.getDevTel();
        if (devTel != null) {
            stmt.bindString(5, devTel);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoRecordBean entity) {
        // Same index layout as the DatabaseStatement variant; both must change together with
        // createTable.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindLong(2, videoId);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(3, startTime.getTime());
        }
 
        java.util.Date stopTime = entity.getStopTime();
        if (stopTime != null) {
            stmt.bindLong(4, stopTime.getTime());
        }
 
        String devTel = entity.getDevTel();
        if (devTel != null) {
            stmt.bindString(5, devTel);
        }
    }

    @Override
    protected final void attachEntity(VideoRecordBean entity) {
        // The base attach runs first, and then the session is stored in the entity. Beans that are
        // built but never loaded or inserted through this DAO do not pass through here.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column at offset 0 may be NULL, in which case the key is null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public VideoRecordBean readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus ordinal, and NULL becomes null. A row from a join
        // that places these columns after three others is therefore read with offset 3.
        VideoRecordBean entity = new VideoRecordBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // videoId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // startTime
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // stopTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // devTel
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoRecordBean entity, int offset) {
        // Updates an existing object in place; its session reference is left as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVideoId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStartTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setStopTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setDevTel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(VideoRecordBean entity, long rowId) {
        // Copies the assigned rowid into id, so hasKey returns true afterward.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoRecordBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoRecordBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
