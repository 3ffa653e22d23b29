/*
 * Shows one dispatch group, found by the id passed under EXTRA_ID, with its type icon, name and
 * member count, then fetches its members through contactManager and lists them. Tapping a member
 * opens that member's contact detail, and the message, voice and video handlers start a chat or a
 * meeting with the loaded members. info and memberList are shared by these handlers. The handlers
 * return early while info is null, and messaging also needs at least one loaded member.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.list.GroupMemberAdapter;
import cn.velvirio.sc_uni_app.view.meeting.MeetingActivity;
import cn.velvirio.sc_uni_app.view.meeting.SipMeetingMemberType;
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgMember;

public class GroupDetailActivity extends BaseActivity {

    private static final String TAG = GroupDetailActivity.class.getCanonicalName();
    /**
     * The same key is used when passing a member's id to ContactDetailActivity in onMemberClick.
     */
    public static final String EXTRA_ID = "id";

    protected Toolbar toolbar;
    protected AppBarLayout appBarLayout;
    protected TextView toolbarText;
    protected CollapsingToolbarLayout toolbarLayout;
    protected TextView nameLabel;
    protected RecyclerView recyclerView;
    protected ImageView typeImageView;
    protected TextView countTextView;

    private GroupMemberAdapter listAdapter;
    /**
     * Filled only by a successful member request; the adapter is built over this same list.
     */
    private List<DispMember> memberList = new ArrayList<>();
    private ContactManager contactManager;
    private DispGroup info;

    @Override
    public int getLayoutId() {
        return R.layout.activity_group_detail;
    }

    private void initBindView() {

        appBarLayout = findViewById(R.id.appbar_layout);
        toolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
        toolbar = findViewById(R.id.toolbar);
        typeImageView = findViewById(R.id.img_group_type);
        nameLabel = findViewById(R.id.name_label);
        countTextView = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recyclerView);
        toolbarText = findViewById(R.id.toolbar_title);
    }

    @Override
    public void initView() {

        initBindView();

        contactManager = ContactManager.getInstance(this);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // An offset of 0 means the app bar is fully expanded, so the toolbar title hides;
                // at the full scroll range the bar is collapsed and the title shows. In between,
                // the title shows only once the offset passes 255 pixels. For example, an offset
                // of -300 gives alpha -45 and shows the title, while -100 gives 155 and hides it.
                if(verticalOffset == 0){
                    toolbarText.setVisibility(View.GONE);
                }else if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()){
                    toolbarText.setVisibility(View.VISIBLE);
                }else {
                    int alpha = 255 -Math.abs(verticalOffset);
                    if(alpha < 0){
                        Log.e("alpha" , alpha + "");
                        toolbarText.setVisibility(View.VISIBLE);
                    }else {
                        toolbarText.setVisibility(View.GONE);
                    }
                }

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // With no extra the id is -1. If no group matches, the screen keeps its layout defaults
        // and no member request is made.
        long id = getIntent().getLongExtra(EXTRA_ID, -1);
        info = contactManager.getDispGroupById(id);
        if (info == null) {
            return;
        }

        // Types 0, 1 and 2 pick the header icon; any other type keeps the layout's image.
        switch (info.getGroupType()) {
            // 调度组
            case 0:
                typeImageView.setImageResource(R.drawable.icon_contact_group_shortcuts);
                break;
            // 对讲组
            case 1:
                typeImageView.setImageResource(R.drawable.icon_contact_group_talk_back);
                break;
            // 广播组
            case 2:
                typeImageView.setImageResource(R.drawable.icon_contact_group_broadcast);
                break;
        }
        nameLabel.setText(info.getGroupName());
        toolbarText.setText(info.getGroupName());
        // memberList is still empty here, so the count shows zero until the request answers.
        countTextView.setText(getString(R.string.contact_group_member_count, memberList.size()));

        getDispGroupMembers(info.getId());
    }

    private void getDispGroupMembers(long groupId) {

        // Each success replaces memberList's contents, creates a new adapter and refreshes the
        // count. A failure only shows a toast and leaves the previous list in place.
        contactManager.requestDispGroupMembers(groupId, null, new ICallBack<List<DispMember>>() {
            @Override
            public void onResponseSuccess(List<DispMember> members) {

                memberList.clear();
                memberList.addAll(members);

                listAdapter = new GroupMemberAdapter(GroupDetailActivity.this,memberList);
                listAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Positions map straight to the adapter's items, so a click passes on the
                        // tapped DispMember.
                        onMemberClick(listAdapter.getItem(position));
                    }
                });
                recyclerView.setAdapter(listAdapter);

                countTextView.setText(getString(R.string.contact_group_member_count, memberList.size()));
            }

            @Override
            public void onResponseFail(int errCode, String error) {
                ToastUtil.showToast(GroupDetailActivity.this, error);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, t.toString());
                ToastUtil.showToast(GroupDetailActivity.this, "用户数据加载失败");
            }
        });
    }

    public void onMemberClick(DispMember member) {

        Intent intent = new Intent(GroupDetailActivity.this, ContactDetailActivity.class);
        // The member's org member id goes under the same "id" key that is used for groups.
        intent.putExtra(GroupDetailActivity.EXTRA_ID, member.getOrgMemId().longValue());
        startActivity(intent);
    }

    public void clickMessage(View view) {
        // Messaging needs a found group and at least one loaded member.
        if (info == null || memberList.size() == 0) {
            return;
        }

        ChatRoomActivity.show(this, info);

    }

    public void clickVoice(View view) {

        startMeeting("voice_call");
    }

    public void clickVideo(View view) {

        startMeeting("video_call");
    }

    /**
     * Builds the host terminal for this device from the login user, naming it after the matching
     * org member or else after the phone number. It adds one meeting member per group member,
     * except the one whose org member id equals DataModel's current id. The action string becomes
     * the intent action for MeetingActivity, and the work runs as the Runnable given to
     * checkUseSimNetMeeting.
     */
    private void startMeeting(final String meetingAction) {

        if (info == null) {
            return;
        }

        checkUseSimNetMeeting(sipContext, new Runnable() {
            @Override
            public void run() {

                // 创建当前接入会议的本机终端
                MeetingMember localTerminal = new MeetingMember();
                localTerminal.setMemberType(SipMeetingMemberType.Public);
                localTerminal.setHost(true);

                String userTel = sipContext.getLoginUser();
                localTerminal.setTel(userTel);
                OrgMember orgMember = contactManager.getOrgMemberByTel(userTel);
                if (orgMember != null) {
                    localTerminal.setName(orgMember.getMemName());
                } else {
                    localTerminal.setName(userTel);
                }

                ArrayList<MeetingMember> meetingMembers = new ArrayList<>();
                for (DispMember dispMember : memberList) {
                    if (DataModel.getOrgMemberId() != dispMember.getOrgMemId().longValue()) {
                        meetingMembers.add(new MeetingMember(dispMember));
                    }
                }

                Intent intent = new Intent(GroupDetailActivity.this, MeetingActivity.class);
                intent.setAction(meetingAction);
                intent.putExtra("extra_host", localTerminal);
                intent.putParcelableArrayListExtra("extra_list", meetingMembers);

                startActivity(intent);
            }
        });
    }

}
