/*
 * Compound view that pairs an ImageView and a TextView from an inflated layout and styles them
 * from XML attributes. The constructor only reads attributes into fields; nothing reaches the
 * child views until an init overload runs. Both overloads copy the title, color and drawables
 * across, along with a text size the caller passes in. The three-argument form also pads the image
 * on one chosen side.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

/**
 * 带文字的ImageView.
 */
public class TImgDTextCusView extends LinearLayout {

    //默认字体大小 sp
    private static final int DEFAULT_TEXT_SIZE_NORMAL_SP = 14;

    /**
     * Side codes for the tag argument of the three-argument init; any other value leaves the image
     * padding untouched.
     */
    public static final int PADDINGLEFT = 0;
    public static final int PADDINGTOP = 1;
    public static final int PADDINGRIGHT = 2;
    public static final int PADDINGBOTTOM = 3;

    private TextView mTextView;
    private ImageView mImageView;

    /**
     * xml 传入属性
     */
    private Drawable mImgSrc;
    private Drawable mImgBackground;
    private String mTextTitle;
    /**
     * Holds pixels from getDimensionPixelSize and stays 0 when the attribute is absent; the init
     * methods use their own size argument, not this field.
     */
    private int mTextSize;
    private int mTextColor = Color.BLACK;

    public TImgDTextCusView(Context context) {
        this(context, null);
    }

    public TImgDTextCusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TImgDTextCusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot true adds the layout's children directly under this LinearLayout, so
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_timgdtextcus, this, true);
        mTextView = (TextView) findViewById(R.id.tv_text);
        mImageView = (ImageView) findViewById(R.id.img_top);

        // Without attributes every field keeps its default: null drawables and text, size 0 and
        // color black.
        if (null != attrs) {
            TypedArray ta = context
                    .obtainStyledAttributes(attrs, R.styleable.TImgDTextCusView, defStyleAttr, 0);

            // getIndex visits only attributes that are actually set, so a field whose attribute is
            // absent keeps its initializer; for example, the color stays Color.BLACK and the size
            // stays 0.
            int n = ta.getIndexCount();
            for (int i = 0; i < n; i++) {
                int index = ta.getIndex(i);
                if (index == R.styleable.TImgDTextCusView_tidt_src) {
                    //ImageView SRC
                    mImgSrc = ta.getDrawable(index);
                } else if (index == R.styleable.TImgDTextCusView_tidt_background) {
                    //ImageView Background
                    mImgBackground = ta.getDrawable(index);
                } else if (index == R.styleable.TImgDTextCusView_tidt_text) {
                    //Text Title
                    mTextTitle = ta.getString(index);
                } else if (index == R.styleable.TImgDTextCusView_tidt_text_size) {
                    //Text Size. Default 14sp
                    mTextSize = ta.getDimensionPixelSize(index, sp2px(context, DEFAULT_TEXT_SIZE_NORMAL_SP));
                } else if (index == R.styleable.TImgDTextCusView_tidt_text_color) {
                    //Text Color. Default Black
                    mTextColor = ta.getColor(index, Color.BLACK);
                }
            }

            ta.recycle();
        }
    }

    public void init(int tvSize) {
        mTextView.setText(mTextTitle);
        mTextView.setTextColor(mTextColor);
        // TextView.setTextSize with a plain number treats it as sp; for example, 14 renders at 14
        // sp whatever the screen density.
        mTextView.setTextSize(tvSize);
        mImageView.setImageDrawable(mImgSrc);
        // A null drawable, which is what a missing attribute leaves, clears the image or the
        // background.
        mImageView.setBackground(mImgBackground);
    }

    /**
     * imgsize is a raw pixel padding applied to the one side that tag chooses; for example,
     * PADDINGTOP with 20 gives padding (0, 20, 0, 0). The other three sides are reset to 0, which
     * overwrites any padding from the layout.
     */
    public void init(int imgsize, int tag, int tvSize) {
        mTextView.setText(mTextTitle);
        mTextView.setTextColor(mTextColor);
        mTextView.setTextSize(tvSize);
        mImageView.setImageDrawable(mImgSrc);
        mImageView.setBackground(mImgBackground);

        switch (tag) {
            case PADDINGLEFT:
                mImageView.setPadding(imgsize, 0, 0, 0);
                break;

            case PADDINGTOP:
                mImageView.setPadding(0, imgsize, 0, 0);
                break;

            case PADDINGRIGHT:
                mImageView.setPadding(0, 0, imgsize, 0);
                break;

            case PADDINGBOTTOM:
                mImageView.setPadding(0, 0, 0, imgsize);
                break;

            default:
                break;
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel; for example, 14 sp
     * at scaledDensity 2.75 is 38.5, and 38.5 + 0.5 = 39 px.
     */
    private int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Same rounding as sp2px but with density instead of scaledDensity, so the user's font scale
     * does not affect the result.
     */
    private int dp2px(Context context, float dpVal) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * Updates only the TextView; mTextTitle keeps the XML value, and any later init call writes
     * that value back.
     */
    public void setTextTitle(String title) {
        mTextView.setText(title);
    }
}
