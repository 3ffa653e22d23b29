/*
 * Shows one contact's call history. The header comes from the CallItem passed as the "item" intent
 * extra, and the call buttons and phone rows start voice or video calls through CallUtil. A loader
 * fetches the matching call records, newest first. The list reloads on each onResume, 10 ms after
 * it runs, and whenever something changes under SipContentProvider.URI_CALLS. Each load copies all
 * rows into callItems, and loadMoreItem then reveals them 20 at a time as the user scrolls.
 * callItems and mCurrentItemIndex are shared by onLoadFinished, loadMoreItem and the scroll
 * callback, and each page step reports back to RecentCallLoadView through its handler so the
 * footer can change.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.CustomCursorLoader;
import cn.velvirio.sc_uni_app.utils.UIUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.vo.CallItem;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.storage.SipContentProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

public class RecentCallItemActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = RecentCallItemActivity.class.getCanonicalName();
    /**
     * Loader id used when restarting in initData and when matching in onCreateLoader and
     * onLoadFinished; deliveries for any other id are ignored.
     */
    public static final int LOADER_HISTORY = 1001;

    private final static int SECONDS_PER_MINUTE = 60;
    private final static int SECONDS_PER_HOUR = 60 * 60;
    private final static int SECONDS_PER_DAY = 24 * 60 * 60;

    /**
     * Page size for loadMoreItem: each call reveals up to this many more rows of callItems.
     */
    private static final int PAGE_NUM = 20;
    /**
     * Count of leading callItems currently handed to the adapter; loadMoreItem advances it by at
     * most PAGE_NUM and caps it at callItems.size().
     */
    private int mCurrentItemIndex = 0;

    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;
    protected TextView toolbarText;

    TextView userLabel;
    TextView nameLabel;

    TextView telLabel;
    TextView departLabel;
    LinearLayout departLayout;

    TextView mobileTel;
    RecentCallLoadView listView;
    View loadingView;
    LinearLayout mobileInfoView;

    ContactManager contactManager;

    ImageView videoCallBtn;
    ImageView sendMsgView;
    TextView tvSendMsg;
    ImageView audioCallBtn;

    private ContentObserver contentObserver;
    private SimpleRecentCallAdapter listAdapter;

    private CallItem item;
    /**
     * Every call record from the latest load, newest first; the list shows only the first
     * mCurrentItemIndex of them.
     */
    private ArrayList<CallItem> callItems = new ArrayList<>();
    private RecentCallLoadView.LoadMoreListViewCallback callback = null;
    private String lastDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before anything below touches appBarLayout or the labels, or those
        // calls would fail with a NullPointerException.
        initEvent();
        contactManager = ContactManager.getInstance(this);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // A fully expanded bar hides the toolbar title and a fully collapsed one shows it.
                // In between, the title appears only once the bar has moved more than 255 pixels:
                // offset -300 gives alpha -45 and shows it, while offset -100 gives 155 and hides
                // it.
                if (verticalOffset == 0) {
                    toolbarText.setVisibility(View.GONE);
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    toolbarText.setVisibility(View.VISIBLE);
                } else {
                    int alpha = 255 - Math.abs(verticalOffset);
                    if (alpha < 0){
                        Log.e("alpha", String.valueOf(alpha));
                        toolbarText.setVisibility(View.VISIBLE);
                    } else {
                        toolbarText.setVisibility(View.GONE);
                    }
                }
            }
        });
        UIUtils.setActionBarMenu(this, true);
        UIUtils.enableActionBarBack(this);

        // The extra must hold a serialized CallItem; when it is absent the header stays empty and
        // no click listeners are set.
        item = (CallItem)getIntent().getSerializableExtra("item");

        if (item != null) {
            telLabel.setText(item.tel);
            // department is compared with equals, so it must not be null; an empty string hides
            // the department row.
            if (item.department.equals("")) {
                departLayout.setVisibility(View.GONE);
            } else {
                departLayout.setVisibility(View.VISIBLE);
                departLabel.setText(item.department);
            }
            buildMobileTel();
            ((View)telLabel.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeCall("voice_call", item.tel);
                }
            });

            videoCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeCall("video_call", item.tel);
                }
            });
            audioCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeCall("voice_call", item.tel);
                }
            });

            // The avatar label keeps only the last two characters of the name, e.g. "ABCD" shows
            // "CD"; names of two characters or fewer are shown whole, and name must not be null.
            if (item.name.length() > 2) {
                String sub = item.name.substring(item.name.length() - 2);
                userLabel.setText(sub);
            } else {
                userLabel.setText(item.name);
            }
            toolbarText.setText(item.name);
            nameLabel.setText(item.name);
        }
        callback = new RecentCallLoadView.LoadMoreListViewCallback() {
            @Override
            public void onLoadMore() {
                // loadMoreItem advances mCurrentItemIndex first, so the selection uses the new
                // count. Going from 20 to 40 rows selects position 20, the first row of the page
                // just added; with 20 or fewer rows the index itself is selected.
                loadMoreItem();
                if (mCurrentItemIndex - PAGE_NUM > 0)
                    listView.setSelection(mCurrentItemIndex - PAGE_NUM);
                else
                    listView.setSelection(mCurrentItemIndex);
            }
        };
        listView.setListViewCallback(callback);
        initDataObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Handler is created on the main thread, so initData runs there 10 ms later, and every
        // return to the activity reloads the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 10);
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate; otherwise the content resolver
        // would keep holding the observer and, through it, this activity.
        destroyDataObserver();
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_recent_item;
    }

    @Override
    public void initView() {

    }

    private void initEvent() {
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarText = (TextView) findViewById(R.id.toolbar_title);

        userLabel = (TextView) findViewById(R.id.user_label);
        nameLabel = (TextView) findViewById(R.id.name_label);
        telLabel = (TextView) findViewById(R.id.tel);
        departLabel = (TextView) findViewById(R.id.depart);
        departLayout = (LinearLayout) findViewById(R.id.departLayout);
        mobileTel = (TextView) findViewById(R.id.mobile_phone_tel);

        videoCallBtn = (ImageView) findViewById(R.id.video_call);
        listView = (RecentCallLoadView) findViewById(R.id.listView);
        loadingView = findViewById(R.id.loading);
        mobileInfoView = (LinearLayout) findViewById(R.id.second_phone);
        sendMsgView = (ImageView) findViewById(R.id.btn_msg);
        tvSendMsg = (TextView) findViewById(R.id.tv_msg);
        audioCallBtn = (ImageView) findViewById(R.id.btn_call);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that back() can apply the slide-out transition instead of the
        // default one.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void back() {
        finish();
        lastDate = null;
        // overridePendingTransition right after finish sets the animation used for closing this
        // activity.
        this.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }


    private void makeCall(String type, String tel) {
        CallUtil.makeCall(this, this.sipContext, type, tel);
    }


    /**
     * 初始化通话记录观察者
     */
    private void initDataObserver() {
        // The observer watches URI_CALLS and its descendants. Any change reloads the list; the
        // loader's selection keeps only this contact's calls (item.tel is the "remote" column,
        // which a single row's remote_id need not equal).
        this.getContentResolver().registerContentObserver(SipContentProvider.URI_CALLS, true,
                contentObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        initData();
                    }
                });
    }

    /**
     * 取消数据库监听
     */
    private void destroyDataObserver() {
        // contentObserver is only assigned once the registration in initDataObserver has run.
        if (null != contentObserver) {
            this.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private CallItem buildItem(Cursor cursor) {
        // A null or unknown type string makes valueOf throw; the exception is logged and the media
        // type stays None.
        String mTypeStr = cursor.getString(
                cursor.getColumnIndex("type"));
        SipCallMediaType mType = SipCallMediaType.None;
        try {
            mType = SipCallMediaType.valueOf(mTypeStr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // The status column uses the same fallback: anything that does not name a
        // SipCallStatusType is treated as Missed.
        String sTypeStr = cursor.getString(cursor.getColumnIndex("status"));
        SipCallStatusType sType = SipCallStatusType.Missed;
        try {
            sType = SipCallStatusType.valueOf(sTypeStr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        String remote = cursor.getString(cursor.getColumnIndex("remote_id"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start"));
        long endTime = 0;
        // getColumnIndex returns -1 when the cursor has no end column; the end time then stays 0.
        if (cursor.getColumnIndex("end") < 0) {

        } else {
            endTime = cursor.getLong(cursor.getColumnIndex("end"));
        }
        // remote_id fills both of the first two string arguments, with an empty department and 0
        // for the int argument.
        return new CallItem(sType, remote, remote, "", startTime, endTime, 0, mType);
    }

    private void buildMobileTel() {
        if (item != null) {
            // The mobile row is shown only when item.tel matches an org member with a non-empty
            // mobile number; tapping it places a voice call to that mobile, not to item.tel.
            final OrgMember orgMember = ContactManager.getInstance(this).getOrgMemberByTel(item.tel);
            if (orgMember == null) {
                mobileInfoView.setVisibility(View.GONE);
                return;
            }
            final String mobile = orgMember.getMemMobile();
            if (mobile != null && !mobile.equals("")) {
                mobileInfoView.setVisibility(View.VISIBLE);
                mobileTel = (TextView) findViewById(R.id.mobile_phone_tel);
                mobileTel.setText(mobile);
                mobileInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeCall("voice_call", mobile);
                    }
                });
            } else {
                mobileInfoView.setVisibility(View.GONE);
            }
        }
    }

    private void initData() {
        // restartLoader drops any previous load for this id and starts a fresh query; the loading
        // view then stays visible until onLoadFinished calls stopLoading.
        this.getSupportLoaderManager().restartLoader(LOADER_HISTORY, null, this);
        playLoading();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (LOADER_HISTORY == id) {
            CustomCursorLoader cursorLoader = new CustomCursorLoader(this) {
                @Override
                protected Cursor createCursor() {
                    // The query runs through sipContext's call history manager with whatever
                    // projection, selection and sort this loader was given below.
                    Cursor cursor = sipContext.getCallHistoryManager()
                            .query(getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
                    return cursor;
                }
            };
            // Only records whose remote equals item.tel and whose running_num equals
            // item.runningNum are loaded, latest start first; item must therefore be set before
            // the first initData.
            cursorLoader.setSelection("remote=? AND running_num=?");
            cursorLoader.setSelectionArgs(new String[]{item.tel, String.valueOf(item.runningNum)});
            cursorLoader.setSortOrder("start DESC");
            return cursorLoader;
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor and closes it; it is only copied into callItems here, from the
        // first row, since the loader can deliver the same cursor again.
        if (null == loader || null == cursor) {
            return;
        }
        if (LOADER_HISTORY == loader.getId()) {
            // Clearing first means each delivery replaces callItems rather than appending to the
            // previous result.
            callItems.clear();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                CallItem item = buildItem(cursor);
                callItems.add(item);
            }
            // Reveals the next page from the refreshed callItems and reports to the list view
            // before the loading view is hidden.
            loadMoreItem();
            stopLoading();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    public void loadMoreItem() {
        ArrayList<CallItem> list = new ArrayList();
        // The message goes to RecentCallLoadView's own handler, since its getHandler is
        // overridden; arg1 1 means nothing more to show, 0 means a page was added.
        Message loadResultMessage = Message.obtain();
        loadResultMessage.what = RecentCallLoadView.EVENT_LISTVIEW_LOADRESULT;

        // 如果已经加载到最后一条记录了
        if (callItems.size() == mCurrentItemIndex) {
            // 标志为true
            loadResultMessage.arg1 = 1;
            // An empty callItems with nothing shown also ends here, so no adapter is set in that
            // case.
            this.listView.getHandler().sendMessage(loadResultMessage);
            return;
        } else {
            // 往后加２０条记录
            if (callItems.size() <= mCurrentItemIndex + PAGE_NUM) {
                mCurrentItemIndex = callItems.size();
            } else {
                mCurrentItemIndex += PAGE_NUM;
            }
        }
        // With 45 records, successive calls show 20, 40 and then 45 rows; a fourth call finds 45
        // == 45 and only reports the end. Each call copies the first mCurrentItemIndex records
        // into a new list and replaces the adapter.
        for (int i = 0; i < mCurrentItemIndex; i++) {
            list.add(callItems.get(i));
        }
        // 标志为false
        loadResultMessage.arg1 = 0;
        listAdapter = new SimpleRecentCallAdapter(this, list);
        this.listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        this.listView.getHandler().sendMessage(loadResultMessage);
    }

    /**
     * 播放加载
     */
    private void playLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }


    /**
     * 停止播放
     */
    private void stopLoading() {
        // clearAnimation stops any animation running on the loading view before it is hidden.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Adapter for this screen: every row is disabled, so taps do nothing, and a date header
     * appears only on rows that start a new day.
     */
    class SimpleRecentCallAdapter extends RecentCallAdapter {

        public SimpleRecentCallAdapter(Context context, List<CallItem> list) {
            super(null, context, list);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The first row always shows its date header; later rows show it only when their day
            // differs from the row above.
            boolean flag = true;
            CallItem item = getItem(position);
            if (position > 0) {
                CallItem preData = getItem(position - 1);
                flag = isShowedTimeShow(preData, item);
            }
            // A null item returns no view; otherwise a recycled convertView is reused as is and
            // only refilled by setupView.
            if (null == item) {
                return null;
            } else if (null == convertView) {
                convertView = createView(parent, item);
            }
            if (null != convertView) {
                setupView(convertView, item, flag);
            }
            return convertView;
        }

        /**
         * Both times are formatted as yyyy/MM/dd HH:mm:ss and cut at the first space, so only the
         * calendar day is compared; getDate must return non-null for the cut to work.
         */
        private boolean isShowedTimeShow(CallItem preData, CallItem data) {
            String gridTime = getDate(preData.time);
            String preTime = gridTime.substring(0, gridTime.indexOf(" "));

            String gotoTime = getDate(data.time);
            String time = gotoTime.substring(0, gotoTime.indexOf(" "));

            return !time.equals(preTime) ? true : false;

        }

        @Override
        protected View createView(ViewGroup parent, CallItem item) {
            return UIUtils.loadView(this.context, parent, R.layout.item_recent_call_complex);
        }

        private void setupView(View view, CallItem item, boolean flag) {
            if (null == view || null == item) {
                return;
            }
            String gotoTime = getDate(item.time);
            String time = gotoTime.substring(0, gotoTime.indexOf(" "));
            RelativeLayout itemTime = (RelativeLayout) view.findViewById(R.id.show_date);
            TextView callType = (TextView) view.findViewById(R.id.call_type);
            TextView tvDuration = (TextView) view.findViewById(R.id.duration);
            TextView tvTime = (TextView) view.findViewById(R.id.time);
            TextView dateView = (TextView) view.findViewById(R.id.date);
            ImageView typeImageView = (ImageView) view.findViewById(R.id.type_img);

            if (callType != null) {
                // Labels cover Incoming, Outgoing, Missed and Failed; any other status leaves the
                // text unchanged.
                switch (item.type) {
                    case Incoming:
                        callType.setText("呼入");
                        break;
                    case Outgoing:
                        callType.setText("呼出");
                        break;
                    case Missed:
                        callType.setText("未接");
                        break;
                    case Failed:
                        callType.setText("未接通");
                        break;
                }
            }
            // itemTime and dateView are used without a null check, so the item layout must contain
            // show_date and date.
            if (flag) {
                itemTime.setVisibility(View.VISIBLE);
                dateView.setText(time);
            } else
                itemTime.setVisibility(View.GONE);
            if (tvDuration != null) {
                tvDuration.setText(formatDuration(item.duration));
            }
            if (tvTime != null) {
                // Keeps the text between the space and the last colon, i.e. HH:mm, so a time part
                // of 13:05:09 shows as 13:05.
                int index = gotoTime.lastIndexOf(":");
                tvTime.setText(gotoTime.substring(gotoTime.indexOf(" ") + 1, index));
            }
            if (typeImageView != null) {
                // Audio calls get one icon, and every other media type, None included, gets the
                // other.
                if (item.mType == SipCallMediaType.Audio) {
                    typeImageView.setImageResource(R.drawable.icon_list_dianhua);
                } else {
                    typeImageView.setImageResource(R.drawable.icon_list_shipin);
                }
            }
        }
    }

    /**
     * Turns milliseconds into day, hour, minute and second parts, omitting zero parts. Exactly
     * 60 s prints 1 minute; 3 725 000 ms prints 1 hour, 2 minutes, 5 seconds. Under one second the
     * result is an empty string.
     */
    String formatDuration(long duration) {
        long tempDuration = duration;
        int day = 0;
        int hour = 0;
        int minute = 0;
        // Long division already truncates to whole seconds, so 1 999 ms counts as 1 second;
        // negative durations fail every check below and also give an empty string.
        int second = (int) Math.floor(tempDuration / 1000);

        // Each unit subtracts what it took before the next check: 90 061 s gives 1 day, leaving 3
        // 661 s, then 1 hour, leaving 61 s, then 1 minute and 1 second.
        if (second >= SECONDS_PER_DAY) {
            day = second / SECONDS_PER_DAY;
            second -= day * SECONDS_PER_DAY;
        }
        if (second >= SECONDS_PER_HOUR) {
            hour = second / SECONDS_PER_HOUR;
            second -= hour * SECONDS_PER_HOUR;
        }
        if (second >= SECONDS_PER_MINUTE) {
            minute = second / SECONDS_PER_MINUTE;
            second -= minute * SECONDS_PER_MINUTE;
        }
        StringBuilder sb = new StringBuilder();

        if (day > 0) {
            sb.append(day).append(this.getString(R.string.fmt_days));
        }
        if (hour > 0) {
            sb.append(hour).append(this.getString(R.string.fmt_hours));
        }
        if (minute > 0) {
            sb.append(minute).append(this.getString(R.string.fmt_minutes));
        }
        if (second > 0) {
            sb.append(second).append(this.getString(R.string.fmt_seconds));
        }
        return sb.toString();

    }

    public String getDate(Date time) {
        String temp = null;
        try {
            // The single space in the pattern is what callers split on to separate the day from
            // the time.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss");
            temp = sdf.format(time);
        } catch (Exception e) {
            // Any exception from format yields null instead of propagating.
            return null;
        }
        return temp;
    }

    private void gotoMsg(String mTel) {
    }

}
