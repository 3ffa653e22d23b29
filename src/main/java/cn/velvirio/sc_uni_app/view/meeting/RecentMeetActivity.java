/*
 * Screen with collection, recent and new-meeting pages, where a ViewPager and a ViewSelectGroup
 * built from llTab's children mirror each other's selection. The edit button and the choose-all
 * toggle act on whichever of the first two pages is current. Edit mode hides the tab strip until
 * it is left again. The pager adapter keeps the three fragment fields pointing at the instances
 * actually shown, and setTitleText and the click handlers use those fields directly.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.widget.ViewSelectGroup;

/**
 * 集合页，包含常用会议、最近会议、新建会议
 *
 */
public class RecentMeetActivity extends BaseActivity {
    /**
     * Page positions; tab index and pager position are used interchangeably, so they must match
     * the order of llTab's children.
     */
    private static final int TAB_MEET_COLLECTION = 0;//常用会议
    private static final int TAB_MEET_RECENT = 1;//最近会议
    private static final int TAB_MEET_NEW = 2;//发起会议

    protected TextView tvTitle;
    protected TextView tvEdit;
    protected ViewPager viewPager;
    protected LinearLayout llTab;
    protected CheckedTextView ctvChoseAll;
    protected CollectionMeetFragment collectionMeetFragment;
    protected RecentMeetFragment recentMeetFragment;
    protected NewMeetFragment newMeetFragment;
    protected MeetPagerAdapter pagerAdapter;

    private ViewSelectGroup tabGroup;


    @Override
    public int getLayoutId() {
        return R.layout.activity_recent_meet;
    }

    @Override
    public void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvEdit = (TextView) findViewById(R.id.tv_edit);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        llTab = (LinearLayout) findViewById(R.id.ll_tab);
        ctvChoseAll = (CheckedTextView) findViewById(R.id.ctv_chose_all);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit applies only to page 0 or 1, and only once that page's fragment exists.
                int selectedIndex = viewPager.getCurrentItem();

