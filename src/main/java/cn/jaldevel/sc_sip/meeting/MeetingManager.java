/*
 * Runs one SIP conference for the logged-in user: it starts the meeting through SipContext, sends
 * control requests over the current SipSession, and receives broadcast intents about invite, media
 * and meeting events. Meeting NOTIFY messages update the lock, audience and follow flags, the
 * video source, the watched member and memberMap, then fan out to every registered
 * MeetingEventListener. sipSession is shared state: it is re-read from
 * sipContext.getCurrentSession() on each invite or meeting event, cleared on TERMINATED and by
 * destroy, and every sender method checks it first. Construct with a SipContext, call
 * registerReceiver before events are expected, then createMeeting; destroy makes later handlers
 * return early.
 */
package cn.jaldevel.sc_sip.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.event.SipInviteEvent;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 会议处理管理类
 */
public class MeetingManager extends BroadcastReceiver {
    /**
     * Tag shared by android Log and SCLog output.
     */
    private static final String TAG = MeetingManager.class.getCanonicalName();

    /**
     * Set to null by destroy; onReceive handlers test it and return early once it is null.
     */
    private SipContext sipContext;
    /**
     * Target of every outgoing meeting request; each sender toasts and returns false while it is
     * null.
     */
    private SipSession sipSession;

    /**
     * Set by createMeeting and cleared by the CONNECTED (non-PSTN) and TERMINATED handlers.
     */
    private boolean isCreateMeeting = false;//会议是否正去创建中
    private boolean isInMeeting = false;//会议是否已经创建
    /**
     * These three flags change only when a MeetingState NOTIFY arrives; the toggle senders read
     * them to pick the request direction.
     */
    private boolean isAllAudience = false;//全员禁麦是否开启
    private boolean isAllLocked = false;//全员禁言是否开启
    private boolean isAllFollow = false;//视频跟随是否开启
    /**
     * isAlong and alongNumber go together; alongNumber is only read while isAlong is true.
     */
    private boolean isAlong = false;//是否正在进行单独通话

    private String alongNumber;//正在单独通话的号码
    private String broadcastSource;//视频跟随的视频源
    /**
     * Holds an empty string, not null, after the watched number turned out to be the broadcast
     * source.
     */
    private String currentLookTel;//正在观看的号码

    /**
     * Keyed by number; joinMember, removeMember and changeState lock on this map, and getMemberMap
     * returns this same object.
     */
    private final Map<String, MeetingMemberState> memberMap = new HashMap<String, MeetingMemberState>();
    /**
     * registerReceiver appends on each call without checking for duplicates, so a listener added
     * twice is called twice per event.
     */
    private List<MeetingEventListener> eventListenerList = new ArrayList<MeetingEventListener>();
    /**
     * Keeps the broadcast receiver from being registered more than once across registerReceiver
     * calls.
     */
    private boolean isRegister = false;

    /**
     * Read once here; it is passed as the pstn argument only when PSTN priority is configured.
     */
    private String pstnNum;
    private String hostTel;//会议发起方


    public MeetingManager(SipContext sipContext) {
        this.sipContext = sipContext;
        pstnNum = sipContext.getConfigurationService().getString("PSTNNUMSipConfigurationEntry", "");
        // The current session is adopted only if it is already a meeting; otherwise sipSession
        // stays null until the first invite or meeting event.
        if (sipContext.getCurrentSession() != null && sipContext.getCurrentSession().isMeeting())
        {
            sipSession = sipContext.getCurrentSession();
            // For a host, the map is seeded with the login user in SENDVIDEO and each session
            // member in the default state.
            if (sipSession.isHost())
            {
                hostTel = sipContext.getLoginUser();
                if (memberMap.containsKey(hostTel))
                {
                    memberMap.get(hostTel).state = SipMeetingMessageState.SENDVIDEO;
                }
                else
                {
                    MeetingMemberState state = new MeetingMemberState(hostTel);
                    state.state = SipMeetingMessageState.SENDVIDEO;
                    memberMap.put(hostTel, state);
                }
                // Each member gets a fresh MeetingMemberState, so its defaults are video on,
                // volume 0 and Speaking.
                for (String tel : sipSession.getMeetingMembers())
                {
                    memberMap.put(tel, new MeetingMemberState(tel));
                }
            }
        }
    }

    /**
     * 销毁会议类
     */
    public void destroy() {
        // With sipContext null, handleSipEvent and handleMeetingEvent log and return on any
        // broadcast that still arrives.
        isInMeeting = false;
        sipContext = null;
        sipSession = null;
        eventListenerList.clear();
    }

