/*
 * Row with a title and a SwitchButton that reports user toggles to one outside listener while
 * keeping programmatic changes silent. At construction the row registers itself as the switch's
 * listener. setChecked raises a flag around the switch update so that onCheckedChanged can drop
 * the callback this triggers. Every other change is forwarded to the listener that was set last.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * 带按钮的设置项
 *
 */
public class SettingItemBtn extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private SwitchButton mSwitch;
    private TextView mTV_title;

    private String title;

    /**
     * True only while setChecked runs; onCheckedChanged reads it to tell programmatic toggles from
     * user ones.
     */
    private boolean changeChangeBySet = false;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public SettingItemBtn(Context context) {
        this(context, null);
    }

    public SettingItemBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = View.inflate(context, R.layout.widget_setting_item_btn, this);

        mSwitch = (SwitchButton) view.findViewById(R.id.switch_btn);
        mTV_title = (TextView) view.findViewById(R.id.title);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemBtn, defStyle , 0);

        title = a.getString(R.styleable.SettingItemBtn_item_title);

        a.recycle(); //使用完tyepedArray后调用

        if(!TextUtils.isEmpty(title))
            mTV_title.setText(title);

        mSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Only the switch is enabled or disabled; super is not called, so the row itself keeps its own
     * enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mSwitch.setEnabled(enabled);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setText(String text) {
        mTV_title.setText(text);
    }

    public void setTextColor(int color) {
        mTV_title.setTextColor(color);
    }

    /**
     * The order is: set the flag, change the switch, clear the flag. Any listener call that the
     * switch makes synchronously during the change sees the flag and is suppressed.
     */
    public void setChecked(boolean checked) {
        changeChangeBySet = true;

        mSwitch.setChecked(checked);

        changeChangeBySet = false;
    }

    /**
     * The listener is stored here instead of being attached to the switch, so the suppression in
     * onCheckedChanged still applies; passing null stops forwarding.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * {@link CompoundButton.OnCheckedChangeListener} begin
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The forwarded compoundButton is the inner switch, not this row.
        if(!changeChangeBySet && onCheckedChangeListener != null)
            onCheckedChangeListener.onCheckedChanged(compoundButton, b);
    }
    /**
     * {@link CompoundButton.OnCheckedChangeListener} end
     */
}
