/*
 * Subclass that only forwards context and orientation; all line drawing comes from
 * DividerItemDecoration.
 */
package com.vallevan.system.moffice.adapter.decoration;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * 列表分割线（setDrawable 设置线条）。
 */
public class RecycleViewDivider extends DividerItemDecoration {

    public RecycleViewDivider(Context context, int orientation) {
        super(context, orientation);
    }
}
