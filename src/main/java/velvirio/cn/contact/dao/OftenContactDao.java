/*
 * greenDAO mapping for OftenContact rows in OFTEN_CONTACT, using the same ordinal-aligned layout
 * of properties, columns, bind indexes and cursor offsets as DispMemberDao. The dataType and
 * dataFromType fields are typed values that pass through converter instances held by this DAO, to
 * and from INTEGER columns. dataId and useCount are primitives with NOT NULL columns, so they are
 * always bound and read without a null check.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OftenContact.DataFromType;
import velvirio.cn.contact.model.OftenContact.DataFromTypeConverter;
import velvirio.cn.contact.model.OftenContact.DataType;
import velvirio.cn.contact.model.OftenContact.DataTypeConverter;

/**
 * DAO for table "OFTEN_CONTACT".
*/
public class OftenContactDao extends AbstractDao<OftenContact, Long> {

    public static final String TABLENAME = "OFTEN_CONTACT";

    /**
     * Properties of entity OftenContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DataType = new Property(1, Integer.class, "dataType", false, "data_type");
        /**
         * long.class and int.class mark primitive, non-nullable properties; the nullable ones use
         * wrapper classes.
         */
        public final static Property DataId = new Property(2, long.class, "dataId", false, "data_id");
        public final static Property Name = new Property(3, String.class, "name", false, "name");
        public final static Property Tel = new Property(4, String.class, "tel", false, "tel");
        public final static Property DataFromType = new Property(5, Integer.class, "dataFromType", false, "data_from_type");
        public final static Property UseCount = new Property(6, int.class, "useCount", false, "use_count");
    }

    /**
     * One converter of each kind per DAO, reused for every bind and read; the stored integers are
     * whatever those converters produce.
     */
    private final DataTypeConverter dataTypeConverter = new DataTypeConverter();
    private final DataFromTypeConverter dataFromTypeConverter = new DataFromTypeConverter();

    public OftenContactDao(DaoConfig config) {
        super(config);
    }
    
    public OftenContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing an id, even after the highest row is deleted.
        // data_id and use_count are NOT NULL, matching their primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"OFTEN_CONTACT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"data_type\" INTEGER," + // 1: dataType
                "\"data_id\" INTEGER NOT NULL ," + // 2: dataId
                "\"name\" TEXT," + // 3: name
                "\"tel\" TEXT," + // 4: tel
                "\"data_from_type\" INTEGER," + // 5: dataFromType
                "\"use_count\" INTEGER NOT NULL);"); // 6: useCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OFTEN_CONTACT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OftenContact entity) {
        // Clears the previous entity's values so an unbound nullable field below is written as
        // NULL, not left stale.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        DataType dataType = entity.getDataType();
        if (dataType != null) {
            // A null dataType leaves parameter 2 unbound, so NULL is stored; otherwise the
            // converter's integer is stored.
            stmt.bindLong(2, dataTypeConverter.convertToDatabaseValue(dataType));
        }
 
        // Bound unconditionally because getDataId returns a primitive, so this column never
        // receives NULL from here.
        stmt.bindLong(3, entity.getDataId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String tel = entity.getTel();
        if (tel != null) {
            stmt.bindString(5, tel);
        }
 
        DataFromType dataFromType = entity.getDataFromType();
        if (dataFromType != null) {
            stmt.bindLong(6, dataFromTypeConverter.convertToDatabaseValue(dataFromType));
        }
 
        // useCount is likewise always bound; its primitive value is stored as is.
        stmt.bindLong(7, entity.getUseCount());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OftenContact entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        DataType dataType = entity.getDataType();
        if (dataType != null) {
            stmt.bindLong(2, dataTypeConverter.convertToDatabaseValue(dataType));
        }
 
        stmt.bindLong(3, entity.getDataId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String tel = entity.getTel();
        if (tel != null) {
            stmt.bindString(5, tel);
        }
 
        DataFromType dataFromType = entity.getDataFromType();
        if (dataFromType != null) {
            stmt.bindLong(6, dataFromTypeConverter.convertToDatabaseValue(dataFromType));
        }
 
        stmt.bindLong(7, entity.getUseCount());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public OftenContact readEntity(Cursor cursor, int offset) {
        // Converters run only on non-NULL columns, so a NULL dataType or dataFromType comes back
        // as null; dataId and useCount are read without a check because their columns are NOT
        // NULL.
        OftenContact entity = new OftenContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : dataTypeConverter.convertToEntityProperty(cursor.getInt(offset + 1)), // dataType
            cursor.getLong(offset + 2), // dataId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // tel
            cursor.isNull(offset + 5) ? null : dataFromTypeConverter.convertToEntityProperty(cursor.getInt(offset + 5)), // dataFromType
            cursor.getInt(offset + 6) // useCount
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, OftenContact entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Calls the converter only when the column is non-NULL; otherwise it sets the field to
        // null.
        entity.setDataType(cursor.isNull(offset + 1) ? null : dataTypeConverter.convertToEntityProperty(cursor.getInt(offset + 1)));
        entity.setDataId(cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDataFromType(cursor.isNull(offset + 5) ? null : dataFromTypeConverter.convertToEntityProperty(cursor.getInt(offset + 5)));
        entity.setUseCount(cursor.getInt(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(OftenContact entity, long rowId) {
        // Because of AUTOINCREMENT, this rowId is above every id the table has issued before.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(OftenContact entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OftenContact entity) {
        // Needs a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
