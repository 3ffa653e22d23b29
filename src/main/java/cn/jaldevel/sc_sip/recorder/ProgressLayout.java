/*
 * Draws a circular progress ring over a transparent LinearLayout. onMeasure derives the ring's
 * centre and radius from the measured size. onDraw paints a full circle in the default colour,
 * then an arc in the progress colour whose sweep is progress over max. The setters clamp progress
 * to max and request a redraw through postInvalidate, which may be called from any thread.
 */
package cn.jaldevel.sc_sip.recorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.pjsip.pjsua2.app.R;

public class ProgressLayout extends LinearLayout
{
    private int mMax;
    private int mProgress;
    private int mDefaultColor;
    private int mProgressColor;
    private float mProgressWidth;
    /**
     * Both strokes share one paint, so onDraw sets its colour before each.
     */
    private Paint mCirclePaint;

    private float centerX;
    private float centerY;
    private float radius;
    public ProgressLayout(Context context)
    {
        this(context,null);
    }

    public ProgressLayout(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs,0);
    }

    public ProgressLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressLayout);
        // Attributes left unset give max 0, which draws nothing until setMax is called, and a
        // stroke width of 5 pixels.
        mMax = typedArray.getInt(R.styleable.ProgressLayout_max, 0);
        mProgress = typedArray.getInt(R.styleable.ProgressLayout_progress, 0);
        mDefaultColor = typedArray.getColor(R.styleable.ProgressLayout_defaultColor, 0xFFFFFFFF);
        mProgressColor = typedArray.getColor(R.styleable.ProgressLayout_progressColor, 0xFFFFA500);
        mProgressWidth = typedArray.getDimension(R.styleable.ProgressLayout_progressWidth, 5);

        typedArray.recycle();
        setBackgroundColor(Color.TRANSPARENT);
        mCirclePaint = new Paint();
        mCirclePaint.setColor(mDefaultColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mProgressWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidthSize = getMeasuredWidth();
        int viewHeightSize = getMeasuredHeight();
        // Centre and radius come from the measured size, so the ring fits the smaller side; e.g.
        // 200x100 gives centre (100, 50) and radius 50.
        centerX = (float) viewWidthSize / 2;
        centerY = (float) viewHeightSize / 2;
        radius = Math.min(viewWidthSize, viewHeightSize) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // A max of 0 skips drawing, which also keeps the angle below from dividing by zero.
        if(mMax == 0)
            return;

        mCirclePaint.setColor(mDefaultColor);
        // A stroke is centred on its path, so moving the path in by half the width keeps it inside
        // the view. Radius 50 and width 5 give a path at 47.5 and a stroke from 45 to 50.
        float radiusInner = radius - mProgressWidth/2;
        canvas.drawCircle(centerX, centerY, radiusInner, mCirclePaint);

        RectF oval = new RectF(centerX - radius + mProgressWidth/2, centerY - radius + mProgressWidth/2, centerX + radius - mProgressWidth/2, centerY + radius - mProgressWidth/2);
        // Progress 30 of max 120 gives 90 degrees. A start of -90 puts the arc's start at the top,
        // and a positive sweep runs clockwise.
        float angle = mProgress * 360f / mMax;

        mCirclePaint.setColor(mProgressColor);
        canvas.drawArc(oval, -90, angle, false, mCirclePaint);
    }

    public int getMax()
    {
        return mMax;
    }

    public void setMax(int mMax)
    {
        // The parameter shadows the field. Negative values become 0, an unchanged max returns
        // without a redraw, and progress is pulled down if it exceeds the new max.
        mMax = mMax < 0 ? 0 : mMax;
        if(mMax != this.mMax)
        {
            this.mMax = mMax;
            this.mProgress = this.mProgress > mMax ? mMax : this.mProgress;
            postInvalidate();
        }
    }

    public int getProgress()
    {
        return mProgress;
    }

    public void setProgress(int progress)
    {
        // Only the upper bound is clamped; a value below zero is stored as given.
        mProgress = Math.min(progress, mMax);
        postInvalidate();
    }

    public int getProgressColor()
    {
        return mProgressColor;
    }

    public void setProgressColor(int progressColor)
    {
        this.mProgressColor = progressColor;
        postInvalidate();
    }

    public float getProgressWidth()
    {
        return mProgressWidth;
    }

    public void setProgressWidth(float progressWidth)
    {
        this.mProgressWidth = progressWidth;
        postInvalidate();
    }
}
