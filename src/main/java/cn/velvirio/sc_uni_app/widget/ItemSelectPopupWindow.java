/*
 * Shows a list of strings in one of two modes and reports the chosen row. One mode is a
 * full-screen sheet at the bottom with a cancel control. The other is a centred box four fifths of
 * the screen wide, whose list height is capped. The mode is fixed at construction. initView reads
 * centerVertical to decide which of two ListViews gets the click listener and adapter, and which
 * views are hidden. showPopupWindow loads the strings and shows the window with the gravity that
 * matches the mode. A tap hands the index and text to the listener and then dismisses the window.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import velvirio.cn.sc_base.PhoneUtils;

/**
 * 自定义弹出对话框
 */

public class ItemSelectPopupWindow
        extends PopupWindow {

    private boolean centerVertical = false;
    private ItemSelectListAdapter listAdapter;
    private OnItemSelectListener onItemSelectListener;

    public ItemSelectPopupWindow(Context context) {
        // This constructor leaves centerVertical false, which gives the full-screen bottom layout.
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initView(context);
    }

    public ItemSelectPopupWindow(Context context, boolean centerVertical) {
        // centerVertical must be set before initView, which reads it to pick the list and the row
        // layout.
        this.centerVertical = centerVertical;
        if (centerVertical) {
            int screenWidth = PhoneUtils.getScreenWidth(context);
            // Example: a 1080 px wide screen gives an 864 px wide window.
            setWidth(screenWidth * 4 / 5);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        initView(context);
    }

    private void initView(Context context) {
        // 获得view
        View contentView = LayoutInflater.from(context).inflate(R.layout.widget_item_select_popup, null);

        // 设置popupwindow
        setContentView(contentView);
        setAnimationStyle(R.style.PopupWindowAnimationFade);

        // Sets a partly transparent dark background. With the match-parent size of the bottom
        // mode, it covers the screen behind the list.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setFocusable(true);
        setOutsideTouchable(true);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View cancel = getContentView().findViewById(R.id.cancel);
        View line = getContentView().findViewById(R.id.line);
        ListView listView = (ListView)getContentView().findViewById(R.id.lv);
        ListView lvMaxHeight = (ListView)getContentView().findViewById(R.id.lv_max_height);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (centerVertical) {
            lvMaxHeight.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // Reassigning the local variable makes the listener and adapter below attach to the
            // visible max-height list instead of the default one.
            listView = lvMaxHeight;
        }

        // 监听处理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = listAdapter.getItem(position);
                if (onItemSelectListener != null) {
                    onItemSelectListener.onItemSelected(position, item);
                }
                dismiss();
            }
        });

        // The adapter receives the same mode so it can pick the matching row layout.
        listAdapter = new ItemSelectListAdapter(context, centerVertical, null);
        listView.setAdapter(listAdapter);
    }

    public void showPopupWindow(View target, List<String> items) {
        listAdapter.setItems(items);
        // This notify is needed because the adapter's setItems notifies only for non-empty input.
        // Without it, the rows would not refresh after being cleared.
        listAdapter.notifyDataSetChanged();

        if (centerVertical) {
            // The centred mode shows in the middle of the screen with no offset. The other mode
            // uses bottom gravity at its match-parent size.
            showAtLocation(target, Gravity.CENTER, 0, 0);
        } else {
            showAtLocation(target, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 选择框适配器
     */
    private class ItemSelectListAdapter
            extends BaseAdapter {

        private boolean isCenterVertical;
        private LayoutInflater inflater;
        /**
         * The adapter owns this list and setItems copies into it, so later changes to the caller's
         * list do not change the rows.
         */
        private List<String> items = new ArrayList<>();

        public ItemSelectListAdapter(Context context, boolean isCenterVertical, List<String> data) {
            inflater = LayoutInflater.from(context);
            this.isCenterVertical = isCenterVertical;
            setItems(data);
        }

        public void setItems(Collection<String> items) {
            this.items.clear();
            // Null or empty input leaves the list cleared without notifying. showPopupWindow
            // covers that case.
            if (items != null && items.size() > 0) {
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            String item;
            if (position >= 0 && position < items.size()) {
                item = items.get(position);
            } else {
                item = null;
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The row layout is chosen by mode. Recycled rows come from the same ListView, so
                // they already have the matching layout.
                if (isCenterVertical) {
                    convertView = inflater.inflate(R.layout.item_item_select_popup_center, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item_item_select_popup, parent, false);
                }
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.bindHolder(position, getItem(position));
            return convertView;
        }
    }

    /**
     * 列表控件的holder
     */
    private class ViewHolder {
        View line;
        TextView tvTitle;

        ViewHolder(View rootView){
            line = rootView.findViewById(R.id.line);
            tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
        }

        void bindHolder(int position, String item){
            // line is looked up by id and is used only when the row layout has that view. When
            // present, it is hidden on the first row and shown on all others.
            if (line != null) {
                line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
            tvTitle.setText(item);
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener;
    }

    /**
     * item选中事件监听器
     */
    public interface OnItemSelectListener {
        void onItemSelected(int pos, String item);
    }
}
