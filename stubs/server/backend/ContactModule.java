/*
 * Stand-in for the contact and dispatch parts of the core REST server (velvirio-core-rest/data/...),
 * which cannot be had here. Holds one organisation in memory, seeded from backend/org.json: a corp,
 * departments, members (each with a login and SIP account) and dispatch groups with their members.
 * Every answer is computed from the request and that state; requests need a token issued by
 * BackendServer.issueToken(accUsername). Other modules read members and accounts through the public
 * lookups below, and changeMember stamps a member's change time for delta sync.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ContactModule implements BackendServer.Module {

    public static final String PREFIX = "/velvirio-core-rest/data/";
    /** code of an answer to a request without a valid token */
    public static final int CODE_TOKEN_INVALID = 401;

    public static class Corp {
        public Long id;
        public String corpName;
        public String orgCode;
    }

    public static class Dept {
        public Long id;
        public Long parentId;
        public String deptName;
        public String firstLetter;
        public String orgCode;
        public Integer sortIndex;
        public String pathName;
        public String syncKey;
        public String deptDesc;
        public String deptExt = "";
        public Integer isActive = 1;
        public long modifyTime;
    }

    /** login and SIP account of a member; not part of the member's JSON */
    public static class Account {
        public Long accId;
        public String accUsername;
        /** the plain password; the app sends its SHA-256 hex */
        public String accPassword;
        public String sipTel;
        public String sipPwd;
    }

    /** an organisation member, serialised with the app's OrgMember field names */
    public static class Member {
        public Long id;
        public Long deptId;
        public String memCode;
        public String memName;
        public String firstLetter;
        public String memTel;
        public Integer memType = 1;
        public String memMobile;
        public String memTel2;
        public String memTel3;
        public String memTel4;
        public String memTel5;
        public String memFax;
        public String memEmail;
        public String memPicture;
        public String memVideo;
        public String memGis;
        public String orgCode;
        public Integer sortIndex;
        public String deptExt = "";
        public Integer isActive = 1;
        public String deptName;
        public long modifyTime;
        public transient Account account;

        /** all numbers of the member, the SIP number first */
        public List<String> numbers() {
            List<String> numbers = new ArrayList<>();
            for (String n : Arrays.asList(memTel, memMobile, memTel2, memTel3, memTel4, memTel5)) {
                if (n != null && !n.isEmpty()) numbers.add(n);
            }
            return numbers;
        }
    }

    public static class GroupMember {
        public Long id;
        public Long orgMemId;
        public Integer memLevel;
    }

    public static class Group {
        public Long id;
        public Integer centerId;
        public String groupName;
        public Integer groupLevel;
        public Integer groupType;
        public String groupNo;
        public Integer sortIndex;
        public Integer isActive = 1;
        public Integer maxMemNum;
        public Long accId;
        public long modifyTime;
        public transient String centerTel;
        public transient List<GroupMember> members = new ArrayList<>();
    }

    private BackendServer server;
    private final Corp corp;
    private final Map<Long, Dept> depts = new LinkedHashMap<>();
    private final Map<Long, Member> members = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();

    /** seeded from backend/org.json on the class path */
    public ContactModule() {
        try (Reader reader = new InputStreamReader(ContactModule.class.getResourceAsStream("org.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(reader).getAsJsonObject();
            long now = System.currentTimeMillis();
            corp = BackendServer.GSON.fromJson(seed.get("corp"), Corp.class);
            for (JsonElement e : seed.getAsJsonArray("depts")) {
                Dept dept = BackendServer.GSON.fromJson(e, Dept.class);
                dept.modifyTime = now;
                depts.put(dept.id, dept);
            }
            for (Dept dept : depts.values()) {
                dept.firstLetter = initials(dept.deptName);
                dept.pathName = pathName(dept);
                dept.syncKey = dept.orgCode;
            }
            for (JsonElement e : seed.getAsJsonArray("members")) {
                Member member = BackendServer.GSON.fromJson(e, Member.class);
                member.account = BackendServer.GSON.fromJson(e.getAsJsonObject().get("account"), Account.class);
                member.modifyTime = now;
                derive(member);
                members.put(member.id, member);
            }
            for (JsonElement e : seed.getAsJsonArray("groups")) {
                JsonObject o = e.getAsJsonObject();
                Group group = BackendServer.GSON.fromJson(o, Group.class);
                group.centerTel = o.get("centerTel").getAsString();
                group.members = new ArrayList<>();
                for (JsonElement m : o.getAsJsonArray("members")) {
                    group.members.add(BackendServer.GSON.fromJson(m, GroupMember.class));
                }
                group.modifyTime = now;
                groups.put(group.id, group);
            }
        } catch (Exception e) {
            throw new IllegalStateException("org.json", e);
        }
    }

    @Override
    public void install(BackendServer server) {
        this.server = server;
        post("contacts/orgCorpManage/listOrgCorpByParent", r -> ok(Arrays.asList(corp)));
        post("contacts/orgDeptManage/listOrgDept", this::listOrgDept);
        post("contacts/orgDeptManage/getOrgDeptDetail", r -> found(depts.get(longParam(r, "id"))));
        post("contacts/orgDeptManage/queryOrgDept", r -> page(r, new ArrayList<Object>(depts.values())));
        post("contacts/orgMemberManage/listOrgMember", this::listOrgMember);
        post("contacts/orgMemberManage/getOrgMemberDetail", r -> found(members.get(longParam(r, "id"))));
        post("contacts/orgMemberManage/queryOrgMember", this::queryOrgMember);
        post("contacts/orgMemberManage/findAccountByOrgMemberId", this::findAccountByOrgMemberId);
        post("contacts/orgMemberManage/findOrgMemberByTel", this::findOrgMemberByTel);
        post("dispatch/dispGroupManage/listAccountDispGroup", this::listAccountDispGroup);
        post("dispatch/dispGroupManage/getDispGroupDetail", r -> found(groups.get(longParam(r, "id"))));
        post("dispatch/dispMemberManage/listDispMember", this::listDispMember);
        post("dispatch/dispMemberManage/getDispMemberDetail", this::getDispMemberDetail);
        post("system/accountManage/getAccountDetail", this::getAccountDetail);
    }

    // -- lookups for other modules

    public synchronized Corp corp() {
        return corp;
    }

    public synchronized List<Dept> depts() {
        return new ArrayList<>(depts.values());
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(members.values());
    }

    public synchronized Member member(long id) {
        return members.get(id);
    }

    public synchronized Member memberByAccount(String accUsername) {
        for (Member m : members.values()) {
            if (m.account != null && m.account.accUsername.equals(accUsername)) return m;
        }
        return null;
    }

    public synchronized Member memberByAccId(long accId) {
        for (Member m : members.values()) {
            if (m.account != null && m.account.accId == accId) return m;
        }
        return null;
    }

    /** the member owning this number (any of its numbers or its SIP number) */
    public synchronized Member memberByNumber(String number) {
        for (Member m : members.values()) {
            if (m.numbers().contains(number) || (m.account != null && number.equals(m.account.sipTel))) return m;
        }
        return null;
    }

    /** the member whose account the request's token was issued for */
    public synchronized Member memberOf(BackendServer.Request request) {
        String user = server.userOf(request);
        return user == null ? null : memberByAccount(user);
    }

    public synchronized List<Group> groups() {
        return new ArrayList<>(groups.values());
    }

    /** the active groups the member belongs to */
    public synchronized List<Group> groupsOf(long memberId) {
        List<Group> result = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.isActive != 1) continue;
            for (GroupMember gm : g.members) {
                if (gm.orgMemId == memberId) {
                    result.add(g);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Changes a member, stamps its change time (so a delta sync returns it) and publishes the
     * dataChange push the change implies.
     */
    public Member changeMember(long id, Consumer<Member> change) {
        Member member;
        synchronized (this) {
            member = members.get(id);
            change.accept(member);
            derive(member);
            member.modifyTime = System.currentTimeMillis();
        }
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("id", id);
        push.put("type", member.isActive == 1 ? "UPDATE" : "DELETE");
        push.put("data", String.valueOf(id));
        if (server != null) server.publish("/" + corp.id + "/velvirio_core/dataChange/orgMember", push);
        return member;
    }

    // -- endpoints

    private synchronized BackendServer.Response listOrgDept(BackendServer.Request r) {
        Long parentId = longParam(r, "parentId");
        String orgCode = r.param("orgCode");
        Integer isActive = intParam(r, "isActive");
        Long since = timeParam(r, "modifyTimeStart");
        List<Dept> result = new ArrayList<>();
        for (Dept d : depts.values()) {
            if (parentId != null && !parentId.equals(d.parentId)) continue;
            if (orgCode != null && !d.orgCode.startsWith(orgCode)) continue;
            if (isActive != null && !isActive.equals(d.isActive)) continue;
            if (since != null && d.modifyTime < since) continue;
            result.add(d);
        }
        return ok(result);
    }

    private synchronized BackendServer.Response listOrgMember(BackendServer.Request r) {
        Long deptId = longParam(r, "deptId");
        String keyword = r.param("keyword");
        String ids = r.param("ids");
        Integer isActive = intParam(r, "isActive");
        Long since = timeParam(r, "modifyTimeStart");
        List<String> idList = ids == null ? null : Arrays.asList(ids.split(","));
        List<Member> result = new ArrayList<>();
        for (Member m : members.values()) {
            if (deptId != null && !deptId.equals(m.deptId)) continue;
            if (keyword != null && !m.memName.contains(keyword) && !m.numbers().contains(keyword)) continue;
            if (idList != null && !idList.contains(String.valueOf(m.id))) continue;
            if (isActive != null && !isActive.equals(m.isActive)) continue;
            if (since != null && m.modifyTime < since) continue;
            result.add(m);
        }
        return ok(result);
    }

    private synchronized BackendServer.Response queryOrgMember(BackendServer.Request r) {
        Long deptId = longParam(r, "deptId");
        List<Object> result = new ArrayList<>();
        for (Member m : members.values()) {
            if (deptId == null || deptId.equals(m.deptId)) result.add(m);
        }
        return page(r, result);
    }

    private synchronized BackendServer.Response findAccountByOrgMemberId(BackendServer.Request r) {
        Member m = members.get(longParam(r, "orgMemberId"));
        if (m == null || m.account == null) return ok(null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("memId", m.id);
        data.put("accId", m.account.accId);
        data.put("memName", m.memName);
        return ok(data);
    }

    /** members having the number; all=true also matches the second to fifth phone numbers */
    private synchronized BackendServer.Response findOrgMemberByTel(BackendServer.Request r) {
        String tel = r.param("tel");
        boolean all = Boolean.parseBoolean(r.param("all"));
        List<Member> result = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.isActive != 1 || tel == null) continue;
            if (tel.equals(m.memTel) || tel.equals(m.memMobile) || (all && m.numbers().contains(tel))) result.add(m);
        }
        return ok(result);
    }

    /** the groups of the account the token belongs to */
    private synchronized BackendServer.Response listAccountDispGroup(BackendServer.Request r) {
        Member me = memberOf(r);
        Integer centerId = intParam(r, "centerId");
        String groupType = r.param("groupType");
        Long since = timeParam(r, "modifyTimeStart");
        List<Group> result = new ArrayList<>();
        if (me == null) return ok(result);
        for (Group g : groupsOf(me.id)) {
            if (centerId != null && !centerId.equals(g.centerId)) continue;
            if (groupType != null && !groupType.equals(String.valueOf(g.groupType))) continue;
            if (since != null && g.modifyTime < since) continue;
            result.add(g);
        }
        return ok(result);
    }

    private synchronized BackendServer.Response listDispMember(BackendServer.Request r) {
        Group g = groups.get(longParam(r, "groupId"));
        List<Map<String, Object>> result = new ArrayList<>();
        if (g == null) return fail(404, "调度组不存在");
        for (GroupMember gm : g.members) {
            result.add(dispMember(g, gm));
        }
        return ok(result);
    }

    private synchronized BackendServer.Response getDispMemberDetail(BackendServer.Request r) {
        Long id = longParam(r, "id");
        for (Group g : groups.values()) {
            for (GroupMember gm : g.members) {
                if (gm.id.equals(id)) return ok(dispMember(g, gm));
            }
        }
        return fail(404, "调度成员不存在");
    }

    private synchronized BackendServer.Response getAccountDetail(BackendServer.Request r) {
        Long id = longParam(r, "id");
        Member m = id == null ? null : memberByAccId(id);
        if (m == null) return ok(null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", m.account.accId);
        data.put("accUsername", m.account.accUsername);
        data.put("memId", m.id);
        data.put("memName", m.memName);
        return ok(data);
    }

    // -- helpers

    private interface Body {
        BackendServer.Response answer(BackendServer.Request request) throws Exception;
    }

    /** registers a POST route that needs a valid token */
    private void post(String path, Body body) {
        server.route("POST", PREFIX + path, request -> {
            if (server.userOf(request) == null) return fail(CODE_TOKEN_INVALID, "token无效或已过期");
            return body.answer(request);
        });
    }

    private static BackendServer.Response ok(Object data) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", 0);
        bean.put("message", "success");
        bean.put("data", data);
        return BackendServer.Response.json(bean);
    }

    private static BackendServer.Response fail(int code, String message) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("code", code);
        bean.put("message", message);
        bean.put("data", null);
        return BackendServer.Response.json(bean);
    }

    private static BackendServer.Response found(Object data) {
        return data == null ? fail(404, "数据不存在") : ok(data);
    }

    /** PageHelper-like page: currentPage from 1 (default 1), pageSize default 10 */
    private static BackendServer.Response page(BackendServer.Request r, List<Object> all) {
        Integer current = intParam(r, "currentPage");
        Integer size = intParam(r, "pageSize");
        int pageNum = current == null || current < 1 ? 1 : current;
        int pageSize = size == null || size < 1 ? 10 : size;
        int from = Math.min((pageNum - 1) * pageSize, all.size());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("total", all.size());
        page.put("pages", (all.size() + pageSize - 1) / pageSize);
        page.put("list", all.subList(from, Math.min(from + pageSize, all.size())));
        return ok(page);
    }

    private Map<String, Object> dispMember(Group g, GroupMember gm) {
        Member m = members.get(gm.orgMemId);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", gm.id);
        d.put("centerId", g.centerId);
        d.put("groupId", g.id);
        d.put("orgMemId", gm.orgMemId);
        d.put("memLevel", gm.memLevel);
        d.put("sortIndex", m.sortIndex);
        d.put("isActive", m.isActive);
        d.put("centerTel", g.centerTel);
        d.put("groupName", g.groupName);
        d.put("memName", m.memName);
        d.put("memTel", m.memTel);
        d.put("memType", m.memType);
        d.put("memMobile", m.memMobile);
        d.put("memTel2", m.memTel2);
        d.put("memFax", m.memFax);
        d.put("memVideo", m.memVideo);
        d.put("memGis", m.memGis);
        return d;
    }

    /** fields the server derives from the member's name and department */
    private void derive(Member m) {
        Dept dept = depts.get(m.deptId);
        m.firstLetter = initials(m.memName);
        m.deptName = dept == null ? null : dept.deptName;
        m.orgCode = dept == null ? null : dept.orgCode;
    }

    private String pathName(Dept dept) {
        Dept parent = depts.get(dept.parentId);
        return parent == null ? dept.deptName : pathName(parent) + "/" + dept.deptName;
    }

    /** upper-case initials of the pinyin of a name, e.g. 张伟 gives ZW */
    static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(Character.toUpperCase(pinyin != null && pinyin.length > 0 ? pinyin[0].charAt(0) : c));
        }
        return sb.toString();
    }

    private static Long longParam(BackendServer.Request r, String name) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? null : Long.valueOf(v);
    }

    private static Integer intParam(BackendServer.Request r, String name) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? null : Integer.valueOf(v);
    }

    /** a time given as "yyyy-MM-dd HH:mm:ss" (optionally with .SSS) or as milliseconds */
    private static Long timeParam(BackendServer.Request r, String name) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) return null;
        if (v.matches("\\d+")) return Long.valueOf(v);
        try {
            String pattern = v.contains(".") ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).parse(v).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + "=" + v);
        }
    }
}
