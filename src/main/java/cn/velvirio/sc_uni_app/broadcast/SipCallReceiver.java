/*
 * Connects SIP stack broadcasts and the phone's own call state to the app's call screens and call
 * history. register() subscribes the receiver to three SIP actions and starts the nested telephony
 * listener, and onReceive routes each broadcast by its action. Invite events drive a per-call
 * sequence: INCOMING or INPROGRESS opens a call screen and starts a history record, CONNECTED
 * marks the call as answered, and TERMINATED completes and saves the record and clears the
 * session. The fields historyEvent, incall and realTel carry that state from one event to the
 * next. Cellular call states act on the live SIP session: ringing shows a notice, off-hook hangs
 * the SIP call up, and idle restores audio routing.
 */
package cn.velvirio.sc_uni_app.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.service.CallNotificationService;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.call.CallActivity;
import cn.velvirio.sc_uni_app.view.meeting.multi.IncomingMeetingActivity;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipHistoryEvent;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.event.SipRegEvent;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.google.gson.Gson;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.contact.task.WriteOftenContactTask;
import velvirio.cn.sc_base.log.SCLog;

public class SipCallReceiver extends BroadcastReceiver {
    private static final String TAG = SipCallReceiver.class.getCanonicalName();

    /**
     * Copied once from the static SipManager.sipContext when the receiver is built, so a later
     * reassignment of that static does not reach this receiver.
     */
    SipContext sipContext = SipManager.sipContext;
    /**
     * One record is reused for every call: INCOMING or INPROGRESS overwrite its start time,
     * status, party and media type, and TERMINATED sets the end time and final status before
     * storing it.
     */
    private SipHistoryEvent historyEvent = new SipHistoryEvent();
    /**
     * True only between CONNECTED and the next TERMINATED, INCOMING or INPROGRESS; TERMINATED
     * reads it to decide whether the call was answered.
     */
    private boolean incall = false;
    /**
     * Remote display name of the current call; while it is empty TERMINATED skips the contact
     * lookup and the history write.
     */
    private String realTel = "";
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private BaseDialog inComingDialog;
    Context context;
    private  CustomPhoneStateListener phoneStateListener;

    /**
     * The phone-state listener is only created here; it starts receiving callbacks once register()
     * is called.
     */
    public SipCallReceiver(SipManager sipManager) {

        this.context = sipManager.getContext();
        phoneStateListener=new CustomPhoneStateListener();
    }


    /**
     * Passing null drops both the manager and the wake lock. The lock is created only while none
     * exists, so a second non-null manager reuses the first lock. ACQUIRE_CAUSES_WAKEUP turns the
     * screen on when acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
     */
    public void setPowerManager(PowerManager powerManager) {
        if (powerManager == null) {
            wakeLock = null;
            this.powerManager = null;
        } else {
            this.powerManager = powerManager;
            if (wakeLock == null) {
                wakeLock = powerManager
                        .newWakeLock(
                                PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.ON_AFTER_RELEASE
                                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        , TAG);
            }
        }
    }

    /**
     * The three action strings must match the ones compared in onReceive. From Android 13 on,
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app. The telephony listener
     * is registered with the application context.
     */
    public static void register(Context context, SipCallReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intentFilter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        intentFilter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
        receiver.phoneStateListener.registerListener(context.getApplicationContext());
    }

