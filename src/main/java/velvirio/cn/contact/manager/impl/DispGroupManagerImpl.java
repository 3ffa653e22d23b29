/*
 * Keeps an in-memory cache of DispGroup records, indexed by id and by group number, in step with a
 * local DAO table and a remote API. Remote loads fetch a full, single or time-filtered list and
 * sort each record into update, insert or delete. They apply those to the maps through the silence
 * methods, then write the database and record a per-token update time in the default
 * SharedPreferences. Local loads rebuild the maps from active database rows. Lookups try the maps
 * before the database. Most paths end by broadcasting a ContactEventArgs intent. After recycle,
 * pending callbacks return early.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.api.ContactApi;
import velvirio.cn.contact.bean.BaseListBean;
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.DispGroupDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.sc_base.DateUtils;

/**
 * 调度编组管理
 */

public class DispGroupManagerImpl implements IBaseContactServer<DispGroup> {
    private static final String TAG = DispGroupManagerImpl.class.getCanonicalName();
    private Context context;
    private RetrofitWrapper retrofitWrapper;
    private DispGroupDao dao;

    /**
     * Cache keyed by group id. The add paths skip records whose isActive is 0, and the update
     * paths drop records whose isActive is not 1. Reads and writes lock on this map.
     */
    private final Map<Long, DispGroup> dispGroupsMap = new HashMap<>();
    /**
     * Cache keyed by group number. Null numbers and "0" are never stored, which is why
     * getDispGroupByTel returns null for "0" without looking.
     */
    private final Map<String, DispGroup> telDispGroupsMap = new HashMap<>();

