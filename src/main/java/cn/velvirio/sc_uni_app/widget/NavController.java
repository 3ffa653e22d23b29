/*
 * Round touch pad drawn as a translucent disc with a white centre, which maps each touch to one of
 * eight directions. Down and move events go through direction(), and the listener hears a
 * direction only when it differs from the last one and lies outside the centre circle. Lifting or
 * cancelling always calls onNavUp and resets the tracked direction.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 云台方向盘：按住某个方向时回调方向（按住期间方向变化时再次回调），松开时回调 onNavUp
 */
public class NavController extends View {

    public static final int DIRECTION_UP = 21;
    public static final int DIRECTION_DOWN = 22;
    public static final int DIRECTION_LEFT = 23;
    public static final int DIRECTION_RIGHT = 24;
    public static final int DIRECTION_UP_LEFT = 25;
    public static final int DIRECTION_UP_RIGHT = 26;
    public static final int DIRECTION_DOWN_LEFT = 27;
    public static final int DIRECTION_DOWN_RIGHT = 28;

    /** 从正右方起逆时针每 45 度一个方向 */
    private static final int[] SECTORS = {DIRECTION_RIGHT, DIRECTION_UP_RIGHT, DIRECTION_UP, DIRECTION_UP_LEFT,
            DIRECTION_LEFT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN, DIRECTION_DOWN_RIGHT};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnNavAndDirectionListner listener;
    /**
     * Last sector reported, or -1 when the pad is untouched or the finger is inside the centre.
     */
    private int current = -1;

    public NavController(Context context) {
        this(context, null);
    }

    public NavController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnNavAndDirectListener(OnNavAndDirectionListner listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.argb(0x66, 0, 0, 0));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(Color.WHITE);
        // The white inner disc has radius r / 3, the same dead zone that direction() uses.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The y difference is flipped so that up is positive, matching the
                // counter-clockwise angles from atan2.
                int direction = direction(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
                if (direction != current) {
                    current = direction;
                    // Entering the centre sets current to -1 without a callback, so leaving it
                    // again reports the direction even if it has not changed.
                    if (listener != null && direction != -1) {
                        listener.onNavAndDirection(direction);
                    }
                }
                // Returning true on down keeps the following move and up events coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = -1;
                if (listener != null) {
                    listener.onNavUp();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** dx 向右为正，dy 向上为正；中心圆内无方向 */
    private int direction(float dx, float dy) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (Math.hypot(dx, dy) < r / 3) {
            return -1;
        }
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        // Adding 22.5 centres each 45-degree sector on its direction. For example, 100 degrees
        // gives 122.5 / 45, index 2, which is UP; 350 degrees gives 372.5 % 360 = 12.5, index 0,
        // which is RIGHT.
        return SECTORS[(int) (((angle + 22.5) % 360) / 45)];
    }

    public interface OnNavAndDirectionListner {
        void onNavAndDirection(int direction);

        void onNavUp();
    }
}
