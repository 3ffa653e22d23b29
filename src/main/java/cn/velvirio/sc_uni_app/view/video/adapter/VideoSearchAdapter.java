/*
 * ListView adapter for video search results that shows each item's name, with updateData pointing
 * the adapter at a new list.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 视频搜索Adapter
 */
public class VideoSearchAdapter extends CommonAdapter<VideoLayerInfo> {
    public VideoSearchAdapter(Context context, int layoutId, List<VideoLayerInfo> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, VideoLayerInfo info, int position) {
        holder.setText(R.id.tv_name, info.getName());
    }

    public void updateData(List<VideoLayerInfo> mDatas) {
        // The given list replaces the reference instead of being copied, so the adapter then reads
        // the caller's list directly, and later changes to it show on the next redraw.
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }
}
