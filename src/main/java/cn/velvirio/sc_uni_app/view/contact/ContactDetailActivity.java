/*
 * Shows one contact with message, voice, video and meeting actions, plus a tappable list of the
 * contact's numbers. initView reads an id and a private-contact flag from the intent. Private
 * contacts come from local storage, are turned into a minimal OrgMember, and have message, video
 * and meeting disabled. Organization members come from the ContactManager cache or, on a miss,
 * from an asynchronous request that fills the view when it succeeds. The action methods check info
 * first because it stays null until a contact has loaded, and calls go through CallUtil with a
 * call-type string.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.list.ContactNumberAdapter;
import cn.velvirio.sc_uni_app.view.meeting.MeetingActivity;
import cn.velvirio.sc_uni_app.view.meeting.SipMeetingMemberType;
import cn.velvirio.sc_uni_app.view.msg.ChatRoomActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.http.ICallBack;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class ContactDetailActivity extends BaseActivity {

    private static final String TAG = ContactDetailActivity.class.getCanonicalName();

    /**
     * Intent extra keys. The id is read as a long, and the flag selects local or organization
     * lookup.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_IS_PRIVATE_CONTACT = "isPrivate";

    /**
     * Chooses both the data source and which actions stay available.
     */
    private boolean isPrivate;
    protected CircleImageView memPicImgView;
    protected TextView nameTextView;
    protected TextView deptTextView;
    protected LinearLayout messageLayout;
    protected ImageView imgMsg;
    protected LinearLayout videoLayout;
    protected ImageView imgVideo;
    protected LinearLayout meetingLayout;

    /**
     * The contact being shown. For a private contact it is a synthetic OrgMember holding only the
     * name and the first phone number.
     */
    protected OrgMember info;
    protected ListView listView;
    /**
     * The rows backing ContactNumberAdapter. They are cleared and rebuilt each time a contact is
     * bound.
     */
    protected List<ContactNumberAdapter.NumberItem> numberList = new ArrayList<ContactNumberAdapter.NumberItem>();
    protected ContactManager contactManager;

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact_detail;
    }

    @Override
    public void initView() {
        memPicImgView = (CircleImageView) findViewById(R.id.civ_mem_pic);
        nameTextView = (TextView) findViewById(R.id.tv_name);
        deptTextView = (TextView) findViewById(R.id.tv_dept);
        messageLayout = (LinearLayout) findViewById(R.id.ll_message);
        imgMsg = (ImageView) findViewById(R.id.img_msg);
        videoLayout = (LinearLayout) findViewById(R.id.ll_video);
        imgVideo = (ImageView) findViewById(R.id.img_video);
        meetingLayout = (LinearLayout) findViewById(R.id.ll_meeting);
        listView = (ListView) findViewById(R.id.listView);

        contactManager = ContactManager.getInstance(this);
        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing, and the lookups below then receive -1.
        long id = intent.getLongExtra(EXTRA_ID, -1);
        isPrivate = intent.getBooleanExtra(EXTRA_IS_PRIVATE_CONTACT, false);
        if (isPrivate) {
            // 私人通讯录, 不开启会议
            meetingLayout.setVisibility(View.GONE);

            // Local contacts are looked up by int, so the long id is narrowed here.
            LocalContact localContact = contactManager.getLocalContactById((int) id);
            if (localContact == null) {
                ToastUtil.showToast(this, R.string.load_data_err);
                // Returning here leaves info null, so the action methods stop early or show a
                // toast.
                return;
            }

            initLocalContact(localContact);

        } else {
            info = contactManager.getOrgMemberById(id);
            if (info == null) {
                // On a cache miss the screen stays unfilled until the request callback runs.
                getOrgMemberDetail(id);
            } else {
                initOrgMember(info);
            }
        }
    }

    private void initLocalContact(LocalContact contact) {
        info = new OrgMember();
        info.setMemName(contact.getName());
        // The first phone becomes memTel, which callVideo dials for a private contact.
        if (contact.getPhone() != null && contact.getPhone().size() > 0) {
            info.setMemTel(contact.getPhone().get(0));
        }

        nameTextView.setText(contact.getName());
        ((View) deptTextView.getParent()).setVisibility(View.GONE);

        // Removing the click listeners and greying the icons is how messaging and video are
        // disabled for local contacts.
        messageLayout.setOnClickListener(null);
        imgMsg.setBackgroundResource(R.drawable.contact_info_circle_icon_disable_bg);

        videoLayout.setOnClickListener(null);
        imgVideo.setBackgroundResource(R.drawable.contact_info_circle_icon_disable_bg);

        numberList.clear();

        // A null phone list is treated as empty.
        for (String phone : contact.getPhone() != null ? contact.getPhone() : new ArrayList<String>()) {
            // Spaces are removed before classifying, so a number written with spaces is stored and
            // dialled without them.
            phone = phone.replace(" ", "");
            if (StringUtils.isCellPhone(phone)) {
                numberList.add(new ContactNumberAdapter.NumberItem("手机", phone));
            } else {
                numberList.add(new ContactNumberAdapter.NumberItem("电话", phone));
            }
        }

        listView.setAdapter(new ContactNumberAdapter(this, numberList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                // Mobile-titled rows open the call-type chooser, and every other row goes straight
                // to a network voice call.
                if (item != null && item instanceof ContactNumberAdapter.NumberItem) {
                    ContactNumberAdapter.NumberItem numberItem = (ContactNumberAdapter.NumberItem) item;
                    if (numberItem.title.equals("手机")) {
                        showCallType(item);
                    } else {
                        clickNumber(numberItem.number);
                    }
                }
            }
        });
    }

    private void getOrgMemberDetail(long id) {
        // On success the contact is stored and rendered. Both failure paths only show a toast, so
        // info stays null.
        contactManager.requestOrgMemberById(id, new ICallBack<OrgMember>() {
            @Override
            public void onResponseSuccess(OrgMember data) {
                info = data;
                initOrgMember(info);
            }

            @Override
            public void onResponseFail(int errCode, String errMsg) {
                ToastUtil.showToast(ContactDetailActivity.this, errMsg);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, t.toString());
                ToastUtil.showToast(ContactDetailActivity.this, "用户数据加载失败");
            }
        });
    }

    private void initOrgMember(OrgMember info) {
        memPicImgView.setImageResource(R.drawable.default_mem_portrait);
        nameTextView.setText(info.getMemName());

        if (TextUtils.isEmpty(info.getDeptName())) {
            ((View) deptTextView.getParent()).setVisibility(View.GONE);
        } else {
            deptTextView.setText(info.getDeptName());
        }

        // Rows are added in a fixed order, and empty or null numbers are skipped.
        numberList.clear();
        if (!TextUtils.isEmpty(info.getMemTel())) {
            numberList.add(new ContactNumberAdapter.NumberItem("默认号码", info.getMemTel()));
        }
        if (!TextUtils.isEmpty(info.getMemMobile())) {
            numberList.add(new ContactNumberAdapter.NumberItem("手机号码", info.getMemMobile()));
        }
        if (!TextUtils.isEmpty(info.getMemTel2())) {
            numberList.add(new ContactNumberAdapter.NumberItem("分机号码", info.getMemTel2()));
        }
        if (!TextUtils.isEmpty(info.getMemTel3())) {
            numberList.add(new ContactNumberAdapter.NumberItem("其他号码1", info.getMemTel3()));
        }
        if (!TextUtils.isEmpty(info.getMemTel4())) {
            numberList.add(new ContactNumberAdapter.NumberItem("其他号码2", info.getMemTel4()));
        }
        if (!TextUtils.isEmpty(info.getMemTel5())) {
            numberList.add(new ContactNumberAdapter.NumberItem("其他号码3", info.getMemTel5()));
        }

        listView.setAdapter(new ContactNumberAdapter(this, numberList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item != null && item instanceof ContactNumberAdapter.NumberItem) {
                    ContactNumberAdapter.NumberItem numberItem = (ContactNumberAdapter.NumberItem) item;
                    // Only a title equal to the exact mobile label used in initLocalContact opens
                    // the chooser. Every other title dials through clickNumber.
                    if (numberItem.title.equals("手机")) {
                        showCallType(item);
                    } else {
                        clickNumber(numberItem.number);
                    }
                }
            }
        });
    }

    public void clickNumber(String number) {
        // Always a voice call through the app's SIP path, never the system dialer.
        makeCall("voice_call", number);
    }

    /**
     * 发送信息
     *
     * @param view
     */
    public void sendMessage(View view) {
        if (info == null) {
            return;
        }
        // Messaging yourself is blocked by comparing the contact id with the logged-in user's
        // organization member id. The check is skipped when no user is stored.
        if (DataModel.getInstance().getUserBean() != null &&
                info.getId() == DataModel.getInstance().getUserBean().getOrgMemberId()) {
            ToastUtil.showToast(ContactDetailActivity.this, "不可以向自己发消息！");
            return;
        }

        ChatRoomActivity.show(ContactDetailActivity.this, info.getId(), info.getMemName());
    }

    /**
     * 语音通话
     *
     * @param view
     */
    public void callVoice(View view) {
        String number;
        // Private contacts dial the first list entry, which is their first phone with spaces
        // removed. Organization members dial memTel.
        if (isPrivate) {
            if (numberList.size() == 0) {
                ToastUtil.showToast(this, R.string.contact_detail_toast_voice_tel_error);
                return;
            } else {
                number = numberList.get(0).number;
            }
        } else {
            if (info == null) {
                ToastUtil.showToast(this, R.string.contact_detail_toast_voice_tel_error);
                return;
            } else {
                number = info.getMemTel();
            }
        }

        // If the chosen number is null, the method returns silently, with no toast.
        if (number == null) {
            return;
        }

        makeCall("voice_call", number);
    }

    /**
     * 视频通话
     *
     * @param view
     */
    public void callVideo(View view) {
        if (info == null) {
            return;
        }

        makeCall("video_call", info.getMemTel());
    }

    /**
     * 开会议
     *
     * @param view
     */
    public void startMeeting(View view) {
        // Meetings are only offered for organization members.
        if (info == null || isPrivate) {
            return;
        }
        MeetingMember me = new MeetingMember();
        me.setMemberType(SipMeetingMemberType.Public);
        me.setHost(true);
        // The host is the logged-in SIP user. It gets a name only when that login matches an
        // organization member's number, and otherwise stays unnamed.
        String tel = sipContext.getLoginUser();
        me.setTel(tel);
        OrgMember member = contactManager.getOrgMemberByTel(tel);
        // 当登录用户名不是电话信息时
        if (member != null) {
            me.setName(member.getMemName());
        }
        // The shown contact is the only invitee.
        MeetingMember contact = new MeetingMember(info);
        ArrayList<MeetingMember> meetingMembers = new ArrayList<>();
        meetingMembers.add(contact);

        Intent intent = new Intent(ContactDetailActivity.this, MeetingActivity.class);
        intent.setAction("video_call");
        intent.putExtra("extra_host", me);
        intent.putParcelableArrayListExtra("extra_list", meetingMembers);
        startActivity(intent);
    }

    protected void makeCall(String callType, String number) {
        CallUtil.makeCall(this, sipContext, callType, number);
    }

    public void showCallType(final Object item) {
        // Choice 0 places a call through the system dialer, and choice 1 makes a network call
        // through clickNumber.
        AlertView alertView = new AlertView("选择拨号方式", null, null, null, new String[]{"普通电话拨打", "网络电话拨打"}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        showLocalSipCall(item);
                        break;
                    case 1:
                        clickNumber(((ContactNumberAdapter.NumberItem) item).number);
                        break;
                }
            }
        });
        alertView.show();
    }

    public void showLocalSipCall(final Object item) {
        // ACTION_CALL dials at once without a confirmation screen, and Android requires the
        // CALL_PHONE permission for it.
        Intent callIntent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + ((ContactNumberAdapter.NumberItem) item).number));
        context.startActivity(callIntent);
    }
}
