/*
 * Popup that lists playback time ranges as vertical text rows, one per entry in HOURS, each
 * labelled "最近N小时"; tapping any row only closes the popup. It spans the full width and wraps its
 * height.
 */
package cn.velvirio.sc_uni_app.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 回放时间段选择弹窗：列出可选时间段，点选后关闭
 */
public class CusTimerSwitchPopupWindow extends PopupWindow {

    /** 可选时间段（小时） */
    private static final int[] HOURS = {1, 6, 24, 72};

    public CusTimerSwitchPopupWindow(Activity activity) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // 12dp converted to pixels by truncation, so density 2.75 gives 33.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        for (final int hours : HOURS) {
            TextView item = new TextView(activity);
            item.setText("最近" + hours + "小时");
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            content.addView(item);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a non-null background, lets taps outside the
        // popup and the back key close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
