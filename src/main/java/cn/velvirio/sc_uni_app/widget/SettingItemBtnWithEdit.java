/*
 * Row with a title, a ToggleButton and an edit container whose visibility follows the toggle:
 * checked shows the container, unchecked hides it. The constructor reads the title attribute and
 * syncs visibility once through checkEdit. It then installs a toggle listener that calls checkEdit
 * on every change. Text access and the editor and text listeners are passed straight through to
 * the EditText.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.velvirio.sc_uni_app.R;

public class SettingItemBtnWithEdit extends LinearLayout {
    private ToggleButton mTBtn;
    private EditText mET_content;
    private TextView mTV_title;
    private LinearLayout mLL_container;

    private String title;

    public SettingItemBtnWithEdit(Context context) {
        this(context, null);
    }

    public SettingItemBtnWithEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemBtnWithEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = View.inflate(context, R.layout.widget_setting_item_btn_edit, this);

        mTBtn = (ToggleButton) view.findViewById(R.id.toggleButton);
        mTV_title = (TextView) view.findViewById(R.id.title);
        mET_content = (EditText) view.findViewById(R.id.setting_edit);
        mLL_container = (LinearLayout) view.findViewById(R.id.setting_container);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemBtnWithEdit, defStyle , 0);

        title = a.getString(R.styleable.SettingItemBtnWithEdit_item_title);

        a.recycle(); //使用完tyepedArray后调用

        if(!TextUtils.isEmpty(title))
            mTV_title.setText(title);

        //default
        checkEdit();
        // The first sync runs before this listener exists, so the initial visibility comes from
        // the layout's own checked state.
        mTBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkEdit();
            }
        });
    }

    public void setText(String text) {
        mET_content.setText(text);
    }

    public Editable getText() {
        return mET_content.getText();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden container takes no space in the row.
     */
    public void checkEdit() {
        mLL_container.setVisibility(isChecked() ? VISIBLE : GONE);
    }

    public boolean isChecked() {
        return mTBtn.isChecked();
    }

    /**
     * If the toggle reports this change, the constructor's listener runs checkEdit and updates the
     * container's visibility.
     */
    public  void setChecked(boolean checked) {
        mTBtn.setChecked(checked);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        mET_content.setOnEditorActionListener(l);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mET_content.addTextChangedListener(watcher);
    }

    /**
     * ToggleButton keeps a single listener, so this replaces the one installed by the constructor.
     * After that, the container only shows or hides when the caller runs checkEdit itself.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mTBtn.setOnCheckedChangeListener(listener);
    }
}
