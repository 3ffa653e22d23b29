/*
 * Drives the app's login chain end to end under Robolectric. setUp starts an MQTT Broker and a
 * BackendServer with auth, contact and message modules, points VersionConfig at that server, and
 * clears the SipManager singleton and its SIP context so the next login builds them again. The
 * login tests call loginWithUserName through login() and then poll with waitFor until the effects
 * show up: server-side records such as heartbeats, online flags and trail points, the local
 * contact store, notifications or broadcasts. waitFor also advances the main looper's clock on
 * each round. Heartbeat and trail alarms are fired by hand. The location tests start
 * LocationService themselves after a GPS fix has been simulated.
 */
package cn.velvirio.sc_uni_app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.pjsip.pjsua2.StandInPeer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.AuthModule;
import backend.BackendServer;
import backend.Broker;
import backend.ContactModule;
import backend.MessageModule;
import cn.velvirio.sc_uni_app.broadcast.KeepAliveReceiver;
import cn.velvirio.sc_uni_app.service.KeepAliveService;
import cn.velvirio.sc_uni_app.service.LocationService;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.vo.DataModel;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dispatch login chain as the host app runs it (SipManager.loginWithUserName with the portal
 * token), against the backend stand-in, the MQTT broker and the pjsua2 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    /**
     * All of these are rebuilt in setUp for each test, so nothing on the server side carries over
     * from one test to the next.
     */
    private Application app;
    private Broker broker;
    private BackendServer server;
    /**
     * Kept so tests can read what the server recorded for a user: its heartbeat count, online
     * flag, device and trail points.
     */
    private AuthModule auth;
    /**
     * Kept so a test can change a member on the server side and watch that change reach the
     * device.
     */
    private ContactModule contacts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The broker's port is fixed first because the same number is later handed to the
        // AuthModule.
        int mqttPort = Broker.freePort();
        broker = new Broker(mqttPort).start();
        // The server is built with 0, and its actual port is read back through server.port() for
        // VersionConfig.
        server = new BackendServer(0).start();
        server.setMqttBroker(broker.url());
        auth = server.add(new AuthModule());
        contacts = server.add(new ContactModule());
        server.add(new MessageModule());
        // The AuthModule is given the same port the broker listens on.
        auth.setApolloPort(mqttPort);
        // the host (EmergenciesActivity) sets the dispatch server address
        VersionConfig.getInstance().setDefaultHost("127.0.0.1");
        VersionConfig.getInstance().setDefaultPort(server.port());
        // the system binds the Paho service for MqttAndroidClient
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        // This registers the real Paho service's binder under its component name, so
        // MqttAndroidClient's bindService gets a working service instead of nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        // a new application per test: the process-wide SipManager and its SIP context are made
        // again on it
        java.lang.reflect.Field instance = SipManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // sipContext is a static field reachable directly, so it is cleared without reflection.
        SipManager.sipContext = null;
        // This clears what StandInPeer has recorded or been told during earlier tests.
        StandInPeer.reset();
    }

    @After
    public void tearDown() {
        // logout() runs only while DataModel still holds a token. Tests that never logged in, or
        // already logged out, skip it.
        if (DataModel.getInstance().token != null) {
            SipManager.getInstance().logout();
        }
        // The server and broker are stopped only after logout, so the requests logout sends can
        // still reach them.
        server.stop();
        broker.stop();
    }

    @Test
    public void loginRegistersAndLoadsContacts() {
        // login() returns null on success. The token is issued by the server for an account it
        // knows.
        assertNull(login(server.issueToken("zhangwei")));

        // SIP registration finishes after the login answer has arrived, so it is polled rather
        // than asserted at once.
        waitFor("SIP registration", () -> SipManager.getInstance().isLogin());
        assertEquals(1001, DataModel.getUserId());
        waitFor("contacts", () -> ContactManager.getInstance(app).getOrgMemberById(107) != null);
        assertEquals("赵敏", ContactManager.getInstance(app).getOrgMemberById(107).getMemName());
        // The check scans every service start recorded on the application, so a start at any point
        // during login counts.
        assertTrue(startedServices().contains(KeepAliveService.class.getName()));
        // Robolectric never fires alarms on its own. Without this, no heartbeat or trail
        // keep-alive would ever be sent.
        fireAlarms();
        // onlineOf yields a Boolean that may be null, so Boolean.TRUE.equals treats "never
        // reported" the same as offline.
        waitFor("heartbeat and trail keep-alive", () -> auth.heartbeatsOf("zhangwei") > 0 && Boolean.TRUE.equals(auth.onlineOf("zhangwei")));
    }

    @Test
    public void refusedTokenFailsLogin() {
        // An unknown token makes the server refuse the login, and login() returns the reason
        // passed to onFailed.
        String reason = login("no-such-token");

        // The reason must be exactly the text the login chain reports for a refused token.
        assertEquals("当前用户无应急指挥系统权限！", reason);
        assertFalse(SipManager.getInstance().isLogin());
        // A refused login leaves no user bean behind in DataModel.
        assertNull(DataModel.getInstance().getUserBean());
    }

    @Test
    public void logoutUndoesLogin() {
        login(server.issueToken("wangfang"));
        waitFor("SIP registration", () -> SipManager.getInstance().isLogin());
        // Firing the alarms sends the trail keep-alive, so the user is online before logout. The
        // later FALSE check then proves that logout reported offline.
        fireAlarms();
        waitFor("trail keep-alive", () -> Boolean.TRUE.equals(auth.onlineOf("wangfang")));

        SipManager.getInstance().logout();

        // Boolean.FALSE.equals tells an explicit offline report apart from a user the server has
        // no state for (null).
        waitFor("offline keep-alive", () -> Boolean.FALSE.equals(auth.onlineOf("wangfang")));
        waitFor("SIP unregistration", () -> !SipManager.getInstance().isLogin());
        assertNull(DataModel.getInstance().token);
        assertTrue(KeepAliveService.isStopService);
        // stoppedServices drains the recorded stops, so it is read only once.
        assertTrue(stoppedServices().contains(KeepAliveService.class.getName()));

        // logging in again runs the whole chain again
        assertNull(login(server.issueToken("lina")));
        waitFor("SIP registration", () -> SipManager.getInstance().isLogin());
        // The second account gets its own id, which shows DataModel was filled again rather than
        // kept.
        assertEquals(1003, DataModel.getUserId());
        // A message server URL set again shows that the chain reached its message step on the
        // second run too.
        waitFor("message server", () -> DataModel.getInstance().getMessageUrl() != null);
    }

    @Test
    public void loginElsewhereIsBroadcast() throws Exception {
        // The receiver is registered before login so that no broadcast can be missed.
        List<Intent> received = broadcasts(SipManager.SC_LOGIN_OTHER);
        login(server.issueToken("lina"));
        waitFor("SIP registration", () -> SipManager.getInstance().isLogin());
        fireAlarms();
        // Waits until the server has a device on record for this user, which comes from the
        // heartbeat the alarms triggered.
        waitFor("heartbeat", () -> auth.deviceOf("lina") != null);
        // The push client must be connected and subscribed before the second login; otherwise the
        // notice could be published with nobody listening.
        awaitPush();

        // the same user logs in on another phone
        post(server.baseUrl() + "velvirio-core-rest/data/auth/login",
                "deviceType=sip&accUsername=lina&accPassword=" + sha256("Ln@2024") + "&deviceId=another-phone");

        waitFor("login-elsewhere broadcast", () -> !received.isEmpty());
        // The broadcast's data extra must name the other device.
        assertTrue(received.get(0).getStringExtra("data").contains("another-phone"));
    }

    @Test
    public void contactChangePushIsApplied() {
        login(server.issueToken("liuyang"));
        // Member 102 must already be in the local store, so the later check sees a change rather
        // than a first load.
        waitFor("contacts", () -> ContactManager.getInstance(app).getOrgMemberById(102) != null);
        awaitPush();

        // changeMember alters the member on the server side. The poll below waits for the pushed
        // change to reach ContactManager without a new login.
        contacts.changeMember(102, m -> m.memName = "王芳芳");

        waitFor("changed member", () -> {
            OrgMember member = ContactManager.getInstance(app).getOrgMemberById(102);
            return member != null && "王芳芳".equals(member.getMemName());
        });
    }

    @Test
    public void messagePushesShowNotifications() throws Exception {
        // the device's notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        login(server.issueToken("huangyong"));
        awaitPush();
        // A second token creates the sender. The logged-in user on this device only receives.
        String other = server.issueToken("wangfang");

        // wangfang starts a chat with huangyong (1008), writes in it and posts a notice
        String created = get(server.baseUrl() + "velvirio-app-msg/message/createMultiConversation?objectIds=1008&token=" + other);
        // The new conversation's id is read from data.id in the server's JSON answer.
        long conversationId = new org.json.JSONObject(created).getJSONObject("data").getLong("id");
        // The conversation must exist in the local DAO before messages are posted, since the
        // notification title is checked against its name.
        waitFor("conversation", () -> SipManager.getInstance().getMessageManager().getDaoManager().getConversation(conversationId) != null);
        post(server.baseUrl() + "velvirio-app-msg/message/txtMsg", "receivers=" + conversationId + "&content=hello&token=" + other);
        post(server.baseUrl() + "velvirio-app-msg/message/saveNotice",
                "conversationId=" + conversationId + "&noticeTitle=drill&noticeContent=at+nine&token=" + other);

        // Two notifications are expected: one for the text message, titled with the conversation
        // name, and one for the notice.
        waitFor("notifications", () -> notificationTitles().size() >= 2);
        assertTrue(notificationTitles().contains("王芳 发布了新公告"));
        assertTrue(notificationTitles().contains(SipManager.getInstance().getMessageManager().getDaoManager().getConversation(conversationId).getName()));
    }

    @Test
    public void locationFixIsUploaded() {
        // The fix is set before login, so it is already there when LocationService reads the
        // location.
        simulateFix();
        login(server.issueToken("chenjing"));
        waitFor("SIP registration", () -> SipManager.getInstance().isLogin());

        // the system runs the location service the trail manager started
        Intent start = null;
        // Drains the started-service queue and keeps the last LocationService start, together with
        // the extras the trail manager put into it.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (LocationService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        assertNotNull(start);
        // Robolectric does not run started services itself, so the service is built from that
        // intent and given one start command.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);

        waitFor("uploaded fix", () -> !auth.trailOf("chenjing").isEmpty());
        // The uploaded point must match the simulated fix to within 1e-9 degrees.
        assertEquals(120.155, auth.trailOf("chenjing").get(0).longitude, 1e-9);
        assertEquals(30.274, auth.trailOf("chenjing").get(0).latitude, 1e-9);
    }

    @Test
    public void locationServiceStoppedWithinItsStartDelayReportsNothing() throws Exception {
        simulateFix();
        // Registered before the service starts, so any fix it reports is caught.
        List<Intent> fixes = broadcasts(LocationService.ACTION_LOCATION_RESULT);

        // The service is destroyed right after its start command, while its client's start is
        // still delayed.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();

        // past the 200 ms delayed start of the client
        Thread.sleep(1000);
        // Real time and the looper clock are both moved a second on, so neither a background
        // thread nor a delayed main-thread post is left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void locationServiceWithoutSipContextReportsEveryThirtySeconds() {
        simulateFix();
        List<Intent> fixes = broadcasts(LocationService.ACTION_LOCATION_RESULT);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The first fix follows shortly after the start.
        waitFor("first fix", () -> fixes.size() == 1);

        // Advancing the looper by 30 s must yield exactly one more report: one at start plus one
        // after the interval, 2 in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(2, fixes.size());
        service.destroy();
    }

    @Test
    public void locationRestartWithoutSipContextRestartsTheClient() {
        simulateFix();
        List<Intent> fixes = broadcasts(LocationService.ACTION_LOCATION_RESULT);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        waitFor("first fix", () -> fixes.size() == 1);

        // setUp left sipContext null, so the restart goes through the service's own handling and
        // the new client reports a second fix.
        app.sendBroadcast(new Intent(LocationService.ACTION_RESTART));

        waitFor("fix of the restarted client", () -> fixes.size() == 2);
        service.destroy();
    }

    @Test
    public void keepAliveNotificationOpensMainScreen() throws Exception {
        // The service runs in the foreground, and its last foreground notification is read from
        // the shadow.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // The notification's content intent must carry ACTION_START_MAIN.
        assertEquals(KeepAliveReceiver.ACTION_START_MAIN,
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
        // send() delivers the intent. Idling the main looper then lets the receiver run and start
        // SipMainActivity.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("cn.velvirio.sc_uni_app.view.SipMainActivity", started.getComponent().getClassName());
    }

    // -- helpers

    /** loginWithUserName as EmergenciesActivity calls it; null on success, else the failure reason */
    private String login(String accToken) {
        // Single-element arrays let the anonymous listener hand back results that this method
        // reads after the wait.
        final String[] result = new String[1];
        final boolean[] done = new boolean[1];
        SipManager.getInstance().loginWithUserName(app, accToken, new SipManager.LoginListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailed(String reason) {
                result[0] = reason;
                done[0] = true;
            }
        });
        // Blocks until either callback fires. A listener that never answers makes waitFor fail
        // after 20 s.
        waitFor("login answer", () -> done[0]);
        // result stays null when onSuccess was the callback that fired.
        return result[0];
    }

    /** this login's push client is connected and has had time to subscribe */
    private void awaitPush() {
        // PahoHepler.getInstance() or isConnect() may throw before the client exists. That counts
        // as not yet connected.
        waitFor("push connection", () -> {
            try {
                return DataModel.getInstance().getMessageUrl() != null
                        && cn.velvirio.sc_uni_app.service.PahoHepler.getInstance().isConnect();
            } catch (RuntimeException e) {
                return false;
            }
        });
        // A fixed 500 ms after connecting gives the subscriptions time to complete, since nothing
        // here signals when they are done.
        long settled = System.currentTimeMillis() + 500;
        waitFor("subscriptions", () -> System.currentTimeMillis() > settled);
    }

    /** a GPS fix on the device */
    private void simulateFix() {
        // The fine-location permission is granted first, so the app is allowed to read the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(120.155);
        fix.setLatitude(30.274);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** the broadcasts of this action sent from now on */
    private List<Intent> broadcasts(String action) {
        // The list fills on the main thread as broadcasts are delivered, which happens while
        // waitFor idles the looper.
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Intents without an explicit component name no class and are skipped.
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        // This consumes the stop queue, so a second call would see only stops recorded after the
        // first.
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** lets the alarms set so far go off (the heartbeat and trail clocks) */
    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A copy is iterated because firing an alarm may schedule a new one and change the list
        // underneath.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
    }

    /**
     * Polls the condition about every 20 ms of real time for up to 20 s, then throws
     * AssertionError naming what was awaited.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // the main looper's clock moves on with the wait (delayed posts come due)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep lets background threads, such as network and MQTT, make
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test. The response body is then opened and closed.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only notifications that carry a title in their extras are counted.
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null) titles.add(title.toString());
        }
        return titles;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked first, so a failed request fails this assertion instead of
        // throwing from getInputStream.
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
            // becomes ff. The 32 digest bytes give 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
