/*
 * Reads and deletes call-history rows by passing each request to the SipContentProvider taken from
 * the shared SipContext. Each method differs only in the URI it targets and the arguments it
 * forwards. Queries return the provider's Cursor unchanged, so the caller must close it.
 */
package cn.jaldevel.sc_sip.history;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.storage.SipContentProvider;

@SuppressWarnings("unused")
public class CallHistoryManager {

    private Context context;
    private SipContext sipContext;

    public CallHistoryManager(Context context, SipContext sipContext) {
        this.context = context;
        this.sipContext = sipContext;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sipContext.getSipContentProvider().query(SipContentProvider.URI_CALLS, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Takes the same arguments as query, but sends them to the calls/groupby/remote path instead
     * of URI_CALLS.
     */
    public Cursor queryGroupByRemoteTel(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sipContext.getSipContentProvider().query(Uri.parse("content://cn.jaldevel.sip/calls/groupby/remote"),
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Sends the request to the calls/all path, so the provider decides how its result differs from
     * URI_CALLS.
     */
    public Cursor queryAllCalls(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return sipContext.getSipContentProvider().query(Uri.parse("content://cn.jaldevel.sip/calls/all"), projection,
                selection, selectionArgs, sortOrder);
    }

    /**
     * The uuid is appended as the last path segment, so "42ab" addresses calls/42ab. No
     * projection, selection or sort order is passed.
     */
    public Cursor queryByUUID(String uuid) {
        return sipContext.getSipContentProvider().query(Uri.parse("content://cn.jaldevel.sip/calls/" + uuid), null,
                null, null, null);
    }


    /**
     * Deletes every call row whose remote column equals the argument, which is bound to the single
     * ? placeholder.
     */
    public void deleteData(String id) {
        sipContext.getSipContentProvider().delete(SipContentProvider.URI_CALLS,
                "remote = ?", new String[]{id});
    }

    public void clearDatas() {
        // Passes no selection and no arguments, so the provider receives an unrestricted delete on
        // URI_CALLS.
        sipContext.getSipContentProvider().delete(SipContentProvider.URI_CALLS, null, null);
    }

}
