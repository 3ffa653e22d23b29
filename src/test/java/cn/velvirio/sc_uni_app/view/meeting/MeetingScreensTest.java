/*
 * Exercises the meeting screens under Robolectric against StandInPeer, which takes the calls,
 * answers for 8002 and 8003 and reports each call's state and members. setUp builds a
 * ScreensFixture and clears the SipManager singleton. It then installs and starts a SipContext
 * whose broadcasts go through an OrderedBroadcastQueue, and logs in through the fixture. The
 * screen tests click through the views, follow each started activity with fixture.nextStarted and
 * build it themselves. They then poll with ScreensFixture.waitFor until StandInPeer and the
 * screens agree. Two tests check MeetingMember state and UdpSocket streams without any screen.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.pjsip.socket.ISocketCallback;
import org.pjsip.socket.UdpSocket;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jaldevel.sc_sip.OrderedBroadcastQueue;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.dao.DBManager;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberAdapter;
import cn.velvirio.sc_uni_app.view.meeting.multi.IncomingMeetingActivity;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.EditTextDialog;
import velvirio.cn.contact.manager.impl.ContactManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meetings from their screens' start to the meeting server (the stand-in SIP peer) and back into
 * the recent and collected lists, with user 8001 (张伟) logged in; 8002 (王芳) and 8003 (李娜) answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreensTest {
    private ScreensFixture fixture;
    /**
     * The logged-in SIP context returned by the fixture. Tests use it to write meeting history
     * directly.
     */
    private SipContext sip;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // Both numbers are set to answer, so invited calls actually join the meeting.
        StandInPeer.addNumber("8002", StandInPeer.Answer.ANSWER);
        StandInPeer.addNumber("8003", StandInPeer.Answer.ANSWER);
        // a fresh SipManager: the singleton keeps the login state of the test that built it
        Field instance = SipManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // the SIP context the login chain then uses, its broadcasts delivered one after another
        SipManager.sipContext = new SipContext(new OrderedBroadcastQueue(fixture.app));
        // The context is started before login, so the login chain finds it already running.
        SipManager.sipContext.startup();
        sip = fixture.login("zhangwei");
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        // The fixture is stopped first, then StandInPeer gets up to TIMEOUT to finish its pending
        // work before the database manager is destroyed.
        StandInPeer.awaitIdle(ScreensFixture.TIMEOUT);
        DBManager.getInstance(null).destroy();
    }

    @Test
    public void audioMeetingMembersJoinAreMutedAndHungUpAndTheMeetingIsListedAsRecent() throws Exception {
        NewMeetingActivity newMeeting = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        GridView chooser = newMeeting.findViewById(R.id.gridView);
        // the cell after the host is the add cell: it opens the member picker
        chooser.getAdapter().getView(1, null, chooser).performClick();
        // The picker is not run. Its result is handed straight back to the new-meeting screen.
        ShadowActivity.IntentForResult picker = shadowOf(newMeeting).getNextStartedActivityForResult();
        assertEquals(SelectMeetMemberActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(newMeeting).receiveResult(picker.intent, Activity.RESULT_OK, picked("8002", "8003"));
        // The header counts the host plus the two picked members, 3 in all.
        assertEquals(newMeeting.getString(R.string.meeting_choose_member, 3),
                ((TextView) newMeeting.findViewById(R.id.tv_top)).getText().toString());

        // Starting the meeting closes this screen. MeetingActivity is then built from the intent
        // it recorded.
        newMeeting.findViewById(R.id.btn_start_meeting).performClick();
        assertTrue(newMeeting.isFinishing());
        ActivityController<MeetingActivity> controller = openMeeting(fixture.nextStarted("meeting screen"));
        MeetingActivity meeting = controller.get();
        assertEquals(MeetingActivity.ACTION_VOICE, meeting.getIntent().getAction());
        final GridView grid = meeting.findViewById(R.id.gridView);
        final MeetingMemberAdapter members = (MeetingMemberAdapter) grid.getAdapter();
        // Four adapter items are expected, with the host at position 1 and the members at 2 and 3.
        // Both members must no longer be ringing, left or failed.
        ScreensFixture.waitFor("both members in the meeting", () -> StandInPeer.lastCallId() != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()) != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()).containsAll(Arrays.asList("8002", "8003"))
                && members.getCount() == 4 && talking(members.getItem(2)) && talking(members.getItem(3)));
        String callId = StandInPeer.lastCallId();
        // The INVITE must mark an open meeting and carry no m=video line, since this is a voice
        // meeting.
        String invite = StandInPeer.awaitReceived("INVITE sip:998@", 0);
        assertTrue(invite.contains("Call-Info: type=JK_MEET;media=open;pstn=") && !invite.contains("m=video"));
        assertEquals("张伟", members.getItem(1).getName());
        assertEquals("王芳", members.getItem(2).getName());
        assertTrue(((TextView) meeting.findViewById(R.id.tv_notify)).getText().toString().endsWith("加入会场"));

        // 王芳 is made audience through her member popup
        grid.performItemClick(null, 2, 2);
        // Clicking a member opens a popup, and popupAction clicks one entry in the latest popup
        // window.
        popupAction(R.id.tv_audience);
        ScreensFixture.waitFor("8002 audience", () -> members.getItem(2).isAudience());
        // The peer must have received the JSON request that names only 8002 as audience.
        assertTrue(StandInPeer.received().toString().contains("\"type\":\"audience\",\"tel\":[\"8002\"]"));

        // 李娜 is hung up
        grid.performItemClick(null, 3, 3);
        popupAction(R.id.tv_move_out);
        // A hung-up member stays in the grid, marked as left, so the count is still 4.
        ScreensFixture.waitFor("8003 out", () -> !StandInPeer.meetingMembers(callId).contains("8003")
                && members.getCount() == 4 && members.getItem(3).isLeave());
        assertEquals("李娜", members.getItem(3).getName());
        // and called again
        grid.performItemClick(null, 3, 3);
        popupAction(R.id.tv_recall);
        // Recalling puts 8003 back into the call, and the same row turns to talking again.
        ScreensFixture.waitFor("8003 back", () -> StandInPeer.meetingMembers(callId).contains("8003")
                && talking(members.getItem(3)));

        // all members muted and the meeting locked
        meeting.findViewById(R.id.btn_all_audience).performClick();
        meeting.findViewById(R.id.btn_all_locked).performClick();
        // The selected state of both buttons is polled because it may be set after the clicks
        // return.
        ScreensFixture.waitFor("all audience and locked", () -> meeting.findViewById(R.id.btn_all_audience).isSelected()
                && meeting.findViewById(R.id.btn_all_locked).isSelected());

        // the host ends the meeting after confirming
        meeting.findViewById(R.id.ll_stop).performClick();
        // The positive button of the confirmation dialog ends the meeting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(meeting.isFinishing());
        ScreensFixture.waitFor("meeting ended", () -> "ended".equals(StandInPeer.callState(callId)));
        // The meeting screen is taken down before the lists screen is opened.
        controller.pause().stop().destroy();

        ListView recent = recentList(Robolectric.buildActivity(RecentMeetActivity.class).setup().get());
        // The meeting just ended is the only history entry.
        assertEquals(1, recent.getAdapter().getCount());
        View row = recent.getAdapter().getView(0, null, recent);
        // The row joins the names with 、 and puts the host after the two members.
        assertEquals("王芳、李娜、张伟", ((TextView) row.findViewById(R.id.tv_member)).getText().toString());
        // The type image must come from icon_list_dianhua, which is checked for this audio
        // meeting.
        assertEquals(R.drawable.icon_list_dianhua,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recentMeetingSavedAsGroupStartsAMeetingFromTheCollection() throws Exception {
        // A history row is written directly, as if a meeting had just finished, instead of running
        // a meeting.
        recordFinishedMeeting("张伟,王芳,李娜", "8001,8002,8003", "Public,Public,Public");

        RecentMeetActivity lists = Robolectric.buildActivity(RecentMeetActivity.class).setup().get();
        ListView recent = recentList(lists);
        // Clicking the row starts MeetingInfoActivity, which is built here from the recorded
        // intent.
        recent.performItemClick(null, 0, 0);
        MeetingInfoActivity info = Robolectric.buildActivity(MeetingInfoActivity.class,
                fixture.nextStarted("meeting info")).setup().get();
        // renewing it opens the new-meeting screen with its members
        info.findViewById(R.id.btn_new_meeting).performClick();
        NewMeetingActivity renew = Robolectric.buildActivity(NewMeetingActivity.class,
                fixture.nextStarted("new meeting")).setup().get();
        // All three members carry over from the history row into the new-meeting screen.
        assertEquals(renew.getString(R.string.meeting_choose_member, 3),
                ((TextView) renew.findViewById(R.id.tv_top)).getText().toString());

        // Collecting asks for a name in an EditTextDialog. Confirming it hides the collect button.
        info.findViewById(R.id.tv_collection).performClick();
        EditTextDialog name = (EditTextDialog) ShadowDialog.getLatestDialog();
        name.setText("应急小组");
        name.findViewById(R.id.tv_confirm).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.tv_collection).getVisibility());

        // the 发起会议 tab is visited first: coming back, the pager builds the collection page's view again
        ((ViewPager) lists.findViewById(R.id.viewPager)).setCurrentItem(2);
        ((ViewPager) lists.findViewById(R.id.viewPager)).setCurrentItem(0);
        // page() finds the collection fragment among the fragment manager's current fragments.
        final RecyclerView collected = page(lists, CollectionMeetFragment.class).getView().findViewById(R.id.listView);
        // Both the adapter count and the laid-out child count are checked, since the click needs a
        // child view.
        ScreensFixture.waitFor("saved group listed", () -> collected.getAdapter().getItemCount() == 1
                && collected.getChildCount() == 1);
        collected.getChildAt(0).performClick();
        Intent saved = fixture.nextStarted("saved meeting info");
        // An info screen opened from the collection carries EXTRA_FROM_COLLECTION set to true.
        assertTrue(saved.getBooleanExtra(MeetingInfoActivity.EXTRA_FROM_COLLECTION, false));
        MeetingInfoActivity group = Robolectric.buildActivity(MeetingInfoActivity.class, saved).setup().get();
        assertEquals("应急小组", ((TextView) group.findViewById(R.id.tv_name)).getText().toString());

        group.findViewById(R.id.btn_start_meeting).performClick();
        ActivityController<MeetingActivity> controller = openMeeting(fixture.nextStarted("meeting screen"));
        // The peer's member list for the new call must contain all three numbers of the saved
        // group.
        ScreensFixture.waitFor("group in the meeting", () -> StandInPeer.lastCallId() != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()) != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()).containsAll(Arrays.asList("8001", "8002", "8003")));
        endMeeting(controller);
    }

    @Test
    public void recentMeetingsCanBeEditedAfterTheListsScreenIsRecreated() throws Exception {
        // Writes a two-party history row so that the recent page has something to edit.
        recordFinishedMeeting("张伟,王芳", "8001,8002", "Public,Public");

        // the screen is rebuilt, as on rotation: the pager gets its pages back from the saved state
        ActivityController<RecentMeetActivity> controller = Robolectric.buildActivity(RecentMeetActivity.class).setup();
        RecentMeetActivity lists = controller.recreate().get();
        ((LinearLayout) lists.findViewById(R.id.ll_tab)).getChildAt(1).performClick();
        recentList(lists);
        TextView edit = lists.findViewById(R.id.tv_edit);
        // Edit mode turns the button's text to the complete string and hides the tab bar.
        edit.performClick();
        assertEquals(lists.getString(R.string.complete), edit.getText().toString());
        assertTrue(((RecentMeetFragment) page(lists, RecentMeetFragment.class)).isShowEdit());
        assertEquals(View.GONE, lists.findViewById(R.id.ll_tab).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void incomingMeetingInvitationIsAnsweredJoinsAndEndsWhenTheHostEndsIt() throws Exception {
        // the meeting server invites to a multi-screen video meeting hosted by 8002
        String callId = StandInPeer.placeIncomingCall("8002", "8001", "type=JK_MEET;media=open;meet_type=multi_screen", true);
        // The incoming invitation must start IncomingMeetingActivity.
        Intent invite = fixture.nextStarted("incoming meeting");
        assertEquals(IncomingMeetingActivity.class.getName(), invite.getComponent().getClassName());
        IncomingMeetingActivity incoming = Robolectric.buildActivity(IncomingMeetingActivity.class, invite).setup().get();
        // The caller's number is shown as that contact's name.
        assertEquals("王芳", ((TextView) incoming.findViewById(R.id.call_tel)).getText().toString());

        // Answering closes the invitation screen and opens MeetingActivity with the video action,
        // matching the invite's multi_screen meeting type.
        incoming.findViewById(R.id.voice_pick_up).performClick();
        assertTrue(incoming.isFinishing());
        Intent opened = fixture.nextStarted("meeting screen");
        assertEquals(MeetingActivity.ACTION_VIDEO, opened.getAction());
        ActivityController<MeetingActivity> controller = openMeeting(opened);
        final TextView title = controller.get().findViewById(R.id.tv_title);
        // Joined means the call is confirmed, 8001 is in the peer's member list and the title
        // shows the host's name.
        ScreensFixture.waitFor("joined", () -> "confirmed".equals(StandInPeer.callState(callId))
                && StandInPeer.meetingMembers(callId).contains("8001") && title.getText().toString().contains("王芳"));
        // the host ends the meeting from the other side: the screen hangs up and closes
        StandInPeer.hangup(callId);
        ScreensFixture.waitFor("meeting ended by the host", () -> controller.get().isFinishing()
                && "ended".equals(StandInPeer.callState(callId)));
        controller.pause().stop().destroy();
        // the meeting's video recorder has let go of AsyncTask's serial executor
        final boolean[] ran = new boolean[1];
        // AsyncTask.execute uses the serial executor, so this task runs only once every earlier
        // task on it has finished.
        AsyncTask.execute(() -> ran[0] = true);
        ScreensFixture.waitFor("serial executor free", () -> ran[0]);
    }

    @Test
    public void aMemberWhoLeftIsNotReportedAsAFailedCall() {
        // A member set to Leave must count as left and not also as a failed call.
        MeetingMember member = new MeetingMember("8003");
        member.setState(SipMeetingMessageState.Leave);
        assertTrue(member.isLeave());
        assertFalse(member.isCallstFail());
    }

    @Test
    public void closingAnExtraUdpVideoStreamKeepsStreamZeroReceiving() throws Exception {
        // a multi-video meeting over UDP: stream 0 on the bound local port, each further member's
        // stream on a socket of its own
        DatagramSocket server = new DatagramSocket();
        // A free port is found by opening and closing a socket, then bound for stream 0 through
        // bindLocalPort, which must return true.
        DatagramSocket free = new DatagramSocket();
        int port = free.getLocalPort();
        free.close();
        assertTrue(UdpSocket.bindLocalPort(port));
        final List<Integer> received = new CopyOnWriteArrayList<>();
        // The last argument is the stream number, and stream 0 receives on the bound local port.
        UdpSocket main = new UdpSocket("localhost", server.getLocalPort(), null, 0);
        main.setCallback(new ISocketCallback() {
            // Each received packet records the stream number it arrived on.
            public void onReceivedData(int socketNum, byte[] data, int length) { received.add(socketNum); }
            public boolean resetDecoder(int socketNum) { return false; }
            public void dropCurrentPic(int socketNum) { }
        });
        // one further stream is opened and closed again
        new UdpSocket("localhost", server.getLocalPort(), null, 1).destroy();
        try {
            // a receive already waiting may still take one packet; the second needs the socket open
            for (int seq = 1; seq <= 2; seq++) {
                // The 12-byte packet changes from round to round only in byte 3, which holds seq.
                byte[] rtp = {(byte) 0x80, 98, 0, (byte) seq, 0, 0, 0, 1, 0, 0, 0, 7};
                server.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("localhost"), port));
                final int count = seq;
                // Waits for exactly seq packets, one per round, so the second round proves the
                // socket still receives.
                ScreensFixture.waitFor("stream 0 packet " + seq, () -> received.size() == count);
            }
        } finally {
            // main is destroyed and the server socket closed even when a wait times out.
            main.destroy();
            server.close();
        }
    }

    /**
     * Each number is looked up in ContactManager and wrapped in a SelectMember under the picker's
     * extra key, the form the picker returns.
     */
    private Intent picked(String... tels) {
        ArrayList<SelectMember> selected = new ArrayList<>();
        for (String tel : tels) {
            selected.add(new SelectMember(ContactManager.getInstance(fixture.app).getOrgMemberByTel(tel), tel));
        }
        return new Intent().putParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_SELECT_MEMBERS, selected);
    }

    private ActivityController<MeetingActivity> openMeeting(Intent intent) {
        // Fails at once if the recorded intent does not target MeetingActivity, before any screen
        // is built.
        assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MeetingActivity.class, intent).setup();
    }

    private static boolean talking(MeetingMember member) {
        // A member counts as talking when it is not ringing, not left and not failed. A null
        // member never counts.
        return member != null && !member.isCallstRing() && !member.isLeave() && !member.isCallstFail();
    }

    private static void popupAction(int id) {
        // The latest popup window is taken from the application shadow. It must be showing before
        // its entry is clicked.
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
    }

    private void endMeeting(ActivityController<MeetingActivity> controller) throws Exception {
        // The call id is captured before leaving, so the wait below checks this very call.
        final String callId = StandInPeer.lastCallId();
        // Pressing back may or may not ask for confirmation. When a dialog is showing, its
        // positive button is clicked.
        controller.get().onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.findViewById(R.id.btn_pos).performClick();
        }
        ScreensFixture.waitFor("meeting ended", () -> "ended".equals(StandInPeer.callState(callId)));
        controller.pause().stop().destroy();
    }

    /** the recent page of RecentMeetActivity once it lists the meeting history */
    private ListView recentList(final RecentMeetActivity lists) throws Exception {
        ((ViewPager) lists.findViewById(R.id.viewPager)).setCurrentItem(1);
        final List<ListView> found = new ArrayList<>();
        // The list is stored from inside the lambda, which cannot assign a local variable.
        ScreensFixture.waitFor("recent meetings", () -> {
            Fragment page = page(lists, RecentMeetFragment.class);
            ListView list = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.listView);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                found.add(list);
                return true;
            }
            return false;
        });
        return found.get(0);
    }

    /** a finished audio meeting hosted by 8001, as MeetingActivity records it: host first, then the members */
    private void recordFinishedMeeting(String remote, String remoteTel, String remoteType) {
        ContentValues cv = new ContentValues();
        cv.put("type", "Audio");
        cv.put("status", "Outgoing");
        // Start is set 90 000 ms before end, recording a meeting 90 seconds long.
        cv.put("start", System.currentTimeMillis() - 90000);
        cv.put("end", System.currentTimeMillis());
        cv.put("host_tel", "8001");
        cv.put("remote", remote);
        cv.put("remote_tel", remoteTel);
        cv.put("remote_type", remoteType);
        // Written through the logged-in context's meeting history manager.
        sip.getMeetingHistoryManager().insert(cv);
    }

    private static Fragment page(RecentMeetActivity lists, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type, or null when the pager has not created it
        // yet.
        for (Fragment page : lists.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        return null;
    }

}
