/*
 * Shows recently watched videos. Each record's VideoLayerInfo supplies the name and a location
 * line, and the record's own start time is formatted into tv_time. The info icon opens
 * VideoInfoActivity with that VideoLayerInfo. upDateData clears and refills the base adapter's
 * list, then redraws it.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.video.activity.VideoInfoActivity;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_video.model.VideoRecordBean;

/**
 * 最近观看的视频的Adapter
 */
public class RecentVideoAdapter extends CommonAdapter<VideoRecordBean> {
    private final String TAG = RecentVideoAdapter.class.getCanonicalName();

    public RecentVideoAdapter(Context context, int layoutId, List<VideoRecordBean> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, VideoRecordBean videoRecordBean, final int position) {
        // A record without a VideoLayerInfo throws here, is caught below and logged, and the row
        // is cleared.
        try {
            holder.setText(R.id.tv_name, videoRecordBean.getMVideoLayerInfo().getName());
            // The location line is hidden only when province, city and district are all empty;
            // otherwise they are joined with no separator, so "Zhejiang", "Hangzhou", "" gives
            // "ZhejiangHangzhou".
            if (TextUtils.isEmpty(videoRecordBean.getMVideoLayerInfo().getProvince()) &&
                    TextUtils.isEmpty(videoRecordBean.getMVideoLayerInfo().getCity()) &&
                    TextUtils.isEmpty(videoRecordBean.getMVideoLayerInfo().getDistrict())) {
                holder.setVisible(R.id.tv_des, false);

            } else {
                holder.setText(R.id.tv_des, videoRecordBean.getMVideoLayerInfo().getProvince() +
                        videoRecordBean.getMVideoLayerInfo().getCity() +
                        videoRecordBean.getMVideoLayerInfo().getDistrict());

                // Visibility is set back to true explicitly because a reused holder may have been
                // hidden by an earlier bind.
                holder.setVisible(R.id.tv_des, true);
            }

            holder.setText(R.id.tv_time, DateUtils.convertTimeString(videoRecordBean.getStartTime()));
            holder.setOnClickListener(R.id.img_info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, VideoInfoActivity.class);
                    // The record is looked up by the bound position when the click happens, not
                    // captured at bind time, so it reads whatever mDatas holds at that index at
                    // that moment.
                    intent.putExtra(VideoInfoActivity.EXTRA_DATA, mDatas.get(position).getMVideoLayerInfo());
                    mContext.startActivity(intent);
                }
            });
        } catch (NullPointerException e) {

            SCLog.e(TAG, e.getMessage());
            SCLog.e(TAG,"not exist VideoLayerInfo");
            // Every view the try block may have set is reset and the click listener is removed, so
            // a recycled row cannot show or open an earlier record.
            holder.setText(R.id.tv_name, "");
            holder.setText(R.id.tv_time, "");
            holder.setVisible(R.id.tv_des, false);
            holder.setOnClickListener(R.id.img_info, null);
        }

    }


    public void upDateData(List<VideoRecordBean> list) {
        mDatas.clear();
        mDatas.addAll(list);
        notifyDataSetChanged();
    }
}
