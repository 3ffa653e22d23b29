/*
 * Entry contract for the contact module SDK. Callers call init with a token, server host and port
 * and a user id, then load local or remote data. After that they read departments, members, local
 * contacts and DispGroup entities synchronously through the getters, or ask the server for details
 * asynchronously through ICallBack. Per-entity managers are exposed for finer control, and
 * shutdown releases the module when it is no longer used.
 */
package velvirio.cn.contact.manager;

import java.util.List;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.DispGroupManagerImpl;
import velvirio.cn.contact.manager.impl.OrgDeptManagerImpl;
import velvirio.cn.contact.manager.impl.OrgMemberManagerImpl;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

/**
 * Contact 模块管理器
 * SDK调用的入口类
 *
 */
public interface IContactManager {
    /**
     * Sets the server and token before any load or request call. The user id picks the local
     * database file.
     */
    void init(String token, String baseIp, int basePort, int userId) throws Exception;

    /**
     * 加载本地数据库数据
     */
    void loadLocalData();

    /**
     * 清理本地数据库数据
     */
    void clearLocalData();

    /**
     * 加载远程服务器数据
     */
    void loadRemoteData() throws Exception;

    /**
     * Loads the one entity with the given id from the server.
     */
    void loadOrgDeptRemoteData(int orgDeptId) throws Exception;

    /**
     * Performs the same single-entity server load as loadOrgDeptRemoteData, but for an org member
     * id.
     */
    void loadOrgMemberRemoteData(int orgMemberId) throws Exception;

    /**
     * Performs the same single-entity server load, but for a DispGroup id.
     */
    void loadDispGroupRemoteData(int dispGroupId) throws Exception;

    /**
     * 释放对象
     */
    void shutdown();

    /**
     * 获取组织机构部门管理类
     */
    OrgDeptManagerImpl getOrgDeptManager();

    /**
     * 获取组织机构人员管理类
     */
    OrgMemberManagerImpl getOrgMemberManager();

    /**
     * 获取拨号组管理类
     */
    DispGroupManagerImpl getDispGroupManager();

    /**
     * 获取组织机构部门
     */
    OrgDept getOrgDeptById(long id);

    /**
     * 获取组织机构部门
     */
    OrgDept getOrgDeptByOrgCode(String orgCode);

    /**
     * 获取组织机构部门
     */
    List<OrgDept> getOrgDeptsByParentId(long parentId);

    /**
     * 获取组织机构部门
     */
    List<OrgDept> getOrgDeptsByParentOrgCode(String parentOrgCode);

    /**
     * 获取所有组织机构部门
     */
    List<OrgDept> getAllOrgDept();

    /**
     * 获取所有组织机构人员
     */
    List<OrgMember> getAllOrgMembers();

    /**
     * 获取所有本地联系人
     */
    List<LocalContact> getAllLocalContacts();

    /**
     * 获取所有拨号组
     */
    List<DispGroup> getAllDispGroup();

    /**
     * 获取组织机构人员
     */
    List<OrgMember> getOrgMembersByParentOrgCode(String parentOrgCode);

    /**
     * 获取组织机构人员
     */
    List<OrgMember> getOrgMembersByDeptId(long deptId);

    /**
     * 获取组织机构人员
     */
    OrgMember getOrgMemberById(long id);

    /**
     * 获取组织机构人员
     */
    OrgMember getOrgMemberByTel(String tel);

    /**
     * 获取组织机构人员
     */
    OrgMember getOrgMemberByMobile(String mobile);

    /**
     * 获取组织机构人员
     */
    OrgMember getOrgMemberByAllTel(String tel);

    /**
     * 获取本地联系人
     */
    LocalContact getLocalContactById(int id);

    /**
     * 获取本地联系人
     */
    LocalContact getLocalContactByTel(String tel);

    /**
     * 获取本地联系人
     */
    LocalContact getLocalContactByAllTel(String allTel);

    /**
     * 获取拨号组
     */
    DispGroup getDispGroupById(long id);

    /**
     * 获取拨号组
     */
    DispGroup getDispGroupByTel(String tel);

    /**
     * These requests are asynchronous: onResponseSuccess delivers the data, onResponseFail carries
     * a server code and message, and onFailure carries a thrown error.
     */
    void requestOrgMemberById(Long id, ICallBack<OrgMember> callBack);
    /**
     * Delivers the DispMember list for the given group id and centerId.
     */
    void requestDispGroupMembers(Long dispGroupId, Long centerId, ICallBack<List<DispMember>> callBack);
    /**
     * Returns a list, so one number may match several members or none.
     */
    void requestOrgMembersByTel(String tel, Boolean all, ICallBack<List<OrgMember>> callBack);
    /**
     * Delivers the AccountDetail for the given account id.
     */
    void requestAccountDetail(Long accountId, ICallBack<AccountDetail> callBack);
    /**
     * Maps an org member id to its OrgMemberAccount.
     */
    void requestAccountIdByOrgMemberId(Long orgMemberId, ICallBack<OrgMemberAccount> callBack);
}
