/*
 * Mirrors the device phone book into two in-memory maps: contact id to contact, and each phone
 * number to its contact. loadLocalData rebuilds both in full from the contacts provider's phone
 * rows, ordered by sort_key. initDataObserver registers a ContentObserver on the contacts URI; its
 * callbacks run on a dedicated HandlerThread and trigger that same reload, and recycle unregisters
 * it and empties the maps. A broadcast follows each full load and each clear, and lookups are
 * offered by id, by exact number and by a fallback scan.
 */
package velvirio.cn.contact.manager.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.sc_base.log.SCLog;

public class LocalContactManagerImpl implements IBaseContactServer<LocalContact> {
    private static final String URI_CONTACTS = "content://com.android.contacts/contacts";
    private static final String TAG = LocalContactManagerImpl.class.getCanonicalName();
    /**
     * Keyed by the contact id narrowed to int.
     */
    private final Map<Integer, LocalContact> localContactMap = new HashMap<>();
    /**
     * One entry per stored number, each pointing at the owning contact.
     */
    private final Map<String, LocalContact> telContactMap = new HashMap<>();
    private Context context;
    /**
     * Created once and reused; it hosts the observer's callbacks so reloads run off the caller's
     * thread.
     */
    private HandlerThread handleLoadDataThread;
    private ContentObserver contentObserver;

