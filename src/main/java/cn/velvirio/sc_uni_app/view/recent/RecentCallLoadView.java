/*
 * A ListView that pages in more rows when scrolling stops at the bottom. onScroll caches the
 * visible range, and onScrollStateChanged shows the footer with a loading text, sets isLoading and
 * calls the registered callback. The owner answers by sending EVENT_LISTVIEW_LOADRESULT to the
 * handler returned by getHandler. arg1 0 hides the footer, and any other value shows a
 * no-more-data text and hides the footer a second later.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

/**
 * Custom listview to implement load more.
 */
public class RecentCallLoadView extends ListView implements AbsListView.OnScrollListener {

    public static final int EVENT_LISTVIEW_LOADRESULT = 0;

    private static final int EVENT_REMOVE_FOOTERVIEW = 1;

    View mFooterView;
    View mFooterProgress;
    TextView mFooterText;

    LoadMoreListViewCallback mListViewCallback;

    int mTotalItemCount = 0;
    int mVisibleItemCount = 0;
    int mFirstVisibleItem = -1;

    public interface LoadMoreListViewCallback {

        public void onLoadMore();
    }

    /*
     * 是否正在加载
     */
    boolean isLoading = false;

    /**
     * Bound to the looper of the thread that constructs the view, normally the main thread, so
     * footer changes always run there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == EVENT_LISTVIEW_LOADRESULT) {
                RecentCallLoadView.this.isLoading = false;
                if (msg.arg1 == 0) {
                    RecentCallLoadView.this.mFooterView.setVisibility(View.GONE);
                } else {
                    RecentCallLoadView.this.mFooterText.setText("无更多数据");
                    RecentCallLoadView.this.mHandler.sendEmptyMessageDelayed(EVENT_REMOVE_FOOTERVIEW, 1000);
                }
            } else if (EVENT_REMOVE_FOOTERVIEW == what) {
                // Drops any other pending removal so the footer is hidden once.
                RecentCallLoadView.this.mHandler.removeMessages(EVENT_REMOVE_FOOTERVIEW);
                RecentCallLoadView.this.mFooterView.setVisibility(View.GONE);
            }
            return false;
        }
    });


    public RecentCallLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecentCallLoadView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mListViewCallback = null;
        setOnScrollListener(this);
        setFooterDividersEnabled(false);
        mFooterView = View.inflate(context, R.layout.list_footer_view, null);
        mFooterText = (TextView) mFooterView.findViewById(R.id.footerText);
        setItemsCanFocus(false);
        this.addFooterView(mFooterView);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public void setListViewCallback(LoadMoreListViewCallback callback) {
        mListViewCallback = callback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The count includes the footer, since addFooterView wraps the adapter, so at least three
        // rows plus the footer are needed before loading more.
        if (scrollState == SCROLL_STATE_IDLE && null != mFooterView && getAdapter().getCount() > 3) {

            if (mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount) {

                int visibility = mFooterView.getVisibility();
                // A visible footer with a load in progress is skipped, so a scroll stop does not
                // request another page until the result message clears isLoading.
                if (View.GONE == visibility || visibility == View.VISIBLE && !isLoading) {
                    mFooterView.setVisibility(View.VISIBLE);
                    isLoading = true;
                    mFooterText.setText("正在加载");
                    if (null != mListViewCallback) {
                        mListViewCallback.onLoadMore();
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.mTotalItemCount = totalItemCount;
        this.mFirstVisibleItem = firstVisibleItem;
        this.mVisibleItemCount = visibleItemCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = 0;
        // AT_MOST with a very large height makes ListView measure every row, so the view takes the
        // full height of its content instead of scrolling inside a fixed box.
        newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

}
