/*
 * Stores recent meetings in one SQLite table and serves it through content URIs under the
 * cn.jaldevel.meeting authority, with a database file chosen by the user id given at construction.
 * Each call resolves its URI through the static matcher, then works on the database opened by the
 * nested helper. Inserts check the required fields, generate the uuid key and notify observers.
 * Queries register the request URI on their cursors, so those observers hear about later inserts.
 * The grouped path builds raw SQL that collapses rows into one latest row per group with a count,
 * and onCreate must run before any other call because it creates the helper.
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
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Content provider for recent meetings, stored in one table per user database and addressed under
 * the cn.jaldevel.meeting authority.
 */
public class MeetingContentProvider extends ContentProvider {

    private static final String TAG = MeetingContentProvider.class.getCanonicalName();

    public final static String BASE_URI = "cn.jaldevel.meeting";
    public final static String PATH_MEETINGS = "meetings";
    public final static Uri URI_MEETINGS = Uri.parse("content://" + BASE_URI + "/" + PATH_MEETINGS);

    public final static String DB_NAME = "meeting.db";
    public final static int DB_VERSION = 1;

    private static final String RECENT_MEETING = "RECENT_MEETING";

    /**
     * Schema of the only table: uuid is the text primary key that insert fills in, and seen is 0
     * when a row is inserted without it.
     */
    private static final String SQL_C_RECENT_MEETING = "CREATE TABLE " + RECENT_MEETING + "(" +
            "  `uuid` CHAR(36) NOT NULL PRIMARY KEY,\n" +
            "  `type` TEXT,\n" +
            "  `status` TEXT,\n" +
            "  `start` BIGINT NOT NULL,\n" +
            "  `end` BIGINT NOT NULL,\n" +
            "  `seen` INTEGER(1) DEFAULT 0,\n" +
            "  `host_tel` TEXT NOT NULL,\n" +
            "  `remote` TEXT NOT NULL,\n" +
            "  `remote_tel` TEXT NOT NULL,\n" +
            "  `remote_type` TEXT NOT NULL\n" +
            ");";

    /**
     * Allowed names for the group-by path segment; queryMeetingGroupBy rejects anything else
     * because that segment is pasted directly into the SQL text.
     */
    private static final Set<String> RECENT_MEETING_COLUMNS = new HashSet<>(Arrays.asList(
            "uuid", "type", "status", "start", "end", "seen",
            "host_tel", "remote", "remote_tel", "remote_type"));

    private static final int CODE_MEETINGS = 10;
    private static final int CODE_MEETINGS_ID = 11;
    private static final int CODE_MEETINGS_GROUP_BY = 12;

    /**
     * Maps meetings to the whole table and meetings/<uuid> to one row, and registers
     * meetings/groupby/<column> for the grouped query.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS, CODE_MEETINGS);
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS + "/*", CODE_MEETINGS_ID);
        URI_MATCHER.addURI(BASE_URI, PATH_MEETINGS + "/groupby/*", CODE_MEETINGS_GROUP_BY);
    }

    /**
     * Created in onCreate and closed and cleared in shutdown; the query, insert, update and delete
     * paths all use it without a null check.
     */
    private MeetingDbHelper dbHelper;

    /**
     * Stays 0 when the no-argument constructor is used, which makes the helper open the shared
     * meeting.db instead of a per-user file.
     */
    private long userId;
    public MeetingContentProvider(long userId) {
        this.userId = userId;
    }

    public MeetingContentProvider() {}

    @Override
    public boolean onCreate() {
        // getContext only returns the context once the provider is attached, so the helper is
        // built here rather than in a constructor.
        this.dbHelper = new MeetingDbHelper(getContext(), userId);
        return true;
    }

    @Override
    public void shutdown() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Nullable
    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        final int uriCode = URI_MATCHER.match(uri);
        switch (uriCode) {
            case CODE_MEETINGS:
                builder.setTables(RECENT_MEETING);
                break;
            case CODE_MEETINGS_ID:
                builder.setTables(RECENT_MEETING);
                // Limits the single-row URI to the uuid in its last segment, quoted as an SQL
                // string literal; the query builder ANDs any caller selection with this condition.
                builder.appendWhere("uuid = ");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case CODE_MEETINGS_GROUP_BY:
                return queryMeetingGroupBy(uri, projection, selection, selectionArgs, sortOrder);
            default:
                // Unrecognised URIs give a null cursor rather than an exception.
                return null;
        }

