/*
 * Wraps one pjsua2 call and turns its native callbacks into Android side effects and broadcasts
 * limited to this app. onCallState maps each state change to ringing, vibration, Bluetooth SCO and
 * audio-mode changes, then sends an ordered invite broadcast. onCallMediaState connects active
 * audio streams to the sound devices. onCallTsxState parses a JSON line from received transaction
 * messages into meeting or PoC broadcasts. The remote name and call-ID are cached on each
 * successful lookup, so later reads still answer once getInfo starts failing. finalize repeats the
 * teardown when the collected object matches the context's current session.
 */
package cn.jaldevel.sc_sip.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipMediaEvent;
import cn.jaldevel.sc_sip.meeting.MeetingMessage;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageArgs;
import cn.jaldevel.sc_sip.poc.PoCMessage;
import cn.jaldevel.sc_sip.poc.SipPoCMessageArgs;
import cn.jaldevel.sc_sip.user.SCAccount;
import cn.jaldevel.sc_sip.utils.BluetoothStateManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRxOfferParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnCallTxOfferParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

import velvirio.cn.sc_base.log.SCLog;

public class SipCall extends Call {

    private static final String TAG = "SipCall";

    /**
     * call_id goes to the pjsua2 base; sipContext must be non-null because every callback and
     * finalize dereference it.
     */
    public SipCall(SCAccount acc, int call_id, SipContext sipContext, boolean isVideoCall) {
        super(acc, call_id);
        this.sipContext = sipContext;
        this.isVideoCall = isVideoCall;
    }

    /**
     * Last call-ID read successfully from the native call info; getCallIdString returns it as a
     * fallback when getInfo throws.
     */
    private String callId;

    /**
     * Reads the call-ID through getInfo and caches it; if the lookup throws, for example for a
     * negative id, it returns the cached value, or null with a printed stack trace when nothing
     * was cached yet.
     */
    public String getCallIdString() {
        String callId = null;
        try {
            callId = getInfo().getCallIdString();
            this.callId = callId;
        } catch (Exception e) {
            if(TextUtils.isEmpty(this.callId)){
                e.printStackTrace();
            }else{
                Log.i(TAG,Log.getStackTraceString(e));
                callId = this.callId;
            }
        }
        return callId;
    }

    /**
     * Cached user part of the remote URI, returned by getRemotePartyDisplayName when a fresh
     * lookup fails.
     */
    private String remoteName;

    /**
     * Returns the user part of the remote URI and caches it; on failure it falls back to the
     * cached name, or to an empty string when none was cached.
     */
    public String getRemotePartyDisplayName() {
        String name = "";
        try {
            // remote URI has the form "sip:<user>@<host>:<port>"
            String uri = getInfo().getRemoteUri();
            name = uri.split(":")[1].split("@")[0];
            this.remoteName = name;
        } catch (Exception e) {
            if(TextUtils.isEmpty(this.remoteName)){
                e.printStackTrace();
            }else{
                Log.i(TAG,Log.getStackTraceString(e));
                name = this.remoteName;
            }
        }
        return name;
    }


    public boolean isOutgoing = false;
    /**
     * Set true on CONNECTED and false on TERMINATED, on an unmapped state, and in finalize.
     */
    public boolean incall = false;

    /**
     * True until CONNECTED; INCOMING and INPROGRESS set it back to true.
     */
    public boolean beforeConnected = true;

    @Override
    public CallInfo getInfo() throws Exception {
        // A negative id makes every caller get IllegalArgumentException instead of a native
        // lookup; the cached getters and the broadcast helper depend on this throw to take their
        // fallbacks.
        if(this.getId() < 0)
            throw new IllegalArgumentException("Call getId() < 0");
        return super.getInfo();
    }

    private SipContext sipContext;

