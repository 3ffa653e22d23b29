/*
 * Keeps an in-memory cache of dispatch members indexed three ways: by id, by tel2 number and by
 * mobile number. When a DAO was supplied, it also mirrors incoming batches into that DAO's table.
 * loadMultipleRemoteData sends each member to updateSilence or addSilence, depending on whether
 * its id is already cached, and then writes it out; clearnMultipleRemoteData deletes from the
 * table and from all three maps. The activity flag decides whether a member is cached or evicted.
 * Remote detail lookups go through Retrofit asynchronously, and each map is guarded by its own
 * monitor rather than one shared lock.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.Intent;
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
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.DispMemberDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.DispMember;

public class DispMemberManagerImpl implements IBaseContactServer<DispMember> {
    private static final String TAG = DispMemberManagerImpl.class.getCanonicalName();

    private Context context;
    private RetrofitWrapper retrofitWrapper;
    /**
     * Primary index; the two number maps point at the same objects stored here.
     */
    private final Map<Long, DispMember> dispMembersMap = new HashMap<>();
    /**
     * Keyed by getMemTel2; members with an empty tel2 have no entry.
     */
    private final Map<String, DispMember> telMembersMap = new HashMap<>();
    /**
     * Keyed by getMemMobile; members with an empty mobile number have no entry.
     */
    private final Map<String, DispMember> mobileMembersMap = new HashMap<>();
    /**
     * Null when no session or DAO was available; every write checks for that, so the maps still
     * work without persistence.
     */
    private DispMemberDao dao;

    public DispMemberManagerImpl(Context context, RetrofitWrapper retrofitWrapper, DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        if (daoSession != null && daoSession.getDispMemberDao() != null) {
            dao = daoSession.getDispMemberDao();
        }
    }

    @Override
    public void loadLocalData() {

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

    /**
     * Example: with id 5 cached and id 9 not, a batch [5, 9] updates 5 in place and adds 9. Each
     * member is written with insertOrReplace whatever its activity flag, so an inactive member is
     * persisted even though addSilence skips caching it.
     */
    public void loadMultipleRemoteData(List<DispMember> dispMembers) {
        for (DispMember dispMember : dispMembers) {
            if (dispMembersMap.containsKey(dispMember.getId())) {
                updateSilence(dispMember);
            } else {
                addSilence(dispMember);
            }

            if (dao != null) {
                dao.insertOrReplace(dispMember);
            }
        }
    }

    @Override
    public void clearLocalData() {

    }

    @Override
    public void clearSingleRemoteData(String timeTicket) {

    }

    /**
     * The table rows are removed in one transaction first. The map entries are then removed using
     * the id and numbers carried by the passed objects, not those of the cached copies.
     */
    public void clearnMultipleRemoteData(List<DispMember> list) {
        if (dao != null) {
            dao.deleteInTx(list);
        }

        for (DispMember info : list) {
            synchronized (dispMembersMap) {
                dispMembersMap.remove(info.getId());
            }
            synchronized (telMembersMap) {
                telMembersMap.remove(info.getMemTel2());
            }
            synchronized (mobileMembersMap) {
                mobileMembersMap.remove(info.getMemMobile());
            }
        }
    }

    @Override
    public List<DispMember> getListByIds(String ids) {
        // Always returns null; callers must not rely on getting a list.
        return null;
    }

    @Override
    public void updateSilence(DispMember dispMember) {
        // Read before the put below so the old numbers can be compared. It is dereferenced without
        // a null check, so the id must already be cached, as loadMultipleRemoteData ensures.
        DispMember oldDispMember = dispMembersMap.get(dispMember.getId());
        // Only a flag equal to 1 keeps the member; any other value, 0 or otherwise, takes the
        // eviction branch.
        if (dispMember.getIsActive().equals(1)) {
            synchronized (dispMembersMap) {
                dispMembersMap.put(dispMember.getId(), dispMember);
            }

            // When a number changed its old key is dropped; otherwise the existing entry is
            // repointed at the new object so it matches dispMembersMap.
            boolean telChanged = !ContactManager.equals(oldDispMember.getMemTel2(), dispMember.getMemTel2());
            boolean mobileChanged = !ContactManager.equals(oldDispMember.getMemMobile(), dispMember.getMemMobile());

            // Example: old tel2 "100" and new "200" removes key "100" and adds "200". If the new
            // tel2 is empty, the old key is dropped and nothing replaces it.
            if (telChanged) {
                // 调度组成员电话判断
                if (!TextUtils.isEmpty(oldDispMember.getMemTel2())) {
                    synchronized (telMembersMap) {
                        telMembersMap.remove(oldDispMember.getMemTel2());
                    }
                }

                if (!TextUtils.isEmpty(dispMember.getMemTel2())) {
                    synchronized (telMembersMap) {
                        telMembersMap.put(dispMember.getMemTel2(), dispMember);
                    }
                }
            } else if (!TextUtils.isEmpty(dispMember.getMemTel2())) {
                synchronized (telMembersMap) {
                    telMembersMap.put(dispMember.getMemTel2(), dispMember);
                }
            }

            // Same handling as tel2 above, applied to the mobile index.
            if (mobileChanged) {
                // 调度组成员手机判断
                if (!TextUtils.isEmpty(oldDispMember.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.remove(oldDispMember.getMemMobile());
                    }
                }

                if (!TextUtils.isEmpty(dispMember.getMemMobile())) {
                    synchronized (mobileMembersMap) {
                        mobileMembersMap.put(dispMember.getMemMobile(), dispMember);
                    }
                }
            } else if (!TextUtils.isEmpty(dispMember.getMemMobile())) {
                synchronized (mobileMembersMap) {
                    mobileMembersMap.put(dispMember.getMemMobile(), dispMember);
                }
            }
        } else {
            synchronized (dispMembersMap) {
                dispMembersMap.remove(oldDispMember.getId());
            }
            synchronized (telMembersMap) {
                telMembersMap.remove(oldDispMember.getMemTel2());
            }
            synchronized (mobileMembersMap) {
                mobileMembersMap.remove(oldDispMember.getMemMobile());
            }
        }
    }

    @Override
    public void batchUpdateSilence(Collection<DispMember> dispMembers) {

    }

    @Override
    public void addSilence(DispMember dispMember) {
        // Only 0 is rejected here, while updateSilence keeps only 1. A member flagged 2 is
        // therefore cached when first added but evicted on its next update.
        if (dispMember.getIsActive().equals(0)) {
            return;
        }

        synchronized (dispMembersMap) {
            dispMembersMap.put(dispMember.getId(), dispMember);
        }
        // Empty or null numbers are not indexed, matching the checks in updateSilence.
        if (!TextUtils.isEmpty(dispMember.getMemTel2())) {
            synchronized (telMembersMap) {
                telMembersMap.put(dispMember.getMemTel2(), dispMember);
            }
        }

        if (!TextUtils.isEmpty(dispMember.getMemMobile())) {
            synchronized (mobileMembersMap) {
                mobileMembersMap.put(dispMember.getMemMobile(), dispMember);
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<DispMember> dispMembers) {

    }

    @Override
    public void sendEvent(String action, DispMember dispMember) {

    }

    @Override
    public void sendEvent(String action) {
        // Carries only the member type in ContactEventArgs under "Extra_AbsEventArgs", with no
        // member payload, so receivers must re-read whatever they need.
        Intent intent = new Intent(action);
        ContactEventArgs args = new ContactEventArgs(ContactEventArgs.TYPE_DISP_MEMBER);
        intent.putExtra("Extra_AbsEventArgs", args);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the list as soon as every request is enqueued. Results are appended later from the
     * Retrofit callbacks in arrival order, so the caller gets a list that fills in afterwards.
     */
    public List<DispMember> getDispMemberByMemIds(String ids) {
        final List<DispMember> dispMembers = new ArrayList<>();
        List<String> idsList = new ArrayList<>();
        if (ids.contains(",")) {
            // Example: "3,7" gives ["3","7"], and "3," gives ["3"] because split drops trailing
            // empty strings. A single id without a comma becomes a one-element list.
            idsList = Arrays.asList(ids.split(","));
        } else {
            idsList.add(ids);
        }
        for (String id : idsList) {
            // A non-numeric or padded id such as " 7" throws NumberFormatException; requests for
            // earlier ids have already been enqueued by then.
            int intId = Integer.valueOf(id).intValue();
            Call<BaseObjectBean<DispMember>> call = retrofitWrapper.create(ContactApi.class).getDispMemberDetail(intId);

            call.enqueue(new Callback<BaseObjectBean<DispMember>>() {
                             @Override
                             public void onResponse(Call<BaseObjectBean<DispMember>> call, Response<BaseObjectBean<DispMember>> response) {
                                 BaseObjectBean<DispMember> bean = response.body();
                                 // Only code 0 with a non-null data object counts as success;
                                 // other codes and empty bodies are dropped without notice.
                                 if (bean != null && bean.getCode() == 0) {
                                     if (bean.getData() != null) {
                                         DispMember dispMember = bean.getData();
                                         dispMembers.add(dispMember);
                                     }
                                 }
                             }

                             @Override
                             public void onFailure(Call<BaseObjectBean<DispMember>> call, Throwable t) {
                                 Log.w(TAG, t.toString());
                                 // The Toast uses the Context held since construction.
                                 Toast.makeText(context, "获取调度快捷组成员详情错误", Toast.LENGTH_SHORT).show();
                             }
                         }

            );
        }
        return dispMembers;
    }

    /**
     * Takes a single id, not a comma list, so "3,7" throws NumberFormatException from
     * Integer.valueOf. The callback hears success only for code 0 with data; any other response
     * calls neither of its methods, while transport failures go to onFailure.
     */
    public void getDispMemberByMemIds(String ids, final ICallBack<DispMember> callBack) {
        int intId = Integer.valueOf(ids).intValue();
        Call<BaseObjectBean<DispMember>> call = retrofitWrapper.create(ContactApi.class).getDispMemberDetail(intId);

        call.enqueue(new Callback<BaseObjectBean<DispMember>>() {
                         @Override
                         public void onResponse(Call<BaseObjectBean<DispMember>> call, Response<BaseObjectBean<DispMember>> response) {
                             if (callBack != null) {
                                 BaseObjectBean<DispMember> bean = response.body();
                                 if (bean != null && bean.getCode() == 0) {
                                     if (bean.getData() != null) {
                                         DispMember dispMember = bean.getData();
                                         callBack.onResponseSuccess(dispMember);
                                     }
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<BaseObjectBean<DispMember>> call, Throwable t) {
                             if (callBack != null) {
                                 callBack.onFailure(t);
                             }
                         }
                     }

        );
    }

    /**
     * Answers from the cache only, with no network or DAO access. Ids are parsed as longs, missing
     * ones are skipped, and the result keeps the input order. Example: "5,9" with only 9 cached
     * returns one member.
     */
    public List<DispMember> getLocalDispMemberById(String ids) {
        List<DispMember> dispMembers = new ArrayList<>();

        List<String> idsList = new ArrayList<>();
        if (ids.contains(",")) {
            idsList = Arrays.asList(ids.split(","));
        } else {
            idsList.add(ids);
        }
        for (String id : idsList) {
            long dispMemberId = Long.parseLong(id);
            synchronized (dispMembersMap) {
                if (dispMembersMap.containsKey(dispMemberId)) {
                    DispMember dispMember = dispMembersMap.get(dispMemberId);
                    dispMembers.add(dispMember);
                }
            }
        }

        return dispMembers;
    }

    @Override
    public void recycle() {

    }
}
