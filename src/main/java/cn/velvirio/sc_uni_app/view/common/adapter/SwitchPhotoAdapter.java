/*
 * A RecyclerView adapter that binds each ShowBean to a thumbnail row. Glide loads the image at the
 * bean's path, a choice mark shows isSelected, and a video indicator appears only when getResType
 * is 1.
 */
package cn.velvirio.sc_uni_app.view.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DensityUtil;
import cn.velvirio.sc_uni_app.vo.ShowBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class SwitchPhotoAdapter extends CommonAdapter<ShowBean> {
    public SwitchPhotoAdapter(Context context, int layoutID, List<ShowBean> datas) {
        super(context, layoutID, datas);
    }

    @Override
    protected void convert(ViewHolder holder, ShowBean showBean, int position) {
        ImageView image_center = holder.getView(R.id.img_center);
        int width = DensityUtil.getScreenWidth(image_center.getContext());
        ViewGroup.LayoutParams params = image_center.getLayoutParams();
        // The row height is a quarter of the screen width. For example, a 1080 px wide screen
        // gives 270 px.
        params.height = width / 4;
        //加载图片
        if (showBean.getResType() == 0) {
            // Type 0 uses Glide's default caching, and every other type sets
            // DiskCacheStrategy.AUTOMATIC explicitly.
            Glide.with(image_center.getContext()).load(showBean.getPath())
                    .into(image_center);
        } else {
            Glide.with(image_center.getContext()).load(showBean.getPath())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(image_center);
        }
        ImageView image_choice = holder.getView(R.id.img_choice);
        image_choice.setSelected(showBean.isSelected());
        LinearLayout ll_video = holder.getView(R.id.ll_video);
        // Only type 1 shows the video layout. Every other type hides it, which also resets a
        // recycled row that last showed a video.
        if (showBean.getResType() == 1) {
            ll_video.setVisibility(View.VISIBLE);
        } else {
            ll_video.setVisibility(View.GONE);
        }
    }
}
