/*
 * Maps PushVideoInfo objects to rows of the SQLite table TBL_PUSHVIDEOINFO and back, through the
 * greenDAO base class, which calls the bind and read methods here whenever it inserts, updates or
 * loads an entity. Column position is the shared contract. Properties gives each column a
 * zero-based ordinal, createTable lays the columns out in that order, both bindValues overloads
 * bind at ordinal plus one, and both readEntity methods read cursor column offset plus ordinal.
 * Adding, removing or reordering a field means changing all of these together, or values land in
 * the wrong columns. SQLite assigns the long primary key on insert, and the key is then copied
 * back into the entity.
 */
package velvirio.sc_video.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.sc_video.model.PushVideoInfo;

/** 
 * <b>功能描述：</b> DAO for table "TBL_PUSHVIDEOINFO". 
 */ 
public class PushVideoInfoDao extends AbstractDao<PushVideoInfo, Long> {

    /**
     * createTable and dropTable spell this name out in their own SQL strings instead of using the
     * constant, and so does the index statement, so a rename has to change those strings too.
     */
    public static final String TABLENAME = "TBL_PUSHVIDEOINFO";

    /**
     * Properties of entity PushVideoInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Only this property sets the flag, and its column _id is the INTEGER PRIMARY KEY
         * whose value becomes the entity key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sender = new Property(1, int.class, "sender", false, "sender");
        public final static Property ReceiverType = new Property(2, int.class, "receiverType", false, "receiverType");
        public final static Property Readed = new Property(3, int.class, "readed", false, "readed");
        /**
         * Declared as Date but stored as an INTEGER of epoch milliseconds. bindValues writes
         * getTime() and readEntity wraps the long in a new Date, so a Date 1000 ms after the epoch
         * is stored as 1000 and read back as the same instant.
         */
        public final static Property SendTime = new Property(4, java.util.Date.class, "sendTime", false, "sendTime");
        public final static Property Title = new Property(5, String.class, "title", false, "title");
        /**
         * Unlike sendTime, this end time is kept as plain text, so the string is stored and
         * returned unchanged with no date conversion.
         */
        public final static Property Endtime = new Property(6, String.class, "endtime", false, "endtime");

        /**
         * Ordinals continue without gaps up to 36, giving 37 columns in createTable. Each
         * primitive property maps to an INTEGER NOT NULL column, and each String property maps to
         * a nullable TEXT column.
         */
        public final static Property Port = new Property(7, int.class, "port", false, "port");
        public final static Property Registerway = new Property(8, int.class, "registerway", false, "registerway");
        public final static Property Model = new Property(9, String.class, "model", false, "model");
        public final static Property Dev_id = new Property(10, String.class, "dev_id", false, "dev_id");
        public final static Property Parental = new Property(11, int.class, "parental", false, "parental");
        public final static Property Block = new Property(12, String.class, "block", false, "block");
        public final static Property Parentid = new Property(13, String.class, "parentid", false, "parentid");
        public final static Property Ipaddress = new Property(14, String.class, "ipaddress", false, "ipaddress");
        public final static Property Password = new Property(15, String.class, "password", false, "password");
        public final static Property City = new Property(16, String.class, "city", false, "city");
        public final static Property Name = new Property(17, String.class, "name", false, "name");

