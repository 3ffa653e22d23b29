/*
 * Shows a full-screen popup anchored to the bottom of a parent view, holding a list of titles and
 * a cancel view from a fixed layout. Callers set a click listener first, then call showPopupWindow
 * with the items and optionally their own adapter; without one, the inner adapter turns each item
 * into a TitleList row. The same click listener is shared by the cancel view and, when set, every
 * row, and item clicks can also be routed through setOnItemClickListener.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

public class PopupWindowBase extends PopupWindow implements View.OnClickListener {
    public ListView titleList;
    TextView cancelView;
    protected List<TitleList> items;
    private View rootView;
    private View.OnClickListener onClickListener;
    private Context context;

    /**
     * The content view starts null and is set in initView; both dimensions fill the parent, so the
     * translucent background covers the screen.
     */
    public PopupWindowBase(Context context) {
        // 调用父类的方法
        super(null, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.context = context;
        initView(context);
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private void initView(Context context) {
        // Inflating with a null root means the layout root's own layout params are not applied;
        // the popup's size comes from the constructor.
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_msg_tel_popup_window, null);
        setContentView(rootView);

        // set 动画
        setAnimationStyle(R.style.PopupWindowAnimationFade);
        // A semi-transparent black background, drawn over the whole full-screen window, dims what
        // lies behind the list.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setFocusable(true);
        setOutsideTouchable(true);

        cancelView = rootView.findViewById(R.id.cancel);
        titleList = rootView.findViewById(R.id.tel_list);

        items = new ArrayList<>();
    }

    /**
     * The cancel view gets whatever listener is set at this moment, so setOnClickListener must run
     * before this call; the popup is shown before the adapter is attached.
     */
    public void showPopupWindow(View parentView, List items, ListAdapter listAdapter) {
        showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
        cancelView.setOnClickListener(onClickListener);

        // The caller's list is kept by reference, not copied; the default adapter reads it live
        // and expects it to hold TitleList or CharSequence values.
        this.items = items;
        if (listAdapter != null) {
            titleList.setAdapter(listAdapter);
        } else {
            titleList.setAdapter(new TitleListAdapter(context));
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        titleList.setOnItemClickListener(listener);
    }

    @Override
    public void onClick(View v) {

    }

    public class TitleList {
        public String title;

        public TitleList(String title) {
            this.title = title;
        }
    }

    private class TitleListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TitleListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TitleList getItem(int position) {
            // Any element that is not a TitleList is wrapped anew on each call with its toString
            // text; a null element gives a TitleList whose title is null.
            Object item = ((List<?>) items).get(position);
            return item instanceof TitleList ? (TitleList) item
                    : new TitleList(item == null ? null : item.toString());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_popupwindow_base, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each element's text comes from getItem, which accepts TitleList objects or
            // CharSequence values.
            viewHolder.titleTextView.setText(getItem(position).title);
            // When onClickListener is set, each row's click goes to it, which also bypasses the
            // ListView item-click listener for these rows; otherwise the ListView gets the tap.
            if (onClickListener != null)
                viewHolder.convertView.setOnClickListener(onClickListener);
            return convertView;
        }
    }

    public class ViewHolder {
        public TextView titleTextView;
        View convertView;

        public ViewHolder(View view) {
            this.convertView = view;
            titleTextView = view.findViewById(R.id.title);
        }
    }
}
