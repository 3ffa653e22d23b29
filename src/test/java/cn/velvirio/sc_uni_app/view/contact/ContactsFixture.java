package cn.velvirio.sc_uni_app.view.contact;

import android.app.Application;
import android.os.Looper;

import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.ContactModule;
import cn.jaldevel.sc_sip.SipContext;
import cn.velvirio.sc_uni_app.SipManager;
import velvirio.cn.contact.manager.impl.ContactManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the login chain leaves for the contact and recent-call screens, without its push and
 * location parts: the backend stand-in's seeded organisation loaded for zhangwei (account 1001)
 * and a SIP context registered with the in-process peer.
 */
public class ContactsFixture {
    /**
     * Milliseconds. It bounds every await and the peer's idle wait in stop().
     */
    public static final long TIMEOUT = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    public BackendServer server;
    public ContactManager contactManager;
    public SipContext sipContext;

    public ContactsFixture start() throws Exception {
        // The port is read back through port() below rather than fixed here.
        server = new BackendServer(0).start();
        server.add(new ContactModule());
        // the singleton keeps the application of the test that built it
        Field instance = ContactManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a new manager bound to this test's
        // application.
        instance.set(null, null);
        contactManager = ContactManager.getInstance(app);
        // as SipManager's login chain does with the user's token and account
        contactManager.init(server.issueToken("zhangwei"), "127.0.0.1", server.port(), 1001);
        contactManager.loadLocalData();
        contactManager.loadRemoteData();
        // Eight members, six departments and two dispatch groups; a partly loaded organisation
        // keeps the wait going.
        await(() -> contactManager.getAllOrgMembers().size() == 8 && contactManager.getAllOrgDept().size() == 6
                && contactManager.getAllDispGroup().size() == 2);

        // Cleared before the account is added, so only this test's account is known to the peer.
        StandInPeer.reset();
        StandInPeer.addAccount("1001", "secret");
        sipContext = new SipContext(app);
        sipContext.startup();
        sipContext.loginToSip("1001", "secret", "127.0.0.1", 5060);
        await(() -> sipContext.isRegistered());
        // Published only once registered, so the screens never get an unregistered context from
        // SipManager.
        SipManager.sipContext = sipContext;
        return this;
    }

    public void stop() throws Exception {
        // Cleared before logout and shutdown, so nothing reaches the context through SipManager
        // while it closes.
        SipManager.sipContext = null;
        sipContext.logoutSip();
        sipContext.shutdown();
        StandInPeer.awaitIdle(TIMEOUT);
        contactManager.shutdown();
        server.stop();
    }

    /** runs what is due on the main looper, giving worker threads time, until the condition holds */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The looper's clock moves 20 ms each round and the test sleeps 5 ms of real time, but
            // the deadline is measured in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
