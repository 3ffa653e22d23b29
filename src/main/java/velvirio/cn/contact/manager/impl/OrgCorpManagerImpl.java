/*
 * Keeps the organisation's companies in an in-memory map keyed by id, backed by a local database
 * table and refreshed from a remote list endpoint. Remote loads run asynchronously through
 * Retrofit; each successful response is written to both the map and the table, while local loads
 * rebuild the map from the table. Every access to the map happens under the map's own lock, so the
 * callback thread and readers do not interleave. Loads and resets are announced to the rest of the
 * app by broadcast intents. Recycle drops the context, network wrapper and dao, after which
 * network callbacks return early.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.api.ContactApi;
import velvirio.cn.contact.bean.BaseListBean;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.dao.OrgCorpDao;
import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.IBaseContactServer;
import velvirio.cn.contact.model.CorpResponseBean;
import velvirio.cn.contact.model.OrgCorp;

/**
 * Description：通讯录公司管理器实现类
 */

public class OrgCorpManagerImpl implements IBaseContactServer<OrgCorp> {

    private static final String TAG = OrgCorpManagerImpl.class.getCanonicalName();
    private Context context;
    private RetrofitWrapper retrofitWrapper;
    private OrgCorpDao dao;
    /**
     * In-memory cache of companies keyed by id; it is also the lock object for every read and
     * write of itself.
     */
    private final Map<Long, OrgCorp> corpMap = new HashMap<>();

    public OrgCorpManagerImpl(Context context, RetrofitWrapper retrofitWrapper,
                              DaoSession daoSession) {
        this.context = context;
        this.retrofitWrapper = retrofitWrapper;
        // Only the dao is kept from the session; recycle later sets it to null.
        this.dao = daoSession.getOrgCorpDao();
    }

