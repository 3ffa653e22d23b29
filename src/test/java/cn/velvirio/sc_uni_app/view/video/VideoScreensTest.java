/*
 * Exercises the surveillance screens through their views: each test adds the video module to
 * ScreensFixture's backend, binds the Paho service and logs in, then clicks its way from
 * VideoListActivity down to VideoPlayActivity and CameraNotifyActivity. Each screen is built from
 * the intent the previous screen started, so navigation follows the path a user takes. Calls to
 * cameras go to StandInPeer, whose numbers must be set to answer before play is pressed, and close
 * waits for a confirmed call before hanging up. Rows are found by their text after the helpers lay
 * lists out explicitly, since Robolectric draws nothing by itself.
 */
package cn.velvirio.sc_uni_app.view.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.VideoModule;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.service.PahoHepler;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.view.contact.SelectMemberActivity;
import cn.velvirio.sc_uni_app.view.video.activity.CameraNotifyActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoFieldActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoInfoActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoListActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoPlayActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoPlayInnerAdapter;
import cn.velvirio.sc_uni_app.view.video.fragment.CollectVideoFragment;
import cn.velvirio.sc_uni_app.view.video.fragment.RecentVideoFragment;
import cn.velvirio.sc_uni_app.view.video.fragment.VideoNodeFragment;
import velvirio.sc_video.model.PushVideoRecord;
import velvirio.sc_video.model.VideoLayerInfo;

