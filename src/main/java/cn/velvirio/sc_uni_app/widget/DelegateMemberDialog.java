/*
 * BaseDialog subtype whose builder only narrows the return type; everything it shows and does
 * comes from BaseDialog.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;

/**
 * 成员操作确认对话框（与 BaseDialog 相同）
 */
public class DelegateMemberDialog extends BaseDialog {

    public DelegateMemberDialog(Context context) {
        super(context);
    }

    @Override
    public DelegateMemberDialog builder() {
        super.builder();
        return this;
    }
}
