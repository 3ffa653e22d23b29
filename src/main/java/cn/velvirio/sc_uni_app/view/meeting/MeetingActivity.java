/*
 * Runs the screen for a multi-party SIP meeting. It builds the member roster from the launching
 * intent, picks an audio, single-video or multi-video fragment, and keeps that fragment in step as
 * MeetingManager callbacks report joins, leaves, state changes and video source switches. Members
 * are held twice: in telMap, keyed by normalized number, for lookups, and in the ordered list the
 * fragment draws; changes go through addMember, updateMember or removeMember and then updateView.
 * A meeting either arrives already built, using the session from sipContext, or is created in
 * onResume and completed in handleConnected; both paths reach buildMeeting, which stores the
 * session and starts the one-second call timer. hangUpMeeting tears the session down, and
 * onDestroy writes one history record for the host and every member ever seen.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.broadcast.HomeKeyReceiver;
import cn.velvirio.sc_uni_app.service.CallNotificationService;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.call.FloatWindowAuthority;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.multi.VideoMultiMeetingFragment;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.velvirio.sc_uni_app.widget.WindowService;
import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;
import cn.jaldevel.sc_sip.SipInviteEventTypes;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageTypes;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.sc_base.log.SCLog;

/**
 * Acts both as the fragment's action listener for user clicks and as the MeetingManager event
 * listener, registered in initView and unregistered in onDestroy.
 */
