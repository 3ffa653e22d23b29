/*
 * Reads and writes stored SIP accounts by calling the UserContentProvider instance held by
 * SipContext directly, not through a ContentResolver. Each write packs a UserData into
 * ContentValues using the provider's column names, and query turns every row back into a UserData.
 */
package cn.jaldevel.sc_sip.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.UserContentProvider;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
    private SipContext sipContext;
    private Context context;

    public UserManager(SipContext sipContext, Context context) {
        this.sipContext = sipContext;
        this.context = context;
    }

    /**
     * All four columns are put, so the provider's checkValues passes. The URI the provider returns
     * is discarded.
     */
    public void insert(UserData user) {
        ContentValues values = new ContentValues();
        values.put("username", user.username);
        values.put("password", user.password);
        values.put("host", user.host);
        values.put("port", user.port);

        UserContentProvider contentProvider = sipContext.getUserContentProvider();
        contentProvider.insert(UserContentProvider.URI_USER, values);
    }

    public void clearLocalData() {
        UserContentProvider contentProvider = sipContext.getUserContentProvider();
        // The bulk URI with no selection deletes every stored row.
        contentProvider.delete(UserContentProvider.URI_USER, null, null);
    }

    public int delete(int userId) {
        UserContentProvider contentProvider = sipContext.getUserContentProvider();
        Uri uri = UserContentProvider.URI_USER.buildUpon().appendPath(String.valueOf(userId)).build();
        // Because this is an id URI, the provider deletes by the id in the path. The selection and
        // arguments passed here have no effect on which row is removed.
        return contentProvider.delete(uri, "_id = ?", new String[] {
                String.valueOf(userId)
        });
    }

    public int update(UserData user) {
        ContentValues values = new ContentValues();
        // _id is included in the values, so the update writes the row's same id back into it.
        values.put("_id", user.id);
        values.put("username", user.username);
        values.put("password", user.password);
        values.put("host", user.host);
        values.put("port", user.port);

        UserContentProvider contentProvider = sipContext.getUserContentProvider();
        // The bulk URI passes this selection through, which limits the update to the row whose _id
        // matches. The result is the number of rows changed, or 0 if none matched.
        return contentProvider.update(UserContentProvider.URI_USER, values, "_id = ?", new String[] {
                String.valueOf(user.id)
        });
    }

    public List<UserData> query() {
        List<UserData> users = new ArrayList<>();

        Cursor cursor = null;

        try {
            // With no sort order, rows come back ordered by username. A null cursor from a failed
            // query yields an empty list.
            cursor = sipContext.getUserContentProvider().query(UserContentProvider.URI_USER, null, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String password = cursor.getString(cursor.getColumnIndex("password"));
                    String host = cursor.getString(cursor.getColumnIndex("host"));
                    int port = cursor.getInt(cursor.getColumnIndex("port"));
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));

                    UserData user = new UserData(username, password, host, port, id);
                    users.add(user);
                }
            }
        } finally {
            // The cursor is closed even if reading a row throws, and any error from close is
            // ignored.
            if(cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
        }

        return users;
    }
}
