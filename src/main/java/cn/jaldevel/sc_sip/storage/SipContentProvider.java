/*
 * Keeps call history in one SQLite table and serves it through content URIs under the
 * cn.jaldevel.sip authority, with a database file per user id. URIs are resolved by the static
 * matcher and sent to plain, single-row or missed-only builder queries, or to two grouped queries
 * written as raw SQL. Inserts create a time-based key and notify observers, whose cursors query
 * has registered on the request URI. The running_num column lets the "all" view group calls by
 * remote and number. The helper fills that column in when it upgrades a version 8 file, and
 * onCreate must run before other calls use the helper.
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

import cn.jaldevel.sc_sip.SipCallStatusType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Content provider for call history under the cn.jaldevel.sip authority, one database per user.
 */
public class SipContentProvider extends ContentProvider {

    private static final String TAG = SipContentProvider.class.getCanonicalName();

    public static final String BASE_URI = "cn.jaldevel.sip";
    public static final String PATH_CALLS = "calls";
    public static final Uri URI_CALLS = Uri.parse("content://" + BASE_URI + "/" + PATH_CALLS);

    public static final String DB_NAME = "history.db";
    public static final int DB_VERSION = 9;

    private static final String TBL_CALLS = "TBL_CALLS";

    /**
     * Schema: uuid is the text key that insert sets, seen and running_num default to 0, and every
     * other column accepts null.
     */
    private static final String SQL_C_TBL_CALLS = "CREATE TABLE " + TBL_CALLS + "(" +
            "   uuid CHAR(36) PRIMARY KEY," +
            "   type TEXT," +
            "   status TEXT," +
            "   remote TEXT," +
            "   remote_id TEXT," +
            "   start BIGINT," +
            "   end BIGINT," +
            "   seen INTEGER(1) DEFAULT(0)," +
            "   running_num LONG DEFAULT(0)" +
            ")";

    /**
     * Allowed group-by segments; the segment is spliced into SQL text, so any name outside this
     * set is rejected.
     */
    private static final Set<String> TBL_CALLS_COLUMNS = new HashSet<>(Arrays.asList(
            "uuid", "type", "status", "remote", "remote_id",
            "start", "end", "seen", "running_num"));

    private static final int CODE_CALLS = 10;
    private static final int CODE_CALLS_ID = 11;
    private static final int CODE_CALLS_GROUP_BY = 12;

