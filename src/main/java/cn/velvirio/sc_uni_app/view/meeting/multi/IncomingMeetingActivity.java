/*
 * Shows the ringing screen for an incoming video-meeting invitation on the current SIP session
 * from the shared sip context, and either hands that session to MeetingActivity or hangs it up.
 * onCreate registers a receiver for SIP invite broadcasts, onStart takes a wake lock that turns
 * the screen on, and initView binds the two buttons, resolves the caller's name through the
 * contact lookups and, when auto-answer is configured, schedules a delayed pick-up. The flags
 * hasPickUped and isTerminated are shared by the buttons, the auto-answer task and the termination
 * handler, so a pick-up cannot run twice or after the call has ended. onDestroy undoes the
 * receiver, the pending task and the wake lock.
 */
package cn.velvirio.sc_uni_app.view.meeting.multi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.dao.PhoneInfoDBManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.meeting.MeetingActivity;
import cn.velvirio.sc_uni_app.vo.PhoneInfo;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.sc_base.log.SCLog;

public class IncomingMeetingActivity extends BaseActivity {
    private static final String TAG = IncomingMeetingActivity.class.getCanonicalName();

    @Override
    public int getLayoutId() {
        return R.layout.activity_incoming_meet;
    }

    /**
     * Created and acquired in onStart, released in onDestroy; it stays null until the first
     * onStart and is reset to null after release.
     */
    private PowerManager.WakeLock mWakeLock;
    protected Activity mContext;

