/*
 * Starts a local HTTP backend on a port the system picks, mounts the portal module on it, and
 * publishes the portal's config URL and public key as system properties for the app to read; the
 * properties must be set before any activity is built. addDispatch mounts further modules on the
 * same server and binds a real MqttService into Robolectric. waitFor is the shared poll loop: it
 * advances the main looper's clock and sleeps in turns so answers from background threads can
 * land, and nextStarted builds on it. stop shuts down only the HTTP server, so the caller stops
 * the broker from addDispatch.
 */
package com.vallevan.system.moffice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.vallevan.system.moffice.unit.ConfigProvider;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import java.util.function.BooleanSupplier;

import backend.AuthModule;
import backend.BackendServer;
import backend.Broker;
import backend.ContactModule;
import backend.MessageModule;
import backend.PortalModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The portal stand-in for the shell's tests: started on a free port, with the app pointed at it
 * (remote config URL and the login key).
 */
public class PortalFixture {
    public final BackendServer server;
    public final PortalModule portal;

    public PortalFixture() throws Exception {
        // Port 0 lets the server take any free port; the real one is read back later through
        // server.port().
        server = new BackendServer(0).start();
        portal = server.add(new PortalModule());
        System.setProperty("moffice.config", portal.configUrl());
        System.setProperty("moffice.rsaPublicKey", portal.publicKey());
    }

    /**
     * Adds the dispatch module's backend: an MQTT broker, the auth, contact and message modules,
     * EmergenciesActivity's server settings pointed at them, and the paho service bound for
     * Robolectric. Returns the broker, for the caller to stop.
     */
    public Broker addDispatch() throws Exception {
        // The broker gets its own free port. The auth module also receives that port through
        // setApolloPort, so both agree on where MQTT clients connect.
        int mqttPort = Broker.freePort();
        Broker broker = new Broker(mqttPort).start();
        server.setMqttBroker(broker.url());
        server.add(new AuthModule()).setApolloPort(mqttPort);
        server.add(new ContactModule());
        server.add(new MessageModule());
        System.setProperty("moffice.dispatch.host", "127.0.0.1");
        System.setProperty("moffice.dispatch.port", String.valueOf(server.port()));
        System.setProperty("moffice.dispatch.sipPort", "5061");
        Application app = RuntimeEnvironment.getApplication();
        // Without this, Robolectric's bindService has no service to return for MqttService; the
        // service is created once here, and its binder is what later binds receive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        return broker;
    }

    /** loads the remote config as WelcomeActivity does */
    public void loadConfig() throws Exception {
        try (Scanner in = new Scanner(new URL(portal.configUrl()).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token; if initApiUrl
            // returns false, the test fails.
            if (!ConfigProvider.initApiUrl(in.useDelimiter("\\A").next())) throw new AssertionError("config");
        }
    }

    public void stop() {
        server.stop();
    }

    /** runs the main looper until the condition holds (network answers arrive on other threads) */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock, so the 15 s limit holds
        // however far idleFor has moved simulated time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // the clock moves on too: the SIP stack posts delayed work to the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** waits for the next activity of the app that is started and returns its intent (system screens are passed over) */
    public static Intent nextStarted(String what) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents with no component are
        // consumed and skipped until one names a class; the array carries that intent out of the
        // lambda.
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    public static String target(Intent intent) {
        // Returns null for an intent with no component, otherwise the fully qualified class name.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