    private static final int CODE_CALLS_MISSED = 15;
    private static final int CODE_CALLS_ALL = 16;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(BASE_URI, PATH_CALLS, CODE_CALLS);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/missed", CODE_CALLS_MISSED);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/groupby/*", CODE_CALLS_GROUP_BY);
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/all", CODE_CALLS_ALL);
        // The wildcard is registered last because UriMatcher takes the first registered child
        // whose segment fits. This way missed, all and groupby keep their own codes instead of
        // being read as a uuid.
        uriMatcher.addURI(BASE_URI, PATH_CALLS + "/*", CODE_CALLS_ID);
    }

    private HistoryDbHelper dbHelper;

    /**
     * Stays 0 under the no-argument constructor, which selects history.db rather than a per-user
     * file.
     */
    private long userId;

    public SipContentProvider(long userId)
    {
        this.userId = userId;
    }

    public SipContentProvider() { }

    @Override
    public boolean onCreate() {
        // getContext is only usable once the provider is attached, so the helper is built here.
        dbHelper = new HistoryDbHelper(getContext(), userId);
        return true;
    }

    @Override
    public void shutdown() {
        if (dbHelper != null) {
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
        if (values == null) {
            throw new IllegalArgumentException("values can't be null");
        }
        // Only the plain calls URI inserts, and other URIs return null. type, status, remote_id
        // and start are required, while remote may be absent.
        int matchUri = uriMatcher.match(uri);

        Uri newUri = null;

        switch (matchUri) {
            case CODE_CALLS:
                if (!values.containsKey("type")) {
                    throw new IllegalArgumentException("must contains 'type' in the values");
                }

                if (!values.containsKey("status")) {
                    throw new IllegalArgumentException("must contains 'status' in the values");
                }

                if (!values.containsKey("remote_id")) {
                    throw new IllegalArgumentException("must contains 'remote' in the values");
                }

                if (!values.containsKey("start")) {
                    throw new IllegalArgumentException("must contains 'start' in the values");
                }

                // A missing seen is written explicitly as 0, the same value as the column default.
                if (!values.containsKey("seen")) {
                    values.put("seen", 0);
                }

                // The key is not random: its high 64 bits are System.nanoTime() and its low 64
                // bits a static counter shared by all instances. For example, nanoTime 123 and
                // counter 0 give 00000000-0000-007b-0000-000000000000, and the counter keeps two
                // inserts in the same nanosecond apart within one process.
                UUID uuid = new UUID(System.nanoTime(), iCount++);
                values.put("uuid", uuid.toString());

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // "type" is the null-column hack, used only when values is empty; any non-positive
                // result is returned as null without notifying.
                long id = db.insert(TBL_CALLS, "type", values);
                if (id <= 0) {
                    return null;
                }

                newUri = URI_CALLS.buildUpon().appendPath(uuid.toString()).build();
                // Cursors from query registered on the calls URI are told about the new row's URI
                // as a descendant.
                getContext().getContentResolver().notifyChange(newUri, null);
                break;
        }

        return newUri;
    }

    /**
     * Raised on every insert and never reset, so it counts the inserts made since the class was
     * loaded.
     */
    static long iCount = 0;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int effectedRows = 0;
        int matchedUri = uriMatcher.match(uri);
        switch (matchedUri) {
            // Deletes a single row by bound uuid; the missed, all and groupby URIs delete nothing
            // and return 0.
            case CODE_CALLS_ID:
                String uuid = uri.getLastPathSegment();
                effectedRows = dbHelper.getWritableDatabase().delete(TBL_CALLS,
                        "uuid = ?",
                        new String[] { uuid });
                break;
            case CODE_CALLS:
                // As in the meetings provider, the caller's selection is honoured; a null
                // selection deletes all rows.
                effectedRows = dbHelper.getWritableDatabase().delete(TBL_CALLS,
                        selection,
                        selectionArgs);
                break;
        }
        return effectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("values can't be null");
        }

        int matchedUri = uriMatcher.match(uri);

        int effectedRows = 0;

        switch (matchedUri) {
            // Only the single-row URI updates anything, and selection and selectionArgs are
            // ignored.
            case CODE_CALLS_ID:
                String uuid = uri.getLastPathSegment();
                effectedRows = dbHelper.getWritableDatabase().update(TBL_CALLS,
                        values,
                        "uuid = ?",
                        new String[] { uuid });
                break;
        }

        return effectedRows;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        // select item from table
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int code = uriMatcher.match(uri);
        switch (code) {
            case CODE_CALLS:
                queryBuilder.setTables(TBL_CALLS);
                break;

            case CODE_CALLS_ID:
                queryBuilder.setTables(TBL_CALLS);
                // Matches the uuid from the last segment as an escaped string literal, ANDed with
                // any caller selection.
                queryBuilder.appendWhere("uuid=");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case CODE_CALLS_GROUP_BY:
                return queryCallsGroupBy(
                        uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder
                );

            case CODE_CALLS_MISSED:
                queryBuilder.setTables(TBL_CALLS);
                // Keeps only rows whose status is exactly the text Missed, ANDed with the caller's
                // selection.
                queryBuilder.appendWhere("status='Missed'");
                break;

            case CODE_CALLS_ALL:
                return queryAllCalls(uri, selection, selectionArgs, sortOrder);

            default:
                return null;
        }

        // Unlike both grouped queries, which show newest first, plain queries default to oldest
        // first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = "start ASC";
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor ret = null;
        try {
            ret = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Lets a notifyChange on this URI or a descendant tell the cursor's owner to reload.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Failures are logged and become a null cursor.
            Log.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Groups by the chosen column alone, taking bare columns from the row with MAX(start). Each
     * row is the group's latest call plus count; for example, calls with remote_id A at start 10
     * and 40 give one row with start 40 and count 2. Returns null once shutdown has cleared the
     * helper.
     */
    private Cursor queryCallsGroupBy(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        SQLiteDatabase db = this.dbHelper != null ? this.dbHelper.getReadableDatabase() : null;
        if (db == null) {
            return null;
        }
        final String groupBy = uri.getLastPathSegment();
        if (!TBL_CALLS_COLUMNS.contains(groupBy)) {
            throw new IllegalArgumentException("unknown group by column: " + groupBy);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT uuid, type, status, remote, remote_id, MAX(start) start, end, running_num, COUNT(1) count FROM ");

        sb.append(TBL_CALLS);
        sb.append(" ");
        // The caller's selection becomes the raw WHERE clause, and its placeholders are bound from
        // selectionArgs.
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" WHERE ");
            sb.append(selection);
        }
        sb.append(" GROUP BY ");
        sb.append(groupBy);

        if (TextUtils.isEmpty(sortOrder)) {
            sb.append(" ORDER BY start DESC");
        } else {
            sb.append(" ORDER BY ");
            sb.append(sortOrder);
        }
        return db.rawQuery(sb.toString(), selectionArgs);
    }

    /**
     * Groups by remote and running_num, so calls that share both values become one row showing the
     * latest call and the number of calls as count. For example, remote A missed at 10 and 20 with
     * number 1 and answered at 30 with number 2 gives two rows: start 20 with count 2, and start
     * 30 with count 1.
     */
    private Cursor queryAllCalls(
            Uri uri,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        SQLiteDatabase db = this.dbHelper != null ? this.dbHelper.getReadableDatabase() : null;
        if (db == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT uuid, type, status, remote, remote_id, MAX(start) start, end, running_num, " +
                "COUNT(1) count FROM ");

        sb.append(TBL_CALLS);
        sb.append(" ");
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" WHERE ");
            sb.append(selection);
        }

        sb.append(" GROUP BY ");
        sb.append("remote");
        sb.append(", ");
        sb.append("running_num");

        if (TextUtils.isEmpty(sortOrder)) {
            sb.append(" ORDER BY start DESC");
        } else {
            sb.append(" ORDER BY ");
            sb.append(sortOrder);
        }

        return db.rawQuery(sb.toString(), selectionArgs);
    }

    static class HistoryDbHelper extends SQLiteOpenHelper {

        public HistoryDbHelper(Context context, long userId) {
            // The file name is history.db for user ids of 0 or below, and for example 7_history.db
            // for user 7.
            super(context, userId > 0 ? userId + "_" + DB_NAME : DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_C_TBL_CALLS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Files older than version 8 are rebuilt empty and lose every row. A version 8 file
            // keeps its rows, gains running_num and is back-filled.
            if (oldVersion < 8) {
                db.execSQL("drop table if exists " + TBL_CALLS);
                db.execSQL(SQL_C_TBL_CALLS);
            } else if (oldVersion == 8) {
                db.execSQL("ALTER TABLE " + TBL_CALLS + " ADD running_num LONG DEFAULT(0);");
                upgrade8to9(db);
            }
        }

        // Numbers consecutive calls per remote; the number advances whenever the
        // missed/not-missed state changes from the previous call of that remote.
        private void upgrade8to9(SQLiteDatabase db) {

            Cursor cursor = null;
            Map<String, Long> mapToUpdate = new HashMap<>();
            try {
                // GROUP BY rowId yields one row per record, and the loop treats the order returned
                // here as call order.
                cursor = db.rawQuery("SELECT * FROM " + TBL_CALLS + " GROUP BY rowId ", new String[] { });

                // One counter is shared by all remotes, so a number marks a single run instead of
                // restarting per remote. For example, A missed gets 1, A missed again stays 1, B
                // not missed gets 2, and A not missed gets 3.
                long curNum = 0;

                Map<String, SipCallStatusType> remoteToStatus =
                        new HashMap<String, SipCallStatusType>();

                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    String remote = cursor.getString(cursor.getColumnIndex("remote"));
                    SipCallStatusType status = getStatus(cursor);
                    // A remote's first call finds no earlier status, so sameStatus returns false
                    // and the call starts a new number.
                    if (!sameStatus(remoteToStatus.get(remote), status)) {
                        curNum++;
                    }
                    mapToUpdate.put(uuid, curNum);
                    remoteToStatus.put(remote, status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {}
                }
            }

            // Writes one update per uuid after the cursor has been closed.
            for (Map.Entry<String, Long> e : mapToUpdate.entrySet()) {
                ContentValues cvs = new ContentValues();
                cvs.put("running_num", e.getValue());
                db.update(TBL_CALLS, cvs, "uuid = ?", new String[] { e.getKey() });
            }
        }

        /**
         * Compares only missed against not missed, so any two non-missed statuses count as equal,
         * and a null earlier status never matches.
         */
        private boolean sameStatus(SipCallStatusType status1, SipCallStatusType status2) {
            if (status1 == null) {
                return false;
            } else if (status1 == SipCallStatusType.Missed && status2 == SipCallStatusType.Missed) {
                return true;
            } else if (status1 != SipCallStatusType.Missed && status2 != SipCallStatusType.Missed) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A status that is null or not a SipCallStatusType name is treated as Missed, because
         * valueOf throws and the default stays.
         */
        private SipCallStatusType getStatus(Cursor cursor) {
            String status = cursor.getString(cursor.getColumnIndex("status"));
            SipCallStatusType ret = SipCallStatusType.Missed;
            try {
                ret = SipCallStatusType.valueOf(status);
            } catch (Exception e) { }
            return ret;
        }
    }
}
