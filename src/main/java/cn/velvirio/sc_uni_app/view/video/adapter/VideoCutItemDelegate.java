/*
 * Delegate that puts a divider row at exactly one list position, chosen at construction. It
 * matches by position rather than by item content, and because the divider layout needs no data,
 * convert binds nothing.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 分隔线
 */
public class VideoCutItemDelegate implements ItemViewDelegate<VideoLayerInfo> {

    private int cutPostion = -404;

    public VideoCutItemDelegate(int cutPostion) {
        this.cutPostion = cutPostion;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_videolist_cut;
    }

    @Override
    public boolean isForViewType(VideoLayerInfo videoLayerInfo, int position) {
        // Any item at cutPostion gets the divider, whatever its content.
        return position == cutPostion;
    }

    @Override
    public void convert(ViewHolder holder, VideoLayerInfo videoLayerInfo, int position) {

    }
}
