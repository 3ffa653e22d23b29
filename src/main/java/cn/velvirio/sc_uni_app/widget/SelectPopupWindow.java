/*
 * Shows a caller-supplied layout as a full-width popup at the bottom of a parent view, with a
 * dimmed background. One view id can be marked to simply dismiss the popup, and a list of ids can
 * be marked to dismiss it and then pass the click on to a shared listener.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.velvirio.sc_uni_app.R;

import java.util.List;

public class SelectPopupWindow extends PopupWindow {

    private View.OnClickListener onClickListener;
    private View rootView;

    public SelectPopupWindow(Context context, @LayoutRes int layoutId) {
        this(context, layoutId, null);
    }

    public SelectPopupWindow(Context context, @LayoutRes int layoutId, @IdRes Integer cancelId) {
        this(context, layoutId, cancelId, null);
    }

    /**
     * The cancel and button listeners are field initializers, which run before this body, so they
     * are already set when setCancelId and setIdList attach them.
     */
    public SelectPopupWindow(Context context, @LayoutRes int layoutId, @IdRes Integer cancellId, List<Integer> idList) {
        // 调用父类的方法
        super(null, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(rootView);

        // set 动画
        setAnimationStyle(R.style.PopupWindowAnimationFade_bottom);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setFocusable(true);
        setOutsideTouchable(true);
        setCancelId(cancellId);
        setIdList(idList);
    }

    /**
     * 默认隐藏本window的id
     *
     * @param cancellId 默认隐藏本window的id
     * @return 本对象引用
     */
    public SelectPopupWindow setCancelId(@IdRes Integer cancellId) {
        if (cancellId != null) {
            // The id must exist in the inflated layout; otherwise findViewById returns null and
            // this call throws.
            rootView.findViewById(cancellId).setOnClickListener(cancelClickListener);
        }
        return this;
    }

    public SelectPopupWindow setIdList(List<Integer> idList) {
        if (idList != null) {
            // Each id is unboxed here, so a null element throws.
            for (int i : idList) {
                rootView.findViewById(i).setOnClickListener(btnClickListener);
            }
        }
        return this;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * The listener is read at click time, so it can be set before or after the ids are registered.
     */
    public SelectPopupWindow setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public void show(View parentView){
        showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectPopupWindow.this.dismiss();
        }
    };


    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is dismissed before the caller's listener runs, so the listener sees it
            // already closed.
            SelectPopupWindow.this.dismiss();
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        }
    };
}
