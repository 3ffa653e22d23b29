/*
 * Pull-to-refresh list built on a hidden header row whose top padding follows the finger. Touches
 * drive a four-state machine: pulling at the top goes through PULL to RELEASE once the header is
 * fully revealed, lifting in RELEASE enters REFRESHING and calls onRefresh, and onRefreshComplete
 * returns to DONE and hides the header again. setState is the only place that sets the header's
 * text and padding for each state.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表：列表在顶部时下拉超过头部高度后松开即回调 onRefresh，刷新结束调用 onRefreshComplete
 */
public class FreshListView extends ListView {

    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final TextView headerView;
    private final int headerHeight;
    private OnRefreshListener onRefreshListener;
    private OnClickListener onClickListener;
    private int state = STATE_DONE;
    private float startY = -1;

    public FreshListView(Context context) {
        this(context, null);
    }

    public FreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public FreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
        // A negative top padding equal to the height pushes the header's content out of view; the
        // DONE state restores this value.
        headerView.setPadding(0, -headerHeight, 0, 0);
        // Marked not selectable, so the header row cannot be clicked.
        addHeaderView(headerView, null, false);
    }

    public void setonRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * AdapterView 不接受点击监听：保存下来，手指在列表上抬起（未触发刷新）时回调
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    public void onRefreshComplete() {
        setState(STATE_DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This check runs before any refresh handling, so the stored click listener fires on every
        // lift except one that starts a refresh. That includes lifts while refreshing and lifts
        // when no refresh listener is set.
        if (ev.getAction() == MotionEvent.ACTION_UP && state != STATE_RELEASE && onClickListener != null) {
            onClickListener.onClick(this);
        }
        // While a refresh is running, pulls are ignored until onRefreshComplete resets the state.
        if (state == STATE_REFRESHING || onRefreshListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // -1 means not tracking; tracking starts only when position 0 is the first visible
                // row, and it can also begin during a move once a scroll brings that row to the
                // top.
                startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && getFirstVisiblePosition() == 0) {
                    startY = ev.getY();
                }
                if (startY >= 0) {
                    // Halving the travel adds resistance. With a header height of 132, a 200px
                    // pull gives offset 100, padding -32 and PULL, while a 300px pull gives 150
                    // and RELEASE.
                    float offset = (ev.getY() - startY) / 2;
                    // Upward movement leaves the padding and the state as they were.
                    if (offset > 0) {
                        headerView.setPadding(0, (int) offset - headerHeight, 0, 0);
                        setState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    onRefreshListener.onRefresh();
                } else {
                    setState(STATE_DONE);
                }
                startY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_PULL:
                headerView.setText("下拉刷新");
                break;
            case STATE_RELEASE:
                headerView.setText("松开刷新");
                break;
            case STATE_REFRESHING:
                headerView.setText("正在加载…");
                headerView.setPadding(0, 0, 0, 0);
                break;
            default:
                headerView.setText("");
                headerView.setPadding(0, -headerHeight, 0, 0);
                break;
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
