/*
 * Plain holder for a stored login with getters and setters only. Every field stays null until it
 * is set, and expiryDate is kept as text with no parsing here.
 */
package com.vallevan.system.moffice.bean;

/**
 * 数据库中保存的登录账号：用户、访问令牌、过期时间。
 */
public class AccountBean {
    private UserBean user;
    private String accessToken;
    private String expiryDate;

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
