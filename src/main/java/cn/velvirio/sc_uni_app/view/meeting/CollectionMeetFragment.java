/*
 * Shows the signed-in user's saved meetings from the local database in a list, sorted by
 * descending stored index, with a placeholder view when there are none. In normal mode tapping a
 * row opens the meeting details. toggleEdit switches to an edit mode where rows can be dragged to
 * reorder, tapping opens a rename dialog, and the delete and clear buttons remove rows from both
 * the adapter and the database. initView must run first: it binds the views, obtains the DAO,
 * loads the data and registers a refresh receiver, which onDestroyView later unregisters.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.dao.CollectionMeetDao;
import cn.velvirio.sc_uni_app.dao.DBManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.meeting.list.CollectionMeetAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.authManage.UserBean;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeet;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingItem;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.DefaultItemTouchHelpCallback;
import cn.velvirio.sc_uni_app.widget.EditTextDialog;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.List;

/**
 * 收藏会议界面
 */
public class CollectionMeetFragment extends BaseFragment implements DefaultItemTouchHelpCallback.OnItemTouchCallbackListener, CollectionMeetAdapter.OnCollectionClickListener, DialogInterface.OnClickListener {

    private static final String TAG = CollectionMeetFragment.class.getCanonicalName();

    protected RecyclerView listView;
    protected View emptyView;


    protected LinearLayout llDelBtn;
    protected Button delMeetBtn;
    protected Button clearMeetBtn;
    private ItemTouchHelper itemTouchHelper;
    private DefaultItemTouchHelpCallback itemTouchHelpCallback;
    private CollectionMeetAdapter listAdapter;
    private CollectionMeetDao dao;

