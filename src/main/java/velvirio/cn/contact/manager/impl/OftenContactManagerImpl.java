/*
 * Records how often contacts are used, as rows in a DAO table identified by source, data type and
 * data id. It reads back the meeting members ranked by loadComparator. insertOrUpdate either bumps
 * an existing row's use count or creates a row with count 1, and most interface methods here are
 * no-ops or only log. recycle drops the context and DAO references, after which the DAO-backed
 * methods have no DAO to work with.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.OftenContactDao;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.OftenContact;

public class OftenContactManagerImpl implements IBaseContactServer<OftenContact> {
    private static final String TAG = OftenContactManagerImpl.class.getCanonicalName();
    /**
     * Example: types 2 and 1 put type 2 first. With equal types, use counts 3 and 5 put 3 first,
     * so use count ascends. The dataId tiebreak is exact only while two ids differ by less than
     * 2^31, since the difference is narrowed to int.
     */
    public static Comparator<OftenContact> loadComparator = new Comparator<OftenContact>() {
        // 先按照data_type降序, 然后用UseCount，再用dataId
        @Override
        public int compare(OftenContact x, OftenContact y) {
            int c = y.getDataType().getId() - x.getDataType().getId();
            if (c == 0) {
                c = x.getUseCount() - y.getUseCount();
            }
            if (c == 0) {
                c = (int) (x.getDataId() - y.getDataId());
            }
            return c;
        }
    };
    private Context context;
    private OftenContactDao dao;

    public OftenContactManagerImpl(Context context, DaoSession daoSession) {
        this.context = context;
        // The session is dereferenced directly, so it must not be null here.
        dao = daoSession.getOftenContactDao();
    }

    @Override
    public void loadLocalData() {
        Log.w(TAG, "loadLocalData");
    }

    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
    }

    @Override
    public void loadSingleRemoteData(int groupId) {

    }

    @Override
    public void loadRemoteChangeByTime(String timeTicket) {

    }

    @Override
    public void clearLocalData() {
        Log.w(TAG, "clearLocalData");
        // Removes every row, whatever its source or type.
        dao.deleteAll();
    }

    @Override
    public void clearSingleRemoteData(String timeTicket) {

    }

    @Override
    public List<OftenContact> getListByIds(String ids) {
        return null;
    }

    @Override
    public void updateSilence(OftenContact oftenContact) {

    }

    @Override
    public void batchUpdateSilence(Collection<OftenContact> contacts) {

    }

    @Override
    public void addSilence(OftenContact oftenContact) {

    }

    @Override
    public void batchAddSilence(Collection<OftenContact> contacts) {

    }

    @Override
    public void sendEvent(String action, OftenContact oftenContact) {

    }

    @Override
    public void sendEvent(String action) {

    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle");
        context = null;
        dao = null;
    }

    public void insertOrUpdate(OftenContact.DataType type, long dataId, String name, String tel, OftenContact.DataFromType fromType) {
        if (type == null || fromType == null) {
            // Both enums are needed to build the lookup key below.
            throw new RuntimeException("DataType or DataFromType can't be null");
        }

        // Finds the row for this source, type and id; unique expects at most one match.
        OftenContact oftenContact = dao.queryBuilder().where(OftenContactDao.Properties.DataFromType.eq(fromType.getId()),
                OftenContactDao.Properties.DataType.eq(type.getId()),
                OftenContactDao.Properties.DataId.eq(dataId)).build().unique();
        if (oftenContact != null) {
            // update
            oftenContact.setName(name);
            oftenContact.setTel(tel);
            // Example: a first call for a meeting member with id 42 inserts a row with count 1. A
            // second call refreshes its name and tel and raises the count to 2.
            oftenContact.setUseCount(oftenContact.getUseCount() + 1);

        } else {
            // insert
            oftenContact = new OftenContact();
            oftenContact.setDataType(type);
            oftenContact.setDataId(dataId);
            oftenContact.setDataFromType(fromType);
            oftenContact.setName(name);
            oftenContact.setTel(tel);
            oftenContact.setUseCount(1);
        }

        // Writes the single row in a transaction; a row loaded above is written back over itself
        // rather than duplicated.
        dao.insertOrReplaceInTx(oftenContact);
    }

    public List<OftenContact> getMeetingOftenContact() {
        List<OftenContact> list = dao.queryBuilder()
                .where(OftenContactDao.Properties.DataFromType.eq(OftenContact.DataFromType.Meeting.getId()),
                        OftenContactDao.Properties.DataType.eq(OftenContact.DataType.Member.getId()))
                .build()
                .list();
        // Every row here has the Member type, so the order reduces to use count ascending, then
        // dataId.
        Collections.sort(list, loadComparator);
        return list;
    }
}
