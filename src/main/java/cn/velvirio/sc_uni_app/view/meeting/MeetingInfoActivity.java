/*
 * Shows one meeting taken from the launching intent and lets the user start it again, open a
 * new-meeting screen with its members filled in, edit its members, or save it as a named
 * collection. initView reads the MeetingItem and the collection flag, fills the header views,
 * builds the member grid adapter and attaches the click handlers. The buttons and grid are wired
 * only when the item is present, and later actions read the meetingItem field and the adapter's
 * items. Member edits go out through addMember to SelectMeetMemberActivity and come back in
 * onActivityResult, which replaces the grid contents.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.dao.CollectionMeetDao;
import cn.velvirio.sc_uni_app.dao.CollectionMeetMemberDao;
import cn.velvirio.sc_uni_app.dao.DBManager;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberChooseAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeet;
import cn.velvirio.sc_uni_app.vo.meeting.CollectionMeetMember;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingItem;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.EditTextDialog;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * Passes itself to the grid adapter as the constructor's third argument, alongside the host, and
 * provides addMember for this interface.
 */
public class MeetingInfoActivity extends BaseActivity implements IAddMemberAction {

    private static final String TAG = MeetingInfoActivity.class.getCanonicalName();

    /**
     * Intent extra keys are prefixed with the canonical class name, so callers must use these
     * constants rather than literal strings.
     */
    public static final String EXTRA_MEETING_ITEM = TAG + "extra_meeting_item";
    public static final String EXTRA_FROM_COLLECTION = TAG + "extra_collection";
    protected LinearLayout nameLayout;
    protected TextView tvName;
    protected TextView tvCollection;
    protected LinearLayout startLayout;
    protected TextView startTextView;
    protected TextView hostTextView;
    protected TextView tvType;
    protected TextView topTextView;
    protected TextView finishDeleteTextView;


    protected GridView gridView;
    protected Button startButton;
    protected Button renewButton;
    /**
     * Set in initView from the meeting's media type; it picks both the type label and the call
     * action used by startMeeting.
     */
    private boolean meetTypeVideo = false;

