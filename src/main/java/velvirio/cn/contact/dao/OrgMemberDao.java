/*
 * Maps the ORG_MEMBER SQLite table, 22 columns with most of them nullable, to OrgMember objects
 * through greenDAO's AbstractDao, which calls the hooks here. bindValues copies fields into
 * statement parameters and skips each nullable field that is null so its column stores NULL;
 * readEntity mirrors this with an isNull check per nullable column. The Property ordinals fix one
 * column order shared by createTable, both bindValues overloads and both readEntity methods, so a
 * column added or moved must change in all of them. updateKeyAfterInsert writes the row id SQLite
 * assigned back into the entity.
 */
package velvirio.cn.contact.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import velvirio.cn.contact.model.OrgMember;

/** DAO for table "ORG_MEMBER". */
public class OrgMemberDao extends AbstractDao<OrgMember, Long> {

	/**
	 * Must match the quoted table name written literally in createTable and dropTable.
	 */
	public static final String TABLENAME = "ORG_MEMBER";

	/**
	 * Properties of entity OrgMember.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The ordinal is both the column position in createTable and the cursor offset in
		 * readEntity, and ordinal plus one is the bindValues parameter. For example, MemTel2 with
		 * ordinal 8 is read at offset + 8 and bound as parameter 9.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property DeptId = new Property(1, Long.class,
				"deptId", false, "dept_id");
		public final static Property MemCode = new Property(2, String.class,
				"memCode", false, "mem_code");
		public final static Property MemName = new Property(3, String.class,
				"memName", false, "mem_name");
		public final static Property FirstLetter = new Property(4,
				String.class, "firstLetter", false, "first_letter");
		public final static Property MemTel = new Property(5, String.class,
				"memTel", false, "mem_tel");
		public final static Property MemType = new Property(6,
				Integer.class, "memType", false, "mem_type");
		public final static Property MemMobile = new Property(7,
				String.class, "memMobile", false, "mem_mobile");
		public final static Property MemTel2 = new Property(8, String.class,
				"memTel2", false, "mem_tel2");
		public final static Property MemTel3 = new Property(9, String.class,
				"memTel3", false, "mem_tel3");
		public final static Property MemTel4 = new Property(10, String.class,
				"memTel4", false, "mem_tel4");
		public final static Property MemTel5 = new Property(11, String.class,
				"memTel5", false, "mem_tel5");
		public final static Property MemFax = new Property(12, String.class,
				"memFax", false, "mem_fax");
		public final static Property MemEmail = new Property(13, String.class,
				"memEmail", false, "mem_email");
		public final static Property MemPicture = new Property(14,
				String.class, "memPicture", false, "mem_picture");
		public final static Property MemVideo = new Property(15, String.class,
				"memVideo", false, "mem_video");
		public final static Property MemGis = new Property(16, String.class,
				"memGis", false, "mem_gis");
		/**
		 * OrgCode, SortIndex and DeptExt share column names with ORG_DEPT but are nullable here,
		 * while the department table declares them NOT NULL.
		 */
		public final static Property OrgCode = new Property(17, String.class,
				"orgCode", false, "org_code");
		public final static Property SortIndex = new Property(18,
				Integer.class, "sortIndex", false, "sort_index");
		public final static Property DeptExt = new Property(19, String.class,
				"deptExt", false, "dept_ext");
		public final static Property IsActive = new Property(20,
				Integer.class, "isActive", false, "is_active");
		/**
		 * DeptName is ordinal 21, last in every list, so it is read at offset + 21 and bound as
		 * parameter 22 after isActive.
		 */
		public final static Property DeptName = new Property(21, String.class,
				"deptName", false, "dept_name");
	};

	public OrgMemberDao(DaoConfig config) {
		super(config);
	}

	public OrgMemberDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(Database db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is kept instead of causing an error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Besides _id, only dept_id, first_letter, mem_tel, mem_type, mem_mobile and is_active are
		// NOT NULL, and bindValues binds these six with no null check, so the entity must supply
		// them. The other fifteen columns accept NULL.
		db.execSQL("CREATE TABLE " + constraint + "\"ORG_MEMBER\" (" +
				"\"_id\" INTEGER PRIMARY KEY UNIQUE ," + // 0: id
				"\"dept_id\" INTEGER NOT NULL ," + // 1: deptId
				"\"mem_code\" TEXT," + // 2: memCode
				"\"mem_name\" TEXT," + // 3: memName
				"\"first_letter\" TEXT NOT NULL ," + // 4: firstLetter
				"\"mem_tel\" TEXT NOT NULL ," + // 5: memTel
				"\"mem_type\" INTEGER NOT NULL ," + // 6: memType
				"\"mem_mobile\" TEXT NOT NULL ," + // 7: memMobile
				"\"mem_tel2\" TEXT," + // 8: memTel2
				"\"mem_tel3\" TEXT," + // 9: memTel3
				"\"mem_tel4\" TEXT," + // 10: memTel4
				"\"mem_tel5\" TEXT," + // 11: memTel5
				"\"mem_fax\" TEXT," + // 12: memFax
				"\"mem_email\" TEXT," + // 13: memEmail
				"\"mem_picture\" TEXT," + // 14: memPicture
				"\"mem_video\" TEXT," + // 15: memVideo
				"\"mem_gis\" TEXT," + // 16: memGis
				"\"org_code\" TEXT," + // 17: orgCode
				"\"sort_index\" INTEGER," + // 18: sortIndex
				"\"dept_ext\" TEXT," + // 19: deptExt
				"\"is_active\" INTEGER NOT NULL ," + // 20: isActive
				"\"dept_name\" TEXT);"); // 21: deptName
	}

	/** Drops the underlying database table. */
	public static void dropTable(Database db, boolean ifExists) {
		// With ifExists true, a missing table is not an error.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "\"ORG_MEMBER\"";
		db.execSQL(sql);
	}

	@Override
	protected final void bindValues(DatabaseStatement stmt, OrgMember entity) {
		// Clearing comes first because the statement is reused: every nullable field skipped below
		// for being null must leave its parameter as NULL, not as the prior entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id leaves parameter 1 NULL, so SQLite picks a new rowid for the INTEGER PRIMARY
		// KEY.
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getDeptId());

		// Each nullable text field follows this pattern: it is bound only when non-null and
		// otherwise left cleared so the column stores NULL. memCode is ordinal 2, hence parameter
		// 3.
		String memCode = entity.getMemCode();
		if (memCode != null) {
			stmt.bindString(3, memCode);
		}

		String memName = entity.getMemName();
		if (memName != null) {
			stmt.bindString(4, memName);
		}
		// Parameters 5 to 8 are the NOT NULL text and type columns, bound unconditionally.
		stmt.bindString(5, entity.getFirstLetter());
		stmt.bindString(6, entity.getMemTel());
		stmt.bindLong(7, entity.getMemType());
		stmt.bindString(8, entity.getMemMobile());

		String memTel2 = entity.getMemTel2();
		if (memTel2 != null) {
			stmt.bindString(9, memTel2);
		}

		String memTel3 = entity.getMemTel3();
		if (memTel3 != null) {
			stmt.bindString(10, memTel3);
		}

		String memTel4 = entity.getMemTel4();
		if (memTel4 != null) {
			stmt.bindString(11, memTel4);
		}

		String memTel5 = entity.getMemTel5();
		if (memTel5 != null) {
			stmt.bindString(12, memTel5);
		}

		String memFax = entity.getMemFax();
		if (memFax != null) {
			stmt.bindString(13, memFax);
		}

		String memEmail = entity.getMemEmail();
		if (memEmail != null) {
			stmt.bindString(14, memEmail);
		}

		String memPicture = entity.getMemPicture();
		if (memPicture != null) {
			stmt.bindString(15, memPicture);
		}

		String memVideo = entity.getMemVideo();
		if (memVideo != null) {
			stmt.bindString(16, memVideo);
		}

		String memGis = entity.getMemGis();
		if (memGis != null) {
			stmt.bindString(17, memGis);
		}

		String orgCode = entity.getOrgCode();
		if (orgCode != null) {
			stmt.bindString(18, orgCode);
		}

		// sortIndex is a boxed Integer, so it can be null, which leaves sort_index NULL. A value
		// such as 3 is unboxed and widened to 3L for bindLong.
		Integer sortIndex = entity.getSortIndex();
		if (sortIndex != null) {
			stmt.bindLong(19, sortIndex);
		}

		String deptExt = entity.getDeptExt();
		if (deptExt != null) {
			stmt.bindString(20, deptExt);
		}
		// isActive sits between two nullable fields but is NOT NULL, so it is bound
		// unconditionally as parameter 21.
		stmt.bindLong(21, entity.getIsActive());

		// deptName is the last column, ordinal 21, bound as parameter 22.
		String deptName = entity.getDeptName();
		if (deptName != null) {
			stmt.bindString(22, deptName);
		}
	}

	@Override
	protected final void bindValues(SQLiteStatement stmt, OrgMember entity) {
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getDeptId());

		String memCode = entity.getMemCode();
		if (memCode != null) {
			stmt.bindString(3, memCode);
		}

		String memName = entity.getMemName();
		if (memName != null) {
			stmt.bindString(4, memName);
		}
		stmt.bindString(5, entity.getFirstLetter());
		stmt.bindString(6, entity.getMemTel());
		stmt.bindLong(7, entity.getMemType());
		stmt.bindString(8, entity.getMemMobile());

		String memTel2 = entity.getMemTel2();
		if (memTel2 != null) {
			stmt.bindString(9, memTel2);
		}

		String memTel3 = entity.getMemTel3();
		if (memTel3 != null) {
			stmt.bindString(10, memTel3);
		}

		String memTel4 = entity.getMemTel4();
		if (memTel4 != null) {
			stmt.bindString(11, memTel4);
		}

		String memTel5 = entity.getMemTel5();
		if (memTel5 != null) {
			stmt.bindString(12, memTel5);
		}

		String memFax = entity.getMemFax();
		if (memFax != null) {
			stmt.bindString(13, memFax);
		}

		String memEmail = entity.getMemEmail();
		if (memEmail != null) {
			stmt.bindString(14, memEmail);
		}

		String memPicture = entity.getMemPicture();
		if (memPicture != null) {
			stmt.bindString(15, memPicture);
		}

		String memVideo = entity.getMemVideo();
		if (memVideo != null) {
			stmt.bindString(16, memVideo);
		}

		String memGis = entity.getMemGis();
		if (memGis != null) {
			stmt.bindString(17, memGis);
		}

		String orgCode = entity.getOrgCode();
		if (orgCode != null) {
			stmt.bindString(18, orgCode);
		}

		Integer sortIndex = entity.getSortIndex();
		if (sortIndex != null) {
			stmt.bindLong(19, sortIndex);
		}

		String deptExt = entity.getDeptExt();
		if (deptExt != null) {
			stmt.bindString(20, deptExt);
		}
		stmt.bindLong(21, entity.getIsActive());

		String deptName = entity.getDeptName();
		if (deptName != null) {
			stmt.bindString(22, deptName);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// Offset + 0 is _id, and a NULL there gives a null key; the offset lets this row's columns
		// start partway through a wider cursor.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public OrgMember readEntity(Cursor cursor, int offset) {
		// Arguments follow ordinal order. The six NOT NULL columns besides _id are read directly,
		// and every other column, _id included, goes through isNull so that NULL becomes a Java
		// null.
		OrgMember entity = new OrgMember(
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.getLong(offset + 1), // deptId
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memCode
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memName
				cursor.getString(offset + 4), // firstLetter
				cursor.getString(offset + 5), // memTel
				cursor.getInt(offset + 6), // memType
				cursor.getString(offset + 7), // memMobile
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // memTel2
				cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // memTel3
				cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // memTel4
				cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // memTel5
				cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // memFax
				cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // memEmail
				cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // memPicture
				cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // memVideo
				cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // memGis
				cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // orgCode
				cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // sortIndex
				cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // deptExt
				cursor.getInt(offset + 20), // isActive
				cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // deptName
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, OrgMember entity, int offset) {
		// Refills an existing entity with the same reads as the constructor form, one setter per
		// column.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setDeptId(cursor.getLong(offset + 1));
		entity.setMemCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setMemName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setFirstLetter(cursor.getString(offset + 4));
		entity.setMemTel(cursor.getString(offset + 5));
		entity.setMemType(cursor.getInt(offset + 6));
		entity.setMemMobile(cursor.getString(offset + 7));
		entity.setMemTel2(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
		entity.setMemTel3(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setMemTel4(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setMemTel5(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setMemFax(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
		entity.setMemEmail(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
		entity.setMemPicture(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
		entity.setMemVideo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
		entity.setMemGis(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
		entity.setOrgCode(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
		// isNull is checked first because Cursor.getInt cannot return null, so a NULL sort_index
		// stays null instead of becoming a number.
		entity.setSortIndex(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
		entity.setDeptExt(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
		entity.setIsActive(cursor.getInt(offset + 20));
		entity.setDeptName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
	}

	/** @inheritdoc */
	@Override
	protected final Long updateKeyAfterInsert(OrgMember entity, long rowId) {
		// The entity takes the rowid SQLite assigned. For example, one inserted with a null id
		// that lands in row 7 now reports 7 from getKey and true from hasKey.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(OrgMember entity) {
		// A null entity yields a null key instead of an exception.
		if (entity != null) {
			return entity.getId();
		}
		else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	public boolean hasKey(OrgMember entity) {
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
