/*
 * Binds favorite-video records to a RecyclerView list through the library CommonAdapter, showing
 * only each record's name; upDateData swaps in a new list and redraws it.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;
import android.text.TextUtils;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import velvirio.sc_video.model.CollectVideoBean;

/**
 * 收藏视频
 */
public class CollectVideoAdapter extends CommonAdapter<CollectVideoBean> {
    private final String TAG = CollectVideoAdapter.class.getCanonicalName();

    public CollectVideoAdapter(Context context, int layoutId, List<CollectVideoBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, CollectVideoBean bean, int position) {
        // When the bean is null or its name is empty, tv_name is not set, so the row keeps the
        // text that the layout or a reused holder already had.
        if (bean != null && !TextUtils.isEmpty(bean.getName())) {
            holder.setText(R.id.tv_name, bean.getName());
        }
    }

    public void upDateData(List<CollectVideoBean> list) {
        // Clearing and refilling keeps the same backing list object that the base adapter holds,
        // instead of replacing the reference.
        mDatas.clear();
        mDatas.addAll(list);
        notifyDataSetChanged();
    }
}
