/*
 * Coordinates the contact book as one process-wide instance that holds the application context,
 * the database manager and an HTTP wrapper built in init, and lazily creates per-entity
 * sub-managers that most public methods simply delegate to. init must run before any remote call:
 * it builds the wrapper from host, port and token, points the database at the given user and drops
 * cached sub-managers so they are rebuilt against the new wrapper and session. Remote-loading
 * methods first check that the wrapper and token exist and throw if not, then catch and print any
 * error raised by the sub-manager. shutdown recycles the org member, department, dispatch group,
 * device contact and frequent contact managers, then destroys the database.
 */
package velvirio.cn.contact.manager.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.api.ContactApi;
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.http.RequestConfig;
import velvirio.cn.contact.http.RetrofitWrapper;
import velvirio.cn.contact.manager.DBManager;
import velvirio.cn.contact.manager.IContactManager;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

/**
 * 通讯录核心类
 */
public class ContactManager implements IContactManager {
    /**
     * Always the application context, even if a caller passes an Activity, so the singleton does
     * not hold a short-lived context.
     */
    private Context context;
    /**
     * Null until init and again after shutdown; the remote-loading guards and hasToken test it
     * before any network work.
     */
    private RetrofitWrapper retrofitWrapper;
    /**
     * Same token that init stores in the RequestConfig used to build the wrapper.
     */
    public String token;

    /**
     * DBManager singleton whose DAO session is handed to sub-managers when they are constructed.
     */
    private DBManager dbManager;
    /**
     * Each sub-manager field stays null until its getter first runs; init resets the first five so
     * the next getter call rebuilds them.
     */
    private OrgMemberManagerImpl orgMemberManager;
    private OrgDeptManagerImpl orgDeptManager;
    private DispGroupManagerImpl dispGroupManager;
    private DispMemberManagerImpl dispMemberManager;
    private LocalContactManagerImpl localContactManager;
    private OftenContactManagerImpl oftenContactManager;

    // -- singleton
    private static ContactManager INSTANCE = null;

