/*
 * Shows a tabbed ViewPager built the same way as the comm screen: each child of llTab becomes a
 * tab, tab selection and page swipes stay in sync, and the adapter serves a single lazily created
 * NewMeetFragment.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.meeting.NewMeetFragment;
import cn.velvirio.sc_uni_app.widget.ViewSelectGroup;

public class SZCreateMeetActivity extends BaseActivity {

    protected TextView tvTitle;
    protected ViewPager viewPager;
    protected LinearLayout llTab;
    protected MeetPagerAdapter pagerAdapter;

    protected NewMeetFragment newMeetFragment;

    private ViewSelectGroup tabGroup;

    /**
     * The only defined tab position.
     */
    private static final int TAB_MEET_NEW = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_sz_create_meet;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        llTab = (LinearLayout) findViewById(R.id.ll_tab);
        tabGroup = new ViewSelectGroup();
        tabGroup.setListener(new ViewSelectGroup.OnSelectChangeListener() {
            @Override
            public void onViewSelectChanged(View selectedView, int selectedIndex) {
                // Exceptions from changing pages are printed and swallowed rather than propagated.
                try {
                    viewPager.setCurrentItem(selectedIndex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Each child of llTab becomes one tab, in order, and that count also sets the number of
        // pages.
        int tabCount = llTab.getChildCount();
        for (int childIndex = 0; childIndex < tabCount; childIndex++) {
            tabGroup.addView(llTab.getChildAt(childIndex));
        }
        tabGroup.setSelectedIndex(0);
        pagerAdapter = new MeetPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.setSelectedIndex(position);
            }
        });

    }

    private class MeetPagerAdapter extends FragmentPagerAdapter {

        public MeetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Created once and then reused, so every position, including the default case, returns
            // this same instance.
            if (newMeetFragment == null) {
                newMeetFragment = new NewMeetFragment();
            }
            Fragment fragment;
            switch (i) {
                case TAB_MEET_NEW:
                    fragment = newMeetFragment;
                    break;
                default:
                    fragment = newMeetFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count matches the number of tab views. With one fragment for all positions,
            // more than one tab would ask the pager to show the same fragment twice.
            return tabGroup.getViewCount();
        }
    }
}
