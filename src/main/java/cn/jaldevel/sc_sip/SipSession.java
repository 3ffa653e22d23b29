/*
 * Wraps one SipCall with per-session state and sends the app's control messages over it. Calling,
 * answering, hanging up and DTMF go to the call after the current thread is registered with the
 * library through the SipContext. PTT, meeting and PoC commands are built as small JSON objects
 * and sent as SIP INFO bodies through sendInfo. Transfers are sent as REFER through sendRefer. A
 * random Subject header links an outgoing call to entries kept in SipApp.ep, and destroy removes
 * those entries together with the session's SDP.
 */
package cn.jaldevel.sc_sip;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;
import cn.jaldevel.sc_sip.sipsdp.SessionMediaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import velvirio.cn.sc_base.log.SCLog;

public class SipSession {

	private static final String TAG = SipSession.class.getCanonicalName();
	private SipCall currentCall;
	private SipContext mSipContext;
	private boolean host;
	private boolean meeting;
	private boolean isSurveillance = false;
	private boolean isHungUp = false;
	/**
	 * Random per session. It is sent as the Subject header of an outgoing call and is the key for
	 * the video flag stored in SipApp.ep; destroy removes that key.
	 */
	private String subject = UUID.randomUUID().toString();
	private long startTime = 0;
	
	public boolean pocGroup = false;    //false:单次poc call  true: poc组
	public String pocGroupTel = null;   //组号码 
	private Set<String> pocGroupMembers = new HashSet<String>(); //PoC组成员号码名单
	private boolean _poc = false;
	
	/**
	 * volatile, so a write from requestPTT or releasePTT is visible to isPTTPressed on other
	 * threads.
	 */
	private volatile boolean _pttPressed = false;
	
	private boolean isMultiVideo = false;

    /**
     * add and remove lock this list's own monitor. getMeetingMembers returns the live list rather
     * than a copy, unlike getPoCGroupMembers.
     */
    private final List<String> meetingMembers = new ArrayList<String>();
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Video or Audio follows the call's own video flag; None is returned only when no call is
	 * attached.
	 */
	public SipCallMediaType getMediaType(){
    	if(currentCall != null){
    		return currentCall.isVideoCall()?SipCallMediaType.Video:SipCallMediaType.Audio;
    	}
    	return SipCallMediaType.None;
	}
	
	/**
	 * The call must be non-null, because its SipContext is read here and getId and isOutgoing
	 * dereference currentCall without a check.
	 */
	public SipSession(SipCall call){
		this.currentCall = call;
		this.mSipContext = call.getSipContext();
	}
	
