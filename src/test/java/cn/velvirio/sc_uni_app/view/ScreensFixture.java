package cn.velvirio.sc_uni_app.view;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.AuthModule;
import backend.BackendServer;
import backend.Broker;
import backend.MessageModule;
import cn.jaldevel.sc_sip.SipContext;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.VersionConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * Backend stand-in and MQTT broker on 127.0.0.1, and a user logged in through SipManager's login
 * chain (platform token, account, user info, SIP registration with the in-process peer).
 */
public class ScreensFixture {
    public static final long TIMEOUT = 10000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final Broker broker;

    public ScreensFixture() throws Exception {
        // Port 0 lets the server take any free port; server.port() below reads the one it got.
        server = new BackendServer(0).start();
        int mqttPort = Broker.freePort();
        broker = new Broker(mqttPort).start();
        // The auth module is given the broker's port so that the login chain connects the app's
        // MQTT client to this broker.
        server.add(new AuthModule()).setApolloPort(mqttPort);
        server.add(new MessageModule());
        // The app takes its backend address from VersionConfig, so both values must be set before
        // any login.
        VersionConfig.getInstance().setDefaultHost("127.0.0.1");
        VersionConfig.getInstance().setDefaultPort(server.port());
        // the MQTT client binds the paho service; Robolectric binds only what it is given
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
    }

    /** logs user in as EmergenciesActivity does and waits for the SIP registration */
    public SipContext login(String user) throws Exception {
        // One-element array so the anonymous listener can hand its reason to the wait condition.
        final String[] failure = new String[1];
        SipManager.getInstance().loginWithUserName(app, server.issueToken(user), new SipManager.LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(String reason) {
                failure[0] = reason;
            }
        });
        // The failure is checked inside the condition so a failed login ends the wait at once
        // instead of running into the timeout.
        waitFor("SIP registration", () -> {
            if (failure[0] != null) {
                throw new AssertionError("login failed: " + failure[0]);
            }
            SipContext sip = SipManager.getInstance().getSipContext();
            return sip != null && sip.isRegistered();
        });
        return SipManager.getInstance().getSipContext();
    }

    /** the next activity the app started from a non-activity context */
    public Intent nextStarted(String what) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    public void stop() {
        // SipManager.sipContext is static and outlives this fixture; it is cleared so the next
        // fixture's login does not find it set.
        SipManager.getInstance().destroyScSip();
        SipManager.sipContext = null;
        server.stop();
        broker.stop();
    }

    /** runs what is due on the main looper, giving the stand-ins' threads time, until done */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Gives those threads real time between passes over the main looper.
            Thread.sleep(5);
        }
    }
}
