/*
 * Builds a message dialog from the core_dialog_base layout with optional positive and negative
 * buttons. Call builder first: it inflates the views and creates the Dialog that every setter and
 * show use, and the setters then return this for chaining. Each button setter makes its button
 * visible and rechecks the divider, which is shown only while both buttons are visible.
 */
package cn.velvirio.sc_uni_app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

/**
 * 提示对话框：一段消息，确定/取消两个按钮；点按钮先回调监听再关闭
 */
public class BaseDialog {

    private final Context context;
    private Dialog dialog;
    private TextView txtMsg;
    private Button btnNeg;
    private Button btnPos;
    private View line;

    public BaseDialog(Context context) {
        this.context = context;
    }

    /**
     * Both buttons and the divider start hidden, so a dialog built without button setters shows
     * only the message. Calling builder again replaces the views and the Dialog, which drops
     * earlier text and listeners.
     */
    public BaseDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.core_dialog_base, null);
        txtMsg = (TextView) view.findViewById(R.id.txt_msg);
        btnNeg = (Button) view.findViewById(R.id.btn_neg);
        btnPos = (Button) view.findViewById(R.id.btn_pos);
        line = view.findViewById(R.id.img_line);
        btnNeg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.BaseDialogStyle);
        dialog.setContentView(view);
        return this;
    }

    public BaseDialog setMessage(CharSequence msg) {
        txtMsg.setText(msg);
        return this;
    }

    public BaseDialog setMessage(int resId) {
        return setMessage(context.getString(resId));
    }

    public BaseDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        btnPos.setText(text);
        btnPos.setVisibility(View.VISIBLE);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss and cannot stop it; with a null listener the
                // button just closes the dialog.
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
        updateLine();
        return this;
    }

    public BaseDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getString(resId), listener);
    }

    public BaseDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        btnNeg.setText(text);
        btnNeg.setVisibility(View.VISIBLE);
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        updateLine();
        return this;
    }

    public BaseDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(resId), listener);
    }

    /**
     * Passing false shows the negative button with whatever text and click handler it already has,
     * which is none if setNegativeButton was never called.
     */
    public BaseDialog setNegativeButtonHide(boolean hide) {
        btnNeg.setVisibility(hide ? View.GONE : View.VISIBLE);
        updateLine();
        return this;
    }

    /**
     * Example: with the positive button set and the negative hidden, one button is visible and the
     * divider is GONE; setting the negative button too makes the divider VISIBLE.
     */
    private void updateLine() {
        boolean both = btnNeg.getVisibility() == View.VISIBLE && btnPos.getVisibility() == View.VISIBLE;
        line.setVisibility(both ? View.VISIBLE : View.GONE);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        // The null check lets this be called before builder without a crash.
        return dialog != null && dialog.isShowing();
    }

    public Context getContext() {
        return context;
    }
}
