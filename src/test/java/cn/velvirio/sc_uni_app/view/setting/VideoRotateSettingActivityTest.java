/*
 * Drives the video rotation setting screen under Robolectric along the route a user takes. open()
 * starts the advanced settings, clicks their rotation entry and builds the rotation screen from
 * the intent that click started. The first test picks a rotation from the popup list, then checks
 * that it reaches the shared SIP configuration and that a fresh screen still shows it. The second
 * test checks that a real touch on a row of PopupWindowBase's list reaches its item click
 * listener. setUp and tearDown create and remove the static SipManager.sipContext around each
 * test, so every screen finds a started context.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import cn.jaldevel.sc_sip.SipContext;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.widget.PopupWindowBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video rotation screen, opened from the advanced settings, keeps the rotation chosen for a
 * row.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRotateSettingActivityTest {

    @Before
    public void setUp() {
        // The screens read and write their values through this static context, so it must exist
        // and be started before any activity is built.
        SipManager.sipContext = new SipContext(RuntimeEnvironment.getApplication());
        SipManager.sipContext.startup();
    }

    @After
    public void tearDown() {
        // Shutting down and nulling the context means the next test starts with a new one, not one
        // that still holds this test's stored rotation.
        SipManager.sipContext.shutdown();
        SipManager.sipContext = null;
    }

    private ActivityController<VideoRotateSettingActivity> open() {
        AdvanceSettingActivity advance = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        advance.findViewById(R.id.video_rotate_setting).performClick();
        // The intent comes from the click instead of being built here, so the extras the advanced
        // screen passes are exercised too.
        return Robolectric.buildActivity(VideoRotateSettingActivity.class, shadowOf(advance).getNextStartedActivity()).setup();
    }

    /**
     * Reads the text of one child (title or content) inside a row; that child must be a TextView,
     * otherwise the cast throws ClassCastException.
     */
    private static String row(VideoRotateSettingActivity screen, int id, int part) {
        return ((TextView) screen.findViewById(id).findViewById(part)).getText().toString();
    }

    @Test
    public void aChosenRotationIsKept() {
        ActivityController<VideoRotateSettingActivity> controller = open();
        VideoRotateSettingActivity screen = controller.get();
        assertEquals("后置摄像头本地画面旋转", row(screen, R.id.video_local_rotate_back, R.id.title));
        assertEquals("不旋转", row(screen, R.id.video_local_rotate_back, R.id.content));

        screen.findViewById(R.id.video_local_rotate_back).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = popup.getContentView().findViewById(R.id.tel_list);
        // Clicks the adapter's view for position 2 directly, without touching the list; the
        // configuration check below expects 90 for this choice.
        choices.getAdapter().getView(2, null, choices).performClick();
        // The screen goes through pause, stop and destroy before the configuration is read, so a
        // value written only late in the lifecycle is also caught.
        controller.pause().stop().destroy();
        assertEquals(90, SipManager.sipContext.getConfigurationService().getInt("VIDEO_LOCAL_ROTATE_BACK.SipConfigurationEntry", 0));

        // A second, freshly opened screen shows the label for 90, so the stored value is read back
        // and mapped to its text.
        assertEquals("顺时针旋转90°", row(open().get(), R.id.video_local_rotate_back, R.id.content));
    }

    @Test
    public void aTappedRowOfTheDefaultListReachesTheItemClickListener() {
        VideoRotateSettingActivity screen = open().get();
        // A standalone popup attached to the screen, so the listener path is checked without the
        // screen's own click handling.
        PopupWindowBase popup = new PopupWindowBase(screen);
        int[] clicked = {-1};
        popup.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
        popup.showPopupWindow(screen.findViewById(R.id.video_local_rotate_back), Arrays.asList("不旋转", "顺时针旋转90°"), null);
        // Runs the pending layout so the list has child views with size and position before touch
        // events are aimed at them.
        ShadowLooper.idleMainLooper();

        View row = popup.titleList.getChildAt(1);
        // The touch point is the centre of the second row in list coordinates: half the row's
        // width across, and its top plus half its height down.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        popup.titleList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        popup.titleList.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by one second lets ListView's delayed tap handling run before the
        // listener's result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Position 1 shows the touch was mapped to the second row; -1 would mean the listener
        // never fired.
        assertEquals(1, clicked[0]);
    }
}
