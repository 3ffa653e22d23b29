/*
 * Hooks the pjsua2 endpoint's message callbacks to read and rewrite raw SIP text just before it is
 * sent and just after it arrives, keeping per-call media state between the two directions.
 * Outgoing messages that carry SDP are rebuilt with a video flag. For INVITEs that flag comes from
 * subjectMap, keyed by Subject; for other messages it comes from sessionMediaInfos, keyed by
 * Call-ID. Incoming SDP is stored in sessionMediaInfos under its Call-ID and is rewritten when it
 * has video. Both directions report certain responses and every BYE to the static CallBack, the
 * BYEs 1.5 s later on the main thread.
 */
package cn.jaldevel.sc_sip.app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.sipsdp.MessageObj;
import cn.jaldevel.sc_sip.sipsdp.SessionMediaInfo;
import cn.jaldevel.sc_sip.sipsdp.SipRequestMethod;
import cn.jaldevel.sip_log.SipLogHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnReceivedMsgParam;
import org.pjsip.pjsua2.OnTransportStateParam;
import org.pjsip.pjsua2.OnWillSendMsgParam;
import org.pjsip.pjsua2.pjsip_transport_state;

import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.log.SCLog;

public class SCEndPoint extends Endpoint
{

    private static final String TAG = "SCEndPoint";

    /**
     * Media info per Call-ID, filled from received SDP and read when sending; the accessors below
     * lock on this map itself.
     */
    public final HashMap<String, SessionMediaInfo> sessionMediaInfos = new HashMap<>();
    /**
     * Video flag per Subject header value, read when an outgoing INVITE is rebuilt; the accessors
     * lock on this map.
     */
    public final HashMap<String, Boolean> subjectMap = new HashMap<>();
    private static final long BYE_CALLBACK_INTERVAL = 1500L;
    /**
     * Bound to the main looper, so each ByeCallback runs on the UI thread however the SIP callback
     * thread differs.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and shared by every instance; every use first checks it for null, because no listener
     * may be registered yet.
     */
    public static CallBack callBack;
    public static boolean pjsipDestroy = false;//Sip内核 配置，默认pjsip没有死亡

