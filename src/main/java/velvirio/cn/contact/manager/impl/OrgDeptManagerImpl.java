/*
 * Keeps an in-memory map of active departments, keyed by id, in step with a greenDAO database and
 * a Retrofit contact API. A full load first asks for one list page only to learn the page count,
 * then requests every page at once; each page goes through the add/update methods into the map and
 * is written to the database in an async transaction. When every page of the run has been flagged
 * as successful, the update time is saved and a reset broadcast is sent. Incremental and
 * single-record loads update the map and database in the same way and broadcast a loaded event.
 * Lookups read the map under its lock, and getOrgDeptById falls back to the database.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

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
import velvirio.cn.contact.bean.BasePageBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.OrgDeptDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.sc_base.DateUtils;

/**
 * description ：通讯录部门数据相关方法的实现类
 * 1.网络数据加载
 * 2.网络数据更新到本地
 * 3.本地数据加载
 * 4.页面数据缓存
 */
public class OrgDeptManagerImpl implements IBaseContactServer<OrgDept> {

    private static final String TAG = OrgDeptManagerImpl.class.getCanonicalName();
    /**
     * Entries with isActive 0 are skipped or removed by the add and update methods. The map is
     * also the lock object guarding its own reads and writes below.
     */
    private final Map<Long, OrgDept> departmentsMap = new HashMap<>();
    /**
     * Outcome of each page in the current full load: true for a page that came back with code 0,
     * false for one the server rejected. It is emptied at the start of a run and after a run
     * completes.
     */
    private final Map<Integer, Boolean> flags = new HashMap<>();
    private Context context;
    private RetrofitWrapper retrofitWrapper;
    private DaoSession daoSession;
    /**
     * Stays null when the session is null or has no department DAO.
     */
    private OrgDeptDao dao;


    /**
     * Context and wrapper are stored as given. The DAO is taken from the session only when both
     * the session and its DAO exist.
     */
    public OrgDeptManagerImpl(Context mContext, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        context = mContext;
        this.daoSession = daoSession;
        this.retrofitWrapper = retrofitWrapper;
        if (daoSession != null && daoSession.getOrgDeptDao() != null) {
            dao = daoSession.getOrgDeptDao();
        }
    }

