/*
 * Stores, reads and deletes meeting-history rows through the MeetingContentProvider held by the
 * shared SipContext. Each method only picks a URI and forwards its arguments. Queries return the
 * provider's Cursor, which the caller must close.
 */
package cn.jaldevel.sc_sip.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.MeetingContentProvider;

public class MeetingHistoryManager {

    private Context context;
    private SipContext sipContext;

    public MeetingHistoryManager(Context context, SipContext sipContext) {
        this.context = context;
        this.sipContext = sipContext;
    }

    public void insert(ContentValues values) {
        // Whatever the provider's insert returns is not passed back to the caller.
        sipContext.getMeetingContentProvider().insert(MeetingContentProvider.URI_MEETINGS, values);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sipContext.getMeetingContentProvider().query(MeetingContentProvider.URI_MEETINGS, projection, selection,
                selectionArgs, sortOrder);
    }

    public Cursor queryGroupByRemoteTels(String[] projection, String selection, String[] selectionArgs,
                                         String sortOrder) {
        // Targets the meetings/groupby/remote_tel path with the caller's projection, selection and
        // sort order.
        return sipContext.getMeetingContentProvider().query(Uri.parse("content://cn.jaldevel.meeting/meetings/groupby/remote_tel"),
                projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryByUUID(String uuid) {
        // The uuid becomes the last path segment, so "m7" addresses meetings/m7.
        return sipContext.getMeetingContentProvider().query(Uri.parse("content://cn.jaldevel.meeting/meetings/" + uuid), null,
                null, null, null);
    }

    public void deleteByUUID(String uuid) {
        // Uses the same per-uuid path as queryByUUID, so the URI chooses the row and no selection
        // is needed.
        sipContext.getMeetingContentProvider().delete(Uri.parse("content://cn.jaldevel.meeting/meetings/" + uuid), null,
                null);
    }

    public void clearDatas() {
        // Deletes on URI_MEETINGS with no selection, so it covers whatever the provider treats as
        // all meetings.
        sipContext.getMeetingContentProvider().delete(MeetingContentProvider.URI_MEETINGS, null, null);
    }
}