        public final static Property Province = new Property(18, String.class, "province", false, "province");
        public final static Property Longitude = new Property(19, String.class, "longitude", false, "longitude");
        public final static Property District = new Property(20, String.class, "district", false, "district");
        public final static Property Civilcode = new Property(21, String.class, "civilcode", false, "civilcode");
        public final static Property Certifiable = new Property(22, int.class, "certifiable", false, "certifiable");
        public final static Property Status = new Property(23, int.class, "status", false, "status");
        public final static Property Secrecy = new Property(24, int.class, "secrecy", false, "secrecy");
        public final static Property Errcode = new Property(25, int.class, "errcode", false, "errcode");
        public final static Property Address = new Property(26, String.class, "address", false, "address");
        public final static Property Manufacturer = new Property(27, String.class, "manufacturer", false, "manufacturer");
        public final static Property Owner = new Property(28, String.class, "owner", false, "owner");
        public final static Property Certnum = new Property(29, String.class, "certnum", false, "certnum");
        public final static Property Dev_short_num = new Property(30, String.class, "dev_short_num", false, "dev_short_num");
        public final static Property Latitude = new Property(31, String.class, "latitude", false, "latitude");
        public final static Property Safetyway = new Property(32, int.class, "safetyway", false, "safetyway");
        /**
         * This is the only long-typed field besides the key. It is bound with bindLong and read
         * with getLong, so values beyond the int range survive. Its column is NOT NULL.
         */
        public final static Property Looktime = new Property(33, long.class, "looktime", false, "looktime");
        /**
         * The last three properties use column names that differ from their field names (is_push,
         * sender_name, is_look). Raw SQL must use the column name, while conditions built from
         * these constants pick it up automatically.
         */
        public final static Property IsPush = new Property(34, int.class, "isPush", false, "is_push");
        public final static Property SenderName = new Property(35, String.class, "senderName", false, "sender_name");
        /**
         * The boolean is stored as INTEGER 1 or 0. On reading, any nonzero value counts as true,
         * so a row holding 2 also reads back as true.
         */
        public final static Property IsLook = new Property(36, boolean.class, "isLook", false, "is_look");
    };


    /**
     * Passes only the configuration to AbstractDao, so no DaoSession is recorded, unlike the
     * two-argument form.
     */
    public PushVideoInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the one-argument form, but also hands the DaoSession to the base class.
     */
    public PushVideoInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the prefix goes into both the CREATE TABLE and the CREATE UNIQUE
        // INDEX, so a repeated call on an existing database succeeds without changes. With false,
        // a second call fails because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must follow the Properties ordinals. The unique descending index
        // on sendTime created next means two rows with the same non-null send time, to the
        // millisecond, cannot both be stored, and a plain insert of the second fails with a
        // constraint error. SQLite treats NULLs as distinct in unique indexes, so rows without a
        // send time are unconstrained.
        db.execSQL("CREATE TABLE " + constraint + "\"TBL_PUSHVIDEOINFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"sender\" INTEGER NOT NULL ," + // 1: sender
                "\"receiverType\" INTEGER NOT NULL ," + // 2: receiverType
                "\"readed\" INTEGER NOT NULL ," + // 3: readed
                "\"sendTime\" INTEGER," + // 4: sendTime 发送时间
                "\"title\" TEXT," + // 5: title
                "\"endtime\" TEXT," + // 6: endtime 截止时间

                "\"port\" INTEGER NOT NULL ," + // 7: port
                "\"registerway\" INTEGER NOT NULL ," + // 8: registerway
                "\"model\" TEXT," + // 9: model
                "\"dev_id\" TEXT," + // 10: dev_id
                "\"parental\" INTEGER NOT NULL ," + // 11: parental
                "\"block\" TEXT," + // 12: block
                "\"parentid\" TEXT," + // 13: parentid
                "\"ipaddress\" TEXT," + // 14: ipaddress
                "\"password\" TEXT," + // 15: password
                "\"city\" TEXT," + // 16: city
                "\"name\" TEXT," + // 17: name

                "\"province\" TEXT," + // 18: province
                "\"longitude\" TEXT," + // 19: longitude
                "\"district\" TEXT," + // 20: district
                "\"civilcode\" TEXT," + // 21: civilcode
                "\"certifiable\" INTEGER NOT NULL ," + // 22: certifiable
                "\"status\" INTEGER NOT NULL ," + // 23: status
                "\"secrecy\" INTEGER NOT NULL ," + // 24: secrecy
                "\"errcode\" INTEGER NOT NULL ," + // 25: errcode
                "\"address\" TEXT," + // 26: address
                "\"manufacturer\" TEXT," + // 27: manufacturer
                "\"owner\" TEXT," + // 28: owner
                "\"certnum\" TEXT," + // 29: certnum
                "\"dev_short_num\" TEXT," + // 30: dev_short_num
                "\"latitude\" TEXT," + // 31: latitude
                "\"safetyway\" INTEGER NOT NULL ," + // 32: safetyway
                "\"looktime\" INTEGER NOT NULL ," + // 33: looktime
                "\"is_push\" INTEGER NOT NULL ," + // 34: isPush
                "\"sender_name\" TEXT," + // 35: senderName
                "\"is_look\" INTEGER NOT NULL );"); // 36: isLook
        // 创建索引
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_TBL_PUSHVIDEOINFO_sendTime_DESC ON TBL_PUSHVIDEOINFO" +
                " (\"sendTime\" DESC);");

    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the table's sendTime index along with the table. With ifExists false,
        // dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TBL_PUSHVIDEOINFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PushVideoInfo entity) {
        // greenDAO reuses this statement from entity to entity, and each null field below is
        // skipped rather than bound. Clearing first is what makes a skipped field reach the
        // database as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        // When id is null, parameter 1 stays NULL and SQLite picks the next rowid for the INTEGER
        // PRIMARY KEY. updateKeyAfterInsert then writes that number back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind positions are one-based, so each index is the Properties ordinal plus one: sender
        // has ordinal 1 and binds at 2, and isLook has ordinal 36 and binds at 37.
        stmt.bindLong(2, entity.getSender());
        stmt.bindLong(3, entity.getReceiverType());
        stmt.bindLong(4, entity.getReaded());
 
        // A null Date leaves the column NULL, which the unique index allows any number of times.
        // Otherwise the epoch milliseconds are stored.
        java.util.Date sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindLong(5, sendTime.getTime());
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        String endtime = entity.getEndtime();
        if (endtime != null) {
            stmt.bindString(7, endtime);
        }
        // Primitive getters cannot return null, so they are bound unconditionally, which keeps the
        // NOT NULL columns filled.
        stmt.bindLong(8, entity.getPort());//port
        stmt.bindLong(9, entity.getRegisterway());//registerway

        String model = entity.getModel();//model
        if (model != null) {
            stmt.bindString(10, model);
        }

        String dev_id = entity.getDev_id();//dev_id
        if (dev_id != null) {
            stmt.bindString(11, dev_id);
        }
        stmt.bindLong(12, entity.getParental());//parental

        String block = entity.getBlock();//block
        if (block != null) {
            stmt.bindString(13, block);
        }

        String parentid = entity.getParentid();//parentid
        if (parentid != null) {
            stmt.bindString(14, parentid);
        }

        String ipaddress = entity.getIpaddress();//ipaddress
        if (ipaddress != null) {
            stmt.bindString(15, ipaddress);
        }

        String password = entity.getPassword();//password
        if (password != null) {
            stmt.bindString(16, password);
        }

        String city = entity.getCity();//city
        if (city != null) {
            stmt.bindString(17, city);
        }

        String name = entity.getName();//name
        if (name != null) {
            stmt.bindString(18, name);
        }

        String province = entity.getProvince();//province
        if (province != null) {
            stmt.bindString(19, province);
        }

        String longitude = entity.getLongitude();//longitude
        if (longitude != null) {
            stmt.bindString(20, longitude);
        }

        String district = entity.getDistrict();//district
        if (district != null) {
            stmt.bindString(21, district);
        }

        String civilcode = entity.getCivilcode();//civilcode
        if (civilcode != null) {
            stmt.bindString(22, civilcode);
        }
        stmt.bindLong(23, entity.getCertifiable());//certifiable
        stmt.bindLong(24, entity.getStatus());//status

        stmt.bindLong(25, entity.getSecrecy());//secrecy
        stmt.bindLong(26, entity.getErrcode());//errcode
        String address = entity.getAddress();//address
        if (address != null) {
            stmt.bindString(27, address);
        }

        String manufacturer = entity.getManufacturer();//manufacturer
        if (manufacturer != null) {
            stmt.bindString(28, manufacturer);
        }

        String owner = entity.getOwner();//owner
        if (owner != null) {
            stmt.bindString(29, owner);
        }

        String certnum = entity.getCertnum();//certnum
        if (certnum != null) {
            stmt.bindString(30, certnum);
        }

        String dev_short_num = entity.getDev_short_num();//dev_short_num
        if (dev_short_num != null) {
            stmt.bindString(31, dev_short_num);
        }

        String latitude = entity.getLatitude();//latitude
        if (latitude != null) {
            stmt.bindString(32, latitude);
        }
        stmt.bindLong(33, entity.getSafetyway());//safetyway
        stmt.bindLong(34, entity.getLooktime());//looktime
        // isPush has ordinal 34, so it binds at 35 into the is_push column.
        stmt.bindLong(35, entity.getIsPush());
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(36, senderName);
        }
        // SQLite has no boolean type, so true becomes 1 and false becomes 0; readEntity reverses
        // this with a nonzero test.
        stmt.bindLong(37, entity.getIsLook() ? 1L: 0L);
    }

    /**
     * Holds the same bindings as the DatabaseStatement overload, applied to Android's
     * SQLiteStatement directly. Any change to one overload must be copied into the other, or rows
     * written through the two paths will differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PushVideoInfo entity) {
        // As in the other overload, clearing stops a skipped null field from keeping the previous
        // entity's value in the reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSender());
        stmt.bindLong(3, entity.getReceiverType());
        stmt.bindLong(4, entity.getReaded());
 
        java.util.Date sendTime = entity.getSendTime();
        if (sendTime != null) {
            stmt.bindLong(5, sendTime.getTime());
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        String endtime = entity.getEndtime();
        if (endtime != null) {
            stmt.bindString(7, endtime);
        }
        stmt.bindLong(8, entity.getPort());//port
        stmt.bindLong(9, entity.getRegisterway());//registerway
        String model = entity.getModel();//model
        if (model != null) {
            stmt.bindString(10, model);
        }
        String dev_id = entity.getDev_id();//dev_id
        if (dev_id != null) {
            stmt.bindString(11, dev_id);
        }
        stmt.bindLong(12, entity.getParental());//parental
        String block = entity.getBlock();//block
        if (block != null) {
            stmt.bindString(13, block);
        }
        String parentid = entity.getParentid();//parentid
        if (parentid != null) {
            stmt.bindString(14, parentid);
        }
        String ipaddress = entity.getIpaddress();//ipaddress
        if (ipaddress != null) {
            stmt.bindString(15, ipaddress);
        }
        String password = entity.getPassword();//password
        if (password != null) {
            stmt.bindString(16, password);
        }
        String city = entity.getCity();//city
        if (city != null) {
            stmt.bindString(17, city);
        }
        String name = entity.getName();//name
        if (name != null) {
            stmt.bindString(18, name);
        }
        String province = entity.getProvince();//province
        if (province != null) {
            stmt.bindString(19, province);
        }
        String longitude = entity.getLongitude();//longitude
        if (longitude != null) {
            stmt.bindString(20, longitude);
        }
        String district = entity.getDistrict();//district
        if (district != null) {
            stmt.bindString(21, district);
        }
        String civilcode = entity.getCivilcode();//civilcode
        if (civilcode != null) {
            stmt.bindString(22, civilcode);
        }
        stmt.bindLong(23, entity.getCertifiable());//certifiable
        stmt.bindLong(24, entity.getStatus());//status
        stmt.bindLong(25, entity.getSecrecy());//secrecy
        stmt.bindLong(26, entity.getErrcode());//errcode
        String address = entity.getAddress();//address
        if (address != null) {
            stmt.bindString(27, address);
        }
        String manufacturer = entity.getManufacturer();//manufacturer
        if (manufacturer != null) {
            stmt.bindString(28, manufacturer);
        }
        String owner = entity.getOwner();//owner
        if (owner != null) {
            stmt.bindString(29, owner);
        }
        String certnum = entity.getCertnum();//certnum
        if (certnum != null) {
            stmt.bindString(30, certnum);
        }
        String dev_short_num = entity.getDev_short_num();//dev_short_num
        if (dev_short_num != null) {
            stmt.bindString(31, dev_short_num);
        }
        String latitude = entity.getLatitude();//latitude
        if (latitude != null) {
            stmt.bindString(32, latitude);
        }
        stmt.bindLong(33, entity.getSafetyway());//safetyway
        stmt.bindLong(34, entity.getLooktime());//looktime
        stmt.bindLong(35, entity.getIsPush());
        String senderName = entity.getSenderName();
        if (senderName != null) {
            stmt.bindString(36, senderName);
        }
        stmt.bindLong(37, entity.getIsLook() ? 1L: 0L);
    }

    /**
     * Reads only the primary key at the given offset. A NULL _id returns null, so a missing key is
     * not mistaken for 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public PushVideoInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity by passing every column to the constructor in ordinal order. The
        // offset lets rows whose entity columns do not start at cursor column 0 be read too; with
        // offset 5, sender comes from cursor column 6. Nullable columns go through isNull, so TEXT
        // and Date fields come back as null, while NOT NULL integer columns are read directly.
        PushVideoInfo entity = new PushVideoInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // sender
            cursor.getInt(offset + 2), // receiverType
            cursor.getInt(offset + 3), // readed
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // sendTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // title
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.getInt(offset + 7), // port
            cursor.getInt(offset + 8), // registerway
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // model
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // dev_id
            cursor.getInt(offset + 11), // parental
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // block
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // parentid
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // ipaddress
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // password
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // city
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // name
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // province
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // longitude
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // district
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // civilcode
            cursor.getInt(offset + 22), // certifiable
            cursor.getInt(offset + 23), // status
            cursor.getInt(offset + 24), // secrecy
            cursor.getInt(offset + 25), // errcode
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // address
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // manufacturer
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // owner
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // certnum
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // dev_short_num
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // latitude
            cursor.getInt(offset + 32), // safetyway
            cursor.getLong(offset + 33), // looktime
            cursor.getInt(offset + 34),
            cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35),
            cursor.getShort(offset + 36) != 0

        );
        // Returns a new object on every call; no existing instance is looked up here.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PushVideoInfo entity, int offset) {
        // Refills an existing entity in place, setting all 37 fields from the row at the same
        // offsets as the constructor-based reader. Fields are overwritten even when a column is
        // NULL, so no old values remain.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSender(cursor.getInt(offset + 1));
        entity.setReceiverType(cursor.getInt(offset + 2));
        entity.setReaded(cursor.getInt(offset + 3));
        // isNull is checked first because a cursor's getLong on a NULL column gives 0, which would
        // turn a missing send time into the epoch instead of null.
        entity.setSendTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEndtime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPort(cursor.getInt(offset + 7));//port
        entity.setRegisterway(cursor.getInt(offset + 8));//registerway
        entity.setModel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));//model
        entity.setDev_id(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));//dev_id
        entity.setParental(cursor.getInt(offset + 11));//parental
        entity.setBlock(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));//block
        entity.setParentid(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));//parentid
        entity.setIpaddress(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));//ipaddress
        entity.setPassword(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));//password
        entity.setCity(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));//city
        entity.setName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));//name
        entity.setProvince(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));//province
        entity.setLongitude(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));//longitude
        entity.setDistrict(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));//district
        entity.setCivilcode(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));//civilcode
        entity.setCertifiable(cursor.getInt(offset + 22));//certifiable
        entity.setStatus(cursor.getInt(offset + 23));//status
        entity.setSecrecy(cursor.getInt(offset + 24));//secrecy
        entity.setErrcode(cursor.getInt(offset + 25));//errcode
        entity.setAddress(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));//address
        entity.setManufacturer(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));//manufacturer
        entity.setOwner(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));//owner
        entity.setCertnum(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));//certnum
        entity.setDev_short_num(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));//dev_short_num
        entity.setLatitude(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));//latitude
        entity.setSafetyway(cursor.getInt(offset + 32));//safetyway
        entity.setLooktime(cursor.getLong(offset + 33));//looktime
        entity.setIsPush(cursor.getInt(offset + 34));
        entity.setSenderName(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        // Reverses the 1/0 encoding written by bindValues.
        entity.setIsLook(cursor.getShort(offset + 36) != 0);

    }

    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(PushVideoInfo entity, long rowId) {
        // The base class calls this after an insert, passing the rowid SQLite returned. Storing it
        // in the entity makes later updates or deletes of the same object target this row, and the
        // same number is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PushVideoInfo entity) {
        // A null entity gives a null key rather than an exception, and an entity whose id is null
        // also gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(PushVideoInfo entity) {
        // Unlike getKey, this calls a method on the entity directly, so a null argument throws
        // NullPointerException. A non-null id counts as a key even if no row with that id exists
        // yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
