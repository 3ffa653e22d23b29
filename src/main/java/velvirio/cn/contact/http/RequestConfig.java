/*
 * Holds the server base URL and token for requests; setBaseIp builds the URL and available reports
 * whether one has been set.
 */
package velvirio.cn.contact.http;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class RequestConfig {
    public static final String SERVER_URL = "velvirio-core-rest/";
    private String baseUrl;
    private String token;

    public void setBaseIp(String host, int port) throws MalformedURLException {
        // A zero or negative port becomes 80; the URL constructor throws MalformedURLException if
        // the assembled string does not parse.
        if(port <= 0) {
            port = 80;
        }
        URL baseUrl = new URL("http://" + host + ":" + port + "/" + SERVER_URL);
        this.baseUrl = baseUrl.toString();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 是否已配置服务器地址
     */
    public boolean available() {
        return !TextUtils.isEmpty(baseUrl);
    }
}
