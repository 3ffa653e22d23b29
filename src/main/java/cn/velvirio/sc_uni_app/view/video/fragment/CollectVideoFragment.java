/*
 * Shows the user's saved video collection, read from the collect-video manager of
 * VideoDataManager, with an empty-state label when there are no entries. The list is reloaded each
 * time the fragment becomes visible, and on every resume after its first pause. Each reload
 * replaces mDatas with a new list and passes that list to the adapter. A tap opens
 * VideoInfoActivity with the entry's VideoLayerInfo. A long press asks for confirmation, deletes
 * the entry by id and reloads.
 */
package cn.velvirio.sc_uni_app.view.video.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.video.activity.VideoInfoActivity;
import cn.velvirio.sc_uni_app.view.video.adapter.CollectVideoAdapter;
import cn.velvirio.sc_uni_app.widget.BaseDialog;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import velvirio.sc_video.VideoDataManager;
import velvirio.sc_video.model.CollectVideoBean;
import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 视频收藏
 */

public class CollectVideoFragment extends BaseFragment {

    /**
     * Both views are found in initView and stay null until then, which is why setUserVisibleHint
     * and getData check them for null.
     */
    RecyclerView mCollectView;
    TextView mTvNone;

    /**
     * Built once in initView over the list mDatas holds at that moment; later data reaches it only
     * through upDateData.
     */
    private CollectVideoAdapter adapter;
    // 具体详细视频信息列表
    private List<CollectVideoBean> mDatas = new ArrayList<>();
    // 暂停过一次后，恢复时重新加载数据
    private boolean isGetData = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recentvideo;
    }

    @Override
    protected void initView() {
        mCollectView = (RecyclerView) rootView.findViewById(R.id.recyc_recenvideo);
        mTvNone = (TextView) rootView.findViewById(R.id.tv_none);

        mTvNone.setText("暂时没有播放记录");

        // The adapter receives the current mDatas reference, so it holds data only if
        // setUserVisibleHint already loaded some before the view was created.
        adapter = new CollectVideoAdapter(getActivity(), R.layout.item_recyc_video_search, mDatas);
        mCollectView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCollectView.setItemAnimator(new DefaultItemAnimator());
        mCollectView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                //跳转
                VideoLayerInfo mVideoLayerInfo = adapter.getDatas().get(position).getMVideoLayerInfo();
                // An entry with no layer info cannot be opened, so the user gets a toast and no
                // activity is started.
                if (mVideoLayerInfo == null) {
                    Toast.makeText(getContext(), "监控信息不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                // The layer info travels as a Parcelable under VideoInfoActivity's own key.
                bundle.putParcelable(VideoInfoActivity.EXTRA_DATA, mVideoLayerInfo);
                startActivity(VideoInfoActivity.class, bundle);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, final int position) {
                new BaseDialog(mContext).builder()
                        .setMessage(R.string.audio_collection_delete)
                        .setPositiveButton(
                                "确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The entry comes from mDatas, the list most recently
                                        // loaded by getData, and only its id is used for the
                                        // delete.
                                        CollectVideoBean bean = mDatas.get(position);
                                        VideoDataManager.getInstance().getCollectVideoManager().deleteById(bean.getId());
                                        // Reloading after the delete drops the removed entry and
                                        // updates the empty label; upDateData then hands the new
                                        // list to the adapter, because getData replaced the
                                        // reference.
                                        getData();
                                        adapter.upDateData(mDatas);
                                    }
                                }).show();

                // Returning true consumes the long press so the click does not also fire.
                return true;
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getData runs before the view check, so mDatas is refreshed even when the hint arrives
        // before initView; in that case getData skips the label by itself.
        if (isVisibleToUser) {
            getData();
            if (mCollectView == null) {
                return;
            }
            // Reattach the adapter if the list lost it; otherwise just push the freshly loaded
            // data.
            if (mCollectView.getAdapter() == null) {
                mCollectView.setAdapter(adapter);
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
        // Marks that a reload is due. The flag is never cleared, so every resume after the first
        // pause reloads.
        isGetData = true;
    }

    /**
     * Before any pause the flag is false and resume does nothing. mCollectView is dereferenced
     * without a null check here.
     */
    private void dealData() {
        if (isGetData) {
            getData();
            if (mCollectView.getAdapter() == null) {
                mCollectView.setAdapter(adapter);
            } else {
                adapter.upDateData(mDatas);
            }

        }
    }

    /**
     * Assigns a new list instead of filling the old one, so callers must pass mDatas to the
     * adapter afterwards. A null manager yields an empty list, which shows the label.
     */
    private void getData() {
        if (VideoDataManager.getInstance().getCollectVideoManager() != null) {
            mDatas = VideoDataManager.getInstance().getCollectVideoManager().getCollectVideoInfo();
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


}
