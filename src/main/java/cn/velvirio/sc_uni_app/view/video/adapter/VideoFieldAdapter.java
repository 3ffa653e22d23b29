/*
 * Simple RecyclerView adapter that shows each string of the given list in a single tv_name text
 * view, one row per string.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class VideoFieldAdapter extends CommonAdapter<String> {

    public VideoFieldAdapter(Context context, int layoutId, List<String> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, String s, final int position) {
        holder.setText(R.id.tv_name, s);
    }
}