    private BroadcastReceiver mBroadCastRecv;
    private PowerManager powerManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onStart, which runs after onCreate, needs it to build the wake lock.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Registered here and unregistered in onDestroy, so invite events still arrive while the
        // activity is stopped.
        initReceiver();
    }

    View hungUpButton;
    View pickUpButton;
    protected TextView callTelLabel;
    protected TextView tvTelArea;
    protected TextView callInfoLabel;
    private SipSession mSession;

    private ContactManager contactManager;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, " onStart");

        // The null check means only the first onStart creates and acquires a lock; later restarts
        // reuse the lock already held, which is acquired without a timeout and kept until
        // onDestroy.
        if(powerManager != null && mWakeLock == null) {
            // ACQUIRE_CAUSES_WAKEUP with SCREEN_BRIGHT_WAKE_LOCK lights the screen when the
            // invitation arrives while it is off; ON_AFTER_RELEASE keeps it lit briefly after
            // release.
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, TAG);

            // A failing acquire is only logged; mWakeLock stays non-null, so later onStart calls
            // do not try again.
            try {
                mWakeLock.acquire();
            } catch (Exception e) {
                Log.e(TAG, "onStart - mWakeLock.acquire() " + e.getMessage());
            }
        }
    }

    @Override
    public void initView() {
        mContext = this;
        // Every other method works on this session object; it is read once here and never
        // refreshed.
        mSession = sipContext.getCurrentSession();
        contactManager = ContactManager.getInstance(mContext);

        hungUpButton = findViewById(R.id.voice_hung_up);
        pickUpButton = findViewById(R.id.voice_pick_up);
        callTelLabel = (TextView) findViewById(R.id.call_tel);
        tvTelArea = (TextView) findViewById(R.id.tel_area);
        callInfoLabel = (TextView) findViewById(R.id.call_info);

        hungUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHungUpClicked();
            }
        });

        pickUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickUpClicked();
            }
        });

        // Fixed prompt saying the caller invites the user to a video meeting.
        callInfoLabel.setText("邀请您进行视频会议");


        // The remote display name serves both as the number to look up and as the fallback when
        // the lookup finds no name or throws.
        String remotePartyDisplayName = mSession.getRemotePartyDisplayName();
        if(TextUtils.isEmpty(remotePartyDisplayName))
        {
            remotePartyDisplayName = mSession.getRemotePartyDisplayName();
        } else {
            try {
                // For example, a display name of "13800000000" with no matching contact stays as
                // shown, and if it is a cell number with a phone-info row the area label is also
                // filled in.
                remotePartyDisplayName = getNameByTel(remotePartyDisplayName, remotePartyDisplayName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callTelLabel.setText(remotePartyDisplayName);

        // Auto-answer applies only to incoming sessions with the config flag set; the 2500 ms
        // delay leaves time to reject, and the task re-checks the flag when it fires.
        if (mSession != null && !mSession.isOutgoing() && sipContext.getConfigurationService().getBoolean("auto_answer.SipConfigurationEntry", false)) {
            autoAnswerHandler.postDelayed(autoAnswerTask, 2500);
        }
    }

    private void onHungUpClicked() {
        Log.i(TAG, "hungUpButton clicked");
        // Cancelling first keeps a queued auto-answer from accepting a call that is being hung up.
        autoAnswerHandler.removeCallbacks(autoAnswerTask);
        if (mSession != null) {
            mSession.hangUpCall("meet click hang up");
        }
        finish();
    }

    /**
     * Set only after the hand-off to MeetingActivity succeeds, so a second tap or an auto-answer
     * racing a manual tap returns early.
     */
    private boolean hasPickUped = false;
    private void onPickUpClicked() {
        Log.i(TAG, "pickUpButton clicked hasPickUped=" + hasPickUped);

        if (hasPickUped) {
            SCLog.e(TAG, "pickUpButton clicked hasPickUped=" + hasPickUped + "  return" );
            return;
        }

        // Set by doTerminated when an invite broadcast reports TERMINATED or carries no type.
        if (isTerminated) {
            SCLog.e(TAG, "pickUpButton 已经挂断了 isTerminated=" + isTerminated + "  return" );
            return;
        }

        if (mSession != null) {
            // The call is accepted before the member lookup below; if that lookup fails the method
            // returns without opening the meeting screen or setting hasPickUped.
            mSession.acceptCall();

            // A headset status of 1 routes audio over Bluetooth SCO; any other value leaves
            // routing as it is.
            if(sipContext.getBluetoothManager().getHeadsetStatus() == 1){
                sipContext.getBluetoothManager().setBluetoothSco(true);
            }

            String loginUser = sipContext.getLoginUser();
            OrgMember orgMember = ContactManager.getInstance(this).getOrgMemberByAllTel(loginUser);
            if (orgMember == null) {
                SCLog.e(IncomingMeetingActivity.class.getCanonicalName(), "onPickUpClick() orgMember=null, tel=" + loginUser);
                return;
            }

            // The local user is the only entry in the list passed to MeetingActivity, in talk
            // state, with its tel forced to the login user because the org member was matched by
            // any of its numbers.
            MeetingMember myMember = new MeetingMember(orgMember);
            myMember.setTel(loginUser);

            myMember.setState(SipMeetingMessageState.MeetTalk);

            ArrayList<MeetingMember> memberList = new ArrayList<MeetingMember>();
            memberList.add(myMember);

            MeetingActivity.openMeetingActivity(this, mSession, memberList);

            hasPickUped = true;
            this.finish();
        }
    }


    /**
     * Tries a DispGroup with this number, then an org member matched on any of its numbers, then a
     * local contact; the first match decides. A cell number with no match fills the area label
     * instead, and any empty or null result returns defaultName.
     */
    private String getNameByTel(String tel, String defaultName) {
        String name = null;

        if(contactManager != null) {
            DispGroup dispGroup = contactManager.getDispGroupByTel(tel);
            if(dispGroup != null){
                name = dispGroup.getGroupName();

            } else{
                OrgMember orgMember = contactManager.getOrgMemberByAllTel(tel);
                if(orgMember != null){
                    name = orgMember.getMemName();

                } else{
                    LocalContact localContact = contactManager.getLocalContactByAllTel(tel);
                    if(localContact != null){
                        // When the contact's name is just its number, the number itself is used.
                        if(!localContact.getNameIsPhone()){
                            name = localContact.getName();
                        } else {
                            name = tel;
                        }
                    }
                    //姓名未知且是手机号，则去查找号码的归属地
                    else if (StringUtils.isCellPhone(tel) && PhoneInfoDBManager.getInstance(mContext).getPhoneInfoDao() != null) {
                        PhoneInfo phoneInfo = PhoneInfoDBManager.getInstance(mContext).getPhoneInfoDao().findFirst(tel);
                        if (phoneInfo != null) {
                            tvTelArea.setText(phoneInfo.getDetail());
                            tvTelArea.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        if(TextUtils.isEmpty(name)){
            return defaultName;
        } else{
            return name;
        }
    }


    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "CallActivity onDestroy");
        // Removing the pending task keeps a scheduled pick-up from running on a destroyed
        // activity.
        destroyReceiver();
        autoAnswerHandler.removeCallbacks(autoAnswerTask);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mWakeLock = null;

        super.onDestroy();
    }

    private void initReceiver()
    {
        mBroadCastRecv = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only invite events reach handleSipEvent; media actions are in the filter but
                // ignored.
                if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(intent.getAction()))
                {
                    handleSipEvent(intent);
                }
                else if ("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT".equals(intent.getAction()))
                {
                    // media events are not handled here
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
        filter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");

        // Priority only affects the order among receivers of ordered broadcasts.
        filter.setPriority(1);

        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastRecv, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastRecv, filter);
        }
    }

    private void destroyReceiver()
    {
        // The null check and reset make a second call a no-op instead of an unregisterReceiver
        // exception.
        if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
    }


    private void handleSipEvent(Intent intent)
    {
        // A missing or unparcelable extra is logged and the event dropped.
        SipInviteEvent eventArgs = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        if (eventArgs == null)
        {
            Log.e(TAG, "Invalid event args");
            return;
        }

        SipInviteEventTypes eventType = eventArgs.eventType;
        // An event with no type is treated as the call ending.
        if (eventType == null) {
            doTerminated();
            return;
        }


        // Only TERMINATED acts; every other invite event type is ignored here.
        switch (eventArgs.eventType)
        {
            case TERMINATED:
                doTerminated();
                break;
            default:
                break;
        }
    }



    private boolean isTerminated = false;
    /**
     * Built on the thread that constructs the activity, the main thread, so the auto-answer task
     * runs there.
     */
    private final Handler autoAnswerHandler = new Handler();
    /**
     * Re-checking the flag means turning auto-answer off during the delay stops the pick-up even
     * if the task was not removed.
     */
    private Runnable autoAnswerTask = new Runnable() {
        public void run() {
            if (sipContext.getConfigurationService().getBoolean("auto_answer.SipConfigurationEntry", false)
                    && mSession != null) {
                onPickUpClicked();
            }
        }
    };
    /**
     * Called from the broadcast receiver; finish is posted through runOnUiThread. The callback is
     * removed only when auto-answer is enabled, and a task left queued otherwise does nothing
     * because it re-checks that flag.
     */
    public void doTerminated()
    {
        isTerminated = true;

        if (sipContext.getConfigurationService().getBoolean("auto_answer.SipConfigurationEntry", false)) {
            autoAnswerHandler.removeCallbacks(autoAnswerTask);
        }

        // Logs the call stack that led here, without throwing.
        Log.i(TAG, Log.getStackTraceString(new Throwable("doTerminated xxx isTerminated=" + isTerminated)));

        try {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    finish();

                    Log.e(TAG, "finish 调用");
                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "doTerminated() " + ex.getMessage());
        }
    }
}
