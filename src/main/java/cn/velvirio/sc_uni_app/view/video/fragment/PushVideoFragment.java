/*
 * Lists received push video records from the push-record manager and keeps a red dot on the
 * hosting VideoListActivity in step with whether any record is unread. dealReceiverData reloads
 * the list and recomputes the dot each time the fragment becomes visible, and it is public so
 * other code can trigger the same refresh. A tap marks the record read, saves it, redraws its row
 * and opens the monitoring stream through BaseActivity.checkUseSimNetMonitoring. Opens are limited
 * by a timestamp shared with VideoPlayActivity.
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
import cn.velvirio.sc_uni_app.view.video.activity.VideoListActivity;
import cn.velvirio.sc_uni_app.view.video.activity.VideoPlayActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.PushVideoAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.PushVideoRecord;

/**
 * 收到的推送视频列表
 */

public class PushVideoFragment extends BaseFragment {
    RecyclerView mRecycRecenvideo;
    TextView mTvNone;
    private PushVideoAdapter adapter;

    // 具体详细视频信息列表
    private List<PushVideoRecord> mDatas = new ArrayList<>();


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recentvideo;
    }

    @Override
    protected void initView() {
        mRecycRecenvideo = (RecyclerView) rootView.findViewById(R.id.recyc_recenvideo);
        mTvNone = (TextView) rootView.findViewById(R.id.tv_none);
        mTvNone.setText("暂时没有收到视频信息");

        // The adapter starts with the initial mDatas reference; later loads replace mDatas and
        // reach the adapter through upDateData.
        adapter = new PushVideoAdapter(getActivity(), R.layout.item_recyc_videorecent, mDatas);
        mRecycRecenvideo.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycRecenvideo.setItemAnimator(new DefaultItemAnimator());
        mRecycRecenvideo.setAdapter(adapter);



        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Without a known video service address nothing is marked or opened, and only a
                // toast is shown.
                if (DataModel.isVideoUrlAvailable()) {


                    // The read flag is set on the adapter's object, saved through updateInTx as a
                    // one-element array, and only that row is redrawn.
                    adapter.getDatas().get(position).setReaded(true);
                    // 修改阅后状态
                    VideoDataManager.getInstance().getPushVideoRecordManager().updateInTx(new PushVideoRecord[]{adapter.getDatas().get(position)});

                    adapter.notifyItemChanged(position);
                    // Allows at most one open per 1500 ms. For example, with a last stamp of 10000
                    // ms, a tap at 11000 gives 1000, which is not above 1500, so the user gets a
                    // toast and the stamp is kept; a tap at 11600 gives 1600, which opens the
                    // stream and stores the new time.
                    if (System.currentTimeMillis() - VideoPlayActivity.lastFinishTime > 1500L) {
                        VideoPlayActivity.lastFinishTime = System.currentTimeMillis();
                        ((BaseActivity) getActivity()).checkUseSimNetMonitoring(adapter.getDatas().get(position), null);
                    } else {
                        ToastUtil.showToast(mContext, "查看监控过于频繁！");
                    }

                    // The dot is recomputed after the read flag changed; the casts require the
                    // host to be a VideoListActivity.
                    if (isExistNotRead()) {
                        ((VideoListActivity) getActivity()).showDot();
                    } else {
                        ((VideoListActivity) getActivity()).hideDot();
                    }
                } else {
                    ToastUtil.showToast(getContext(), "未获取到视频数据服务ip");
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // Sets the dot once at view creation from whatever mDatas holds then.
        if (isExistNotRead()) {
            ((VideoListActivity) getActivity()).showDot();
        } else {
            ((VideoListActivity) getActivity()).hideDot();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            dealReceiverData();
        }

    }

    /**
     * No reload here; this list refreshes only through setUserVisibleHint or an outside call to
     * dealReceiverData.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Replaces the mDatas reference; a null manager gives an empty list. The label is touched only
     * once initView has found it.
     */
    public void getData() {
        if (VideoDataManager.getInstance().getPushVideoRecordManager() != null) {
            mDatas = VideoDataManager.getInstance().getPushVideoRecordManager().getAllPushVideoData();
        } else {
            mDatas = new ArrayList<>(0);
        }
        if (mTvNone != null) {
            if (mDatas.size() == 0) {
                mTvNone.setVisibility(View.VISIBLE);
            } else {
                mTvNone.setVisibility(View.GONE);
            }
        }
    }

    public void dealReceiverData() {
        getData();
        if (mRecycRecenvideo != null) {
            if (mRecycRecenvideo.getAdapter() == null) {
                mRecycRecenvideo.setAdapter(adapter);
            } else {
                adapter.upDateData(mDatas);
            }
        }
        // The dot lives on the activity, so a detached fragment, whose getActivity is null, stops
        // after refreshing the list.
        if (getActivity() == null) {
            return;
        }
        if (isExistNotRead()) {
            ((VideoListActivity) getActivity()).showDot();
        } else {
            ((VideoListActivity) getActivity()).hideDot();
        }
    }


    /**
     * 是否存在未读消息
     */
    public boolean isExistNotRead() {
        // Returns true at the first unread record; an empty list returns false, which hides the
        // dot.
        for (PushVideoRecord bean : mDatas) {
            if (!bean.isReaded()) {
                return true;
            }
        }
        return false;
    }
}
