/*
 * Stand-in for the video surveillance server (velvirio-video/data/video/...) and for the video push
 * of the business server, which cannot be had here. Holds a camera tree seeded from
 * backend/video.json: each node has a parent (0 for the top level) and is a group (parental 1) or a
 * camera (parental 0). Answers the tree by parent, the top level and pages of cameras; records each
 * pushed video and publishes it to the receivers' camera topic. Requests need a token issued by
 * BackendServer.issueToken.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoModule implements BackendServer.Module {

    public static final String PREFIX = "/velvirio-video/data/video/";
    /** the video push of the business server (same host as the message server) */
    public static final String PUSH_PATH = "/velvirio-app-msg/video/pushVideo";
    public static final int CODE_TOKEN_INVALID = 401;
    /** MessageType.TYPE_CAMERA */
    public static final int TYPE_CAMERA = 5;

    /** a node of the camera tree, serialised with the app's VideoLayerInfo keys */
    public static class Node {
        public long nodeId;
        public String dev_id;
        public String name;
        public String province;
        public int parental;
        public long parentid;
        public String dev_short_num;
        public String district;
        public String city;
        public String ipaddress;
        public boolean isSelected;
        public boolean isPushed;
    }

    /** a pushed video as the receivers get it (a camera message) */
    public static class Push {
        public long id;
        public int type = TYPE_CAMERA;
        public long videoInfoId;
        public int sender;
        public String senderName;
        /** "yyyy-MM-dd HH:mm:ss", as the message server writes times */
        public String sendTime;
        public String time;
        public String receivers;
        public String dev_id;
        public String dev_short_num;
        public String name;
        public String address;
    }

    private BackendServer server;
    private final Map<Long, Node> nodes = new LinkedHashMap<>();
    private final List<Push> pushes = new ArrayList<>();
    private long nextPushId = 1;

    /** seeded from backend/video.json on the class path */
    public VideoModule() {
        try (Reader reader = new InputStreamReader(VideoModule.class.getResourceAsStream("video.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(reader).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("nodes")) {
                Node node = BackendServer.GSON.fromJson(e, Node.class);
                nodes.put(node.nodeId, node);
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend/video.json", e);
        }
    }

    @Override
    public void install(BackendServer server) {
        this.server = server;
        server.route("GET", PREFIX + "load/getNodes", request -> {
            if (server.userOf(request) == null) return fail(CODE_TOKEN_INVALID, "token无效或已过期");
            String parentId = request.param("parentId");
            if (parentId == null) return fail(400, "缺少参数parentId");
            return list(children(Long.parseLong(parentId)));
        });
        server.route("GET", PREFIX + "load/findMonitors", request -> {
            if (server.userOf(request) == null) return fail(CODE_TOKEN_INVALID, "token无效或已过期");
            return list(children(0));
        });
        server.route("POST", PREFIX + "load/tableAll", request -> {
            if (server.userOf(request) == null) return fail(CODE_TOKEN_INVALID, "token无效或已过期");
            return page(request);
        });
        server.route("POST", PUSH_PATH, this::push);
    }

    /** the children of a node, in seed order */
    public synchronized List<Node> children(long parentId) {
        List<Node> list = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.parentid == parentId) list.add(node);
        }
        return list;
    }

    /** the videos pushed so far, oldest first */
    public synchronized List<Push> pushes() {
        return new ArrayList<>(pushes);
    }

    /** current (from 1) and size select a page of the cameras */
    private synchronized BackendServer.Response page(BackendServer.Request request) {
        String current = request.param("current");
        String size = request.param("size");
        int pageNum = current == null ? 1 : Math.max(1, Integer.parseInt(current));
        int pageSize = size == null ? 10 : Math.max(1, Integer.parseInt(size));
        List<Node> cameras = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.parental == 0) cameras.add(node);
        }
        int from = Math.min(cameras.size(), (pageNum - 1) * pageSize);
        int to = Math.min(cameras.size(), from + pageSize);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", 0);
        bean.put("total", cameras.size());
        bean.put("current", pageNum);
        bean.put("size", pageSize);
        bean.put("records", new ArrayList<>(cameras.subList(from, to)));
        return BackendServer.Response.json(bean);
    }

    /** devId names the camera, receivers the account ids ("12,34") */
    private BackendServer.Response push(BackendServer.Request request) {
        String user = server.userOf(request);
        if (user == null) return fail(CODE_TOKEN_INVALID, "token无效或已过期");
        String devId = request.param("devId");
        String receivers = request.param("receivers");
        if (receivers == null || receivers.trim().isEmpty()) return fail(400, "缺少接收人");
        Node camera = null;
        synchronized (this) {
            for (Node node : nodes.values()) {
                if (node.parental == 0 && devId != null && devId.equals(node.dev_id)) camera = node;
            }
        }
        if (camera == null) return fail(404, "监控不存在");
        Push push = new Push();
        push.videoInfoId = camera.nodeId;
        push.sender = 0;
        push.senderName = user;
        ContactModule contacts = server.module(ContactModule.class);
        ContactModule.Member sender = contacts == null ? null : contacts.memberByAccount(user);
        if (sender != null && sender.account != null) {
            push.sender = sender.account.accId.intValue();
            push.senderName = sender.memName;
        }
        push.sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        push.time = push.sendTime;
        push.receivers = receivers.replace(" ", "");
        push.dev_id = camera.dev_id;
        String shortNum = request.param("devShortNum");
        push.dev_short_num = shortNum == null ? camera.dev_short_num : shortNum;
        push.name = camera.name;
        push.address = camera.ipaddress;
        synchronized (this) {
            push.id = nextPushId++;
            pushes.add(push);
        }
        for (String acc : push.receivers.split(",")) {
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("id", push.id);
            bean.put("type", TYPE_CAMERA);
            bean.put("data", BackendServer.GSON.toJson(push));
            server.publish("/SCAppMsg/msg/member/" + acc + "/sipHD/camera", bean);
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", 0);
        bean.put("message", "success");
        bean.put("data", push);
        return BackendServer.Response.json(bean);
    }

    private static BackendServer.Response list(List<Node> list) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", 0);
        bean.put("list", list);
        return BackendServer.Response.json(bean);
    }

    private static BackendServer.Response fail(int code, String message) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", code);
        bean.put("message", message);
        bean.put("list", null);
        return BackendServer.Response.json(bean);
    }
}
