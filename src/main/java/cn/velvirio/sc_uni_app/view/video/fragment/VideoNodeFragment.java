/*
 * Shows the child video layers of one parent node, fetched from a VideoServiceImpl, and reports
 * taps to the host through OnNodeClickListener. initView fetches right away for parentId, which is
 * 0 unless setParentId ran first. Taps call the listener, so setOnNodeClickListener must run
 * before any item is tapped. An empty result swaps the list for the empty label. The first success
 * creates the adapter, and later successes reset its data.
 */
package cn.velvirio.sc_uni_app.view.video.fragment;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoListAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

import velvirio.sc_network.OnRemoteDataListsListener;
import velvirio.sc_video.model.VideoLayerInfo;
import velvirio.sc_video.service.impl.VideoServiceImpl;

/**
 * 监控节点列表页
 */

public class VideoNodeFragment extends BaseFragment {

    private static final String TAG = VideoNodeFragment.class.getCanonicalName();
    /**
     * Built as "EXTRA_DATA." followed by this class's canonical name.
     */
    public static final String EXTRA_DATA = "EXTRA_DATA." + TAG;

    RecyclerView mRlvVideoNode;
    TextView mTvEmpty;

    /**
     * Read only when getData runs from initView, so it must be set before the view is created.
     */
    private long parentId;
    private VideoListAdapter mVideoListAdapter;
    private VideoServiceImpl mVideoService;
    private OnNodeClickListener onNodeClickListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_video_node;
    }

    @Override
    protected void initView() {
        mTvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
        mRlvVideoNode = (RecyclerView) rootView.findViewById(R.id.rlv_video_node);
        // A new service is built on each initView from the current video address and token.
        mVideoService = new VideoServiceImpl(getContext(), DataModel.getVideoUrl(SipManager.getInstance()), DataModel.getInstance().token);

        mRlvVideoNode.setItemAnimator(new DefaultItemAnimator());
        mRlvVideoNode.setLayoutManager(new LinearLayoutManager(getContext()));

        getData();
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    private void getData() {
        mVideoService.getChildVideoData(parentId, new OnRemoteDataListsListener<VideoLayerInfo>() {
            @Override
            public void onNullData() {
                // The list is swapped for the label only while the list is visible, so repeated
                // empty results leave the same state.
                if (mRlvVideoNode.getVisibility() == View.VISIBLE) {
                    mRlvVideoNode.setVisibility(View.GONE);
                    mTvEmpty.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(int i, String s) {
                ToastUtil.showToast(getContext(), s);
            }

            @Override
            public void onSuccess(final List<VideoLayerInfo> mDatas) {
                // The first success creates the adapter and its click listener; later successes
                // replace its items through resetData.
                if (mVideoListAdapter == null) {
                    mVideoListAdapter = new VideoListAdapter(getContext(), mDatas);
                    mVideoListAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                            final VideoLayerInfo info = mDatas.get(position);
                            // A getParental value of 0 goes to onChildVideoClick; any other value
                            // goes to onParentVideoClick.
                            if (info.getParental() == 0) {
                                //子节点
                                onNodeClickListener.onChildVideoClick(info);
                            } else {
                                //父节点
                                onNodeClickListener.onParentVideoClick(info);
                            }
                        }

                        @Override
                        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                            return false;
                        }
                    });
                } else {
                    mVideoListAdapter.resetData(mDatas);
                }
                // The adapter is attached only once; after that, resetData alone updates the list.
                if (mRlvVideoNode.getAdapter() == null) {
                    mRlvVideoNode.setAdapter(mVideoListAdapter);
                }
            }
        });
    }

    public void setOnNodeClickListener(OnNodeClickListener onNodeClickListener) {
        this.onNodeClickListener = onNodeClickListener;
    }

    /**
     * The host implements this to receive the tapped layer, split by its getParental value.
     */
    public interface OnNodeClickListener {
        void onChildVideoClick(VideoLayerInfo layerInfo);

        void onParentVideoClick(VideoLayerInfo layerInfo);
    }
}