    /**
     * Double-checked creation under the class lock; the context only matters on the first call,
     * and later calls return the existing instance whatever context they pass.
     */
    public static ContactManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ContactManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ContactManager(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private ContactManager(Context context) {
        this.context = context.getApplicationContext();
        // The database manager is fetched here but only tied to a user later, in init.
        dbManager = DBManager.getInstance();

        // -- 如果是调试版本将启用数据库的Debug功能
        boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The flag is set when the FLAG_DEBUGGABLE bit is present in the application flags, so a
        // debuggable build turns on database debugging and a release build leaves it off.
        dbManager.setDebug(isDebug);
    }

    @Override
    public synchronized void init(String token, String baseIp, int basePort, int userId) throws MalformedURLException {
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.setBaseIp(baseIp, basePort);
        requestConfig.setToken(token);

        // The wrapper is rebuilt on every init, so a new token or host replaces the previous one
        // entirely.
        retrofitWrapper = new RetrofitWrapper(context, requestConfig);
        this.token = token;
        // Sub-managers capture retrofitWrapper and the DAO session when they are built. Nulling
        // them makes the getters rebuild them against the new wrapper. oftenContactManager is not
        // reset here; shutdown drops it.
        orgMemberManager = null;
        orgDeptManager = null;
        dispGroupManager = null;
        dispMemberManager = null;
        localContactManager = null;

        // -- 初始化数据库对象
        dbManager.initManager(context, userId);
        // The session is requested only after initManager has received the userId, ahead of the
        // sub-manager getters that also ask for it.
        dbManager.getDaoSession();
    }

    // 判断是否已经初始化并设置Token
    public boolean hasToken() {
        // False before init and after shutdown, because the wrapper is null then; otherwise the
        // wrapper decides.
        return retrofitWrapper != null && retrofitWrapper.hasToken();
    }

    // -- 同步远程数据到本地：未记录更新时间时全量加载，否则按时间加载变更
    @Override
    public void loadRemoteData() throws Exception {
        // Both guards throw to the caller, unlike failures inside the sync itself, which are only
        // printed.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }

        // The last-update times are read from the app's default preferences; this method only
        // reads them.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Each key has the current token appended, so every token keeps its own timestamps; a
        // missing key returns the empty default, which selects a full load below.
        String lastDispGroupUpdateTime = preferences.getString("velvirio.cn.contact.ContactEventArgs.KEY_DISP_GROUP_UPDATED" + retrofitWrapper.getToken(), "");
        String lastOrgMemberUpdateTime = preferences.getString("velvirio.cn.contact.ContactEventArgs.KEY_ORG_MEMBER_UPDATED" + retrofitWrapper.getToken(), "");
        String lastOrgDeptUpdateTime = preferences.getString("velvirio.cn.contact.ContactEventArgs.KEY_ORG_DEPT_UPDATED" + retrofitWrapper.getToken(), "");
        // One try block covers all three syncs in the order dispatch groups, org members,
        // departments; if an earlier one throws, the later ones are skipped and the error is only
        // printed.
        try {
            // 调度组
            if (TextUtils.isEmpty(lastDispGroupUpdateTime)) {
                // Empty timestamp means full download; otherwise only changes since the stored
                // time are fetched.
                getDispGroupManager().loadRemoteData();
            } else {
                getDispGroupManager().loadRemoteChangeByTime(lastDispGroupUpdateTime);
            }
            //组织机构用户
            if (TextUtils.isEmpty(lastOrgMemberUpdateTime)) {
                getOrgMemberManager().loadRemoteData();
            } else {
                getOrgMemberManager().loadRemoteChangeByTime(lastOrgMemberUpdateTime);
            }

            //组织机构
            if (TextUtils.isEmpty(lastOrgDeptUpdateTime)) {
                getOrgDeptManager().loadRemoteData();
            } else {
                getOrgDeptManager().loadRemoteChangeByTime(lastOrgDeptUpdateTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 组织机构和组织机构用户数据变化
     * @param lastOrgDeptUpdateTime
     * @throws Exception
     */
    public void loadRemoteDataChange(String lastOrgDeptUpdateTime) throws Exception {
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }

        // The single timestamp argument is used for both org members and departments, members
        // first.
        try {
            //组织机构用户
            getOrgMemberManager().loadRemoteChangeByTime(lastOrgDeptUpdateTime);

            //组织机构
            getOrgDeptManager().loadRemoteChangeByTime(lastOrgDeptUpdateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单个 组织机构 数据
     * @param orgDeptId
     * @throws Exception
     */
    @Override
    public void loadOrgDeptRemoteData(int orgDeptId) throws Exception {

        // Same two guards as loadRemoteData; errors from fetching the single department are
        // printed, not rethrown.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }

        try {
            getOrgDeptManager().loadSingleRemoteData(orgDeptId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单个 组织机构用户 数据
     * @param orgMemberId
     * @throws Exception
     */
    @Override
    public void loadOrgMemberRemoteData(int orgMemberId) throws Exception {
        // Fetches one org member by id after the init and token checks; sub-manager errors are
        // printed only.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }
        try {
            getOrgMemberManager().loadSingleRemoteData(orgMemberId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单个 调度组 数据
     * @param dispGroupId
     * @throws Exception
     */
    @Override
    public void loadDispGroupRemoteData(int dispGroupId) throws Exception {
        // Fetches one dispatch group by id after the init and token checks; sub-manager errors are
        // printed only.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }
        try {
            getDispGroupManager().loadSingleRemoteData(dispGroupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -- 加载本地数据
    @Override
    public void loadLocalData() {
        // Reads cached data with no token check; the device contact manager registers its data
        // observer before it loads.
        getDispGroupManager().loadLocalData();
        getOrgMemberManager().loadLocalData();
        getOrgDeptManager().loadLocalData();
        getLocalContactManager().initDataObserver();
        getLocalContactManager().loadLocalData();
    }

    // -- 清空本地数据
    @Override
    public void clearLocalData() {
        // Clears only these four sources; frequent contacts and dispatch members are left as they
        // are.
        getDispGroupManager().clearLocalData();
        getOrgMemberManager().clearLocalData();
        getOrgDeptManager().clearLocalData();
        getLocalContactManager().clearLocalData();
    }

    /**
     * The id string is passed through unchanged; parsing it is up to the department manager.
     */
    public void clearOrgDeptRemoteData(String orgDeptIds) {
        getOrgDeptManager().clearSingleRemoteData(orgDeptIds);
    }

    /**
     * The id string is passed through unchanged to the org member manager.
     */
    public void clearOrgMemberRemoteData(String orgMemberIds) {
        getOrgMemberManager().clearSingleRemoteData(orgMemberIds);
    }

    // -- 系统退出时释放相关资源
    @Override
    public synchronized void shutdown() {
        // Nulled first, so hasToken turns false and the remote guards reject calls from this point
        // on.
        retrofitWrapper = null;
        if (orgMemberManager != null) {
            orgMemberManager.recycle();
            orgMemberManager = null;
        }
        if (orgDeptManager != null) {
            orgDeptManager.recycle();
            orgDeptManager = null;
        }
        if (dispGroupManager != null) {
            dispGroupManager.recycle();
            dispGroupManager = null;
        }
        if (localContactManager != null) {
            localContactManager.recycle();
            localContactManager = null;
        }
        if (oftenContactManager != null) {
            oftenContactManager.recycle();
            oftenContactManager = null;
        }

        // -- 关闭数据库连接
        dbManager.destroy();
    }

    @Override
    public OrgMemberManagerImpl getOrgMemberManager() {
        // Double-checked on the class lock; the manager captures whatever wrapper and DAO session
        // exist at that moment, so a call before init builds it with a null wrapper.
        if (orgMemberManager == null) {
            synchronized (ContactManager.class) {
                if (orgMemberManager == null) {
                    orgMemberManager = new OrgMemberManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return orgMemberManager;
    }

    @Override
    public OrgDeptManagerImpl getOrgDeptManager() {
        // Same lazy pattern as the org member manager: built once with the current wrapper and DAO
        // session, then reused until init or shutdown drops it.
        if (orgDeptManager == null) {
            synchronized (ContactManager.class) {
                if (orgDeptManager == null) {
                    orgDeptManager = new OrgDeptManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return orgDeptManager;
    }

    @Override
    public DispGroupManagerImpl getDispGroupManager() {
        // Built lazily with the wrapper and session present at its first use.
        if (dispGroupManager == null) {
            synchronized (ContactManager.class) {
                if (dispGroupManager == null) {
                    dispGroupManager = new DispGroupManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return dispGroupManager;
    }

    public DispMemberManagerImpl getDispMemberManager() {
        // Built lazily with the wrapper and session; init resets it, shutdown does not touch it.
        if (dispMemberManager == null) {
            synchronized (ContactManager.class) {
                if (dispMemberManager == null) {
                    dispMemberManager = new DispMemberManagerImpl(context, retrofitWrapper, dbManager.getDaoSession());
                }
            }
        }
        return dispMemberManager;
    }

    public LocalContactManagerImpl getLocalContactManager() {
        // Needs only the context, no wrapper or DAO session.
        if (localContactManager == null) {
            synchronized (ContactManager.class) {
                if (localContactManager == null) {
                    localContactManager = new LocalContactManagerImpl(context);
                }
            }
        }
        return localContactManager;
    }

    public OftenContactManagerImpl getOftenContactManager() {
        // Takes no wrapper; init does not reset it, so it keeps the DAO session from its first
        // build until shutdown clears it.
        if (oftenContactManager == null) {
            synchronized (ContactManager.class) {
                if (oftenContactManager == null) {
                    oftenContactManager = new OftenContactManagerImpl(context, dbManager.getDaoSession());
                }
            }
        }
        return oftenContactManager;
    }

    // -- 模拟Java标准库中的equals，不支持类型转换
    static boolean equals(String a, String b) {
        if (a == b) {
            return true;
        } else if (a != null && b != null) {
            return a.equals(b);
        } else {
            return false;
        }
    }

    /**
     * The type may be null; the dispatch group manager decides how to treat it.
     */
    public List<DispGroup> getDispGroupByType(Integer type) {
        return getDispGroupManager().getDispGroupByType(type);
    }

    @Override
    public List<DispGroup> getAllDispGroup() {
        return getDispGroupManager().getAllDispGroup();
    }

    @Override
    public DispGroup getDispGroupById(long id) {
        return getDispGroupManager().getDispGroupById(id);
    }

    @Override
    public DispGroup getDispGroupByTel(String tel) {
        return getDispGroupManager().getDispGroupByTel(tel);
    }

    @Override
    public void requestDispGroupMembers(Long dispGroupId, Long centerId, ICallBack<List<DispMember>> callBack) {
        getDispGroupManager().requestDispGroupMembers(dispGroupId, centerId, callBack);
    }

    @Override
    public List<OrgMember> getAllOrgMembers() {
        return getOrgMemberManager().getAllOrgMembers();
    }

    @Override
    public OrgMember getOrgMemberById(long id) {
        return getOrgMemberManager().getOrgMemberById(id);
    }

    @Override
    public OrgMember getOrgMemberByTel(String tel) {
        return getOrgMemberManager().getOrgMemberByTel(tel);
    }

    @Override
    public OrgMember getOrgMemberByMobile(String tel) {
        return getOrgMemberManager().getOrgMemberByMobile(tel);
    }

    @Override
    public OrgMember getOrgMemberByAllTel(String tel) {
        return getOrgMemberManager().getOrgMemberByAllTel(tel);
    }

    @Override
    public List<OrgMember> getOrgMembersByDeptId(long id) {
        return getOrgMemberManager().getOrgMembersByDeptId(id);
    }

    @Override
    public List<OrgMember> getOrgMembersByParentOrgCode(String orgCode) {
        return getOrgMemberManager().getOrgMembersByParentOrgCode(orgCode);
    }

    @Override
    public void requestOrgMembersByTel(String tel, Boolean all, ICallBack<List<OrgMember>> callBack) {
        getOrgMemberManager().requestOrgMembersByTel(tel, all, 0, callBack);
    }

    @Override
    public void requestOrgMemberById(Long memberId, ICallBack<OrgMember> callBack) {
        getOrgMemberManager().requestOrgMemberById(memberId, callBack);
    }

    @Override
    public void requestAccountIdByOrgMemberId(Long memberId, ICallBack<OrgMemberAccount> callBack) {
        getOrgMemberManager().requestAccountIdByOrgMemberId(memberId, callBack);
    }

    @Override
    public void requestAccountDetail(Long accountId, ICallBack<AccountDetail> callBack) {
        getOrgMemberManager().requestAccountDetail(accountId, callBack);
    }

    @Override
    public List<OrgDept> getAllOrgDept() {
        return getOrgDeptManager().getAllOrgDept();
    }

    @Override
    public OrgDept getOrgDeptById(long id) {
        return getOrgDeptManager().getOrgDeptById(id);
    }

    @Override
    public List<OrgDept> getOrgDeptsByParentId(long pid) {
        return getOrgDeptManager().getOrgDeptsByParentId(pid);
    }

    @Override
    public OrgDept getOrgDeptByOrgCode(String orgCode) {
        return getOrgDeptManager().getOrgDeptByOrgCode(orgCode);
    }

    @Override
    public List<OrgDept> getOrgDeptsByParentOrgCode(String parentOrgCode) {
        return getOrgDeptManager().getOrgDeptsByParentOrgCode(parentOrgCode);
    }

    @Override
    public List<LocalContact> getAllLocalContacts() {
        return getLocalContactManager().getAllLocalContacts();
    }

    @Override
    public LocalContact getLocalContactById(int id) {
        return getLocalContactManager().getLocalContactById(id);
    }

    @Override
    public LocalContact getLocalContactByTel(String tel) {
        return getLocalContactManager().getLocalContactByTel(tel);
    }

    @Override
    public LocalContact getLocalContactByAllTel(String tel) {
        return getLocalContactManager().getLocalContactByAllTel(tel);
    }

    public List<OftenContact> getMeetingOftenContact() {
        // Frequent contacts are read and written through the frequent contact manager, which does
        // not use the HTTP wrapper.
        return getOftenContactManager().getMeetingOftenContact();
    }

    public void insertOrUpdate(OftenContact.DataType dataType, long dataId, String name, String tel, OftenContact.DataFromType dataFromType) {
        // Whether a row is inserted or updated is decided by the frequent contact manager from
        // these arguments.
        getOftenContactManager().insertOrUpdate(dataType, dataId, name, tel, dataFromType);
    }

    public void getDispMembersByMemberIds(String dispMembers, ICallBack<DispMember> callBack) {
        // The id string goes unchanged to getDispMemberByMemIds, which answers through the
        // callback.
        getDispMemberManager().getDispMemberByMemIds(dispMembers, callBack);
    }

    public void saveDispMemberRemoteData(List<DispMember> dispMembers) throws Exception {
        // Same two guards as the other remote loads; errors from saving the list are printed only.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }
        try {
            getDispMemberManager().loadMultipleRemoteData(dispMembers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearnDispMemberRemoteData(List<DispMember> dispMembers) throws Exception {
        // Guarded like saveDispMemberRemoteData; removal errors from the dispatch member manager
        // are printed only.
        if (retrofitWrapper == null) {
            throw new Exception("ContactManager not initialized");
        }
        if (!retrofitWrapper.hasToken()) {
            throw new Exception("ContactManager can't loadRemoteData without token");
        }
        try {
            getDispMemberManager().clearnMultipleRemoteData(dispMembers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearDispGroupRemoteData(String dispGroupIds) {
        // The id string is forwarded unchanged to the dispatch group manager.
        getDispGroupManager().clearSingleRemoteData(dispGroupIds);
    }

    public void requestLogin(final String usernumber, final String password, final ICallBack<String> callBack){
        // Uses the wrapper built by init to create the API and queues the token request
        // asynchronously, so results arrive only through the callbacks below.
        retrofitWrapper.create(ContactApi.class).getTokenBean(usernumber, password).enqueue(new Callback<BaseObjectBean<String>>() {
            @Override
            public void onResponse(Call<BaseObjectBean<String>> call, Response<BaseObjectBean<String>> response) {
                // The body is null for unsuccessful HTTP responses, which then reach the final
                // else branch.
                BaseObjectBean bean = response.body();
                // Success needs code 0 and non-null data; for example, code 0 with null data but a
                // message goes to onResponseFail with code 0.
                if(bean != null && bean.getCode() == 0 && bean.getData() != null){
                    if(callBack != null){
                        callBack.onResponseSuccess((String)bean.getData());
                    }
                }else if(bean != null && !TextUtils.isEmpty(bean.getMessage())){
                    if(callBack != null){
                        callBack.onResponseFail(bean.getCode(), bean.getMessage());
                    }
                }else{
                    // A null body, or a body without usable data or message, becomes a generic
                    // throwable.
                    if(callBack != null){
                        callBack.onFailure(new Throwable("response error"));
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseObjectBean<String>> call, Throwable throwable) {
                if(callBack != null){
                    callBack.onFailure(throwable);
                }
            }
        });
    }
}
