/*
 * Declares the Retrofit endpoints for a contacts and dispatch backend: login for a token,
 * organisations, departments, members, dispatch groups and their members, and account lookups.
 * Each method only builds a Call, and nothing is sent until the caller runs it with execute or
 * enqueue. Every endpoint is a POST whose arguments travel as URL query parameters rather than in
 * a body. Replies come back wrapped in a single-object, list or paged bean, depending on the
 * endpoint.
 */
package velvirio.cn.contact.api;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

import velvirio.cn.contact.bean.BaseListBean;
import velvirio.cn.contact.bean.BaseObjectBean;
import velvirio.cn.contact.bean.BasePageBean;
import velvirio.cn.contact.model.AccountDetail;
import velvirio.cn.contact.model.CorpResponseBean;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.model.OrgMemberAccount;

public interface ContactApi {
    /**
     * 获取token
     */
    @POST("data/system/authManage/loginTo")
    Call<BaseObjectBean<String>> getTokenBean(@Query("accUsername") String accUsername, @Query("accPassword") String accPassword);

    /**
     * 获取企业列表
     */
    @POST("data/contacts/orgCorpManage/listOrgCorpByParent")
    Call<BaseListBean<CorpResponseBean>> getOrgCorpList();

    /**
     * 获取部门列表
     *
     * @param parentId     父部门id
     * @param orgCode      企业代码
     * @param deptType     部门类型
     * @param isActive     是否有效
     * @param modifyTimeStart 修改开始时间
     */
    @POST("data/contacts/orgDeptManage/listOrgDept")
    Call<BaseListBean<OrgDept>> getOrgDepartmentList(@Query("parentId") Integer parentId, @Query("orgCode") String orgCode,
                                                     @Query("deptType") Integer deptType, @Query("isActive") Integer isActive,
                                                     @Query("modifyTimeStart") String modifyTimeStart);

    /**
     * 获取部门详情
     *
     * @param id id
     */
    @POST("data/contacts/orgDeptManage/getOrgDeptDetail")
    Call<BaseObjectBean<OrgDept>> getOrgDeptDetail(@Query("id") int id);

    /**
     * 查询部门列表
     */
    @POST("data/contacts/orgDeptManage/queryOrgDept")
    Call<BasePageBean<OrgDept>> queryOrgDeptList(
            @Query("currentPage") Integer currentPage,
            @Query("pageSize") Integer pageSize);


    /**
     * 获取成员列表
     */
    @POST("data/contacts/orgMemberManage/listOrgMember")
    Call<BaseListBean<OrgMember>> getOrgMemberList(@Query("deptId") Integer deptId, @Query("keyword") String keyword, @Query("ids") String ids,
                                                   @Query("isActive") Integer isActive, @Query("modifyTimeStart") String modifyTimeStart);

    /**
     * 获取成员详情
     *
     * @param id id
     */
    @POST("data/contacts/orgMemberManage/getOrgMemberDetail")
    Call<BaseObjectBean<OrgMember>> getOrgMemberDetail(@Query("id") int id);

    /**
     * Paged form of the member list: results come back in a BasePageBean for the given page number
     * and page size. They are limited to one department when deptId is non-null.
     */
    @POST("data/contacts/orgMemberManage/queryOrgMember")
    Call<BasePageBean<OrgMember>> queryOrgMemberList(
            @Query("deptId") Integer deptId,
            @Query("currentPage") Integer currentPage,
            @Query("pageSize") Integer pageSize);

    /**
     * 获取调度组列表
     */
    @POST("data/dispatch/dispGroupManage/listAccountDispGroup")
    Call<BaseListBean<DispGroup>> getDispGroupList(@Query("centerId") Integer centerId, @Query("groupType") String groupType,
                                                   @Query("modifyTimeStart") String modifyTime);


    /**
     * 获取调度组详情
     *
     * @param id id
     */
    @POST("data/dispatch/dispGroupManage/getDispGroupDetail")
    Call<BaseObjectBean<DispGroup>> getDispGroupDetail(@Query("id") int id);


    /**
     * 获取调度成员列表
     *
     * @param groupId  分组id
     * @param centerId 中心id
     */
    @POST("data/dispatch/dispMemberManage/listDispMember")
    Call<BaseListBean<DispMember>> requestDispGroupMembers(@Query("groupId") Long groupId, @Query("centerId") Long centerId);


    /**
     * 获取调度成员详细
     *
     * @param id 调度成员id
     */
    @POST("data/dispatch/dispMemberManage/getDispMemberDetail")
    Call<BaseObjectBean<DispMember>> getDispMemberDetail(@Query("id") Integer id);

    /**
     * 获取账号详细
     *
     * @param id 账号id
     */
    @POST("data/system/accountManage/getAccountDetail")
    Call<BaseObjectBean<AccountDetail>> requestAccountDetail(@Query("id") Long id);

    /**
     * 获取成员的账号
     *
     * @param orgMemberId 成员id
     */
    @POST("data/contacts/orgMemberManage/findAccountByOrgMemberId")
    Call<BaseObjectBean<OrgMemberAccount>> requestAccountByOrgMemberId(@Query("orgMemberId") Long orgMemberId);

    /**
     * Looks members up by telephone number and returns every match as a list. The all and type
     * arguments are passed through as extra query filters and are dropped from the URL when null.
     */
    @POST("data/contacts/orgMemberManage/findOrgMemberByTel")
    Call<BaseListBean<OrgMember>> requestOrgMembersByTel(@Query("tel") String tel, @Query("all") Boolean all, @Query("type") Integer type);

    /**
     * Calls the same detail path as getOrgMemberDetail but takes a boxed Long id, so a null id
     * sends the request with no id parameter at all.
     */
    @POST("data/contacts/orgMemberManage/getOrgMemberDetail")
    Call<BaseObjectBean<OrgMember>> requestOrgMemberById(@Query("id") Long id);
}