        // With no explicit order the newest meetings come first; for example, start 2000 is listed
        // before start 1000.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "start DESC";
        }

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = builder.query(
                    db,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );
            // Binds the cursor to the request URI, so a notifyChange on that URI or on a
            // descendant such as insert's meetings/<uuid> tells the cursor's owner to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Any query failure is logged and returned as null, so callers must handle null as
            // well as an empty cursor.
            Log.e(TAG, e.getMessage(), e);
        }
        return cursor;
    }

    /**
     * Returns one row per distinct pair of the chosen column and host_tel. SQLite takes the bare
     * columns from the row that holds MAX(start), so each row is the group's latest meeting with
     * the group size as count. For example, three meetings with the same remote and host_tel at
     * start 1, 5 and 3 give one row with start 5 and count 3.
     */
    private Cursor queryMeetingGroupBy(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        final String groupBy = uri.getLastPathSegment();
        if (!RECENT_MEETING_COLUMNS.contains(groupBy)) {
            throw new IllegalArgumentException("unknown group by column: " + groupBy);
        }
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT uuid, type, status, MAX(start) start, end, seen, host_tel," +
                " remote, remote_tel, remote_type, COUNT(1) count FROM ");
        sb.append(RECENT_MEETING);
        // The caller's selection becomes the WHERE clause unchanged, and rawQuery binds its ?
        // placeholders from selectionArgs.
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" WHERE ");
            sb.append(selection);
        }
        sb.append(" GROUP BY ");
        sb.append(groupBy);
        sb.append(", ");
        sb.append("host_tel");
        // A caller sortOrder can name result aliases such as start or count.
        if (TextUtils.isEmpty(sortOrder)) {
            sb.append(" ORDER BY start DESC");
        } else {
            sb.append(" ORDER BY ");
            sb.append(sortOrder);
        }
        return db.rawQuery(sb.toString(), selectionArgs);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        // Only the plain meetings URI inserts. Any other URI returns null without a write, and
        // each listed key must be present or nothing is written.
        int uriCode = URI_MATCHER.match(uri);
        Uri newUri = null;
        switch(uriCode) {
            case CODE_MEETINGS:
                if (!values.containsKey("type")) {
                    throw new IllegalArgumentException("must contains 'type' in the values");
                }
                if (!values.containsKey("status")) {
                    throw new IllegalArgumentException("must contains 'status' in the values");
                }
                if (!values.containsKey("start")) {
                    throw new IllegalArgumentException("must contains 'start' in the values");
                }
                if (!values.containsKey("host_tel")) {
                    throw new IllegalArgumentException("must contains 'host_tel' in the values");
                }
                if (!values.containsKey("remote")) {
                    throw new IllegalArgumentException("must contains 'remote' in the values");
                }
                if (!values.containsKey("remote_tel")) {
                    throw new IllegalArgumentException("must contains 'remote_tel' in the values");
                }
                if (!values.containsKey("remote_type")) {
                    throw new IllegalArgumentException("must contains 'remote_type' in the values");
                }

                // A random UUID becomes both the primary key and the last segment of the returned
                // URI. It replaces any uuid the caller put in values.
                UUID uuid = UUID.randomUUID();
                values.put("uuid", uuid.toString());
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                // "type" is the null-column hack that SQLite needs only when values is empty;
                // db.insert returns -1 on failure, and the method reports that as null without
                // notifying.
                long id = db.insert(RECENT_MEETING, "type", values);
                if (id < 0) {
                    return null ;
                }
                newUri = URI_MEETINGS.buildUpon().appendPath(uuid.toString()).build();
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(newUri, null);
                }
                break;
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int effected = 0;
        switch (URI_MATCHER.match(uri)) {
            case CODE_MEETINGS:
                // Deletes the rows matching selection, or every row when selection is null.
                effected = this.dbHelper.getWritableDatabase().delete(RECENT_MEETING,
                        selection,
                        selectionArgs);
                break;
            case CODE_MEETINGS_ID:
                // The single-row form ignores selection and binds the uuid as a parameter;
                // unmatched URIs delete nothing and return 0.
                String uuid = uri.getLastPathSegment();
                effected = this.dbHelper.getWritableDatabase().delete(RECENT_MEETING,
                        "uuid = ?",
                        new String[] { uuid } );
                break;
            default:
                break;
        }
        return effected;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("values can't be null");
        }
        int effected =0;
        int code = URI_MATCHER.match(uri);
        // Only the single-row URI updates anything. selection and selectionArgs are ignored, and
        // the plain meetings URI returns 0.
        switch (code) {
            case CODE_MEETINGS_ID:
                String uuid = uri.getLastPathSegment();
                effected = this.dbHelper.getWritableDatabase().update(RECENT_MEETING,
                        values,
                        "uuid = ?",
                        new String[] { uuid });
                break;
        }
        return effected;
    }

    /**
     * Opens meeting.db for user ids of 0 or below, and for example 42_meeting.db for user 42, so
     * each user's meetings live in their own file.
     */
    static class MeetingDbHelper extends SQLiteOpenHelper {

        public MeetingDbHelper(
                Context context,
                long userId
        ) {
            super(
                    context,
                    userId > 0 ? userId + "_" + DB_NAME : DB_NAME,
                    null,
                    DB_VERSION
            );
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_C_RECENT_MEETING);
        }

        /**
         * SQLiteOpenHelper calls this when the file was written with a lower version than
         * DB_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it empty after a version bump.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + RECENT_MEETING + ";");
                onCreate(db);
            }
        }
    }
}
