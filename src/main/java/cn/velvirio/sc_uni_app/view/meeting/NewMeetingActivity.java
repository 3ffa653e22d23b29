/*
 * Standalone screen that hosts one NewMeetFragment, seeded from the launching Intent's
 * EXTRA_MEET_MEMBERS and EXTRA_MEET_TYPE, and closes itself as soon as the fragment reports that a
 * meeting was started.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

import java.util.ArrayList;

public class NewMeetingActivity extends BaseActivity implements NewMeetFragment.OnStartMeetingListener {
    public static final String EXTRA_MEET_MEMBERS = "extra_meet_members";
    public static final String EXTRA_MEET_TYPE = "extra_meet_type";
    private NewMeetFragment fragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_new_meeting;
    }

    @Override
    public void initView() {
        ArrayList<MeetingMember> members = getIntent().getParcelableArrayListExtra(EXTRA_MEET_MEMBERS);
        boolean typeVideo = getIntent().getBooleanExtra(EXTRA_MEET_TYPE, false);

        FragmentManager fm = getSupportFragmentManager();
        fragment = new NewMeetFragment();
        fragment.setOnStartMeetingListener(this);
        // The call type is applied only together with a non-empty member list; otherwise the
        // fragment keeps its audio default.
        if (members != null && members.size() > 0) {
            fragment.setInitMembers(members);
            fragment.setTypeVideo(typeVideo);
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.pager, fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Drops the listener so the fragment no longer refers to this activity once it is
        // destroyed.
        if (fragment != null) {
            fragment.setOnStartMeetingListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onStartMeeting() {
        finish();
    }
}
