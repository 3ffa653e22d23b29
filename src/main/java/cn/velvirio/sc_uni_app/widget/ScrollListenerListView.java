/*
 * Extends ListView to report the direction of finger drags, together with whether the list is
 * currently scrolling, to an OnListScrollListener. The view registers itself as its own scroll
 * listener to track that scrolling state, and forwards scroll callbacks to any listener the caller
 * sets.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class ScrollListenerListView extends ListView implements AbsListView.OnScrollListener {
    private int touchDownY = 0;
    private OnListScrollListener onListScrollListener;
    private OnScrollListener onScrollListener;
    private boolean scrollFlag = false;//标记是否正在滑动

    public ScrollListenerListView(Context context) {
        super(context);
        // Calling the super setter keeps this object as the real listener; the overridden setter
        // below only stores the caller's listener for forwarding.
        super.setOnScrollListener(this);
    }

    public ScrollListenerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public ScrollListenerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    public void setOnListScrollListener(OnListScrollListener onListScrollListener) {
        this.onListScrollListener = onListScrollListener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        int dy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                dy = y - touchDownY;
                if (onListScrollListener != null) {
                    // dy is raw Y minus the down point: down at y 500 and move to 530 gives 30,
                    // passing true; a move to 470 gives -30, passing false; within 20 px nothing
                    // is reported. Each move event beyond the threshold reports again.
                    if (dy > 20) {
                        onListScrollListener.onScroll(true, scrollFlag);
                    } else if (dy < -20) {
                        onListScrollListener.onScroll(false, scrollFlag);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchDownY = y;
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging set the flag and idle clears it, so onScroll's second
        // argument reflects the state ListView last reported.
        if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            scrollFlag = true;
        } else {
            scrollFlag = false;
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * list滑动监听器
     */
    public interface OnListScrollListener {
        /**
         * @param scrollUp 是否向上滚动(看到下一页)
         * @param scroll   是否有滚动动作发生 true:发生了 false：未发生
         */
        void onScroll(boolean scrollUp, boolean scroll);
    }
}
