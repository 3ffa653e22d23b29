/*
 * Stand-in for the app message server (velvirio-app-msg), which cannot be had here.
 * Keeps conversations (single, multi, dispatch group), their members, messages, uploaded files and
 * conversation notices with comments in memory, answers message/... and file/download from that
 * state, and publishes to the MQTT broker what each change implies:
 *  - a message to each other member's /SCAppMsg/msg/member/{accId}/txtMsg|fileMsg and to the
 *    sender's /SCAppMsg/msg/self/{accId}/txtMsg|fileMsg, as {id, type, data: "<message json>"};
 *  - member and name changes to /velvirio-app-msg/conversation/{accId} and leaving to
 *    .../conversation/quit/{accId}, as {data: {conversationId, type, accIds}} (type 0 members
 *    removed, 1 members added, 2 conversation changed, 3 member quit);
 *  - dismissing to .../conversation/dismiss/{accId} as {data: {conversationId}}, top and remind
 *    to .../conversation/top|remind/{accId} as {data: "{conversationId, conversationTop|Remind}"};
 *  - notices to /velvirio-app-msg/notice/{accId}/create|update|delete as {data: "<notice json>"}.
 * Accounts and members come from ContactModule; the caller is the owner of the request's token.
 */
package backend;

import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MessageModule implements BackendServer.Module {

    public static final String PREFIX = "/velvirio-app-msg/";

    public static final int CODE_TOKEN_INVALID = 401;
    public static final int CODE_SINGLE_EXISTS = 1201;
    public static final int CODE_GROUP_EXISTS = 1202;
    public static final int CODE_NOT_FOUND = 1300;
    public static final int CODE_NOT_MEMBER = 1301;
    public static final int CODE_BAD_REQUEST = 1400;

    /** message types, as the client's MessageType ids */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_VOICE = 3;
    public static final int TYPE_OTHER_FILE = 7;

    public static class Conversation {
        public long id;
        public int groupChat;
        public String name;
        public long createrId;
        public Long dispGroupId;
        /** member account ids */
        public final Set<Long> accIds = new LinkedHashSet<>();
        /** per account: messages before this id are hidden (cleared history) */
        public final Map<Long, Long> clearedBefore = new HashMap<>();
        /** per account: the last message id the client marked as loaded */
        public final Map<Long, Long> loaded = new HashMap<>();
        public final Set<Long> top = new HashSet<>();
        public final Set<Long> muted = new HashSet<>();
        public Message last;
    }

    public static class Message {
        public long id;
        public long conversationId;
        public long sender;
        public String senderName;
        public int type;
        public String content;
        public String fileName;
        public String fileSize;
        public String extra;
        public String atIds;
        public long sendTime;
    }

    public static class StoredFile {
        public String id;
        public String name;
        public byte[] data;
    }

    public static class Notice {
        public long id;
        public long conversationId;
        public String title;
        public String content;
        public long creatorId;
        public String creatorName;
        public int readTimes;
        public String readIds = "";
        public long createTime;
    }

    public static class Comment {
        public long memId;
        public String memName;
        public String content;
        public long createTime;
    }

    private BackendServer server;
    private ContactModule contacts;
    private long nextId = 1;
    private final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<Long, Notice> notices = new LinkedHashMap<>();
    private final Map<Long, List<Comment>> comments = new HashMap<>();

    @Override
    public void install(BackendServer server) {
        this.server = server;
        this.contacts = server.add(new ContactModule());
        get("message/createSingleConversation", this::createSingleConversation);
        get("message/createMultiConversation", this::createMultiConversation);
        get("message/createGroupConversation", this::createGroupConversation);
        get("message/getConversationInfo", (r, me) -> ok(conversationJson(member(r, me), me)));
        get("message/getConversationAccounts", (r, me) -> list(accounts(member(r, me))));
        get("message/conversationAddAccounts", this::addAccounts);
        get("message/conversationDeleteAccount", this::deleteAccount);
        get("message/updateConversationName", this::updateName);
        get("message/quitConversation", this::quit);
        get("message/delConversation", this::delConversation);
        get("message/changeConversation", this::changeConversation);
        get("message/setConversationTop", this::setTop);
        get("message/setConversationRemind", this::setRemind);
        post("message/txtMsg", this::txtMsg);
        post("message/uploadFileSendMsg", this::uploadFileSendMsg);
        get("message/queryConversationMessage", this::queryConversationMessage);
        get("message/getMsgForSelfAfterTime", this::msgAfterTime);
        get("message/getMsgsEachOther", this::msgsEachOther);
        get("message/delConversationMessage", this::delConversationMessage);
        get("message/forwardMessages", this::forwardMessages);
        post("message/saveNotice", this::saveNotice);
        post("message/updateNotice", this::updateNotice);
        get("message/delNotice", this::delNotice);
        get("message/readNotice", this::readNotice);
        get("message/querytNotice", this::conversationNotices);
        get("message/queryNoticeByToken", this::noticesByToken);
        get("message/queryNoticeComment", this::noticeComments);
        post("message/saveNoticeComment", this::saveNoticeComment);
        get("file/download", this::download);
    }

    // -- lookups for tests and the start example

    public synchronized Conversation conversation(long id) {
        return conversations.get(id);
    }

    public synchronized List<Message> messages(long conversationId) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages) {
            if (m.conversationId == conversationId) result.add(m);
        }
        return result;
    }

    public synchronized List<Comment> comments(long noticeId) {
        List<Comment> list = comments.get(noticeId);
        return list == null ? new ArrayList<Comment>() : new ArrayList<>(list);
    }

    // -- conversations

    private BackendServer.Response createSingleConversation(BackendServer.Request r, long me) {
        long other = longParam(r, "objectId");
        if (contacts.memberByAccId(other) == null) return fail(CODE_NOT_FOUND, "account not found");
        for (Conversation c : conversations.values()) {
            if (c.groupChat == 0 && c.accIds.contains(me) && c.accIds.contains(other) && c.accIds.size() == (me == other ? 1 : 2)) {
                return reply(CODE_SINGLE_EXISTS, "conversation exists", conversationJson(c, me));
            }
        }
        Conversation c = newConversation(0, null, me, null);
        c.accIds.add(me);
        c.accIds.add(other);
        return ok(conversationJson(c, me));
    }

    private BackendServer.Response createMultiConversation(BackendServer.Request r, long me) {
        String ids = r.param("objectIds");
        if (ids == null || ids.trim().isEmpty()) return fail(CODE_BAD_REQUEST, "objectIds");
        Conversation c = newConversation(1, null, me, null);
        c.accIds.add(me);
        for (String id : ids.split(",")) {
            long accId = Long.parseLong(id.trim());
            if (contacts.memberByAccId(accId) == null) return fail(CODE_NOT_FOUND, "account " + accId);
            c.accIds.add(accId);
        }
        List<String> names = new ArrayList<>();
        for (long accId : c.accIds) {
            if (names.size() < 3) names.add(nameOf(accId));
        }
        c.name = String.join("、", names);
        conversations.put(c.id, c);
        pushChange(c, 2, Collections.singletonList(me), me);
        return ok(conversationJson(c, me));
    }

    private BackendServer.Response createGroupConversation(BackendServer.Request r, long me) {
        long groupId = longParam(r, "groupId");
        ContactModule.Group group = null;
        for (ContactModule.Group g : contacts.groups()) {
            if (g.id == groupId) group = g;
        }
        if (group == null) return fail(CODE_NOT_FOUND, "group not found");
        for (Conversation c : conversations.values()) {
            if (c.dispGroupId != null && c.dispGroupId == groupId) {
                c.accIds.add(me);
                return reply(CODE_GROUP_EXISTS, "conversation exists", conversationJson(c, me));
            }
        }
        Conversation c = newConversation(1, group.groupName, me, groupId);
        c.accIds.add(me);
        for (ContactModule.GroupMember gm : group.members) {
            ContactModule.Member m = contacts.member(gm.orgMemId);
            if (m != null && m.account != null) c.accIds.add(m.account.accId);
        }
        pushChange(c, 2, Collections.singletonList(me), me);
        return ok(conversationJson(c, me));
    }

    private BackendServer.Response addAccounts(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        List<Long> added = new ArrayList<>();
        for (String id : r.param("objectIds").split(",")) {
            long accId = Long.parseLong(id.trim());
            if (contacts.memberByAccId(accId) == null) return fail(CODE_NOT_FOUND, "account " + accId);
            if (c.accIds.add(accId)) added.add(accId);
        }
        pushChange(c, 1, added, me);
        return ok(null);
    }

    private BackendServer.Response deleteAccount(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        long accId = longParam(r, "objectId");
        if (c.groupChat == 0 || c.createrId != me) return fail(CODE_NOT_MEMBER, "only the creator removes members");
        Set<Long> before = new LinkedHashSet<>(c.accIds);
        if (!c.accIds.remove(accId)) return fail(CODE_NOT_FOUND, "not a member");
        for (long acc : before) {
            if (acc != me) publishConversation("/velvirio-app-msg/conversation/" + acc, c.id, 0, Collections.singletonList(accId));
        }
        return ok(null);
    }

    private BackendServer.Response updateName(BackendServer.Request r, long me) {
        Conversation c = conversations.get(longParam(r, "id"));
        if (c == null || !c.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member");
        c.name = r.param("name");
        pushChange(c, 2, Collections.singletonList(me), me);
        return ok(null);
    }

    private BackendServer.Response quit(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        Set<Long> before = new LinkedHashSet<>(c.accIds);
        c.accIds.remove(me);
        for (long acc : before) {
            publishConversation("/velvirio-app-msg/conversation/quit/" + acc, c.id, 3, Collections.singletonList(me));
        }
        if (c.accIds.isEmpty()) conversations.remove(c.id);
        return ok(null);
    }

    /** the creator of a group conversation dismisses it; anyone else only hides its history */
    private BackendServer.Response delConversation(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        if (c.groupChat == 1 && c.createrId == me) {
            conversations.remove(c.id);
            for (long acc : c.accIds) {
                JsonObject data = new JsonObject();
                data.addProperty("conversationId", c.id);
                JsonObject payload = new JsonObject();
                payload.add("data", data);
                server.publish("/velvirio-app-msg/conversation/dismiss/" + acc, payload.toString());
            }
        } else {
            c.clearedBefore.put(me, nextId);
        }
        return ok(null);
    }

    private BackendServer.Response changeConversation(BackendServer.Request r, long me) {
        Conversation c = conversations.get(longParam(r, "id"));
        if (c == null || !c.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member");
        long messageId = longParam(r, "messageId");
        Long old = c.loaded.get(me);
        if (old == null || old < messageId) c.loaded.put(me, messageId);
        return ok(null);
    }

    private BackendServer.Response setTop(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        boolean top = "1".equals(r.param("top"));
        if (top) c.top.add(me); else c.top.remove(me);
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", c.id);
        data.addProperty("conversationTop", top ? 1 : 0);
        publishString("/velvirio-app-msg/conversation/top/" + me, data.toString());
        return ok(null);
    }

    /** remind 1: notify on new messages, 0: do not disturb */
    private BackendServer.Response setRemind(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        boolean remind = "1".equals(r.param("remind"));
        if (remind) c.muted.remove(me); else c.muted.add(me);
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", c.id);
        data.addProperty("conversationRemind", remind ? 1 : 0);
        publishString("/velvirio-app-msg/conversation/remind/" + me, data.toString());
        return ok(null);
    }

    // -- messages

    private BackendServer.Response txtMsg(BackendServer.Request r, long me) {
        Conversation c = conversations.get(longParam(r, "receivers"));
        if (c == null || !c.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member");
        String content = r.param("content");
        if (content == null || content.isEmpty()) return fail(CODE_BAD_REQUEST, "content");
        Message m = newMessage(c, me, TYPE_TEXT, content);
        m.atIds = r.param("atIds");
        deliver(c, m);
        return ok(sendResult(c, m));
    }

    private BackendServer.Response uploadFileSendMsg(BackendServer.Request r, long me) {
        Conversation c = conversations.get(longParam(r, "receivers"));
        if (c == null || !c.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member");
        byte[] data = r.files.get("file");
        if (data == null) return fail(CODE_BAD_REQUEST, "file");
        int type;
        switch (r.param("type") == null ? "" : r.param("type")) {
            case "0": type = TYPE_IMAGE; break;
            case "1": type = TYPE_VIDEO; break;
            case "2": type = TYPE_VOICE; break;
            case "4": type = TYPE_OTHER_FILE; break;
            default: return fail(CODE_BAD_REQUEST, "type");
        }
        StoredFile file = new StoredFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.name = r.form.containsKey("fileName") ? r.form.get("fileName") : r.fileNames.get("file");
        file.data = data;
        files.put(file.id, file);
        Message m = newMessage(c, me, type, file.id);
        m.fileName = file.name;
        m.fileSize = size(data.length);
        m.extra = r.param("msg");
        deliver(c, m);
        return ok(sendResult(c, m));
    }

    /** a page of a conversation's messages before time (0: newest), newest first */
    private BackendServer.Response queryConversationMessage(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        long time = longParam(r, "time");
        List<Message> found = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.conversationId == c.id && visible(c, m, me) && (time <= 0 || m.sendTime < time)) found.add(m);
        }
        return page(found, r, c, me);
    }

    /** the caller's messages sent after startTime, oldest first */
    private BackendServer.Response msgAfterTime(BackendServer.Request r, long me) {
        long start = longParam(r, "startTime");
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            Conversation c = conversations.get(m.conversationId);
            if (c != null && c.accIds.contains(me) && visible(c, m, me) && m.sendTime > start) found.add(m);
        }
        return page(found, r, null, me);
    }

    /** messages between the caller and one account (objectType 0) or in one conversation */
    private BackendServer.Response msgsEachOther(BackendServer.Request r, long me) {
        long objectId = longParam(r, "objectId");
        boolean single = "0".equals(r.param("objectType"));
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            Conversation c = conversations.get(m.conversationId);
            if (c == null || !c.accIds.contains(me) || !visible(c, m, me)) continue;
            if (single ? (c.groupChat == 0 && c.accIds.contains(objectId)) : c.id == objectId) found.add(m);
        }
        if (!"true".equals(r.param("orderAsc"))) Collections.reverse(found);
        return page(found, r, null, me);
    }

    private BackendServer.Response delConversationMessage(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        String ids = r.param("messageIds");
        if (ids == null || ids.isEmpty()) {
            c.clearedBefore.put(me, nextId);
        } else {
            for (String id : ids.split(",")) {
                long messageId = Long.parseLong(id.trim());
                messages.removeIf(m -> m.id == messageId && m.conversationId == c.id && m.sender == me);
            }
        }
        return ok(null);
    }

    private BackendServer.Response forwardMessages(BackendServer.Request r, long me) {
        Conversation source = member(r, me);
        List<Message> forwarded = new ArrayList<>();
        for (String id : r.param("messageIds").split(",")) {
            for (Message m : messages) {
                if (m.id == Long.parseLong(id.trim()) && m.conversationId == source.id) forwarded.add(m);
            }
        }
        for (String id : r.param("objectConversationIds").split(",")) {
            Conversation target = conversations.get(Long.parseLong(id.trim()));
            if (target == null || !target.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member of " + id);
            for (Message m : forwarded) {
                // a forwarded file gets its own copy, as each file message has its own file id
                String content = m.content;
                if (m.type != TYPE_TEXT && files.containsKey(m.content)) {
                    StoredFile file = new StoredFile();
                    file.id = UUID.randomUUID().toString().replace("-", "");
                    file.name = files.get(m.content).name;
                    file.data = files.get(m.content).data;
                    files.put(file.id, file);
                    content = file.id;
                }
                Message copy = newMessage(target, me, m.type, content);
                copy.fileName = m.fileName;
                copy.fileSize = m.fileSize;
                copy.extra = m.extra;
                deliver(target, copy);
            }
        }
        return ok(null);
    }

    private BackendServer.Response download(BackendServer.Request r, long me) throws Exception {
        StoredFile file = files.get(r.param("id"));
        if (file == null) return BackendServer.Response.status(404, "no file " + r.param("id"));
        byte[] data = "1".equals(r.param("thumb")) ? thumbnail(file) : file.data;
        BackendServer.Response response = BackendServer.Response.bytes("application/octet-stream", data);
        response.headers.put("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(file.name, "UTF-8") + "\"");
        return response;
    }

    // -- notices

    private BackendServer.Response saveNotice(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        Notice n = new Notice();
        n.id = nextId++;
        n.conversationId = c.id;
        n.title = r.param("noticeTitle");
        n.content = r.param("noticeContent");
        n.creatorId = me;
        n.creatorName = nameOf(me);
        n.createTime = System.currentTimeMillis();
        notices.put(n.id, n);
        pushNotice(c, n, "create");
        return ok(null);
    }

    private BackendServer.Response updateNotice(BackendServer.Request r, long me) {
        Notice n = notices.get(longParam(r, "noticeId"));
        if (n == null) return fail(CODE_NOT_FOUND, "notice not found");
        if (n.creatorId != me) return fail(CODE_NOT_MEMBER, "only the creator edits a notice");
        n.title = r.param("noticeTitle");
        n.content = r.param("noticeContent");
        pushNotice(conversations.get(n.conversationId), n, "update");
        return ok(null);
    }

    private BackendServer.Response delNotice(BackendServer.Request r, long me) {
        Notice n = notices.get(longParam(r, "noticeId"));
        if (n == null) return fail(CODE_NOT_FOUND, "notice not found");
        if (n.creatorId != me) return fail(CODE_NOT_MEMBER, "only the creator deletes a notice");
        notices.remove(n.id);
        comments.remove(n.id);
        pushNotice(conversations.get(n.conversationId), n, "delete");
        return ok(null);
    }

    private BackendServer.Response readNotice(BackendServer.Request r, long me) {
        Notice n = notices.get(longParam(r, "noticeId"));
        if (n == null) return fail(CODE_NOT_FOUND, "notice not found");
        Set<String> ids = new LinkedHashSet<>();
        for (String id : n.readIds.split(",")) {
            if (!id.isEmpty()) ids.add(id);
        }
        if (ids.add(String.valueOf(me))) {
            n.readIds = String.join(",", ids);
            n.readTimes = ids.size();
            pushNotice(conversations.get(n.conversationId), n, "update");
        }
        return ok(null);
    }

    private BackendServer.Response conversationNotices(BackendServer.Request r, long me) {
        Conversation c = member(r, me);
        long time = longParam(r, "time");
        List<Notice> found = new ArrayList<>();
        for (Notice n : notices.values()) {
            if (n.conversationId == c.id && n.createTime > time) found.add(n);
        }
        return ok(found);
    }

    private BackendServer.Response noticesByToken(BackendServer.Request r, long me) {
        long time = longParam(r, "time");
        List<Notice> found = new ArrayList<>();
        for (Notice n : notices.values()) {
            Conversation c = conversations.get(n.conversationId);
            if (c != null && c.accIds.contains(me) && n.createTime > time) found.add(n);
        }
        return ok(found);
    }

    private BackendServer.Response noticeComments(BackendServer.Request r, long me) {
        Notice n = notices.get(longParam(r, "noticeId"));
        if (n == null) return fail(CODE_NOT_FOUND, "notice not found");
        return list(comments(n.id));
    }

    private BackendServer.Response saveNoticeComment(BackendServer.Request r, long me) {
        Notice n = notices.get(longParam(r, "noticeId"));
        if (n == null) return fail(CODE_NOT_FOUND, "notice not found");
        Conversation c = conversations.get(n.conversationId);
        if (c == null || !c.accIds.contains(me)) return fail(CODE_NOT_MEMBER, "not a member");
        String content = r.param("content");
        if (content == null || content.isEmpty()) return fail(CODE_BAD_REQUEST, "content");
        Comment comment = new Comment();
        ContactModule.Member member = contacts.memberByAccId(me);
        comment.memId = member.id;
        comment.memName = member.memName;
        comment.content = content;
        comment.createTime = System.currentTimeMillis();
        comments.computeIfAbsent(n.id, k -> new ArrayList<>()).add(comment);
        return ok(null);
    }

    // -- state helpers

    private Conversation newConversation(int groupChat, String name, long creater, Long dispGroupId) {
        Conversation c = new Conversation();
        c.id = nextId++;
        c.groupChat = groupChat;
        c.name = name;
        c.createrId = creater;
        c.dispGroupId = dispGroupId;
        conversations.put(c.id, c);
        return c;
    }

    private Message newMessage(Conversation c, long sender, int type, String content) {
        Message m = new Message();
        m.id = nextId++;
        m.conversationId = c.id;
        m.sender = sender;
        m.senderName = nameOf(sender);
        m.type = type;
        m.content = content;
        m.sendTime = System.currentTimeMillis();
        messages.add(m);
        c.last = m;
        return m;
    }

    /** the message to each other member's member topic and the sender's self topic */
    private void deliver(Conversation c, Message m) {
        String kind = m.type == TYPE_TEXT ? "txtMsg" : "fileMsg";
        for (long acc : c.accIds) {
            String topic = acc == m.sender ? "/SCAppMsg/msg/self/" + acc + "/" + kind : "/SCAppMsg/msg/member/" + acc + "/" + kind;
            JsonObject payload = new JsonObject();
            payload.addProperty("id", m.id);
            payload.addProperty("type", m.type);
            payload.addProperty("data", messageJson(c, m, acc).toString());
            server.publish(topic, payload.toString());
        }
    }

    /** a conversation change to each member but the one who made it */
    private void pushChange(Conversation c, int type, List<Long> accIds, long by) {
        for (long acc : c.accIds) {
            if (acc != by) publishConversation("/velvirio-app-msg/conversation/" + acc, c.id, type, accIds);
        }
    }

    private void publishConversation(String topic, long conversationId, int type, List<Long> accIds) {
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", conversationId);
        data.addProperty("type", type);
        data.add("accIds", BackendServer.GSON.toJsonTree(accIds));
        JsonObject payload = new JsonObject();
        payload.add("data", data);
        server.publish(topic, payload.toString());
    }

    private void pushNotice(Conversation c, Notice n, String action) {
        if (c == null) return;
        for (long acc : c.accIds) {
            publishString("/velvirio-app-msg/notice/" + acc + "/" + action, BackendServer.GSON.toJson(n));
        }
    }

    private void publishString(String topic, String data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("data", data);
        server.publish(topic, payload.toString());
    }

    private boolean visible(Conversation c, Message m, long me) {
        Long cleared = c.clearedBefore.get(me);
        return cleared == null || m.id >= cleared;
    }

    /** the conversation the request names, when the caller is a member of it */
    private Conversation member(BackendServer.Request r, long me) {
        Conversation c = conversations.get(longParam(r, "conversationId"));
        if (c == null) throw new Failure(CODE_NOT_FOUND, "conversation not found");
        if (!c.accIds.contains(me)) throw new Failure(CODE_NOT_MEMBER, "not a member");
        return c;
    }

    private List<Map<String, Object>> accounts(Conversation c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long acc : c.accIds) {
            ContactModule.Member m = contacts.memberByAccId(acc);
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", acc);
            dto.put("memId", m == null ? null : m.id);
            dto.put("name", m == null ? null : m.memName);
            dto.put("tel", m == null ? null : m.memTel);
            list.add(dto);
        }
        return list;
    }

    private String nameOf(long accId) {
        ContactModule.Member m = contacts.memberByAccId(accId);
        return m == null ? String.valueOf(accId) : m.memName;
    }

    /** a single conversation is named after the other member, as seen by viewer */
    private String nameFor(Conversation c, long viewer) {
        if (c.groupChat == 0) {
            for (long acc : c.accIds) {
                if (acc != viewer) return nameOf(acc);
            }
            return nameOf(viewer);
        }
        return c.name;
    }

    private Map<String, Object> conversationJson(Conversation c, long viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", c.id);
        json.put("group_chat", c.groupChat);
        json.put("name", nameFor(c, viewer));
        json.put("creater_id", c.createrId);
        json.put("disp_group_id", c.dispGroupId);
        json.put("object_name", nameFor(c, viewer));
        json.put("last_msg_id", c.last == null ? null : c.last.id);
        json.put("type", c.last == null ? null : c.last.type);
        json.put("content", c.last == null ? null : c.last.content);
        json.put("send_time", c.last == null ? null : time(c.last.sendTime));
        return json;
    }

    private JsonObject messageJson(Conversation c, Message m, long viewer) {
        JsonObject json = new JsonObject();
        json.addProperty("id", m.id);
        json.addProperty("conversationId", m.conversationId);
        json.addProperty("sender", m.sender);
        json.addProperty("senderName", m.senderName);
        json.addProperty("type", m.type);
        json.addProperty("groupChat", c.groupChat);
        json.addProperty("name", nameFor(c, viewer));
        json.addProperty("createId", c.createrId);
        json.addProperty("dispGroupId", c.dispGroupId);
        json.addProperty("lastMsgId", c.last == null ? m.id : c.last.id);
        json.addProperty("content", m.content);
        json.addProperty("fileName", m.fileName);
        json.addProperty("fileSize", m.fileSize);
        json.addProperty("extra", m.extra);
        json.addProperty("sendTime", time(m.sendTime));
        return json;
    }

    private Map<String, Object> sendResult(Conversation c, Message m) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sendTime", time(m.sendTime));
        data.put("conversations", Collections.singletonList(c.id));
        data.put("messageId", m.id);
        return data;
    }

    private BackendServer.Response page(List<Message> found, BackendServer.Request r, Conversation only, long me) {
        int pageNumber = (int) longParam(r, "pageNumber");
        int pageSize = (int) longParam(r, "pageSize");
        if (pageSize <= 0) pageSize = 30;
        int from = Math.max(pageNumber - 1, 0) * pageSize;
        List<Object> list = new ArrayList<>();
        for (int i = from; i < found.size() && i < from + pageSize; i++) {
            Message m = found.get(i);
            list.add(messageJson(only != null ? only : conversations.get(m.conversationId), m, me));
        }
        return list(list);
    }

    private static byte[] thumbnail(StoredFile file) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
        if (image == null) return file.data;
        int max = 200;
        double scale = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    private static String size(long length) {
        if (length < 1024) return length + "B";
        if (length < 1024 * 1024) return String.format(Locale.US, "%.2fKB", length / 1024.0);
        return String.format(Locale.US, "%.2fMB", length / (1024.0 * 1024.0));
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static long longParam(BackendServer.Request r, String name) {
        String value = r.param(name);
        if (value == null || value.trim().isEmpty()) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(CODE_BAD_REQUEST, name + ": " + value);
        }
    }

    // -- routing and envelopes

    private interface Body {
        BackendServer.Response answer(BackendServer.Request request, long accId) throws Exception;
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void get(String path, Body body) {
        server.route("GET", PREFIX + path, r -> call(r, body));
    }

    private void post(String path, Body body) {
        server.route("POST", PREFIX + path, r -> call(r, body));
    }

    private BackendServer.Response call(BackendServer.Request r, Body body) throws Exception {
        ContactModule.Member caller = contacts.memberOf(r);
        if (caller == null || caller.account == null) return fail(CODE_TOKEN_INVALID, "token invalid");
        synchronized (this) {
            try {
                return body.answer(r, caller.account.accId);
            } catch (Failure f) {
                return fail(f.code, f.getMessage());
            }
        }
    }

    private static BackendServer.Response reply(int code, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("systemTime", time(System.currentTimeMillis()));
        body.put("data", data);
        return BackendServer.Response.json(body);
    }

    private static BackendServer.Response ok(Object data) {
        return reply(0, "success", data);
    }

    private static BackendServer.Response fail(int code, String message) {
        return reply(code, message, null);
    }

    private static BackendServer.Response list(List<?> list) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 0);
        body.put("message", "success");
        body.put("systemTime", time(System.currentTimeMillis()));
        body.put("list", list);
        return BackendServer.Response.json(body);
    }
}
