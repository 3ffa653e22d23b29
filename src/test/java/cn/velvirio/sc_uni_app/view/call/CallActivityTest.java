/*
 * Drives the call screen against the ScreensFixture backend and the in-process StandInPeer. Each
 * test starts a call and waits until the SIP session settles. It then builds CallActivity from the
 * intent the app started, clicks its controls, and checks both the peer's state for the call and
 * the row left in the call history. setUp registers 8002 and 8003 with the peer and then logs in.
 * tearDown stops the fixture before waiting for the peer to go idle.
 */
package cn.velvirio.sc_uni_app.view.call;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.view.TextureView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInPeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.view.ScreensFixture;
import cn.velvirio.sc_uni_app.view.setting.CallSettingActivity;
import cn.velvirio.sc_uni_app.widget.WindowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls from the call screen's start (CallUtil.makeCall, or the peer calling in) to their end in
 * the call history, with user 8001 (zhangwei) logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private ScreensFixture fixture;
    private SipContext sip;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // Both numbers answer automatically. 8002 is the callee in the outgoing tests and the
        // caller in the incoming one, and 8003 is the transfer target.
        StandInPeer.addNumber("8002", StandInPeer.Answer.ANSWER);
        StandInPeer.addNumber("8003", StandInPeer.Answer.ANSWER);
        sip = fixture.login("zhangwei");
    }

    @After
    public void tearDown() throws Exception {
        fixture.stop();
        // The peer is awaited only after the fixture has torn down SIP, so the next test starts
        // with an idle peer.
        StandInPeer.awaitIdle(ScreensFixture.TIMEOUT);
    }

    /**
     * Robolectric gives an ordered broadcast its result object when it is sent, so two call events
     * sent while the main thread is busy building the screen break its bookkeeping: the screen is
     * built once the call is in a state that sends no further events by itself.
     */
    private CallActivity openCallScreen(SipInviteEventTypes settled) throws Exception {
        // nextStarted returns the next activity the app started from its application context,
        // which is checked below to be CallActivity.
        Intent intent = fixture.nextStarted("call screen");
        awaitState(settled);
        // After the settled state is reached, the main looper is idled for another 500 ms so the
        // events that come with that state are delivered before the screen exists. The condition
        // looks only at the clock.
        final long quiet = System.currentTimeMillis() + 500;
        ScreensFixture.waitFor("the events that come with " + settled, () -> System.currentTimeMillis() > quiet);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private void awaitState(final SipInviteEventTypes state) throws Exception {
        // A null session, as before the call starts or after it ends, keeps the loop waiting
        // instead of throwing.
        ScreensFixture.waitFor(state.toString(), () -> sip.getCurrentSession() != null && sip.getCurrentSession().getState() == state);
    }

    private void awaitEnd(final CallActivity screen) throws Exception {
        // The call counts as over only when the screen is finishing and SIP no longer has a
        // current session.
        ScreensFixture.waitFor("call end", () -> screen.isFinishing() && sip.getCurrentSession() == null);
    }

    private String historyStatus(String remote) {
        // Selects history rows whose remote_id is the number. moveToLast picks the last of them in
        // cursor order, and the assertion fails the test if there is none.
        Cursor cursor = sip.getCallHistoryManager().query(null, "remote_id=?", new String[]{remote}, null);
        try {
            assertTrue(cursor.moveToLast());
            return cursor.getString(cursor.getColumnIndex("status"));
        } finally {
            // Closed in finally so that a failed assertion does not leave the cursor open.
            cursor.close();
        }
    }

    @Test
    public void outgoingVoiceCallTalksAndHangsUpIntoTheHistory() throws Exception {
        // A plain Activity is the context makeCall is called from.
        Activity contact = Robolectric.buildActivity(Activity.class).setup().get();
        CallUtil.makeCall(contact, sip, "voice_call", "8002");
        CallActivity screen = openCallScreen(SipInviteEventTypes.CONNECTED);
        assertTrue(screen.outGoing);
        assertEquals("8002", screen.remote_tel);
        // The peer's id for the call just placed, used below for the state, DTMF and end checks.
        final String callId = StandInPeer.lastCallId();
        assertEquals("confirmed", StandInPeer.callState(callId));

        // Opening the keypad and then pressing 1 and # should reach the peer as the DTMF string
        // "1#".
        screen.findViewById(R.id.keys).performClick();
        screen.findViewById(R.id.dial_1).performClick();
        screen.findViewById(R.id.dial_sharp).performClick();
        screen.findViewById(R.id.mute).performClick();
        assertTrue(sip.isMicrophoneMute());
        // The starting speaker state is not fixed, so only the flip caused by the click is
        // checked.
        boolean speaker = sip.isSpeakerOn();
        screen.findViewById(R.id.spkr).performClick();
        assertEquals(!speaker, sip.isSpeakerOn());

        // DTMF reaches the peer on another thread, so the check waits instead of asserting at
        // once.
        ScreensFixture.waitFor("DTMF", () -> "1#".equals(StandInPeer.dtmf(callId)));

        screen.findViewById(R.id.voice_hung_up).performClick();
        awaitEnd(screen);
        assertEquals("ended", StandInPeer.callState(callId));
        assertEquals("Outgoing", historyStatus("8002"));
    }

    @Test
    public void incomingCallIsAnsweredLeftInTheFloatWindowAndTransferred() throws Exception {
        // 8002 calls the logged-in user 8001.
        String callId = StandInPeer.placeIncomingCall("8002", "8001", null, false);
        // INCOMING is the settled state here because the call keeps ringing until pick-up is
        // clicked.
        CallActivity screen = openCallScreen(SipInviteEventTypes.INCOMING);
        assertFalse(screen.outGoing);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.voice_pick_up).getVisibility());
        // the caller is named from the contacts while it rings
        assertEquals("王芳", ((android.widget.TextView) screen.findViewById(R.id.call_tel)).getText().toString());

        screen.findViewById(R.id.voice_pick_up).performClick();
        awaitState(SipInviteEventTypes.CONNECTED);
        assertEquals("confirmed", StandInPeer.callState(callId));

        // back during the call leaves it in the float window; its tap comes back to the screen
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing started services makes the next started service the one the back press causes.
        shadowOf(fixture.app).clearStartedServices();
        screen.onBackPressed();
        Intent window = shadowOf(fixture.app).getNextStartedService();
        assertEquals(WindowService.class.getName(), window.getComponent().getClassName());
        while (shadowOf(fixture.app).getNextStoppedService() != null) {
            // only the stops that follow count
        }
        // An intent with EXTRA_NEW_CALL false brings the screen back, and it must stop
        // WindowService.
        screen.onNewIntent(new Intent(fixture.app, CallActivity.class).putExtra(CallActivity.EXTRA_NEW_CALL, false));
        assertEquals(WindowService.class.getName(), shadowOf(fixture.app).getNextStoppedService().getComponent().getClassName());

        // The transfer request is a broadcast that carries the target number under the action's
        // own name as extra key. The call then ends on this side.
        screen.sendBroadcast(new Intent(VoiceCallFragment.ACTION_TRANSTANT).putExtra(VoiceCallFragment.ACTION_TRANSTANT, "8003"));
        awaitEnd(screen);
        assertEquals("8003", StandInPeer.transferTarget(callId));
        // A call that came from 8002 is recorded as Incoming even though it was transferred.
        assertEquals("Incoming", historyStatus("8002"));
    }

    @Test
    public void videoCallOpensTheVideoViewsInTheOrientationChosenInCallSettings() throws Exception {
        // The landscape switch is set in the settings screen before the call, and the assertions
        // below check that the video call follows it.
        CallSettingActivity settings = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
        ((SwitchButton) settings.findViewById(R.id.sb_video_landscape)).setChecked(true);

        Activity contact = Robolectric.buildActivity(Activity.class).setup().get();
        CallUtil.makeCall(contact, sip, "video_call", "8002");
        CallActivity screen = openCallScreen(SipInviteEventTypes.CONNECTED);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.call_container) instanceof VideoCallFragment);
        assertTrue(CallActivity.landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // The casts also check the view types, since any view other than a TextureView would throw
        // ClassCastException.
        assertNotNull((TextureView) screen.findViewById(R.id.large_video));
        assertNotNull((TextureView) screen.findViewById(R.id.lite_video));

        screen.findViewById(R.id.video_hung_up).performClick();
        awaitEnd(screen);
        assertEquals("Outgoing", historyStatus("8002"));
    }
}
