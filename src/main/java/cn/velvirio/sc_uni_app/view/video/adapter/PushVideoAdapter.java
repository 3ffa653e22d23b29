/*
 * Lists pushed video records, each showing the sender, video name and send time, plus an info icon
 * that is visible only while the record is unread. Tapping the icon turns the record into a
 * VideoLayerInfo flagged as pushed and opens VideoInfoActivity with it. Records live in the
 * adapter's own list, which is filled at construction and replaced wholesale by upDateData.
 */
package cn.velvirio.sc_uni_app.view.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.video.activity.VideoInfoActivity;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_video.model.PushVideoRecord;
import velvirio.sc_video.model.VideoLayerInfo;

/**
 * 推送视频
 */
public class PushVideoAdapter extends CommonAdapter<PushVideoRecord> {

    private static final String TAG = PushVideoAdapter.class.getCanonicalName();
    public PushVideoAdapter(Context context, int layoutId, List<PushVideoRecord> datas) {
        // The base class gets a fresh empty list and the caller's records are copied in, so later
        // changes to the caller's list do not reach the adapter.
        super(context, layoutId, new ArrayList<PushVideoRecord>());
        mDatas.addAll(datas);
    }

    @Override
    protected void convert(ViewHolder holder, PushVideoRecord bean, final int position) {
        try {
            holder.setText(R.id.tv_name, bean.getSenderName());
            holder.setText(R.id.tv_des, bean.getName());

            holder.setText(R.id.tv_time, DateUtils.convertTimeString(bean.getSendTime()));
            holder.setVisible(R.id.img_info, !bean.getReaded());
            // The listener is reattached on every bind, so a reused holder always opens the record
            // that is now bound to it.
            holder.setOnClickListener(R.id.img_info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoLayerInfo videoLayerInfo = new VideoLayerInfo();
                    // Only the device id, short number, name and address are carried over; every
                    // other field of the new VideoLayerInfo keeps its default.
                    videoLayerInfo.setPushed(true);
                    videoLayerInfo.setDev_id(bean.getDev_id());
                    videoLayerInfo.setDev_short_num(bean.getDev_short_num());
                    videoLayerInfo.setName(bean.getName());
                    videoLayerInfo.setAddress(bean.getAddress());

                    Intent intent = new Intent(mContext, VideoInfoActivity.class);
                    intent.putExtra(VideoInfoActivity.EXTRA_DATA, videoLayerInfo);
                    mContext.startActivity(intent);
                }
            });
        } catch (NullPointerException e) {
            // A null anywhere in the try block stops the bind at that point; the exception is
            // logged, and the row keeps whatever was set before the failure.
            SCLog.e(TAG, e.getMessage());
            SCLog.e(TAG,"not exist VideoLayerInfo");
        }

    }

    public void upDateData(List<PushVideoRecord> list) {
        mDatas.clear();
        mDatas.addAll(list);
        notifyDataSetChanged();
    }


}