    /**
     * Null arguments return quietly. If unregisterReceiver throws, for example because the
     * receiver was never registered, the telephony listener removal after it is skipped.
     */
    public static void unregister(Context context, SipCallReceiver receiver) {
        if (context == null || receiver == null)
            return;
        try {
            context.unregisterReceiver(receiver);
            receiver.phoneStateListener.unregisterListener(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only logs the registration code and reason; nothing else changes.
     */
    private void onRegistrationEvent(Intent intent) {
        SipRegEvent args = intent.getParcelableExtra("EXTRA_SipEventArgsREG_ARGS");
        SCLog.e(TAG, "registration event code " + args.code + ", event reason " + args.reason);
    }
    /**
     * Sends an implicit broadcast that carries only an action and no extras.
     */
    private void sendBroadcast(String action){
        Intent  intent = new Intent();
         intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * The sessionId from the event is only logged; all handling acts on
     * sipContext.getCurrentSession(), and the event is dropped when no session is current.
     */
    private void onInviteEvent(Intent intent) {
        SipInviteEvent args = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        Log.e(TAG, "" + Thread.currentThread().getName());
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }

        int sessionId = args.sessionId;
        Log.e(TAG, "sessionId " + sessionId);
        SipSession session = sipContext.getCurrentSession();
        if (session == null) {
            return;
        }

        SipCallMediaType mediaType = session.getMediaType();

        SipInviteEventTypes inviteEvent = args.eventType;

        //判断是否正在呼叫中，呼叫中是否提示回铃音
        if(args.ringing==1&&session.isOutgoing()){
            sipContext.startRingBackTone();
        }   else    {
            sipContext.stopRingBackTone();
        }

        switch (inviteEvent) {
            case INCOMING:
                // Cleared so that an earlier connected call cannot make this one count as answered
                // when it ends.
                incall = false;
                this.historyEvent.setStartTime(System.currentTimeMillis());
                this.historyEvent.setStatus(SipHistoryEvent.StatusType.Incoming);
                historyEvent.setRemoteParty(session.getRemotePartyDisplayName());
                this.historyEvent.setMediaType(session.getMediaType());
                this.realTel = session.getRemotePartyDisplayName();

                // With do-not-disturb on, the call is hung up before any screen, wake-up or
                // unlock. The history record is already filled, so if a TERMINATED event follows
                // it is saved as Missed because incall is false.
                Boolean disturb = sipContext.getConfigurationService().getBoolean("not_disturbSipConfigurationEntry", false);
                if (disturb) {
                    sipContext.getCurrentSession().hangUpCall("NOT DISTURB");
                    return;
                }
                onReceiveCall(session, mediaType, args);
                //通过wakeLock点亮屏幕
                if (wakeLock != null && !wakeLock.isHeld()) {
                    // Acquired with a 10 millisecond timeout, so the lock releases itself;
                    // ON_AFTER_RELEASE keeps the screen lit a short while longer.
                    wakeLock.acquire(10);
                }

                //解除锁屏
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
                keyguardLock.disableKeyguard();
                break;
            case TERMINATED:
                Log.i(TAG, "onInviteEvent : TERMINATED");

                // Ring, vibration and ring-back are stopped for every call, meetings included.
                sipContext.stopRing();
                sipContext.stopVibrator();
                sipContext.stopRingBackTone();
                // Meetings skip the history record and the frequent-contact update, but still
                // clear the session and stop the notification service below.
                if (!sipContext.getCurrentSession().isMeeting()) {
                    this.historyEvent.setEndTime(System.currentTimeMillis());
                    // Example: an Incoming call that never reached CONNECTED becomes Missed, one
                    // that did stays Incoming, and an Outgoing call that never connected becomes
                    // Failed.
                    if (historyEvent.getStatus() == SipHistoryEvent.StatusType.Incoming) {
                        if (!incall) {
                            historyEvent.setStatus(SipHistoryEvent.StatusType.Missed);
                        }
                    } else if (historyEvent.getStatus() == SipHistoryEvent.StatusType.Outgoing) {
                        if (!incall) {
                            historyEvent.setStatus(SipHistoryEvent.StatusType.Failed);
                        }
                    }
                    OrgMember member = null;
                    if (!TextUtils.isEmpty(realTel)) {
                        member = ContactManager.getInstance(context).getOrgMemberByTel(realTel);
                    }

                    // When a contact matches realTel, the display name is set to that member's
                    // getMemTel() value; otherwise realTel itself is used.
                    if (member != null) {
                        historyEvent.setDisplayName(member.getMemTel());
                    } else {
                        historyEvent.setDisplayName(realTel);
                    }

                    // Surveillance sessions are neither logged here nor stored in the history.
                    if (!sipContext.getCurrentSession().isSurveillance())
                        SCLog.i(TAG, "realTel=" + realTel + " historyEvent=" + new Gson().toJson(historyEvent));
                    if (!TextUtils.isEmpty(realTel) && !sipContext.getCurrentSession().isSurveillance())
                        sipContext.getSipHistoryService().addEvent(historyEvent);

                    //更新常用联系人
                    WriteOftenContactTask task = new WriteOftenContactTask(ContactManager.getInstance(context), realTel);
                    // The frequent-contact task runs on the shared executor for every non-meeting
                    // call that ends, even when realTel is empty.
                    task.executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor(), new Void[0]);
                }


                // Resetting the per-call fields lets the next INCOMING or INPROGRESS start from a
                // clean state.
                sipContext.removeCurrentSession();
                incall = false;
                realTel = "";

                Intent intent1 = new Intent(context, CallNotificationService.class);
                context.stopService(intent1);
                break;
            case CONNECTED:
                incall = true;
                // The mic gain comes from a config string that defaults to "1"; "1.5" gives
                // adjustMic(1.5f), and a value that is not a number throws, is caught, and leaves
                // the mic unchanged.
                String scale = sipContext.getConfigurationService().getString("GENERIC_AUDIO_RECORD_SCALESipConfigurationEntry", "1");
                try {
                    float float_scale = Float.parseFloat(scale);
                    sipContext.adjustMic(float_scale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case INPROGRESS:
                // realTel is set for meetings too, but only non-meeting calls open a screen and
                // set up the history record.
                this.realTel = session.getRemotePartyDisplayName();
                incall = false;
                if (!sipContext.getCurrentSession().isMeeting()) {
                    onOutgoingCall(session, mediaType, args);
                    //通过wakeLock点亮屏幕
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire(10);
                    }

                    this.historyEvent.setStartTime(System.currentTimeMillis());
                    this.historyEvent.setStatus(SipHistoryEvent.StatusType.Outgoing);
                    historyEvent.setRemoteParty(session.getRemotePartyDisplayName());
                    this.historyEvent.setMediaType(session.getMediaType());

                }
                break;

            default:
                break;
        }
    }

    private void onOutgoingCall(SipSession session, SipCallMediaType mediaType, SipInviteEvent event) {
        showCallActivity(session, event, true);
    }

    private void onReceiveCall(SipSession session, SipCallMediaType mediaType, SipInviteEvent event) {
        showCallActivity(session, event, false);
    }

    /**
     * Opens the screen that fits the session. The title is a dispatch group's name if one matches
     * the display name, otherwise the matching member's name, otherwise the display name itself.
     * Multi-video meetings show a toast when outgoing and the meeting screen when incoming,
     * surveillance sessions open nothing, and all other calls open CallActivity.
     * FLAG_ACTIVITY_NEW_TASK is required because the context here is not an activity.
     */
    private void showCallActivity(SipSession session, SipInviteEvent event, boolean out_going) {
        int type = -1;
        int session_id = session.getId();
        String sessionId = session.getRemotePartyDisplayName();
        if (session.isOutgoing()) {
            type = R.drawable.icon_call_out;
        } else {
            type = R.drawable.icon_call_in;
        }
        String title = "";
        DispGroup group = ContactManager.getInstance(context).getDispGroupByTel(sessionId);
        if (group != null) {
            title = group.getGroupName();
        } else {
            OrgMember member = ContactManager.getInstance(context).getOrgMemberByTel(sessionId);
            if (member != null) {
                title = member.getMemName();
            } else {
                title = sessionId;
            }
        }
        if (session.isMeeting() && session.isMultiVideo()) {
            if (out_going) {
                ToastUtil.showToast(context, "正在创建会场");
            } else {
                openMeetingActivity(session);
            }
        } else {
            if (!session.isSurveillance()) {
                String content = "正在与" + title + "通话";
                Intent intent = new Intent(context, CallActivity.class);
                intent.setAction("video_call");
                // CallActivity receives the session id, the remote display name, the direction and
                // the original invite event as extras.
                intent.putExtra("id", session_id);
                intent.putExtra("make_call_tel", sessionId);
                intent.putExtra("out_going", out_going);
                intent.putExtra("args", event);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        }
    }


    /**
     * Starts the incoming-meeting screen with no extras; NEW_TASK is set for the same reason as in
     * showCallActivity.
     */
    private void openMeetingActivity(SipSession session) {
        boolean autoAnswer = sipContext.getConfigurationService().getBoolean("auto_answer.SipConfigurationEntry", false);
        Intent intent = new Intent(context, IncomingMeetingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
            onRegistrationEvent(intent);
        } else if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(action)) {
            onInviteEvent(intent);
        } else if ("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT".equals(action)) {
            onMediaEvent(intent);
        }
    }

    private void onMediaEvent(Intent intent) {

    }


    /**
     * Setting the speaker to the opposite value and then back reapplies the routing the SIP call
     * had before the cellular call. Bluetooth SCO is reopened only when a SIP session is still
     * current and the headset status equals 1.
     */
    private void onCallStateIdle(String phoneNumber) {
        AudioManager audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SCLog.e(TAG,"onCallStateIdle state: "+sipContext.getBluetoothManager().getHeadsetStatus()+" ScoOn: "+audioManager.isBluetoothScoOn());
       //重新设置一下免提
        boolean speakerOn=sipContext.isSpeakerOn();
        sipContext.setSpeakerphoneOn(!speakerOn);
        sipContext.setSpeakerphoneOn(speakerOn);
        //判定蓝牙耳机状态，满足时重新开启蓝牙SCO
        if(sipContext.getCurrentSession()!=null&&sipContext.getBluetoothManager().getHeadsetStatus()==1){
            sipContext.getBluetoothManager().setBluetoothSco(true);
        }
    }
    private void onCallStateRinging(String phoneNumber) {
        // Only warns while a SIP session exists. The dialog is built lazily on the activity that
        // is current at that moment.
        if(sipContext.getCurrentSession()!=null){
            if(inComingDialog == null){
                inComingDialog = new BaseDialog(AppActivities.instance().current()).builder()
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the field on either button makes the next ringing build a
                            // new dialog on whatever activity is current then.
                            inComingDialog=null;
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            inComingDialog=null;
                        }
                    });
            }

            if(sipContext.getCurrentSession().isMeeting())
                inComingDialog.setMessage(R.string.call_incoming_message_meet);
            else
                inComingDialog.setMessage(R.string.call_incoming_message_call);

            // The isShowing check stops repeated ringing callbacks from stacking dialogs.
            if(!inComingDialog.isShowing())
                inComingDialog.show();
        }
    }

