/*
 * Exercises MessageManager end to end. setUp starts an MQTT broker and a BackendServer with a
 * MessageModule, issues tokens for two users and connects the manager as account ME. It also
 * subscribes a separate MQTT client to the manager's push topics, which queues every push. await()
 * drives everything: each round it idles the Robolectric main looper, hands queued pushes to the
 * manager through deliverPushes() and checks a condition. call() makes HTTP requests as the other
 * member, so tests can create server state and pushes for the manager to react to. Callback and
 * Result record asynchronous outcomes in atomics that await() watches.
 */
package velvirio.cn.message.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Broker;
import backend.MessageModule;
import velvirio.cn.message.MessageCallback;
import velvirio.cn.message.event.MessageEventArgs;
import velvirio.cn.message.http.ICallBack;
import velvirio.cn.message.http.dto.MessageBean;
import velvirio.cn.message.http.dto.NoticeComment;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.FileTransState;
import velvirio.cn.message.model.MessageFile;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.message.model.Notice;
import velvirio.cn.message.model.SendState;
import velvirio.cn.message.utils.GsonUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * MessageManager as SipManager connects it (user 张伟, account 1001) against the message server
 * stand-in; MQTT pushes reach it the way PahoHepler hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * Account id of the connected client; OTHER is the member the single conversations are opened
     * with.
     */
    private static final long ME = 1001;
    private static final long OTHER = 1002;

    private Broker broker;
    private BackendServer server;
    private MessageModule module;
    private String token;
    private String otherToken;
    private MessageManager messageManager;
    private MqttClient pushClient;
    /**
     * Each entry holds the topic and UTF-8 payload of one push; it is filled on the MQTT client
     * thread and drained on the test thread, so the queue must be thread-safe.
     */
    private final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
    private final Gson gson = GsonUtils.create();
    /**
     * Clients made by listen(); tearDown closes them together with pushClient.
     */
    private final List<MqttClient> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        broker = new Broker(Broker.freePort()).start();
        server = new BackendServer(0).start();
        // The server is given the broker URL, so the pushes it sends go to this broker.
        server.setMqttBroker(broker.url());
        module = server.add(new MessageModule());
        // The first token is used by the manager; the second is used by call() acting as the other
        // member.
        token = server.issueToken("zhangwei");
        otherToken = server.issueToken("wangfang");

        messageManager = new MessageManager(RuntimeEnvironment.getApplication());
        messageManager.connect(server.baseUrl() + "velvirio-app-msg/", token, ME);

        // the topics PahoHepler subscribes for the message module
        pushClient = new MqttClient(broker.url(), "android:zhangwei", new MemoryPersistence());
        pushClient.connect();
        // Pushes on these topics are queued and handed over in deliverPushes, so the test decides
        // when the manager sees them.
        String[] topics = {MessageManager.getTextSubscribe(), MessageManager.getTextSelfSubscribe(),
                MessageManager.getFileSubscribe(), MessageManager.getFileSelfSubscribe(),
                MessageManager.getConversationNotice()};
        for (String topic : topics) {
            pushClient.subscribe(topic, (t, m) -> pushes.add(new String[]{t, new String(m.getPayload(), StandardCharsets.UTF_8)}));
        }
    }

    @After
    public void tearDown() throws Exception {
        // pushClient joins the list, so one loop closes every MQTT client before the manager and
        // the servers stop.
        listeners.add(pushClient);
        for (MqttClient client : listeners) {
            client.disconnect();
            client.close();
        }
        messageManager.shutdown();
        server.stop();
        broker.stop();
    }

    @Test
    public void textToMemberIsStoredAndPushedToTheMember() throws Exception {
        long conversationId = createSingleConversation();
        // Subscribed before sending, because MQTT delivers a non-retained message only to clients
        // already subscribed.
        BlockingQueue<String> otherTopic = listen("/SCAppMsg/msg/member/" + OTHER + "/txtMsg");

        String uuid = messageManager.sendMessage(conversationId, "今晚八点值班交接");
        // The message is stored locally right away, still in the sending state.
        MessageInfo stored = messageManager.getDaoManager().getMessageInfoByUUID(uuid);
        assertEquals(SendState.STATE_SENDING, stored.getSendState());
        assertEquals(MessageType.TYPE_TEXT, stored.getType());

        // Success depends on the server's answer being processed, which the looper idling in await
        // allows.
        await(() -> messageManager.getDaoManager().getMessageInfoByUUID(uuid).getSendState() == SendState.STATE_SEND_SUCCESS);
        MessageInfo sent = messageManager.getDaoManager().getMessageInfoByUUID(uuid);
        MessageModule.Message onServer = module.messages(conversationId).get(0);
        // The server id that the module assigned is copied onto the local record.
        assertEquals(Long.valueOf(onServer.id), sent.getServerId());
        assertEquals("今晚八点值班交接", onServer.content);
        // The conversation's last message points at the local uuid, not at the server id.
        assertEquals(uuid, messageManager.getDaoManager().getConversation(conversationId).getLastMsgId());

        // Waits up to 10 s for the push; null fails inside pushedMessage with "no push".
        MessageBean pushed = pushedMessage(otherTopic.poll(10, TimeUnit.SECONDS));
        assertEquals(ME, pushed.getSender());
        assertEquals("张伟", pushed.getSenderName());
        assertEquals("今晚八点值班交接", pushed.getContent());
        assertEquals(conversationId, pushed.getConversationId());
    }

    @Test
    public void pushedMessageCreatesConversationWithUnreadCount() throws Exception {
        // The other member opens the conversation with ME, so the manager has no local record of
        // it yet.
        JsonObject created = call("GET", "message/createSingleConversation?objectId=" + ME, otherToken, null);
        long conversationId = created.getAsJsonObject("data").get("id").getAsLong();

        // The conversation id also serves as receivers; the push for this message creates the
        // conversation locally with one unread message.
        call("POST", "message/txtMsg?receivers=" + conversationId + "&conversationId=" + conversationId, otherToken, "content=收到请回复");
        await(() -> messageManager.getDaoManager().getUnreadCountByConvrId(conversationId) == 1);
        Conversation conversation = messageManager.getDaoManager().getConversation(conversationId);
        assertEquals("王芳", conversation.getName());
        assertEquals("收到请回复", conversation.getContent());
        // 0 marks a single conversation, not a group chat.
        assertEquals(0, conversation.getGroupChat());

        call("POST", "message/txtMsg?receivers=" + conversationId + "&conversationId=" + conversationId, otherToken, "content=第二条");
        await(() -> messageManager.getDaoManager().getUnreadCountByConvrId(conversationId) == 2);
        // Still one conversation after the second message: the push updates the existing
        // conversation instead of adding another.
        await(() -> messageManager.getDaoManager().getConversations((long) ME).size() == 1);

        // Marking as read takes effect locally at once; the await below waits for the server to
        // learn of it.
        messageManager.getDaoManager().markAsReadByConvrId(conversationId);
        assertEquals(0, messageManager.getDaoManager().getUnreadCountByConvrId(conversationId));
        // the client marked what it loaded
        await(() -> module.conversation(conversationId).loaded.containsKey(ME));
    }

    @Test
    public void imageIsUploadedAndDownloadedBackByteForByte() throws Exception {
        long conversationId = createSingleConversation();
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                // Each pixel gets the RGB value x*31 + y*17, e.g. 48 at (1, 1), so the JPEG has
                // varied content to carry.
                picture.setRGB(x, y, x * 31 + y * 17);
            }
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", encoded);
        byte[] image = encoded.toByteArray();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scene.jpg");
        Files.write(file.toPath(), image);

        // -100 means no callback yet; onResult stores its curr argument, which these tests expect
        // to be 0 on success, and onError stores -1.
        AtomicInteger result = new AtomicInteger(-100);
        AtomicReference<String> sentUuid = new AtomicReference<>();
        // The remark is null; the download check at the end expects the bytes stored for this
        // image to equal the file byte for byte.
        messageManager.sendImage(conversationId, file, "scene.jpg", null, new Callback(result, sentUuid), 100);
        await(() -> result.get() != -100);
        assertEquals(0, result.get());
        MessageInfo sent = messageManager.getDaoManager().getMessageInfoByUUID(sentUuid.get());
        assertEquals(SendState.STATE_SEND_SUCCESS, sent.getSendState());
        assertEquals(FileTransState.STATE_UPLOAD_DONE, sent.getFile().getFileTransState());

        // the other member forwards it back into the conversation; the push brings it to this client
        call("GET", "message/forwardMessages?conversationId=" + conversationId + "&objectConversationIds="
                + conversationId + "&messageIds=" + sent.getServerId(), otherToken, null);
        // Finds file messages in the conversation sent by OTHER, page 0 with up to 10 entries;
        // exactly one means the forwarded copy has arrived.
        await(() -> messageManager.getDaoManager().pageMessageFileBySenderId(conversationId, 0, OTHER, 10).size() == 1);
        MessageInfo received = messageManager.getDaoManager().pageMessageFileBySenderId(conversationId, 0, OTHER, 10).get(0);
        assertEquals(MessageType.TYPE_IMAGE, received.getType());
        // The thumbnail is fetched without being asked; the full file is requested next.
        await(() -> messageManager.getDaoManager().getMessageFileByUUID(received.getUuid()).getThumbDownloadState() == FileTransState.STATE_DOWNLOAD_DONE);

        messageManager.messageFileDownloadAgain(received.getUuid());
        await(() -> messageManager.getDaoManager().getMessageFileByUUID(received.getUuid()).getFileTransState() == FileTransState.STATE_DOWNLOAD_DONE);
        MessageFile downloaded = messageManager.getDaoManager().getMessageFileByUUID(received.getUuid());
        assertEquals("scene.jpg", downloaded.getFileName());
        // Byte equality with the original JPEG shows that neither the upload nor the download
        // changed the image.
        assertArrayEquals(image, Files.readAllBytes(new File(downloaded.getFileLocalPath()).toPath()));
    }

    @Test
    public void compressedImageWithoutRemarkReportsItsResultAndCarriesNoRemark() throws Exception {
        long conversationId = createSingleConversation();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // A blank 320 by 240 JPEG is enough here, since only the type, the remark and the result
        // are checked.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", encoded);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.jpg");
        Files.write(file.toPath(), encoded.toByteArray());

        AtomicInteger result = new AtomicInteger(-100);
        AtomicReference<String> sentUuid = new AtomicReference<>();
        // The empty remark must reach the server as no extra at all (null), not as an empty
        // string.
        messageManager.sendImage(conversationId, file, file.getName(), "", new Callback(result, sentUuid), 75);
        // The server record and the callback are waited for separately, because either may come
        // first.
        await(() -> !module.messages(conversationId).isEmpty());
        MessageModule.Message onServer = module.messages(conversationId).get(0);
        assertEquals(MessageModule.TYPE_IMAGE, onServer.type);
        assertNull(onServer.extra);

        await(() -> result.get() != -100);
        assertEquals(0, result.get());
        assertEquals(Long.valueOf(onServer.id), messageManager.getDaoManager().getMessageInfoByUUID(sentUuid.get()).getServerId());
    }

    @Test
    public void fileRemarkWithReservedCharactersReachesServerWhole() throws Exception {
        long conversationId = createSingleConversation();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        Files.write(file.toPath(), "plan".getBytes(StandardCharsets.UTF_8));

        // The characters &, = and % matter in form and query encoding, and with the non-ASCII text
        // they must arrive unsplit and unchanged.
        messageManager.sendFile(conversationId, file, "plan.pdf", "A&B=2 防汛 100%", new Callback(new AtomicInteger(), new AtomicReference<>()));
        await(() -> !module.messages(conversationId).isEmpty());
        assertEquals("A&B=2 防汛 100%", module.messages(conversationId).get(0).extra);
    }

    @Test
    public void sentFileMessageKeepsServerIdAndFileThroughParcel() throws Exception {
        long conversationId = createSingleConversation();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        Files.write(file.toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        AtomicInteger result = new AtomicInteger(-100);
        AtomicReference<String> uuid = new AtomicReference<>();
        messageManager.sendFile(conversationId, file, "plan.pdf", null, new Callback(result, uuid));
        await(() -> result.get() != -100);
        MessageInfo sent = messageManager.getDaoManager().getMessageInfoByUUID(uuid.get());

        // A round trip through a Parcel: setDataPosition(0) rewinds to the start before the copy
        // is read back.
        Parcel parcel = Parcel.obtain();
        new MessageEventArgs(new MessageInfo[]{sent}).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MessageInfo copy = MessageEventArgs.CREATOR.createFromParcel(parcel).getDatas()[0];
        parcel.recycle();
        assertEquals(sent.getServerId(), copy.getServerId());
        assertEquals("plan.pdf", copy.getFile().getFileName());
    }

    @Test
    public void noticeIsCreatedReadAndCommented() throws Exception {
        long conversationId = createSingleConversation();
        AtomicInteger done = new AtomicInteger();
        // Result counts successes in done, so each step waits for its own count: 1, 2, then 3.
        messageManager.requestSendNotice(conversationId, "防汛通知", "明日起进入防汛值守", new Result<Void>(done));
        await(() -> done.get() == 1);

        // The local notice appears separately from the request's success, so it is waited for as
        // well.
        await(() -> messageManager.getDaoManager().pageNotices(conversationId, 0, 10).size() == 1);
        Notice notice = messageManager.getDaoManager().pageNotices(conversationId, 0, 10).get(0);
        assertEquals("防汛通知", notice.getTitle());
        assertEquals(ME, notice.getCreatorId());
        // The new notice counts as unread for this account until requestReadNotice is called.
        assertEquals(1, messageManager.getDaoManager().getConversationUnreadNotices(conversationId).size());

        messageManager.requestReadNotice(notice.getId(), new Result<Void>(done));
        await(() -> done.get() == 2);
        assertTrue(messageManager.getDaoManager().getNotice(notice.getId()).isRead(ME));
        assertEquals(0, messageManager.getDaoManager().getConversationUnreadNotices(conversationId).size());

        messageManager.requestSendNoticeComment(notice.getId(), "收到，已安排", new Result<Void>(done));
        await(() -> done.get() == 3);
        AtomicReference<List<NoticeComment>> comments = new AtomicReference<>();
        // The override keeps the list and then calls super, so done is still counted.
        messageManager.requestNoticeComments(notice.getId(), new Result<List<NoticeComment>>(done) {
            @Override
            public void onSuccess(String time, List<NoticeComment> list) {
                comments.set(list);
                super.onSuccess(time, list);
            }
        });
        await(() -> comments.get() != null);
        assertEquals(1, comments.get().size());
        assertEquals("张伟", comments.get().get(0).getMemName());
        assertEquals("收到，已安排", comments.get().get(0).getContent());
    }

    @Test
    public void sendRejectedByServerLeavesMessageFailed() throws Exception {
        // a conversation of two other members: the server answers "not a member"
        JsonObject created = call("GET", "message/createSingleConversation?objectId=1003", otherToken, null);
        long foreign = created.getAsJsonObject("data").get("id").getAsLong();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));

        AtomicInteger result = new AtomicInteger(-100);
        AtomicReference<String> uuid = new AtomicReference<>();
        messageManager.sendFile(foreign, file, "report.pdf", null, new Callback(result, uuid));
        await(() -> result.get() != -100);
        // The callback reports the server's rejection code, and both the send state and the upload
        // state end as failed.
        assertEquals(MessageModule.CODE_NOT_MEMBER, result.get());
        MessageInfo failed = messageManager.getDaoManager().getMessageInfoByUUID(uuid.get());
        assertEquals(SendState.STATE_SEND_FAILED, failed.getSendState());
        assertEquals(FileTransState.STATE_UPLOAD_FAILED, failed.getFile().getFileTransState());
        // Nothing was stored on the server for that conversation.
        assertTrue(module.messages(foreign).isEmpty());
    }

    private long createSingleConversation() throws Exception {
        AtomicReference<Conversation> created = new AtomicReference<>();
        // The same 102 is used below to look the conversation up with getConversation(0, 102).
        messageManager.createSingleConversation(OTHER, 102, new Result<Conversation>(new AtomicInteger()) {
            @Override
            public void onSuccess(String time, Conversation conversation) {
                // Does not call super, so this Result never counts; the caller waits on created
                // instead.
                created.set(conversation);
            }
        });
        await(() -> created.get() != null);
        long id = created.get().getId();
        // Both accounts must be stored locally before the conversation is used.
        await(() -> messageManager.getDaoManager().getConvrAccounts(id).size() == 2);
        assertEquals("王芳", messageManager.getDaoManager().getConversation(id).getName());
        assertEquals(id, messageManager.getDaoManager().getConversation(0, 102).getId().longValue());
        return id;
    }

    private BlockingQueue<String> listen(String topic) throws Exception {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // The client id is unique via nanoTime, because an MQTT broker drops an existing
        // connection when another connects with the same id.
        MqttClient client = new MqttClient(broker.url(), "listener-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        listeners.add(client);
        client.subscribe(topic, (t, m) -> queue.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
        return queue;
    }

    private MessageBean pushedMessage(String payload) {
        assertNotNull("no push", payload);
        JsonObject json = new JsonParser().parse(payload).getAsJsonObject();
        // Push payloads are JSON whose "data" field is itself a JSON string, so it is parsed
        // twice.
        return gson.fromJson(json.get("data").getAsString(), MessageBean.class);
    }

    /** hands pushes on as PahoHepler does */
    private void deliverPushes() {
        String[] push;
        while ((push = pushes.poll()) != null) {
            String topic = push[0];
            JsonObject json = new JsonParser().parse(push[1]).getAsJsonObject();
            String data = json.get("data").getAsString();
            // The topic prefix or suffix decides the handler; a topic that matches none of the
            // branches is dropped.
            if (topic.startsWith("/SCAppMsg/msg/member/")) {
                messageManager.onReceivedMessage(Collections.singletonList(gson.fromJson(data, MessageBean.class)), false);
            } else if (topic.startsWith("/SCAppMsg/msg/self/")) {
                MessageBean message = gson.fromJson(data, MessageBean.class);
                // Messages from the self topic are posted to the main looper 2000 ms later with
                // the flag true; await advances the looper 25 ms per round, so they arrive after
                // about 80 rounds.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> messageManager.onReceivedMessage(Collections.singletonList(message), true), 2000);
            } else if (topic.endsWith("/create") || topic.endsWith("/update")) {
                messageManager.onReceivedNotice(Collections.singletonList(gson.fromJson(data, Notice.class)));
            } else if (topic.endsWith("/delete")) {
                messageManager.onReceivedDelete(gson.fromJson(data, Notice.class).getId());
            }
        }
    }

    /** a request as another member's client makes it */
    private JsonObject call(String method, String path, String userToken, String form) throws Exception {
        // "&token=" is appended, so every path passed in must already contain a "?" query.
        URL url = new URL(server.baseUrl() + "velvirio-app-msg/" + path + "&token=" + userToken);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // A form body turns on output and sets the form content type; GET calls pass null.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the body in 4096-byte chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JsonObject json = new JsonParser().parse(out.toString("UTF-8")).getAsJsonObject();
            int code = json.get("code").getAsInt();
            // Accepts 0 and the single-conversation-exists code, so creating a conversation that
            // already exists still returns its data; the message shows the JSON on failure.
            assertTrue(json.toString(), code == 0 || code == MessageModule.CODE_SINGLE_EXISTS);
            return json;
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds, each advancing the looper 25 ms and sleeping 25 ms, give about 10 s (400 ×
        // 25 ms) before the wait fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            deliverPushes();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives network and MQTT threads real time, while the idleFor above runs
            // what the manager posted to the main thread.
            Thread.sleep(25);
        }
        fail("condition not met");
    }

    /**
     * Records the uuid and outcome of the last send callback; progress reports are ignored.
     */
    private static class Callback implements MessageCallback {
        private final AtomicInteger result;
        private final AtomicReference<String> uuid;

        Callback(AtomicInteger result, AtomicReference<String> uuid) {
            this.result = result;
            this.uuid = uuid;
        }

        @Override
        public void onResult(String uuid, int curr, int total, String path, Object args) {
            this.uuid.set(uuid);
            result.set(curr);
        }

        @Override
        public void onError(String uuid, Throwable err) {
            this.uuid.set(uuid);
            result.set(-1);
        }

        @Override
        public void onProgress(String uuid, long current, long total) {
        }
    }

    /**
     * Counts successes in a shared counter; onFail and onError call fail, which throws
     * AssertionError on whichever thread delivers them.
     */
    private static class Result<T> implements ICallBack<T> {
        private final AtomicInteger done;

        Result(AtomicInteger done) {
            this.done = done;
        }

        @Override
        public void onSuccess(String time, T t) {
            done.incrementAndGet();
        }

        @Override
        public void onFail(int statusCode, String msg) {
            fail("fail " + statusCode + " " + msg);
        }

        @Override
        public void onError(Throwable error) {
            fail("error " + error);
        }
    }
}