import static cn.velvirio.sc_uni_app.view.ScreensFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The surveillance screens against the backend stand-in's camera tree (backend/video.json) and
 * the in-process SIP peer, with zhangwei (account 1001) logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * Holds the application, backend, broker and login for one test; stopped in tearDown.
     */
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.server.add(new VideoModule());
        // The broker URL is handed to the backend before login, so the push client gets it with
        // the session.
        fixture.server.setMqttBroker(fixture.broker.url());
        // the system binds the Paho service for MqttAndroidClient
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        // Without this binding the push client's bindService would reach no service, and camera
        // notices could not arrive.
        shadowOf(fixture.app).setComponentNameAndServiceForBindService(
                new ComponentName(fixture.app, MqttService.class), mqtt.onBind(new Intent()));
        fixture.login("zhangwei");
        // lastFinishTime is static, so a value set by a closing play screen in one test would
        // otherwise carry into the next.
        VideoPlayActivity.lastFinishTime = 0;
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void openingANodeShowsItsCamerasAndTheBreadcrumbGoesBack() throws Exception {
        // setup() runs create, start and resume so the tree's root rows load.
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        row(list.<RecyclerView>findViewById(R.id.irc_video), "郊区监控").performClick();
        // Built from the intent the list started, which carries the chosen node.
        VideoFieldActivity field = Robolectric.buildActivity(VideoFieldActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // Sibling nodes show together at one level; clicking one moves a level down and the title
        // follows it.
        assertNotNull(row(visibleList(field), "水库大坝"));
        row(visibleList(field), "河道上游").performClick();
        assertNotNull(row(visibleList(field), "上游闸口"));
        assertEquals("河道上游", text(field, R.id.tv_title));

        // back to the root by the breadcrumb, down another branch: its crumb names that branch
        field.findViewById(R.id.tv_top).performClick();
        assertEquals("郊区监控", text(field, R.id.tv_title));
        row(visibleList(field), "河道下游").performClick();
        // Two crumbs at this depth: the root and the branch just opened.
        LinearLayout crumbs = field.findViewById(R.id.ll_parent);
        assertEquals(2, crumbs.getChildCount());
        // The second crumb returns to that branch's own level.
        crumbs.getChildAt(1).performClick();
        assertEquals("河道下游", text(field, R.id.tv_title));

        // A camera row starts VideoInfoActivity instead of opening another level, and the device
        // id travels as a VideoLayerInfo parcelable.
        row(visibleList(field), "下游码头").performClick();
        Intent info = shadowOf(field).getNextStartedActivity();
        assertEquals(VideoInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("32010000001310000231",
                info.<VideoLayerInfo>getParcelableExtra(VideoInfoActivity.EXTRA_DATA).getDev_id());
    }

    /** once its call is up (the screen hangs up only a call it has heard of), closes the playing screen and waits for the hang-up */
    private static void close(VideoPlayActivity play) throws Exception {
        waitFor("call connected", () -> "confirmed".equals(StandInPeer.callState(StandInPeer.lastCallId())));
        // The id is captured before closing so the hang-up check watches this call even if another
        // starts later.
        final String callId = StandInPeer.lastCallId();
        play.findViewById(R.id.tv_close).performClick();
        // Both must hold: the activity finishing and the call no longer confirmed.
        waitFor("hang-up", () -> play.isFinishing() && !"confirmed".equals(StandInPeer.callState(callId)));
    }

    @Test
    public void playingACameraSendsPtzCommandsToIt() throws Exception {
        // Marks the number this camera is called on as answering, so the play screen's call gets
        // confirmed.
        StandInPeer.addNumber("8111", StandInPeer.Answer.ANSWER);
        VideoInfoActivity info = openInfo("城区监控", "东门广场", "广场东侧");
        info.findViewById(R.id.tidt_play).performClick();
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // the screen asks for the stream once the call is connected
        waitFor("pre-stream request", () -> !StandInPeer.preStreams().isEmpty());

        // Laid out at 300 by 300 so the touch coordinates fall inside the pad; a tap at x 150, y
        // 10 is the centre of the top edge.
        View pad = play.findViewById(R.id.nc_video);
        layOut(pad, 300, 300);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 10, 0));
        // Waits up to TIMEOUT for the first SIP MESSAGE sent to that number; the test then checks
        // it is a ptz command of type 21.
        String message = StandInPeer.awaitReceived("MESSAGE sip:8111@", ScreensFixture.TIMEOUT);
        assertNotNull(message);
        assertTrue(message, message.contains("\"op\":\"ptz\""));
        assertTrue(message, message.contains("\"type\":21"));

        // closing hangs up; the viewing is listed in the recent tab
        close(play);
        // A new list screen reads the recent viewings; idling lets its pages attach before page 1
        // is selected.
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) list.findViewById(R.id.vp_video)).setCurrentItem(1);
        assertNotNull(row(page(list, RecentVideoFragment.class), "广场东侧"));
    }

    @Test
    public void aCameraBesideAFolderIsCollectedAndPlayedWithItsSiblings() throws Exception {
        VideoInfoActivity info = openInfo("城区监控", "北门路口");
        // Collecting asks for confirmation in a dialog, and once confirmed the collect button is
        // hidden.
        info.findViewById(R.id.video_collection).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.video_collection).getVisibility());

        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) list.findViewById(R.id.vp_video)).setCurrentItem(3);
        assertNotNull(row(page(list, CollectVideoFragment.class), "北门路口"));

        // played, its node's list holds the folder 东门广场 beside it, itself chosen
        StandInPeer.addNumber("8012", StandInPeer.Answer.ANSWER);
        info.findViewById(R.id.tidt_play).performClick();
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        final PopupWindow[] siblings = new PopupWindow[1];
        // The click repeats each round until the latest popup window is showing, since the first
        // clicks may open nothing.
        waitFor("sibling list", () -> {
            play.findViewById(R.id.img_list).performClick();
            siblings[0] = shadowOf(fixture.app).getLatestPopupWindow();
            return siblings[0] != null && siblings[0].isShowing();
        });
        RecyclerView shown = siblings[0].getContentView().findViewById(R.id.rlv_video_inner);
        // The adapter's data is the node's children in order, the folder first, the played camera
        // second and marked selected.
        List<VideoLayerInfo> nodes = ((VideoPlayInnerAdapter) shown.getAdapter()).getDatas();
        assertEquals("东门广场", nodes.get(0).getName());
        assertEquals("北门路口", nodes.get(1).getName());
        assertTrue(nodes.get(1).isSelected());
        close(play);
    }

    @Test
    public void aPushedCameraOpensTheNoticeAndMarksTheReceivedTab() throws Exception {
        VideoInfoActivity info = openInfo("郊区监控", "水库大坝");
        // the notice comes back over the push connection, so that must be up first
        waitFor("push connection", () -> PahoHepler.getInstance().isConnect());
        info.findViewById(R.id.tidt_push).performClick();
        // The push button asks for members by result; answering with account 1001, the logged-in
        // user, sends the notice back to this device.
        Intent select = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SelectMemberActivity.class.getName(), select.getComponent().getClassName());
        shadowOf(info).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra(SelectMemberActivity.EXTRA_ARGS_SELECT_ACC_IDS, new long[]{1001}));

        final Intent[] notified = new Intent[1];
        // Drains started activities each round, keeping only the CameraNotifyActivity start.
        waitFor("camera notice", () -> {
            Intent next = shadowOf(fixture.app).getNextStartedActivity();
            if (next != null && CameraNotifyActivity.class.getName().equals(next.getComponent().getClassName())) {
                notified[0] = next;
            }
            return notified[0] != null;
        });
        Intent started = notified[0];
        PushVideoRecord record = started.getParcelableExtra(CameraNotifyActivity.EXTRA_DATA);
        // The pushed record carries the camera's device id.
        assertEquals("32010000001310000021", record.getDev_id());
        CameraNotifyActivity notice = Robolectric.buildActivity(CameraNotifyActivity.class, started).setup().get();
        assertTrue(text(notice, R.id.tv_camera_name).contains("水库大坝"));

        // unread: the dot is on "收到" (tab 2), not on "收藏"
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        LinearLayout tabs = list.findViewById(R.id.slt_video_tag);
        assertTrue(((TextView) tabs.getChildAt(2)).getText().toString().endsWith("•"));
        assertFalse(((TextView) tabs.getChildAt(3)).getText().toString().endsWith("•"));

        // Picking up starts the play screen and finishes the notice.
        notice.findViewById(R.id.img_btn_pick_up).performClick();
        Intent play = shadowOf(notice).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    /** VideoInfoActivity of the camera at the end of a path through the tree, as the screens open it */
    private static VideoInfoActivity openInfo(String... path) throws Exception {
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        row(list.<RecyclerView>findViewById(R.id.irc_video), path[0]).performClick();
        VideoFieldActivity field = Robolectric.buildActivity(VideoFieldActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        for (int i = 1; i < path.length; i++) {
            row(visibleList(field), path[i]).performClick();
        }
        return Robolectric.buildActivity(VideoInfoActivity.class, shadowOf(field).getNextStartedActivity()).setup().get();
    }

    /** the node list of the level VideoFieldActivity shows */
    private static RecyclerView visibleList(VideoFieldActivity field) {
        // Idles first so pending fragment transactions land; the last visible VideoNodeFragment
        // wins, and null is returned when none is visible.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView shown = null;
        for (Fragment fragment : field.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoNodeFragment && !fragment.isHidden()) {
                shown = fragment.getView().findViewById(R.id.rlv_video_node);
            }
        }
        return shown;
    }

    /** the list of a VideoListActivity page */
    private static RecyclerView page(VideoListActivity list, Class<? extends Fragment> type) {
        // All pages share the recyc_recenvideo id, so the fragment type picks the page; null when
        // that page's fragment is not attached.
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.recyc_recenvideo);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** waits for the list to show a row holding the text and returns the row */
    private static View row(final RecyclerView list, final String text) throws Exception {
        // Every poll lays the list out at 480 by 1600 so the adapter binds rows as children; rows
        // below that height are never found, and with several matches the last wins.
        final View[] found = new View[1];
        waitFor("row " + text, () -> {
            layOut(list, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (holds(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first: a TextView matches only on exactly equal text, and a group matches when any
     * descendant does.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * EXACTLY specs force the size whatever the layout params say; layout then places the view at
     * the origin so its children get positions.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
