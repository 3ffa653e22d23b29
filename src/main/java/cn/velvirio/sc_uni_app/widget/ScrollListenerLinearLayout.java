/*
 * Watches touch gestures passing through a LinearLayout and reports them to a listener as vertical
 * or horizontal moves, without blocking them for its children. The touch-down point is kept in
 * fields, and each later move is compared against it.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ScrollListenerLinearLayout extends LinearLayout {
    private int touchDownX = 0;
    private int touchDownY = 0;
    private ScrollListenerLinearLayout.OnLayoutMoveListener onLayoutMoveListener;

    public ScrollListenerLinearLayout(Context context) {
        super(context);
    }

    public ScrollListenerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListenerLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutMoveListener(ScrollListenerLinearLayout.OnLayoutMoveListener onLayoutMoveListener) {
        this.onLayoutMoveListener = onLayoutMoveListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are used so the offsets stay correct even if the layout itself
        // moves during the gesture.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int dx;
        int dy;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                dx = x - touchDownX;
                dy = y - touchDownY;
                if (onLayoutMoveListener != null) {
                    // A move counts as vertical only while the horizontal drift stays within 20
                    // px, and as horizontal only while the vertical drift does; for example down
                    // at (100, 100) and move to (105, 130) gives dx 5, dy 30 and calls
                    // onVerticalMove(true), while (130, 130) reports nothing. Every move event
                    // past a threshold calls the listener again.
                    if (dx < 20 && dx > -20) {
                        if (dy > 20) {
                            onLayoutMoveListener.onVerticalMove(true);
                        } else if (dy < -20) {
                            onLayoutMoveListener.onVerticalMove(false);
                        }
                    } else if (dy < 20 && dy > -20) {
                        if (dx > 20) {
                            onLayoutMoveListener.onHorizontalMove(true);
                        } else if (dx < -20) {
                            onLayoutMoveListener.onHorizontalMove(false);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchDownX = x;
                touchDownY = y;
                break;
            default:
                break;
        }
        // Children still get the event, but their result is ignored and true is returned, so the
        // parent treats every gesture as handled by this layout.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * 布局滑动监听器
     */
    public interface OnLayoutMoveListener {

        /**
         * @param moveDown 是否向下移动
         */
        void onVerticalMove(boolean moveDown);

        /**
         * @param moveRight 是否向右移动
         */
        void onHorizontalMove(boolean moveRight);
    }
}
