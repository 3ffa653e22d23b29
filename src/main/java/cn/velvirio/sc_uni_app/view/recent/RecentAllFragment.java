/*
 * Shows the call history as a list. initData restarts a cursor loader that queries the SIP call
 * history, newest first. Each row becomes a CallItem whose name and department come from the
 * contact store, and the list is handed to a new RecentCallAdapter. Reloads go through initData,
 * which runs only when sipContext is registered; it is called from initView, onResume, a content
 * observer on the calls URI, and a broadcast receiver for contact load and reset events. initView
 * registers the observer and receiver, and onDestroyView removes them with the loader. Tapping a
 * row dials back, and the adapter's next button opens the detail activity through
 * handleItemAction.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.dao.PhoneInfoDBManager;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.CustomCursorLoader;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.vo.CallItem;
import cn.velvirio.sc_uni_app.widget.ScrollListenerLinearLayout;
import cn.velvirio.sc_uni_app.widget.ScrollListenerListView;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.storage.SipContentProvider;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.sc_base.log.SCLog;

public class RecentAllFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, IRecentCallItemAction {
    private final static String TAG = RecentAllFragment.class.getCanonicalName();
    /** 通话记录列表Loader id */
    public final static int LOADER_CALLS = 1002;

    /** 列表控件 */
    protected ScrollListenerListView listView;
    /** 加载中显示控件 */
    protected View loadingView;
    /** 无数据控件 */
    protected ScrollListenerLinearLayout noList;
    protected TextView tvEmpty;
    /** List Adapter */
    protected RecentCallAdapter listAdapter;

    /** 列表滚动监听 */
    protected ScrollListenerListView.OnListScrollListener onListScrollListener;
    /** 数据监控 */
    private ContentObserver contentObserver;
    /**
     * Null whenever no receiver is registered, so registerReceiver and unregisterReceiver use it
     * as the flag against registering or unregistering twice.
     */
    private BroadcastReceiver contactReceiver;

    /**
     * 取得当前类的新实例
     *
     * @return
     */
    public static RecentAllFragment getInstance() {
        // The arguments bundle is empty; no argument is read anywhere in this class.
        RecentAllFragment fragment = new RecentAllFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recent_call_list;
    }

    @Override
    protected void initView() {
        listView = (ScrollListenerListView) rootView.findViewById(R.id.listView);
        loadingView = rootView.findViewById(R.id.ll_loading);
        noList = (ScrollListenerLinearLayout) rootView.findViewById(R.id.noList);
        tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);

        // The ListView shows noList instead of itself whenever the adapter is null or has no rows,
        // which is the state before the first load.
        listView.setEmptyView(noList);

        // 列表的click事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // RecentCallAdapter.setupView tags each row view with its CallItem, so the tag is
                // the clicked call.
                CallItem item = (CallItem) view.getTag();
                handleItemClicked(item);
            }
        });
        // 列表的滚动监听
        listView.setOnListScrollListener(onListScrollListener);
        // 如果没有列表, 也要监听滚动时间,执行滚动显示<上,下>导航按钮
        noList.setOnLayoutMoveListener(new ScrollListenerLinearLayout.OnLayoutMoveListener() {

            @Override
            public void onHorizontalMove(boolean moveRight) {

            }

            @Override
            public void onVerticalMove(boolean moveDown) {
                // Vertical drags on the empty layout are reported as scrolls, so the navigation
                // buttons still react when there is no list; the field is read on every move, so a
                // listener set later is picked up here.
                if (onListScrollListener != null)
                    onListScrollListener.onScroll(moveDown, false);
            }
        });

        // The observer and receiver each call initData again when calls or contacts change.
        initDataObserver();
        initData();
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the loader, so the list is rebuilt even when nothing changed.
        initData();
    }

    @Override
    public void onDestroyView() {
        // Receiver, observer and loader are released before the view goes, so none of them can
        // call initData against a destroyed view.
        unregisterReceiver();
        destroyDataObserver();
        getLoaderManager().destroyLoader(LOADER_CALLS);
        super.onDestroyView();
    }

    protected void registerReceiver() {
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    initData();
                }
            };
            IntentFilter filter = new IntentFilter();
            // Both contact events reload the list, because names and departments are resolved from
            // contacts while rows are built.
            filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
            filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
            mContext.registerReceiver(contactReceiver, filter);
        }
    }

    protected void unregisterReceiver() {
        if (contactReceiver != null) {
            mContext.unregisterReceiver(contactReceiver);
            contactReceiver = null;
        }
    }

    /**
     * 为监控通话状态数据, 设置数据监控
     */
    private void initDataObserver() {
        // new Handler() binds to the looper of the calling thread, the one running initView, so
        // onChange runs there; passing true to registerContentObserver also reports changes to
        // URIs under URI_CALLS.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                initData();
            }
        };
        mContext.getContentResolver().registerContentObserver(SipContentProvider.URI_CALLS, true, contentObserver);
    }

    /**
     * 销毁数据监控
     */
    private void destroyDataObserver() {
        if (contentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * 从游标中构建List Item
     *
     * @param cursor
     * @return
     */
    protected CallItem buildItem(Cursor cursor) {
        // An unknown or null type string makes valueOf throw; the exception is logged and the row
        // falls back to SipCallMediaType.None, which is later dialled and shown as voice.
        String strType = cursor.getString(cursor.getColumnIndex("type"));
        SipCallMediaType mType = SipCallMediaType.None;
        try {
            mType = SipCallMediaType.valueOf(strType);
        } catch (Exception ex) {
            SCLog.e(TAG, ex.getMessage());
        }

        String strStatus = cursor.getString(cursor.getColumnIndex("status"));
        // An unparseable status falls back to Missed, so the row is drawn red.
        SipCallStatusType status = SipCallStatusType.Missed;
        try {
            status = SipCallStatusType.valueOf(strStatus);
        } catch (Exception ex) {
            SCLog.e(TAG, ex.getMessage());
        }

        String tel = cursor.getString(cursor.getColumnIndex("remote"));
        // The number is the display name unless a contact lookup below replaces it.
        String name = tel;
        String dept = "";
        long start = cursor.getLong(cursor.getColumnIndex("start"));
        long end = 0;
        // getColumnIndex returns -1 for a column the query did not return, so end, count and
        // running_num stay 0 when absent.
        if (cursor.getColumnIndex("end") >= 0)
            end = cursor.getLong(cursor.getColumnIndex("end"));

        int count = 0;
        if (cursor.getColumnIndex("count") >= 0)
            count = cursor.getInt(cursor.getColumnIndex("count"));

        long running_num = 0;
        if (cursor.getColumnIndex("running_num") >= 0)
            running_num = cursor.getLong(cursor.getColumnIndex("running_num"));

        int dataType = CallItem.DATA_TYPE_GROUP;

        // Lookups run in a fixed order: talk group, then organisation member, then local contact,
        // else DATA_TYPE_OTHER. A number that matches both a group and a member shows as the
        // group.
        DispGroup dispGroup = ContactManager.getInstance(mContext)
                .getDispGroupByTel(tel);
        if (dispGroup != null) {// 对讲组
            name = dispGroup.getGroupName();
            dept = "对讲组";
            dataType = CallItem.DATA_TYPE_GROUP;
        } else {
            OrgMember orgMember = ContactManager.getInstance(mContext)
                    .getOrgMemberByAllTel(tel);
            if (orgMember != null) { // 组织成员
                name = orgMember.getMemName();
                OrgDept orgDept = ContactManager.getInstance(mContext)
                        .getOrgDeptById(orgMember.getDeptId());
                if (orgDept != null) {
                    dept = orgDept.getDeptName();
                }
                dataType = CallItem.DATA_TYPE_MEMBER;
            } else {
                LocalContact localContact = ContactManager
                        .getInstance(mContext).getLocalContactByAllTel(tel);
                if (localContact != null) { // 本地联系人
                    name = localContact.getName();
                    dataType = CallItem.DATA_TYPE_LOCAL;
                } else { // 陌生来电

                    dataType = CallItem.DATA_TYPE_OTHER;
                }
            }
        }

        CallItem item = new CallItem(status, name, tel, dept, start, end, count, mType);
        item.runningNum = running_num;
        item.dataType = dataType;

        if (dataType == CallItem.DATA_TYPE_OTHER && StringUtils.isCellPhone(tel)) {
            PhoneInfoDBManager.getInstance(mContext).getPhoneInfoDao();
        }

        return item;
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        // Silently does nothing without a sipContext. When unregistered it shows a toast and keeps
        // the current list. isAdded guards getLoaderManager, which needs an attached fragment.
        if (sipContext == null)
            return;

        if (!sipContext.isRegistered()) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
            return;
        }

        if (mContext != null && isAdded()) {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
            // The loading view stays visible until onLoadFinished calls stopLoading.
            playLoading();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same checks are repeated because the loader manager may call this directly;
        // returning null yields no loader and no data.
        if (sipContext == null)
            return null;

        if (!sipContext.isRegistered()) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
            return null;
        }

        if (LOADER_CALLS == id && mContext != null) {
            // createCursor is overridden so the query goes through the call history manager
            // instead of a content resolver. The projection, selection and arguments are whatever
            // the loader holds, and only the sort order is set.
            CursorLoader cursorLoader = new CustomCursorLoader(mContext) {
                @Override
                protected Cursor createCursor() {
                    return sipContext.getCallHistoryManager().queryAllCalls(getProjection(),
                            getSelection(), getSelectionArgs(), getSortOrder());
                }
            };
            // Sorting by start descending puts the newest call at position 0.
            cursorLoader.setSortOrder("start DESC");
            return cursorLoader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no cursor the loading view is left visible.
        if (data == null)
            return;

        // Items are built on the thread that delivers the result, and every row costs up to three
        // contact lookups in buildItem.
        final List<CallItem> items = new ArrayList<>();
        // The loader owns the cursor and closes it, and can deliver the same cursor again, so the
        // rows are read from the first one and the cursor is left open.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            CallItem item = buildItem(data);
            items.add(item);
        }

        // The adapter is swapped on the main thread, and each load replaces the previous adapter
        // with a new one over a fresh list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listAdapter = createListAdapter(items);
                listView.setAdapter(listAdapter);
            }
        });

        // stopLoading runs straight away, which can be before the posted adapter swap.
        stopLoading();
    }

    /**
     * Creates the list adapter of items.
     *
     * @param items
     * @return
     */
    protected RecentCallAdapter createListAdapter(List<CallItem> items) {
        // The fragment is passed as the IRecentCallItemAction, so the adapter's next-button clicks
        // come back to handleItemAction.
        return new RecentCallAdapter(this, getActivity(), items);
    }

    /**
     * 加载中显示
     */
    protected void playLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载完成设置
     */
    protected void stopLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * 列表条目的单击事件, 默认为拨打电话或视频
     *
     * @param item
     */
    protected void handleItemClicked(CallItem item) {
        // Only Video media calls back as video; every other type, including the None fallback,
        // dials a voice call.
        if (item.mType == SipCallMediaType.Video) {
            makeCall("video_call", item.tel);
        } else {
            makeCall("voice_call", item.tel);
        }
    }

    protected void makeCall(String callType, String remote) {
        CallUtil.makeCall(mContext, sipContext, callType, remote);
    }

    @Override
    public void handleItemAction(String action, CallItem item) {
        // The action string is not checked; every action opens RecentCallItemActivity with the
        // CallItem as the "item" extra and a right-to-left slide.
        Intent intent = new Intent(getActivity(), RecentCallItemActivity.class);
        intent.putExtra("item", item);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    /**
     * 设置列表滚动时监听
     *
     * @param onListScrollListener
     */
    public void setOnListScrollListener(ScrollListenerListView.OnListScrollListener onListScrollListener) {
        // initView hands this field to the list view only once, so it must be set before initView
        // for list scrolls to be reported.
        this.onListScrollListener = onListScrollListener;
    }

    protected int getLoaderId() {
        return LOADER_CALLS;
    }
}
