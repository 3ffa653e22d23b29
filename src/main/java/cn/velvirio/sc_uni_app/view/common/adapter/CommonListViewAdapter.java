/*
 * Base ListView adapter that keeps a list of items, re-sorts it after every change and reuses row
 * views through a holder stored in each row's tag. Subclasses supply createViewHolder and bindView
 * and may override getComparator. Every mutator replaces or extends the list, calls sortItems,
 * then notifyDataSetChanged, so the list view redraws in sorted order. getView inflates layoutId
 * only when no recycled view is offered, so each holder is created once per inflated row and
 * reused after that.
 */
package cn.velvirio.sc_uni_app.view.common.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 基础列表适配器<br/>
 * 统一处理 ViewHolder 的创建绑定 <br/>
 * 和抽象的排序接口 实现列表的排序等功能
 *
 * @param <T> Item元素对象
 * @param <VH> ViewHolder
 */
public abstract class CommonListViewAdapter<T, VH extends CommonListViewAdapter.CommonListViewHolder> extends BaseAdapter {

    protected Context context;
    @LayoutRes
    protected int layoutId;
    protected LayoutInflater inflater;
    /**
     * Never null after the constructor, because setItems swaps in an empty list for null. The list
     * passed to setItems is kept by reference, so addItem and addItems also change the caller's
     * list.
     */
    protected volatile List<T> items = new ArrayList<>();

    public CommonListViewAdapter(@NonNull Context context, @LayoutRes int layoutId, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.layoutId = layoutId;
        setItems(items);
    }

    public void setItems(List<T> items) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        sortItems();
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        // The new items are appended and then the whole list is re-sorted. With the default null
        // comparator the insertion order is kept.
        this.items.addAll(items);
        sortItems();
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        this.items.add(item);
        sortItems();
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        // Returns a copy, so callers cannot change the items without going through the sort and
        // notify steps.
        return new ArrayList<>(this.items);
    }

    public void clear() {
        // Clearing installs a new empty list instead of emptying the held one, so a list handed in
        // earlier keeps its contents.
        setItems(null);
    }


    /**
     * 获取 Item 的比较器
     */
    protected Comparator<T> getComparator() {
        return null;
    }

    /**
     * 对 Item 进行排序
     */
    protected void sortItems() {
        // The default getComparator returns null, which leaves the items in insertion order.
        if (getComparator() != null) {
            Collections.sort(items, getComparator());
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing. For example, position 3 in a
        // 3-item list returns null.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever a sort moves it.
        return position;
    }

    /**
     * 由子类定义ViewHolder创建方法，便于统一处理
     * @param convertView 视图
     * @return viewHolder
     */
    protected abstract VH createViewHolder(View convertView);

    /**
     * 创建ViewHolder对象，绑定数据
     *
     * @param context  上下文
     * @param holder   ViewHolder对象
     * @param position 当前item位置
     * @param item     当前item对象
     */
    protected abstract void bindView(Context context, VH holder, int position, T item);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VH holder;

        if (convertView == null) {
            // The parent supplies the layout params, but attachToRoot is false because the
            // ListView adds the row itself.
            convertView = inflater.inflate(this.layoutId, parent, false);

            holder = createViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            // This unchecked cast relies on every recycled row having been inflated by the branch
            // above, which tags it with its holder.
            holder = (VH) convertView.getTag();
        }

        T item = getItem(position);
        bindView(context, holder, position, item);

        return convertView;
    }

    /**
     * Holds the row's root view. Subclasses add their own cached child views.
     */
    public static class CommonListViewHolder {

        protected View convertView;

        public CommonListViewHolder(View convertView) {
            this.convertView = convertView;
        }
    }
}
