/*
 * Read-only view of the logged-in user's ids and names; with no setters or constructor arguments,
 * the int ids stay 0 until filled reflectively.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

/**
 * 当前登录用户信息
 */
public class UserBean {

    private int userId;
    private int orgMemberId;
    private int corpId;
    private String username;
    private String showname;

    public int getUserId() {
        return userId;
    }

    public int getOrgMemberId() {
        return orgMemberId;
    }

    public int getCorpId() {
        return corpId;
    }

    public String getUsername() {
        return username;
    }

    public String getShowname() {
        return showname;
    }
}
