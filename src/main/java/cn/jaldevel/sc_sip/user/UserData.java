/*
 * A plain holder for one saved SIP account: username, password, server host and port, and an
 * integer id. All fields are public and mutable, and the constructor sets them.
 */
package cn.jaldevel.sc_sip.user;

/**
 * 保存的 SIP 账号
 */
public class UserData {
    public String username;
    public String password;
    public String host;
    public int port;
    public int id;

    public UserData(String username, String password, String host, int port, int id) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.id = id;
    }
}