    @Override
    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
        super.onCallSdpCreated(prm);
    }

    @Override
    public void onCallRxOffer(OnCallRxOfferParam prm) {
        super.onCallRxOffer(prm);
    }

    @Override
    public void onCallTxOffer(OnCallTxOfferParam prm) {
        super.onCallTxOffer(prm);
    }

    @Override
    public void sendPreStream(String stream) throws Exception {
        super.sendPreStream(stream);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {

        // Fetched before the try because both the switch and the fallback block after the catch
        // change the audio mode.
        AudioManager am = (AudioManager) sipContext.getContext().getSystemService(Context.AUDIO_SERVICE);

        String tel = null;
        int hashCode = 0;
        SipInviteEventTypes event = null;
        try {
            // hashCode and tel are assigned first so the log lines in the catch and the fallback
            // block can still print them if getInfo throws.
            hashCode = this.hashCode();
            tel = getRemotePartyDisplayName();
            CallInfo ci = getInfo();
            // Called only to refresh the cached call-ID while the native info is still readable.
            getCallIdString();
            // The status check has its own try, so a failure there does not skip the state
            // handling below.
            try {
                final pjsip_status_code statusStr = ci.getLastStatusCode();
                // On a 403 status the main thread shows a toast, hangs up all calls 100 ms later
                // and re-registers at 1000 ms, so the hangup is always queued before the
                // re-register.
                if(statusStr != null && statusStr.swigValue() == 403){
                    writeCallStateLog("onCallState() CallInfogetLastStatusCode PJSIP_SC_FORBIDDEN");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(sipContext.getContext(),"呼叫失败! " + statusStr.toString(),Toast.LENGTH_SHORT).show();
                        }
                    });
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SipApp.ep.hangupAllCalls("pjsip_status_code:403");
                        }
                    },100);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sipContext.reRegister();
                        }
                    },1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A state that p2s cannot map throws here and leaves event null, so the block after
            // the catch treats the call as terminated.
            event = SipInviteEventTypes.p2s(ci.getState());
            if (event == null)
                throw new Exception("SipInviteEventTypes.p2s(ci.getState()) == null");
            switch (event) {
                case INCOMING: {
                    sipContext.startRing();
                    sipContext.startVibrator();

                    // Audio is routed to Bluetooth SCO only while a headset reports connected;
                    // TERMINATED switches SCO off without checking.
                    if (sipContext.getBluetoothManager().getHeadsetStatus() == BluetoothStateManager.HEADSET_STATUS_CONNECTED) {
                        sipContext.getBluetoothManager().setBluetoothSco(true);
                    }
                    writeCallStateLog("INCOMING 呼入 tel:"+tel+" SipSession hashCode:" + hashCode);
                    beforeConnected = true;
                    break;
                }
                case INPROGRESS: {
                    if (sipContext.getBluetoothManager().getHeadsetStatus() == BluetoothStateManager.HEADSET_STATUS_CONNECTED) {
                        sipContext.getBluetoothManager().setBluetoothSco(true);
                    }
                    writeCallStateLog("INPROGRESS 呼出 tel:"+tel+" SipSession hashCode:" + hashCode);
                    beforeConnected = true;
                    break;
                }
                case EARLY_MEDIA: {
                    writeCallStateLog("EARLY_MEDIA tel:"+tel+" SipSession hashCode:" + hashCode);
                    break;
                }
                case CONNECTED: {
                    sipContext.stopVibrator();
                    sipContext.stopRing();
                    writeCallStateLog("CONNECTED 通话中 tel:"+tel+" SipSession hashCode:"+hashCode);
                    incall = true;
                    beforeConnected = false;
                    try {
                        // The flag is 1 when the configuration entry is true and 0 otherwise
                        // (default false); a failure is only printed and does not stop the connect
                        // handling.
                        int genericAudioStreamPacketFlag = sipContext.getConfigurationService().getBoolean("GENERIC_AUDIO_STREAM_ADD_EXTRASipConfigurationEntry", false) ? 1 : 0;
                        sipContext.setPacketFlag(genericAudioStreamPacketFlag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // A null call-ID makes the StringBuffer constructor throw, and the catch
                        // skips sending; an empty one is skipped by the check.
                        StringBuffer streamStringBuffer = new StringBuffer(getCallIdString());
                        if (!TextUtils.isEmpty(streamStringBuffer)) {
                            sendPreStream(new String(streamStringBuffer));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    // The connect time is stamped only when the context has a current session.
                    if (sipContext.getCurrentSession() != null) {
                        sipContext.getCurrentSession().setStartTime(System.currentTimeMillis());
                    }
                    break;
                }
                case TERMINATED: {
                    writeCallStateLog("TERMINATED 通话结束 tel:"+tel+" SipSession hashCode:"+hashCode);
                    sipContext.stopRing();
                    sipContext.stopVibrator();
                    sipContext.stopRingBackTone();
                    am.setMode(AudioManager.MODE_NORMAL);
                    sipContext.getBluetoothManager().setBluetoothSco(false);
                    incall = false;
                    break;
                }
            }
            // Reached only with a non-null event, because a null one throws above; the state is
            // mapped again for the broadcast.
            sendCallStateBroadCast(getId(), SipInviteEventTypes.p2s(ci.getState()));
        } catch (Exception e) {
            writeCallStateLog("onCallState hashCode:"+hashCode +" Exception:"+ e.toString());
            e.printStackTrace();
        }

        // Runs when the state did not map or when anything before the switch threw: it tears down
        // ring, vibration, ring-back tone and audio mode and reports TERMINATED, but leaves
        // Bluetooth SCO as it is.
        if (event == null) {
            writeCallStateLog("SipInviteEventTypes == null 通话结束 tel:"+tel+" SipSession hashCode:"+hashCode);
            sipContext.stopRing();
            sipContext.stopVibrator();
            sipContext.stopRingBackTone();
            am.setMode(AudioManager.MODE_NORMAL);
            incall = false;
            sendCallStateBroadCast(getId(), SipInviteEventTypes.TERMINATED);
        }
    }

    @Override
    public void onCallTransferStatus(OnCallTransferStatusParam prm) {
        super.onCallTransferStatus(prm);
    }

    @Override
    public void onCallTsxState(OnCallTsxStateParam prm) {
        super.onCallTsxState(prm);

        // The payload is the last line of the received raw message, so a JSON body placed after
        // the SIP headers becomes wholeMsg.
        String[] wholeMsgs = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg().split("\n");
        String wholeMsg = wholeMsgs[wholeMsgs.length - 1];
        if (wholeMsg.length() <= 0)
            return;

        SCLog.i(TAG, wholeMsg);

        JSONObject info;
        try {
            // Payloads that are not JSON, such as ordinary SIP bodies, are logged and ignored.
            info = new JSONObject(wholeMsg);
        } catch (JSONException e) {
            Log.e(TAG, "can not parse to correct info : " + wholeMsg);
            return;
        }
        writeCallStateLog("onCallTsxState() " + wholeMsg);
        // Routing is by substring: a payload containing "meeting" anywhere, in a key or a value,
        // goes to the meeting broadcast, and every other JSON payload is treated as a PoC message.
        if (wholeMsg.contains("meeting")) {
            SipMeetingMessageArgs meetingArgs = new SipMeetingMessageArgs(new MeetingMessage(info));
            Intent sipMeetingMessageIntent = new Intent("cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT");
            sipMeetingMessageIntent.putExtra("EXTRA_SipEventArgs", meetingArgs);
            // setPackage keeps the broadcast inside this app's own package.
            sipMeetingMessageIntent.setPackage(sipContext.getContext().getPackageName());
            sipContext.getContext().sendBroadcast(sipMeetingMessageIntent);
        } else {
            SipPoCMessageArgs pocArgs = new SipPoCMessageArgs(new PoCMessage(info));
            Intent sipPoCMessageIntent = new Intent("cn.jaldevel.sip.SipPoCMessageArgs.ACTION_POC_EVENT");
            sipPoCMessageIntent.putExtra("EXTRA_SipEventArgs", pocArgs);
            sipPoCMessageIntent.setPackage(sipContext.getContext().getPackageName());
            sipContext.getContext().sendBroadcast(sipPoCMessageIntent);
        }

    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            // If the call info cannot be read, the callback returns without connecting audio or
            // sending the media broadcast.
            ci = getInfo();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        // Sent once per callback, before any audio stream is connected.
        sendCallMediaBroadCast(getId());
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // Audio that is active or on remote hold is connected both ways, microphone capture
            // into the call and call audio to the playback device; media index i is also the index
            // passed to getMedia.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));
                try {
                    AudDevManager mgr = SipApp.ep.audDevManager();
                    mgr.getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(mgr.getPlaybackDevMedia());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "call error" + e.getMessage());
                }
            }
        }

    }

    @Override
    protected void finalize() {
        writeCallStateLog("finalize  -------------------- "+this.hashCode());
        // Finalizers run on the garbage collector's thread, so that thread is registered through
        // the context before any library call below.
        sipContext.libRegisterThread(Thread.currentThread().getName());

        // Teardown happens only when this object matches the context's current session by
        // hashCode; the TERMINATED broadcast carries the session's id rather than this call's
        // getId.
        if (sipContext.getCurrentSession() != null && sipContext.getCurrentSession().hashCode() == this.hashCode()) {
            int sessionId = sipContext.getCurrentSession().getId();
            writeCallStateLog("finalize  -------------------- sipContext.getCurrentSession() != null; sessionId = " + sessionId);
            sipContext.stopRing();
            sipContext.stopVibrator();
            sipContext.stopRingBackTone();
            incall = false;
            AudioManager am = (AudioManager) sipContext.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
            sendCallStateBroadCast(sessionId, SipInviteEventTypes.TERMINATED);
        }

        super.finalize();
    }

    /**
     * Sends an ordered broadcast inside this package; isRemoteRinging is 1 only when the last
     * status code's name equals PJSIP_SC_RINGING, and 0 otherwise or when getInfo throws.
     */
    private void sendCallStateBroadCast(int sessionId, SipInviteEventTypes event) {
        Intent invite = new Intent("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");

        int isRemoteRinging;
        try {
            Log.e(TAG, "sendCallStateBroadCast : " + getInfo().getLastStatusCode().toString());
            isRemoteRinging = getInfo().getLastStatusCode().toString().equals(pjsip_status_code.PJSIP_SC_RINGING.toString()) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            isRemoteRinging = 0;
        }
        invite.putExtra("EXTRA_SipEventArgsINVITE_ARGS", new SipInviteEvent(sessionId, event, isRemoteRinging));
        invite.setPackage(sipContext.getContext().getPackageName());
        sipContext.getContext().sendOrderedBroadcast(invite, null);
    }


    private void sendCallMediaBroadCast(int sessionId) {
        Intent media = new Intent("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
        // Carries only the session id in a SipMediaEvent.
        media.putExtra("EXTRA_SipEventArgsMEDIA_ARGS    ", new SipMediaEvent(sessionId));
        media.setPackage(sipContext.getContext().getPackageName());
        sipContext.getContext().sendOrderedBroadcast(media, null);
    }

    public SipContext getSipContext() {
        return sipContext;
    }

    /**
     * Set by the constructor or setVideoCall; call handling in this class does not branch on it.
     */
    private boolean isVideoCall;

    public void setVideoCall(boolean videoCall) {
        isVideoCall = videoCall;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void writeCallStateLog(String log) {
        writeCallStateLog(log, true);
    }

    /**
     * scInfo picks the log output: true writes through SCLog, false through the Android log only;
     * the one-argument overload always uses SCLog.
     */
    public void writeCallStateLog(String log, boolean scInfo) {
        if (scInfo) {
            SCLog.w(TAG, log);
        } else {
            Log.w(TAG, log);
        }
    }

}
