/*
 * Wraps the token string returned by login and includes it in toString.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

/**
 * 登录返回的 token
 */
public class TokenBean {

    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "TokenBean{token='" + token + "'}";
    }
}
