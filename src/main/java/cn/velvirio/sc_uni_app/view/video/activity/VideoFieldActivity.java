/*
 * Browses a tree of video layers one level at a time, starting from the root layer passed in the
 * intent. Three structures stay in step and are indexed by depth: mVideoLayerInfos, mFragmentList
 * and the breadcrumb TextViews in mLlParent. mTvTop acts as breadcrumb 0. Clicking a parent node
 * pushes a new VideoNodeFragment and a new breadcrumb. Clicking a breadcrumb pops every level
 * above it. Clicking a leaf node, or a search result, opens VideoInfoActivity. A search overlay
 * hides the browser views while it is open and restores them when it closes.
 */
package cn.velvirio.sc_uni_app.view.video.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoSearchAdapter;
import cn.velvirio.sc_uni_app.view.video.fragment.VideoNodeFragment;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.VideoLayerInfo;

public class VideoFieldActivity extends BaseActivity implements VideoNodeFragment.OnNodeClickListener {

    private final static String TAG = VideoFieldActivity.class.getCanonicalName();

    public static final String EXTRA_DATA = "EXTRA_DATA." + TAG;

    /**
     * Layer shown at each depth, index 0 being the root from the intent.
     */
    private List<VideoLayerInfo> mVideoLayerInfos = new ArrayList<>();
    /**
     * Fragment for each depth, kept in step with mVideoLayerInfos so the same index addresses
     * both.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    TextView mTvBack;
    TextView mTvTitle;
    Toolbar mTbVideolist;
    MaterialSearchView mSearchView;
    FrameLayout mFlSearch;
    TextView mTvTop;
    LinearLayout mLlParent;
    HorizontalScrollView mHscrollview;
    FrameLayout mPager;
    private VideoSearchAdapter searchAdapter;
    /**
     * Holds the latest search result, replaced on every query rather than appended to.
     */
    private List<VideoLayerInfo> searchResultVideLists = new ArrayList<>();


    @Override
    public int getLayoutId() {
        return R.layout.activity_videofield;
    }

