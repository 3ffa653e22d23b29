/*
 * Delegate for parent rows in the video search list: it claims items whose parental flag is
 * exactly 1. It shows their name in tv_content of the item_recyc_video layout, unlike the child
 * row, which uses tv_name.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 视频搜索List主Item
 */
public class VideoParentItemDelegate implements ItemViewDelegate<VideoLayerInfo> {
    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_recyc_video;
    }

    @Override
    public boolean isForViewType(VideoLayerInfo videoLayerInfo, int position) {
        return videoLayerInfo.getParental() == 1;
    }

    @Override
    public void convert(ViewHolder holder, VideoLayerInfo videoLayerInfo, int position) {
        holder.setText(R.id.tv_content, videoLayerInfo.getName());
    }
}