    /**
     * The DAO stays null when the session or its DispGroupDao is missing. Every database step
     * checks for null, so the class then runs on the in-memory maps alone.
     */
    public DispGroupManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        if (daoSession != null && daoSession.getDispGroupDao() != null)
            this.dao = daoSession.getDispGroupDao();
    }

    /**
     * Fetches the whole group list with all three filters null. It merges the result into the
     * cache and persists it without deleting anything, so rows missing from the response stay
     * cached and stored.
     */
    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
        retrofitWrapper.create(ContactApi.class)
                .getDispGroupList(null, null, null)
                .enqueue(new Callback<BaseListBean<DispGroup>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<DispGroup>> call, Response<BaseListBean<DispGroup>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseListBean<DispGroup> baseListBean = response.body();
                        if (baseListBean != null && baseListBean.getCode() == 0 && baseListBean.getData() != null) {
                            Log.i(TAG, "DispGroup size : " + baseListBean.getData().size());
                            List<DispGroup> updates = new ArrayList<>();
                            List<DispGroup> insters = new ArrayList<>();
                            for (DispGroup dispGroup : baseListBean.getData()) {
                                // The choice depends only on whether the id is already cached. A
                                // cached id with isActive 0 still lands in updates, and
                                // batchUpdateSilence then removes it from the id map.
                                if (dispGroupsMap.containsKey(dispGroup.getId())) {
                                    updates.add(dispGroup);
                                } else {
                                    insters.add(dispGroup);
                                }
                            }
                            // Updates must go first while the old entries are still in the id map.
                            // batchUpdateSilence reads each previous entry to clear its old
                            // number.
                            batchUpdateSilence(updates);
                            batchAddSilence(insters);


                            // Without a DAO the database write and the update time are skipped,
                            // but the loaded event below is still broadcast. Only a successful
                            // response records a new update time. The failure branches leave the
                            // last stored time unchanged.
                            if (dao != null) {
                                // The full payload is stored, inactive rows included.
                                // loadLocalData filters them out later through its IsActive query.
                                dao.insertOrReplaceInTx(baseListBean.getData());
                                saveUpdateTime();
                            }
                        } else if (baseListBean != null && !TextUtils.isEmpty(baseListBean.getMessage())) {
                            // A non-empty server message is shown as is. Any other failure,
                            // including a null body, shows the fixed text in the else branch.
                            Toast.makeText(context, baseListBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                        }
                        // Reached on success and on both error-response branches, but not from
                        // onFailure. Listeners hear nothing when the request itself fails.
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    // A transport failure only logs and shows a toast. The cache, the database and
                    // the update time are left as they were.
                    @Override
                    public void onFailure(Call<BaseListBean<DispGroup>> call, Throwable t) {
                        Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "群组加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same flow as loadRemoteData, but for one id. The single record goes through updateSilence or
     * addSilence and is written with insertOrReplace.
     */
    @Override
    public void loadSingleRemoteData(int id) {
        Log.w(TAG, "loadSingleRemoteData");
        retrofitWrapper.create(ContactApi.class)
                .getDispGroupDetail(id)
                .enqueue(new Callback<BaseObjectBean<DispGroup>>() {
                    @Override
                    public void onResponse(Call<BaseObjectBean<DispGroup>> call, Response<BaseObjectBean<DispGroup>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseObjectBean<DispGroup> baseObjectBean = response.body();
                        if (baseObjectBean != null && baseObjectBean.getCode() == 0 && baseObjectBean.getData() != null) {
                            DispGroup dispGroup = baseObjectBean.getData();
                            // updateSilence needs the id to be cached already, because it reads
                            // the previous entry. This check routes new ids to addSilence instead.
                            if (dispGroupsMap.containsKey(dispGroup.getId()))
                                updateSilence(dispGroup);
                            else
                                addSilence(dispGroup);

                            if (dao != null) {
                                dao.insertOrReplace(dispGroup);
                                saveUpdateTime();
                            }
                        } else if (baseObjectBean != null && !TextUtils.isEmpty(baseObjectBean.getMessage())) {
                            Toast.makeText(context, baseObjectBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "查询调度快捷组详情错误", Toast.LENGTH_SHORT).show();
                        }
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseObjectBean<DispGroup>> call, Throwable t) {
                        Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "群组加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Rebuilds both maps from the database. Without a DAO it leaves them empty and still
     * broadcasts the loaded event.
     */
    @Override
    public void loadLocalData() {
        Log.w(TAG, "loadLocalData");
        // Clearing first means that groups removed or deactivated in the database since the last
        // load do not stay cached.
        synchronized (dispGroupsMap) {
            dispGroupsMap.clear();
        }
        synchronized (telDispGroupsMap) {
            telDispGroupsMap.clear();
        }

        if (dao != null) {
            // Only rows with IsActive equal to 1 are read. The inactive rows that the remote loads
            // store are never cached from here.
            List<DispGroup> list = dao.queryBuilder().where(DispGroupDao.Properties.IsActive.eq(1)).list();
            batchAddSilence(list);
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    /**
     * Wipes the table, the stored update time and both maps. It then broadcasts ACTION_RESET
     * instead of ACTION_LOADED so listeners can tell a reset from a load.
     */
    @Override
    public void clearLocalData() {
        Log.w(TAG, "clearLocalData");
        if (dao != null) {
            dao.deleteAll();
        }
        // Writes an empty string under the same token-specific key that saveUpdateTime uses.
        clearUpdateTime();
        synchronized (dispGroupsMap) {
            dispGroupsMap.clear();
        }
        synchronized (telDispGroupsMap) {
            telDispGroupsMap.clear();
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
    }

    /**
     * Removes groups locally; no request is sent. ids is resolved against the id map, so an id
     * that is stored in the database but not cached is not deleted.
     */
    @Override
    public void clearSingleRemoteData(String ids) {
        Log.w(TAG, "clearSingleRemoteData");
        List<DispGroup> delList = getListByIds(ids);

        if (dao != null) {
            dao.deleteInTx(delList);
        }

        for (DispGroup dispGroup : delList) {
            synchronized (dispGroupsMap) {
                dispGroupsMap.remove(dispGroup.getId());
            }
            synchronized (telDispGroupsMap) {
                telDispGroupsMap.remove(dispGroup.getGroupNo());
            }
        }
        // The update time is refreshed even though nothing was fetched.
        saveUpdateTime();
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    /**
     * Asks the server for changes since updateTime. Each returned record is kept, removed or added
     * according to its isActive flag and whether its id is cached.
     */
    @Override
    public void loadRemoteChangeByTime(String updateTime) {
        Log.w(TAG, "loadRemoteData");
        retrofitWrapper.create(ContactApi.class)
                .getDispGroupList(null, null, updateTime)
                .enqueue(new Callback<BaseListBean<DispGroup>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<DispGroup>> call, Response<BaseListBean<DispGroup>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseListBean<DispGroup> baseListBean = response.body();
                        if (baseListBean != null && baseListBean.getCode() == 0 && baseListBean.getData() != null) {
                            Log.i(TAG, "DispGroup size : " + baseListBean.getData().size());
                            final List<DispGroup> updates = new ArrayList<>();
                            final List<DispGroup> insters = new ArrayList<>();
                            final List<DispGroup> deletes = new ArrayList<>();

                            for (DispGroup dispGroup : baseListBean.getData()) {
                                // Example: cached id 5 with isActive 1 goes to updates, cached id
                                // 6 with isActive 0 goes to deletes, and uncached id 7 goes to
                                // insters whatever its flag.
                                if (dispGroupsMap.containsKey(dispGroup.getId()) && dispGroup.getIsActive() == 1) {//有数据//未删除
                                    updates.add(dispGroup);
                                } else if (dispGroupsMap.containsKey(dispGroup.getId()) && dispGroup.getIsActive() == 0) {//有数据//删除
                                    deletes.add(dispGroup);
                                } else {//没数据
                                    insters.add(dispGroup);
                                }
                            }
                            // Deletes go through batchUpdateSilence, which removes them from the
                            // id map because their isActive is 0. They are applied before updates
                            // and inserts.
                            batchUpdateSilence(deletes);
                            batchUpdateSilence(updates);
                            batchAddSilence(insters);

                            if (dao == null) {
                                // Without a DAO only the database write and the update time are
                                // skipped; the loaded event is still broadcast.
                                sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                                return;
                            }

                            // The transaction is queued on the async session. saveUpdateTime and
                            // the broadcast below can therefore run before these writes have
                            // finished.
                            dao.getSession().startAsyncSession().runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    dao.insertOrReplaceInTx(updates);
                                    dao.insertOrReplaceInTx(insters);
                                    dao.deleteInTx(deletes);
                                    // Detaching clears the DAO's entity cache after the batch, so
                                    // later queries build fresh objects from the table.
                                    dao.detachAll();
                                }
                            });
                            saveUpdateTime();
                        } else if (baseListBean != null && !TextUtils.isEmpty(baseListBean.getMessage())) {
                            Toast.makeText(context, baseListBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                        }

                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<DispGroup>> call, Throwable t) {
                        Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "群组加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Drops the context, wrapper and DAO and empties both maps. Callbacks that arrive later see
     * the null context and return before touching anything.
     */
    @Override
    public void recycle() {
        Log.w(TAG, "recycle");
        this.context = null;
        this.retrofitWrapper = null;
        this.dao = null;

        synchronized (dispGroupsMap) {
            dispGroupsMap.clear();
        }

        synchronized (telDispGroupsMap) {
            telDispGroupsMap.clear();
        }
    }

    /**
     * Callers pass only ids that are already cached. The previous entry is read first, so that its
     * old number can be removed from the number index.
     */
    @Override
    public void batchUpdateSilence(Collection<DispGroup> dispGroups) {
        for (DispGroup dispGroup : dispGroups) {
            DispGroup tempDispGroup = dispGroupsMap.get(dispGroup.getId());
            synchronized (dispGroupsMap) {
                // Only an isActive of exactly 1 keeps the record. Any other value removes it,
                // whereas batchAddSilence skips only exactly 0.
                if (dispGroup.getIsActive().equals(1))
                    dispGroupsMap.put(dispGroup.getId(), dispGroup);
                else
                    dispGroupsMap.remove(dispGroup.getId());
            }

            synchronized (telDispGroupsMap) {
                // The old number is removed before the new one is put. A group renumbered from
                // "100" to "200" loses "100" and gains "200". The number index is updated from the
                // incoming record even when the record is removed from the id map.
                if (tempDispGroup.getGroupNo() != null && !tempDispGroup.getGroupNo().equals("0"))
                    telDispGroupsMap.remove(tempDispGroup.getGroupNo());
                if (dispGroup.getGroupNo() != null && !dispGroup.getGroupNo().equals("0"))
                    telDispGroupsMap.put(dispGroup.getGroupNo(), dispGroup);
            }
        }
    }

    /**
     * The single-record form of batchUpdateSilence, with the same requirement that the id is
     * already cached.
     */
    @Override
    public void updateSilence(DispGroup dispGroup) {
        DispGroup tempDispGroup = dispGroupsMap.get(dispGroup.getId());
        synchronized (dispGroupsMap) {
            if (dispGroup.getIsActive().equals(1))
                dispGroupsMap.put(dispGroup.getId(), dispGroup);
            else
                dispGroupsMap.remove(dispGroup.getId());
        }
        synchronized (telDispGroupsMap) {
            if (tempDispGroup.getGroupNo() != null && !tempDispGroup.getGroupNo().equals("0"))
                telDispGroupsMap.remove(tempDispGroup.getGroupNo());
            if (dispGroup.getGroupNo() != null && !dispGroup.getGroupNo().equals("0"))
                telDispGroupsMap.put(dispGroup.getGroupNo(), dispGroup);
        }
    }

    /**
     * Adds each record whose isActive is not 0 to the id map. It adds the record to the number
     * index too, unless its number is null or "0". An existing entry with the same key is
     * overwritten.
     */
    @Override
    public void batchAddSilence(Collection<DispGroup> dispGroups) {
        for (DispGroup dispGroup : dispGroups) {
            if (dispGroup.getIsActive().equals(0)) continue;
            synchronized (dispGroupsMap) {
                dispGroupsMap.put(dispGroup.getId(), dispGroup);
            }
            // The number index takes a separate lock, taken only after the id-map lock has been
            // released, so the two maps are never locked together.
            if (dispGroup.getGroupNo() != null && !dispGroup.getGroupNo().equals("0")) {
                synchronized (telDispGroupsMap) {
                    telDispGroupsMap.put(dispGroup.getGroupNo(), dispGroup);
                }
            }
        }
    }

    /**
     * The single-record form of batchAddSilence. An inactive record is ignored and nothing is
     * changed.
     */
    @Override
    public void addSilence(DispGroup dispGroup) {
        if (dispGroup.getIsActive().equals(0)) return;

        synchronized (dispGroupsMap) {
            dispGroupsMap.put(dispGroup.getId(), dispGroup);
        }

        if (dispGroup.getGroupNo() != null && !dispGroup.getGroupNo().equals("0")) {
            synchronized (telDispGroupsMap) {
                telDispGroupsMap.put(dispGroup.getGroupNo(), dispGroup);
            }
        }
    }

    /**
     * Broadcasts one group: its id and the object travel in the ContactEventArgs extra. obj must
     * not be null. The context must still be set, so callers use this before recycle.
     */
    @Override
    public void sendEvent(String action, DispGroup obj) {
        Intent intent = new Intent(action);
        ContactEventArgs contactEventArgs = new ContactEventArgs(ContactEventArgs.TYPE_DISP_GROUP, obj.getId(), obj);
        intent.putExtra("Extra_AbsEventArgs", contactEventArgs);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a list-level event that carries only the DISP_GROUP type and no object.
     */
    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        ContactEventArgs contactEventArgs = new ContactEventArgs(ContactEventArgs.TYPE_DISP_GROUP);
        intent.putExtra("Extra_AbsEventArgs", contactEventArgs);
        context.sendBroadcast(intent);
    }

    /**
     * Splits ids on commas and keeps the cached groups whose id, turned into a string, matches a
     * token exactly. Example: "3,8" matches ids 3 and 8. "3, 8" matches only 3, because the token
     * is " 8". A single id without a comma becomes a one-element list.
     */
    @Override
    public List<DispGroup> getListByIds(String ids) {
        List<DispGroup> list = new ArrayList<>();
        List<String> tokenList = new ArrayList<>();
        if (ids.contains(",")) {
            String temp[] = ids.split(",");
            tokenList = Arrays.asList(temp);
        } else {
            tokenList.add(ids);
        }

        synchronized (dispGroupsMap) {
            for (DispGroup g : dispGroupsMap.values()) {
                // Only cached groups are searched, so the result never holds more groups than
                // there are tokens that match cached ids.
                if (tokenList.contains(String.valueOf(g.getId()))) list.add(g);
            }
        }
        return list;
    }

    /**
     * Reads from the database only, under the id-map lock. It applies no IsActive filter and
     * returns an empty list when there is no DAO.
     */
    public List<DispGroup> getDispGroupByType(Integer type) {
        synchronized (dispGroupsMap) {
            List<DispGroup> list = new ArrayList<>();
            if (dao != null)
                list.addAll(dao.queryBuilder().where(DispGroupDao.Properties.GroupType.eq(type)).list());
            return list;
        }
    }

    /**
     * Returns a copy, so callers can iterate it while the cache changes.
     */
    public List<DispGroup> getAllDispGroup() {
        synchronized (dispGroupsMap) {
            List<DispGroup> list = new ArrayList<>();
            list.addAll(dispGroupsMap.values());
            return list;
        }
    }

    /**
     * The cache answers first. Otherwise the database row is returned without an IsActive check,
     * so this can return a group that loadLocalData would not cache.
     */
    public DispGroup getDispGroupById(long id) {
        synchronized (dispGroupsMap) {
            if (dispGroupsMap.containsKey(id)) {
                return dispGroupsMap.get(id);
            }
        }

        if (dao != null) {
            List<DispGroup> list = dao.queryBuilder().where(DispGroupDao.Properties.Id.eq(id)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Empty input and "0" return null at once, matching the numbers that are never indexed.
     */
    public DispGroup getDispGroupByTel(String tel) {
        if (TextUtils.isEmpty(tel) || "0".equals(tel)) {
            return null;
        }

        synchronized (telDispGroupsMap) {
            if (telDispGroupsMap.containsKey(tel)) {
                return telDispGroupsMap.get(tel);
            }
        }

        if (dao != null) {
            List<DispGroup> list = dao.queryBuilder().where(DispGroupDao.Properties.GroupNo.eq(tel)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }


    /**
     * Members are not cached or stored. Each response is handed to the callback and nothing else
     * is done with it. Unlike the load methods, this one does not check the context, because it
     * shows no toasts.
     */
    public void requestDispGroupMembers(Long dispGroupId, Long centerId, ICallBack<List<DispMember>> iCallBack) {
        retrofitWrapper.create(ContactApi.class)
                .requestDispGroupMembers(dispGroupId, centerId)
                .enqueue(new Callback<BaseListBean<DispMember>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<DispMember>> call, Response<BaseListBean<DispMember>> response) {
                        if (iCallBack != null) {
                            BaseListBean<DispMember> baseListBean = response.body();
                            if (baseListBean != null && baseListBean.getCode() == 0 && baseListBean.getData() != null) {
                                iCallBack.onResponseSuccess(baseListBean.getData());
                            } else if (baseListBean != null && !TextUtils.isEmpty(baseListBean.getMessage())) {
                                iCallBack.onResponseFail(baseListBean.getCode(), baseListBean.getMessage());
                            } else {
                                // A null body, or an error with no message, is reported through
                                // onFailure with a generic Throwable instead of onResponseFail.
                                Throwable throwable = new Throwable("response error");
                                iCallBack.onFailure(throwable);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<DispMember>> call, Throwable t) {
                        if (iCallBack != null) {
                            iCallBack.onFailure(t);
                        }
                    }
                });
    }

    /**
     * The key is the fixed prefix with the wrapper's token appended, so each token keeps its own
     * time. For example, token "abc" stores under the prefix followed by "abc".
     */
    private void saveUpdateTime() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String now = DateUtils.formatTimeSecond(DateUtils.now());
        editor.putString("velvirio.cn.contact.ContactEventArgs.KEY_DISP_GROUP_UPDATED" + retrofitWrapper.getToken(), now);
        editor.apply();
    }

    /**
     * Uses the same token-dependent key, so it must run before recycle nulls the context and the
     * wrapper.
     */
    private void clearUpdateTime() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("velvirio.cn.contact.ContactEventArgs.KEY_DISP_GROUP_UPDATED" + retrofitWrapper.getToken(), "");
        editor.apply();
    }

}
