/*
 * Maps VideoLayerInfo objects to rows of the VIDEO_LAYER_INFO table for greenDAO's AbstractDao.
 * createTable and dropTable manage the table, bindValues writes the twelve fields into a
 * statement, and readEntity builds or refreshes an entity from a cursor row. Unlike
 * PushVideoRecord and VideoRecordBean, the key nodeId is a primitive long in the first column.
 * Every insert therefore carries a caller-chosen key, and the key cannot show whether an entity is
 * new or stored.
 */
package velvirio.sc_video.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.VideoLayerInfo;

/** 
 * DAO for table "VIDEO_LAYER_INFO".
 */
public class VideoLayerInfoDao extends AbstractDao<VideoLayerInfo, Long> {

    public static final String TABLENAME = "VIDEO_LAYER_INFO";

    /**
     * Properties of entity VideoLayerInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key, mapped to _id. As a primitive it can never be null, so a value of 0 is
         * a real key and is stored like any other.
         */
        public final static Property NodeId = new Property(0, long.class, "nodeId", true, "_id");
        public final static Property Dev_id = new Property(1, String.class, "dev_id", false, "DEV_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Province = new Property(3, String.class, "province", false, "PROVINCE");
        /**
         * Parental and Parentid are stored as plain numbers, and createTable declares no link from
         * parentid to another row's nodeId.
         */
        public final static Property Parental = new Property(4, int.class, "parental", false, "PARENTAL");
        public final static Property Parentid = new Property(5, long.class, "parentid", false, "PARENTID");
        public final static Property Dev_short_num = new Property(6, String.class, "dev_short_num", false, "DEV_SHORT_NUM");
        public final static Property District = new Property(7, String.class, "district", false, "DISTRICT");
        public final static Property City = new Property(8, String.class, "city", false, "CITY");
        public final static Property Address = new Property(9, String.class, "address", false, "ADDRESS");
        /**
         * IsSelected and IsPushed are flags stored as 1 or 0 in NOT NULL columns.
         */
        public final static Property IsSelected = new Property(10, boolean.class, "isSelected", false, "IS_SELECTED");
        public final static Property IsPushed = new Property(11, boolean.class, "isPushed", false, "IS_PUSHED");
    }


    public VideoLayerInfoDao(DaoConfig config) {
        super(config);
    }
    
    public VideoLayerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY NOT NULL, so it aliases the rowid and must be supplied. Every
        // string column allows NULL, and every primitive column is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_LAYER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: nodeId
                "\"DEV_ID\" TEXT," + // 1: dev_id
                "\"NAME\" TEXT," + // 2: name
                "\"PROVINCE\" TEXT," + // 3: province
                "\"PARENTAL\" INTEGER NOT NULL ," + // 4: parental
                "\"PARENTID\" INTEGER NOT NULL ," + // 5: parentid
                "\"DEV_SHORT_NUM\" TEXT," + // 6: dev_short_num
                "\"DISTRICT\" TEXT," + // 7: district
                "\"CITY\" TEXT," + // 8: city
                "\"ADDRESS\" TEXT," + // 9: address
                "\"IS_SELECTED\" INTEGER NOT NULL ," + // 10: isSelected
                "\"IS_PUSHED\" INTEGER NOT NULL );"); // 11: isPushed
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_LAYER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoLayerInfo entity) {
        stmt.clearBindings();
        // nodeId is always bound at index 1. Inserting two entities with the same nodeId therefore
        // fails on the primary key unless the insert replaces the row.
        stmt.bindLong(1, entity.getNodeId());
 
        // A string left null keeps its slot unbound after clearBindings, so its column becomes
        // NULL.
        String dev_id = entity.getDev_id();
        if (dev_id != null) {
            stmt.bindString(2, dev_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(4, province);
        }
        // Primitive fields are bound unconditionally, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getParental());
        stmt.bindLong(6, entity.getParentid());
 
        String dev_short_num = entity.getDev_short_num();
        if (dev_short_num != null) {
            stmt.bindString(7, dev_short_num);
        }
 
        String district = entity.getDistrict();
        if (district != null) {
            stmt.bindString(8, district);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(9, city);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }
        // Flags are written as 1L or 0L. readEntity reads them back with getShort(...) != 0, so
        // only 0 counts as false.
        stmt.bindLong(11, entity.getIsSelected() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsPushed() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoLayerInfo entity) {
        // Mirrors the DatabaseStatement variant, and the two must use identical index assignments.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getNodeId());
 
        String dev_id = entity.getDev_id();
        if (dev_id != null) {
            stmt.bindString(2, dev_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String province = entity.getProvince();
        if (province != null) {
            stmt.bindString(4, province);
        }
        stmt.bindLong(5, entity.getParental());
        stmt.bindLong(6, entity.getParentid());
 
        String dev_short_num = entity.getDev_short_num();
        if (dev_short_num != null) {
            stmt.bindString(7, dev_short_num);
        }
 
        String district = entity.getDistrict();
        if (district != null) {
            stmt.bindString(8, district);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(9, city);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(10, address);
        }
        stmt.bindLong(11, entity.getIsSelected() ? 1L: 0L);
        stmt.bindLong(12, entity.getIsPushed() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // There is no isNull check because the key column is NOT NULL, so the result is never
        // null. With offset 0, the key comes from cursor column 0.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public VideoLayerInfo readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal. For example, with offset 2 the name is read
        // from column 4 and isPushed from column 13.
        VideoLayerInfo entity = new VideoLayerInfo( //
            cursor.getLong(offset + 0), // nodeId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // dev_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // province
            cursor.getInt(offset + 4), // parental
            cursor.getLong(offset + 5), // parentid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // dev_short_num
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // district
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // city
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // address
            cursor.getShort(offset + 10) != 0, // isSelected
            cursor.getShort(offset + 11) != 0 // isPushed
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoLayerInfo entity, int offset) {
        // Refreshes all twelve fields of the given object in place, including its key.
        entity.setNodeId(cursor.getLong(offset + 0));
        entity.setDev_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProvince(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParental(cursor.getInt(offset + 4));
        entity.setParentid(cursor.getLong(offset + 5));
        entity.setDev_short_num(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDistrict(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCity(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAddress(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsSelected(cursor.getShort(offset + 10) != 0);
        entity.setIsPushed(cursor.getShort(offset + 11) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(VideoLayerInfo entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the rowid equals the bound nodeId, so this normally
        // writes back the same value; a nodeId of 42 yields rowId 42.
        entity.setNodeId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoLayerInfo entity) {
        if(entity != null) {
            // Autoboxes the primitive key, so a non-null entity never yields a null key.
            return entity.getNodeId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoLayerInfo entity) {
        // Throws on every call, whatever the entity, because a primitive key cannot show whether
        // the entity was stored.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
