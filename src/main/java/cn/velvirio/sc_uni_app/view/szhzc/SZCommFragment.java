/*
 * Hosts a two-page ViewPager whose tabs are the child views of llTab, grouped by a
 * ViewSelectGroup. Selecting a tab moves the pager without animation, and swiping the pager
 * updates the selected tab. The adapter creates the message and recent-meeting fragments together,
 * and instantiateItem re-captures whichever instances the fragment manager actually attaches. The
 * create button forwards its click to the captured SZMsgFragment.
 */
package cn.velvirio.sc_uni_app.view.szhzc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.meeting.RecentMeetFragment;
import cn.velvirio.sc_uni_app.widget.ViewSelectGroup;

public class SZCommFragment extends BaseFragment {

    private final static String TAG = SZMsgFragment.class.getCanonicalName();

    protected TextView tvTitle;
    protected ViewPager viewPager;
    protected LinearLayout llTab;
    protected View createButton;
    protected MeetPagerAdapter pagerAdapter;

    protected RecentMeetFragment recentMeetFragment;
    protected SZMsgFragment szMsgFragment;

    private ViewSelectGroup tabGroup;

    /**
     * Pager positions: the message fragment is at 0 and the recent-meeting fragment is at 1.
     */
    private static final int TAB_MEET_COLLECTION = 0;
    private static final int TAB_MEET_RECENT = 1;

    public static SZCommFragment newInstance() {
        SZCommFragment fragment = new SZCommFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sz_comm;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        llTab = (LinearLayout) rootView.findViewById(R.id.ll_tab);
        createButton=rootView.findViewById(R.id.img_btn_create);
        tabGroup = new ViewSelectGroup();
        tabGroup.setListener(new ViewSelectGroup.OnSelectChangeListener() {
            @Override
            public void onViewSelectChanged(View selectedView, int selectedIndex) {
                // Any exception from switching pages is printed and swallowed, so a tab tap cannot
                // crash the fragment.
                try {
                    viewPager.setCurrentItem(selectedIndex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tabs are added in child order, so child index N selects page N, and the page count in
        // getCount equals the number of children.
        int tabCount = llTab.getChildCount();
        for (int childIndex = 0; childIndex < tabCount; childIndex++) {
            tabGroup.addView(llTab.getChildAt(childIndex));
        }
        // The first tab is selected before the adapter exists.
        tabGroup.setSelectedIndex(0);
        // The adapter is built on the activity's fragment manager rather than this fragment's
        // child manager.
        pagerAdapter = new MeetPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // This keeps the tab highlight in step with swipes, the reverse direction of the tab
        // listener above.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.setSelectedIndex(position);
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               szMsgFragment.onCreateMessageClicked(v);
            }
        });
    }

    private class MeetPagerAdapter extends FragmentPagerAdapter {

        public MeetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter can return a fragment it finds already in the manager, for example
         * after recreation, without calling getItem. Capturing the result here keeps both fields
         * pointing at the fragments that are really shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof SZMsgFragment) {
                szMsgFragment = (SZMsgFragment) item;
            } else if (item instanceof RecentMeetFragment) {
                recentMeetFragment = (RecentMeetFragment) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int i) {
            // Both fragments are created together the first time any page is asked for. If no page
            // has been instantiated yet, szMsgFragment is null and the create button's click throws.
            if (recentMeetFragment == null) {
                szMsgFragment = new SZMsgFragment();
                recentMeetFragment = new RecentMeetFragment();
            }
            Fragment fragment;
            // Any position other than TAB_MEET_RECENT falls back to the message fragment.
            switch (i) {
                case TAB_MEET_RECENT:
                    fragment = recentMeetFragment;
                    break;
                case TAB_MEET_COLLECTION:
                    fragment = szMsgFragment;
                    break;
                default:
                    fragment = szMsgFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the number of tab views found in llTab.
            return tabGroup.getViewCount();
        }
    }
}
