/*
 * Left-side video list on the playback screen. Each row shows a name, and the item's selected flag
 * drives the selected state of the name, the state icon and the row container, so their
 * state-based drawables change together.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 视频播放界面左侧列表适配器
 */
public class VideoPlayInnerAdapter extends CommonAdapter<VideoLayerInfo> {

    public VideoPlayInnerAdapter(Context context, int layoutId, List<VideoLayerInfo> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, VideoLayerInfo info, int position) {
        holder.setText(R.id.tv_name, info.getName());
        // Both branches set all three views explicitly because holders are reused, and a row left
        // selected from an earlier item would otherwise stay highlighted.
        if (info.isSelected()) {
            holder.getView(R.id.tv_name).setSelected(true);
            holder.getView(R.id.img_state).setSelected(true);
            holder.getView(R.id.ll_video_item).setSelected(true);
        } else {
            holder.getView(R.id.tv_name).setSelected(false);
            holder.getView(R.id.img_state).setSelected(false);
            holder.getView(R.id.ll_video_item).setSelected(false);
        }
    }
}
