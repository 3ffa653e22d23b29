/*
 * Delivers two push messages through the app's broadcast before starting NewsManagerActivity, lays
 * out its list by hand, and checks that the newest notice is listed first with its ring marker,
 * that tapping it hides the marker, and that the stored watch list flags only that notice. push
 * sends the broadcast and runs the main looper so it is handled before push returns.
 */
package com.vallevan.system.moffice;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vallevan.system.moffice.bean.VideoHistoryBean;
import com.vallevan.system.moffice.unit.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerActivityTest {

    @Test
    public void tappingANoticeMarksItRead() {
        // Pushed in this order, so the second notice is the newer one.
        push("停电通知", "3号楼今晚停电");
        push("会议通知", "周五例会");
        NewsManagerActivity activity = Robolectric.buildActivity(NewsManagerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleview_list);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind child rows that
        // getChildAt can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The empty image is hidden once notices exist.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_img).getVisibility());

        View first = list.getChildAt(0);
        // The later push sits at position 0.
        assertEquals("会议通知", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("周五例会", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_ring).getVisibility());
        first.findViewById(R.id.message_layout).performClick();
        // Laid out again so the tapped row is rebound after the click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.view_ring).getVisibility());
        List<VideoHistoryBean> stored = PreferenceUtil.getInstance().getDataList("watch");
        // Index 0 of the stored list is the tapped notice, flagged by isTree; index 1 stays
        // unflagged.
        assertTrue(stored.get(0).isTree());
        assertFalse(stored.get(1).isTree());
    }

    /** a message as the push service hands it to the app */
    static void push(String title, String message) {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to this app's package and carries the package name as its
        // category, with the title and message as extras.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_TITLE, title).putExtra(JPushInterface.EXTRA_MESSAGE, message));
        // Idling the main looper delivers the broadcast before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