    @Override
    public void loadRemoteData() {
        // This first request passes a null page with size 500. Only the page count in its reply is
        // used; the rows it carries are not stored.
        retrofitWrapper.create(ContactApi.class)
                .queryOrgDeptList(null, 500)
                .enqueue(new Callback<BasePageBean<OrgDept>>() {
                    @Override
                    public void onResponse(retrofit2.Call<BasePageBean<OrgDept>> call, Response<BasePageBean<OrgDept>> response) {
                        Log.e(TAG, "onResponse: call = " + call.request().url().toString());
                        if (context == null) return; // recycled while the request was in flight
                        BasePageBean<OrgDept> pageBean = response.body();
                        if (pageBean != null && pageBean.getCode() == 0 && pageBean.getData() != null && pageBean.getData().getPages() > 0) {
                            int totalPage = pageBean.getData().getPages();
                            ContactApi api = retrofitWrapper.create(ContactApi.class);
                            // Shared by all page callbacks of this run to count retries per page
                            // number. A page with no entry reads as 0.
                            SparseIntArray downLoadFlag = new SparseIntArray();
                            // Drops outcomes left over from an earlier run, so completion is
                            // counted from zero.
                            flags.clear();
                            // Every page is requested at once with size 500, so replies can arrive
                            // in any order. Example: a reported page count of 3 issues requests
                            // for pages 1, 2 and 3.
                            for (int i = 1; i <= totalPage; i++) {
                                loadPageData(api, i, 500,downLoadFlag);
                            }
                        } else if (pageBean != null && !TextUtils.isEmpty(pageBean.getMessage())) {
                            // On a null body, a non-zero code, missing data or zero pages, a toast
                            // is shown and no page is requested.
                            Toast.makeText(context, pageBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BasePageBean<OrgDept>> call, Throwable t) {
                    }
                });
    }

    /**
     * Gson yields LinkedTreeMap elements when the list element type is unknown at parse time. Each
     * such element is turned into a JSON tree and parsed back into clazz, using the date format
     * yyyy-MM-dd HH:mm:ss.
     */
    private List transLinkedTreeMaptoClass(List pageData, Class clazz) {
        List<Object> models = new ArrayList<>();
        // A null or empty input gives a new empty list.
        if (pageData == null || pageData.size() == 0) {
            return models;
        }
        // Only the first element is checked. When it already has the target type, the input list
        // itself is returned unchanged.
        if (clazz.isInstance(pageData.get(0))) {
            return pageData;
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        for (Object pageDatum : pageData) {
            // Elements that are neither clazz nor LinkedTreeMap are dropped from the result.
            if (pageDatum instanceof LinkedTreeMap) {
                Object model = gson.fromJson(gson.toJsonTree(pageDatum).toString(),clazz);
                models.add(model);
            }
        }
        return models;
    }

    /**
     * Handles one page of a full load. Rows whose id is already in the map go through the update
     * path; the rest go through the add path, so rows with isActive 0 never enter the map either
     * way.
     */
    private void loadPageData(ContactApi api, final Integer currentPage, final Integer pageSize, final SparseIntArray downLoadFlag) {
        api.queryOrgDeptList(currentPage, pageSize)
                .enqueue(new Callback<BasePageBean<OrgDept>>() {
                    @Override
                    public void onResponse(Call<BasePageBean<OrgDept>> call, final Response<BasePageBean<OrgDept>> response) {
                        BasePageBean<OrgDept> pageBean = response.body();
                        if (pageBean != null && pageBean.getCode() == 0 && pageBean.getData() != null) {
                            List<OrgDept> updates = new ArrayList<>();
                            List<OrgDept> inserts = new ArrayList<>();
                            List pageData = pageBean.getData().getList();
                            List<OrgDept> models = transLinkedTreeMaptoClass(pageData,OrgDept.class);
                            for (OrgDept department : models) {
                                if (departmentsMap.containsKey(department.getId())) {
                                    updates.add(department);
                                } else {
                                    inserts.add(department);
                                }
                            }
                            batchUpdateSilence(updates);
                            batchAddSilence(inserts);
                            // The map has already been updated at this point. Returning here also
                            // skips the flag for this page, so a run without a DAO never reaches
                            // the reset below.
                            if (dao == null){ //防止清除数据后 线程顺序问题出现的空指针
                                return;
                            }
                            // runInTx on an async session runs the runnable on greenDAO's
                            // background executor inside one transaction. detachAll clears the
                            // identity scope, so later queries build fresh entities.
                            daoSession.startAsyncSession().runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    // Persists the converted page list, which includes inactive rows
                                    // that batchAddSilence kept out of the map. The whole page is
                                    // written through the DAO, so the database holds every
                                    // department while the map holds active ones only.
                                    dao.insertOrReplaceInTx(models);
                                    dao.detachAll();
                                }
                            });
                            int pageNum = pageBean.getData().getPageNum();
                            // flags is keyed by the pageNum the server reports, not by
                            // currentPage, and is reset at the start of each run. The reset event and the
                            // timestamp fire only when the count of flagged pages equals the total
                            // page count.
                            flags.put(pageNum, true);
                            // Failed pages also put an entry (false), which blocks the reset for
                            // this run. Example:
                            // with 3 pages, page 1 ok, page 2 failed, page 3 ok gives size 3.
                            if (!flags.containsValue(false) && flags.size() == pageBean.getData().getPages()) {
                                // Timestamp first, then the reset broadcast, then the flags are
                                // cleared for the next run.
                                saveUpdateTime();
                                sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
                                flags.clear();
                            }
                        } else if (pageBean != null && !TextUtils.isEmpty(pageBean.getMessage())) {
                            // Both rejection branches do the same thing: they record false under
                            // the requested page number. No toast is shown for a single page.
                            flags.put(currentPage, false);
                        } else {
                            flags.put(currentPage, false);
                        }
                    }

                    @Override
                    public void onFailure(Call<BasePageBean<OrgDept>> call, final Throwable t) {
                        Log.w(TAG, t.toString());
                        // Network failures are retried by cloning the call, since a Retrofit Call
                        // runs only once, and re-enqueueing this same callback. Counter trace: 0,
                        // 1 and 2 each retry and bump the count, and 3 stops, so a page gets up to
                        // four attempts. After the last failure nothing is put in flags, so that
                        // run cannot complete.
                        int flag = downLoadFlag.get(currentPage);
                        if (flag < 3) {
                            call.clone().enqueue(this);
                            downLoadFlag.put(currentPage, ++flag);
                        }
                    }
                });
    }

