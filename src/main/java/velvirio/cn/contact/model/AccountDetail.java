/*
 * Holds the account detail payload; only the member id is read back.
 */
package velvirio.cn.contact.model;

/**
 * 账号详情(getAccountDetail的data), 只用到账号对应的组织机构用户id
 */
public class AccountDetail {
    private Long memId;

    public Long getMemId() {
        return memId;
    }
}
