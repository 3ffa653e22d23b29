package cn.velvirio.sc_uni_app.view.meeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jaldevel.sc_sip.SipContext;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meetings from their screens' start to the meeting server (the stand-in SIP peer) and back into
 * the recent and collected lists, with user 8001 (张伟) logged in; 8002 (王芳) and 8003 (李娜) answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TmpS4SmokeTest {
    private ScreensFixture fixture;
    private SipContext sip;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        StandInPeer.addNumber("8002", StandInPeer.Answer.ANSWER);
        StandInPeer.addNumber("8003", StandInPeer.Answer.ANSWER);
        // a fresh SipManager: the singleton keeps the login state of the test that built it
        Field instance = SipManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // the SIP context the login chain then uses, its broadcasts delivered one after another
        SipManager.sipContext = new SipContext(new OrderedBroadcastQueue(fixture.app));
        SipManager.sipContext.startup();
        sip = fixture.login("zhangwei");
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        StandInPeer.awaitIdle(ScreensFixture.TIMEOUT);
        DBManager.getInstance(null).destroy();
    }

    @Test
    public void videoSmoke() throws Exception {
        NewMeetingActivity newMeeting = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        GridView chooser = newMeeting.findViewById(R.id.gridView);
        chooser.getAdapter().getView(1, null, chooser).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(newMeeting).getNextStartedActivityForResult();
        shadowOf(newMeeting).receiveResult(picker.intent, Activity.RESULT_OK, picked("8002", "8003"));
        newMeeting.findViewById(R.id.tv_type_video).performClick();
        newMeeting.findViewById(R.id.btn_start_meeting).performClick();
        ActivityController<MeetingActivity> controller = openMeeting(fixture.nextStarted("meeting screen"));
        MeetingActivity meeting = controller.get();
        System.err.println("SMOKE fragment " + meeting.getSupportFragmentManager().findFragmentById(R.id.pager));
        ScreensFixture.waitFor("both", () -> StandInPeer.lastCallId() != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()) != null
                && StandInPeer.meetingMembers(StandInPeer.lastCallId()).containsAll(Arrays.asList("8002", "8003")));
        String callId = StandInPeer.lastCallId();
        meeting.findViewById(R.id.tv_membs_action).performClick();
        ListView list = meeting.findViewById(R.id.listView);
        System.err.println("SMOKE list " + list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_more).performClick();
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.err.println("SMOKE popup " + popup + " " + (popup == null ? "" : popup.isShowing()));
        popup.getContentView().findViewById(R.id.tv_look_video).performClick();
        for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(5); }
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_more).performClick();
        popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_follow).performClick();
        for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(5); }
        meeting.findViewById(R.id.tv_contr_action).performClick();
        meeting.findViewById(R.id.ll_all_follow).performClick();
        meeting.findViewById(R.id.ll_all_locked).performClick();
        for (int i = 0; i < 50; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(5); }
        System.err.println("SMOKE received " + StandInPeer.received().toString().replaceAll("\\s+", " ").replaceAll(".*?(\\{\"op\"[^}]*\\})", "$1\n").substring(0, 10));
        for (String m : StandInPeer.received()) { if (m.startsWith("INFO")) System.err.println("SMOKE INFO " + m.substring(m.indexOf("{"))); }
        endMeeting(controller);
    }

    private Intent picked(String... tels) {
        ArrayList<SelectMember> selected = new ArrayList<>();
        for (String tel : tels) {
            selected.add(new SelectMember(ContactManager.getInstance(fixture.app).getOrgMemberByTel(tel), tel));
        }
        return new Intent().putParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_SELECT_MEMBERS, selected);
    }

    private ActivityController<MeetingActivity> openMeeting(Intent intent) {
        assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MeetingActivity.class, intent).setup();
    }

    private static boolean talking(MeetingMember member) {
        return member != null && !member.isCallstRing() && !member.isLeave() && !member.isCallstFail();
    }

    private static void popupAction(int id) {
        PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
    }

    private void endMeeting(ActivityController<MeetingActivity> controller) throws Exception {
        final String callId = StandInPeer.lastCallId();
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

    private static Fragment page(RecentMeetActivity lists, Class<? extends Fragment> type) {
        for (Fragment page : lists.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        return null;
    }

    /**
     * The application context as SipContext sees it, with the broadcasts it sends delivered one
     * after another: Robolectric fails the delivery of an ordered broadcast when the stack's worker
     * thread sends the next one to the same receiver before the first was delivered.
     */
    private static class OrderedBroadcastQueue extends ContextWrapper {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
        private boolean busy;

        OrderedBroadcastQueue(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public void sendBroadcast(Intent intent) {
            sendOrderedBroadcast(intent, null);
        }

        @Override
        public void sendOrderedBroadcast(final Intent intent, String receiverPermission) {
            main.post(() -> {
                queue.add(intent);
                next();
            });
        }

        private void next() {
            if (busy || queue.isEmpty()) {
                return;
            }
            busy = true;
            getBaseContext().sendOrderedBroadcast(queue.poll(), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    busy = false;
                    next();
                }
            }, main, 0, null, null);
        }
    }
}
