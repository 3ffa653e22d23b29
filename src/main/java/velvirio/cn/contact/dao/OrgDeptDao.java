/*
 * Maps the ORG_DEPT SQLite table to OrgDept objects through greenDAO's AbstractDao, which calls
 * the hooks here. bindValues copies entity fields into insert or update parameters, readKey and
 * readEntity copy cursor columns back, and updateKeyAfterInsert stores the new row id. All of them
 * share one column order fixed by the Property ordinals, so createTable, Properties, both
 * bindValues overloads and both readEntity methods must change together.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OrgDept;

/** DAO for table "ORG_DEPT". */
public class OrgDeptDao extends AbstractDao<OrgDept, Long> {

	/**
	 * Must match the quoted table name written literally in createTable and dropTable.
	 */
	public static final String TABLENAME = "ORG_DEPT";

	/**
	 * Properties of entity OrgDept.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The ordinal is the column position in createTable and the cursor offset in readEntity,
		 * and ordinal plus one is the bindValues parameter. Only Id is the key, stored in _id.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property ParentId = new Property(1, Long.class,
				"parentId", false, "parent_id");
		public final static Property DeptName = new Property(2, String.class,
				"deptName", false, "dept_name");
		public final static Property FirstLetter = new Property(3,
				String.class, "firstLetter", false, "first_letter");
		public final static Property OrgCode = new Property(4, String.class,
				"orgCode", false, "org_code");
		public final static Property SortIndex = new Property(5,
				Integer.class, "sortIndex", false, "sort_index");
		public final static Property PathName = new Property(6, String.class,
				"pathName", false, "path_name");
		public final static Property SyncKey = new Property(7, String.class,
				"syncKey", false, "sync_key");
		public final static Property DeptDesc = new Property(8, String.class,
				"deptDesc", false, "dept_desc");
		public final static Property DeptExt = new Property(9, String.class,
				"deptExt", false, "dept_ext");
		public final static Property IsActive = new Property(10,
				Integer.class, "isActive", false, "is_active");
	};

	public OrgDeptDao(DaoConfig config) {
		super(config);
	}

	public OrgDeptDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(Database db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is left as is instead of causing an error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Only _id and dept_desc accept NULL, so entities need non-null values for every other
		// field; _id as INTEGER PRIMARY KEY aliases SQLite's rowid.
		db.execSQL("CREATE TABLE " + constraint + "\"ORG_DEPT\" (" +
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"parent_id\" INTEGER NOT NULL ," + // 1: parentId
				"\"dept_name\" TEXT NOT NULL ," + // 2: deptName
				"\"first_letter\" TEXT NOT NULL ," + // 3: firstLetter
				"\"org_code\" TEXT NOT NULL ," + // 4: orgCode
				"\"sort_index\" INTEGER NOT NULL ," + // 5: sortIndex
				"\"path_name\" TEXT NOT NULL ," + // 6: pathName
				"\"sync_key\" TEXT NOT NULL ," + // 7: syncKey
				"\"dept_desc\" TEXT," + // 8: deptDesc
				"\"dept_ext\" TEXT NOT NULL ," + // 9: deptExt
				"\"is_active\" INTEGER NOT NULL );"); // 10: isActive
	}

	/** Drops the underlying database table. */
	public static void dropTable(Database db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "\"ORG_DEPT\"";
		db.execSQL(sql);
	}

	@Override
	protected final void bindValues(DatabaseStatement stmt, OrgDept entity) {
		// The statement is reused, so clearing makes any parameter skipped below for a null value
		// read as NULL rather than as the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id leaves parameter 1 NULL, and SQLite assigns a new rowid.
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getParentId());
		stmt.bindString(3, entity.getDeptName());
		stmt.bindString(4, entity.getFirstLetter());
		stmt.bindString(5, entity.getOrgCode());
		stmt.bindLong(6, entity.getSortIndex());
		stmt.bindString(7, entity.getPathName());
		stmt.bindString(8, entity.getSyncKey());

		// deptDesc has ordinal 8, hence parameter 9; when it is null the parameter stays unbound
		// and the nullable dept_desc column gets NULL.
		String deptDesc = entity.getDeptDesc();
		if (deptDesc != null) {
			stmt.bindString(9, deptDesc);
		}
		stmt.bindString(10, entity.getDeptExt());
		stmt.bindLong(11, entity.getIsActive());
	}

	/**
	 * Must bind exactly as the DatabaseStatement overload above.
	 */
	@Override
	protected final void bindValues(SQLiteStatement stmt, OrgDept entity) {
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getParentId());
		stmt.bindString(3, entity.getDeptName());
		stmt.bindString(4, entity.getFirstLetter());
		stmt.bindString(5, entity.getOrgCode());
		stmt.bindLong(6, entity.getSortIndex());
		stmt.bindString(7, entity.getPathName());
		stmt.bindString(8, entity.getSyncKey());

		String deptDesc = entity.getDeptDesc();
		if (deptDesc != null) {
			stmt.bindString(9, deptDesc);
		}
		stmt.bindString(10, entity.getDeptExt());
		stmt.bindLong(11, entity.getIsActive());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// Offset + 0 is the _id column, and a NULL there gives a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public OrgDept readEntity(Cursor cursor, int offset) {
		// Only id and deptDesc check isNull; the other columns are NOT NULL and are read directly.
		OrgDept entity = new OrgDept(
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getLong(offset + 1), // parentId
				cursor.getString(offset + 2), // deptName
				cursor.getString(offset + 3), // firstLetter
				cursor.getString(offset + 4), // orgCode
				cursor.getInt(offset + 5), // sortIndex
				cursor.getString(offset + 6), // pathName
				cursor.getString(offset + 7), // syncKey
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // deptDesc
				cursor.getString(offset + 9), // deptExt
				cursor.getInt(offset + 10) // isActive
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, OrgDept entity, int offset) {
		// Fills an existing entity with the same reads as the constructor form.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setParentId(cursor.getLong(offset + 1));
		entity.setDeptName(cursor.getString(offset + 2));
		entity.setFirstLetter(cursor.getString(offset + 3));
		entity.setOrgCode(cursor.getString(offset + 4));
		entity.setSortIndex(cursor.getInt(offset + 5));
		entity.setPathName(cursor.getString(offset + 6));
		entity.setSyncKey(cursor.getString(offset + 7));
		entity.setDeptDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setDeptExt(cursor.getString(offset + 9));
		entity.setIsActive(cursor.getInt(offset + 10));
	}

	/** @inheritdoc */
	@Override
	protected final Long updateKeyAfterInsert(OrgDept entity, long rowId) {
		// For example, an entity inserted with a null id and given row 42 now has id 42, so hasKey
		// turns true.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(OrgDept entity) {
		// A null entity gives a null key instead of an exception.
		if (entity != null) {
			return entity.getId();
		}
		else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	public boolean hasKey(OrgDept entity) {
		// Unlike getKey, this needs a non-null entity.
		return entity.getId() != null;
	}

	/** @inheritdoc */
	@Override
	protected final boolean isEntityUpdateable() {
		// Tells the base class the entity's fields may be set, as updateKeyAfterInsert does with
		// the id.
		return true;
	}

}
