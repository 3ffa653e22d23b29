/*
 * Stand-in for the web portal server of the app shell, which cannot be had here: the remote
 * config (every URL in it points back at this server), the portal's pages, portal login and
 * logout, the push registration-id upload and the download of the update APK. State (users,
 * sessions, registration ids, the published version) is kept in memory.
 * Login passwords arrive RSA-encrypted with the public key this module publishes (publicKey());
 * the app is given that key through the system property moffice.rsaPublicKey.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class PortalModule implements BackendServer.Module {

    public static final String CONFIG_PATH = "/server/app/config";
    /** the platform code the app sends with login and logout */
    public static final String PLATFORM = "10003";

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** portal token -> user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user name -> push registration id */
    private final Map<String, String> regIds = new ConcurrentHashMap<>();
    private final KeyPair keyPair;
    private volatile int versionCode = 1;
    private volatile String versionName = "1.0";
    private volatile String versionDescription = "";
    private BackendServer server;

    public PortalModule() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void install(BackendServer server) {
        this.server = server;
        server.route("GET", CONFIG_PATH, request -> BackendServer.Response.json(config()));
        server.route("GET", "/moffice/", this::page);
        server.route("POST", "/server/back/user/login", this::login);
        server.route("POST", "/server/back/user/loginout", this::logout);
        server.route("POST", "/server/common/aurorareg/add", this::registerPush);
        server.route("GET", "/download/", request -> {
            String name = request.path.substring("/download/".length());
            if (!name.endsWith(".apk")) return BackendServer.Response.status(404, "no such file " + name);
            return BackendServer.Response.bytes("application/vnd.android.package-archive", apk());
        });
    }

    public void addUser(String username, String password) {
        passwords.put(username, password);
    }

    /** publishes a version: the config's version, versioncode and newversiondes change */
    public void setVersion(int code, String name, String description) {
        versionCode = code;
        versionName = name;
        versionDescription = description;
    }

    /** X.509 public key, base64, for the app's password encryption */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** the user a portal token belongs to, or null */
    public String userOfToken(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** the push registration id uploaded for a user, or null */
    public String regIdOf(String username) {
        return regIds.get(username);
    }

    public String configUrl() {
        return server.baseUrl() + CONFIG_PATH.substring(1);
    }

    private Map<String, String> config() {
        String base = server.baseUrl();
        Map<String, String> config = new LinkedHashMap<>();
        config.put("login", base + "moffice/login.html");
        config.put("home", base + "moffice/home.html");
        config.put("mine", base + "moffice/mine.html");
        config.put("domain", base.substring(0, base.length() - 1));
        config.put("maindomain", "127.0.0.1");
        config.put("downloadurl", base + "download/syhealthy.apk");
        config.put("version", versionName);
        config.put("versioncode", String.valueOf(versionCode));
        config.put("newversiondes", versionDescription);
        config.put("privacy", base + "moffice/privacy.html");
        config.put("agreement", base + "moffice/agreement.html");
        return config;
    }

    /** a portal page; its title carries the header title and the page options after "?" */
    private BackendServer.Response page(BackendServer.Request request) {
        String name = request.path.substring("/moffice/".length());
        String user = userOfToken(cookie(request, "token"));
        String title;
        String body;
        switch (name) {
            case "login.html":
                title = "登录";
                body = "<form action=\"jy://OpenLogin\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                        + "<input name=\"code\"><input name=\"codeid\" type=\"hidden\"></form>";
                break;
            case "home.html":
                title = "内部工作门户?isPullToRefresh=1";
                body = "<p>" + (user == null ? "未登录" : "欢迎，" + escape(user)) + "</p>"
                        // the dispatch module takes the portal session token as its accToken
                        + "<a href=\"jy://OpenNotice\">通知</a> <a href=\"jy://OpenEmergencyActivity?username="
                        + (user == null ? "" : escape(cookie(request, "token"))) + "\">应急指挥</a>";
                break;
            case "mine.html":
                title = "个人中心";
                body = "<p>" + (user == null ? "未登录" : escape(user)) + "</p>"
                        + "<a href=\"jy://DetectionVersion\">检查更新</a> <a href=\"jy://OpenLogout\">退出登录</a>";
                break;
            case "privacy.html":
                title = "隐私政策";
                body = "<p>隐私政策</p>";
                break;
            case "agreement.html":
                title = "用户协议";
                body = "<p>用户协议</p>";
                break;
            default:
                return BackendServer.Response.status(404, "no such page " + name);
        }
        BackendServer.Response response = BackendServer.Response.text("text/html;charset=UTF-8",
                "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>");
        if (cookie(request, "PHPSESSID") == null) {
            response.headers.put("Set-Cookie", "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
        }
        return response;
    }

    private BackendServer.Response login(BackendServer.Request request) throws Exception {
        String username = request.param("username");
        String encrypted = request.param("password");
        if (!PLATFORM.equals(request.param("platform"))) return answer(0, "平台错误", null);
        if (username == null || username.isEmpty()) return answer(0, "请输入用户名", null);
        if (encrypted == null || encrypted.isEmpty()) return answer(0, "请输入密码", null);
        String password = decrypt(encrypted);
        String expected = passwords.get(username);
        if (password == null || expected == null || !expected.equals(password)) {
            return answer(0, "用户名或密码错误", null);
        }
        String token = server.issueToken(username);
        sessions.put(token, username);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Token", token);
        data.put("UserName", username);
        return answer(1, "登录成功", BackendServer.GSON.toJson(data));
    }

    private BackendServer.Response logout(BackendServer.Request request) {
        String token = request.param("token");
        if (!PLATFORM.equals(request.param("platform"))) return answer(0, "平台错误", null);
        if (token == null || sessions.remove(token) == null) return answer(0, "登录已失效", null);
        server.revokeToken(token);
        return answer(1, "退出成功", null);
    }

    private BackendServer.Response registerPush(BackendServer.Request request) {
        String user = userOfToken(request.param("token"));
        String regId = request.param("regId");
        if (user == null) return answer(0, "登录已失效", null);
        if (regId == null || regId.isEmpty()) return answer(0, "缺少regId", null);
        regIds.put(user, regId);
        return answer(1, "注册成功", null);
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static BackendServer.Response answer(int code, String msg, String data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        if (data != null) body.put("data", data);
        return BackendServer.Response.json(body);
    }

    private static String cookie(BackendServer.Request request, String name) {
        String header = request.header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** an APK-shaped archive carrying the published version */
    private byte[] apk() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest versionCode=\"" + versionCode + "\" versionName=\"" + versionName + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
