/*
 * Shows the meeting history as a list, read through a support LoaderManager cursor loader from the
 * SIP context's meeting history manager and turned row by row into MeetingItem objects. Both
 * onResume and a content observer on the meetings URI restart the loader, so the list is rebuilt
 * with a new adapter after each load. Edit mode, delete-selected and clear-all act on that current
 * adapter and delete stored rows by uuid through the history manager. The observer is registered
 * in onViewCreated and removed, with the loader, in onDestroyView.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CustomCursorLoader;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.meeting.list.RecentMeetingAdapter;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingItem;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.storage.MeetingContentProvider;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

public class RecentMeetFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = RecentMeetFragment.class.getCanonicalName();

    /**
     * Loader id passed to restartLoader and destroyLoader; onCreateLoader returns null for any
     * other id.
     */
    public static final int LOADER_MEETINGS = 1;

    private ContentObserver contentObserver;
    protected LinearLayout llDelBtn;
    protected Button delMeetBtn;
    protected Button clearMeetBtn;

    /**
     * 新建会议按钮.
     */
    protected Button newMeetingButton;
    /**
     * 会议记录.
     */
    protected ListView listView;
    protected View emptyView;

    private RecentMeetingAdapter adapter;
    /**
     * Kept outside the adapter because onLoadFinished replaces the adapter on every load and
     * copies this flag into the new one.
     */
    private boolean showEdit = false;

    public boolean isShowEdit() {
        return showEdit;
    }

    /**
     * Leaving edit mode is always allowed because a true showEdit short-circuits the check;
     * entering needs an adapter with at least one item. For example, with showEdit false and no
     * adapter or an empty list, only the toast is shown and the state stays false.
     */
    public void toggleEdit() {
        if (showEdit || (adapter != null && adapter.getList().size() > 0)) {
            showEdit = !showEdit;
            if (adapter != null) {
                adapter.setEdit(showEdit);
            }
            // llDelBtn is assigned in initView, so this must only run after the view has been
            // created.
            llDelBtn.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        }else {
            ToastUtil.showToast(getContext(), "没有会议可编辑");
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recent_meet;
    }

    @Override
    protected void initView() {
        newMeetingButton = rootView.findViewById(R.id.btn_new_meeting);
        listView = rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.empty);
        delMeetBtn = rootView.findViewById(R.id.btn_delete_meet);
        clearMeetBtn = rootView.findViewById(R.id.btn_clear_meet);
        llDelBtn = rootView.findViewById(R.id.ll_del_item);

        newMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), NewMeetingActivity.class);

                startActivity(intent);
            }
        });

        delMeetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored rows are deleted only when the positive button is pressed, and the
                // checked items are read at that moment, so changes to the selection while the
                // dialog is open are included.
                new BaseDialog(mContext).builder().
                        setMessage(R.string.meeting_recent_delete).
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (MeetingItem item : adapter.getDelList()) {
                                    sipContext.getMeetingHistoryManager().deleteByUUID(item.uuid);
                                }
                                adapter.removeChecked();
                            }
                        }).show();
            }
        });

        clearMeetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseDialog(mContext).builder().
                        setMessage(R.string.meeting_recent_clear).
                        setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes exactly the rows now in the adapter; rows dropped in
                                // onLoadFinished for lacking a host are not listed here and stay
                                // in storage.
                                for (MeetingItem item : adapter.getList()) {
                                    sipContext.getMeetingHistoryManager().deleteByUUID(item.uuid);
                                }
                                adapter.clear();
                            }
                        }).show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item ends the click without opening the details screen.
                MeetingItem item = adapter.getItem(position);
                if (item == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), MeetingInfoActivity.class);
                intent.putExtra(MeetingInfoActivity.EXTRA_MEETING_ITEM, item);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The list view switches to emptyView on its own whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once per view and paired with destroyDataObserver in onDestroyView.
        initDataObserver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so history written while another activity was in front is
        // shown.
        initData();
    }

    @Override
    public void onDestroyView() {
        // Stops observer callbacks and the loader before the view is torn down, so no reload
        // targets a destroyed list view.
        destroyDataObserver();

        getLoaderManager().destroyLoader(LOADER_MEETINGS);

        super.onDestroyView();
    }


    private void initDataObserver() {
        // The Handler binds to the calling thread's looper (the main thread in onViewCreated), so
        // onChange and initData run there.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                initData();
            }
        };

        // notifyForDescendants is true, so changes to child URIs below URI_MEETINGS also trigger a
        // reload.
        mContext.getContentResolver().registerContentObserver(
                MeetingContentProvider.URI_MEETINGS, true, contentObserver);
    }

    private void destroyDataObserver() {
        if (contentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Reads the row at the cursor's current position. Media type falls back to None and status to
     * Failed when the stored string, even a null one, does not name an enum constant, since
     * valueOf throws and the catch keeps the default. Members come from three parallel list
     * columns split by StringUtils.String2List.
     */
    private MeetingItem buildItem(Cursor cursor) {
        String mediaType = cursor.getString(cursor.getColumnIndex("type"));
        SipCallMediaType callMediaType = SipCallMediaType.None;
        try {
            callMediaType = SipCallMediaType.valueOf(mediaType);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        String status = cursor.getString(cursor.getColumnIndex("status"));
        SipCallStatusType callStatusType = SipCallStatusType.Failed;
        try {
            callStatusType = SipCallStatusType.valueOf(status);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        long start = cursor.getLong(cursor.getColumnIndex("start"));
        // The end column may be missing from the cursor; then end is 0 instead of reading index
        // -1.
        long end = cursor.getColumnIndex("end") >= 0 ?
                cursor.getLong(cursor.getColumnIndex("end")) : 0;
        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

        String hostTel = cursor.getString(cursor.getColumnIndex("host_tel"));
        String remote = cursor.getString(cursor.getColumnIndex("remote"));
        String remoteTels = cursor.getString(cursor.getColumnIndex("remote_tel"));
        String remoteTypes = cursor.getString(cursor.getColumnIndex("remote_type"));
        List<String> remoteNames = StringUtils.String2List(remote);
        List<String> remoteTelList = StringUtils.String2List(remoteTels);
        List<String> remoteTypeList = StringUtils.String2List(remoteTypes);
        MeetingMember host = null;
        List<MeetingMember> memberList = new ArrayList<>();
        if (remoteNames != null && remoteTelList != null && remoteTypeList != null) {
            // Members are built only when all three lists line up: with sizes 2, 2 and 1 no member
            // is built, host stays null and onLoadFinished drops the row.
            if (remoteTelList.size() == remoteNames.size() && remoteTelList.size() == remoteTypeList.size()) {
                for (int pos = 0; pos < remoteTelList.size(); pos++) {
                    String name = remoteNames.get(pos);
                    String tel = remoteTelList.get(pos);
                    String typeStr = remoteTypeList.get(pos);
                    SipMeetingMemberType type = SipMeetingMemberType.None;
                    MeetingMember member = null;
                    try {
                        type = SipMeetingMemberType.valueOf(typeStr);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // A Public member is resolved from the contact directory by phone number; if
                    // no contact matches, or for any other type, the member is built from the
                    // stored name, tel and parsed type.
                    if (SipMeetingMemberType.Public == type) {
                        // 通讯录
                        OrgMember orgMember = ContactManager.getInstance(mContext).getOrgMemberByTel(tel);
                        if (orgMember != null) {
                            member = new MeetingMember(orgMember);
                        }
                    }
                    if (member == null) {
                        member = new MeetingMember();
                        member.setName(name);
                        member.setTel(tel);
                        member.setMemberType(type);
                    }
                    // The member whose tel equals host_tel becomes the host instead of joining
                    // memberList; if several match, the last one is kept as host.
                    if (hostTel.equals(tel)) {
                        member.setHost(true);
                        host = member;
                    } else {
                        memberList.add(member);
                    }
                }
            }
        }

        MeetingItem item = new MeetingItem(callMediaType, callStatusType, start, end, host, memberList);
        item.uuid = uuid;
        return item;
    }

    private void initData() {
        // Both the observer and onResume call this, so loading is skipped while there is no
        // activity or sipContext is not yet set.
        if (getActivity() == null || sipContext == null) {
            return;
        }
        // restartLoader drops any load in progress and builds a fresh loader via onCreateLoader,
        // so each change runs a new query.
        getLoaderManager().restartLoader(LOADER_MEETINGS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_MEETINGS:
                // createCursor is overridden to query the history manager directly, passing
                // through the loader's projection, selection, arguments and sort order; only the
                // sort order is set here.
                CursorLoader cursorLoader = new CustomCursorLoader(mContext) {
                    @Override
                    protected Cursor createCursor() {
                        return sipContext.getMeetingHistoryManager().query(getProjection(), getSelection(),
                                getSelectionArgs(), getSortOrder());
                    }
                };
                // Newest meetings first by start time.
                cursorLoader.setSortOrder("start DESC");

                return cursorLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves the current adapter and list unchanged.
        if (cursor == null) {
            return;
        }
        List<MeetingItem> list = new ArrayList<>();
        // The loader owns the cursor and closes it, and can deliver the same cursor again, so the
        // rows are read from the first one and the cursor is left open.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final MeetingItem item = buildItem(cursor);
            // Rows without a host, including rows whose member columns did not line up, are left
            // out of the list.
            if (item.host == null) {
                continue;
            }
            list.add(item);
        }
        // A new adapter per load, with the edit flag copied so the rebuilt list stays in the
        // current mode.
        adapter = new RecentMeetingAdapter(mContext, list);
        adapter.setEdit(showEdit);
        // setAdapter is posted to the main looper's queue, so it runs on the main thread after
        // this callback returns and sets whichever adapter the field holds at that time.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Delegates to the current adapter, so a load must have finished first.
     */
    public void choseAll(boolean checked) {
        adapter.choseAll(checked);
    }

}
