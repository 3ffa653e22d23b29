/*
 * Delegate for child rows in the video search list: MultiItemTypeAdapter picks it for items whose
 * parental flag is exactly 0. It binds the item name into tv_name of the item_recyc_video_search
 * layout, while the parent delegate takes flag 1.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 视频搜索List子Item
 */
public class VideoChildItemDelegate implements ItemViewDelegate<VideoLayerInfo> {
    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_recyc_video_search;
    }

    @Override
    public boolean isForViewType(VideoLayerInfo videoLayerInfo, int position) {
        return videoLayerInfo.getParental() == 0;
    }

    @Override
    public void convert(ViewHolder holder, VideoLayerInfo videoLayerInfo, int position) {
        holder.setText(R.id.tv_name, videoLayerInfo.getName());
    }
}
