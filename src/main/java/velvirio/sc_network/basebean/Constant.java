/*
 * Shared constants: the default base URL, the token header name and the OAuth URL fragment.
 */
package velvirio.sc_network.basebean;

public class Constant {
    public static final String BASE_URL="http://192.168.101.28:8080/velvirio-core-rest/";
    public static final String KEY_TOKEN="token",OAUTH_URL="";
}