    @Override
    public void initView() {
        // Views must be bound before the search setup and the intent handling use them.
        initBindView();
        initSearch();
        dealIntentData(getIntent());

    }
    private void initBindView(){
        mTvBack = (TextView) findViewById(R.id.tv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTbVideolist = (Toolbar) findViewById(R.id.tb_videolist);
        mSearchView = (MaterialSearchView) findViewById(R.id.search_view);
        mFlSearch = (FrameLayout) findViewById(R.id.fl_search);
        mTvTop = (TextView) findViewById(R.id.tv_top);
        mLlParent = (LinearLayout) findViewById(R.id.ll_parent);
        mHscrollview = (HorizontalScrollView) findViewById(R.id.hscrollview);
        mPager = (FrameLayout) findViewById(R.id.pager);

        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opening search hides the toolbar, the search entry, the fragment container and the
        // breadcrumb bar; onSearchViewClosed makes the same four visible again.
        mFlSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //搜索视频
                mTbVideolist.setVisibility(View.GONE);
                mFlSearch.setVisibility(View.GONE);
                mSearchView.showSearch();
                mPager.setVisibility(View.GONE);
                mHscrollview.setVisibility(View.GONE);
            }
        });
    }
    private void initSearch(){
        mSearchView.setHint("搜索");
        searchAdapter = new VideoSearchAdapter(this,
                R.layout.item_recyc_video_search,
                searchResultVideLists);//视频搜索的结果
        mSearchView.setAdapter(searchAdapter);
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle data = new Bundle();
                // The adapter's items come from searchVideoDev, so they are cast to Parcelable and
                // handed on as VideoLayerInfo.
                data.putParcelable(VideoInfoActivity.EXTRA_DATA, (Parcelable) searchAdapter.getItem(position));
                startActivity(VideoInfoActivity.class, data);
            }
        });

        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResultVideLists = VideoDataManager.getInstance().getVideoLayerInfoManager().searchVideoDev(query);
                searchAdapter.updateData(searchResultVideLists);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a query on every text change, so results follow each keystroke and not only
                // submission.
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
                mTbVideolist.setVisibility(View.VISIBLE);
                mFlSearch.setVisibility(View.VISIBLE);
                mPager.setVisibility(View.VISIBLE);
                mHscrollview.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * 处理传递过来的数据
     *
     * @param intent 启动此Activity携带的数据
     */
    private void dealIntentData(Intent intent) {
        // A missing intent or extra leaves the screen with no fragment and empty lists.
        if (intent == null) {
            return;
        }
        VideoLayerInfo videoLayerInfo = intent.getParcelableExtra(EXTRA_DATA);
        if (videoLayerInfo == null) {
            return;
        }
        mTvTitle.setText(videoLayerInfo.getName());
        // Seeds depth 0 in both parallel lists; the later depth-based index math assumes this root
        // entry exists.
        mVideoLayerInfos.add(videoLayerInfo);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        VideoNodeFragment fragment = new VideoNodeFragment();
        fragment.setParentId(videoLayerInfo.getId());
        fragment.setOnNodeClickListener(this);
        mFragmentList.add(fragment);
        transaction.add(R.id.pager, fragment);
        // Nothing is hidden here because the root is the only fragment.
        transaction.show(fragment);
        transaction.commit();

        mTvTop.setText(videoLayerInfo.getName());
        // mTvTop carries no tag; the listener recognises it by identity and treats it as position
        // 0.
        mTvTop.setOnClickListener(textViewListener);
    }

    @Override
    public void onParentVideoClick(VideoLayerInfo videoLayerInfo) {
        if (videoLayerInfo == null) {
            return;
        }
        mTvTitle.setText(videoLayerInfo.getName());
        mVideoLayerInfos.add(videoLayerInfo);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        VideoNodeFragment fragment = new VideoNodeFragment();
        fragment.setParentId(videoLayerInfo.getId());
        fragment.setOnNodeClickListener(this);
        mFragmentList.add(fragment);
        transaction.add(R.id.pager, fragment);
        // Hides every fragment except the new last one, so only the newest level is visible in the
        // container.
        for (int i = 0; i < mFragmentList.size() - 1; i++) {
            transaction.hide(mFragmentList.get(i));
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.show(fragment);
        transaction.commit();



        // Recolours the breadcrumb that was last before this push so it looks different from the
        // one about to be appended.
        View vv = mLlParent.getChildAt(mLlParent.getChildCount() - 1);
        ((TextView) vv).setTextColor(getResources().getColor(R.color.advance_setting_button_text));
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_contact_node, mLlParent, false);
        mLlParent.addView(textView);
        textView.setOnClickListener(textViewListener);
        // The tag is the new fragment's index, for example 2 after root and one earlier push,
        // which textViewListener uses as the position to return to.
        textView.setTag(mFragmentList.size() - 1);
        textView.setText(videoLayerInfo.getName());
    }

    @Override
    public void onChildVideoClick(VideoLayerInfo videoLayerInfo) {
        //跳转到视频详情页
        if (videoLayerInfo == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(VideoInfoActivity.EXTRA_DATA, videoLayerInfo);
        startActivity(VideoInfoActivity.class,bundle);

    }

    /**
     * Pops back to the clicked depth. The removal counts assume that breadcrumb child index equals
     * depth, with mTvTop as child 0.
     */
    private View.OnClickListener textViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int positoion;
            if (v == mTvTop) {
                positoion = 0;
            } else {
                positoion = (Integer) v.getTag();
            }
            mTvTitle.setText(mVideoLayerInfos.get(positoion).getName());
            // With depth 3 (root, A, B) and a click on A (position 1), removeViews(2, 1) drops
            // only B's crumb.
            mLlParent.removeViews(positoion + 1, mLlParent.getChildCount() - 1 - positoion);//底部UI

            // Position 0 is mTvTop, which is never recoloured here.
            if (positoion != 0) {
                ((TextView) mLlParent.getChildAt(positoion)).setTextColor(getResources().getColor(R.color.meeting_popup_item_stroke));
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            List<Fragment> tempList = new ArrayList<>();
            // Iterates from the top down to position+1; with three fragments and position 1, only
            // index 2 is removed.
            for (int i = mFragmentList.size() - 1; i > positoion; i--) {
                transaction.remove(mFragmentList.get(i));
                tempList.add(mFragmentList.get(i));
            }
            // The removed fragments are collected first and dropped afterwards so the list is not
            // changed while it is being indexed.
            mFragmentList.removeAll(tempList);
            mVideoLayerInfos.subList(positoion + 1, mVideoLayerInfos.size()).clear();

            // Shows the fragment at the chosen depth, which was hidden when the deeper level was
            // pushed.
            transaction.show(mFragmentList.get(positoion));
            transaction.commit();
        }
    };
}
