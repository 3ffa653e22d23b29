/*
 * Shows recently played video records from the video-record manager of VideoDataManager, with an
 * empty-state label, and opens a record's stream on tap. Data is loaded in initView if the
 * fragment is already visible, in setUserVisibleHint once the view exists, and on each resume
 * after the first pause. Each load replaces mDatas, and the new list is handed to the adapter.
 * Taps are rate-limited through VideoPlayActivity.lastFinishTime, the same static stamp the push
 * list uses.
 */
package cn.velvirio.sc_uni_app.view.video.fragment;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.video.activity.VideoPlayActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.RecentVideoAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.VideoRecordBean;

/**
 * 最近播放的视频列表
 */

public class RecentVideoFragment extends BaseFragment {
    RecyclerView mRecentVideoView;
    TextView mTvNone;


    private RecentVideoAdapter adapter;
    // 具体详细视频信息列表
    private List<VideoRecordBean> mDatas = new ArrayList<>();
    // 暂停过一次后，恢复时重新加载数据
    private boolean isGetData = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recentvideo;
    }

    @Override
    protected void initView() {
        mRecentVideoView = (RecyclerView) rootView.findViewById(R.id.recyc_recenvideo);
        mTvNone = (TextView) rootView.findViewById(R.id.tv_none);
        // The empty-state text comes from a string resource.
        mTvNone.setText(getResources().getString(R.string.video_recent_empty));
        // The adapter starts with the initial list, which is empty here because no load can run
        // before mRecentVideoView exists.
        adapter = new RecentVideoAdapter(getActivity(), R.layout.item_recyc_videorecent, mDatas);
        mRecentVideoView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecentVideoView.setItemAnimator(new DefaultItemAnimator());
        mRecentVideoView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                //去查看监控
                if (DataModel.isVideoUrlAvailable()) {
                    // At most one open per 1500 ms. For example, a tap 800 ms after the last stamp
                    // shows a toast and leaves the stamp unchanged.
                    if (System.currentTimeMillis() - VideoPlayActivity.lastFinishTime > 1500L) {
                        VideoPlayActivity.lastFinishTime = System.currentTimeMillis();
                        ((BaseActivity) mContext).checkUseSimNetMonitoring(adapter.getDatas().get(position).getMVideoLayerInfo(), null);
                    } else {
                        ToastUtil.showToast(mContext, "查看监控过于频繁！");
                    }
                } else {
                    ToastUtil.showToast(getContext(), "未获取到视频数据服务ip");
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                //不处理长按
                return false;
            }
        });
        // A visibility hint that arrived before the view existed skipped loading, so an already
        // visible fragment loads here instead.
        if (getUserVisibleHint()) {
            getData();
            adapter.upDateData(mDatas);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mRecentVideoView != null) {
            // Unlike the other fragments, getData here has no null guard on mTvNone or the view,
            // so this is skipped until initView has run.
            getData();
            if (mRecentVideoView.getAdapter() == null) {
                mRecentVideoView.setAdapter(adapter);
            } else {
                adapter.upDateData(mDatas);
            }

        }

    }


    @Override
    public void onResume() {
        super.onResume();
        dealData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is never reset, so every resume after the first pause reloads.
        isGetData = true;
    }

    /**
     * Before any pause, resume does nothing.
     */
    private void dealData() {
        if (isGetData) {
            getData();
            if (mRecentVideoView.getAdapter() == null) {
                mRecentVideoView.setAdapter(adapter);
            } else {
                adapter.upDateData(mDatas);
            }

        }
    }

    /**
     * Writes mTvNone without a check, so callers must run after initView. A null manager gives an
     * empty list and shows the label.
     */
    private void getData() {
        if (VideoDataManager.getInstance().getVideoRecordManager() != null) {
            mDatas = VideoDataManager.getInstance().getVideoRecordManager().getVideoRecords();
        } else {
            mDatas = new ArrayList<>(0);

        }
        if (mDatas.size() == 0) {
            mTvNone.setVisibility(View.VISIBLE);
        } else {
            mTvNone.setVisibility(View.GONE);
        }
    }


}
