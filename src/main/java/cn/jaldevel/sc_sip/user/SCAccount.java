/*
 * Wraps a pjsua2 Account for one SIP user and turns its native callbacks into app state changes.
 * Registration results arrive in onRegState and are copied out of the param. They are then posted
 * to the main looper, where sendRegBroadCast updates the shared SipContext, may start a
 * re-registration, and sends an ordered broadcast. An incoming call becomes the context's current
 * SipSession and is answered with 180 Ringing. If a session already exists, the new call is rung
 * and then refused with 486 after 300 ms.
 */
package cn.jaldevel.sc_sip.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.event.SipRegEvent;
import cn.jaldevel.sc_sip.sipsdp.MessageObj;
import cn.jaldevel.sc_sip.sipsdp.SessionMediaInfo;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnMwiInfoParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

import velvirio.cn.sc_base.log.SCLog;

public class SCAccount extends Account {
    private final static String TAG = "SCAccount";
    public AccountConfig cfg;
    private SipContext sipContext;
    private String server = "";
    private String userTel = "";
    private String pass = "";
    private int port;
    /**
     * Stays true until the first registration broadcast is sent. Its value is carried in each
     * event as changeCallId.
     */
    private boolean firstRegister = true;

    public SCAccount(AccountConfig accountConfig, SipContext sipContext
            ,String server, int port, String userTel, String pass) {
        super();
        this.cfg = accountConfig;
        this.sipContext = sipContext;

        this.server = server;
        this.port = port;
        this.userTel = userTel;
        this.pass = pass;
    }

    public String getServer() {
        return server;
    }

    public String getTel() {
        return userTel;
    }

    public String getPass() {
        return pass;
    }

    public boolean isAvailable() {
        // swigCPtr is the native pointer held by the SWIG wrapper. Zero means there is no native
        // account behind this object.
        return isValid() && swigCPtr != 0;
    }

    @Override
    public void onRegStarted(OnRegStartedParam prm) {
        super.onRegStarted(prm);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        super.onRegState(prm);
        // The code, reason and expiration are read here, on the callback thread, so the posted
        // Runnable carries only plain values and not the param object.
        final int code = prm.getCode().swigValue();
        final String reason = prm.getReason();
        final int expiration = prm.getExpiration();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendRegBroadCast(code, reason, expiration);
            }
        });

    }

    @Override
    public void onMwiInfo(OnMwiInfoParam prm) {
        super.onMwiInfo(prm);
    }

    @Override
    protected void finalize() {
        Log.e(TAG, "finalize  --------------------");
        // pjsip requires every thread that calls into it to be registered. The finalizer thread is
        // registered before super.finalize runs.
        sipContext.libRegisterThread(Thread.currentThread().getName());
        super.finalize();
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam iprm) {
        super.onIncomingCall(iprm);
        String msgBody = iprm.getRdata().getWholeMsg();
        String[] split;
        MessageObj messageObj = new MessageObj(msgBody, false);


        // Only one call session is kept at a time, so a second incoming call is diverted to the
        // busy path and returns early.
        if(sipContext.getCurrentSession() != null) {
            dealIncomingCall(iprm);
            return;
        }
        SipCall call = new SipCall(this, iprm.getCallId(), sipContext, false);
        // SDP info is looked up by the Call-ID string. A null result leaves the call's default
        // video flag unchanged.
        SessionMediaInfo info = SipApp.ep.getSessionSdp(messageObj.getCallIDString());
        if(info != null) {
            call.setVideoCall(info.isVideoCall());
        }
        CallOpParam prm = new CallOpParam();
        // The call is answered with 180 Ringing rather than accepted. Failures from answer and
        // getInfo are only printed, and setup continues.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        try {
            call.answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SipSession sipSession = new SipSession(call);
        if(ci != null) {
            Log.e(TAG, ci.getStateText() + " sessionId:" +  getId() + " callID:" + sipSession.getCallIDString());
        }
        // The raw message is split into lines. The first line containing "Call-Info: PoC" marks
        // the session as PoC, and the loop stops there.
        split = iprm.getRdata().getWholeMsg().split("\n");
        for(int i = 0; i < split.length; i++) {
            if(split[i].contains("Call-Info: PoC")) {
                sipSession.setPoC(true);
                break;
            }
        }
        if(messageObj.isMultiMeetingInvite()) {
            sipSession.setMeeting(true);
            sipSession.setMultiVideo(true);
        }
        // Storing the session here is what makes later incoming calls take the busy path. The
        // direct onCallState call with a null param follows this step.
        sipContext.setCurrentSession(sipSession);
        try {
            call.onCallState(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SCLog.i(TAG, "incoming call");
    }

    public void sendRegBroadCast(int code, String reason, int expiration) {
        SCLog.e(TAG, "reg result : isNetworkReady : " + "[" + sipContext.isNetworkReady() + "] code : [" + code + "] reason : [" + reason  + "] expiration : [" + expiration + "]");
        sipContext.setInRegistering(false);
        // Integer division tests for any 2xx code: 200/100 is 2, while 401/100 is 4.
        if(code / 100 == 2) {
            // 注册成功
            sipContext.setRegStatus(true);
            sipContext.updateRegisterTime(System.currentTimeMillis());
        } else {
            // A 401 returns before the broadcast, so no event is sent and firstRegister stays
            // true.
            if(code == 401) {
                // 注册错误，是否通知界面？
                return;
            }

            // A retry happens only when the network is up, a registration has succeeded before,
            // and no call is active. In every other case only the broadcast is sent.
            if(sipContext.isNetworkReady()) {
                // 已经成功注册过
                if(sipContext.hasSuccessRegister()) {
                    Log.e(TAG, "netlog sipContext.reRegister() session=" + sipContext.getCurrentSession());
                    // 未通话
                    if(sipContext.getCurrentSession() == null) {
                        sipContext.reRegister();
                    }
                }
            }
        }

        Intent intent = new Intent("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        SipRegEvent evnet = new SipRegEvent(code, reason, expiration);
        evnet.changeCallId = firstRegister;
        intent.putExtra("EXTRA_SipEventArgsREG_ARGS", evnet);
        // An ordered broadcast delivers to receivers one at a time in priority order, and any
        // receiver may abort it.
        sipContext.getContext().sendOrderedBroadcast(intent, null);
        firstRegister = false;
    }

    /**
     * 收到呼入时已经存在通话：先回180，300ms后返回486
     */
    private void dealIncomingCall(OnIncomingCallParam param) {
        SCLog.w(TAG, "dealIncomingCall 收到呼入时已经存在通话(486) callId:[" + param.getCallId() + "]");
        // The busy call is wrapped in a plain Call, not a SipSession, so the context's current
        // session is not touched.
        final Call thisCall = new Call(SCAccount.this, param.getCallId());
        try {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            thisCall.answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The 486 is sent 300 ms later on the main thread. That thread is registered with the
        // library first, because the call object is used from outside the callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                    sipContext.libRegisterThread(Thread.currentThread().getName());
                    thisCall.answer(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }
}
