/*
 * Runs SipContext under Robolectric against StandInPeer, an in-process SIP peer. setUp seeds
 * account 1001 and two answering numbers, then registers recorder for registration and invite
 * broadcasts. The recorder stores each broadcast in events and writes a history row for plain
 * calls. Each test starts work on SipContext, then polls events through idle until the expected
 * broadcast appears or TIMEOUT passes. tearDown logs out, shuts down and waits for the peer to go
 * idle before the next test resets it.
 */
package cn.jaldevel.sc_sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.jaldevel.sc_sip.cloudplatform.CloudPlatformMessageCmdHelper;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipRegEvent;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SipContext driven in the order SipManager uses it (startup, loginToSip, makeCall / meetings),
 * against the in-process stand-in SIP peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipContextTest {
    /**
     * Milliseconds. Every polling loop and every StandInPeer wait is bounded by this value.
     */
    private static final long TIMEOUT = 5000;

    private Application app;
    private SipContext sipContext;
    /**
     * Filled by recorder when idle runs the main looper. The await helpers scan it from the start,
     * so a test clears it when an earlier event of the same kind would otherwise be matched.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
            // as SipCallReceiver does: the history row is written when the call ends
            SipInviteEvent args = intent.getParcelableExtra(SipInviteEvent.EXTRA_ARGS);
            SipSession session = sipContext.getCurrentSession();
            if (args != null && session != null && !session.isMeeting()) {
                // The row starts at INPROGRESS, the first state of an outgoing call, and takes the
                // remote party and media type from the live session.
                if (args.eventType == SipInviteEventTypes.INPROGRESS) {
                    history = new SipHistoryEvent();
                    history.setStatus(SipHistoryEvent.StatusType.Outgoing);
                    history.setStartTime(System.currentTimeMillis());
                    history.setRemoteParty(session.getRemotePartyDisplayName());
                    history.setDisplayName(session.getRemotePartyDisplayName());
                    history.setMediaType(session.getMediaType());
                } else if (args.eventType == SipInviteEventTypes.TERMINATED && history != null) {
                    history.setEndTime(System.currentTimeMillis());
                    sipContext.getSipHistoryService().addEvent(history);
                    sipContext.removeCurrentSession();
                }
            }
        }
    };
    /**
     * Holds the row of the call in progress between its INPROGRESS and TERMINATED events.
     */
    private SipHistoryEvent history;

    @Before
    public void setUp() {
        StandInPeer.reset();
        StandInPeer.addAccount("1001", "secret");
        StandInPeer.addNumber("1002", StandInPeer.Answer.ANSWER);
        StandInPeer.addNumber("1003", StandInPeer.Answer.ANSWER);
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before startup, so no broadcast sent during startup or login
        // is missed.
        IntentFilter filter = new IntentFilter(SipRegEvent.ACTION_REGISTRATION_EVENT);
        filter.addAction(SipInviteEvent.ACTION_INVITE_EVENT);
        app.registerReceiver(recorder, filter);
        sipContext = new SipContext(new OrderedBroadcastQueue(app));
        sipContext.startup();
    }

    @After
    public void tearDown() throws Exception {
        // Logout comes before shutdown, and the peer is awaited last so its worker has finished
        // before the next setUp resets it.
        sipContext.logoutSip();
        sipContext.shutdown();
        StandInPeer.awaitIdle(TIMEOUT);
    }

    @Test
    public void loginRegistersWith200AndRefusedPasswordFails() throws Exception {
        SipRegEvent ok = login("secret");
        assertEquals(200, ok.code);
        // 60 is the registration expiry the test expects the peer to grant.
        assertEquals(60, ok.expiration);
        assertTrue(sipContext.isRegistered());
        assertTrue(StandInPeer.isRegistered("1001"));

        sipContext.logoutSip();
        // awaitRegistration returns the first registration event in the list, so without this
        // clear it would return the old 200 instead of the 403.
        events.clear();
        SipRegEvent refused = login("wrong");
        assertEquals(403, refused.code);
        assertFalse(sipContext.isRegistered());
    }

    @Test
    public void networkComingBackRegistersAgain() throws Exception {
        login("secret");
        events.clear();
        // The connectivity broadcast alone must cause a second REGISTER. The list was cleared
        // first, so the 200 awaited here is the new one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(200, awaitRegistration().code);
        assertTrue(sipContext.isRegistered());
    }

    @Test
    public void outgoingCallWalksStatesAndHangUpWritesHistory() throws Exception {
        login("secret");
        sipContext.makeCall("1002", SipCallMediaType.Audio);
        awaitInvite(SipInviteEventTypes.CONNECTED);
        String callId = sipContext.getCurrentSession().getCallIDString();
        // The current session's call id is how the test asks the peer for its own view of the
        // dialog.
        assertEquals("confirmed", StandInPeer.callState(callId));

        sipContext.getCurrentSession().hangUpCall("test");
        awaitInvite(SipInviteEventTypes.TERMINATED);
        // The list holds every invite event in arrival order, so this checks the complete state
        // sequence with no extra or missing step.
        assertEquals(Arrays.asList(SipInviteEventTypes.INPROGRESS, SipInviteEventTypes.EARLY_MEDIA,
                SipInviteEventTypes.CONNECTING, SipInviteEventTypes.CONNECTED, SipInviteEventTypes.TERMINATED),
                inviteTypes());
        assertEquals(1, inviteEvent(SipInviteEventTypes.EARLY_MEDIA).ringing);
        assertEquals("ended", StandInPeer.callState(callId));

        // The row was written by recorder on TERMINATED. It is found by the remote id column and
        // checked for direction and media type.
        Cursor cursor = sipContext.getCallHistoryManager().query(null, "remote_id=?", new String[]{"1002"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Outgoing", cursor.getString(cursor.getColumnIndex("status")));
        assertEquals("Audio", cursor.getString(cursor.getColumnIndex("type")));
        cursor.close();
    }

    @Test
    public void incomingCallRingsAndAcceptConnects() throws Exception {
        login("secret");
        // The call comes from 1005, a number the peer was never told to answer. It is sent to the
        // registered account 1001.
        String callId = StandInPeer.placeIncomingCall("1005", "1001", null, false);
        assertNotNull(callId);
        awaitInvite(SipInviteEventTypes.INCOMING);
        SipSession session = sipContext.getCurrentSession();
        // An incoming session is not outgoing, and its display name is the caller's number.
        assertFalse(session.isOutgoing());
        assertEquals("1005", session.getRemotePartyDisplayName());

        session.acceptCall();
        awaitInvite(SipInviteEventTypes.CONNECTED);
        assertTrue(session.isInCall());
        assertEquals("confirmed", StandInPeer.callState(callId));
    }

    @Test
    public void meetingMemberAddedReachesPeerAndComesBack() throws Exception {
        login("secret");
        final List<String> joined = new ArrayList<String>();
        // One-element arrays let the anonymous listener set values that the test method reads
        // afterwards.
        final boolean[] connected = new boolean[1];
        MeetingManager meetingManager = sipContext.getMeetingManager(null);
        meetingManager.registerReceiver(new ListenerAdapter() {
            @Override
            public void handleConnected(SipSession sipSession) {
                connected[0] = true;
            }

            @Override
            public void handleJoin(List<String> joinMembers) {
                joined.addAll(joinMembers);
            }
        });
        assertTrue(meetingManager.createMeeting(false, false));
        awaitInvite(SipInviteEventTypes.CONNECTED);
        assertTrue(connected[0]);
        // The Call-Info header of the meeting INVITE is checked as received by the peer.
        assertTrue(StandInPeer.awaitReceived("INVITE sip:998@", TIMEOUT).contains("Call-Info: type=JK_MEET;media=open;pstn="));

        assertTrue(meetingManager.addMeetingMember("1003"));
        String info = StandInPeer.awaitReceived("INFO ", TIMEOUT);
        // The join request travels as an INFO whose JSON body lists the new member's number.
        assertTrue(info, info.contains("{\"op\":\"request\",\"scope\":\"meeting\",\"type\":\"join_meet\",\"tel\":[\"1003\"]}"));
        long end = System.currentTimeMillis() + TIMEOUT;
        // The join is reported asynchronously, so the loop polls until handleJoin delivers it. On
        // timeout it just stops, and the assertEquals below reports the failure.
        while (!joined.contains("1003") && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(Arrays.asList("1003"), joined);
        assertTrue(meetingManager.getMemberMap().containsKey("1003"));
        // Membership is checked three ways: in the listener, in the MeetingManager map, and in the
        // peer's member list for the call.
        assertTrue(StandInPeer.meetingMembers(sipContext.getCurrentSession().getCallIDString()).contains("1003"));
        sipContext.meetingStop();
    }

    @Test
    public void meetingEndedBeforeConnectingLetsNextMeetingStart() throws Exception {
        login("secret");
        MeetingManager meetingManager = sipContext.getMeetingManager(null);
        meetingManager.registerReceiver(new ListenerAdapter());
        assertTrue(meetingManager.createMeeting(false, false));
        // The peer ends the meeting call before it connects.
        StandInPeer.hangup(sipContext.getCurrentSession().getCallIDString());
        awaitInvite(SipInviteEventTypes.TERMINATED);
        // The recorder ignores meeting sessions, so the session must be removed by hand before a
        // second meeting can start.
        assertNull(inviteEvent(SipInviteEventTypes.CONNECTED));
        // as SipCallReceiver does when the call ends
        sipContext.removeCurrentSession();

        // A fresh list, so the CONNECTED awaited next can only belong to the second meeting.
        events.clear();
        assertTrue(meetingManager.createMeeting(false, false));
        awaitInvite(SipInviteEventTypes.CONNECTED);
        assertTrue(meetingManager.isInMeeting());
        sipContext.meetingStop();
    }

    @Test
    public void cloudPlatformCommandSendsMessageBody() throws Exception {
        login("secret");
        sipContext.sendCloudPlatform(new CloudPlatformMessageCmdHelper(app).start(1), "2001");
        String message = StandInPeer.awaitReceived("MESSAGE sip:2001@", TIMEOUT);
        assertNotNull(message);
        assertTrue(message.contains("Content-Type: application/xml"));
        // The body follows the first blank line. The +4 skips the CRLF CRLF separator itself.
        String body = message.substring(message.indexOf("\r\n\r\n") + 4).trim();
        JSONObject json = new JSONObject(body);
        assertEquals("ptz", json.getString("op"));
        JSONObject cmd = json.getJSONObject("cmd");
        assertEquals(0, cmd.getInt("action"));
        assertEquals(1, cmd.getInt("type"));
        assertEquals(150, cmd.getInt("speed"));
    }

    private SipRegEvent login(String password) throws Exception {
        sipContext.loginToSip("1001", password, "127.0.0.1", 5060);
        return awaitRegistration();
    }

    private SipRegEvent awaitRegistration() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Each pass first lets the looper and the worker run, then rescans the whole list. An
        // AssertionError is thrown after TIMEOUT.
        while (System.currentTimeMillis() < end) {
            idle();
            for (Intent intent : events) {
                if (SipRegEvent.ACTION_REGISTRATION_EVENT.equals(intent.getAction())) {
                    return intent.getParcelableExtra(SipRegEvent.EXTRA_ARGS);
                }
            }
        }
        throw new AssertionError("no registration broadcast");
    }

    /**
     * Returns as soon as any event of the given type is in the list, even one left over from
     * earlier. The failure message names every invite type that was seen.
     */
    private void awaitInvite(SipInviteEventTypes type) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (inviteEvent(type) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + type + " in " + inviteTypes());
            }
            idle();
        }
    }

    private SipInviteEvent inviteEvent(SipInviteEventTypes type) {
        for (Intent intent : events) {
            SipInviteEvent args = intent.getParcelableExtra(SipInviteEvent.EXTRA_ARGS);
            if (args != null && args.eventType == type) {
                return args;
            }
        }
        return null;
    }

    /**
     * Collects invite types in arrival order. Intents with no invite payload are left out.
     */
    private List<SipInviteEventTypes> inviteTypes() {
        List<SipInviteEventTypes> types = new ArrayList<SipInviteEventTypes>();
        for (Intent intent : events) {
            SipInviteEvent args = intent.getParcelableExtra(SipInviteEvent.EXTRA_ARGS);
            if (args != null) {
                types.add(args.eventType);
            }
        }
        return types;
    }

    /**
     * Runs what is due on the main looper and gives the stand-in's worker thread time. The steps
     * are short so that each ordered broadcast the worker sends is delivered before its next one.
     */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        Thread.sleep(1);
    }

    /**
     * Gives an empty body to every MeetingEventListener method, so a test overrides only the
     * callbacks it checks.
     */
    private static class ListenerAdapter implements MeetingManager.MeetingEventListener {
        public void handleConnected(SipSession sipSession) { }
        public void handleTerminated() { }
        public void handleMembers(List<String> all, List<String> off, List<String> leave) { }
        public void handleJoin(List<String> joinMembers) { }
        public void handleLeave(List<String> leaveMembers) { }
        public void handleSource(String sourceTel) { }
        public void handleLookVideo(String oldTel, String newTel) { }
        public void handleMemberStateChange(String tel, boolean isVideo, Integer volLevel, SipMeetingMessageState state) { }
        public void handleAllAudience(boolean isAllAudience, List<String> noAudienceList) { }
        public void closeWebcam(String tel) { }
        public void handleAllLocked(boolean isLocked) { }
    }
}
