package com.vallevan.system.moffice;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vallevan.system.moffice.bean.VideoHistoryBean;
import com.vallevan.system.moffice.unit.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsManagerActivityTest {

    @Test
    public void tappingANoticeMarksItRead() {
        PreferenceUtil.getInstance().setDataList("watch", Arrays.asList(
                new VideoHistoryBean("停电通知", "3号楼今晚停电", "2024-05-01 09:00", false),
                new VideoHistoryBean("会议通知", "周五例会", "2024-05-02 10:00", false)));
        NewsManagerActivity activity = Robolectric.buildActivity(NewsManagerActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleview_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_img).getVisibility());

        View first = list.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_ring).getVisibility());
        first.findViewById(R.id.message_layout).performClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.view_ring).getVisibility());
        List<VideoHistoryBean> stored = PreferenceUtil.getInstance().getDataList("watch");
        assertTrue(stored.get(0).isTree());
        assertFalse(stored.get(1).isTree());
    }
}