    /**
     * Holds the member list shown in the grid, with the host kept separately, which is why every
     * member count shown adds one.
     */
    private MeetingMemberChooseAdapter gridAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_meeting_info;
    }

    /**
     * Must run before any field below is used, because initView reads these views immediately
     * afterward.
     */
    private void initBindView() {
        nameLayout = (LinearLayout) findViewById(R.id.ll_name);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvCollection = (TextView) findViewById(R.id.tv_collection);
        startLayout = (LinearLayout) findViewById(R.id.ll_time_start);
        startTextView = (TextView) findViewById(R.id.tv_time_start);
        hostTextView = (TextView) findViewById(R.id.tv_host_name);
        tvType = (TextView) findViewById(R.id.tv_type);
        topTextView = (TextView) findViewById(R.id.tv_top);
        finishDeleteTextView = (TextView) findViewById(R.id.tv_finish_delete);
        gridView = (GridView) findViewById(R.id.gridView);
        startButton = (Button) findViewById(R.id.btn_start_meeting);
        renewButton = (Button) findViewById(R.id.btn_new_meeting);
    }

    private MeetingItem meetingItem;


    @Override
    public void initView() {
        initBindView();

        contactManager = ContactManager.getInstance(this);

        // The extra may be missing, in which case the else branch only shows an error text and no
        // handlers are attached.
        meetingItem = getIntent().getParcelableExtra(EXTRA_MEETING_ITEM);

        boolean isCollection = getIntent().getBooleanExtra(EXTRA_FROM_COLLECTION, false);


        if (meetingItem != null) {
            if (meetingItem.start == null) {
                startLayout.setVisibility(View.GONE);
            } else {
                // Duration is in milliseconds and is shown as hours plus leftover minutes. For
                // example, 5,430,000 gives 5,430,000 / 3,600,000 = 1 hour, then a remainder of
                // 1,830,000 / 60,000 = 30 minutes. Exactly 3,600,000 gives hours only, and 45,000
                // skips both parts and falls through to the under-a-minute text.
                StringBuilder builder = new StringBuilder();
                if (meetingItem.duration > 0) {
                    if (meetingItem.duration >= (60 * 60 * 1000)) {
                        builder.append(meetingItem.duration / (60 * 60 * 1000));
                        builder.append("小时");
                    }
                    if (meetingItem.duration % (60 * 60 * 1000) >= 60 * 1000) {
                        builder.append(meetingItem.duration % (60 * 60 * 1000) / (60 * 1000));
                        builder.append("分");
                    }
                    if (TextUtils.isEmpty(builder)) {
                        builder.append("小于1分钟");
                    }
                } else {
                    // Zero or negative durations also show as under one minute.
                    builder.append("小于1分钟");
                }

                // The format string receives the detailed start time and the duration text built
                // above.
                startTextView.setText(getString(R.string.meeting_info_time_format, DateUtils.formatDetail2(meetingItem.start), builder.toString()));
            }

            // Saved collection entries show the name the user gave them, while other meetings show
            // the host's name inside a format string, with a null name replaced by an empty
            // string.
            if (isCollection) {
                tvName.setText(meetingItem.name);
            } else {
                String name = meetingItem.host.getName() == null ? "" : meetingItem.host.getName();

                tvName.setText(getString(R.string.meeting_info_name_format, name));
            }


            hostTextView.setText(meetingItem.host.getName());
            // The host is not in members, so one is added to the count shown.
            topTextView.setText(getString(R.string.meeting_choose_member, meetingItem.members.size() + 1));
            meetTypeVideo = SipCallMediaType.Video == meetingItem.type;
            tvType.setText(meetTypeVideo ? R.string.meeting_video : R.string.meeting_audio);
            finishDeleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishDelete();
                }
            });
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMeeting();
                }
            });
            renewButton.setVisibility(View.VISIBLE);
            renewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renewMeeting();
                }
            });


            tvCollection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectionMeet();
                }
            });

            Boolean isCollect = getIntent().getBooleanExtra(EXTRA_FROM_COLLECTION, false);

            gridAdapter = new MeetingMemberChooseAdapter(this, meetingItem.host, this);

            // Only items opened from the collection list show the add tile and allow deleting
            // members.
            if (isCollect) {

                gridAdapter.setShowAdd(true);
                gridAdapter.setCanDelete(true);
            } else {
                gridAdapter.setShowAdd(false);
                gridAdapter.setCanDelete(false);
            }
            // stateChange shows the finish-delete text only while the grid is in delete mode, and
            // onDelete recomputes the count, again adding one for the host.
            gridAdapter.setDeleteCallback(new MeetingMemberChooseAdapter.DeleteCallback() {
                @Override
                public void stateChange(boolean isDelete) {
                    if (isDelete) {
                        finishDeleteTextView.setVisibility(View.VISIBLE);
                    } else {
                        finishDeleteTextView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onDelete() {
                    topTextView.setText(getString(R.string.meeting_choose_member, gridAdapter.getItems().size() + 1));
                }
            });
            gridView.setAdapter(gridAdapter);
            gridAdapter.addItems(meetingItem.members);

            // Hides the save action when the item is already a collection entry or when a saved
            // row with the same uuid exists.
            if (isCollection || isCollected(meetingItem.uuid)) {
                tvCollection.setVisibility(View.GONE);
            }
        } else {
            topTextView.setText("数据加载错误");
        }
    }


    private ContactManager contactManager;

    /**
     * Request code that onActivityResult matches to recognize the member picker's result.
     */
    protected static final int CODE_ADD_MEMBER = 1;

    /**
     * 发起会议
     */
    private void startMeeting() {
        // At least one member besides the host is required.
        if (gridAdapter.getItems().size() < 1) {
            ToastUtil.showToast(this, R.string.meeting_create_limit_toast);
            return;
        }
        // The meeting screen opens only from inside the Runnable handed to checkUseSimNetMeeting,
        // so it launches only if that check runs it.
        checkUseSimNetMeeting(sipContext, new Runnable() {
            @Override
            public void run() {
                String callType = meetTypeVideo ? "video_call" : "voice_call";

                // The adapter items are copied into an ArrayList because
                // putParcelableArrayListExtra accepts only that type.
                ArrayList<MeetingMember> list = new ArrayList<>();
                list.addAll(gridAdapter.getItems());

                Intent intent = new Intent(MeetingInfoActivity.this, MeetingActivity.class);
                intent.setAction(callType);
                intent.putExtra("extra_host", gridAdapter.getHost());
                intent.putExtra("extra_is_multi", sipContext.isSupportMultiScreen());
                intent.putParcelableArrayListExtra("extra_list", list);
                startActivity(intent);
            }
        });

    }


    /**
     * 重新创建
     */
    private void renewMeeting() {
        // The current user's entry is left out, and each other member is cloned; a member whose
        // clone throws is logged and dropped.
        long userId = DataModel.getInstance().getUserBean().getUserId();
        ArrayList<MeetingMember> members = new ArrayList<>();
        for (MeetingMember member : gridAdapter.getItems()) {
            if (member.getId() == userId) {
                continue;
            }
            try {
                members.add(member.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(MeetingInfoActivity.this, NewMeetingActivity.class);
        intent.putParcelableArrayListExtra("extra_meet_members", members);
        // Passes a boolean, true for video, rather than the media type itself.
        intent.putExtra("extra_meet_type", meetingItem.type == SipCallMediaType.Video);
        startActivity(intent);
    }


    /**
     * Turns the grid's delete mode off.
     */
    private void finishDelete() {
        gridAdapter.setShowDelete(false);
    }

    @Override
    public void addMember() {
        // Builds a preselection for the picker from the current members. Public members are looked
        // up as organization members by id, then by mobile number. Private members are looked up
        // as local contacts by id cast to int. Dial members pass only their number. Members that
        // cannot be found are left out of the preselection.
        ArrayList<SelectMember> selectedMembers = new ArrayList<>();
        ArrayList<String> outsideSelectedTels = new ArrayList<>();
        for (MeetingMember member : gridAdapter.getItems()) {
            if (member.getMemberType() == SipMeetingMemberType.Public) {
                OrgMember m = contactManager.getOrgMemberById(member.getId());
                if (m == null) {
                    m = contactManager.getOrgMemberByMobile(member.getTel());
                }
                if (m != null) {
                    selectedMembers.add(new SelectMember(m, member.getTel()));
                }
            } else if (member.getMemberType() == SipMeetingMemberType.Private) {
                LocalContact l = contactManager.getLocalContactById((int) member.getId());
                if (l != null) {
                    selectedMembers.add(new SelectMember(l, member.getTel()));
                }
            } else if (member.getMemberType() == SipMeetingMemberType.Dial) {
                outsideSelectedTels.add(member.getTel());
            }
        }
        Intent intent = new Intent(MeetingInfoActivity.this, SelectMeetMemberActivity.class);
        // Each extra is added only when its list is non-empty.
        if (selectedMembers.size() > 0) {
            intent.putParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_IN_SELECT_MEMBERS, selectedMembers);
        }
        if (outsideSelectedTels.size() > 0) {
            intent.putStringArrayListExtra(SelectMeetMemberActivity.EXTRA_IN_TELS, outsideSelectedTels);
        }
        startActivityForResult(intent, CODE_ADD_MEMBER);
    }


    /**
     * Returns true when a saved collection row with this record id exists; a null or empty id
     * returns false without querying.
     */
    public boolean isCollected(String recordId) {
        if (TextUtils.isEmpty(recordId)) {
            return false;
        }
        CollectionMeetDao dao = DBManager.getInstance(context).getDaoSession().getCollectionMeetDao();
        CollectionMeet collectionMeet = dao.queryBuilder().where(CollectionMeetDao.Properties.RecordId.eq(recordId)).build().unique();
        return collectionMeet != null;
    }


    /**
     * Created on first use and reused, and it is filled with the current displayed name each time
     * it is shown.
     */
    private EditTextDialog dialog;

    public void collectionMeet() {
        if (meetingItem == null || DataModel.getInstance().getUserBean() == null) {
            ToastUtil.showToast(this, R.string.meeting_info_toast_collection_err);
            return;
        }

        if (dialog == null) {
            dialog = new EditTextDialog.Builder(context)
                    .setTitle(R.string.meeting_collection_change_name)
                    .setHint(R.string.meeting_collection_change_name_hint)
                    .setOnConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the text through the outer field because the listener's own
                            // dialog parameter shadows it. An empty name only shows a toast and
                            // saves nothing.
                            String meetName = MeetingInfoActivity.this.dialog.getText();
                            if (TextUtils.isEmpty(meetName)) {
                                ToastUtil.showToast(context, R.string.meeting_collection_change_name_toast);
                            } else {
                                handleCollectionMeet(meetName);
                            }
                        }
                    })
                    .builder();
        }
        dialog.setText(tvName.getText());
        dialog.show();
    }

    public void handleCollectionMeet(String meetName) {
        try {
            if (meetingItem == null || DataModel.getInstance().getUserBean() == null) {
                ToastUtil.showToast(this, R.string.meeting_info_toast_collection_err);
                return;
            }
            long userId = DataModel.getInstance().getUserBean().getUserId();

            CollectionMeetDao collectionMeetDao = DBManager.getInstance(context).getDaoSession().getCollectionMeetDao();
            CollectionMeetMemberDao collectionMeetMemberDao = DBManager.getInstance(context).getDaoSession().getCollectionMeetMemberDao();

            // The new entry's index is the total row count before the insert, so it goes after all
            // existing rows. For example, with 3 rows stored it gets index 3.
            int count = (int) collectionMeetDao.count();
            CollectionMeet collectionMeet = new CollectionMeet();
            collectionMeet.setRecordId(meetingItem.uuid);
            collectionMeet.setMediaType(meetingItem.type);
            collectionMeet.setMeetName(meetName);
            collectionMeet.setHostTel(meetingItem.host.getTel());
            collectionMeet.setUserId(userId);
            collectionMeet.setIndex(count);
            // The returned row id is the key that ties each member row to this collection.
            long id = collectionMeetDao.insert(collectionMeet);

            List<CollectionMeetMember> collectionMeetMemberList = new ArrayList<>();

            // Saves one row for each member, then the host as the last row.
            for (MeetingMember member : meetingItem.members) {
                collectionMeetMemberList.add(new CollectionMeetMember(id, member.getId(), member.getName(), member.getMemberType(), member.getTel()));
            }
            collectionMeetMemberList.add(new CollectionMeetMember(id, meetingItem.host.getId(), meetingItem.host.getName(), meetingItem.host.getMemberType(), meetingItem.host.getTel()));

            // All member rows are inserted in a single transaction.
            collectionMeetMemberDao.insertInTx(collectionMeetMemberList);

            ToastUtil.showToast(this, R.string.meeting_info_toast_collection);

            tvCollection.setVisibility(View.GONE);

            // Broadcasts this action so other screens listening for it can reload their saved
            // meetings.
            Intent intent = new Intent("action_refresh_meet");
            sendBroadcast(intent);
        } catch (Exception e) {

            // Any exception during the save ends with the error toast instead of the success
            // message.
            ToastUtil.showToast(this, R.string.meeting_info_toast_collection_err);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful result from the member picker that carries data.
        if (resultCode == RESULT_OK && requestCode == CODE_ADD_MEMBER && data != null) {
            ArrayList<SelectMember> selectedMembers = data.getParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_SELECT_MEMBERS);
            ArrayList<String> outsideSelectedTels = data.getStringArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_TELS);
            // The picker received the current members as a preselection, so its result replaces
            // the whole list. Chosen contacts are added first, then dialed numbers.
            gridAdapter.clearItems();
            if (selectedMembers != null) {
                for (SelectMember item : selectedMembers) {
                    gridAdapter.insertItem(new MeetingMember(item));
                }
            }
            if (outsideSelectedTels != null) {
                for (String tel : outsideSelectedTels) {
                    gridAdapter.insertItem(new MeetingMember(tel));
                }
            }
            // The count shown adds one for the host.
            topTextView.setText(getString(R.string.meeting_choose_member, gridAdapter.getItems().size() + 1));
            gridAdapter.notifyDataSetChanged();
        }
        // The parent handler runs for every result, including ones handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