    public LocalContactManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void loadLocalData() {
        Log.e(TAG, "loadLocalData");
        // Both maps are emptied before the query runs, so lookups from other threads during a
        // reload see no contacts until the maps are refilled below.
        synchronized (localContactMap) {
            localContactMap.clear();
        }
        synchronized (telContactMap) {
            telContactMap.clear();
        }

        // Groups phone rows by contact id, because the phone table returns one row per number.
        Map<Long, LocalContact> map = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA1, "sort_key"};
            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "sort_key");

            if (cur != null && cur.moveToFirst()) {
                do {
                    long id = cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                    String sortKey = cur.getString(cur.getColumnIndex("sort_key"));
                    // Example: rows (12, "Ann", "100") and (12, "Ann", "200") become one contact
                    // with phones ["100","200"]. A later non-null name that differs replaces the
                    // earlier one.
                    if (map.containsKey(id)) {
                        LocalContact localContact = map.get(id);
                        //追加电话号码
                        localContact.addPhoneNumber(number);
                        if (!localContact.getName().equals(name) && name != null) {
                            localContact.setName(name);
                        }

                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(number);
                        // A missing display name becomes "" and is then replaced by the first
                        // phone number, so nameless contacts still show something.
                        if (name == null) {
                            name = "";
                        }
                        // The long contact id is narrowed to int here, keeping only its low 32
                        // bits.
                        LocalContact localContact = new LocalContact((int) id, name, list, sortKey);
                        if (TextUtils.isEmpty(localContact.getName())) {
                            localContact.setName(localContact.getFirstPhone(), true);
                        }
                        map.put(id, localContact);
                    }
                } while (cur.moveToNext());
            }

        } catch (Exception ex) {
            SCLog.e(TAG, ex.toString());
        } finally {
            try {
                if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        synchronized (localContactMap) {
            for (LocalContact contact : map.values()) {
                // A contact with no name and no numbers is skipped in both maps.
                if (TextUtils.isEmpty(contact.getName()) && contact.getPhone().size() == 0) {
                    //找到的联系人没名字，而且也没存电话信息，这部分数据不保存
                    continue;
                }
                localContactMap.put(contact.getId(), contact);
            }
        }

        //存储为hashmap
        synchronized (telContactMap) {
            for (LocalContact contact : map.values()) {
                if (TextUtils.isEmpty(contact.getName()) && contact.getPhone().size() == 0) {
                    //找到的联系人没名字，而且也没存电话信息，这部分数据不保存
                    continue;
                }
                // When two contacts share a number, the one visited later in the HashMap iteration
                // owns the key.
                for (String tel : contact.getPhone()) {
                    telContactMap.put(tel, contact);
                }
            }
        }
        // Sent only after both maps are filled, so receivers see complete data.
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    @Override
    public void loadRemoteData() {

    }

    @Override
    public void loadSingleRemoteData(int groupId) {

    }

    @Override
    public void loadRemoteChangeByTime(String timeTicket) {

    }

    @Override
    public void clearLocalData() {
        synchronized (localContactMap) {
            localContactMap.clear();
        }
        synchronized (telContactMap) {
            telContactMap.clear();
        }
        // Listeners are told to reset only after both maps are empty.
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
    }

    @Override
    public void clearSingleRemoteData(String timeTicket) {

    }

    @Override
    public List<LocalContact> getListByIds(String ids) {
        return null;
    }

    @Override
    public void updateSilence(LocalContact localContact) {

    }

    @Override
    public void batchUpdateSilence(Collection<LocalContact> dispMembers) {

    }

    @Override
    public void addSilence(LocalContact localContact) {

    }

    @Override
    public void batchAddSilence(Collection<LocalContact> dispMembers) {

    }

    @Override
    public void sendEvent(String action, LocalContact localContact) {
        Intent intent = new Intent(action);
        // Unlike the plain overload, this event carries the contact itself, with 0L as the numeric
        // argument.
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_LOCAL_CONTACT, 0L, localContact);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_LOCAL_CONTACT);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    /**
     * Returns a copy taken under the lock, so callers may iterate it freely; its order follows the
     * HashMap, not sort_key.
     */
    public List<LocalContact> getAllLocalContacts() {
        synchronized (localContactMap) {
            List<LocalContact> contacts = new ArrayList<>();
            contacts.addAll(localContactMap.values());
            return contacts;
        }
    }

    public LocalContact getLocalContactById(int id) {
        synchronized (localContactMap) {
            if (localContactMap.containsKey(id)) {
                return localContactMap.get(id);
            }
            return null;
        }
    }

    /**
     * Matching is exact string equality, so the same number written with spaces or a country
     * prefix is not found.
     */
    public LocalContact getLocalContactByTel(String tel) {
        synchronized (telContactMap) {
            if (telContactMap.containsKey(tel)) {
                return telContactMap.get(tel);
            }
            return null;
        }
    }

    /**
     * Falls back to a linear scan over the id map while holding its lock, and only considers
     * contacts that have a name.
     */
    public LocalContact getLocalContactByAllTel(String tel) {
        LocalContact lc = getLocalContactByTel(tel);
        if (lc == null) {
            synchronized (localContactMap) {
                for (Map.Entry<Integer, LocalContact> entry : localContactMap.entrySet()) {
                    LocalContact l = entry.getValue();
                    if (l != null) {
                        if (!TextUtils.isEmpty(l.getName()) && l.getPhone() != null && l.getPhone().size() > 0) {
                            // contains compares each stored number with equals, so this fallback
                            // also needs an exact match.
                            if (l.getPhone().contains(tel)) {
                                return l;
                            }
                        }
                    }
                }
            }
        }
        return lc;
    }

    @Override
    public void recycle() {
        // The observer is released first because that step still needs the context, which is
        // nulled right after.
        distroyDataObserver();
        context = null;
        synchronized (localContactMap) {
            localContactMap.clear();
        }
        synchronized (telContactMap) {
            telContactMap.clear();
        }
    }

    /**
     * Each call starts the shared thread if needed and registers a new observer on the contacts
     * URI with notifyForDescendants true, so a change to any contact beneath it triggers a reload.
     * The new observer replaces the one held in contentObserver.
     */
    public void initDataObserver() {
        if (handleLoadDataThread == null) {
            handleLoadDataThread = new HandlerThread(TAG + ".handleLoadDataThread");
        }
        if (!handleLoadDataThread.isAlive()) {
            handleLoadDataThread.start();
        }

        final ContentResolver localResolver = context.getContentResolver();
        Uri uri = Uri.parse(URI_CONTACTS);
        contentObserver = new ContentObserver(new Handler(handleLoadDataThread.getLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                // Runs on the handler thread, so the full reload and its broadcast happen off the
                // main thread.
                loadLocalData();
            }
        };
        localResolver.registerContentObserver(uri, true, contentObserver);
    }

    //释放资源
    private void distroyDataObserver() {
        // Stops the thread's looper, then detaches the observer so no further change triggers a
        // reload.
        if (contentObserver != null) {
            handleLoadDataThread.quit();
            final ContentResolver localResolver = context.getContentResolver();
            localResolver.unregisterContentObserver(contentObserver);
        }
    }
}
