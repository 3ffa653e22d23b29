/*
 * Maps ConvrAccount rows to the CONVR_ACCOUNT table, each linking one account id to one
 * conversation with an optional name, member id and phone number. A unique index on
 * (conversation_id, acc_id) allows each account at most once per conversation. A plain insert of
 * an existing pair fails on that index, while INSERT OR REPLACE removes the old row and inserts a
 * new one. Bind positions, Properties ordinals and cursor offsets follow the same six-column
 * order.
 */
package velvirio.cn.message.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.message.model.ConvrAccount;

/** 
 * DAO for table "CONVR_ACCOUNT".
*/
public class ConvrAccountDao extends AbstractDao<ConvrAccount, Long> {

    public static final String TABLENAME = "CONVR_ACCOUNT";

    /**
     * Properties of entity ConvrAccount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The id is a nullable Long. A row inserted with a null id gets its value from SQLite.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * conversationId and accId are primitive longs with NOT NULL columns, and together they
         * form the unique pair.
         */
        public final static Property ConversationId = new Property(1, long.class, "conversationId", false, "conversation_id");
        public final static Property AccId = new Property(2, long.class, "accId", false, "acc_id");
        public final static Property Name = new Property(3, String.class, "name", false, "name");
        /**
         * memId and tel are nullable, so an account can be stored without a member id or phone
         * number.
         */
        public final static Property MemId = new Property(4, Long.class, "memId", false, "mem_id");
        public final static Property Tel = new Property(5, String.class, "tel", false, "tel");
    }

    public ConvrAccountDao(DaoConfig config) {
        super(config);
    }
    
    public ConvrAccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT means SQLite never reuses the id of a deleted row. The index is created in
        // the same call, and ifNotExists applies to both the table and the index.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVR_ACCOUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"conversation_id\" INTEGER NOT NULL ," + // 1: conversationId
                "\"acc_id\" INTEGER NOT NULL ," + // 2: accId
                "\"name\" TEXT," + // 3: name
                "\"mem_id\" INTEGER," + // 4: memId
                "\"tel\" TEXT);"); // 5: tel
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CONVR_ACCOUNT_conversation_id_acc_id ON \"CONVR_ACCOUNT\"" +
                " (\"conversation_id\" ASC,\"acc_id\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVR_ACCOUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConvrAccount entity) {
        // Bindings are cleared first so a null name, memId or tel is stored as NULL instead of a
        // previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Both parts of the unique pair are bound on every call because their columns are NOT
        // NULL.
        stmt.bindLong(2, entity.getConversationId());
        stmt.bindLong(3, entity.getAccId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Long memId = entity.getMemId();
        if (memId != null) {
            stmt.bindLong(5, memId);
        }
 
        String tel = entity.getTel();
        if (tel != null) {
            stmt.bindString(6, tel);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConvrAccount entity) {
        // This mirrors the DatabaseStatement overload. Any column change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getConversationId());
        stmt.bindLong(3, entity.getAccId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        Long memId = entity.getMemId();
        if (memId != null) {
            stmt.bindLong(5, memId);
        }
 
        String tel = entity.getTel();
        if (tel != null) {
            stmt.bindString(6, tel);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as null. offset lets the entity's columns start partway through a wider
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ConvrAccount readEntity(Cursor cursor, int offset) {
        // Arguments follow columns 0 to 5. Only the two id columns are read without a null check,
        // since they are NOT NULL.
        ConvrAccount entity = new ConvrAccount( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // conversationId
            cursor.getLong(offset + 2), // accId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // memId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // tel
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ConvrAccount entity, int offset) {
        // This refills an existing entity in place, using the same offsets as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.getLong(offset + 1));
        entity.setAccId(cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMemId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTel(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ConvrAccount entity, long rowId) {
        // With a null id on insert, SQLite picks a value above every id ever used. For example,
        // after ids 1 to 5 with row 5 deleted, the next id is 6, and it is written back here.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ConvrAccount entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(ConvrAccount entity) {
        // A null id marks the entity as not yet stored, so greenDAO's save inserts it. A non-null
        // id makes save update that row.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
