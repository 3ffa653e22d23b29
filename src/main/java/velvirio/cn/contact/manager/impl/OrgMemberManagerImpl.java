/*
 * Keeps an in-memory directory of organization members, indexed by id, by second telephone number
 * and by mobile number, and backs it with a local database table. loadLocalData fills the three
 * maps from active database rows. The remote loads (full paged, incremental by time, single
 * member) merge server results into the maps and then into the table. A result counts as an update
 * or an add depending on whether its id is already in membersMap, so what they do depends on what
 * loadLocalData or earlier loads cached. Progress is announced through broadcast intents, and the
 * last sync time is saved in default shared preferences per token.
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
import com.google.gson.JsonElement;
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
import velvirio.cn.contact.dao.OrgMemberDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;
import velvirio.cn.sc_base.DateUtils;

public class OrgMemberManagerImpl implements IBaseContactServer<OrgMember> {

    private static final String TAG = OrgMemberManagerImpl.class.getCanonicalName();
    private Context context;
    private OrgMemberDao dao;
    private DaoSession daoSession;
    private RetrofitWrapper retrofitWrapper;
    /**
     * Primary cache keyed by member id. It only ever holds members whose isActive is 1, because
     * both add paths skip 0 and both update paths remove inactive members. Each write locks on the
     * map it changes.
     */
    private final Map<Long, OrgMember> membersMap = new HashMap<>();
    /**
     * Keyed by memTel2, not memTel. Empty numbers are never stored, and when two members share a
     * number the last one written owns the key.
     */
    private final Map<String, OrgMember> telMembersMap = new HashMap<>();
    /**
     * Keyed by memMobile, under the same rules as telMembersMap.
     */
    private final Map<String, OrgMember> mobileMembersMap = new HashMap<>();
    /**
     * Tracks page numbers seen during one paged load: true for a stored page, false for an error
     * body or a page given up after its retries.
     */
    private final Map<Integer, Boolean> flags = new HashMap<>();

    /**
     * context is used for toasts, broadcasts and preferences. Response handlers test it for null
     * because recycle clears it.
     */
    public OrgMemberManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.daoSession = daoSession;
        this.retrofitWrapper = retrofitWrapper;
        // With no session or DAO, dao stays null. Methods check for that and skip database work.
        if (daoSession == null || daoSession.getOrgMemberDao() == null) {
            return;
        }

        this.dao = daoSession.getOrgMemberDao();
    }

    /**
     * Full load in two stages: one request to learn the page count, then one request per page,
     * each handled by loadPageData.
     */
    @Override
    public void loadRemoteData() {
        // Only the page count of this first response is used; its own member list is never stored.
        retrofitWrapper.create(ContactApi.class).queryOrgMemberList(null, null, 500).enqueue(new Callback<BasePageBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BasePageBean<OrgMember>> call, final Response<BasePageBean<OrgMember>> response) {
                if (context == null) return; // recycled while the request was in flight
                BasePageBean<OrgMember> body = response.body();
                if (body != null && body.getCode() == 0 && body.getData() != null && body.getData().getPages() > 0) {
                    int pages = body.getData().getPages();
                    // recycle may have cleared retrofitWrapper while the count request was in
                    // flight.
                    if (retrofitWrapper == null) return;
                    ContactApi contactApi = retrofitWrapper.create(ContactApi.class);
                    // One retry counter per page number, shared by every page callback of this
                    // run. SparseIntArray.get gives 0 for a page that has never been retried.
                    SparseIntArray retries = new SparseIntArray();
                    // Starts a fresh completion tally, discarding entries left by an earlier run
                    // that never finished.
                    flags.clear();
                    // All page requests are queued together and may finish in any order. For
                    // example, pages = 3 queues pages 1, 2 and 3 at once. Completion is detected
                    // per response in loadPageData.
                    for (int i = 1; i <= pages; i++) {
                        loadPageData(contactApi, null, i, 500, retries);
                    }

                } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                    // For a non-success response no page requests are sent; the server message is
                    // shown if there is one, otherwise the fixed error text.
                    Toast.makeText(context, body.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BasePageBean<OrgMember>> call, Throwable t) {
                android.util.Log.w(TAG, t.toString());
                if (context == null) return;
                Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns list items left as LinkedTreeMap into cls objects by converting each one to a JSON
     * tree and parsing it back, with dates in yyyy-MM-dd HH:mm:ss. Only the first element is
     * tested. If it is already a cls instance, the input list itself is returned. Otherwise, items
     * that are not LinkedTreeMap are left out of the result. Null or empty input gives a new empty
     * list.
     */
    private List transLinkedTreeMaptoClass(List list, Class cls) {
        List result = new ArrayList();
        if (list == null || list.size() == 0) return result;
        Object obj = list.get(0);
        if (cls.isInstance(obj)) return list;
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        for (Object item : list) {
            if (item instanceof LinkedTreeMap) {
                JsonElement jsonElement = gson.toJsonTree(item);
                String jsonString = jsonElement.toString();
                Object trans = gson.fromJson(jsonString, cls);
                result.add(trans);
            }
        }
        return result;
    }

    /**
     * Fetches one page, merges it into the caches, queues its database write, and records the page
     * in flags. deptId and pageSize go to the API unchanged. retries belongs to the run started by
     * loadRemoteData.
     */
    private void loadPageData(ContactApi contactApi, Integer deptId, Integer currentPage, Integer pageSize, final SparseIntArray retries) {
        contactApi.queryOrgMemberList(deptId, currentPage, pageSize).enqueue(new Callback<BasePageBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BasePageBean<OrgMember>> call, Response<BasePageBean<OrgMember>> response) {
                final BasePageBean<OrgMember> body = response.body();
                if (body != null && body.getCode() == 0 && body.getData() != null) {
                    List<OrgMember> updateList = new ArrayList<>();
                    List<OrgMember> addList = new ArrayList<>();
                    // The converted copy feeds both the caches and the database.
                    List org = body.getData().getList();
                    final List<OrgMember> listBo = transLinkedTreeMaptoClass(org, OrgMember.class);
                    // An id already in membersMap takes the update path, which also drops it if it
                    // is now inactive. Any other id takes the add path, which skips inactive
                    // members.
                    for (OrgMember orgMember : listBo) {
                        if (membersMap.containsKey(orgMember.getId())) {
                            updateList.add(orgMember);
                        } else {
                            addList.add(orgMember);
                        }
                    }
                    // The caches change before the DAO check, so they are updated even without a
                    // database.
                    batchUpdateSilence(updateList);
                    batchAddSilence(addList);
                    // With no DAO the handler returns before flags is written, so a run without a
                    // database never reaches the reset broadcast.
                    if (dao == null) return;
                    // The rows are written on an async session, so the page can be counted as done
                    // below before its transaction commits. detachAll runs in the same
                    // transaction, after the insert.
                    daoSession.startAsyncSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            dao.insertOrReplaceInTx(listBo);
                            dao.detachAll();
                        }
                    });
                    // A success is keyed by the page number the server reports. The failure
                    // branches key on the requested currentPage.
                    int pageNum = body.getData().getPageNum();
                    flags.put(pageNum, true);
                    // Completion counts distinct page numbers in flags against the total page
                    // count. A page recorded as false on a failed response blocks completion for
                    // this run. flags is cleared at the start of each full load and after the
                    // reset event and the saved timestamp.
                    if (!flags.containsValue(false) && flags.size() == body.getData().getPages()) {
                        android.util.Log.i(TAG, "OrgMember加载完毕 总页数 : " + body.getData().getPageSize());
                        // Example with pages = 3: after pages 1 and 3 are stored, flags has size 2
                        // and nothing happens. When page 2 arrives the size reaches 3 with no
                        // false entry, so reset is broadcast, the time is saved and the tally is
                        // cleared.
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
                        saveUpdateTime();
                        flags.clear();
                    }
                } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                    // An error body is not retried. Only transport failures reach the retry in
                    // onFailure.
                    flags.put(currentPage, false);
                } else {
                    flags.put(currentPage, false);
                }
            }

            @Override
            public void onFailure(final Call<BasePageBean<OrgMember>> call, Throwable t) {
                android.util.Log.w(TAG, t.toString());
                // A failure whose count is 0, 1 or 2 re-sends the call, so a page gets at most
                // four attempts, and the fourth failure marks it false. clone is needed because a
                // Retrofit call can run only once. Passing this keeps the same currentPage and
                // retries.
                int retry = retries.get(currentPage);
                if (retry < 3) {
                    call.clone().enqueue(this);
                    retries.put(currentPage, ++retry);
                } else {
                    flags.put(currentPage, false);
                }
            }
        });
    }

    /**
     * Incremental sync: fetches members changed since updatedTime and merges them into the caches
     * and the table without touching flags or the saved time.
     */
    @Override
    public void loadRemoteChangeByTime(String updatedTime) {
        android.util.Log.w(TAG, "loadRemoteChangeByTime");
        retrofitWrapper
                .create(ContactApi.class)
                .getOrgMemberList(null, null, null, 1, updatedTime)
                .enqueue(new Callback<BaseListBean<OrgMember>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<OrgMember>> call, final Response<BaseListBean<OrgMember>> response) {
                        if (context == null) return; // recycled while the request was in flight
                        BaseListBean<OrgMember> body = response.body();
                        if (body != null && body.getCode() == 0 && body.getData() != null) {
                            android.util.Log.i(TAG, "OrgMember size : " + body.getData().size());
                            List<OrgMember> updateList = new ArrayList<>();
                            List<OrgMember> addList = new ArrayList<>();
                            List<OrgMember> removeList = new ArrayList<>();
                            // A known id that is active goes to update, and a known id that is
                            // inactive goes to remove. Everything else goes to add, including an
                            // unknown inactive id, which batchAddSilence then skips.
                            for (OrgMember orgMember : body.getData()) {
                                if (membersMap.containsKey(orgMember.getId()) && orgMember.getIsActive() == 1) {
                                    updateList.add(orgMember);
                                } else if (membersMap.containsKey(orgMember.getId()) && orgMember.getIsActive() == 0) {
                                    removeList.add(orgMember);
                                } else {
                                    addList.add(orgMember);
                                }
                            }
                            batchUpdateSilence(updateList);
                            // removeList goes through batchUpdateSilence, whose inactive branch
                            // drops the id and its numbers from all three maps.
                            batchUpdateSilence(removeList);
                            batchAddSilence(addList);
                            if (dao == null) {
                                // Without a DAO only the database writes are skipped; the loaded
                                // event is still broadcast.
                                sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                                return;
                            }
                            // Every returned row is first written on the calling thread. The async
                            // transaction then rewrites the update and add rows and deletes the
                            // remove rows. So inactive known members end up deleted, while unknown
                            // inactive ones stay as rows.
                            dao.insertOrReplaceInTx(body.getData());
                            daoSession.startAsyncSession().runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    dao.insertOrReplaceInTx(updateList);
                                    dao.insertOrReplaceInTx(addList);
                                    dao.deleteInTx(removeList);
                                    dao.detachAll();
                                }
                            });

                        } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                            // An error body shows a message but still falls through to the loaded
                            // broadcast below.
                            Toast.makeText(context, body.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                        }

                        // Sent after a success with a DAO and after error bodies. It is skipped
                        // only when the manager was recycled or the request failed.
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<OrgMember>> call, Throwable t) {
                        android.util.Log.w(TAG, t.toString());
                        if (context == null) return;
                        Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Refreshes one member by id. The member is updated if its id is cached (and dropped if now
     * inactive); otherwise it is added.
     */
    @Override
    public void loadSingleRemoteData(int id) {
        retrofitWrapper.create(ContactApi.class).getOrgMemberDetail(id).enqueue(new Callback<BaseObjectBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<OrgMember>> call, final Response<BaseObjectBean<OrgMember>> response) {
                if (context == null) return; // recycled while the request was in flight
                final BaseObjectBean<OrgMember> body = response.body();
                if (body != null && body.getCode() == 0 && body.getData() != null) {
                    OrgMember obj = body.getData();
                    if (membersMap.containsKey(obj.getId())) {
                        updateSilence(obj);
                    } else {
                        addSilence(obj);
                    }
                    // The row and the sync time are written on the calling thread, and only when a
                    // DAO exists.
                    if (dao != null) {
                        dao.insertOrReplace(obj);
                        saveUpdateTime();
                    }
                } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                    Toast.makeText(context, body.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
                }
                Log.e("dev", "send ContactEventArgs.ACTION_LOADED");
                // Broadcast after every response, error bodies included, unless the manager was
                // recycled.
                sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
            }

            @Override
            public void onFailure(Call<BaseObjectBean<OrgMember>> call, Throwable t) {
                Log.w(TAG, t.toString());
                if (context == null) return;
                Toast.makeText(context, "公共通讯录加载错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds all three caches from scratch using only database rows with IsActive 1, and queries
     * on the calling thread. With no DAO the caches stay empty, but the loaded broadcast is still
     * sent.
     */
    @Override
    public void loadLocalData() {
        android.util.Log.w(TAG, "loadLocalData");
        synchronized (membersMap) {
            membersMap.clear();
        }
        synchronized (telMembersMap) {
            telMembersMap.clear();
        }
        synchronized (mobileMembersMap) {
            mobileMembersMap.clear();
        }
        if (dao != null) {
            List<OrgMember> members = dao.queryBuilder().where(OrgMemberDao.Properties.IsActive.eq(1)).list();
            batchAddSilence(members);
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    /**
     * Deletes every row, blanks the saved time and empties the caches, then broadcasts reset.
     * clearUpdateTime reads context and retrofitWrapper, so this needs both to be set, which is no
     * longer true after recycle.
     */
    @Override
    public void clearLocalData() {
        android.util.Log.w(TAG, "clearLocalData");
        if (dao != null)
            dao.deleteAll();
        clearUpdateTime();
        synchronized (membersMap) {
            membersMap.clear();
        }
        synchronized (telMembersMap) {
            telMembersMap.clear();
        }
        synchronized (mobileMembersMap) {
            mobileMembersMap.clear();
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
    }

    /**
     * objIds is resolved against the cache, so ids that are not cached are neither deleted from
     * the table nor removed from the maps. The sync time is saved even without a DAO.
     */
    @Override
    public void clearSingleRemoteData(String objIds) {
        android.util.Log.w(TAG, "clearSingleRemoteData");
        List<OrgMember> deleteList = getListByIds(objIds);
        if (dao != null) {
            dao.deleteInTx(deleteList);
        }
        saveUpdateTime();
        // Number keys are removed using the deleted member's own values for memTel2 and memMobile.
        for (OrgMember orgMember : deleteList) {
            synchronized (membersMap) {
                membersMap.remove(orgMember.getId());
            }
            synchronized (telMembersMap) {
                telMembersMap.remove(orgMember.getMemTel2());
            }
            synchronized (mobileMembersMap) {
                mobileMembersMap.remove(orgMember.getMemMobile());
            }
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    /**
     * Clears context, retrofitWrapper and dao, and empties the caches; daoSession is kept. Pending
     * response handlers that test context return early afterwards. The remote methods use
     * retrofitWrapper without a check, so they work only before this call.
     */
    @Override
    public void recycle() {
        android.util.Log.w(TAG, "recycle");
        context = null;
        retrofitWrapper = null;
        dao = null;
        synchronized (membersMap) {
            membersMap.clear();
        }
        synchronized (telMembersMap) {
            telMembersMap.clear();
        }
        synchronized (mobileMembersMap) {
            mobileMembersMap.clear();
        }
    }

    /**
     * Each member's id must already be cached: oldMember is read before the put, and its numbers
     * are read in both branches. Active members replace the cached entry and move their number
     * keys. Inactive members are removed by the old entry's id and numbers.
     */
    @Override
    public void batchUpdateSilence(Collection<OrgMember> c) {
        for (OrgMember member : c) {
            OrgMember oldMember = membersMap.get(member.getId());
            if (member.getIsActive().equals(1)) {
                synchronized (membersMap) {
                    membersMap.put(member.getId(), member);
                }
                // When a number changes the old key is removed first so a stale number stops
                // resolving to this member; otherwise the existing entry is repointed at the new
                // object so it matches membersMap. Empty numbers are never used as keys.
                boolean updateTel = !ContactManager.equals(oldMember.getMemTel2(), member.getMemTel2());
                boolean updateMobile = !ContactManager.equals(oldMember.getMemMobile(), member.getMemMobile());
                // Example: old memTel2 "100" and new "200" removes "100" and maps "200" to the new
                // object. If the new memTel2 is empty, "100" is removed and nothing is added.
                if (updateTel) {
                    if (!TextUtils.isEmpty(oldMember.getMemTel2())) {
                        synchronized (telMembersMap) {
                            telMembersMap.remove(oldMember.getMemTel2());
                        }
                    }
                    if (!TextUtils.isEmpty(member.getMemTel2())) {
                        synchronized (telMembersMap) {
                            telMembersMap.put(member.getMemTel2(), member);
                        }
                    }
                } else if (!TextUtils.isEmpty(member.getMemTel2())) {
                    synchronized (telMembersMap) {
                        telMembersMap.put(member.getMemTel2(), member);
                    }
                }
                if (updateMobile) {
                    if (!TextUtils.isEmpty(oldMember.getMemMobile())) {
                        synchronized (mobileMembersMap) {
                            mobileMembersMap.remove(oldMember.getMemMobile());
                        }
                    }
                    if (!TextUtils.isEmpty(member.getMemMobile())) {
                        synchronized (mobileMembersMap) {
                            mobileMembersMap.put(member.getMemMobile(), member);
                        }
                    }
                } else if (!TextUtils.isEmpty(member.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.put(member.getMemMobile(), member);
                    }
                }
            } else {
                synchronized (membersMap) {
                    // The old entry's values are used, so a number that changed in the same update
                    // is cleared under its previous key.
                    membersMap.remove(oldMember.getId());
                }
                synchronized (telMembersMap) {
                    telMembersMap.remove(oldMember.getMemTel2());
                }
                synchronized (mobileMembersMap) {
                    mobileMembersMap.remove(oldMember.getMemMobile());
                }
            }
        }
    }

    /**
     * Puts each active member into all maps, replacing entries with the same id or number. Number
     * keys of a previous entry with the same id are left in place. Members with isActive 0 are
     * skipped, not removed.
     */
    @Override
    public void batchAddSilence(Collection<OrgMember> c) {
        for (OrgMember member : c) {
            if (member.getIsActive().equals(0)) {
                continue;
            }
            synchronized (membersMap) {
                membersMap.put(member.getId(), member);
            }
            if (!TextUtils.isEmpty(member.getMemTel2())) {
                synchronized (telMembersMap) {
                    telMembersMap.put(member.getMemTel2(), member);
                }
            }
            if (!TextUtils.isEmpty(member.getMemMobile())) {
                synchronized (mobileMembersMap) {
                    mobileMembersMap.put(member.getMemMobile(), member);
                }
            }
        }
    }

    /**
     * Single-member form of batchUpdateSilence, with the same rules and the same need for the id
     * to be cached.
     */
    @Override
    public void updateSilence(OrgMember member) {
        OrgMember oldMember = membersMap.get(member.getId());
        if (member.getIsActive().equals(1)) {
            synchronized (membersMap) {
                membersMap.put(member.getId(), member);
            }
            boolean updateTel = !ContactManager.equals(oldMember.getMemTel2(), member.getMemTel2());
            boolean updateMobile = !ContactManager.equals(oldMember.getMemMobile(), member.getMemMobile());
            if (updateTel) {
                if (!TextUtils.isEmpty(oldMember.getMemTel2())) {
                    synchronized (telMembersMap) {
                        telMembersMap.remove(oldMember.getMemTel2());
                    }
                }
                if (!TextUtils.isEmpty(member.getMemTel2())) {
                    synchronized (telMembersMap) {
                        telMembersMap.put(member.getMemTel2(), member);
                    }
                }
            } else if (!TextUtils.isEmpty(member.getMemTel2())) {
                synchronized (telMembersMap) {
                    telMembersMap.put(member.getMemTel2(), member);
                }
            }
            if (updateMobile) {
                if (!TextUtils.isEmpty(oldMember.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.remove(oldMember.getMemMobile());
                    }
                }
                if (!TextUtils.isEmpty(member.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.put(member.getMemMobile(), member);
                    }
                }
            } else if (!TextUtils.isEmpty(member.getMemMobile())) {
                synchronized (mobileMembersMap) {
                    mobileMembersMap.put(member.getMemMobile(), member);
                }
            }
        } else {
            synchronized (membersMap) {
                membersMap.remove(oldMember.getId());
            }
            synchronized (telMembersMap) {
                telMembersMap.remove(oldMember.getMemTel2());
            }
            synchronized (mobileMembersMap) {
                mobileMembersMap.remove(oldMember.getMemMobile());
            }
        }
    }

    /**
     * Single-member form of batchAddSilence. An inactive member is ignored rather than removed.
     */
    @Override
    public void addSilence(OrgMember member) {
        if (member.getIsActive().equals(0)) {
            return;
        }
        synchronized (membersMap) {
            membersMap.put(member.getId(), member);
        }
        if (!TextUtils.isEmpty(member.getMemTel2())) {
            synchronized (telMembersMap) {
                telMembersMap.put(member.getMemTel2(), member);
            }
        }
        if (!TextUtils.isEmpty(member.getMemMobile())) {
            synchronized (mobileMembersMap) {
                mobileMembersMap.put(member.getMemMobile(), member);
            }
        }
    }

    /**
     * Broadcasts action with org-member event args carrying this member and its id under the extra
     * key Extra_AbsEventArgs. Both orgMember and context must be non-null.
     */
    @Override
    public void sendEvent(String action, OrgMember orgMember) {
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_ORG_MEMBER, orgMember.getId(), orgMember);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast without a member, used for the loaded and reset notices; receivers tell them
     * apart by action string.
     */
    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_ORG_MEMBER);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    /**
     * Example: "12,13" splits into ["12","13"], while "12" becomes a one-element list. Matching
     * compares strings with String.valueOf(id), so " 13" with a space matches nothing. Results
     * follow membersMap iteration order, not the order in objIds, and only cached members are
     * returned.
     */
    @Override
    public List<OrgMember> getListByIds(String objIds) {
        List<OrgMember> orgMembers = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (objIds.contains(",")) {
            ids = Arrays.asList(objIds.split(","));
        } else {
            ids.add(objIds);
        }

        synchronized (membersMap) {
            for (OrgMember orgMember : membersMap.values()) {
                if (ids.contains(String.valueOf(orgMember.getId()))) {
                    orgMembers.add(orgMember);
                }
            }
        }
        return orgMembers;
    }

    /**
     * Returns a new list, so callers can change it without touching the cache, but its elements
     * are the cached objects themselves.
     */
    public List<OrgMember> getAllOrgMembers() {
        synchronized (membersMap) {
            List<OrgMember> orgMembers = new ArrayList<>();
            orgMembers.addAll(membersMap.values());
            return orgMembers;
        }
    }

    /**
     * Checks the cache first, then queries the table by Id. A database hit is not added to the
     * cache. The table can hold inactive rows, so the fallback may return one.
     */
    public OrgMember getOrgMemberById(long id) {
        synchronized (membersMap) {
            if (membersMap.containsKey(id)) {
                return membersMap.get(id);
            }
        }
        if (dao != null) {
            List<OrgMember> list = dao.queryBuilder().where(OrgMemberDao.Properties.Id.eq(id)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * The cache is keyed by memTel2, while the fallback query matches the MemTel column.
     */
    public OrgMember getOrgMemberByTel(String tel) {
        synchronized (telMembersMap) {
            if (telMembersMap.containsKey(tel)) {
                return telMembersMap.get(tel);
            }
        }
        if (dao != null) {
            List<OrgMember> list = dao.queryBuilder().where(OrgMemberDao.Properties.MemTel.eq(tel)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Checks the mobile map, then queries the MemMobile column, returning the first row found.
     */
    public OrgMember getOrgMemberByMobile(String mobilephone) {
        synchronized (mobileMembersMap) {
            if (mobileMembersMap.containsKey(mobilephone)) {
                return mobileMembersMap.get(mobilephone);
            }
        }
        if (dao != null) {
            List<OrgMember> list = dao.queryBuilder().where(OrgMemberDao.Properties.MemMobile.eq(mobilephone)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Looks in the memTel2 map, then the mobile map, then queries for the number in any of MemTel,
     * MemMobile and MemTel2 to MemTel5. If several rows match, the first one returned is used.
     */
    public OrgMember getOrgMemberByAllTel(String number) {
        synchronized (telMembersMap) {
            if (telMembersMap.containsKey(number)) {
                return telMembersMap.get(number);
            }
        }
        synchronized (mobileMembersMap) {
            if (mobileMembersMap.containsKey(number)) {
                return mobileMembersMap.get(number);
            }
        }
        if (dao != null) {
            List<OrgMember> list = dao.queryBuilder().
                    whereOr(OrgMemberDao.Properties.MemTel.eq(number), OrgMemberDao.Properties.MemMobile.eq(number), OrgMemberDao.Properties.MemTel2.eq(number),
                            OrgMemberDao.Properties.MemTel3.eq(number), OrgMemberDao.Properties.MemTel4.eq(number), OrgMemberDao.Properties.MemTel5.eq(number)).list();
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Linear scan of cached, and so only active, members, comparing the department id with equals.
     */
    public List<OrgMember> getOrgMembersByDeptId(long deptId) {
        List<OrgMember> orgMembers = new ArrayList<>();
        synchronized (membersMap) {
            for (OrgMember orgMember : membersMap.values()) {
                if (orgMember.getDeptId().equals(deptId)) {
                    orgMembers.add(orgMember);
                }
            }
        }
        return orgMembers;
    }

    /**
     * An empty orgCode returns an empty list without scanning. Otherwise, cached members whose own
     * orgCode equals it exactly are returned.
     */
    public List<OrgMember> getOrgMembersByParentOrgCode(String orgCode) {
        List<OrgMember> orgMembers = new ArrayList<>();
        if (TextUtils.isEmpty(orgCode)) return orgMembers;
        synchronized (membersMap) {
            for (OrgMember orgMember : membersMap.values()) {
                if (orgMember.getOrgCode().equals(orgCode)) {
                    orgMembers.add(orgMember);
                }
            }
        }
        return orgMembers;
    }

    /**
     * Direct server lookup that bypasses the caches and the table; the result goes only to
     * callBack. Present data is a success. Code 0 without data fails with code 0 and a fixed text.
     * Another code with a message fails with that message. Anything else, including a null body,
     * reaches onFailure with a generic Throwable. A null callBack discards the outcome.
     */
    public void requestOrgMembersByTel(String tel, Boolean all, Integer type, final ICallBack<List<OrgMember>> callBack) {
        retrofitWrapper.create(ContactApi.class).requestOrgMembersByTel(tel, all, type).enqueue(new Callback<BaseListBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseListBean<OrgMember>> call, Response<BaseListBean<OrgMember>> response) {
                if (callBack != null) {
                    BaseListBean<OrgMember> body = response.body();
                    if (body != null && body.getCode() == 0 && body.getData() != null) {
                        callBack.onResponseSuccess(body.getData());
                    } else if (body != null && body.getCode() == 0) {
                        callBack.onResponseFail(body.getCode(), "没有对应联系人");
                    } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                        callBack.onResponseFail(body.getCode(), body.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseListBean<OrgMember>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Same outcome mapping without the code-0 no-data case, so such a body ends in the message
     * branch or the generic failure.
     */
    public void requestOrgMemberById(Long id, final ICallBack<OrgMember> callBack) {
        retrofitWrapper.create(ContactApi.class).requestOrgMemberById(id).enqueue(new Callback<BaseObjectBean<OrgMember>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<OrgMember>> call, Response<BaseObjectBean<OrgMember>> response) {
                if (callBack != null) {
                    BaseObjectBean<OrgMember> body = response.body();
                    if (body != null && body.getCode() == 0 && body.getData() != null) {
                        callBack.onResponseSuccess(body.getData());
                    } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                        callBack.onResponseFail(body.getCode(), body.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<OrgMember>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Same outcome mapping as requestOrgMembersByTel, with its own fixed text when code 0 comes
     * back with no account.
     */
    public void requestAccountIdByOrgMemberId(Long orgMemberId, final ICallBack<OrgMemberAccount> callBack) {
        retrofitWrapper.create(ContactApi.class).requestAccountByOrgMemberId(orgMemberId).enqueue(new Callback<BaseObjectBean<OrgMemberAccount>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<OrgMemberAccount>> call, Response<BaseObjectBean<OrgMemberAccount>> response) {
                if (callBack != null) {
                    BaseObjectBean<OrgMemberAccount> body = response.body();
                    if (body != null && body.getCode() == 0 && body.getData() != null) {
                        callBack.onResponseSuccess(body.getData());
                    } else if (body != null && body.getCode() == 0) {
                        callBack.onResponseFail(body.getCode(), "该联系人无账号");
                    } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                        callBack.onResponseFail(body.getCode(), body.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<OrgMemberAccount>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Same outcome mapping, with its own fixed text when code 0 comes back without data.
     */
    public void requestAccountDetail(Long accountId, final ICallBack<AccountDetail> callBack) {
        retrofitWrapper.create(ContactApi.class).requestAccountDetail(accountId).enqueue(new Callback<BaseObjectBean<AccountDetail>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<AccountDetail>> call, Response<BaseObjectBean<AccountDetail>> response) {
                if (callBack != null) {
                    BaseObjectBean<AccountDetail> body = response.body();
                    if (body != null && body.getCode() == 0 && body.getData() != null) {
                        callBack.onResponseSuccess(body.getData());
                    } else if (body != null && body.getCode() == 0) {
                        callBack.onResponseFail(body.getCode(), "该账号无联系人");
                    } else if (body != null && !TextUtils.isEmpty(body.getMessage())) {
                        callBack.onResponseFail(body.getCode(), body.getMessage());
                    } else {
                        Throwable t = new Throwable("response error");
                        callBack.onFailure(t);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<AccountDetail>> call, Throwable t) {
                if (callBack != null) {
                    callBack.onFailure(t);
                }
            }
        });
    }

    /**
     * Saves the current time, formatted to seconds by DateUtils, under a key ending in the token,
     * so each token keeps its own last-sync time. apply writes in the background. It needs context
     * and retrofitWrapper to be set.
     */
    private void saveUpdateTime() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String now = DateUtils.formatTimeSecond(DateUtils.now());
        edit.putString("velvirio.cn.contact.ContactEventArgs.KEY_ORG_MEMBER_UPDATED" + retrofitWrapper.getToken(), now);
        edit.apply();
    }

    /**
     * Writes an empty string to the same per-token key instead of removing the key.
     */
    private void clearUpdateTime() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("velvirio.cn.contact.ContactEventArgs.KEY_ORG_MEMBER_UPDATED" + retrofitWrapper.getToken(), "");
        edit.apply();
    }
}