    /**
     * 加载远程公司列表
     */
    @Override
    public void loadRemoteData() {
        Log.w(TAG, "loadRemoteData");
        retrofitWrapper.create(ContactApi.class)
                .getOrgCorpList()
                .enqueue(new Callback<BaseListBean<CorpResponseBean>>() {
                    @Override
                    public void onResponse(Call<BaseListBean<CorpResponseBean>> call,
                                           Response<BaseListBean<CorpResponseBean>> response) {
                        // A response that arrives after recycle finds these null and is dropped
                        // without touching the map or the table.
                        if (dao == null || context == null) {
                            return;
                        }
                        BaseListBean<CorpResponseBean> baseListBean = response.body();
                        // Only code 0 with a data list counts as success; otherwise the server
                        // message is shown if it has one, else a generic error toast.
                        if (baseListBean != null && baseListBean.getCode() == 0 && baseListBean.getData() != null) {
                            List<OrgCorp> updateList = new ArrayList<>();
                            List<OrgCorp> addList = new ArrayList<>();
                            // Each incoming corp is sorted by whether its id is already cached.
                            // Both lists end up stored by id in the map, so a repeated id simply
                            // overwrites the earlier entry.
                            synchronized (corpMap) {
                                for (CorpResponseBean bean : baseListBean.getData()) {
                                    if (corpMap.containsKey(bean.getId())) {
                                        updateList.add(bean.getOrgCorp());
                                    } else {
                                        addList.add(bean.getOrgCorp());
                                    }
                                }
                            }
                            batchUpdateSilence(updateList);
                            batchAddSilence(addList);
                            // Merging the two lists lets the whole batch go to the table in one
                            // transaction, inserting new rows and replacing existing ones.
                            updateList.addAll(addList);
                            dao.insertOrReplaceInTx(updateList);
                        } else if (baseListBean != null && !TextUtils.isEmpty(baseListBean.getMessage())) {
                            Toast.makeText(context, baseListBean.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "通讯录公司加载错误", Toast.LENGTH_SHORT).show();
                        }
                        // The loaded event is sent on the success path and on both error-body
                        // paths, so listeners get it even when nothing was stored.
                        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
                    }

                    @Override
                    public void onFailure(Call<BaseListBean<CorpResponseBean>> call, Throwable t) {
                        if (context == null) {
                            return;
                        }
                        // A transport failure only shows a toast; no loaded event is broadcast on
                        // this path.
                        Toast.makeText(context, "通讯录公司加载错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void loadLocalData() {
        Log.w(TAG, "loadLocalData");
        synchronized (corpMap) {
            // Clearing first means rows no longer in the table do not survive in the map after the
            // reload.
            corpMap.clear();
        }
        batchAddSilence(dao.loadAll());
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
    }

    @Override
    public void loadRemoteChangeByTime(String time) {

    }

    @Override
    public void loadSingleRemoteData(int id) {

    }

    @Override
    public void addSilence(OrgCorp corp) {

    }

    @Override
    public void clearSingleRemoteData(String id) {

    }

    @Override
    public void clearLocalData() {
        Log.w(TAG, "clearLocalData");
        // Table and map are both emptied before the reset event is sent, so anything reading them
        // after the event sees no companies.
        dao.deleteAll();
        synchronized (corpMap) {
            corpMap.clear();
        }
        sendEvent("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
    }

    @Override
    public void recycle() {
        Log.w(TAG, "recycle");
        // After recycle the context is null, so any later sendEvent call will throw when it
        // touches context; a network callback still in flight returns early.
        this.context = null;
        this.retrofitWrapper = null;
        this.dao = null;
        synchronized (corpMap) {
            corpMap.clear();
        }
    }

    @Override
    public void batchUpdateSilence(Collection<OrgCorp> corps) {
        synchronized (corpMap) {
            // Both batch methods store each corp under its id, replacing any cached corp with the
            // same id.
            for (OrgCorp corp : corps) {
                corpMap.put(corp.getId(), corp);
            }
        }
    }

    @Override
    public void batchAddSilence(Collection<OrgCorp> corps) {
        synchronized (corpMap) {
            for (OrgCorp corp : corps) {
                corpMap.put(corp.getId(), corp);
            }
        }
    }

    @Override
    public List<OrgCorp> getListByIds(String ids) {
        return null;
    }

    @Override
    public void sendEvent(String action, OrgCorp corp) {
        // The extras carry ContactEventArgs with type 5 plus the corp id and the corp itself;
        // corp must be non-null.
        Intent intent = new Intent(action);
        intent.putExtra("Extra_AbsEventArgs",
                new ContactEventArgs(ContactEventArgs.TYPE_ORG_CORP, corp.getId(), corp));
        context.sendBroadcast(intent);
    }

    @Override
    public void sendEvent(String action) {
        Intent intent = new Intent(action);
        // This form carries only the company type, with no id or corp; load and reset use it for
        // whole-set events.
        intent.putExtra("Extra_AbsEventArgs",
                new ContactEventArgs(ContactEventArgs.TYPE_ORG_CORP));
        context.sendBroadcast(intent);
    }

    @Override
    public void updateSilence(OrgCorp corp) {

    }

    /**
     * 获取所有公司资料
     */
    public List<OrgCorp> getAllOrgCorp() {
        synchronized (corpMap) {
            // Returns a new list on each call, so callers can iterate it without holding the lock.
            // Its order follows the HashMap and is not fixed.
            List<OrgCorp> orgCorpList = new ArrayList<>();
            orgCorpList.addAll(corpMap.values());
            return orgCorpList;
        }
    }

    /**
     * 通过下级组织编码前缀获取公司资料
     */
    public OrgCorp getOrgCorpByChildOrgCode(String orgPath) {
        if (TextUtils.isEmpty(orgPath)) {
            return null;
        }
        // This loop reads corpMap under its lock, like every other access.
        synchronized (corpMap) {
            // Returns the first corp whose non-empty orgCode is a prefix of orgPath; for example,
            // orgCode "01" matches orgPath "0102". If several codes match, the one returned
            // depends on HashMap iteration order.
            for (OrgCorp corp : corpMap.values()) {
                if (!TextUtils.isEmpty(corp.getOrgCode()) &&
                        orgPath.startsWith(corp.getOrgCode())) {
                    return corp;
                }
            }
        }
        return null;
    }
}
