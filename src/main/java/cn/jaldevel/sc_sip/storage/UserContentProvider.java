/*
 * Stores SIP account rows (username, password, host, port) in a SQLite table and exposes them
 * through content URIs: the bulk users path, a numeric id path and a username path. A static
 * UriMatcher turns each incoming URI into a code, and insert, query, update and delete switch on
 * that code to choose the rows. Unmatched URIs do nothing and return null or 0. Every operation
 * goes through the helper created in onCreate, so onCreate must run before any of them, and
 * shutdown closes and drops that helper. Writes notify observers on a URI so that cursors
 * registered in query can refresh.
 */
package cn.jaldevel.sc_sip.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class UserContentProvider extends ContentProvider {
    private static final String TAG = UserContentProvider.class.getCanonicalName();
    public static final String DB_NAME = "user.db";
    public static final int DB_VERSION = 1;

    // tables
    private static final String TBL_USER = "TBL_USER";

    // create tables sql
    private static final String SQL_C_TBL_USER =
            "CREATE TABLE TBL_USER(" +
            "   _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "   username TEXT," +
            "   password TEXT," +
            "   host TEXT," +
            "   port INTEGER" +
            ")";

    // indexes
    private static final String SQL_C_IDX_USER_USERNAME = "CREATE INDEX IDX_USER_USERNAME ON TBL_USER(username ASC)";

    public static final String BASE_URI = "cn.jaldevel.user";
    public static final String PATH_USER= "users";
    public static final Uri URI_USER = Uri.parse("content://" + BASE_URI + "/" + PATH_USER);

    public static final int CODE_USER = 100;
    public static final int CODE_USER_ID = 101;
    public static final int CODE_USER_USERNAME = 102;
    /**
     * In these patterns # matches only a numeric segment and * matches any text. So users/12 gives
     * CODE_USER_ID, users/username/bob gives CODE_USER_USERNAME, and anything else gives NO_MATCH
     * (-1).
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(BASE_URI, PATH_USER, CODE_USER);
        uriMatcher.addURI(BASE_URI, PATH_USER + "/#", CODE_USER_ID);
        uriMatcher.addURI(BASE_URI, PATH_USER + "/username/*", CODE_USER_USERNAME);
    }

    private UserDbHelper dbHelper;
    /**
     * Chooses the database file name in UserDbHelper. It is fixed at construction and only read
     * when onCreate builds the helper.
     */
    private final long userId;

    public UserContentProvider(long userId) {
        this.userId = userId;
    }

    /**
     * Android needs a no-argument constructor to create a provider from the manifest. This one
     * uses id 0, which maps to the plain user.db file.
     */
    public UserContentProvider() {
        this(0);
    }

    @Override
    public boolean onCreate() {
        // Returning true reports success. The database file itself is opened lazily, on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new UserDbHelper(getContext(), userId);
        return true;
    }

    @Override
    public void shutdown() {
        // The null check makes a second shutdown a no-op. Do not call the data operations after
        // shutdown, because they dereference dbHelper.
        if(dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(null == values) {
            throw new IllegalArgumentException("values can't be null");
        }

        Uri insertedUri = null;
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_USER:
                // Validation runs only for the bulk URI, so a missing column throws before
                // anything is written.
                checkValues(values);
                long rowID = dbHelper.getWritableDatabase().insert(TBL_USER, null, values);
                // SQLiteDatabase.insert returns -1 when it fails. Only a real row id leads to a
                // returned URI and a change notification; otherwise null is returned.
                if(rowID > 0) {
                    String username = values.getAsString("username");
                    insertedUri = URI_USER.buildUpon().appendPath(username).build();
                    getContext().getContentResolver().notifyChange(insertedUri, null);
                }
                break;
            default:
                break;
        }
        return insertedUri;
    }

    /**
     * Only the presence of each key is checked, not its value, so a key put with a null value
     * passes.
     */
    private void checkValues(ContentValues values) {
        if(!values.containsKey("username")) {
            throw new IllegalArgumentException("must contains 'username' in the values");
        }

        if(!values.containsKey("password")) {
            throw new IllegalArgumentException("must contains 'password' in the values");
        }

        if(!values.containsKey("host")) {
            throw new IllegalArgumentException("must contains 'host' in the values");
        }

        if(!values.containsKey("port")) {
            throw new IllegalArgumentException("must contains 'port' in the values");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_USER:
                queryBuilder.setTables(TBL_USER);
                break;

            case CODE_USER_ID:
                queryBuilder.setTables(TBL_USER);

                String id = uri.getLastPathSegment();
                queryBuilder.appendWhere("_id='" + id + "'");
                break;

            case CODE_USER_USERNAME:
                queryBuilder.setTables(TBL_USER);

                // appendWhereEscapeString quotes and escapes the segment. For example,
                // users/username/bob becomes the clause username='bob', which is ANDed with any
                // selection the caller passes.
                String username = uri.getLastPathSegment();
                queryBuilder.appendWhere("username=");
                queryBuilder.appendWhereEscapeString(username);
                break;

            default:
                break;
        }

        // With no sort order given, rows come back ordered by username, the column that
        // IDX_USER_USERNAME covers.
        String finalSortOrder = TextUtils.isEmpty(sortOrder) ? "username ASC" : sortOrder;
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = null;
        try {
            // Any query failure is logged and null is returned, so callers must check for a null
            // cursor. setNotificationUri ties the cursor to the requested URI, so a notifyChange
            // on that URI tells its observers to reload.
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, finalSortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int cnt = 0;
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_USER: {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // The caller's selection is applied; a null selection clears the whole table.
                cnt = database.delete(TBL_USER, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(URI_USER, null);
                break;
            }

            case CODE_USER_ID: {
                String id = uri.getLastPathSegment();
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // The caller's selection is ignored here. Only the id from the path is used.
                cnt = database.delete(TBL_USER, "_id = ?", new String[]{ id });
                // Only the single-row URI is notified, not the bulk URI_USER.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }

            default:
                break;
        }

        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        int cnt = 0;
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_USER: {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                // As in delete, the bulk URI passes the caller's selection through. A null
                // selection updates every row.
                cnt = database.update(TBL_USER, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(URI_USER, null);
                break;
            }

            case CODE_USER_ID: {
                String id = uri.getLastPathSegment();
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                cnt = database.update(TBL_USER, values, "_id = ?", new String[]{ id });
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }

            default:
                break;
        }

        return cnt;
    }

    // database helper
    // ============> UserDbHelper start <============
    @SuppressWarnings("WeakerAccess")
    private class UserDbHelper extends SQLiteOpenHelper {
        public UserDbHelper(Context context, long userId) {
            // The file name depends on userId. For example, userId 7 gives "7_user.db", while 0 or
            // a negative id gives "user.db", so each positive id keeps a separate database.
            super(context,
                    userId > 0 ? ((userId + "_" + DB_NAME)) : DB_NAME,
                    null,
                    DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This runs once, when the file is first created. The table must exist before the
            // index, because the index refers to it.
            db.execSQL(SQL_C_TBL_USER);
            db.execSQL(SQL_C_IDX_USER_USERNAME);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
    // ============> UserDbHelper finish <============
}
