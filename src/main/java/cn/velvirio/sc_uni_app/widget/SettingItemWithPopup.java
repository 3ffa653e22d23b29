/*
 * Row with a title on the left and a content text on the right, plus a ListView built in code. The
 * constructor reads the title attribute and makes the row clickable. It then creates the ListView
 * with full width and wrapping height. Setting the adapter, the item-click listener and the
 * selection, and reading the selected item, all delegate to that ListView.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 文字在左、内容在右的设置项，附带一个列表
 */
public class SettingItemWithPopup extends LinearLayout {
    private TextView mTV_title;
    private TextView mTV_content;
    private ListView mLV;

    private String title;

    /**
     * Raw List that setListArray replaces by reference rather than copying.
     */
    private List titleList = new ArrayList();

    public SettingItemWithPopup(Context context) {
        this(context, null);
    }

    public SettingItemWithPopup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemWithPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = View.inflate(context, R.layout.widget_setting_item_popup, this);

        mTV_title = (TextView) view.findViewById(R.id.title);
        mTV_content = (TextView) view.findViewById(R.id.content);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemWithPopup, defStyle , 0);

        title = a.getString(R.styleable.SettingItemWithPopup_item_title);

        a.recycle(); //使用完tyepedArray后调用

        if(!TextUtils.isEmpty(title))
            mTV_title.setText(title);

        initListener();

        initListView();
    }

    private void initListener() {
        // The row is made clickable with a listener whose body is empty, so it takes taps without
        // acting on them.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initListView() {
        mLV = new ListView(getContext());
        // Full width and wrap-content height are set while the list has no parent yet, using plain
        // ViewGroup.LayoutParams.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLV.setLayoutParams(params);
    }

    public void setAdapter(ListAdapter adapter) {
        mLV.setAdapter(adapter);
    }

    public void setListArray(List list) {
        titleList = list;
    }

    public void setContentText(String text) {
        mTV_content.setText(text);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mLV.setOnItemClickListener(listener);
    }

    /**
     * Delegates to ListView, which returns null when no item is selected.
     */
    public Object getSelectedItem() {
        return mLV.getSelectedItem();
    }

    public void setSelection(int position) {
        mLV.setSelection(position);
    }


    public void dismissPopup() {

    }
}
