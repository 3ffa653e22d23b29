/*
 * Runs ContactManager against a local BackendServer carrying a ContactModule. setUp resets the
 * singleton, initialises it with a fresh token and the server's port, loads local then remote
 * data, and waits until memory and the database each hold 8 members, 6 departments and 2 dispatch
 * groups. The tests then check lookups after a full sync, a delta sync after a member changes on
 * the server, what survives a revoked token and a stopped server, and storing group members after
 * a re-init. Request callbacks land on the main looper, so await idles it while polling, and
 * Recorder captures callback outcomes.
 */
package velvirio.cn.contact.manager.impl;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.ContactModule;
import velvirio.cn.contact.dao.DaoSession;
import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.DBManager;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    private BackendServer server;
    private ContactModule contacts;
    private String token;
    private ContactManager contactManager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, read back through server.port().
        server = new BackendServer(0).start();
        contacts = server.add(new ContactModule());
        token = server.issueToken("zhangwei");
        // the singleton keeps the application of the test that built it
        Field instance = ContactManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        contactManager = ContactManager.getInstance(app);
        // as SipManager.getUserInfo and the login chain do
        contactManager.init(token, "127.0.0.1", server.port(), 1001);
        contactManager.loadLocalData();
        contactManager.loadRemoteData();
        final DaoSession db = DBManager.getInstance().getDaoSession();
        // Both the in-memory lists and the DAO counts are checked, so setUp returns only after the
        // sync reached both.
        await(() -> contactManager.getAllOrgMembers().size() == 8 && contactManager.getAllOrgDept().size() == 6
                && contactManager.getAllDispGroup().size() == 2 && db.getOrgMemberDao().count() == 8
                && db.getOrgDeptDao().count() == 6 && db.getDispGroupDao().count() == 2);
    }

    @After
    public void tearDown() {
        // The manager is shut down before its server stops.
        contactManager.shutdown();
        server.stop();
    }

    @Test
    public void fullSyncFillsDatabaseAndLookups() throws Exception {
        assertEquals("李娜", contactManager.getOrgMemberById(103).getMemName());
        assertEquals("调度科", contactManager.getOrgMemberById(103).getDeptName());
        // every number of a member finds it: tel2 and mobile from memory, the others from the database
        for (String number : new String[]{"0571-86000101", "13900000101", "8001", "601"}) {
            // The number doubles as the assert message, so a failure names the number that missed.
            assertEquals(number, Long.valueOf(101), contactManager.getOrgMemberByAllTel(number).getId());
        }
        // ids puts the ids in a TreeSet, so these compare in ascending order whatever the list
        // order.
        assertEquals("[11, 12]", ids(contactManager.getOrgDeptsByParentId(10)));
        assertEquals("[21, 22]", ids(contactManager.getOrgDeptsByParentOrgCode("001.002")));
        assertEquals("[101, 102]", ids(contactManager.getOrgMembersByDeptId(11)));
        assertEquals("[103, 104]", ids(contactManager.getOrgMembersByParentOrgCode("001.001.002")));
        assertEquals("救援对讲组", contactManager.getDispGroupByTel("9002").getGroupName());
        // pinyin initials search over the members in memory: 李娜, 刘洋
        List<OrgMember> found = new ArrayList<>();
        for (OrgMember m : contactManager.getAllOrgMembers()) {
            // Filtering on first letter L picks out the two members 103 and 104.
            if (m.getFirstLetter().startsWith("L")) found.add(m);
        }
        assertEquals("[103, 104]", ids(found));

        // group members, stored as the dispMember push handler does
        List<DispMember> groupMembers = requestGroupMembers(201L);
        assertEquals(4, groupMembers.size());
        contactManager.saveDispMemberRemoteData(groupMembers);
        // The DAO count confirms all four fetched members were written.
        assertEquals(4, DBManager.getInstance().getDaoSession().getDispMemberDao().count());
        // The ids go in as one comma-separated string, and index 1 is read, so at least two rows
        // must come back.
        List<DispMember> local = contactManager.getDispMemberManager().getLocalDispMemberById("3001,3004");
        assertEquals("黄勇", local.get(1).getMemName());
    }

    @Test
    public void deltaSyncAppliesChangedMember() throws Exception {
        // Changes member 102's name and mobile on the server only.
        contacts.changeMember(102, m -> {
            m.memName = "王芳芳";
            m.memMobile = "13911112222";
        });
        // This second sync after setUp is the one expected to send modifyTimeStart, checked below.
        contactManager.loadRemoteData();
        await(() -> "王芳芳".equals(contactManager.getOrgMemberById(102).getMemName())
                && "王芳芳".equals(DBManager.getInstance().getDaoSession().getOrgMemberDao().load(102L).getMemName()));
        assertEquals(Long.valueOf(102), contactManager.getOrgMemberByMobile("13911112222").getId());
        // The old mobile must no longer find anyone after the change.
        assertNull(contactManager.getOrgMemberByMobile("13900000102"));
        boolean delta = false;
        for (BackendServer.Request r : server.received()) {
            // |= records whether any listOrgMember request carried modifyTimeStart.
            delta |= r.path.endsWith("listOrgMember") && r.query.containsKey("modifyTimeStart");
        }
        assertTrue(delta);
    }

    @Test
    public void failedRequestsKeepDataAndReportFailure() throws Exception {
        // Revoking the token makes later requests fail with the module's invalid-token response.
        server.revokeToken(token);
        contacts.changeMember(102, m -> m.memName = "王芳芳");
        contactManager.loadRemoteData();
        // The failure surfaces as a toast carrying the server's message.
        await(() -> "token无效或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // Memory and database keep the old name and all 8 members despite the server-side change.
        assertEquals("王芳", contactManager.getOrgMemberById(102).getMemName());
        assertEquals(8, contactManager.getAllOrgMembers().size());
        assertEquals("王芳", DBManager.getInstance().getDaoSession().getOrgMemberDao().load(102L).getMemName());

        final Recorder<OrgMember> rejected = new Recorder<>();
        contactManager.requestOrgMemberById(102L, rejected);
        await(() -> rejected.failCode != null);
        // Integer.valueOf makes both sides Integer objects for assertEquals.
        assertEquals(Integer.valueOf(ContactModule.CODE_TOKEN_INVALID), rejected.failCode);

        // With the server stopped the request fails at transport level and reaches onFailure
        // instead of onResponseFail.
        server.stop();
        final Recorder<List<DispMember>> unreachable = new Recorder<>();
        contactManager.requestDispGroupMembers(201L, null, unreachable);
        await(() -> unreachable.error != null);
        // The dispatch groups already loaded stay in memory.
        assertEquals(2, contactManager.getAllDispGroup().size());
    }

    @Test
    public void groupMembersAreStoredAfterLoggingInAgain() throws Exception {
        List<DispMember> members = requestGroupMembers(202L);
        contactManager.saveDispMemberRemoteData(members);
        // logout and login of another user, as SipManager does
        contactManager.shutdown();
        contactManager.init(server.issueToken("chenjing"), "127.0.0.1", server.port(), 1005);
        contactManager.saveDispMemberRemoteData(requestGroupMembers(202L));
        // After saving the same group twice the count is 4, the same as one save gives.
        assertEquals(4, DBManager.getInstance().getDaoSession().getDispMemberDao().count());
    }

    private List<DispMember> requestGroupMembers(long groupId) throws InterruptedException {
        // AtomicReference carries the list out of the callback to the waiting test thread.
        final AtomicReference<List<DispMember>> groupMembers = new AtomicReference<>();
        contactManager.requestDispGroupMembers(groupId, null, new Recorder<List<DispMember>>() {
            @Override
            public void onResponseSuccess(List<DispMember> data) {
                groupMembers.set(data);
            }
        });
        await(() -> groupMembers.get() != null);
        return groupMembers.get();
    }

    private static String ids(List<?> items) {
        TreeSet<Long> ids = new TreeSet<>();
        for (Object o : items) {
            // Anything not an OrgDept is cast to OrgMember, so other item types throw
            // ClassCastException.
            ids.add(o instanceof OrgDept ? ((OrgDept) o).getId() : ((OrgMember) o).getId());
        }
        return ids.toString();
    }

    /** runs the main looper (where the request callbacks land) until done */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; fail ends the test when it runs out.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling runs pending main-looper callbacks, and the sleep gives request threads time
            // to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static class Recorder<T> implements ICallBack<T> {
        /**
         * Volatile, as it is written in callbacks and read by await's polling loop.
         */
        volatile Integer failCode;
        volatile Throwable error;

        @Override
        public void onFailure(Throwable e) {
            error = e;
        }

        /**
         * Success is ignored here; requestGroupMembers overrides it to capture the data.
         */
        @Override
        public void onResponseSuccess(T data) {
        }

        @Override
        public void onResponseFail(int code, String msg) {
            failCode = code;
        }
    }
}
