/*
 * Fetches the top level of video layers from a VideoServiceImpl, built from DataModel's video
 * address and token, and lists them. initView starts the request, and the service answers through
 * this fragment's OnRemoteDataListsListener methods. Empty and failed results are shown as toasts.
 * On success the list is set up, and each tap opens VideoFieldActivity with the tapped
 * VideoLayerInfo.
 */
package cn.velvirio.sc_uni_app.view.video.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.video.activity.VideoFieldActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoListAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.service.impl.VideoServiceImpl;

/**
 * 视频列表
 */

public class VideoListFragment extends BaseFragment implements OnRemoteDataListsListener<VideoLayerInfo> {

    private static final String TAG = VideoListFragment.class.getCanonicalName();

    /**
     * For example, this yields "EXTRA_DATA." followed by this class's canonical name,
     * "cn.velvirio.sc_uni_app.view.video.fragment.VideoListFragment".
     */
    public static final String EXTRA_DATA = "EXTRA_DATA." + TAG;

    /**
     * Created on the first call to getTopVideoData and reused by later calls.
     */
    private VideoServiceImpl mVideoService;
    RecyclerView mIrcVideo;
    private VideoListAdapter adapter;
    private List<VideoLayerInfo> mDatas;
    private int cutPostion = -1;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_videolist;
    }

    @Override
    protected void initView() {
        mIrcVideo = (RecyclerView) rootView.findViewById(R.id.irc_video);
        getTopVideoData();
    }

    private void getTopVideoData() {
        // If the address is unavailable, only a toast is shown and mVideoService stays null, so
        // the check below sends no request. If construction throws, the method returns at once.
        if (mVideoService == null) {
            if (DataModel.isVideoUrlAvailable()) {
                try {
                    mVideoService = new VideoServiceImpl(getContext(), DataModel.getVideoUrl(SipManager.getInstance()), DataModel.getInstance().token);
                } catch (Exception e) {
                    ToastUtil.showToast(getContext(), "未获取到视频数据服务ip");
                    return;
                }
            } else {
                ToastUtil.showToast(getContext(), "未获取到视频数据服务ip");
            }
        }
        if (mVideoService != null) {
            // This fragment is the callback, so the result arrives in onNullData, onError or
            // onSuccess.
            mVideoService.getTopVideoData(this);
        }
    }

    @Override
    public void onNullData() {

        ToastUtil.showToast(getContext(), "暂无数据");
    }

    @Override
    public void onError(int i, String s) {
        // Shows the message text from the error callback; the code is ignored.
        ToastUtil.showToast(getContext(), s);
    }

    @Override
    public void onSuccess(final List<VideoLayerInfo> mDatas) {
        // The layout manager and a new adapter are set up on every success, not in initView.
        mIrcVideo.setLayoutManager(new LinearLayoutManager(getContext()));
        mIrcVideo.setItemAnimator(new DefaultItemAnimator());
        adapter = new VideoListAdapter(getContext(), mDatas);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, final int position) {
                //跳转
                Bundle bundle = new Bundle();
                bundle.putParcelable(VideoFieldActivity.EXTRA_DATA, mDatas.get(position));
                startActivity(VideoFieldActivity.class, bundle);


            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mIrcVideo.setAdapter(adapter);
    }


}
