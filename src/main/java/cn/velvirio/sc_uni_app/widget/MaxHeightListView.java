/*
 * A ListView whose height is capped and, after each layout, set to the summed height of its rows
 * and dividers within that cap. The cap comes from the maxHeight XML attribute or from
 * setMaxHeight. onMeasure turns the cap into an AT_MOST height limit. onLayout recomputes the
 * layout-params height from the adapter's current rows.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.velvirio.sc_uni_app.R;

/**
 * 设置最大高度的listview
 */
public class MaxHeightListView extends ListView {
    /**
     * The default is shifted right by 2 so that it still fits the size bits of a MeasureSpec,
     * whose top two bits hold the mode.
     */
    private int mMaxHeight = Integer.MAX_VALUE >> 2; // 最大的高度，默认是近似最大值

    public MaxHeightListView(Context context) {
        this(context, null);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray arr = context
                .obtainStyledAttributes(attrs, R.styleable.MaxHeightListView, 0, defStyleAttr);
        if (arr.hasValue(R.styleable.MaxHeightListView_maxHeight)) {
            // The dimension is converted to whole pixels.
            mMaxHeight = arr.getDimensionPixelOffset(R.styleable.MaxHeightListView_maxHeight, Integer.MAX_VALUE >> 2);
        }
        arr.recycle();
    }

    /**
     * 滚动处理
     * @param widthMeasureSpec 宽管理
     * @param heightMeasureSpec 高管理
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeightSpec = heightMeasureSpec;
        // Any non-negative cap replaces the parent's height spec with AT_MOST. A negative value
        // such as -1 keeps the parent's spec unchanged.
        if (mMaxHeight > -1) {
            maxHeightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, maxHeightSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after every layout, so the height follows the adapter's current row count.
        setListViewHeightBasedOnChildren();
    }

    /**
     * 根据子控件设置ListView的高度
     */
    private void setListViewHeightBasedOnChildren() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        // 计算所有子项高度，分割线高度也应算进去
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is called with a null convertView, so a new row is built for each item on
            // every layout pass and measured unconstrained.
            View listItem = adapter.getView(i, null, MaxHeightListView.this);
            // 指定子项测量规则为自适应
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        // n rows have n-1 dividers; with zero rows no divider height is added.
        totalHeight += getDividerHeight() * Math.max(0, adapter.getCount() - 1);

        // 根据所有子项高度确定最终布局高度
        ViewGroup.LayoutParams params = getLayoutParams();
        // The height is clamped to a non-negative mMaxHeight; beyond that the list scrolls.
        params.height = mMaxHeight > -1 ? Math.min(totalHeight, mMaxHeight) : totalHeight;
        // Example: three 120 px rows with a 2 px divider give 364. A cap of 300 makes the height
        // 300.
        setLayoutParams(params);
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        // The new cap applies only from the next measure and layout pass.
        this.mMaxHeight = maxHeight;
    }
}
