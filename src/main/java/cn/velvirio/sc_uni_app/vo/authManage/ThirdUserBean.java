/*
 * Carries one third-party user record (numeric id, username, password, display name, token and
 * mobile number) through plain get/set pairs with no checks. It overrides neither toString nor
 * equals, so instances print and compare by identity.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

public class ThirdUserBean {
    /**
     * A primitive, so an unset id reads 0, the same as an explicit 0.
     */
    private int id;

    private String accUsername;

    private String accPassword;

    private String accShowname;

    private String validToken;

    private String memMobile;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAccUsername() {
        return accUsername;
    }

    public void setAccUsername(String accUsername) {
        this.accUsername = accUsername;
    }

    public String getAccPassword() {
        return accPassword;
    }

    public void setAccPassword(String accPassword) {
        this.accPassword = accPassword;
    }

    public String getAccShowname() {
        return accShowname;
    }

    public void setAccShowname(String accShowname) {
        this.accShowname = accShowname;
    }

    public String getValidToken() {
        return validToken;
    }

    public void setValidToken(String validToken) {
        this.validToken = validToken;
    }

    public String getMemMobile() {
        return memMobile;
    }

    public void setMemMobile(String memMobile) {
        this.memMobile = memMobile;
    }
}