    private void onCallStateOffHook(String phoneNumber) {
        // An answered or dialed cellular call ends the SIP session, and the toast names the
        // cellular number and says whether a call or a meeting was dropped.
        if(sipContext.getCurrentSession()!=null){
            sipContext.getCurrentSession().hangUpCall("sim card call connected, sip call hang up!");
            if(!sipContext.getCurrentSession().isMeeting())
                ToastUtil.showToast(sipContext.getContext(),
                        sipContext.getContext().getString(R.string.sip_call_has_hungup,phoneNumber));
            else
                ToastUtil.showToast(sipContext.getContext(),
                        sipContext.getContext().getString(R.string.sip_meeting_has_hungup,phoneNumber));
        }
    }

    /**
     * A non-static inner class, so its callbacks can reach the outer receiver's handlers and
     * fields.
     */
    public  class CustomPhoneStateListener extends PhoneStateListener{
        public void registerListener(Context context){
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if(tel != null) {
                // Listening with LISTEN_NONE first drops any earlier subscription for this
                // listener, so calling register twice does not leave duplicate callbacks.
                tel.listen(this, PhoneStateListener.LISTEN_NONE);
                tel.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        public void unregisterListener(Context context){
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tel != null) {
                tel.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    SCLog.i(TAG,"CALL_STATE_IDLE : "+incomingNumber);
                    onCallStateIdle(incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    SCLog.i(TAG,"CALL_STATE_RINGING : "+incomingNumber);
                    onCallStateRinging(incomingNumber);
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    SCLog.i(TAG,"CALL_STATE_OFFHOOK : "+incomingNumber);
                    onCallStateOffHook(incomingNumber);
                    break;
            }
        }


    }
}