    @Override
    public void onWillSendMsg(OnWillSendMsgParam prm) {
        // Holds the whole outgoing SIP message text (start line, headers and any SDP body), not
        // only the SDP.
        String sdp = prm.getMsg();
        Log.d(TAG, "onWillSendMsg session media : " + sdp);
        if (sdp.contains("603 Decline")) {
            Log.e(TAG, "SCEndPoint 603 Decline");
            if (null != callBack) {
                callBack.sendMsg603("pjsip send 603");
            }
        }
        try {
            // The flag true marks the text as outgoing; a parse or rebuild failure is caught
            // below, so the message is still sent unchanged.
            MessageObj msg = new MessageObj(sdp,true);
            // 若含有音视频的sdp，会改本地sip的port和ip
            if (msg.hasSdpMessage()) {
                boolean isVideoCall = false;
                // Only an INVITE is matched by its Subject; responses and other requests fall back
                // to the media stored for their Call-ID, and stay audio-only if none is stored.
                if (msg.isRequest(SipRequestMethod.INVITE)) {
                    isVideoCall = getIsVideoCall(msg.getSubject());
                } else {
                    SessionMediaInfo sessionSdp = getSessionSdp(msg.getCallIDString());
                    if (sessionSdp != null) {
                        isVideoCall = sessionSdp.isVideoCall();
                    }
                }
                // Transport choices and the video port come from the callback; with no callback
                // both UDP flags are false and the fixed fallback port 10052 is used.
                String m = msg.rebuildSendSip(isVideoCall, null != callBack && callBack.localAudioUseUdp(), null != callBack && callBack.localVideoUseUdp(), null != callBack ? callBack.getLocalVideoTransPort() : 10052);
                // Replacing the message here, before super runs, is what makes pjsip send the
                // rewritten text.
                prm.setMsg(m);
                Log.e(TAG, "send : " + sdp + "\n ChangeSdp : " + m);
            }
            if (!TextUtils.isEmpty(msg.getExpires())) {
                Log.d(TAG, "onWillSendMsg 222 " + msg.getExpires() + ", val=" + msg.getExpiresVal());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the message as actually sent, including any rewrite.
        SipLogHelper.write2file(prm.getMsg());
        super.onWillSendMsg(prm);
        if (sdp.contains("BYE sip:")) {
            try {
                SCLog.w(TAG, "onWillSendMsg() " + sdp.split("\r\n")[0]);
                // Queued only after super has handled the message, so the BYE listener hears about
                // it 1500 ms later, once the stack has processed the BYE.
                callbackHandler.postDelayed(new ByeCallback(sdp, true, callBack), BYE_CALLBACK_INTERVAL);
            } catch (Exception e) {

            }
        }
    }

    @Override

    public void onReceivedMsg(OnReceivedMsgParam prm) {
        // Whole incoming SIP message text as received from the transport.
        String sdp = prm.getMsg();
        Log.d(TAG, "onReceivedMsg 555 receive : " + sdp);
        // A 401 is reported through the same sendMsg603 hook that the 603 Decline uses.
        if (sdp.contains("401 Unauthorized")) {
            Log.e(TAG, "SCEndPoint 401 Unauthorized");
            if (null != callBack) {
                callBack.sendMsg603("401 Unauthorized");
            }
        }
        if (sdp.contains("support-multi-screen")) {
            Log.i(TAG, "support-multi-screen 111");
            try {
                Log.d(TAG, "support-multi-screen 222");
                if (null != callBack) {
                    Log.i(TAG, "support-multi-screen 333");
                    callBack.multiScreen(true);
                    Log.d(TAG, "support-multi-screen 444");
                }
            } catch (Exception e) {

            }
            Log.e(TAG, "support-multi-screen 555");
        }
        try {
            // The flag false marks the text as received.
            MessageObj msg = new MessageObj(sdp,false);
            // 若含有视频的sdp，会改写收到的sip
            if (msg.hasSdpMessage()) {
                if (null != callBack) {
                    // The listener gets the raw text before it is stored or rewritten.
                    callBack.sendPreStream(sdp);
                }
                // 提前存下sdp流媒体信息
                putSessionMedia(msg.getCallIDString(), msg.buildSessionMediaInfo());
                Log.e(TAG, "session media : " + sessionMediaInfos);
                // Audio-only SDP is stored but left as received; only messages with video SDP are
                // replaced.
                if(msg.hasVideoSdpMessage()){
                    prm.setMsg(msg.rebuildReceiveSip());
                }
                Log.e(TAG, "receive : " + sdp + "\nChangeSdp : " + prm.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the original received text, not the rewritten one.
        SipLogHelper.write2file(sdp);
        // pjsip parses whatever prm now holds, so a rewrite made above takes effect here.
        super.onReceivedMsg(prm);
        if (sdp.contains("BYE sip:")) {
            try {
                SCLog.w(TAG, "onReceivedMsg() " + sdp.split("\r\n")[0]);
                callbackHandler.postDelayed(new ByeCallback(sdp, false, callBack), BYE_CALLBACK_INTERVAL);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onTransportState(OnTransportStateParam prm) {
        super.onTransportState(prm);
        SCLog.e(TAG, "onTransportState( state:" + prm.getState().toString() + " lastError:" + prm.getLastError() + ")");
        // Compares state names as strings: only DISCONNECTED sets the static flag, and any later
        // state such as a reconnect clears it again.
        pjsipDestroy = TextUtils.equals(pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED.toString(), prm.getState().toString());
        if (pjsipDestroy) {
            SCLog.e(TAG, "pjsipDestroy ==" + pjsipDestroy + " transport_state=" + pjsip_transport_state.PJSIP_TP_STATE_DISCONNECTED.toString());
        }

    }

    public void putIsVideoCall(String subject, boolean isVideoCall) {
        synchronized (subjectMap) {
            subjectMap.put(subject, isVideoCall);
        }
    }

    /**
     * Returns false both for a Subject never stored and for one stored as false.
     */
    public boolean getIsVideoCall(String subject) {
        synchronized (subjectMap) {
            Boolean isVideo = subjectMap.get(subject);
            return null == isVideo || !isVideo ? false : true;
        }
    }

    /**
     * Returns the removed flag, or false when the Subject had no entry.
     */
    public boolean removeSubject(String subject) {
        synchronized (subjectMap) {
            Boolean isVideo = subjectMap.remove(subject);
            return null == isVideo ? false : isVideo;
        }
    }

    // 存下流媒体信息，沿用已存信息中的是否视频状态
    public void putSessionMedia(String callId, SessionMediaInfo session) {
        synchronized (sessionMediaInfos) {
            // Keeps the video flag from the entry already stored for this Call-ID, so a new SDP on
            // the same call does not clear it; the new object then replaces the old one.
            SessionMediaInfo old = sessionMediaInfos.get(callId);
            if (old != null) {
                session.setVideoCall(old.isVideoCall());
            }
            sessionMediaInfos.put(callId, session);
        }
    }

    /**
     * Returns null when no SDP has been received for this Call-ID.
     */
    public SessionMediaInfo getSessionSdp(String callId) {
        synchronized (sessionMediaInfos) {
            SessionMediaInfo sipMediaInfo = sessionMediaInfos.get(callId);
            Log.e(TAG, "getCallIDString() getSdp :" + callId);
            return sipMediaInfo;
        }
    }

    // 删除sdp流媒体信息
    public SessionMediaInfo removeSessionSdp(String callId) {
        // Returns the removed entry, or null when the Call-ID was absent.
        synchronized (sessionMediaInfos) {
            return sessionMediaInfos.remove(callId);
        }
    }

    public void hangupAllCalls(String msg) {
        // The Throwable is only built to log the caller's stack trace and is never thrown.
        Log.w(TAG, Log.getStackTraceString(new Throwable("hangupAllCalls(" + msg + ")")));
        super.hangupAllCalls();
    }

    /**
     * Shared static formatters: the first stamps each log line with date and time, the second
     * holds the day only.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Creates missing parent directories, then the file itself; returns null if either step fails,
     * or returns the file unchanged when it already exists.
     */
    private static File createFile(File file) {
        if (!file.getParentFile().exists()) {
            //创建不成功
            if (!file.getParentFile().mkdirs()) {
                return null;
            }
        }

        if (!file.exists()) {
            //文件创建不成功
            try {
                if (!file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    private static void writeToLogFile(File file, String content) {
        // Writes nothing when the file is null or absent.
        if (null == file || !file.exists()) {
            return;
        }
        String time = format.format(new Date());
        StackTraceElement ele = getCallerStackTraceElement();
        String tag = generateTag(time, ele);
        content = tag + content + "\n";
        SCFileUtils.appendContentToFile(file.getAbsolutePath(), content);

    }

    private static StackTraceElement getCallerStackTraceElement() {
        // Picks the stack frame at fixed depth 5, so the reported caller depends on how many calls
        // lie between it and this method.
        return Thread.currentThread().getStackTrace()[5];
    }

    private static String generateTag(String time, StackTraceElement caller) {
        String callerClazzName = caller.getClassName();
        // Drops the package, so a caller class a.b.Foo becomes Foo, giving a tag like "time
        // Foo.bar(Line:42) message:" followed by a newline.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        String tag = String.format(Locale.getDefault(), "%s %s.%s(Line:%d) message:\n", time,
                callerClazzName, caller.getMethodName(), caller.getLineNumber());
        return tag;
    }

    /**
     * Parses a BYE message's text on the main thread and passes the far end's user part, the
     * Call-ID and the direction to checkBye.
     */
    private class ByeCallback implements Runnable {
        private String byeMsg;
        private boolean isSend;
        private CallBack callback;

        public ByeCallback(String byeMsg, boolean isSend, CallBack callBack) {
            this.byeMsg = byeMsg;
            this.isSend = isSend;
            this.callback = callBack;
        }

        @Override
        public void run() {
            // Splits on CRLF, CR or LF, so messages with any of these line endings parse the same.
            String[] lines = byeMsg.split("\r\n|\r|\n");
            String targetId = null;
            String callId = null;
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                if (line.startsWith("BYE sip:")) {
                    int index = line.indexOf("@");
                    // The user part sits between the 8-character "BYE sip:" prefix and the "@": in
                    // "BYE sip:1001@host SIP/2.0" the index is 12 and targetId is "1001". With no
                    // "@" the index is -1 and targetId stays null.
                    if (index > 8) {
                        targetId = line.substring(8, index).trim();
                    }
                    continue;
                }
                if (line.startsWith("Call-ID:")) {
                    // Only a header spelled exactly "Call-ID:" matches; the value after its 8
                    // characters is trimmed, so "Call-ID: abc" gives "abc".
                    callId = line.substring(8).trim();
                    continue;
                }

            }

            try {
                // Any exception from the listener is caught and dropped, so it cannot escape into
                // the main looper.
                callback.checkBye(targetId, callId, isSend);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Listener set by the app through the static callBack; its methods are called from the SIP
     * callbacks, except checkBye, which runs on the main thread.
     */
    public interface CallBack {
        void multiScreen(boolean isSupport);

        void checkBye(String targetId, String callId, boolean isSend);

        boolean localAudioUseUdp();

        boolean localVideoUseUdp();

        int getLocalVideoTransPort();

        void sendPreStream(String sdpMsg);

        void sendMsg603(String msg);
    }
}
