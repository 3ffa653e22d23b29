/*
 * Shows a dialog with a title, a single text field and cancel and confirm buttons, built either
 * directly or through the nested Builder. Cancel goes through Dialog.cancel, so a registered
 * OnCancelListener fires. Confirm calls the confirm listener with this dialog and CLICK_CONFIRM,
 * then dismisses. The listener can read the entered text through getText, and an arbitrary tag
 * object can be attached to tell dialogs apart.
 */
package cn.velvirio.sc_uni_app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

public class EditTextDialog extends Dialog {

    protected TextView tvTitle;
    protected ClearEditText etInput;
    protected TextView tvCancel;
    protected TextView tvConfirm;

    private DialogInterface.OnClickListener onConfirmListener;
    /**
     * Caller-supplied object kept with the dialog; the dialog never reads it.
     */
    private Object tag;

    /**
     * Passed as the which argument to the confirm listener.
     */
    public static final int CLICK_CONFIRM = 16;
    
    public EditTextDialog(@NonNull Context context) {
        this(context, R.style.BaseDialogStyle);
    }

    public EditTextDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        // Tapping outside the dialog cancels it.
        setCanceledOnTouchOutside(true);

        View v = LayoutInflater.from(context).inflate(R.layout.widget_input_dialog, null, false);
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
        setContentView(v, new ViewGroup.LayoutParams(-1, -2));

        tvTitle = v.findViewById(R.id.tv_title);
        etInput = v.findViewById(R.id.et_input);
        tvCancel = v.findViewById(R.id.tv_cancel);
        tvConfirm = v.findViewById(R.id.tv_confirm);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs the OnCancelListener set on the dialog; the following dismiss()
                // also closes it.
                EditTextDialog.this.cancel();
                EditTextDialog.this.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                if (onConfirmListener != null) {
                    onConfirmListener.onClick(EditTextDialog.this, CLICK_CONFIRM);
                }
                EditTextDialog.this.dismiss();
            }
        });
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setHint(@Nullable CharSequence hint) {
        etInput.setHint(hint);
    }

    public void setHint(@StringRes int hintId) {
        setHint(getContext().getText(hintId));
    }

    /**
     * Puts the cursor after the last character, for example at 3 for "abc"; null text leaves the
     * selection unchanged.
     */
    public void setText(@Nullable CharSequence text) {
        etInput.setText(text);
        if (text != null) {
            etInput.setSelection(text.length());
        }
    }

    public void setText(@StringRes int textId) {
        setText(getContext().getText(textId));
    }

    public String getText() {
        return etInput.getText().toString();
    }

    public void setOnConfirmListener(OnClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns this so the call can be chained.
     */
    public EditTextDialog setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Collects settings and applies them to a new EditTextDialog in builder(), which can be called
     * more than once to create separate dialogs.
     */
    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence hint;
        private CharSequence text;
        private OnCancelListener onCancelListener;
        private OnClickListener onConfirmListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only non-null values are applied, so any value left unset keeps whatever the layout
         * defines.
         */
        public EditTextDialog builder() {
            EditTextDialog dialog = new EditTextDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (hint != null) {
                dialog.setHint(hint);
            }
            if (text != null) {
                dialog.setText(text);
            }
            if (onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }
            if (onConfirmListener != null) {
                dialog.setOnConfirmListener(onConfirmListener);
            }
            return dialog;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(@Nullable CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The resource is resolved immediately with the current context; a later setContext does
         * not change it.
         */
        public Builder setTitle(@StringRes int titleId) {
            this.title = this.context.getText(titleId);
            return this;
        }

        public Builder setHint(@Nullable CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public Builder setHint(@StringRes int hintId) {
            this.hint = this.context.getText(hintId);
            return this;
        }

        public Builder setText(@Nullable CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setText(@StringRes int textId) {
            this.text = this.context.getText(textId);
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnConfirmListener(OnClickListener onConfirmListener) {
            this.onConfirmListener = onConfirmListener;
            return this;
        }
    }
}
