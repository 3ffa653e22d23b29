/*
 * Dialog whose view is built in code by createDialog. The constructor is private, so the factory
 * is the only way to get an instance, and it creates the message view that setMessage relies on.
 */
package com.vallevan.system.moffice.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈与一行提示文字。
 */
public class MyProgressDialog extends Dialog {
    private TextView message;

    private MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog createDialog(Context context) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16dp in pixels: at density 3 this is 48px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        dialog.message = new TextView(context);
        layout.addView(dialog.message);
        dialog.setContentView(layout);
        // The back key cancels the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setMessage(String text) {
        message.setText(text);
        // Null or "" hides the text line, so only the spinner is shown.
        message.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