    /**
     * 注册事件广播接收器
     *
     * @param listener
     */
    public void registerReceiver(MeetingEventListener listener) {
        // The first call registers this receiver on the application context for the three actions
        // handled in onReceive. Later calls only add the listener.
        if (!isRegister) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT");
            filter.addAction("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT");
            filter.addAction("cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT");
            // Priority only affects ordering when these actions are sent as ordered broadcasts.
            filter.setPriority(1);
            Context appContext = sipContext.getContext().getApplicationContext();
            // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps other apps'
            // broadcasts from reaching this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                appContext.registerReceiver(this, filter);
            }
            isRegister = true;
        }
        eventListenerList.add(listener);
    }

    /**
     * Unknown listeners are ignored. With two listeners, removing the first keeps the receiver;
     * removing the second unregisters it and resets isRegister, so a later registerReceiver
     * registers again.
     */
    public void unregisterReceiver(MeetingEventListener listener) {
        if (!eventListenerList.contains(listener)) {
            return;
        }
        eventListenerList.remove(listener);
        //listener数量为0再进行remove操作
        if (isRegister && eventListenerList.size() == 0) {
            sipContext.getContext().getApplicationContext().unregisterReceiver(this);
            isRegister = false;
        }
    }

    public boolean isInMeeting() {
        return this.isInMeeting;
    }

    /**
     * Overrides the flag otherwise driven by CONNECTED and TERMINATED; isCreateMeeting is left as
     * it is.
     */
    public void setIsInMeeting(boolean isInMeeting) {
        this.isInMeeting = isInMeeting;
    }


    public boolean isAllAudience() {
        return isAllAudience;
    }

    public boolean isAllLocked() {
        return isAllLocked;
    }

    public boolean isAllFollow() {
        return isAllFollow;
    }

    public boolean isAlong() {
        return isAlong;
    }


    /**
     * 创建会议,建立会议是根据获取的参数来创建会议
     */
    private void createMeeting(final SipContext context, String dispatchNum, boolean isVideoMeeting, String pstn, boolean isCall) {
        // The dispatch number is passed through StringUtils.filterNumber before the call is
        // placed.
        context.makeMeeting(StringUtils.filterNumber(dispatchNum), isVideoMeeting, pstn, isCall);
    }

    /**
     * 建立会议
     *
     * @param isVideoMeeting
     * @param isCall
     */
    public synchronized boolean createMeeting(boolean isVideoMeeting, boolean isCall) {
        // Guards run in order: missing context, no network (toast), already in a meeting (silent
        // false), creation pending (toast). A true result means the request was sent, not that the
        // meeting connected; that is reported later through handleConnected.
        Log.w(TAG, "createMeeting");
        if (sipContext == null) {
            SCLog.e(TAG, "sipContext==null return");
            return false;
        }
        if (!sipContext.isNetworkReady()) {
            ToastUtil.showToast(sipContext.getContext(), "当前网络不可用");
            return false;
        }

        if (isInMeeting) {
            return false;
        }
        if (isCreateMeeting) {
            ToastUtil.showToast(sipContext.getContext(), "正在建立会议，请勿重复建立");
            return false;
        }
        Log.w(TAG, "createMeeting start");
        /**
         * 根据配置项获取创建会议参数
         */
        String dispatcherNumber = sipContext.getConfigurationService().getString("DISPATCH_NUMSipConfigurationEntry", "998");
        // With PSTN priority on, the stored pstnNum is sent; otherwise an empty string is.
        boolean isPstnNetwork = sipContext.getConfigurationService().getBoolean("PRIORITY_PSTNSipConfigurationEntry", false);
        if (isPstnNetwork) {
            createMeeting(sipContext, dispatcherNumber, isVideoMeeting, pstnNum, isCall);
        }
        else {
            createMeeting(sipContext, dispatcherNumber, isVideoMeeting, "", isCall);
        }


        // The flag is set right after the call request is sent and cleared by the CONNECTED or
        // TERMINATED handler, which blocks a second creation while the first is pending.
        isCreateMeeting = true;
        // The login user becomes hostTel and is put into memberMap in SENDVIDEO, like the host
        // branch of the constructor.
        hostTel = sipContext.getLoginUser();
        if (memberMap.containsKey(hostTel))
        {
            memberMap.get(hostTel).state = SipMeetingMessageState.SENDVIDEO;
        }
        else
        {
            MeetingMemberState state = new MeetingMemberState(hostTel);
            state.state = SipMeetingMessageState.SENDVIDEO;
            memberMap.put(hostTel, state);
        }
        return true;
    }

    /**
     * 挂断会议
     */
    public synchronized void hangUpMeeting() {
        // Only the hang-up request is sent here; flags and sipSession are reset when the
        // TERMINATED broadcast arrives.
        if (sipSession != null) {
            sipSession.hangUpCall("hangUpMeeting");
        }
    }


    /**
     * 添加会议成员
     *
     * @param userId
     */
    public boolean addMeetingMember(String userId) {
        // Shared pattern for member operations: an empty filtered number returns false without a
        // toast, and a missing session shows a toast and returns false.
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }

        if (sipSession != null) {
            // Membership is confirmed later, when a MeetingState NOTIFY lists the number in join
            // or all_members.
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, filterNumber);
            Log.w(TAG, "JoinMeet : " + filterNumber);
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }


    }

    /**
     * 关闭视频 closed:true,关闭， closed:false,打开
     *
     * @param closed
     */
    public boolean closeWebcam(boolean closed) {
        // The tel always comes from the logged-in account, so this switches the local camera only;
        // closed picks CloseWebcam, otherwise OpenWebcam.
        if (sipSession != null) {
            if (closed) {
                sipSession.sendCloseWebcam(SipMeetingMessageTypes.CloseWebcam, sipContext.getAccount().getTel());
            }
            else {
                sipSession.sendCloseWebcam(SipMeetingMessageTypes.OpenWebcam, sipContext.getAccount().getTel());
            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }

    }


    /**
     * 全员禁言
     */
    public boolean sendAllLock() {
        if (sipSession != null) {
            // The direction comes from isAllLocked, which changes only when a NOTIFY reports
            // locked. For example, with isAllLocked false, two taps before that NOTIFY both send
            // Lock.
            if (isAllLocked) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.UnLock);
            }
            else {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.Lock);
            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }

    }

    /**
     * 全员禁麦
     */
    public boolean sendAllAudience() {
        if (sipSession != null) {
            // When all-audience is on, AllSpeak is sent to lift it; otherwise AllAudience is sent.
            // The flag is updated only by a later NOTIFY.
            if (isAllAudience) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.AllSpeak);
            }
            else {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.AllAudience);
            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }

    }

    /**
     * TODO：全员跟随
     */
    public boolean sendAllFollow() {
        // No request is sent; the toast is shown and true is returned.
        ToastUtil.showToast(sipContext.getContext(), "尽请期待该功能");
        return true;
    }


    /**
     * 禁麦/解麦操作
     *
     * @param userId
     * @param disabledAudio true 发言，false 禁麦
     */
    public boolean sendAudience(String userId, boolean disabledAudio) {
        // true sends SPEAK for the filtered number, false sends Audience.
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            if (disabledAudio) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.SPEAK, filterNumber);
            }
            else {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.Audience, filterNumber);
            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }

    }

    /**
     * 调用会议视频跟随
     *
     * @param userId
     * @param closed 是否关闭跟随，true 关闭跟随
     */
    public boolean sendFollow(String userId, boolean closed) {
        // The number must be non-empty after filtering even when closed is true, though the close
        // request itself sends an empty target.
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        // While whole-meeting follow is on, per-member follow is refused with a toast.
        if (isAllFollow) {
            ToastUtil.showToast(sipContext.getContext(), "请解除视音跟随");
            return false;

        }
        if (sipSession == null) {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
        // closed sends VSRC with an empty string; otherwise VSRC names the filtered number as the
        // source.
        if (closed) {
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.VSRC, "");

        }
        else {
            if (TextUtils.isEmpty(filterNumber)) {
                return false;
            }
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.VSRC, filterNumber);
        }
        return true;

    }


    /**
     * 调用会议视频观看
     *
     * @param closed 是否关闭观看，true 关闭观看
     */
    public boolean sendLookVideo(String userId, boolean closed) {
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession == null) {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
        // closed sends LookVideo with an empty string; otherwise it names the number to watch.
        if (closed) {
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.LookVideo, "");
        }
        else {
            if (TextUtils.isEmpty(filterNumber)) {
                return false;
            }
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.LookVideo, filterNumber);
        }
        return true;
    }


    /**
     * 成员操作列表菜单 重新呼叫成员(根据成员的状态来区别是重新呼叫还是重拨)
     *
     * @param state
     * @param userId
     * @return
     */
    public boolean reCall(SipMeetingMessageState state, String userId) {
        // The action depends on state: CallstFail or Leave resends JoinMeet, and CallstRing only
        // shows a toast. Other states send nothing but still return true. state must not be null,
        // because equals is called on it.
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            if (state == SipMeetingMessageState.CallstFail || state == SipMeetingMessageState.Leave) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, filterNumber);

            }

            if (state.equals(SipMeetingMessageState.CallstRing)) {
                ToastUtil.showToast(sipContext.getContext(), "正在拨通中，请稍等...");

            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
    }


    /**
     * 成员操作列表菜单 呼叫成员(根据成员的状态来区别是重新呼叫还是重拨)
     *
     * @param state
     * @param userId
     * @return
     */
    public boolean callOther(SipMeetingMessageState state, String userId) {
        // Unlike reCall, only CallstFail resends JoinMeet; a member in Leave gets no request.
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            if (state.equals(SipMeetingMessageState.CallstFail)) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.JoinMeet, filterNumber);
            }

            if (state.equals(SipMeetingMessageState.CallstRing)) {
                ToastUtil.showToast(sipContext.getContext(), "正在拨通中，请稍等...");

            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
    }

    /**
     * 成员操作列表菜单 将成员移除会议
     *
     * @param state
     * @param userId
     * @return
     */
    public boolean hangup(SipMeetingMessageState state, String userId) {
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            // A member in a private talk is first returned with MeetTalk, and isAlong is cleared
            // before LeaveMeet is sent. alongNumber keeps its old value.
            if (state == SipMeetingMessageState.PrivateTalk) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.MeetTalk, filterNumber);
                isAlong = false;
            }
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.LeaveMeet, filterNumber);
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
    }


    /**
     * 成员操作列表菜单 bool:true,开放通话 ，false单独通话
     *
     * @param userId
     */
    public boolean alongCall(String userId, boolean bool) {
        // true routes to openCall to end a private talk; false routes to the private alongCall to
        // start one.
        if (bool) {
            return openCall(userId);
        }
        else {
            return alongCall(userId);
        }
    }

    /**
     * 成员操作列表菜单 跟此成员单独通话
     *
     * @param userId
     */
    private boolean alongCall(String userId) {
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            // A private talk already running is ended first. For example, with 1001 private,
            // alongCall("1002") sends MeetTalk for 1001 and PrivateTalk for 1002, and alongNumber
            // becomes 1002.
            if (isAlong) {
                sipSession.sendMeetingConReq(SipMeetingMessageTypes.MeetTalk, alongNumber);
            }
            sipSession.sendMeetingConReq(SipMeetingMessageTypes.PrivateTalk, filterNumber);
            alongNumber = filterNumber;
            isAlong = true;
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }
    }

    /**
     * 成员操作列表菜单 恢复与此人通话
     *
     * @param userId
     */
    public boolean openCall(String userId) {
        String filterNumber = StringUtils.filterNumber(userId);
        if (TextUtils.isEmpty(filterNumber)) {
            return false;
        }
        if (sipSession != null) {
            // Returns true whenever a session exists, even when only a toast was shown because no
            // matching private talk was found.
            if (isAlong) {
                // The filtered number is compared with alongNumber, which alongCall also stored
                // after filtering.
                if (alongNumber.equals(filterNumber)) {
                    sipSession.sendMeetingConReq(SipMeetingMessageTypes.MeetTalk, alongNumber);
                    isAlong = false;

                }
                else {
                    ToastUtil.showToast(sipContext.getContext(), "没有与该人员单独通话");
                }
            }
            else {
                ToastUtil.showToast(sipContext.getContext(), "没有与任何人员单独通话");
            }
            return true;
        }
        else {
            ToastUtil.showToast(sipContext.getContext(), "会议异常");
            return false;
        }

    }

    @Override
    public void onReceive(Context serviceContext, Intent intent) {
        // Dispatches on the intent action. Media events reach a no-op handler, and a JSONException
        // from the meeting handler is printed and swallowed.
        String action = intent.getAction();
        if ("cn.jaldevel.sip.SipInviteEventArgs.ACTION_INVITE_EVENT".equals(action)) {
            //on invite event
            handleSipEvent(intent);
        }
        else if ("cn.jaldevel.sip.SipMediaEventArgs.ACTION_MEDIA_EVENT".equals(action)) {
            //Receive media event.
            handleMediaEvent(intent);
        }
        else if ("cn.jaldevel.sip.SipMeetingMessageArgs.ACTION_MEETING_EVENT".equals(action)) {
            //Receive message event.
            try {
                handleMeetingEvent(intent);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 处理邀请事件
     *
     * @param intent
     */
    private synchronized void handleSipEvent(Intent intent) {
        // Invite broadcasts carry their SipInviteEvent under this extra key.
        SipInviteEvent args = intent.getParcelableExtra("EXTRA_SipEventArgsINVITE_ARGS");
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }

        if (sipContext == null) {
            Log.i(TAG, "sipContext id null!(has destroy)");
            return;
        }
        // The session is re-read on every invite event, so sipSession follows whatever session
        // SipContext currently holds.
        sipSession = sipContext.getCurrentSession();
        if (sipSession == null) {
            Log.e(TAG, "Invalid session object");
            return;
        }

        SipInviteEventTypes eventType = args.eventType;
        switch (eventType) {
        case CONNECTED:
        //Call connected.
            Log.w(TAG, "CONNECTED");
            // A session with no state is treated as a failed setup: a toast is shown and no flags
            // change.
            if (sipSession.getState() == null) {
                ToastUtil.showToast(sipContext.getContext(), "建立会场失败");
                return;

            }
            //建立视频会议回调
            if (!sipContext.getConfigurationService().getBoolean("PRIORITY_PSTNSipConfigurationEntry", false)) {
                // When PSTN priority is on, CONNECTED changes nothing, so isCreateMeeting stays
                // set until TERMINATED. The isInMeeting check makes handleConnected fire once per
                // meeting even if CONNECTED repeats.
                if (!isInMeeting) {

                    isCreateMeeting = false;
                    isInMeeting = true;

                    if (eventListenerList.size() != 0) {
                        for (MeetingEventListener meetingLis : eventListenerList) {
                            meetingLis.handleConnected(sipSession);
                        }
                    }

                }
            }
            break;
        case TERMINATED:
        //Call terminated.挂断
            Log.w(TAG, "TERMINATED");
            // The session is dropped along with the flag, so later member operations show "会议异常"
            // until a new session appears. isCreateMeeting is reset here as well.
            isInMeeting = false;
            isCreateMeeting = false;
            sipSession = null;
            //挂断
            if (eventListenerList.size() != 0) {
                // Iterating a copy lets a listener call unregisterReceiver inside handleTerminated
                // without a ConcurrentModificationException; the other loops iterate the live
                // list.
                for (MeetingEventListener meetingLis : new ArrayList<MeetingEventListener>(eventListenerList)) {
                    meetingLis.handleTerminated();
                }
            }
            break;
        default:
            break;
        }
    }


    /**
     * 更新会议成员
     *
     * @param message
     */
    private void updateMeetingMembers(MeetingMessage message) {

        // members lists who is online now, and all_members lists everyone in the meeting.
        JSONArray onlineArray = message.optJSONArray("members");       //在线的会议成员
        JSONArray allArray = message.optJSONArray("all_members");   //所有的会议成员
        Log.e(TAG, "-------videomulti------allMembers=" + allArray + ", members=" + onlineArray);
        List<String> onlineMemberNumbers = new ArrayList<String>();
        if (onlineArray != null) {
            for (int i = 0; i < onlineArray.length(); i++) {
                onlineMemberNumbers.add(onlineArray.optString(i));
            }
        }
        Log.e(TAG, "-------videomulti---11---memberList=" + onlineMemberNumbers);

        List<String> allMemberNumbers = new ArrayList<String>();
        List<String> offMemberNumbers = new ArrayList<String>();
        List<String> leaveMemberNumbers = new ArrayList<String>();

        // Without all_members nothing is changed and no listener is called; the online list is
        // then unused.
        if (allArray != null) {
            for (int i = 0; i < allArray.length(); i++) {
                String tel = allArray.optString(i);
                // Blank entries and the literal "null", which org.json optString returns for JSON
                // null, are skipped.
                if (TextUtils.isEmpty(tel) || tel.equals("null")) {
                    continue;
                }
                // joinMember also calls sipSession.addMeetingMembers for every listed number,
                // including ones already in the map.
                joinMember(tel);
                allMemberNumbers.add(tel);
                // Offline means listed in all_members but not in members. For example,
                // all=[1001,1002,1003] and members=[1001,1003] give off=[1002].
                if (!onlineMemberNumbers.contains(tel)) {
                    offMemberNumbers.add(tel);
                }
            }

            //删除退出的成员
            for (String number : memberMap.keySet()) {
                if (!allMemberNumbers.contains(number)) {
                    leaveMemberNumbers.add(number);
                }
            }

            if (leaveMemberNumbers.size() > 0) {
                for (String number : leaveMemberNumbers) {
                    removeMember(number);
                }
            }


            Log.e(TAG,
                    "-------videomulti---22---allMemberList=" + allMemberNumbers + ", offlineList=" + offMemberNumbers + ", leaveMemberList=" + leaveMemberNumbers);

            // Listeners get all, offline and dropped numbers in one callback, and only when
            // all_members was present.
            if (eventListenerList.size() != 0) {
                for (MeetingEventListener meetingLis : eventListenerList) {
                    meetingLis.handleMembers(allMemberNumbers, offMemberNumbers, leaveMemberNumbers);
                }
            }
        }

    }


    /**
     * 处理会议消息事件
     *
     * @param intent
     * @throws JSONException
     */
    private void handleMeetingEvent(Intent intent) throws JSONException {
        Log.i(TAG, "handleMeetingEvent() 111 xxx sipContext==>" + sipContext + ",manager self=" + this);
        // Guards run in order: destroyed context, missing session, missing args; the session is
        // refreshed as in handleSipEvent.
        if (sipContext == null) {
            Log.e(TAG, "sipContext  null!(has destroy) return ,manager self=" + this);

            return;
        }
        sipSession = sipContext.getCurrentSession();
        if (sipSession == null) {
            Log.e(TAG, "Invalid session object 111 meeting xxx");
            return;
        }

        SipMeetingMessageArgs args = intent.getParcelableExtra("EXTRA_SipEventArgs");
        if (args == null) {
            Log.e(TAG, "Invalid event args");
            return;
        }

        SipMeetingMessageOps op = args.getOp();
        SipMeetingMessageTypes type = args.getType();
        MeetingMessage msg = args.getMessage();
        Log.w(TAG, "meeting info : " + msg.getData().toString());

        // Only NOTIFY messages scoped to the meeting are processed here; the else branch handles
        // only FOWARD CloseWebcam.
        if (SipMeetingMessageOps.NOTIFY == op && msg.optString("scope").equals("meeting")) {
            //会议信息通知
            if (SipMeetingMessageTypes.MeetingState == type) {
                // A non-empty chairman replaces hostTel, so the join filter below uses the
                // server's chairman.
                String chairName = msg.optString("chairman");  //主持人
                if (!TextUtils.isEmpty(chairName) && !chairName.equals(hostTel)) {
                    hostTel = chairName;
                }
                Log.d(TAG, "MutilTest getHostTel==" + getHostTel());
                //2. 更新会议成员列表
                updateMeetingMembers(msg);
                // The same index variable is reused by the join, leave and audience loops.
                int i = 0;
                //3. 有新成员加入
                JSONArray joinArray = msg.optJSONArray("join");
                // The host is skipped, so it never appears in joinList. Numbers already added from
                // all_members keep their map entry because joinMember checks containsKey.
                if (joinArray != null) {
                    List<String> joinList = new ArrayList<String>();
                    for (i = 0; i < joinArray.length(); i++) {

                        String tel = joinArray.optString(i);
                        if (tel.equals(hostTel)) {
                            continue;
                        }
                        joinList.add(tel);
                        joinMember(tel);
                    }
                    if (eventListenerList.size() != 0) {
                        for (MeetingEventListener meetingLis : eventListenerList) {
                            meetingLis.handleJoin(joinList);
                        }
                    }
                }
                //4. 有成员离开会议
                JSONArray leaveArray = msg.optJSONArray("leave");
                if (leaveArray != null) {
                    List<String> leaveList = new ArrayList<String>();
                    // Each leaving number is removed from memberMap and from the session before
                    // the listeners get the whole list.
                    for (i = 0; i < leaveArray.length(); i++) {
                        leaveList.add(leaveArray.optString(i));
                        removeMember(leaveArray.optString(i));
                    }

                    if (eventListenerList.size() != 0) {
                        for (MeetingEventListener meetingLis : eventListenerList) {
                            meetingLis.handleLeave(leaveList);
                        }
                    }
                }
                //收到广播源
                String source = msg.optString("v_src");
                Log.i(TAG, "收到广播源为   " + source);
                // Only a new, non-empty source triggers updates. The new source member is set to
                // SENDVIDEO, and the previous source's state is left unchanged.
                if (!TextUtils.isEmpty(source) && !source.equals(broadcastSource)) {
                    broadcastSource = source;
                    if (memberMap.containsKey(broadcastSource))
                    {
                        memberMap.get(broadcastSource).state = SipMeetingMessageState.SENDVIDEO;
                    }
                    if (eventListenerList.size() != 0) {
                        for (MeetingEventListener meetingLis : eventListenerList) {
                            meetingLis.handleSource(source);
                        }
                    }

                }


                //bool:会议是否禁言
                String locked = msg.optString("locked");
                // "on" sets the lock and any other non-empty value clears it; if the key is
                // absent, the flag and listeners are untouched.
                if (locked != null && !TextUtils.isEmpty(locked)) {
                    isAllLocked = locked.equals("on");
                    if (eventListenerList.size() != 0) {
                        for (MeetingEventListener meetingLis : eventListenerList) {
                            meetingLis.handleAllLocked(isAllLocked);
                        }
                    }
                }

                String followStr = msg.optString("av_follow");
                if (followStr != null && !TextUtils.isEmpty(followStr)) {
                    // Follow is updated the same way, but no listener is notified; sendFollow
                    // reads the flag.
                    isAllFollow = followStr.equals("on");
                }
                //on: 会议禁麦状态  其他:解除禁麦
                String disableSpeak = msg.optString("all_audience");
                if (!TextUtils.isEmpty(disableSpeak)) {
                    // Listeners fire only when the value flips. For example, with isAllAudience
                    // false, "on" sets it true and notifies; a second "on" does nothing.
                    if (isAllAudience != disableSpeak.equals("on")) {
                        isAllAudience = disableSpeak.equals("on");
                        // The list passed to listeners is the online members array of the same
                        // message.
                        JSONArray audienceArray = msg.optJSONArray("members");
                        List<String> audienceList = new ArrayList<String>();
                        if (audienceArray != null) {
                            for (i = 0; i < audienceArray.length(); i++) {
                                audienceList.add(audienceArray.optString(i));
                            }
                        }
                        if (eventListenerList.size() != 0) {
                            for (MeetingEventListener meetingLis : eventListenerList) {
                                meetingLis.handleAllAudience(isAllAudience, audienceList);
                            }
                        }
                    }
                }
                String stateStr = msg.optString("state");
                // A look_video state names the newly watched member in tel.
                if (!TextUtils.isEmpty(stateStr) && stateStr.equals("look_video")) {
                    String lookTel = msg.optString("tel");
                    if (!TextUtils.isEmpty(lookTel)) {

                        // Listeners receive the old and new numbers before the map changes; the
                        // old value may be null or an empty string.
                        if (!lookTel.equals(currentLookTel)) {
                            if (eventListenerList.size() != 0) {
                                for (MeetingEventListener meetingLis : eventListenerList) {
                                    meetingLis.handleLookVideo(currentLookTel, lookTel);
                                }
                            }
                            // The previously watched member goes back to MeetTalk.
                            if (currentLookTel != null && memberMap.containsKey(currentLookTel))
                            {
                                memberMap.get(currentLookTel).state = SipMeetingMessageState.MeetTalk;
                            }
                            // Watching the broadcast source is not tracked. For example, with
                            // source 1001, looking at 1002 marks 1002 LOOKVIDEO; looking at 1001
                            // next resets 1002 to MeetTalk and sets currentLookTel to "".
                            if (lookTel.equals(broadcastSource))
                            {
                                currentLookTel = "";
                            }
                            else
                            {
                                currentLookTel = lookTel;
                                if (memberMap.containsKey(currentLookTel))
                                {
                                    memberMap.get(currentLookTel).state = SipMeetingMessageState.LOOKVIDEO;
                                }
                            }
                        }


                    }
                }

            }
            else if (SipMeetingMessageTypes.MemberState == type) {
                //会议成员通知
                String scope = msg.optString("scope");


                if (scope.equals("meeting")) {
                    String member = msg.optString("member");
                    String member_type = msg.optString("member_type");
                    String vollevel = msg.optString("vol_level");
                    String stateDataStr = msg.optString("state");
                    if (member != null && !TextUtils.isEmpty(member)) {


                        // volLevel stays null when vol_level is missing or not an integer;
                        // changeState then stores 0.
                        Integer volLevel = null;
                        if (!TextUtils.isEmpty(vollevel)) {
                            try {
                                volLevel = Integer.valueOf(vollevel);
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only member_type "0" counts as audio-only; any other value, including an
                        // empty one when the key is missing, counts as video. Unknown members get
                        // a map entry here without being added to the session.
                        changeState(member, !"0".equals(member_type), volLevel, SipMeetingMessageState.fromData(stateDataStr));
                        if (eventListenerList.size() != 0) {
                            for (MeetingEventListener meetingLis : eventListenerList) {
                                meetingLis.handleMemberStateChange(member, !"0".equals(member_type), volLevel, SipMeetingMessageState.fromData(stateDataStr));
                            }
                        }
                    }

                }
            }

        }
        else {
            if (SipMeetingMessageOps.FOWARD == op && "meeting".equals(msg.optString("scope"))) {

                // For each non-empty number in the tel array, every listener's closeWebcam is
                // called; memberMap is not changed.
                if (SipMeetingMessageTypes.CloseWebcam == type) {
                    Log.i(TAG, "closeWebcam 111");
                    JSONArray closeTelsJsArray = msg.optJSONArray("tel");
                    if (closeTelsJsArray != null) {
                        for (int i = 0; i < closeTelsJsArray.length(); ++i) {
                            String closeWebcamTel = closeTelsJsArray.optString(i);
                            Log.i(TAG, "closeWebcam 222 closeTel=" + closeWebcamTel);
                            if (!TextUtils.isEmpty(closeWebcamTel)) {
                                if (eventListenerList.size() != 0) {
                                    for (MeetingEventListener meetingLis : eventListenerList) {
                                        meetingLis.closeWebcam(closeWebcamTel);
                                    }
                                }

                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * 添加新成员（不是自己）
     *
     * @param tel
     */
    private void joinMember(String tel) {
        // The map is changed under its lock, but the session call runs outside it. Callers reach
        // this only after the session null check.
        synchronized (memberMap) {
            if (!memberMap.containsKey(tel)) {
                memberMap.put(tel, new MeetingMemberState(tel));
            }
        }
        sipSession.addMeetingMembers(tel);
    }

    /**
     * 移除成员
     *
     * @param tel
     */
    private void removeMember(String tel) {
        // The map entry is removed under the lock; the session removal follows outside it.
        synchronized (memberMap) {
            memberMap.remove(tel);
        }
        sipSession.removeMeetingMember(tel);
    }

    /**
     * 更新成员状态
     *
     * @param tel
     * @param isVideo  是否视频成员
     * @param volLevel 声音大小
     * @param state    状态
     */
    private void changeState(String tel, boolean isVideo, Integer volLevel, SipMeetingMessageState state) {
        // A missing member is created first. isVideo, volLevel and state are then all overwritten
        // together under the map lock.
        MeetingMemberState memberState;
        synchronized (memberMap) {
            if (memberMap.containsKey(tel)) {
                memberState = memberMap.get(tel);
            }
            else {
                memberState = new MeetingMemberState(tel);
                memberMap.put(tel, memberState);
            }
            memberState.isVideo = isVideo;
            memberState.volLevel = volLevel == null ? 0 : volLevel;
            memberState.state = state;
        }
    }


    /**
     * Media broadcasts are received but not processed.
     */
    private void handleMediaEvent(Intent intent) {
    }

    /**
     * Returns the live map rather than a copy; internal writes synchronize on this same object.
     */
    public Map<String, MeetingMemberState> getMemberMap() {
        return memberMap;
    }

    public String getHostTel()
    {
        return hostTel;
    }

    /**
     * Inner class, so each instance is tied to its MeetingManager. Until changeState runs, an
     * entry shows video on, volume 0 and Speaking.
     */
    public class MeetingMemberState {
        public String tel;
        public boolean isVideo = true;
        public int volLevel;
        public SipMeetingMessageState state = SipMeetingMessageState.Speaking;

        public MeetingMemberState(String tel) {
            this.tel = tel;
        }

    }

    /**
     * Callbacks run inside onReceive, which Android calls on the main thread for receivers
     * registered without a Handler, as in registerReceiver.
     */
    public interface MeetingEventListener {

        /**
         * 会议建立
         */
        public void handleConnected(SipSession sipSession);

        /**
         * 会议挂断
         */
        public void handleTerminated();

        /**
         * 会议成员更新
         *
         * @param allmembers
         * @param offMembers
         * @param leavemembers
         */
        public void handleMembers(List<String> allmembers, List<String> offMembers, List<String> leavemembers);

        /**
         * 有成员加入会议
         *
         * @param joinMembers
         */
        public void handleJoin(List<String> joinMembers);

        /**
         * 有新成员离开会议
         *
         * @param leaveMembers
         */
        public void handleLeave(List<String> leaveMembers);

        /**
         * 广播源更新
         *
         * @param sourceTel
         */
        public void handleSource(String sourceTel);

        /**
         * 观看的视频变化
         *
         * @param oldTel
         * @param newTel
         */
        public void handleLookVideo(String oldTel, String newTel);

        /**
         * 成员状态变化
         *
         * @param tel
         * @param isVideo
         * @param volLevel
         * @param state
         */
        public void handleMemberStateChange(String tel, boolean isVideo, Integer volLevel, SipMeetingMessageState state);

        /**
         * 处理全员禁麦通知
         *
         * @param isAllAudience
         * @param noAudienceList
         */
        public void handleAllAudience(boolean isAllAudience, List<String> noAudienceList);

        /**
         * 会议隐藏成员视频
         */
        public void closeWebcam(String tel);

        /**
         * 会议全部禁言
         */
        public void handleAllLocked(boolean isLocked);

    }

}
