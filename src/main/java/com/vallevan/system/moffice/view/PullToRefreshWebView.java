/*
 * Subclass of the library's PullToRefreshWebView that installs its own refresh listener in the
 * constructor. Only the two-argument constructor exists, so the view is built from a layout.
 */
package com.vallevan.system.moffice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 下拉刷新的 WebView。WpwWebView 会替换库自带的 WebChromeClient，刷新结束不再由它通知，
 * 所以下拉时重新加载页面并立即结束刷新状态。
 */
public class PullToRefreshWebView extends com.handmark.pulltorefresh.library.PullToRefreshWebView {

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A later setOnRefreshListener call elsewhere would replace this listener.
        setOnRefreshListener(new OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                refreshView.getRefreshableView().reload();
                refreshView.onRefreshComplete();
            }
        });
    }
}
