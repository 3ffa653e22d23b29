/*
 * Tests VideoDataManager and VideoServiceImpl against a BackendServer carrying a VideoModule.
 * Before each test the singleton VideoDataManager is initialised for account 1001, and several
 * tests call init again. Collected cameras, watch records and pushed video records survive a
 * re-init for the same account and are absent for account 1002. The remote listing tests go
 * through Result, which idles the Robolectric main looper while waiting on a latch, since the
 * listener answers arrive there.
 */
package velvirio.sc_video;

import android.app.Application;
import android.os.Looper;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.Broker;
import backend.VideoModule;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import velvirio.cn.message.utils.GsonUtils;
import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_video.manager.CollectVideoManager;
import velvirio.sc_video.model.CollectVideoBean;
import velvirio.sc_video.model.PushVideoRecord;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.model.VideoRecordBean;
import velvirio.sc_video.service.impl.VideoServiceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDataManagerTest {
    private BackendServer server;
    private String token;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0).start();
        server.add(new VideoModule());
        token = server.issueToken("zhangwei");
        app = RuntimeEnvironment.getApplication();
        // as SipManager does after the user info arrives
        VideoDataManager.getInstance().init(app, 1001);
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the VideoDataManager singleton is initialised again by the
        // next setUp.
        server.stop();
    }

    /** listener as the video fragments use it, answered on the main thread */
    static class Result implements OnRemoteDataListsListener<VideoLayerInfo> {
        /**
         * A latch of 1: whichever of onSuccess, onError or onNullData runs first releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        List<VideoLayerInfo> list;
        /**
         * code stays -1 unless onError runs, so the unreachable-backend test also checks that list
         * is null to show onSuccess never ran.
         */
        int code = -1;

        @Override
        public void onSuccess(List<VideoLayerInfo> beanList) {
            list = beanList;
            done.countDown();
        }

        @Override
        public void onError(int code, String msg) {
            this.code = code;
            done.countDown();
        }

        @Override
        public void onNullData() {
            // Turns "no data" into an empty list, so callers can assert size 0 in either case.
            list = new ArrayList<>();
            done.countDown();
        }

        /**
         * Runs up to 1000 rounds of idling the main looper and waiting 10 ms, about 10 s in all.
         * The assertion on the latch fails if no answer arrived.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            assertEquals(0, done.getCount());
            return this;
        }
    }

    private VideoServiceImpl service(String token) {
        // Each service is bound to a base URL and token, so the refused-token test only needs to
        // pass a different token.
        return new VideoServiceImpl(app, server.baseUrl() + "velvirio-video/data/video/", token);
    }

    private static String names(List<VideoLayerInfo> list) {
        List<String> names = new ArrayList<>();
        for (VideoLayerInfo info : list) {
            // Entries whose getParental() is 0 get "(camera)" appended, e.g. "北门路口(camera)", so
            // one string shows both order and kind.
            names.add(info.getName() + (info.getParental() == 0 ? "(camera)" : ""));
        }
        return names.toString();
    }

    @Test
    public void loadingNodesListsChildrenAndMakesCamerasSearchable() throws Exception {
        VideoServiceImpl service = service(token);
        Result top = new Result();
        service.getTopVideoData(top);
        assertEquals("[城区监控, 郊区监控]", names(top.await().list));

        Result children = new Result();
        // Each call lists a single level: id 1 gives a group and a camera, and id 11 gives two
        // cameras.
        service.getChildVideoData(1, children);
        assertEquals("[东门广场, 北门路口(camera)]", names(children.await().list));
        Result leaves = new Result();
        service.getChildVideoData(11, leaves);
        assertEquals("[广场东侧(camera), 广场西侧(camera)]", names(leaves.await().list));
        Result empty = new Result();
        // 111 is one of the cameras just listed, so its child request ends with an empty list.
        service.getChildVideoData(111, empty);
        assertEquals(0, empty.await().list.size());

        // loaded cameras are kept for the search box: by name, short number or device id, groups left out
        List<VideoLayerInfo> hits = VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev("广场");
        assertEquals("[广场东侧(camera), 广场西侧(camera)]", names(hits));
        // Index 1 is the second hit, in the same order as the listing.
        assertEquals("32010000001310000112", hits.get(1).getDev_id());
        // A short number such as "8012" matches as well as a name.
        assertEquals("[北门路口(camera)]", names(VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev("8012")));
        // An empty query returns no hits rather than every camera.
        assertEquals(0, VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev("").size());
    }

    @Test
    public void refusedTokenReachesTheListener() throws Exception {
        Result result = new Result();
        // "expired" was never issued, so the server's CODE_TOKEN_INVALID arrives through onError.
        service("expired").getChildVideoData(1, result);
        assertEquals(VideoModule.CODE_TOKEN_INVALID, result.await().code);
    }

    @Test
    public void unreachableBackendReachesTheListenerAsError() throws Exception {
        Result result = new Result();
        // A free port has no listener, so the connection fails and the listener gets onError with
        // -1.
        new VideoServiceImpl(app, "http://127.0.0.1:" + Broker.freePort() + "/velvirio-video/data/video/", token)
                .getTopVideoData(result);
        assertEquals(-1, result.await().code);
        assertNull(result.list);
    }

    @Test
    public void collectingAndUncollectingPersistsPerUser() {
        VideoLayerInfo camera = new VideoLayerInfo(12, "32010000001310000012", "北门路口", "江苏省", 0, 1,
                "8012", "玄武区", "南京市", "127.0.0.1", false, false);
        CollectVideoManager manager = VideoDataManager.getInstance().getCollectVideoManager();
        assertFalse(manager.contain(camera.getDev_id()));
        // as VideoInfoActivity.handleCollectionVideo does
        CollectVideoBean bean = new CollectVideoBean(camera);
        // The collected name is set apart from the camera's own name, and it is this name that is
        // read back after re-init.
        bean.setName("北门");
        manager.insertOrReplace(bean);

        // a new login of the same user reopens the same database
        VideoDataManager.getInstance().init(app, 1001);
        // The manager is fetched again after init instead of reusing the earlier reference.
        manager = VideoDataManager.getInstance().getCollectVideoManager();
        assertTrue(manager.contain("32010000001310000012"));
        List<CollectVideoBean> collected = manager.getCollectVideoInfo();
        assertEquals(1, collected.size());
        assertEquals("北门", collected.get(0).getName());
        // the collected camera opens as the same node, so its viewings land in the history
        assertEquals(Long.valueOf(12), collected.get(0).getMVideoLayerInfo().getId());

        // Account 1002 opens its own store, which does not contain 1001's collection.
        VideoDataManager.getInstance().init(app, 1002);
        assertFalse(VideoDataManager.getInstance().getCollectVideoManager().contain("32010000001310000012"));

        // as CollectVideoFragment's delete does
        VideoDataManager.getInstance().init(app, 1001);
        // The id comes from the earlier read. The following init shows that the deletion
        // persisted, not just an in-memory change.
        VideoDataManager.getInstance().getCollectVideoManager().deleteById(collected.get(0).getId());
        VideoDataManager.getInstance().init(app, 1001);
        assertFalse(VideoDataManager.getInstance().getCollectVideoManager().contain("32010000001310000012"));
        assertEquals(0, VideoDataManager.getInstance().getCollectVideoManager().getCollectVideoInfo().size());
    }

    @Test
    public void watchHistoryListsLatestFirstWithItsCamera() {
        List<VideoLayerInfo> cameras = new ArrayList<>();
        cameras.add(new VideoLayerInfo(111, "32010000001310000111", "广场东侧", "江苏省", 0, 11, "8111", "玄武区", "南京市", null, false, false));
        cameras.add(new VideoLayerInfo(21, "32010000001310000021", "水库大坝", "江苏省", 0, 2, "8021", "江宁区", "南京市", null, false, false));
        // The cameras are stored locally so that each record can resolve its camera through
        // getMVideoLayerInfo.
        VideoDataManager.getInstance().getVideoLayerInfoManager().insertOrReplaceInTx(cameras);
        // Records start at t, t+1000 and t+2000 and each stops 500 ms later, which gives them a
        // clear order.
        long t = System.currentTimeMillis();
        // as VideoPlayActivity.newRecord/saveRecord do, one record per viewing
        long[] watched = {111, 21, 111};
        for (int i = 0; i < watched.length; i++) {
            VideoRecordBean record = new VideoRecordBean();
            record.setVideoId(watched[i]);
            record.setStartTime(new Date(t + i * 1000));
            record.setStopTime(new Date(t + i * 1000 + 500));
            VideoDataManager.getInstance().getVideoRecordManager().insertOrReplace(record);
        }

        // Re-init before reading, so the records come from the persisted store.
        VideoDataManager.getInstance().init(app, 1001);
        List<VideoRecordBean> records = VideoDataManager.getInstance().getVideoRecordManager().getVideoRecords();
        assertEquals(3, records.size());
        // Latest first: index 0 is the third viewing (111 at t+2000), index 1 the viewing of 21 at
        // t+1000, and index 2 the first at t.
        assertEquals("广场东侧", records.get(0).getMVideoLayerInfo().getName());
        assertEquals(t + 2000, records.get(0).getStartTime().getTime());
        assertEquals("水库大坝", records.get(1).getMVideoLayerInfo().getName());
        assertEquals(t, records.get(2).getStartTime().getTime());
    }

    @Test
    public void pushedVideoIsStoredAndListed() throws Exception {
        // This test starts its own broker and points the server at it; the finally block stops it,
        // because tearDown stops only the server.
        Broker broker = new Broker(Broker.freePort()).start();
        MqttClient receiver = new MqttClient(broker.url(), "receiver", new MemoryPersistence());
        try {
            server.setMqttBroker(broker.url());
            // Capacity 4 is ample, since only one push is expected.
            final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
            receiver.connect();
            // Subscribed before the POST, so the push to receiver 5002 cannot be missed.
            receiver.subscribe("/SCAppMsg/msg/member/5002/sipHD/camera", (topic, message) -> received.add(new String(message.getPayload(), "UTF-8")));
            // the business push as VideoInfoActivity sends it: type, device, short number, receivers
            okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                    .url(server.baseUrl() + "velvirio-app-msg/video/pushVideo?token=" + token)
                    .post(new FormBody.Builder().add("type", "1").add("devId", "32010000001310000021")
                            .add("devShortNum", "8021").add("receivers", "5002").build())
                    .build()).execute();
            // Code 0 means the server accepted the push request.
            assertEquals(0, new JsonParser().parse(response.body().string()).getAsJsonObject().get("code").getAsInt());

            // PahoHepler reads the camera message into a PushVideoRecord and stores it
            String payload = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(payload);
            JsonObject bean = new JsonParser().parse(payload).getAsJsonObject();
            // The "data" field is a string holding PushVideoRecord JSON, so it is parsed a second
            // time.
            PushVideoRecord record = GsonUtils.create().fromJson(bean.get("data").getAsString(), PushVideoRecord.class);
            VideoDataManager.getInstance().getPushVideoRecordManager().insertOrReplace(record);
            // Dated 1000 ms after the epoch; the assertions below expect the pushed record ahead
            // of it.
            PushVideoRecord older = new PushVideoRecord(12, null, new Date(1000), 3, "李娜", 5, true,
                    new Date(1000), "5002", "32010000001310000012", "8012", "北门路口", null);
            VideoDataManager.getInstance().getPushVideoRecordManager().insertOrReplace(older);

            List<PushVideoRecord> list = VideoDataManager.getInstance().getPushVideoRecordManager().getAllPushVideoData();
            assertEquals(2, list.size());
            assertEquals("水库大坝", list.get(0).getName());
            assertEquals("8021", list.get(0).getDev_short_num());
            // The video id 21 and the camera name come back in the push, since the request sent
            // only the device id and short number.
            assertEquals(21, list.get(0).getVideoInfoId());
            assertNotNull(list.get(0).getSendTime());
            // A freshly pushed record starts unread.
            assertFalse(list.get(0).isReaded());

            // a tap marks it read, as PushVideoFragment and CameraNotifyActivity do
            list.get(0).setReaded(true);
            // updateInTx writes the flag to the store, and the re-init afterwards shows it
            // persisted.
            VideoDataManager.getInstance().getPushVideoRecordManager().updateInTx(list.get(0));
            VideoDataManager.getInstance().init(app, 1001);
            assertTrue(VideoDataManager.getInstance().getPushVideoRecordManager().getAllPushVideoData().get(0).isReaded());
        } finally {
            // disconnect is called only on a connected client, so cleanup still closes the client
            // and broker if connect failed.
            if (receiver.isConnected()) receiver.disconnect();
            receiver.close();
            broker.stop();
        }
    }
}
