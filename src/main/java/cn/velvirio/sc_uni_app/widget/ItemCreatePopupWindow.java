/*
 * Shows a popup next to an anchor view, listing create options, and reports the name of the option
 * tapped. Each option is a CreateBean that pairs an image resource with a name. The constructor
 * inflates the layout, attaches the list's click listener and installs an adapter that starts
 * empty. setItems hands the beans to that adapter. show measures the content and places it through
 * calculatePopupWindowPos before showing it at absolute screen coordinates. After a tap, the
 * listener receives the row view, index and name, and the window dismisses itself.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DensityUtil;

import java.util.Collections;
import java.util.List;

import velvirio.cn.sc_base.PhoneUtils;

/**
 * 新建点击的popup
 */

public class ItemCreatePopupWindow extends PopupWindow {
    
    private View rootView; // 总的布局
    private MaxHeightListView listView; // listview控件，显示各项的名称
    private ItemListAdapter listAdapter;
    private ItemCreatePopupWindow.OnItemClickListener onItemClickListener;
    private Context context;
    
    public ItemCreatePopupWindow(Context context) {
        // The content starts as null with wrap-content size. initView installs the inflated
        // layout, which show later measures.
        super(null, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initView(context);
    }
    
    private void initView(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.popupwindow_item_create, null);
        setContentView(rootView);
        
        listView = (MaxHeightListView) rootView.findViewById(R.id.listView);
        setAnimationStyle(R.style.PopupWindowAnimationFade_top_right);
        // The background drawable is set together with focus and outside touch, as PopupWindow
        // expects, so that a tap outside the popup closes it.
        setBackgroundDrawable(new ColorDrawable(0xffffff));
        setFocusable(true); //可点击外部
        setOutsideTouchable(true);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the ListView, so it indexes the adapter's current list.
                // The listener gets only the bean's name, not its resId.
                ItemCreatePopupWindow.CreateBean selected = listAdapter.getItem(position);
                String name = selected.getName();
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(view, position, name);
                }
                // The window dismisses after every tap, whether or not a listener is set.
                dismiss();
            }
        });
        
        // The adapter starts with an empty list. The click handler reads listAdapter only at tap
        // time, so assigning it after the listener is fine.
        listAdapter = new ItemCreatePopupWindow.ItemListAdapter(null);
        listView.setAdapter(listAdapter);
    }
    
    /**
     * 设置子项
     *
     * @param items 子项的所有id
     */
    public void setItems(List<CreateBean> items) {
        // Null or empty input clears the rows. A non-empty list is kept by reference, so later
        // changes to it show once the adapter is notified again.
        if (items == null || items.size() == 0) {
            listAdapter.setItems(null);
        } else {
            listAdapter.setItems(items);
        }
    }
    
    public void setOnItemClickListener(ItemCreatePopupWindow.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    /**
     * 文本框的文字
     *
     * @param viewId 文本框id
     * @param text
     */
    public void setText(@IdRes int viewId, CharSequence text) {
        // Finds any view in the popup layout by id. A missing id, or one that is not a TextView,
        // is ignored.
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
    
    /**
     * 文本框的文字
     *
     * @param viewId 文本框id
     * @param textId 文本资源id
     */
    public void setText(@IdRes int viewId, @StringRes int textId) {
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(textId);
        }
    }
    
    /**
     * 显示此popupwindow
     *
     * @param anchorView
     */
    public void show(View anchorView) {
        int[] location = new int[2];
        // location is filled in place with the top-left x and y used under TOP|START gravity.
        calculatePopupWindowPos(anchorView, rootView, location);
        showAtLocation(anchorView, Gravity.TOP | Gravity.START, location[0], location[1]);
    }
    
    /**
     * 计算popupwindow的位置
     *
     * @param anchorView  参照的组件
     * @param contentView popupwindow的contentview
     * @param windowPos   最终得到popupwindow的相对屏幕的位置
     * @return 是否在anchorView的上方弹出
     */
    private boolean calculatePopupWindowPos(final View anchorView, final View contentView, final int[] windowPos) {
        // offsetX is the inset from the right screen edge, and offsetY is the overlap with the
        // anchor. Both come from DensityUtil.dip2px.
        final int offsetX = DensityUtil.dip2px(context, 50);
        final int offsetY = DensityUtil.dip2px(context, 3);
        final int[] anchorLocation = new int[2];
        
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLocation);
        final int anchorHeight = anchorView.getHeight();
        
        // 获取屏幕的高宽
        final int screenHeight = PhoneUtils.getScreenHeight(context);
        final int screenWidth = PhoneUtils.getScreenWidth(context);
        
        // 测量contentView
        contentView.measure(0, 0);
        // The content was measured with specs of 0, which means UNSPECIFIED, so these are its
        // natural size, with the list capped by MaxHeightListView.
        final int contentHeight = contentView.getMeasuredHeight();
        final int contentWidth = contentView.getMeasuredWidth();
        
        // 判断锚点下方是否放不下、上方是否放得下
        final boolean onTop = (screenHeight - anchorLocation[1] - anchorHeight < contentHeight);
        final boolean onBottom = anchorLocation[1] > contentHeight;
        
        if (onTop && onBottom) {
            // 下方放不下，显示在anchorView的上方
            windowPos[0] = screenWidth - contentWidth - offsetX + 100;
            windowPos[1] = anchorLocation[1] - contentHeight + offsetY;
            
            return true;
        } else if (onTop) {
            // 屏幕上下都放不下，尽量与锚点居中
            windowPos[0] = screenWidth - contentWidth - offsetX + 100;
            int anchorCenter = anchorLocation[1] + anchorHeight / 2;
            int contentCenter = contentHeight / 2;
            // When the popup fits neither above nor below, it is centred on the anchor unless its
            // top would fall within 50 raw pixels of the screen top. Example: anchor top 300,
            // anchor height 100, popup 1600. 350 is not above 850, so y is 50.
            if (anchorCenter > contentCenter + 50) {
                windowPos[1] = anchorLocation[1] + anchorHeight / 2 - contentHeight / 2;
            } else {
                windowPos[1] = 50;
            }
            return false;
        } else {
            // 当前popwindow显示在anchorView的正下方
            windowPos[0] = screenWidth - contentWidth - offsetX + 100;
            // In the default case the popup sits just below the anchor, overlapping it by offsetY.
            windowPos[1] = anchorLocation[1] + anchorHeight - offsetY;
            return false;
        }
    }
    
    /**
     * Holds the CreateBean options. getView reuses rows through a ViewHolder stored in each row's
     * tag.
     */
    private class ItemListAdapter extends BaseAdapter {
        
        private List<CreateBean> items;
        
        public ItemListAdapter(List<CreateBean> items) {
            setItems(items);
        }
        
        public void setItems(List<CreateBean> items) {
            this.items = items;
            if (this.items == null) {
                // Storing an empty list instead of null keeps getCount and getItem free of null
                // checks.
                this.items = Collections.emptyList();
            }
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return this.items.size();
        }
        
        @Override
        public ItemCreatePopupWindow.CreateBean getItem(int position) {
            ItemCreatePopupWindow.CreateBean item;
            if (position >= 0 && position < this.items.size()) {
                item = this.items.get(position);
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
            ItemCreatePopupWindow.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_item_create_popup, parent, false);
                holder = new ItemCreatePopupWindow.ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemCreatePopupWindow.ViewHolder) convertView.getTag();
            }
            // The count is passed so the holder can tell which row is the last one.
            holder.bindHolder(getItem(position), position, getCount());
            return convertView;
        }
    }
    
    /**
     * A mutable holder for one option. resId is set on the row's ImageView, and name is shown as
     * text and passed to the click listener.
     */
    public static class CreateBean {
        private int resId;
        private String name;
        
        public CreateBean(int resId, String name) {
            this.resId = resId;
            this.name = name;
        }
        
        public int getResId() {
            return resId;
        }
        
        public void setResId(int resId) {
            this.resId = resId;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
    }
    
    /**
     * 列表控件的holder
     */
    private class ViewHolder {
        private TextView textView;
        private View line;
        private ImageView imageView;
        
        public ViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.item_img);
            textView = (TextView) rootView.findViewById(R.id.tv_item);
            line = rootView.findViewById(R.id.v_line);
        }
        
        public void bindHolder(CreateBean item, int index, int allCount) {
            // Positions that ListView passes here are in range, so item comes from the list and is
            // not produced by getItem's out-of-range case.
            textView.setText(item.getName());
            // resId goes to setImageResource, so it must be a drawable resource id.
            imageView.setImageResource(item.getResId());
            // The divider is hidden on the last row only.
            if (index == allCount - 1) {
                line.setVisibility(View.GONE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * item点击事件
     */
    public interface OnItemClickListener {
        /**
         * itemContent carries the tapped CreateBean's name.
         */
        void onClick(View target, int position, String itemContent);
    }
}
