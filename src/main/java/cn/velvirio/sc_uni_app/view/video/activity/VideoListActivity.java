/*
 * Hosts a four-page video screen: a ViewPager of fragments kept in step with a segmented tab bar,
 * a search overlay over the video layer list, and a broadcast receiver for push-camera
 * notifications. initView binds the views, builds the pages, wires search and registers the
 * receiver in that order, then checks the "收到" page for unread items to set its tab dot. The
 * search button shows only on page 0. Opening search hides the toolbar, pager and button and shows
 * a background view, and closing it restores them. The receiver registered in initView is
 * unregistered in onDestroy.
 */
package cn.velvirio.sc_uni_app.view.video.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.broadcast.NotificationReceiver;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoPagerAdapter;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoSearchAdapter;
import cn.velvirio.sc_uni_app.view.video.fragment.CollectVideoFragment;
import cn.velvirio.sc_uni_app.view.video.fragment.PushVideoFragment;
import cn.velvirio.sc_uni_app.view.video.fragment.RecentVideoFragment;
import cn.velvirio.sc_uni_app.view.video.fragment.VideoListFragment;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.VideoLayerInfo;

public class VideoListActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_videolist;
    }

    ViewPager mVpVideo;
    MaterialSearchView mSearchView;
    TextView mTvBack;
    SegmentTabLayout mSltVideoTag;
    FrameLayout mFlSearch;
    Toolbar mTbVideolist;
    TextView background;
    /**
     * Titles are in the same order as fragmentList, and both the pager adapter and the tab bar
     * take this array, so tab i always names page i.
     */
    private String[] mTitles = {" 监控 ", " 最近 ", " 收到 ", " 收藏 "};
    private List<Fragment> fragmentList = new ArrayList<>();
    private VideoPagerAdapter adapter;

    private VideoSearchAdapter searchAdapter;
    /**
     * Each query replaces this list with a new search result rather than changing it in place, and
     * the adapter is handed the new list through updateData.
     */
    private List<VideoLayerInfo> searchResultVideLists = new ArrayList<>();
    private BroadcastReceiver pushBroadcastReceiver;

    @Override
    public void initView() {
        // initBindView must run first because the later steps use the bound views; initFragment
        // must run before the unread check below, which reads fragmentList.
        initBindView();
        initFragment();
        initSearch();
        initBrocast();


        // The unread dot is refreshed at start-up from the "收到" page (index 2).
        // That page loads its data first so the unread check has something to read.
        if (fragmentList.get(2) instanceof PushVideoFragment) {
            PushVideoFragment pushVideoFragment = (PushVideoFragment) fragmentList.get(2);
            pushVideoFragment.getData();
            if (pushVideoFragment.isExistNotRead()) {
                showDot();
            } else {
                hideDot();
            }
        }

    }

    private void initBindView() {
        mVpVideo = (ViewPager) findViewById(R.id.vp_video);
        mSearchView = (MaterialSearchView) findViewById(R.id.search_view);
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mSltVideoTag = (SegmentTabLayout) findViewById(R.id.slt_video_tag);
        mFlSearch = (FrameLayout) findViewById(R.id.fl_search);
        mTbVideolist = (Toolbar) findViewById(R.id.tb_videolist);
        background = (TextView) findViewById(R.id.background);

        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each view hidden or shown here is set back by onSearchViewClosed, so the two handlers
        // must be changed together.
        mFlSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTbVideolist.setVisibility(View.GONE);
                mFlSearch.setVisibility(View.GONE);
                mSearchView.showSearch();
                mVpVideo.setVisibility(View.GONE);
                background.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initFragment() {
        fragmentList.add(new VideoListFragment());
        fragmentList.add(new RecentVideoFragment());
        fragmentList.add(new PushVideoFragment());
        fragmentList.add(new CollectVideoFragment());

        // The adapter is built once from fragmentList and the titles; the tab bar gets its labels
        // separately from the same array.
        if (adapter == null) {
            adapter = new VideoPagerAdapter(getSupportFragmentManager(), fragmentList, Arrays.asList(mTitles));
        }
        mVpVideo.setAdapter(adapter);
        mSltVideoTag.setTabData(mTitles);
        // With four pages, a limit of 3 keeps every other page alive from any position; from page
        // 0, pages 1 to 3 all stay loaded, so switching tabs does not rebuild fragments.
        mVpVideo.setOffscreenPageLimit(3);
        // Swiping the pager moves the tab bar, and the tab listener below moves the pager, so the
        // two stay in sync both ways; both hide the search button except on page 0.
        mVpVideo.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mSltVideoTag.setCurrentTab(position);
                if (position == 0) {
                    mFlSearch.setVisibility(View.VISIBLE);
                } else {
                    mFlSearch.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setCurrentItem fires onPageSelected above as well, so tapping a tab sets the search
        // button visibility twice to the same value.
        mSltVideoTag.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mVpVideo.setCurrentItem(position);
                if (position == 0) {
                    mFlSearch.setVisibility(View.VISIBLE);
                } else {
                    mFlSearch.setVisibility(View.GONE);
                }

            }

            @Override
            public void onTabReselect(int position) {

            }
        });

    }

    private void initBrocast() {
        pushBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_PUSH_CAMERA is registered in the filter below, but the action is
                // still checked before the cast to PushVideoFragment.
                if (intent.getAction().equals(NotificationReceiver.ACTION_PUSH_CAMERA)) {

                    //"收到"页面处理数据
                    PushVideoFragment fragment = (PushVideoFragment) adapter.instantiateItem(mVpVideo, 2);
                    // instantiateItem is paired with finishUpdate as the PagerAdapter protocol
                    // requires, so any work the adapter started for page 2 is completed before the
                    // fragment handles the data.
                    adapter.finishUpdate(mVpVideo);
                    fragment.dealReceiverData();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NotificationReceiver.ACTION_PUSH_CAMERA);
        registerReceiver(pushBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if initBrocast created it, so destroying the activity
        // before initView ran does not unregister a receiver that was never registered.
        if (pushBroadcastReceiver != null) {
            unregisterReceiver(pushBroadcastReceiver);
        }
        super.onDestroy();
    }

    private void initSearch() {

        mSearchView.setHint("搜索");

        searchAdapter = new VideoSearchAdapter(this, R.layout.item_recyc_video_search, searchResultVideLists);
        mSearchView.setAdapter(searchAdapter);
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Bundle bundle = new Bundle();
                // Result items are passed to VideoInfoActivity as a Parcelable, so anything
                // searchVideoDev returns must implement Parcelable or this cast fails.
                bundle.putParcelable(VideoInfoActivity.EXTRA_DATA, (Parcelable) searchAdapter.getItem(i));
                startActivity(VideoInfoActivity.class, bundle);
            }
        });

        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and text change both run the same search, so results follow each
                // keystroke; returning true tells the search view the event is handled.
                searchResultVideLists = VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev(query);
                searchAdapter.updateData(searchResultVideLists);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change runs a full searchVideoDev call on the current text, including
                // an empty string after the text is cleared.
                searchResultVideLists = VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev(newText);
                searchAdapter.updateData(searchResultVideLists);
                return true;
            }
        });
        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {


            }

            @Override
            public void onSearchViewClosed() {
                background.setVisibility(View.GONE);
                mTbVideolist.setVisibility(View.VISIBLE);
                mFlSearch.setVisibility(View.VISIBLE);
                mVpVideo.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search overlay instead of leaving the screen; a second press
        // then finishes the activity.
        if (mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
            background.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    public void showDot() {
        // The unread marker is drawn on the "收到" tab, index 2.
        mSltVideoTag.showDot(2);
    }

    public void hideDot() {
        // Clears the marker that showDot draws on the same tab index 2.
        mSltVideoTag.hideMsg(2);
    }
}
