/*
 * Compound row inflated from a layout with an optional left icon, a title and an optional right
 * icon, set up once at construction from XML attributes. The two shorter constructors chain into
 * the three-argument one. That constructor finds the child views, reads the title and both image
 * resource ids from a styled-attribute array, and recycles the array. It then applies only the
 * values that were actually given.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

/**
 * 两边图标、中间文字的基本项目
 *
 */
public class SettingItem extends LinearLayout {
    private ImageView mIV_left;
    private ImageView mIV_right;
    private TextView mTV_title;

    private String title;
    private int id_img_left;
    private int id_img_right;

    /**
     * Resource id 0 is not a valid resource, so it serves as the "no image" marker that
     * getResourceId returns when the attribute is absent.
     */
    private static final int NO_RES_ID = 0; //默认没有图片

    public SettingItem(Context context) {
        this(context, null);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = View.inflate(context, R.layout.widget_setting_item, this);

        mIV_left = (ImageView) view.findViewById(R.id.img_left);
        mIV_right = (ImageView) view.findViewById(R.id.img_right);
        mTV_title = (TextView) view.findViewById(R.id.title);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem, defStyle , 0);

        title = a.getString(R.styleable.SettingItem_item_title);
        id_img_left = a.getResourceId(R.styleable.SettingItem_img_left, NO_RES_ID);
        id_img_right = a.getResourceId(R.styleable.SettingItem_img_right, NO_RES_ID);

        a.recycle(); //使用完tyepedArray后调用

        //clickable
        setClickable(true);

        // A missing or empty title leaves the text from the layout in place.
        if(!TextUtils.isEmpty(title))
            mTV_title.setText(title);
        // Only the left icon is switched to VISIBLE here; the right icon keeps whatever visibility
        // the layout gives it.
        if(id_img_left != NO_RES_ID) {
            mIV_left.setVisibility(VISIBLE);
            mIV_left.setImageResource(id_img_left);
        }
        if(id_img_right != NO_RES_ID)
            mIV_right.setImageResource(id_img_right);

    }
}
