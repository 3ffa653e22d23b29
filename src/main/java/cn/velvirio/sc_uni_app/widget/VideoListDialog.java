/*
 * Wraps a 240dp-wide popup that holds a vertical RecyclerView of VideoLayerInfo items and passes
 * taps on them to a listener. A tap is accepted only while isPlaying is true. An accepted tap
 * moves the selected flag from lastPlayPostion to the tapped item, notifies the listener, clears
 * isPlaying, and posts a main-thread runnable that sets it true again 4 seconds later. While the
 * gate is closed, a tap only shows a "switching" toast. Because isPlaying starts false, no tap is
 * accepted until the caller invokes setPlaying(true).
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DensityUtil;
import cn.velvirio.sc_uni_app.view.video.adapter.VideoPlayInnerAdapter;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

import velvirio.sc_video.model.VideoLayerInfo;

public class VideoListDialog
{
    private Context mContext;

    private PopupWindow mPopupWindow;

    private RecyclerView mRlvVideoInner;

    private List<VideoLayerInfo> mDatas;

    private VideoPlayInnerAdapter adapter;

    private OnVideoItemClickListener mClickListener;

    /**
     * Index of the item whose selected flag is set, or -1 for none. The next accepted tap clears
     * that item's flag.
     */
    private int lastPlayPostion = -1;
    private Handler handler;
    /**
     * Gates taps; false means a switch is in progress.
     */
    private boolean isPlaying = false;
    /**
     * Reopens the tap gate; it is posted with a 4000 ms delay after each accepted tap.
     */
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {

            isPlaying = true;
            Log.e("VideoListDialog", "handler postDelayed : " + isPlaying);
        }
    };

    public VideoListDialog(@NonNull Context context, List<VideoLayerInfo> datas)
    {
        this.mContext = context;
        this.mDatas = datas;
        init();
    }

    private void init()
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.widgt_dialog_video_list, null);
        mRlvVideoInner = view.findViewById(R.id.rlv_video_inner);

        adapter = new VideoPlayInnerAdapter(mContext, R.layout.item_recyc_video_inner, mDatas);
        mRlvVideoInner.setLayoutManager(new LinearLayoutManager(mContext));
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position)
            {
                // -1 is RecyclerView.NO_POSITION, for example when the holder is no longer bound
                // to an item.
                if (position == -1)
                {
                    return;
                }
                if (isPlaying)
                {
                    // Drops any pending runnable, such as one still queued when setPlaying(true)
                    // reopened the gate early, so the 4 s wait counts from this tap.
                    handler.removeCallbacks(runnable);
                    isPlaying = false;
                    Log.e("VideoListDialog", "onItemClick : " + isPlaying);
                    if (lastPlayPostion != -1)
                    {
                        // lastPlayPostion is used as an index without checking, so a value given
                        // to setLastPlayPostion must be valid for the adapter's data.
                        adapter.getDatas().get(lastPlayPostion).setSelected(false);
                    }
                    adapter.getDatas().get(position).setSelected(true);
                    lastPlayPostion = position;
                    if (mClickListener != null)
                    {
                        mClickListener.onVideoItemClick(position, adapter.getDatas().get(position));
                    }
                    // A full refresh redraws both the previously selected row and the newly
                    // selected row.
                    adapter.notifyDataSetChanged();
                    handler.postDelayed(runnable, 4000);
                }
                else
                {
                    ToastUtil.showToast(mContext, "正在切换中，暂不可点击");
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position)
            {
                return false;
            }
        });
        mRlvVideoInner.setAdapter(adapter);

        // Width is 240dp converted to pixels and height wraps the content; the final true makes
        // the popup focusable.
        mPopupWindow = new PopupWindow(view, DensityUtil.dip2px(mContext, 240), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A drawable built from a null bitmap gives the popup an empty background.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), (Bitmap) null));

        // The handler is on the main looper, so the runnable flips isPlaying on the same thread as
        // the tap callbacks.
        handler = new Handler(Looper.getMainLooper());

    }

    public void show(View v)
    {
        if (mPopupWindow != null && !mPopupWindow.isShowing())
        {
            // Anchors at the top-right of v's window, and does nothing if the popup is already
            // showing.
            mPopupWindow.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0, 0);
        }
    }


    public void dismiss()
    {
        if (mPopupWindow != null && mPopupWindow.isShowing())
        {
            mPopupWindow.dismiss();
        }
    }

    public void setPlaying(boolean playing)
    {
        Log.e("VideoListDialog", "setPlaying : " + playing);
        isPlaying = playing;
    }

    public void setClickListener(OnVideoItemClickListener clickListener)
    {
        mClickListener = clickListener;
    }

    /**
     * Lets the caller mark the currently playing item so the next accepted tap clears its flag.
     */
    public void setLastPlayPostion(int postion)
    {
        lastPlayPostion = postion;
    }

    public interface OnVideoItemClickListener
    {
        void onVideoItemClick(int pos, VideoLayerInfo layerInfo);
    }
}