    /**
     * Edit-mode flag, changed only by toggleEdit: false makes a tap open the details screen, true
     * makes it open the rename dialog and enables dragging.
     */
    private boolean showEdit = false;
    /**
     * Rename dialog, built on the first edit-mode tap and reused afterwards; its tag holds the
     * CollectionMeet being renamed, which onClick reads back.
     */
    private EditTextDialog dialog;
    private BroadcastReceiver receiver;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_collection_meet;
    }

    @Override
    protected void initView() {
        listView = rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.empty);

        llDelBtn = rootView.findViewById(R.id.ll_del_item);
        delMeetBtn = rootView.findViewById(R.id.btn_delete_meet);
        clearMeetBtn = rootView.findViewById(R.id.btn_clear_meet);

        // Starts with the placeholder shown; initData later decides from the query result whether
        // the list appears.
        showListView(false);

        listView.setLayoutManager(new LinearLayoutManager(mContext));
        itemTouchHelpCallback = new DefaultItemTouchHelpCallback(this);
        // Dragging and swiping both start disabled. toggleEdit turns dragging on only in edit
        // mode, and nothing here turns swiping on.
        itemTouchHelpCallback.setCanDrag(false);
        itemTouchHelpCallback.setCanSwipe(false);

        itemTouchHelper = new ItemTouchHelper(itemTouchHelpCallback);
        itemTouchHelper.attachToRecyclerView(listView);

        // The DAO must exist before initData runs its query and before either button handler
        // deletes rows.
        dao = DBManager.getInstance(mContext).getDaoSession().getCollectionMeetDao();
        delMeetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog dialog = new BaseDialog(mContext);
                dialog.builder().setMessage(R.string.meeting_recent_delete).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rows the adapter removes as checked are also deleted from the
                        // database in one transaction, so the stored list matches what is shown.
                        dao.deleteInTx(listAdapter.removeChecked());
                    }
                }).show();
            }
        });
        clearMeetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog dialog = new BaseDialog(mContext);
                dialog.builder().setMessage(R.string.meeting_recent_clear).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CollectionMeet> list = listAdapter.getList();
                        // The database rows are deleted before the adapter is cleared, while the
                        // list still holds the items.
                        dao.deleteInTx(list);
                        listAdapter.clear();
                    }
                }).show();
            }
        });


        // Loads the list before the receiver exists, so a refresh broadcast can only reload an
        // adapter that is already set up.
        initData();
        initReceiver();


    }


    @Override
    public void onDestroyView() {

        // Detaches the fragment from the touch callback and the adapter so neither keeps calling
        // back into a destroyed view.
        if (itemTouchHelpCallback != null) {
            itemTouchHelpCallback.setOnItemTouchCallbackListener(null);
        }
        if (listAdapter != null) {
            listAdapter.setOnCollectionClickListener(null);
        }
        destroyReceiver();
        super.onDestroyView();
    }


    private void initData() {
        // Stays null when no user is signed in; the adapter then receives null and the placeholder
        // is shown.
        List<CollectionMeet> list = null;
        UserBean userBean = DataModel.getInstance().getUserBean();
        if (userBean != null) {
            long userId = DataModel.getInstance().getUserBean().getUserId();
            // Filters by the current user's id. Because the order is descending by Index, the item
            // with the highest index appears first.
            list = dao.queryBuilder().where(CollectionMeetDao.Properties.UserId.eq(userId)).orderDesc(CollectionMeetDao.Properties.Index).build().list();
        }

        // The first call creates the adapter. Later calls, such as from the refresh broadcast,
        // reuse it with the new data and set it on the list again.
        if (listAdapter == null) {
            listAdapter = new CollectionMeetAdapter(mContext, list);
            listAdapter.setOnCollectionClickListener(this);
            listView.setAdapter(listAdapter);
        } else {
            listAdapter.setOnCollectionClickListener(this);
            listAdapter.setData(list);
            listView.setAdapter(listAdapter);
        }
        // For example, a null or empty result shows the placeholder, and three rows show the list.
        showListView(list != null && list.size() > 0);
    }

    protected void showListView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onSwiped(int position) {
        if (listAdapter != null) {
            listAdapter.swipeItem(position);
        }
    }

    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        CollectionMeet info1 = listAdapter.getItem(fromPosition);
        CollectionMeet info2 = listAdapter.getItem(toPosition);

        // swap the stored sort indexes of the two items
        int from = info1.getIndex();
        int to = info2.getIndex();

        // Each entity is saved right away, so a later reload sorted by Index keeps the new order.
        // For example, dragging row 0 (index 5) onto row 2 (index 3) stores 3 on the first item
        // and 5 on the second.
        info1.setIndex(to);
        info1.update();
        info2.setIndex(from);
        info2.update();

        // Whether the move is accepted depends on the adapter's own reordering of its rows.
        return listAdapter != null && listAdapter.moveItem(fromPosition, toPosition);
    }


    @Override
    public void onClickItem(int position) {
        CollectionMeet collectionMeet = listAdapter.getItem(position);

        // Outside edit mode a tap opens the details screen; inside edit mode it opens the rename
        // dialog.
        if (!showEdit) {
            MeetingItem meetingItem = new MeetingItem(collectionMeet);

            Intent intent = new Intent(getActivity(), MeetingInfoActivity.class);
            intent.putExtra(MeetingInfoActivity.EXTRA_MEETING_ITEM, meetingItem);
            // Tells the details screen that it was opened from the saved list.
            intent.putExtra(MeetingInfoActivity.EXTRA_FROM_COLLECTION, true);

            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {

            if (dialog == null) {
                dialog = new EditTextDialog.Builder(mContext)
                        .setTitle(R.string.meeting_collection_change_name)
                        .setHint(R.string.meeting_collection_change_name_hint)
                        .setOnConfirmListener(this).builder();
            }
            // Fills the dialog with the current name and tags it with the item, so the confirm
            // handler knows which row to rename.
            dialog.setText(collectionMeet.getMeetName());
            dialog.setTag(collectionMeet);
            dialog.show();
        }
    }


    /**
     * Confirm handler of the rename dialog, registered through setOnConfirmListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object tag = this.dialog.getTag();
        if (!(tag instanceof CollectionMeet)) {
            return;
        }

        String text = this.dialog.getText();
        // An empty name is refused with a toast and nothing is saved.
        if (TextUtils.isEmpty(text)) {
            ToastUtil.showToast(mContext, R.string.meeting_collection_change_name_toast);
            return;
        }
        CollectionMeetDao dao = this.dao;
        CollectionMeet item1 = (CollectionMeet) tag;
        // Reloads the row by id, renames and saves that copy, then swaps the old item for it in
        // the adapter.
        CollectionMeet item = dao.load(item1.getId());
        item.setMeetName(text);
        this.dao.updateInTx(item);

        listAdapter.updateItem(item1, item);
    }


    public void toggleEdit() {
        // Edit mode cannot be entered while the list is empty, but leaving edit mode is always
        // allowed.
        if (!showEdit && listAdapter.getList().size() == 0) {
            ToastUtil.showToast(getContext(), "没有会议可编辑");
            return;
        }
        showEdit = !showEdit;
        if (itemTouchHelpCallback != null) {
            itemTouchHelpCallback.setCanDrag(showEdit);
        }

        if (listAdapter != null) {
            listAdapter.setEdit(showEdit);
            // The delete and clear bar is visible only in edit mode.
            llDelBtn.setVisibility(showEdit ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isShowEdit() {
        return showEdit;
    }


    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initData();
            }
        };
        // Any broadcast with this action reloads the list from the database.
        IntentFilter filter = new IntentFilter("action_refresh_meet");
        mContext.registerReceiver(receiver, filter);
    }

    private void destroyReceiver() {
        if (receiver != null) {
            // Pairs with the registration in initReceiver; onDestroyView calls this before super.
            mContext.unregisterReceiver(receiver);
        }
    }


    /**
     * Checks or unchecks every row through the adapter, which decides what the delete button
     * removes.
     */
    public void choseAll(boolean isSelectAll) {
        listAdapter.choseAll(isSelectAll);
    }
}