    @Override
    public void loadSingleRemoteData(int id) {
        Log.w(TAG, "loadRemoteNewlyData");
        retrofitWrapper.create(ContactApi.class)
                .getOrgDeptDetail(id)
                .enqueue(new Callback<BaseObjectBean<OrgDept>>() {
                    @Override
                    public void onResponse(Call<BaseObjectBean<OrgDept>> call, Response<BaseObjectBean<OrgDept>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseObjectBean<OrgDept> mapBaseBean = response.body();
                        if (mapBaseBean != null && mapBaseBean.getCode() == 0 && mapBaseBean.getData() != null) {
                            OrgDept department = mapBaseBean.getData();
                            if (department != null) {
                                if (departmentsMap.containsKey(department.getId())) {
                                    updateSilence(department);
                                } else {
                                    addSilence(department);
                                }
                                // Without a DAO only the database write and the update time
                                // are skipped; the loaded event is still broadcast.
                                if (dao != null) {
                                    // The row is written synchronously on the callback thread
                                    // whether it is active or not, so the database can hold a
                                    // department the map lacks.
                                    dao.insertOrReplace(department);
                                    saveUpdateTime();
                                }
                            }
                        } else if (mapBaseBean != null && !TextUtils.isEmpty(mapBaseBean.getMessage())) {
                            Toast.makeText(context, mapBaseBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                        }
                        // Sent after both success and error responses, but not after a network
                        // failure.
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseObjectBean<OrgDept>> call, final Throwable t) {
                        Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void loadRemoteChangeByTime(final String updateTime) {
        Log.w(TAG, "loadRemoteChangeByTime");
        retrofitWrapper.create(ContactApi.class)
                .getOrgDepartmentList(null, null, null, 1, updateTime)
                .enqueue(new Callback<BaseListBean<OrgDept>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<OrgDept>> call, Response<BaseListBean<OrgDept>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseListBean<OrgDept> mapBaseBean = response.body();
                        if (mapBaseBean != null && mapBaseBean.getCode() == 0 && mapBaseBean.getData() != null) {
                            Log.i(TAG, "OrgDept size : " + mapBaseBean.getData().size());
                            final List<OrgDept> updates = new ArrayList<>();
                            final List<OrgDept> inserts = new ArrayList<>();
                            final List<OrgDept> deletes = new ArrayList<>();
                            for (OrgDept department : mapBaseBean.getData()) {
                                // Known and active goes to updates. Known and isActive 0 goes to
                                // deletes. Everything else goes to inserts, including unknown ids
                                // that are inactive. Example: with ids 5 and 7 in the map, a reply
                                // of 5 (active), 7 (inactive) and 9 (inactive) sorts them as
                                // updates, deletes and inserts. The map then keeps 5; the database
                                // gains 5 and 9 and loses 7.
                                if (departmentsMap.containsKey(department.getId()) && department.getIsActive() == 1) {
                                    Log.e(TAG, "onResponse: updates.add(department) ");
                                    updates.add(department);
                                } else if (departmentsMap.containsKey(department.getId()) && department.getIsActive() == 0) {
                                    Log.e(TAG, "onResponse: updates.deletes(department) ");
                                    deletes.add(department);
                                } else {
                                    Log.e(TAG, "onResponse: updates.inserts(department) ");
                                    inserts.add(department);
                                }
                            }
                            batchUpdateSilence(updates);
                            // batchUpdateSilence removes inactive rows, so this call takes the
                            // deleted departments out of the map.
                            batchUpdateSilence(deletes); // 更新到标记为删除状态
                            batchAddSilence(inserts);
                            // The map is updated before this transaction is queued. Readers may
                            // see the new map while the database still holds the old rows.
                            daoSession.startAsyncSession().runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    dao.insertOrReplaceInTx(updates);
                                    dao.insertOrReplaceInTx(inserts);
                                    dao.deleteInTx(deletes);
                                    dao.detachAll();
                                }
                            });
                            // Saved right after queuing the transaction, without waiting for it to
                            // finish.
                            saveUpdateTime();
                        } else if (mapBaseBean != null && !TextUtils.isEmpty(mapBaseBean.getMessage())) {
                            Toast.makeText(context, mapBaseBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                        }
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<OrgDept>> call, final Throwable t) {
                        Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "通讯录部门加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void loadLocalData() {
        // Rebuilds the map only from database rows with IsActive 1. Clearing first makes rows gone
        // from the database disappear from the map. The query runs synchronously on the calling
        // thread.
        Log.w(TAG, "loadLocalData");
        synchronized (departmentsMap) {
            departmentsMap.clear();
        }
        List<OrgDept> departments = dao.queryBuilder().where(OrgDeptDao.Properties.IsActive.eq(1)).list();
        batchAddSilence(departments);
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    @Override
    public void clearLocalData() {
        // Empties the table, blanks the stored update time, and empties the map before the reset
        // broadcast. The time is stored as an empty string; the key is not removed.
        Log.w(TAG, "clearLocalData");
        dao.deleteAll();
        clearUpdateTime();
        synchronized (departmentsMap) {
            departmentsMap.clear();
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
    }

    @Override
    public void clearSingleRemoteData(String deptIds) {
        Log.w(TAG, "clearSingleRemoteData");
        // Ids are matched against the map only, so an id that is not in the map is not deleted
        // from the database.
        List<OrgDept> deleteModels = getListByIds(deptIds);
        dao.deleteInTx(deleteModels);
        synchronized (departmentsMap) {
            for (OrgDept model : deleteModels) {
                departmentsMap.remove(model.getId());
            }
        }
        saveUpdateTime();
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    @Override
    public void recycle() {
        // Drops every reference this class holds and empties the map. The DAO and the session's
        // data are left as they are.
        Log.w(TAG, "recycle");
        // After recycle, any call that uses context, retrofitWrapper or dao fails; a network
        // callback still in flight returns early.
        context = null;
        retrofitWrapper = null;
        dao = null;
        synchronized (departmentsMap) {
            departmentsMap.clear();
        }
    }

    @Override
    public void batchUpdateSilence(Collection<OrgDept> newDepartments) {
        synchronized (departmentsMap) {
            for (OrgDept department : newDepartments) {
                if (department.getIsActive().equals(1)) {
                    departmentsMap.put(department.getId(), department);
                } else {
                    departmentsMap.remove(department.getId());
                }
            }
        }
    }

    @Override
    public void updateSilence(OrgDept newDepartment) {
        synchronized (departmentsMap) {
            if (newDepartment.getIsActive().equals(1)) {
                departmentsMap.put(newDepartment.getId(), newDepartment);
            } else {
                departmentsMap.remove(newDepartment.getId());
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<OrgDept> models) {
        synchronized (departmentsMap) {
            for (OrgDept model : models) {
                if (model.getIsActive().equals(0)) {
                    continue;
                }
                departmentsMap.put(model.getId(), model);
            }
        }
    }

    @Override
    public void addSilence(OrgDept model) {
        synchronized (departmentsMap) {
            if (model.getIsActive().equals(0)) {
                return;
            }
            departmentsMap.put(model.getId(), model);
        }
    }

    @Override
    public void sendEvent(String action, OrgDept orgDepartment) {
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_ORG_DEPARTMENT, orgDepartment.getId().longValue(), orgDepartment);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_ORG_DEPARTMENT);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }


    @Override
    public List<OrgDept> getListByIds(String deptIds) {
        final List<OrgDept> deleteModels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (deptIds.contains(",")) {
            // Arrays.asList gives a fixed-size list, which is fine here because the list is only
            // read.
            ids = Arrays.asList(deptIds.split(","));
        } else {
            ids.add(deptIds);
        }
        synchronized (departmentsMap) {
            for (OrgDept model : departmentsMap.values()) {
                if (ids.contains(String.valueOf(model.getId()))) {
                    deleteModels.add(model);
                }
            }
        }
        return deleteModels;
    }

    /**
     * The list is copied under the lock, so callers can iterate it without holding the lock. The
     * department objects themselves are shared with the map.
     */
    public List<OrgDept> getAllOrgDept() {
        synchronized (departmentsMap) {
            List<OrgDept> orgDepartments = new ArrayList<>();
            orgDepartments.addAll(departmentsMap.values());
            return orgDepartments;
        }
    }

    /**
     * Checks the map first. Otherwise it queries the database by id, which can return an inactive
     * department; with no match it returns null.
     */
    public OrgDept getOrgDeptById(long id) {
        synchronized (departmentsMap) {
            if (departmentsMap.containsKey(id)) {
                return departmentsMap.get(id);
            }
        }
        List<OrgDept> models = dao.queryBuilder()
                .where(OrgDeptDao.Properties.Id.eq(id)).list();
        if (models.size() > 0) {
            return models.get(0);
        }
        return null;
    }

    /**
     * Linear scan over the active departments in the map, comparing parentId with equals.
     */
    public List<OrgDept> getOrgDeptsByParentId(long parentId) {
        List<OrgDept> childrenDepartments = new ArrayList<>();
        synchronized (departmentsMap) {
            for (OrgDept department : departmentsMap.values()) {
                if (department.getParentId().equals(parentId)) {
                    childrenDepartments.add(department);
                }
            }
            return childrenDepartments;
        }
    }

    /**
     * Returns the first active department whose code equals orgCode exactly. A null or empty code
     * returns null at once.
     */
    public OrgDept getOrgDeptByOrgCode(String orgCode) {
        if (!TextUtils.isEmpty(orgCode)) {
            synchronized (departmentsMap) {
                for (OrgDept department : departmentsMap.values()) {
                    if (department.getOrgCode().equals(orgCode)) {
                        return department;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds direct children by dotted code: the code must start with the parent code and be
     * longer. The part after the parent and one separator character must contain no dot. Example:
     * for parent "01", "01.02" leaves "02" and counts, while "01.02.03" leaves "02.03" and does
     * not.
     */
    public List<OrgDept> getOrgDeptsByParentOrgCode(String parentOrgCode) {
        List<OrgDept> childrenDepartments = new ArrayList<>();
        if (TextUtils.isEmpty(parentOrgCode)) {
            return childrenDepartments;
        }
        synchronized (departmentsMap) {
            for (OrgDept department : departmentsMap.values()) {
                String orgCode = department.getOrgCode();
                if (orgCode.length() <= parentOrgCode.length() || !orgCode.startsWith(parentOrgCode)) {
                    continue;
                }
                String childCode = orgCode.substring(parentOrgCode.length() + 1);
                if (childCode.indexOf('.') == -1) {
                    childrenDepartments.add(department);
                }
            }
        }
        return childrenDepartments;
    }

    /**
     * The key is a fixed prefix followed by the wrapper's current token, so each token keeps its
     * own time. The value is the current time formatted by DateUtils.formatTimeSecond. apply()
     * writes it in the background.
     */
    private void saveUpdateTime() {
        SharedPreferences.Editor sharedata = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String time = DateUtils.formatTimeSecond(DateUtils.now());
        String KEY_ORG_DEPT_UPDATED = "velvirio.cn.contact.ContactEventArgs.KEY_ORG_DEPT_UPDATED" + retrofitWrapper.getToken();
        sharedata.putString(KEY_ORG_DEPT_UPDATED, time);
        sharedata.apply();
    }

    /**
     * Uses the same token-suffixed key as saveUpdateTime and stores an empty string in it.
     */
    private void clearUpdateTime() {
        SharedPreferences.Editor sharedata = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String KEY_ORG_DEPT_UPDATED = "velvirio.cn.contact.ContactEventArgs.KEY_ORG_DEPT_UPDATED" + retrofitWrapper.getToken();
        sharedata.putString(KEY_ORG_DEPT_UPDATED, "");
        sharedata.apply();
    }
}
