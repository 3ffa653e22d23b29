/*
 * Row that shows a title and a content text, with an edit container that can be opened to change
 * that text. Tapping the item toggles the container: opening it focuses the EditText, and closing
 * it copies the edited text into the content view. The row registers itself as the EditText's
 * editor-action listener and text watcher. It fans those events out to one stored action listener
 * and a list of watchers, except while setEditText runs, when a flag mutes them.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;

/**
 * 带编辑框的设置项
 *
 */
public class SettingItemWithEdit extends LinearLayout implements TextView.OnEditorActionListener, TextWatcher {
    private TextView mTV_title;
    private TextView mTV_content;
    private EditText mET_content;
    private LinearLayout mLL_container;
    private LinearLayout mLL_item;

    private String title;

    /**
     * Raised only inside setEditText so the editor-action and TextWatcher callbacks below drop
     * events caused by programmatic text.
     */
    private boolean changeChangeBySet = false;

    //listener
    protected TextView.OnEditorActionListener onEditorActionListener;
    /**
     * Created lazily on the first addTextChangedListener call and null until then, which every
     * callback checks before looping.
     */
    protected ArrayList<TextWatcher> textWatchers;

    public SettingItemWithEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = View.inflate(context, R.layout.widget_setting_item_edit, this);

        mTV_content = (TextView) view.findViewById(R.id.content);
        mTV_title = (TextView) view.findViewById(R.id.title);
        mET_content = (EditText) view.findViewById(R.id.setting_edit);
        mLL_container = (LinearLayout) view.findViewById(R.id.setting_container);
        mLL_item = (LinearLayout) view.findViewById(R.id.setting_item_btn);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemWithEdit, defStyle , 0);

        title = a.getString(R.styleable.SettingItemWithEdit_item_title);

        a.recycle(); //使用完tyepedArray后调用

        if(!TextUtils.isEmpty(title))
            mTV_title.setText(title);

        mLL_item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // isEditShowed reads the container's visibility, so that view is the only record
                // of whether the editor is open.
                if(isEditShowed()) {
                    hideEdit();
                    // Text reaches the content label only on this tap-to-close path.
                    mTV_content.setText(mET_content.getText().toString());
                }
                else { //show
                    showEdit();
                    // Called after showEdit because a view inside a GONE parent cannot take focus.
                    mET_content.requestFocus();
                }
            }
        });

        mET_content.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus loss hides the container without copying the text, so an edit closed this
                // way stays only in the EditText and the content label keeps its old value.
                if(!hasFocus) {
                    hideEdit();
                }
            }
        });

        mET_content.setOnEditorActionListener(this);
        mET_content.addTextChangedListener(this);
    }

    public SettingItemWithEdit(Context context) {
        this(context, null);
    }

    public SettingItemWithEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void showEdit() {
        mLL_container.setVisibility(VISIBLE);
    }

    public void hideEdit() {
        mLL_container.setVisibility(GONE);
    }

    /**
     * Programmatic text triggers the TextWatcher callbacks synchronously; the flag makes them skip
     * the outside watchers, so only user typing reaches them.
     */
    public void setEditText(String text) {
        changeChangeBySet = true;

        mET_content.setText(text);

        changeChangeBySet = false;
    }

    public void setEditHint(String hint) {
        mET_content.setHint(hint);
    }

    public void setItemText(String text) {
        mTV_content.setText(text);
    }

    public CharSequence getTitle() {
        return mTV_title.getText();
    }

    public CharSequence getItemText() {
        return mTV_content.getText();
    }

    public Editable getEditText() {
        return mET_content.getText();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    /**
     * Watchers are kept in this row's list instead of being added to the EditText, which lets
     * setEditText mute them. Adding the same watcher twice makes it run twice.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        if(textWatchers == null)
            textWatchers = new ArrayList<>();

        textWatchers.add(watcher);
    }

    public boolean isEditShowed() {
        return mLL_container.getVisibility() == VISIBLE;
    }

    /**
     * {@link TextView.OnEditorActionListener} begin
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returns false whatever the outside listener returns, so the EditText still performs its
        // default handling of the action.
        if(!changeChangeBySet && onEditorActionListener != null)
            onEditorActionListener.onEditorAction(textView, actionId, keyEvent);
        return false;
    }
    /**
     * {@link TextView.OnEditorActionListener} end
     */

    /**
     * {@link TextWatcher}
     * 在CharSequence发生变化前回调
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The size is read once before the loop, so a watcher added from inside a callback is not
        // called in the same round.
        if(!changeChangeBySet && textWatchers != null && textWatchers.size() > 0) {
            int size = textWatchers.size();

            for (int i = 0; i < size; i++)
                textWatchers.get(i).beforeTextChanged(s, start, count, after);
        }
    }

    /**
     * {@link TextWatcher}
     * CharSequence发生变化时回调
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same muting and fan-out as beforeTextChanged.
        if(!changeChangeBySet && textWatchers != null && textWatchers.size() > 0) {
            int size = textWatchers.size();

            for (int i = 0; i < size; i++)
                textWatchers.get(i).onTextChanged(s, start, before, count);
        }
    }

    /**
     * {@link TextWatcher}
     * 只要CharSequence发生了变化就回调,有变化不管是否执行了CharSequence修改操作,这个方法都会被回调
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Same muting and fan-out as the two callbacks above.
        if(!changeChangeBySet && textWatchers != null && textWatchers.size() > 0) {
            int size = textWatchers.size();

            for (int i = 0; i < size; i++)
                textWatchers.get(i).afterTextChanged(editable);
        }
    }
    /**
     * {@link TextWatcher} end
     */
}
