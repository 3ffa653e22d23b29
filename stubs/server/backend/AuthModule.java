/*
 * Stand-in for the auth and platform part of the core REST server (platform token, account
 * login, user info, account info, heartbeat, third-party login) and for the GIS trail service
 * of the app-msg server, which cannot be had here. Accounts are ContactModule's (backend/org.json);
 * tokens are BackendServer.issueToken(accUsername). Account info points every service at this
 * machine: the app-msg, video and trail services at this server, the MQTT broker at the port
 * given by setApolloPort, SIP at the in-process pjsua2 stand-in (setSipPorts), whose registrar
 * is given the account handed out. Hosts are given by name ("localhost"), as a deployed server
 * gives its host name; the app treats a literal 127.0.0.1 as "same as the login host". Each user's last device id (from login and
 * heartbeat) is kept; a login from another device id publishes the login-elsewhere notice on
 * /notify/auth/device/{accId}. Trail keep-alives and location points are kept per user.
 * The task web app (/ecis-app/, and /info-report-app/ that its bridge's newPage opens) is one
 * plain page.
 */
package backend;

import org.pjsip.pjsua2.StandInPeer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthModule implements BackendServer.Module {

    public static final String CORE = "/velvirio-core-rest/";
    public static final String DATA = CORE + "data/";
    public static final String TRAIL = "/velvirio-app-msg/gis/";
    public static final String TASK_APP = "/ecis-app/";
    public static final String TASK_NEW_PAGE = "/info-report-app/";
    public static final String HOST = "localhost";

    /** one reported point of a user's trail */
    public static class TrailPoint {
        public final double longitude;
        public final double latitude;
        public final long time;

        TrailPoint(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.time = System.currentTimeMillis();
        }
    }

    private BackendServer server;
    private ContactModule contacts;
    private volatile int apolloPort = 61613;
    private volatile int sipPort = 5060;
    private volatile int sipTlsPort = 5061;
    /** accUsername -> last device id */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** accUsername -> online as last reported by the trail keep-alive */
    private final Map<String, Boolean> online = new ConcurrentHashMap<>();
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
    private final Map<String, List<TrailPoint>> trails = new ConcurrentHashMap<>();
    private long nextPushId = 1;

    @Override
    public void install(BackendServer server) {
        this.server = server;
        this.contacts = server.add(new ContactModule());
        server.route("GET", CORE + "platform/token", this::platformToken);
        server.route("POST", DATA + "auth/login", this::login);
        server.route("POST", DATA + "auth/thirdLogin", this::thirdLogin);
        server.route("POST", DATA + "auth/userInfo", this::userInfo);
        server.route("POST", DATA + "auth/accountInfo", this::accountInfo);
        server.route("POST", DATA + "auth/heartbeat", this::heartbeat);
        server.route("POST", TRAIL + "keepAlive", this::keepAlive);
        server.route("POST", TRAIL + "location", this::location);
        server.route("GET", TASK_APP, this::taskPage);
        server.route("GET", TASK_NEW_PAGE, this::taskPage);
    }

    /** port of the MQTT broker the account info names */
    public void setApolloPort(int port) {
        apolloPort = port;
    }

    public void setSipPorts(int udpPort, int tlsPort) {
        sipPort = udpPort;
        sipTlsPort = tlsPort;
    }

    public String deviceOf(String accUsername) {
        return devices.get(accUsername);
    }

    /** null until the user's first trail keep-alive */
    public Boolean onlineOf(String accUsername) {
        return online.get(accUsername);
    }

    public int heartbeatsOf(String accUsername) {
        Integer n = heartbeats.get(accUsername);
        return n == null ? 0 : n;
    }

    public List<TrailPoint> trailOf(String accUsername) {
        List<TrailPoint> list = trails.get(accUsername);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // -- handlers

    /** the task web app is one page: its route (#/event-list...) and the token stay in the web view */
    private BackendServer.Response taskPage(BackendServer.Request request) {
        return BackendServer.Response.text("text/html;charset=UTF-8",
                "<html><head><meta charset=\"utf-8\"><title>任务</title></head><body><div id=\"app\"></div></body></html>");
    }

    /** accToken: a token this server issued (e.g. by the portal login) for a user with an account */
    private BackendServer.Response platformToken(BackendServer.Request request) {
        BackendServer.Request probe = new BackendServer.Request();
        probe.query.put("token", String.valueOf(request.param("accToken")));
        String user = server.userOf(probe);
        if (user == null) return answer(ContactModule.CODE_TOKEN_INVALID, "accToken无效或已过期", null);
        ContactModule.Member member = contacts.memberByAccount(user);
        if (member == null) return answer(0, "无应急指挥系统账号", null);
        return answer(0, "success", server.issueToken(user));
    }

    private BackendServer.Response login(BackendServer.Request request) {
        String username = request.param("accUsername");
        ContactModule.Member member = username == null ? null : contacts.memberByAccount(username);
        if (member == null || !sha256(member.account.accPassword).equalsIgnoreCase(String.valueOf(request.param("accPassword")))) {
            return answer(1001, "用户名或密码错误", null);
        }
        return tokenFor(member, request.param("deviceId"));
    }

    private BackendServer.Response thirdLogin(BackendServer.Request request) {
        String username = request.param("accUsername");
        ContactModule.Member member = username == null ? null : contacts.memberByAccount(username);
        if (member == null) return answer(1002, "账号不存在", null);
        return tokenFor(member, request.param("deviceId"));
    }

    private BackendServer.Response tokenFor(ContactModule.Member member, String deviceId) {
        String user = member.account.accUsername;
        if (deviceId != null && !deviceId.isEmpty()) {
            String previous = devices.put(user, deviceId);
            if (previous != null && !previous.equals(deviceId)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("deviceId", deviceId);
                Map<String, Object> push = new LinkedHashMap<>();
                synchronized (this) {
                    push.put("id", nextPushId++);
                }
                push.put("type", "LOGIN");
                push.put("data", data);
                server.publish("/notify/auth/device/" + member.account.accId, push);
            }
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token", server.issueToken(user));
        return answer(0, "success", token);
    }

    private BackendServer.Response userInfo(BackendServer.Request request) {
        ContactModule.Member member = contacts.memberOf(request);
        if (member == null) return answer(ContactModule.CODE_TOKEN_INVALID, "token无效", null);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", member.account.accId);
        user.put("orgMemberId", member.id);
        user.put("corpId", contacts.corp().id);
        user.put("username", member.account.accUsername);
        user.put("showname", member.memName);
        return answer(0, "success", user);
    }

    private BackendServer.Response accountInfo(BackendServer.Request request) {
        ContactModule.Member member = contacts.memberOf(request);
        if (member == null) return answer(ContactModule.CODE_TOKEN_INVALID, "token无效", null);
        String types = request.param("types");
        List<String> wanted = new ArrayList<>();
        for (String t : String.valueOf(types).split(",")) wanted.add(t.trim());
        String self = String.valueOf(server.port());
        Map<String, Object> account = new LinkedHashMap<>();
        if (wanted.contains("sip")) {
            // the SIP server knows the account the platform hands out
            StandInPeer.addAccount(member.account.sipTel, member.account.sipPwd);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("sipTel", member.account.sipTel);
            data.put("sipPwd", member.account.sipPwd);
            data.put("useSbc", 0);
            data.put("sipIp", HOST);
            data.put("sipPort", String.valueOf(sipPort));
            data.put("natIp", HOST);
            data.put("sbcIp", HOST);
            data.put("sbcPort", String.valueOf(sipPort));
            data.put("tlsPort", String.valueOf(sipTlsPort));
            account.put("sip", section(member, "sip", data));
        }
        if (wanted.contains("whiteboard")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("whiteboardIp", HOST);
            data.put("whiteboardPort", "6888");
            data.put("outWhiteboardIp", HOST);
            data.put("outWhiteboardPort", "6888");
            account.put("whiteboard", section(member, "whiteboard", data));
        }
        if (wanted.contains("appMsg")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("appMsgIp", HOST);
            data.put("appMsgPort", self);
            data.put("outAppMsgIp", HOST);
            data.put("outAppMsgPort", self);
            account.put("appMsg", section(member, "appMsg", data));
        }
        if (wanted.contains("video")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("scVideoIp", HOST);
            data.put("scVideoPort", self);
            data.put("outScVideoIp", HOST);
            data.put("outScVideoPort", self);
            account.put("video", section(member, "video", data));
        }
        if (wanted.contains("basic")) {
            Map<String, Object> basic = new LinkedHashMap<>();
            basic.put("apolloIp", HOST);
            basic.put("apolloPort", String.valueOf(apolloPort));
            basic.put("outApolloIp", HOST);
            basic.put("outApolloPort", String.valueOf(apolloPort));
            basic.put("msgQueueIp", HOST);
            basic.put("msgQueuePort", String.valueOf(apolloPort));
            account.put("basic", basic);
        }
        return answer(0, "success", account);
    }

    private BackendServer.Response heartbeat(BackendServer.Request request) {
        String user = server.userOf(request);
        if (user == null) return answer(ContactModule.CODE_TOKEN_INVALID, "token无效", null);
        String deviceId = request.param("deviceId");
        if (deviceId != null && !deviceId.isEmpty()) devices.put(user, deviceId);
        heartbeats.merge(user, 1, Integer::sum);
        return answer(0, "success", null);
    }

    private BackendServer.Response keepAlive(BackendServer.Request request) {
        String user = server.userOf(request);
        if (user == null) return answer(ContactModule.CODE_TOKEN_INVALID, "token无效", null);
        online.put(user, Boolean.parseBoolean(request.param("isOnline")));
        return answer(0, "success", null);
    }

    private BackendServer.Response location(BackendServer.Request request) {
        String user = server.userOf(request);
        if (user == null) return answer(ContactModule.CODE_TOKEN_INVALID, "token无效", null);
        double longitude;
        double latitude;
        try {
            longitude = Double.parseDouble(request.param("longitude"));
            latitude = Double.parseDouble(request.param("latitude"));
        } catch (RuntimeException e) {
            return answer(400, "经纬度无效", null);
        }
        if (Math.abs(longitude) > 180 || Math.abs(latitude) > 90) return answer(400, "经纬度无效", null);
        List<TrailPoint> list = trails.computeIfAbsent(user, k -> new ArrayList<>());
        synchronized (list) {
            list.add(new TrailPoint(longitude, latitude));
        }
        return answer(0, "success", null);
    }

    // -- helpers

    private Map<String, Object> section(ContactModule.Member member, String type, Map<String, Object> data) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("id", member.account.accId);
        state.put("accId", member.account.accId);
        state.put("type", type);
        state.put("actived", 1);
        state.put("ext", "");
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("actived", true);
        section.put("online", true);
        section.put("accountStateVo", state);
        section.put("data", data);
        return section;
    }

    private static BackendServer.Response answer(int code, String message, Object data) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", code);
        bean.put("message", message);
        bean.put("data", data);
        return BackendServer.Response.json(bean);
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
