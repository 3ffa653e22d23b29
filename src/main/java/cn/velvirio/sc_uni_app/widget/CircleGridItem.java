/*
 * Builds a grid cell in code: a vertical layout with a 48dp circle on top and a single-line name
 * below. The circle is a FrameLayout whose background draws the round shape, with an image and a
 * centred white short-name label stacked inside it. A slightly larger outer frame also holds an
 * 18dp delete icon pinned to its top-end corner. The delete icon starts hidden and passes clicks
 * to the registered listener, and the circle stays gray until a setter replaces its background.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

/**
 * 圆形头像格子：圆形背景（颜色或图片）上显示简称，下方显示名称，右上角可显示删除按钮
 */
public class CircleGridItem extends LinearLayout {

    private final FrameLayout circleLayout;
    private final ImageView circleImage;
    private final TextView shortNameText;
    private final ImageView deleteImage;
    private final TextView nameText;
    private OnDeleteClickListener onDeleteClickListener;

    public CircleGridItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Circle diameter in pixels; the image, the label and the circle frame all use it, so
        // changing it keeps them aligned.
        int size = dp(48);

        FrameLayout frame = new FrameLayout(context);
        circleLayout = new FrameLayout(context);
        circleImage = new ImageView(context);
        circleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        circleLayout.addView(circleImage, new FrameLayout.LayoutParams(size, size));
        shortNameText = new TextView(context);
        shortNameText.setGravity(Gravity.CENTER);
        shortNameText.setTextColor(Color.WHITE);
        shortNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Added after the image, so the label draws on top of it.
        circleLayout.addView(shortNameText, new FrameLayout.LayoutParams(size, size));
        frame.addView(circleLayout, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        deleteImage = new ImageView(context);
        deleteImage.setImageResource(R.drawable.core_ic_clear);
        deleteImage.setVisibility(GONE);
        deleteImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteClickListener != null) {
                    // Passes the whole cell, not the icon, so the listener can tell which item was
                    // tapped.
                    onDeleteClickListener.onClick(CircleGridItem.this);
                }
            }
        });
        frame.addView(deleteImage, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP | Gravity.END));
        // The outer frame is 8dp wider and 4dp taller than the circle, which leaves 4dp on each
        // side and 2dp above and below the centred circle; the 18dp delete icon in the top-end
        // corner therefore partly covers the circle.
        addView(frame, new LayoutParams(size + dp(8), size + dp(4)));

        nameText = new TextView(context);
        nameText.setGravity(Gravity.CENTER);
        nameText.setSingleLine(true);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(nameText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setColor(Color.GRAY);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setShortName(String shortName) {
        shortNameText.setText(shortName);
    }

    public void setNameColor(int color) {
        nameText.setTextColor(color);
    }

    public void setShortNameColor(int color) {
        shortNameText.setTextColor(color);
    }

    /**
     * 纯色圆形背景
     */
    public void setColor(int color) {
        // Each call makes a new oval drawable, so colors set on different cells never share one
        // drawable instance.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circleLayout.setBackground(circle);
    }

    /**
     * 圆形背景取自 drawable 资源
     */
    public void setColorDraw(int drawableRes) {
        circleLayout.setBackgroundResource(drawableRes);
    }

    public void setCircleBackgroundResource(int resId) {
        circleLayout.setBackgroundResource(resId);
    }

    public void setCircleImageResource(int resId) {
        circleImage.setImageResource(resId);
    }

    public TextView getNameTextView() {
        return nameText;
    }

    public void setDeleteVisibility(int visibility) {
        deleteImage.setVisibility(visibility);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(48) is 132 and dp(18) is 49.5 + 0.5, so 50.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnDeleteClickListener {
        void onClick(View view);
    }
}
