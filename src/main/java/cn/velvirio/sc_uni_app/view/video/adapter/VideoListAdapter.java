/*
 * Video search list that mixes two row kinds: items whose parental flag is 1 use the parent
 * delegate's layout, and items with flag 0 use the child delegate's. resetData clears and refills
 * the adapter's list, then redraws everything.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

import velvirio.sc_video.model.VideoLayerInfo;

public class VideoListAdapter extends MultiItemTypeAdapter<VideoLayerInfo>{

    private VideoParentItemDelegate mVideoParentItemDelegate = new VideoParentItemDelegate();
    private VideoChildItemDelegate mVideoChildItemDelegate = new VideoChildItemDelegate();

    public VideoListAdapter(Context context, List<VideoLayerInfo> datas) {
        super(context, datas);
        // The adapter asks each registered delegate's isForViewType to decide which layout an item
        // gets.
        addItemViewDelegate(mVideoParentItemDelegate);
        addItemViewDelegate(mVideoChildItemDelegate);
    }

    /**
     * 刷新数据
     */
    public void resetData(List<VideoLayerInfo> list) {
        mDatas.clear();
        mDatas.addAll(list);
        notifyDataSetChanged();
    }
}