	public void sendPreStream() {
		if (this.currentCall != null) {
		    //延迟100ms发送
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						Log.i(TAG, "sendPreStream, call-id: " + getCallIDString());
						currentCall.sendPreStream(getCallIDString());
					} catch (Exception e) {
						SCLog.e(TAG, Log.getStackTraceString(e));
					} 
				}}, 100);
		} 
	}
	
	public int getId(){
		return this.currentCall.getId();
	}
	
	/**
	 * Returns null if the library call throws, and getSessionMediaInfo and destroy then pass that
	 * null on as the key.
	 */
	public String getCallIDString(){
		String callIDString = null ;
		try {
			callIDString = currentCall.getCallIdString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return callIDString;
	}
	
	public boolean isInCall() {
		return currentCall != null && currentCall.incall;
	}
	
	public boolean beforeConnected() {
		return currentCall != null && currentCall.beforeConnected;
	}
	
	public boolean isHungUp() {
		return isHungUp;
	}
	
	public SessionMediaInfo getSessionMediaInfo() {
		return SipApp.ep.getSessionSdp(getCallIDString());
	}
	
	public boolean createOutgoingCall(String callTo, CallOpParam cp) {
		boolean isOk = false;
		try {
			// Registers the calling thread with the library by name before any pjsua2 call, as
			// acceptCall, hangUpCall and sendDTMF also do.
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			
			SipHeader h = new SipHeader();
			h.setHName("Subject");
			h.setHValue(subject);		
			// The header is appended to the caller's CallOpParam, so reusing the same cp for
			// another call would carry this Subject too.
			cp.getTxOption().getHeaders().add(h);
			
			if(null != currentCall) {
				currentCall.isOutgoing = true; 
				// The video flag is stored under the subject before makeCall, and destroy later
				// removes it by the same key.
				SipApp.ep.putIsVideoCall(subject, isVideoCall());
				currentCall.makeCall(callTo,cp);
				// isOk is true only when makeCall returns without throwing. With no current call,
				// the header is still added to cp but false is returned.
				isOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SCLog.e(TAG, "createOutgoingCall(" + callTo + ")" + e.toString());
		}
		return isOk;
	}
	
	public void acceptCall() {
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
		acceptCall(prm);
	}
	
	public void acceptCall(CallOpParam prm) {
		try {
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			currentCall.answer(prm);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public void hangUpCall(String reason) {
		CallOpParam prm = new CallOpParam();
		// The hangup is always sent with 486 Busy Here, whatever state the call is in.
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
		try {
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			currentCall.hangup(prm);
			isHungUp = true;
			SCLog.i(TAG, "HANG UP CALL 主动挂断电话: " + reason);
		} catch (Exception e) {
			e.printStackTrace();
			String msg=e.toString();
			SCLog.i(TAG, "HANG UP CALL 主动挂断电话: " + reason + " Exception: " + Log.getStackTraceString(e.getCause()));
			
			if (TextUtils.isEmpty(msg)) return;
			
		    // If the exception text has a Description: section followed by a Location: section,
		    // the session is marked hung up and onCallState(null) is invoked directly to run the
		    // call's state handling. Any other failure leaves isHungUp false.
		    int desc_idx=msg.indexOf("Description:");
			int loc_idx=msg.indexOf("Location:");
			if (desc_idx != -1 && loc_idx > desc_idx) {
				isHungUp = true;
				currentCall.onCallState(null);
			}
		}
	}
	
	@Override
	public int hashCode() {
		// The hash follows the wrapped call, so two sessions over the same SipCall hash alike.
		// equals is not overridden, so hash-based lookups still compare identity.
		if(null != currentCall) {
			return currentCall.hashCode();
		}
		return super.hashCode();
	}
	
	public boolean isOutgoing(){
		return currentCall.isOutgoing;
	}
	
	public String getRemotePartyDisplayName() {
		if(null != currentCall) {
			return currentCall.getRemotePartyDisplayName();
		}
		return "";
	}
	
	/**
	 * Returns null when there is no call, when getInfo throws, or when p2s does not map the state.
	 */
	public SipInviteEventTypes getEventType() {
		pjsip_inv_state  state = null;
		
		try {
			if(null != currentCall) {
				state = currentCall.getInfo().getState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(null == state) {
			return null;
		}
		return SipInviteEventTypes.p2s(state);
	}
	
	public SipInviteEventTypes getState() {
		return getEventType();
	}
	
	public boolean isVideoCall() {
		if(null != currentCall) {
			return currentCall.isVideoCall();
		}
		return false;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void sendDTMF(String DTFMStone){
		try {
			mSipContext.libRegisterThread(Thread.currentThread().getName());
			currentCall.dialDtmf(DTFMStone);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public void sendCall2Meet(String json){
		if(TextUtils.isEmpty(json)){
			android.util.Log.e(TAG,"json is null");
			return ;
		}
		
		// The JSON string is sent unchanged with an application/xml content type, as every INFO
		// sent from this class is.
		sendInfo(json,"application/xml");
	}
	
	public void releasePTT(){
		// The flag is cleared before sending, so it reads false even if the INFO fails.
		this._pttPressed = false;
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("op", "request");
			jsonObj.put("type", "release_ptt");
		}catch(JSONException e){
			android.util.Log.e(TAG, e.getMessage());
		}
		
		this.sendInfo(jsonObj.toString(), "application/xml");
		
		//释放PTT后重新设置扬声器状态
		mSipContext.setSpeakerphoneOn(mSipContext.isSpeakerOn());
	}
	
	public boolean isPoCGroup() {
		return pocGroup;
	}
	
	public String getPoCGroupTel() {
		return pocGroupTel;
	}
	
	public void addPoCGroupMember(String tel) {
		if (TextUtils.isEmpty(tel)) return;
		pocGroupMembers.add(tel);
	}
	
	public void removePoCGroupMember(String tel) {
		if (TextUtils.isEmpty(tel)) return;
		pocGroupMembers.remove(tel);
	}
	
	public Collection<String> getPoCGroupMembers() {
		// Returns a copy, so callers cannot change the member set through it.
		return new ArrayList<String>(pocGroupMembers);
	}
	
	public boolean isPoC() {
		return _poc;
	}
	
	public void setPoC(boolean isPoC) {
		_poc = isPoC;
	}
	
	public boolean isPTTPressed() {
		return _pttPressed;
	}
	
	public void requestPTT(){
		// Set before the request is sent and not reset if sendInfo returns false.
		this._pttPressed = true;		
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("op", "request");
			jsonObj.put("type", "ptt");
		}catch(JSONException e){
			android.util.Log.e(TAG, e.getMessage());
		}
		this.sendInfo(jsonObj.toString(), "application/xml");
	}
	
	/**
	 * Returns false only when sendRequest throws; the peer's response is not checked.
	 */
	public boolean sendInfo(String body,String contentType) {
		boolean isOk = true;
		CallSendRequestParam csp = new CallSendRequestParam();
		SipTxOption option = new SipTxOption();
		option.setContentType(contentType);
		option.setMsgBody(body);
		csp.setMethod("INFO");
		csp.setTxOption(option);
		try {
			currentCall.sendRequest(csp);
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		} 
		return isOk;
	}
	
	public boolean sendRefer(String tel) {
		boolean isOk = true;
		CallSendRequestParam csp = new CallSendRequestParam();
		SipTxOption option = new SipTxOption();
		SipHeaderVector svh = option.getHeaders();
		SipHeader sh = new SipHeader();
		sh.setHName("Refer-To");
		// The target is built as <sip:tel@server>, using the server of the context's account.
		sh.setHValue("<sip:" + tel + "@" + mSipContext.getAccount().getServer() + ">");
		svh.add(sh);
		csp.setMethod("REFER");
		csp.setTxOption(option);
		try {
			currentCall.sendRequest(csp);
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		}
		return isOk;
	}
	
	
	public boolean isMeeting() {
		return meeting;
	}

	public void setMeeting(boolean meeting) {
		this.meeting = meeting;
	}
	
	public boolean isMultiVideo() {
		return isMultiVideo;
	}

	public void setMultiVideo(boolean isMultiVideo) {
		this.isMultiVideo = isMultiVideo;
	}
	
	public boolean isHost() {
		return host;
	}

	public void setHost(boolean host) {
		this.host = host;
	}

	public List<String> getMeetingMembers() {
		return meetingMembers;
	}

	public void addMeetingMembers(String tel) {
		// Locking shared with removeMeetingMember makes the contains-then-add step atomic, which
		// keeps the list free of duplicates.
		synchronized (meetingMembers) {
			if(!meetingMembers.contains(tel))
				this.meetingMembers.add(tel);
		}		
	}

	public void removeMeetingMember(String tel) {
        synchronized (meetingMembers) {
            this.meetingMembers.remove(tel);
        }       
	}

	public void sendMeetingConReq(SipMeetingMessageTypes command){
		this.sendMeetingConReq(command,null);
	}
	
	/**
	 * Produces {"op":"request","scope":"meeting","type":key,"tel":[tel]}, where key comes from
	 * valueGetKey. The tel array is left out when tel is null.
	 */
	public void sendMeetingConReq(SipMeetingMessageTypes command,String tel){
		JSONObject json = new JSONObject();
		try{
			json.put("op", "request");
			json.put("scope", "meeting");
			json.put("type", SipMeetingMessageTypes.valueGetKey(command));
			if(tel != null){
				JSONArray arr = new JSONArray();
				arr.put(tel);
				json.put("tel", arr);
			}
		}catch(JSONException e){
			android.util.Log.e(TAG,e.getMessage());
		}
		this.sendInfo(json.toString(), "application/xml");
	}

	public boolean isSurveillance() {
		return isSurveillance;
	}

	public void setSurveillance(boolean isSurveillance) {
		this.isSurveillance = isSurveillance;
	}
	
	public void destroy() {
		// Removes the SDP entry by call-id and the subject entry set in createOutgoingCall; if
		// getCallIDString failed, null is passed as the key.
		SipApp.ep.removeSessionSdp(getCallIDString());
		SipApp.ep.removeSubject(this.subject);
	}
	
	public void sendMeetingMultiReq(SipMeetingMessageTypes command,String tel){
		JSONObject json = new JSONObject();
		try{
			json.put("op", "request");
			json.put("scope", "meeting");
			json.put("type", SipMeetingMessageTypes.valueGetKey(command));
			// Unlike sendMeetingConReq, tel is put as a plain string rather than a one-element
			// array. JSONObject leaves the key out when tel is null.
			json.put("tel", tel);
		}catch(JSONException e){
			android.util.Log.e(TAG,e.getMessage());
		}
		this.sendInfo(json.toString(), "application/xml");
	}
	
	public void sendCloseWebcam(SipMeetingMessageTypes command,String tel){
		JSONObject json = new JSONObject();
		try{
			// Sent with op set to foward instead of request; the tel array is built the same way
			// as in sendMeetingConReq.
			json.put("op", "foward");
			json.put("scope", "meeting");
			json.put("type", SipMeetingMessageTypes.valueGetKey(command));
			if(tel != null){
				JSONArray arr = new JSONArray();
				arr.put(tel);
				json.put("tel", arr);
			}
		}catch(JSONException e){
			android.util.Log.e(TAG,e.getMessage());
		}
		this.sendInfo(json.toString(), "application/xml");
	}
	 public void sendMeetingNewCallInResp(String tel,String cmd){
		 
		 JSONObject json = new JSONObject();
			try{
				json.put("op", "request");
				json.put("scope", "meeting");
				// Always uses the newCallIn type and carries tel and cmd as plain strings.
				json.put("type", SipMeetingMessageTypes.valueGetKey(SipMeetingMessageTypes.newCallIn));
				json.put("tel", tel);
				json.put("cmd",cmd);
			}catch(JSONException e){
				android.util.Log.e(TAG,e.getMessage());
			}
			this.sendInfo(json.toString(), "application/xml");
	 }
}
