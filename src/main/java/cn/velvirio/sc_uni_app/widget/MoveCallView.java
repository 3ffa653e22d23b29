/*
 * A small floating call panel that moves its own overlay window when dragged and treats a short
 * touch as a click. It builds the WindowManager.LayoutParams that a caller gets from
 * getInitLayoutParams. Drags then change x and y in that same object and pass it to
 * updateViewLayout. The panel shows a background image, a title and the time elapsed since a start
 * time. An optional TitleHeightCallback height is subtracted from raw Y, so that positions are
 * measured below that bar.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import velvirio.cn.message.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 拖动的控件
 */

public class MoveCallView extends LinearLayout {

    private final static String TAG = MoveCallView.class.getCanonicalName();

    /**
     * The single params object shared by adding the window and by every later drag update.
     */
    private WindowManager.LayoutParams mInitLayoutParams;

    private ImageView mImageView;
    private TextView mTvTitle;
    private TextView mTvTime;

    /**
     * Raw position of the touch-down, after subtracting the title height; it is not updated during
     * MOVE.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Touch-down point inside the view, kept so the window keeps its offset under the finger while
     * dragged.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Raw position of the latest event, after subtracting the title height.
     */
    private float mRawX;
    private float mRawY;

    private TitleHeightCallback mParamsListener;
    private OnClickListener mOnClickListener;

    public interface TitleHeightCallback {
        int getTitleHeight();
    }

    public MoveCallView(Context context) {
        super(context);
        initView();
    }

    public MoveCallView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MoveCallView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        buildInitLayoutParams();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_move_call_view, this, true);
        mImageView = view.findViewById(R.id.iv_bg);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvTime = view.findViewById(R.id.tv_time);
    }

    private void buildInitLayoutParams() {
        // The type set here is replaced just below: TYPE_SYSTEM_ALERT, unless the system property
        // checked there contains "V", in which case TYPE_TOAST.
        mInitLayoutParams = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mInitLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mInitLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Because the window is not focusable, key input stays with the window underneath.
        mInitLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 不拦截窗口外事件。
        mInitLayoutParams.format = PixelFormat.RGBA_8888; // 支持半透明
        mInitLayoutParams.gravity = Gravity.START | Gravity.TOP;
        //设置坐标的位置
        mInitLayoutParams.x = 100;
        mInitLayoutParams.y = 100;
        mInitLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Read through the getprop shell command; getSystemProperty returns null if the read
        // fails.
        String property = getSystemProperty("ro.miui.ui.version.name");
        if (property != null) {
            if (property.contains("V")) {
                mInitLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
    }

    public void setBackgroundImage(@DrawableRes int resId) {
        mImageView.setImageResource(resId);
    }

    public void setTitleText(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setTitleText(@StringRes int strId) {
        mTvTitle.setText(strId);
    }

    public void setStartTime(long startTime) {
        // A start time of 0 shows a zero duration; otherwise the text shows the milliseconds since
        // startTime. It is set once and does not tick by itself.
        if (startTime == 0) {
            startTime = 0;
        } else {
            startTime = System.currentTimeMillis() - startTime;
        }
        mTvTime.setText(DateUtils.reckonByTime(startTime));
    }

    public WindowManager.LayoutParams getInitLayoutParams() {
        return mInitLayoutParams;
    }

    public void setParamsListener(TitleHeightCallback listener) {
        this.mParamsListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int heightDiff = 0;//标题栏高度
        if (mParamsListener != null) {
            heightDiff = mParamsListener.getTitleHeight();
            Log.e(TAG, "titleHeight : " + heightDiff);
        }
        float titleHeight = heightDiff;
        Log.e(TAG, "event RawX : " + event.getRawX() + "; "
                + "RawY : " + event.getRawY());
        mRawX = event.getRawX();
        // Raw Y is shifted by the title height so it matches the coordinates used for the window's
        // y.
        mRawY = event.getRawY() - titleHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = mRawX;
                mLastY = mRawY;
                mStartX = event.getX();
                mStartY = event.getY();
                Log.e(TAG, "event LastX : " + mLastX + "; "
                        + "LastY : " + mLastY + "; "
                        + "StartX : " + mStartX + "; "
                        + "StartY : " + mStartY);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e(TAG, "MOVE absX : " + Math.abs(mRawX - mLastX) + "; " +
                        "absY : " + Math.abs(mRawY - mLastY));
                // A move starts dragging only once the finger is at least 20 px from the down
                // point on either axis; smaller jitter leaves the window where it is.
                if (Math.abs(mRawX - mLastX) >= 20
                        || Math.abs(mRawY - mLastY) >= 20) {
                    updateWindowPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "UP absX : " + Math.abs(mRawX - mLastX) + "; " +
                        "absY : " + Math.abs(mRawY - mLastY));
                // Because the down point is never updated, an UP within 20 px of it counts as a
                // click even after a drag that came back near its start.
                if (Math.abs(mRawX - mLastX) < 20
                        && Math.abs(mRawY - mLastY) < 20) {
                    clickFloatView();
                } else {
                    updateWindowPosition();
                }
                break;
        }
        // Every event is consumed, which stops View's own click handling and lets this view
        // receive the whole gesture.
        return true;
    }

    private void updateWindowPosition() {
        if (mInitLayoutParams != null) {
            // Example: down at raw (300,500) with a title height of 50 gives mRawY 450, and the
            // inside point is (40,30). A move to raw (330,500) gives x = 330-40 = 290 and y =
            // 450-30 = 420.
            mInitLayoutParams.x = (int) (mRawX - mStartX);
            mInitLayoutParams.y = (int) (mRawY - mStartY);
            ((WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, mInitLayoutParams);
        }
    }

    public void clickFloatView() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }

    /**
     * Runs getprop for the key and returns its first output line. It returns null on IOException
     * or when there is no output.
     */
    public static String getSystemProperty(String key) {
        String line = null;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + key);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            FileUtils.closeIO(input);
        }
        return line;
    }
}