public class MeetingActivity extends BaseActivity implements MeetingActionListener,
		MeetingManager.MeetingEventListener {
	public static final int CODE_ADD_MEMBER = 0x01;
	public static final int CODE_WHITE_BOARD = 0x02;
	private static final String TAG = MeetingActivity.class.getCanonicalName();
	public static final String ACTION_VIDEO = "video_call";
	public static final String ACTION_VOICE = "voice_call";
	private static String WINDOW_HANGUP = "WINDOW_HANGUP." + TAG;
	public static final String EXTRA_HOST = "extra_host";
	public static final String EXTRA_LIST = "extra_list";
	/**
	 * 是否多路视频
	 */
	public static final String EXTRA_IS_MULTI = "extra_is_multi";
	/**
	 * 是否是被叫
	 */
	public static final String EXTRA_IS_CALLED = "extra_is_called";
	public static final String EXTRA_IS_LANDSCAPE = "extra_is_landscape";
	public static final String EXTRA_IS_WHITEBOARD = "extra_is_whiteboard";
	public static final String EXTRA_MEETING_HAS_BUILD = "extra_meeting_has_build";
	/**
	 * Current meeting view; openWhiteBoard may replace it with a new landscape
	 * VideoMeetingFragment, so never cache it elsewhere.
	 */
	private IMeetingView fragment;
	/**
	 * Member currently marked as the main video sender; handleSource and handleLookVideo compare
	 * against it by identity.
	 */
	private MeetingMember mainSend;
	private MeetingMember host;
	private MeetingManager meetingManager;
	private String callAction;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private ContactManager contactManager;
	private boolean isMultiVideo = false;
	private boolean isCalled = false;
	private Timer mTimerInCall = new Timer();
	/**
	 * Ticks once a second on the Timer thread, passing startTime so the fragment can show elapsed
	 * time; a TimerTask can be scheduled only once, and cancelTimer nulls it.
	 */
	private TimerTask callTimerTask = new TimerTask() {
		public void run() {
			if (fragment != null) {
				fragment.updateTimeView(startTime);
			}
		}
	};
	/**
	 * Wall-clock start in milliseconds; processInCall replaces it with the session start time, and
	 * onDestroy stores it as the history record's start.
	 */
	private long startTime = 0;
	private boolean landscape = false;
	/**
	 * Lookup by number normalized with StringUtils.filterNumber; it also holds the host, which is
	 * not necessarily in list, so use the helper methods below rather than raw tels.
	 */
	private Map<String, MeetingMember> telMap = new HashMap<>();
	/**
	 * Members passed to the fragment in display order; hangUpMeeting sends CloseVideo to each
	 * entry and handleConnected invites each entry.
	 */
	private ArrayList<MeetingMember> list = new ArrayList<>();
	private SipSession sipSession;
	private HomeKeyReceiver homeKeyReceiver;
	/**
	 * Clones of every member ever added, keyed by raw tel; entries are never removed, so the
	 * history record also lists members who later left.
	 */
	private Map<String, MeetingMember> historyMemberMap = new HashMap<>();
	/**
	 * Configured PSTN number; handleJoin skips it so no join notice is shown for it.
	 */
	private String pstnNum = "";
	private boolean startWhiteBoard = false;
	/**
	 * Chooses the float window kind once overlay permission comes back: 0 opens WindowService, 1
	 * picks by the permission result, and any other value opens nothing.
	 */
	public int floatWindowType = 0;
	private boolean hasFloatWindow = false;
	/**
	 * Set when the user quits before a session exists, so a late handleConnected hangs the new
	 * session up at once.
	 */
	private boolean meetingHungup = false;
	public boolean receiverHasHandle = false;

	@Override
	public int getLayoutId() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public void initView() {
		SCLog.d(TAG, "onCreate");
		// Turns the screen on and keeps it lit for the whole meeting, independent of the proximity
		// wake lock below.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		meetingHungup = false;
		initRxSubscribe();
		pstnNum = sipContext.getConfigurationService().getString(
				"PSTNNUMSipConfigurationEntry",
				"");
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Proximity wake lock, acquired only for voice meetings in handleConnected; without
		// reference counting, one release frees it however many times it was acquired.
		wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
		wakeLock.setReferenceCounted(false);
		contactManager = ContactManager.getInstance(this);
		meetingManager = sipContext.getMeetingManager(this);
		meetingManager.registerReceiver(this);
		Intent intent = getIntent();
		landscape = intent.getBooleanExtra(EXTRA_IS_LANDSCAPE, false);
		if (landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// True when the caller already holds a connected meeting session, as openMeetingActivity
		// sets; otherwise onResume creates the meeting.
		boolean isBuild = intent.getBooleanExtra(EXTRA_MEETING_HAS_BUILD, false);
		callAction = intent.getAction();
		host = intent.getParcelableExtra(EXTRA_HOST);
		ArrayList<MeetingMember> l = intent.getParcelableArrayListExtra(EXTRA_LIST);
		Log.d(TAG, "onCreate 222 isBuild=" + isBuild + " callAction=" + callAction + " host="
				+ host);
		isMultiVideo = intent.getBooleanExtra(EXTRA_IS_MULTI, false);
		isCalled = intent.getBooleanExtra(EXTRA_IS_CALLED, false);
		// Each member from the intent goes into the map, the list and the history; mainSend ends
		// up as the last one, unless a host is given below and takes over.
		list.clear();
		if (l != null) {
			for (MeetingMember member : l) {
				putToMap(member.getTel(), member);
				list.add(member);
				addHistoryMember(member);
				mainSend = member;
			}
		}
		// The host is indexed in telMap but not appended to list; the fragment receives it
		// separately through update().
		if (host != null) {
			putToMap(host.getTel(), host);
			host.setState(SipMeetingMessageState.SENDVIDEO);
			mainSend = host;
		}
		// The chosen main sender starts in the Speaking state with its send-video flag cleared.
		if (mainSend != null) {
			mainSend.setState(SipMeetingMessageState.Speaking);
			mainSend.cancelSendVideo();
		}
		Log.d(TAG, "onCreate 333 isMultiVideo=" + isMultiVideo + " isCalled=" + isCalled
				+ " callAction=" + callAction);
		// Fragment choice: a multi meeting with the video action gets VideoMultiMeetingFragment,
		// any other video action gets VideoMeetingFragment, and every other action, including a
		// missing one, gets AudioMeetingFragment.
		if(isMultiVideo && ACTION_VIDEO.equals(callAction)){
			fragment = new VideoMultiMeetingFragment();
			((VideoMultiMeetingFragment) fragment).setMeetingManager(meetingManager);
			((VideoMultiMeetingFragment) fragment).setMeetingActionListener(this);
			((VideoMultiMeetingFragment) fragment).setCalled(isCalled);
			Log.d(TAG, "onCreate 444 ");
		}else if (ACTION_VIDEO.equals(callAction)) {
			fragment = new VideoMeetingFragment();
			((VideoMeetingFragment) fragment).setMeetingManager(meetingManager);
			((VideoMeetingFragment) fragment).setLandscape(landscape);
			((VideoMeetingFragment) fragment).setMeetingActionListener(this);
			Log.d(TAG, "onCreate 555 ");
		} else {
			fragment = new AudioMeetingFragment();
			((AudioMeetingFragment) fragment).setMeetingManager(meetingManager);
			((AudioMeetingFragment) fragment).setMeetingActionListener(this);
			Log.d(TAG, "onCreate 666 ");
		}
		// Each fragment type gets its session context and its first roster before the transaction
		// commits, so it has data when its own lifecycle starts.
		fragment.setSipContect(sipContext);
		fragment.update(host, list, meetingManager.isAllAudience(), meetingManager.isAllLocked(),
				meetingManager.isAllFollow());
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.pager, (Fragment) fragment);
		transaction.commit();
		Log.d(TAG, "onCreate 777 isBuild=" + isBuild);
		// A built meeting is marked as in progress before buildMeeting, so onResume will not
		// create a second one.
		if (isBuild) {
			meetingManager.setIsInMeeting(true);
			fragment.setSipContect(sipContext);
			buildMeeting(sipContext.getCurrentSession());
		} else {
			sipContext.setSpeakerphoneOn(true);
		}
		// Set after buildMeeting, so in the built case this overwrites the session start time
		// processInCall just stored.
		startTime = System.currentTimeMillis();
		Log.d(TAG, "onCreate 888 startTime=" + startTime);
		// When the bluetooth manager reports headset status 1, audio goes to SCO and the
		// speakerphone is switched off, overriding the speaker setting above.
		if (sipContext.getBluetoothManager().getHeadsetStatus() == 1) {
			sipContext.getBluetoothManager().setBluetoothSco(true);
			sipContext.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Opens the screen for a meeting that is already connected, marking it built, multi and
	 * called; the action follows the session's media type, and FLAG_ACTIVITY_NEW_TASK lets a
	 * non-Activity context start it.
	 */
	public static void openMeetingActivity(Context context, SipSession currentSession,
			ArrayList<MeetingMember> members) {
		Intent intent = new Intent(context, MeetingActivity.class);
		if (currentSession.getMediaType() == SipCallMediaType.Video) {
			intent.setAction(ACTION_VIDEO);
		} else {
			intent.setAction(ACTION_VOICE);
		}
		intent.putExtra(MeetingActivity.EXTRA_MEETING_HAS_BUILD, true);
		intent.putExtra(MeetingActivity.EXTRA_IS_MULTI, true);
		intent.putExtra(MeetingActivity.EXTRA_IS_CALLED, true);
		intent.putParcelableArrayListExtra(MeetingActivity.EXTRA_LIST, members);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void onStart() {
		SCLog.d(TAG, "onStart");
		super.onStart();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected void onResume() {
		SCLog.d(TAG, "onResume");
		super.onResume();
		// A new home-key receiver is registered on every resume and unregistered in onPause; its
		// callback does nothing.
		homeKeyReceiver = new HomeKeyReceiver() {

			@Override
			public void run(Context context, String action, String reason) {

			}
		};
		homeKeyReceiver.register(this);
		// For a meeting that was not pre-built, creation starts here, and the connected session
		// arrives later through handleConnected.
		if (!meetingManager.isInMeeting()) {
			meetingManager.createMeeting(ACTION_VIDEO.equals(callAction), isMultiVideo);
		}
		receiverHasHandle = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(homeKeyReceiver != null)
			homeKeyReceiver.unregister(this);
	}

	protected void onStop() {
		SCLog.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SCLog.d(TAG, "onDestroy");
		// Tears down whichever video manager initView's fragment choice used: the multi manager
		// for multi video, the single manager otherwise.
		if (isMultiVideo && ACTION_VIDEO.equals(callAction)) {
			sipContext.getVideoMultiManager().destroy();
		}else{
			sipContext.getVideoManager().destroy();
		}
		// Writes the history row on the shared executor so the database insert stays off the main
		// thread; it reads host, startTime and the history map after the activity is already
		// finishing.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				MeetingMember host = MeetingActivity.this.host;
				Collection<MeetingMember> list = historyMemberMap.values();
				StringBuilder name = new StringBuilder();
				StringBuilder tel = new StringBuilder();
				StringBuilder type = new StringBuilder();
				// With no host there is nothing to anchor the record, so no history row is
				// written.
				if (host == null) {
					SCLog.e(TAG, "host==null return");
					return null;
				}
				name.append(host.getName());
				tel.append(host.getTel());
				type.append(host.getMemberType().toString());
				// Builds three parallel comma-separated columns, host first; with a host A and
				// members B and C, remote becomes "A,B,C" and remote_tel and remote_type follow
				// the same order.
				for (MeetingMember member : list) {
					name.append(",");
					name.append(member.getName());
					tel.append(",");
					tel.append(member.getTel());
					type.append(",");
					type.append(member.getMemberType().toString());
				}
				ContentValues cv = new ContentValues();
				if (ACTION_VIDEO.equals(callAction)) {
					cv.put("type", SipCallMediaType.Video.toString());
				} else {
					cv.put("type", SipCallMediaType.Audio.toString());
				}
				// The status is always recorded as Outgoing, and the end time is the moment
				// onDestroy runs.
				cv.put("status", SipCallStatusType.Outgoing.toString());
				cv.put("start", startTime);
				cv.put("end", (new Date()).getTime());
				cv.put("host_tel", host.getTel());
				cv.put("remote", name.toString());
				cv.put("remote_tel", tel.toString());
				cv.put("remote_type", type.toString());
				sipContext.getMeetingHistoryManager().insert(cv);
				return null;
			}
		}.executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor());
		// The timer, the event listener and any held wake lock are released before super.onDestroy
		// so no callback or tick reaches a destroyed activity.
		cancelTimer();
		meetingManager.unregisterReceiver(this);
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 获得手机方向变化通知
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:// 手机处于横屏状态
			SCLog.e(TAG, "ORIENTATION_LANDSCAPE");
			break;
		default:
			SCLog.e(TAG, "ORIENTATION_PORTRAIT");
			break;
		}
		// An orientation change during a video meeting clears the whiteboard flag that
		// openWhiteBoard set before it requested landscape.
		if (ACTION_VIDEO.equals(callAction) && startWhiteBoard) {
			startWhiteBoard = false;
		}
		updateView();
	}

	@Override
	public void onClickMin() {
	}

	@Override
	public void onClickLeave(final MeetingMember member) {
		removeMember(member);
		updateView();
	}

	private long lastClickTime = 0;
	/**
	 * 打开全局悬浮窗，并传入会场成员数组列表
	 * @param isOverlays
	 * @param isNotification
	 */
	private void openFloatWindow(boolean isOverlays, boolean isNotification) {
		// Debounce: a request runs only if more than 1000 ms passed since the previous request,
		// and lastClickTime is updated even for ignored ones; requests at 0, 800 and 1600 ms run
		// only the first, because each later gap is 800 ms.
		long curTime = System.currentTimeMillis();
		if (curTime - lastClickTime > 1000) {
			hasFloatWindow = true;
			Intent intent;
			// Without overlay permission the window service is used; with it, isNotification
			// chooses the notification service instead.
			if (!isOverlays) {
				intent = new Intent(getApplicationContext(), WindowService.class);
			} else {
				if (isNotification) {
					intent = new Intent(getApplicationContext(), CallNotificationService.class);
				} else {
					intent = new Intent(getApplicationContext(), WindowService.class);
				}
			}
			// The service gets the call type, the action and the current host and list, so it can
			// draw the same roster as this screen.
			intent.putExtra(WindowService.CALLTYPE, "MEETING");
			intent.setAction(callAction);
			intent.putExtra(EXTRA_HOST, host);
			intent.putParcelableArrayListExtra(EXTRA_LIST, list);
			startService(intent);
		}
		lastClickTime = curTime;
	}

	@Override
	public void openWhiteBoard() {
		// Portrait case: switches to landscape and rebuilds a VideoMeetingFragment whose
		// orientation does not match, reusing the live session and skipping video init.
		if (!landscape) {
			landscape = true;
			if (fragment instanceof VideoMeetingFragment
					&& ((VideoMeetingFragment) fragment).isLandscape() != landscape) {
				VideoMeetingFragment oldFragment = (VideoMeetingFragment) fragment;
				VideoMeetingFragment newFragment = new VideoMeetingFragment();
				newFragment.setMeetingManager(meetingManager);
				newFragment.setLandscape(landscape);
				newFragment.setMeetingActionListener(this);
				newFragment.setSession(sipSession);
				newFragment.setInitVideo(false);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(oldFragment);
				transaction.replace(R.id.pager, newFragment);
				transaction.commit();
				fragment = newFragment;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			startWhiteBoard = true;
		} else if (fragment instanceof VideoMeetingFragment) {
			((VideoMeetingFragment) fragment).setInitVideo(false);
			startWhiteBoard = false;
		}
	}

	@Override
	public void onHangUpClick() {
		SCLog.i(TAG, "onHangUpClicked()");
		// Without a session there is nothing to confirm; meetingHungup makes a later
		// handleConnected end the meeting that is still being set up.
		if (sipSession == null) {
			meetingHungup = true;
			hangUpMeeting();
			finish();
			return;
		}
		// The host is asked to confirm ending the meeting; other members may leave only while
		// meeting control is not locked.
		if (sipSession.isHost()) {
			new BaseDialog(context).builder().setMessage("确定结束会议？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							hangUpMeeting();
							dialog.dismiss();
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else {
			if (!meetingManager.isAllLocked()) {
				new BaseDialog(context).builder().setMessage("确定离开会场？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								hangUpMeeting();
								dialog.dismiss();
								finish();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}else{
				ToastUtil.showToast(this, "会控已被锁定无法离开");
			}
		}

	}

	private void hangUpMeeting() {
		// Before hanging up, CloseVideo is sent for every listed member, but only while a session
		// exists.
		if (sipSession != null) {
			for (MeetingMember meetingMember : list) {
				Log.i(TAG, "VideoMultiManager sendCloseInfo CloseVideo tel=" + meetingMember
						.getTel());
				sipSession.sendMeetingMultiReq(SipMeetingMessageTypes.CloseVideo,
						meetingMember.getTel());

			}
		}
		meetingManager.hangUpMeeting();
		cancelTimer();
		// Destroys the single video manager only; hangUpMeeting does not touch the multi manager,
		// which onDestroy tears down.
		sipContext.getVideoManager().destroy();
		sipContext.meetingStop();
		// Clearing the session sends later back presses and media keys down the no-session paths.
		sipSession = null;
	}


	/**
	 * 蓝牙监听-按键-切换音频输出设备
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Media keys are handled only during a session; every key is still passed to the
		// superclass.
		if (sipSession == null) {
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE: {
			// On play or pause key down with headset status 1, an unanswered call is accepted and
			// audio moves to bluetooth SCO.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				final int headsetStatus = sipContext.getBluetoothManager().getHeadsetStatus();
				if (headsetStatus == 1) {
					if (sipSession.getEventType() != SipInviteEventTypes.CONNECTED) {
						sipSession.acceptCall();
					}
					sipContext.getBluetoothManager().setBluetoothSco(true);
				}
			}
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Combines members picked from contacts with numbers typed by hand into one list to
			// invite; either extra may be absent.
			case CODE_ADD_MEMBER: {
				ArrayList<SelectMember> members = data
						.getParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_SELECT_MEMBERS);
				ArrayList<String> tels = data
						.getStringArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_TELS);
				List<MeetingMember> meetingMembers = new ArrayList<>();
				if (members != null) {
					for (SelectMember member : members) {
						meetingMembers.add(new MeetingMember(member));
					}
				}
				if (tels != null) {
					for (String tel : tels) {
						meetingMembers.add(new MeetingMember(tel));
					}
				}
				addMembersToMeeting(meetingMembers);
				return;
			}
			// A finished whiteboard closes the meeting screen; cancelTimer runs first only when a
			// session is live.
			case CODE_WHITE_BOARD: {
				if (sipSession == null) {
					finish();
				} else {
					cancelTimer();
					finish();
				}
				return;
			}
			}
		}
		// Checked for any result code, because this branch runs only when the OK branches above
		// did not return.
		if (requestCode == FloatWindowAuthority.OVERLAY_PERMISSION_REQ_CODE) {
			// HAS_AUTHORITY_WITHOUT_OPEN counts as a failure; any other result opens the window
			// kind floatWindowType asks for.
			int res = FloatWindowAuthority.startupNormal(this, 0, false);
			if (res == FloatWindowAuthority.HAS_AUTHORITY_WITHOUT_OPEN) {
				Toast.makeText(this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "权限授予成功！", Toast.LENGTH_SHORT).show();
				if (floatWindowType == 0) {
					openFloatWindow(false, false);
				} else if (floatWindowType == 1) {
					// For type 1, full authority opens the window service, and any other
					// successful result falls back to the notification service.
					if (res == FloatWindowAuthority.HAS_AUTHORITY) {
						openFloatWindow(true, false);
					} else {
						openFloatWindow(true, true);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addMembersToMeeting(final List<MeetingMember> members) {
		// Runs on the UI thread because it changes the member list the fragment draws.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (MeetingMember member : members) {
					MeetingMember member1 = getMemberByTel(member.getTel());
					if (member1 != null) {
						// A number already present is skipped unless its member has left or its
						// call failed; in that case it is re-invited and the stored member takes
						// the new state.
						if (!member1.isLeave() && !member1.isCallstFail()) {
							continue;
						}
					}
					updateMember(member);
					meetingManager.addMeetingMember(member.getTel());
				}
			}
		});


	}

	@Override
	public void onBackPressed() {
		// The fragment may consume the back press itself, for example to close an inner view.
		if(fragment != null && fragment.onBackPressed()) return;
		// With a session, back takes the same confirmed path as the hang-up button; without one,
		// it ends the meeting at once and flags it for a late connect.
		if (sipSession != null) {
			onHangUpClick();
		} else {
			meetingHungup = true;
			hangUpMeeting();
			super.onBackPressed();
		}
	}

	// region 会议回调
	@Override
	public void handleJoin(List<String> tels) {
		List<MeetingMember> memberList = new ArrayList<>();
		for(String tel : tels){
			// The configured PSTN number never produces a join notice.
			if(tel.equals(pstnNum)){
				continue;
			}
			String nameIn = null;
			// An unknown number is added through joinMeeting but not placed in memberList, so
			// fragment.joinMeet only gets members that were already known.
			if (!mapContainsKey(tel)) {
				OrgMember orgMemberByTel = contactManager.getOrgMemberByTel(tel);
				joinMeeting(tel, orgMemberByTel);
				nameIn = orgMemberByTel != null ? orgMemberByTel.getMemName() : null;
			} else {
				MeetingMember member = getMemberByTel(tel);
				nameIn = member.getName();
				memberList.add(member);
			}
			StringBuilder sb = new StringBuilder();
			// With no name, the notice shows the last five digits; "1234567890" shows as "67890",
			// and shorter numbers appear whole.
			if (nameIn == null) {
				if (tel.length() > 5) {
					sb.append(tel.substring(tel.length() - 5));
				} else {
					sb.append(tel);
				}
			} else {
				sb.append(nameIn);
			}
			sb.append("加入会场");
			fragment.showNotify(sb.toString());
		}
		fragment.joinMeet(memberList);
		updateView();
	}

	@Override
	public void handleLeave(List<String> tels) {
		List<MeetingMember> memberList = new ArrayList<>();
		for (String tel : tels) {
			if (TextUtils.isEmpty(tel)) {
				continue;
			}
			MeetingMember meetingMember = getMemberByTel(tel);
			// A leaving member stays in the map and list with the Leave state, so it can be shown
			// or re-invited; handleMembers removes members instead.
			if (meetingMember != null) {
				memberList.add(meetingMember);
				meetingMember.setState(SipMeetingMessageState.Leave);
				StringBuilder sb;
				sb = new StringBuilder();
				// Dial-type members are named by the last five digits of their number, like
				// handleJoin's fallback, and others by their stored name.
				if (meetingMember.getMemberType() == SipMeetingMemberType.Dial) {
					if (tel.length() > 5) {
						sb.append(tel.substring(tel.length() - 5));
					} else {
						sb.append(tel);
					}
				} else {
					sb.append(meetingMember.getName());
				}
				sb.append("离开会场");
				fragment.showNotify(sb.toString());
				updateMember(meetingMember);
				//发消息到悬浮窗更新成员状态
				if(hasFloatWindow) {
					Intent intent = new Intent("action_member_update_state");
					intent.putExtra(WindowService.EXTRA_MUPDATE_STATE, meetingMember);
					sendBroadcast(intent);
				}
			}
		}
		fragment.leaveMeet(memberList);
		updateView();
	}

	@Override
	public void handleMembers(List<String> joinList, List<String> leftList, List<String> leaveList) {
		// Only a called participant rebuilds its roster from the full member report; the meeting
		// creator ignores these events.
		if(isCalled) {
			for (String tel : joinList) {
				Log.d(TAG, "MultiTest getHostTel==" + meetingManager.getHostTel());
				// The host's number yields a host member built from the contacts lookup, indexed
				// but kept out of list, and only when no host is known yet; an unknown contact
				// skips it.
				if (TextUtils.equals(meetingManager.getHostTel(), tel)) {
					//主持人
					if (host == null) {
						OrgMember orgMemberByTel = contactManager.getOrgMemberByAllTel(tel);
						if (orgMemberByTel == null) {
							SCLog.e(TAG, "orgMember==null continue return");
							continue;
						}
						MeetingMember meetingMember = new MeetingMember(orgMemberByTel);
						meetingMember.setTel(tel);
						meetingMember.setState(SipMeetingMessageState.MeetTalk);
						meetingMember.setHost(true);
						if (!mapContainsKey(meetingMember.getTel())) {
							putToMap(meetingMember.getTel(), meetingMember);
						}
						host = meetingMember;
					}
					continue;
				}
				// A number not yet known is added only if the contacts lookup finds it; it starts
				// in Leave if leftList names it, otherwise in MeetTalk.
				if (!mapContainsKey(tel)) {
					OrgMember orgMemberByAllTel = contactManager.getOrgMemberByAllTel(tel);
					if (orgMemberByAllTel != null) {
						MeetingMember meetingMember = new MeetingMember(orgMemberByAllTel);
						meetingMember.setTel(tel);
						if (leftList.contains(tel)) {
							meetingMember.setState(SipMeetingMessageState.Leave);
						} else {
							meetingMember.setState(SipMeetingMessageState.MeetTalk);
						}
						if (!mapContainsKey(meetingMember.getTel())) {
							putToMap(meetingMember.getTel(), meetingMember);
							list.add(meetingMember);
							addHistoryMember(meetingMember);
						}
					}
				}
			}
			// Any indexed number missing from joinList is treated as gone and appended to the
			// caller's leaveList.
			for (String key : telMap.keySet()) {
				if (!joinList.contains(key)) {
					//不在全部列表中，则表示已经离开
					leaveList.add(key);
				}
			}
			Log.e(TAG, "-------videomulti------leaveList=" + leaveList);
			if (leaveList.size() > 0) {
				//离开的成员不弹出通知
				for (String tel : leaveList) {
					if (TextUtils.isEmpty(tel)) {
						continue;
					}
					MeetingMember meetingMember = getMemberByTel(tel);
					// Members still ringing are kept; every other leaver is marked Leave, removed
					// from map and list without a notice, and reported to the float window.
					if(meetingMember != null && meetingMember.getState() != SipMeetingMessageState.CallstRing) {
						meetingMember.setState(SipMeetingMessageState.Leave);
						removeMember(meetingMember);
						//发消息到悬浮窗更新成员状态
						if(hasFloatWindow) {
							Intent intent = new Intent("action_member_update_state");
							intent.putExtra(WindowService.EXTRA_MUPDATE_STATE, meetingMember);
							sendBroadcast(intent);
						}
					}
				}
			}
			updateView();
		}
	}

	@Override
	public void handleSource(String tel) {
		MeetingMember meetingMember = getMemberByTel(tel);
		if (meetingMember != null) {
			// The previous main sender goes back to Speaking with its send-video flag cleared
			// before the new source is marked SENDVIDEO.
			if (mainSend != null) {
				mainSend.setState(SipMeetingMessageState.Speaking);
				mainSend.cancelSendVideo();
			}
			meetingMember.setState(SipMeetingMessageState.SENDVIDEO);
			mainSend = meetingMember;
		} else if (host != null && host.getTel().equals(tel)) {
			if (mainSend != null) {
				mainSend.setState(SipMeetingMessageState.Speaking);
				mainSend.cancelSendVideo();
			}
			host.setState(SipMeetingMessageState.SENDVIDEO);
			mainSend = host;
		}
		updateView();
	}

	@Override
	public void handleAllLocked(boolean allLocked) {
		updateView();
	}

	@Override
	public void handleAllAudience(boolean allAudience, List<String> tels) {
		updateView();
	}

	@Override
	public void handleLookVideo(String send, String look) {
		MeetingMember member = getMemberByTel(send);
		if (member != null) {
			// The sender's look-video flag is cleared; the viewer becomes SENDVIDEO if it is the
			// main sender, otherwise LOOKVIDEO.
			member.cancelLookVideo();
		}
		MeetingMember member2 = getMemberByTel(look);
		if (member2 != null) {
			if (member2 == mainSend) {
				member2.setState(SipMeetingMessageState.SENDVIDEO);
			} else {
				member2.setState(SipMeetingMessageState.LOOKVIDEO);
			}
		}
		updateView();
	}

	@Override
	public void handleMemberStateChange(String tel, boolean isVideo, Integer vollevel, SipMeetingMessageState state) {
		if (tel != null && !TextUtils.isEmpty(tel)) {
			MeetingMember meetingMember = getMemberByTel(tel);
			// A state report for an unknown number adds it first, so the setters below always have
			// a member.
			if (meetingMember == null){
				meetingMember = joinMeeting(tel, contactManager.getOrgMemberByTel(tel));
			}
			meetingMember.setVideo(isVideo);
			// A null volume level leaves the stored level as it was.
			if (vollevel != null) {
				meetingMember.setvLevel(vollevel);
			}
			meetingMember.setState(state);
			//发消息到悬浮窗更新成员状态
			if(hasFloatWindow) {
				Intent intent = new Intent("action_member_update_state");
				intent.putExtra(WindowService.EXTRA_MUPDATE_STATE, meetingMember);
				sendBroadcast(intent);
			}
		}
		// The view is refreshed even when the number was empty and nothing changed.
		updateView();
	}

	@Override
	public void handleConnected(SipSession session) {
		// buildMeeting runs even for a null session; it then stores null, starts no timer and
		// passes null to the fragment.
		buildMeeting(session);
		if (session != null) {
			// The proximity wake lock is taken only for voice meetings, which blanks the screen
			// near the ear; video meetings keep the screen on.
			if (wakeLock != null && ACTION_VOICE.equals(callAction)) {
				try {
					wakeLock.acquire();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Once connected, every listed member is invited, including those passed in the
			// launching intent.
			for (MeetingMember member : list) {
				meetingManager.addMeetingMember(member.getTel());
			}
		} else {
			ToastUtil.showToast(this, "会场建立失败");
		}
		// If the user quit while connecting, the fresh session is hung up at once.
		if(meetingHungup){
			hangUpMeeting();
		}
	}

	@Override
	public void handleTerminated() {
		SCLog.d(TAG, "handleTerminated");
		// The wake lock is released at once; hanging up and finishing are posted to the UI thread.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hangUpMeeting();
				finish();
			}
		});

	}

	@Override
	public void closeWebcam(String tel) {
		Log.d(TAG, "closeWebcam 333 tel=" + tel);
		if (fragment != null) {
			Log.d(TAG, "closeWebcam 444 tel=" + tel);
			fragment.closeWebcam(tel);
		}
	}

	// endregion

	private void buildMeeting(SipSession currentSession) {
		// Storing the session first makes the timer start and the fragment see the same session.
		sipSession = currentSession;
		Log.d(TAG, "SCEndPoint testsss 222 handleConnected");
		processInCall();
		if (fragment != null) {
			fragment.setSession(currentSession);
			Log.d(TAG, "SCEndPoint testsss 333 handleConnected");
			fragment.connected();
		}
		Log.d(TAG, "SCEndPoint testsss 444 handleConnected");
		if (host != null && fragment != null) {
			fragment.showNotify((host.getName() == null ? "" : host.getName()) + " 成功建立会场");
		}
	}

	private void processInCall() {
		if (sipSession != null) {
			sipContext.setMicrophoneMute(false);
			startTime = sipSession.getStartTime();
			try {
				// Ticks every 1000 ms with no delay. Scheduling an already scheduled task, or a
				// timer nulled by cancelTimer, throws; the catch only logs it, so a second build
				// never starts a second timer.
				mTimerInCall.schedule(callTimerTask, 0, 1000);
			} catch (Exception e) {
				SCLog.d(TAG, e.getMessage());
			}
		}
	}

	private void cancelTimer() {
		// Both references are nulled, so repeated calls do nothing; after this no timer can be
		// started again.
		if (callTimerTask != null) {
			callTimerTask.cancel();
			callTimerTask = null;
		}
		if (mTimerInCall != null) {
			mTimerInCall.cancel();
			mTimerInCall = null;
		}
	}

	public MeetingMember joinMeeting(String tel, OrgMember orgMember) {
		MeetingMember meetingMember = null;
		// A member is built from the contact when one exists, otherwise from the bare number, and
		// joins in MeetTalk. If the number is already indexed, updateMember only copies the state,
		// and the returned object is not the one stored.
		if (orgMember != null) {
			meetingMember = new MeetingMember(orgMember);
			meetingMember.setTel(tel);
			meetingMember.setState(SipMeetingMessageState.MeetTalk);
			updateMember(meetingMember);
		} else {
			meetingMember = new MeetingMember(tel);
			meetingMember.setState(SipMeetingMessageState.MeetTalk);
			updateMember(meetingMember);
		}
		return meetingMember;
	}

	private void callOther(MeetingMember member) {
		if (sipSession != null) {
			// For a failed call, the contact's mobile number is invited as an alternative; members
			// still ringing only get a wait message.
			if (member.getState().equals(SipMeetingMessageState.CallstFail)) {
				OrgMember orgMember = contactManager.getOrgMemberByTel(member.getTel());
				if (orgMember != null) {
					String anotherTel = orgMember.getMemMobile();
					if (anotherTel == null || TextUtils.isEmpty(anotherTel)) {
						ToastUtil.showToast(this, "该用户没有其他号码");
					} else {
						meetingManager.addMeetingMember(anotherTel);
					}
				}
			}
			if (member.getState().equals(SipMeetingMessageState.CallstRing)) {
				ToastUtil.showToast(this, "正在拨通中，请稍等...");
			}
		} else {
			ToastUtil.showToast(this, "会议异常");
		}

	}

	private void moveOut(final MeetingMember member) {
		if (sipSession != null) {
			// Only members that have already left can be moved out of the roster.
			if (member.isLeave()) {
				removeMember(member);
			}
		} else {
			ToastUtil.showToast(this, "会议异常");
		}
	}

	/**
	 * Every key passes through StringUtils.filterNumber, so a number is found however it was
	 * formatted when stored; the four helpers must stay consistent.
	 */
	private void putToMap(String tel, MeetingMember meetingMember) {
		telMap.put(StringUtils.filterNumber(tel), meetingMember);
	}

	private boolean mapContainsKey(String tel) {
		return telMap.containsKey(StringUtils.filterNumber(tel));
	}

	private MeetingMember removeByTel(String tel) {
		return telMap.remove(StringUtils.filterNumber(tel));
	}

	private MeetingMember getMemberByTel(String tel) {
		return telMap.get(StringUtils.filterNumber(tel));
	}

	public void addMember(MeetingMember meetingMember) {
		if (meetingMember == null) {
			return;
		}
		// A duplicate number is ignored unless the stored member is Dial type and the new one is
		// not; then the contact-based member replaces the dialed entry in both map and list.
		if (mapContainsKey(meetingMember.getTel())) {
			MeetingMember oldMember = getMemberByTel(meetingMember.getTel());
			if (oldMember.getMemberType() == SipMeetingMemberType.Dial
					&& meetingMember.getMemberType() != SipMeetingMemberType.Dial) {
				list.remove(oldMember);
			} else {
				return;
			}
		}
		putToMap(meetingMember.getTel(), meetingMember);
		list.add(meetingMember);
		addHistoryMember(meetingMember);
	}

	public void updateMember(MeetingMember newMember) {
		if (newMember == null) {
			return;
		}
		// For a known number only the state is copied onto the stored object, so references in
		// list and mainSend stay valid.
		if (mapContainsKey(newMember.getTel())) {
			MeetingMember oldMember = getMemberByTel(newMember.getTel());
			oldMember.setState(newMember.getState());
		} else {
			addMember(newMember);
		}
	}

	public void removeMember(MeetingMember meetingMember) {
		// Takes the stored instance from the map so list removal matches by identity, and tells
		// the float window which number left.
		if (mapContainsKey(meetingMember.getTel())) {
			MeetingMember oldMember = getMemberByTel(meetingMember.getTel());
			list.remove(oldMember);
			removeByTel(meetingMember.getTel());
			//发消息到悬浮窗通知成员离开
			if(hasFloatWindow) {
				Intent intent = new Intent("action_member_leave");
				intent.putExtra(WindowService.EXTRA_MEMBER_LEAVE, meetingMember.getTel());
				sendBroadcast(intent);
			}
		}
	}

	public void updateView() {
		// Pushes the current host, list and the meeting-wide audience, lock and follow flags;
		// every roster change ends here.
		if (fragment != null) {
			fragment.update(host, list, meetingManager.isAllAudience(), meetingManager.isAllLocked(),
					meetingManager.isAllFollow());
		}
	}

	/**
	 * 历史会议成员
	 * @param meetingMember
	 */
	private void addHistoryMember(MeetingMember meetingMember) {
		if (meetingMember == null) {
			return;
		}
		try {
			// A clone is stored so later state changes on the live member do not alter the
			// history; re-adding a number replaces its earlier snapshot.
			MeetingMember add = meetingMember.clone();
			if (!historyMemberMap.containsKey(meetingMember.getTel())) {
				historyMemberMap.put(add.getTel(), add);
			} else {
				historyMemberMap.remove(add.getTel());
				historyMemberMap.put(add.getTel(), add);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void initRxSubscribe() {
	}

}