                // Reset first, so when edit mode ends the choseAll call below receives false.
                ctvChoseAll.setChecked(false);
                ctvChoseAll.setText(R.string.meeting_chose_all);
                //选中常用会议
                if (selectedIndex == 0 && collectionMeetFragment != null) {
                    collectionMeetFragment.toggleEdit();
                    if (collectionMeetFragment.isShowEdit()) {
                        tvEdit.setText(R.string.complete);
                        ctvChoseAll.setVisibility(View.VISIBLE);
                        // Edit mode hides the tab strip and shows choose-all.
                        llTab.setVisibility(View.GONE);
                    } else {
                        tvEdit.setText(R.string.meeting_collection_edit);
                        // INVISIBLE, not GONE, keeps choose-all's space in the layout.
                        ctvChoseAll.setVisibility(View.INVISIBLE);
                        llTab.setVisibility(View.VISIBLE);
                        collectionMeetFragment.choseAll(ctvChoseAll.isChecked());
                    }
                }
                //选中最近会议
                else if (selectedIndex == 1 && recentMeetFragment != null) {
                    recentMeetFragment.toggleEdit();
                    if (recentMeetFragment.isShowEdit()) {
                        tvEdit.setText(R.string.complete);
                        ctvChoseAll.setVisibility(View.VISIBLE);
                        llTab.setVisibility(View.GONE);
                    } else {
                        tvEdit.setText(R.string.meeting_collection_edit);
                        ctvChoseAll.setVisibility(View.INVISIBLE);
                        llTab.setVisibility(View.VISIBLE);
                        recentMeetFragment.choseAll(ctvChoseAll.isChecked());
                    }
                }
            }
        });

        ctvChoseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox and its label (checked offers "choose none"), then applies
                // the new state to the current page if it is editable.
                ctvChoseAll.toggle();
                boolean choseAll = ctvChoseAll.isChecked();
                if (choseAll) {
                    ctvChoseAll.setText(R.string.meeting_chose_none);
                } else {
                    ctvChoseAll.setText(R.string.meeting_chose_all);
                }

                int selectedIndex = viewPager.getCurrentItem();
                //选中常用会议
                if (selectedIndex == 0 && collectionMeetFragment != null) {
                    collectionMeetFragment.choseAll(choseAll);
                }
                //选中最近会议
                else if (selectedIndex == 1 && recentMeetFragment != null) {
                    recentMeetFragment.choseAll(choseAll);
                }
            }
        });

        //顶部标题切换
        tabGroup = new ViewSelectGroup();
        // Tab clicks move the pager without animation; any exception from setCurrentItem is
        // printed and swallowed.
        tabGroup.setListener(new ViewSelectGroup.OnSelectChangeListener() {
            @Override
            public void onViewSelectChanged(View view, int selectedIndex) {
                try {
                    viewPager.setCurrentItem(selectedIndex, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Every child of llTab becomes a tab, and this count is also the number of pages the
        // adapter reports.
        int size = llTab.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = llTab.getChildAt(i);
            tabGroup.addView(view);
        }
        tabGroup.setSelectedIndex(0);

        pagerAdapter = new MeetPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swipes feed back into the tab strip and the title, keeping both in step with the pager.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.setSelectedIndex(position);
                setTitleText(position);
            }
        });
    }

    /**
     * Restores the edit label from the page fragment's own edit state, so returning to a page
     * still in edit mode shows "complete"; the new-meeting page has no edit button.
     */
    private void setTitleText(int index) {
        switch (index) {
            case TAB_MEET_COLLECTION:
                tvTitle.setText(R.string.meeting_collection);
                // This assumes the adapter has already set the fragments. It does so before any
                // page can be selected.
                if (collectionMeetFragment.isShowEdit()) {
                    tvEdit.setText(R.string.complete);
                } else {
                    tvEdit.setText(R.string.meeting_collection_edit);
                }
                tvEdit.setVisibility(View.VISIBLE);
                break;

            case TAB_MEET_RECENT:
                tvTitle.setText(R.string.meeting_recent);
                if (recentMeetFragment.isShowEdit()) {
                    tvEdit.setText(R.string.complete);
                } else {
                    tvEdit.setText(R.string.meeting_collection_edit);
                }
                tvEdit.setVisibility(View.VISIBLE);
                break;

            case TAB_MEET_NEW:
                tvTitle.setText(R.string.meeting_new);
                tvEdit.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Pages come from the three fragment fields, which are created lazily on the first getItem;
     * any position past TAB_MEET_NEW also gets newMeetFragment.
     */
    private class MeetPagerAdapter extends FragmentPagerAdapter {
        public MeetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any fragment not yet set is created here, so after any getItem none of them is null.
            if (collectionMeetFragment == null) {
                collectionMeetFragment = new CollectionMeetFragment();
            }
            if (recentMeetFragment == null) {
                recentMeetFragment = new RecentMeetFragment();
            }
            if (newMeetFragment == null) {
                newMeetFragment = new NewMeetFragment();
            }
            switch (position) {
                case TAB_MEET_COLLECTION:
                    return collectionMeetFragment;
                case TAB_MEET_RECENT:
                    return recentMeetFragment;
                case TAB_MEET_NEW:
                    return newMeetFragment;
                default:
                    return newMeetFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a configuration change the FragmentManager can return previously added
            // fragments without calling getItem, so the fields are re-pointed at the instance
            // actually shown; the instanceof checks skip a fragment of an unexpected type.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == TAB_MEET_COLLECTION && fragment instanceof CollectionMeetFragment) {
                collectionMeetFragment = (CollectionMeetFragment) fragment;
            } else if (position == TAB_MEET_RECENT && fragment instanceof RecentMeetFragment) {
                recentMeetFragment = (RecentMeetFragment) fragment;
            } else if (position == TAB_MEET_NEW && fragment instanceof NewMeetFragment) {
                newMeetFragment = (NewMeetFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabGroup.getViewCount();
        }
    }
}
