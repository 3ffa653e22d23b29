/*
 * Acts as a second account against the fixture's message server. The constructor points the server
 * at the fixture's MQTT broker, registers playback info for the notification sound with
 * Robolectric's media player shadow, and obtains a token. conversationWithMe, groupWithMe and send
 * all go through call, which builds the request URL with that token and parses the JSON reply.
 * listen subscribes to this account's text-message topic on the broker and queues each pushed
 * text, and stop ends that subscription.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.media.RingtoneManager;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cn.velvirio.sc_uni_app.view.ScreensFixture;

/**
 * Another member's client (王芳, account 1002): its requests to the message server and the pushes
 * the broker hands it.
 */
public class OtherMember {
    /**
     * Account id that forms part of the push topic listen subscribes to.
     */
    public static final long ACC_ID = 1002;

    private final ScreensFixture fixture;
    private final String token;
    /**
     * Null until listen runs; stop checks for null, so calling stop without listen does nothing.
     */
    private MqttClient client;

    public OtherMember(ScreensFixture fixture) throws Exception {
        this.fixture = fixture;
        // the message server publishes its pushes through the broker
        fixture.server.setMqttBroker(fixture.broker.url());
        // the device's notification sound, played for messages that arrive while no chat is open
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Without MediaInfo registered for this data source, ShadowMediaPlayer cannot prepare the
        // sound; 500 is the duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fixture.app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The token is appended to every request made in call.
        this.token = fixture.server.issueToken("wangfang");
    }

    /** the single conversation with 张伟 (account 1001) */
    public long conversationWithMe() throws Exception {
        // Reads data.id from the reply, so a reply without a data object throws instead of
        // returning an id.
        return call("GET", "message/createSingleConversation?objectId=1001", null)
                .getAsJsonObject("data").get("id").getAsLong();
    }

    /** a group conversation with 张伟 and 李强 (accounts 1001, 1003) */
    public long groupWithMe() throws Exception {
        return call("GET", "message/createMultiConversation?objectIds=1001,1003", null)
                .getAsJsonObject("data").get("id").getAsLong();
    }

    public void send(long conversationId, String text) throws Exception {
        // The conversation id is passed both as receivers and as conversationId, and the text
        // travels as the form field content.
        call("POST", "message/txtMsg?receivers=" + conversationId + "&conversationId=" + conversationId, "content=" + text);
    }

    /** the text messages pushed to this member */
    public BlockingQueue<String> listen() throws Exception {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // The nanoTime suffix keeps repeated listeners from sharing one client id on the broker;
        // MemoryPersistence writes no files.
        client = new MqttClient(fixture.broker.url(), "wangfang-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        // Each payload is decoded as UTF-8 JSON and only its data field, read as a string, is
        // queued; the callback runs on the MQTT client's thread, hence a thread-safe queue.
        client.subscribe("/SCAppMsg/msg/member/" + ACC_ID + "/txtMsg", (t, m) -> queue.add(
                new JsonParser().parse(new String(m.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject().get("data").getAsString()));
        // Callers poll or take from the queue to wait for pushes.
        return queue;
    }

    public void stop() throws Exception {
        if (client != null) {
            client.disconnect();
            client.close();
        }
    }

    private JsonObject call(String method, String path, String form) throws Exception {
        // The token is joined with & rather than ?, so every path passed in already holds a query
        // string; the prefix is appended directly to baseUrl.
        URL url = new URL(fixture.server.baseUrl() + "velvirio-app-msg/" + path + "&token=" + token);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Only POST calls pass a form; setDoOutput must be set before getOutputStream is used.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failed call surfaces as an
        // exception, not as a JSON reply.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the whole body in 4096-byte chunks until read reports end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The body must be a JSON object, otherwise getAsJsonObject throws.
            return new JsonParser().parse(out.toString("UTF-8")).getAsJsonObject();
        }
    }
}
