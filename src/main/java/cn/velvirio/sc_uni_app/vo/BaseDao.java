package cn.velvirio.sc_uni_app.vo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import velvirio.cn.message.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for DAOs reading one table; subclasses map one cursor row to T via readEntity, with columns
 * in allColumns order.
 */
public abstract class BaseDao<T, K> {

    private static final int SCHEMA_VERSION = 1;

    protected final String tableName;
    protected final String[] allColumns;

    protected SQLiteDatabase db;

    public BaseDao(SQLiteDatabase db, String tableName, String[] allColumns) {
        this.db = db;
        this.tableName = tableName;
        this.allColumns = allColumns;
    }


    /**
     * Selects every row with no WHERE or ORDER BY, so the list order is whatever SQLite returns.
     */
    public List<T> loadAll() {
        Cursor cursor = db.rawQuery(createSqlSelect(), null);
        return loadAllAndCloseCursor(cursor);
    }

    /**
     * The cursor is closed even if reading a row throws, so callers must not use it afterwards.
     */
    protected List<T> loadAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllFromCursor(cursor);
        } finally {
            FileUtils.closeIO(cursor);
        }
    }

    /**
     * Loads all available entities from the given cursor.
     *
     * @param cursor the cursor with data, set at the correct position.
     * @return the list of all entities in the cursor.
     */
    protected List<T> loadAllFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // An empty cursor gives a new empty list, never null.
        if (count == 0) {
            return new ArrayList<T>();
        }
        List<T> list = new ArrayList<T>();
        if (cursor.moveToFirst()) {
            do {
                // Offset 0 means columns are read starting at the first one, in allColumns order.
                T entity = readEntity(cursor, 0);
                list.add(entity);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Reads the current entity from the given cursor and returns it.
     *
     * @param cursor           The cursor positioned at the item to be read.
     * @param offset           Set to 0 unless you want to read data another set of columns than this DAO would usually read.
     *                         For example, joins with other DAOs might be constructed like this:
     *                         DAO1 has n columns starting at 0
     *                         DAO2 has m columns starting at n
     *                         DAO3 has o columns starting at n+m
     *                         Then offset could be set to n and m, respectively
     * @return the read entity
     */
    protected abstract T readEntity(Cursor cursor, int offset);

    /**
     * Reads the fields of the current object from the given cursor.
     *
     * @param cursor The cursor positioned at the item to be read.
     * @param entity The non-null object to set the values of the current row in the cursor.
     * @param offset The offset to take into account. See {@link #readEntity(Cursor, int)}
     */
    protected abstract void readEntity(Cursor cursor, T entity, int offset);

    /**
     * Safe to call twice; db is nulled afterwards, so any later query on this DAO throws
     * NullPointerException.
     */
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Builds e.g. SELECT T."id", T."name" FROM "contact" T; names are quoted, not escaped, so a
     * double quote inside a name breaks the SQL.
     */
    protected String createSqlSelect() {
        StringBuilder builder = new StringBuilder("SELECT ");
        final String tablePrefix = "T";
        appendColumns(builder, tablePrefix, allColumns).append(" FROM ");
        builder.append('"').append(tableName).append("\" ").append(tablePrefix).append(" ");
        return builder.toString();
    }

    protected StringBuilder appendColumns(StringBuilder builder, String tablePrefix, String[] columns) {
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            appendColumn(builder, tablePrefix, columns[i]);
            // A separator goes only between columns; an empty array yields "SELECT  FROM ..."
            // which SQLite rejects.
            if (i < length - 1) {
                builder.append(", ");
            }
        }
        return builder;
    }

    protected StringBuilder appendColumn(StringBuilder builder, String tablePrefix, String columnName) {
        builder.append(tablePrefix).append('.').append('\"').append(columnName).append('\"');
        return builder;
    }

    public static class DBOpenHelper extends SQLiteOpenHelper {

        public DBOpenHelper(Context context, String name) {
            // Version stays 1 and the create and upgrade hooks are empty, so this helper never
            // creates or migrates tables.
            super(context, name, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
