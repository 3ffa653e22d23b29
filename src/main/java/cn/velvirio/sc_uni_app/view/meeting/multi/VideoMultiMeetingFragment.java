/*
 * Runs a multi-party video meeting screen that shows members four to a page in a grid of tiles,
 * with a member list, a host-only control panel, mic, camera and speaker toggles, and a
 * single-tile full-screen view. update() receives the host and the other members, sorts them with
 * live video first, rebuilds the page dots and binds or releases each member on the current page
 * through VideoMultiResController. Page changes rebuild the current page's slice of members and
 * rebind the tiles. VideoMultiManager callbacks cover or uncover tiles on the UI thread, and
 * speaking events move a speaking marker between tiles. getLayoutResource must run before
 * initView, because initView reads the landscape flag it sets.
 */
package cn.velvirio.sc_uni_app.view.meeting.multi;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.IMeetingView;
import cn.velvirio.sc_uni_app.view.meeting.MeetingActionListener;
import cn.velvirio.sc_uni_app.view.meeting.MeetingActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberControlAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.MeetingControlPopupWindow;
import cn.velvirio.sc_uni_app.widget.MeetingVideoMutilScreen;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.SipSession;
import cn.jaldevel.sc_sip.VideoMultiManager;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import velvirio.cn.sc_base.log.SCLog;

/**
 * Description : 会议 UI
 */
public class VideoMultiMeetingFragment extends BaseFragment implements IMeetingView, View.OnClickListener, MeetingMemberControlAdapter.MemberControlListener, MeetingVideoMutilScreen.OnScreenClickListener, MeetingControlPopupWindow.MemberControlListener, VideoMultiManager.VideoStreamUpdateListener {

	private static final String TAG = "VideoMultiMeetingFragment";
	/**
	 * Starts true, which matches the landscape layout hiding both bars in initView. Only
	 * onClickScreen flips it, and only in landscape.
	 */
	private boolean titleBarHidden = true;
	protected RelativeLayout layoutTitleBar;
	protected LinearLayout tabWidget;

	/**
	 * Container and tile for the full-screen view; onClickVideoFull shows and hides the container.
	 */
	protected FrameLayout frameLayoutcl_1;
	protected MeetingVideoMutilScreen meetingVideoMutilScreen1_1;

	/**
	 * The four grid tiles. initView adds them to mutilScreenList in this order, which is the tile
	 * order used for paging and gap checks.
	 */
	protected MeetingVideoMutilScreen meetingVideoMutilScreen4_1;
	protected MeetingVideoMutilScreen meetingVideoMutilScreen4_2;
	protected MeetingVideoMutilScreen meetingVideoMutilScreen4_3;
	protected MeetingVideoMutilScreen meetingVideoMutilScreen4_4;
	protected LinearLayout llPagerDots;

	/**
	 * The host is held apart from allOtherMemList; getCurMemList puts it first on page 0, and
	 * getAliveNum adds one for that slot.
	 */
	private MeetingMember host;
	/**
	 * update replaces this with the caller's list, and sortMembList then reorders that same list
	 * in place, so the caller sees the new order.
	 */
	private List<MeetingMember> allOtherMemList = new ArrayList<>();

	/**
	 * Drives the control panel highlight and, through changeVolumeByState, forces the mic mute for
	 * every member when true.
	 */
	private boolean isAllAudience;
	private boolean isAllLocked;
	private boolean isAllFollow;
	protected View mtMultiCover;
	protected View mtMultiCoverControl;

	protected TextView tvMicAction; // 静音
	protected TextView tvCameraAction; // 摄像头
	protected TextView tvSpeakeronAction; // 听筒免提
	protected TextView tvContrAction; // 控制
	protected LinearLayout layoutControl; // 控制布局
	protected TextView tvMembsAction; // 成员
	protected LinearLayout layoutMembers; // 成员布局

// 控制里的成员
	protected LinearLayout allAudienceLayout;
	protected TextView allAudienceTextView;
	protected LinearLayout allLockedLayout;
	protected TextView allLockedTextView;
	protected LinearLayout allFollowLayout;
	protected TextView allFollowTextView;

	protected ListView listView;
	protected TextView countTextView;
	protected TextView addTextView;

	protected ImageButton minButton;
	protected ImageButton quitButton;
	protected TextView titleTextView;

	protected TextView timeTextView;
	protected TextView speakerIngName;
	protected TextView speakerIngNameLand;

	/**
	 * When null, the mic, speaker and remote camera actions do nothing, and isHost falls back to
	 * comparing the host's number.
	 */
	private SipSession sipSession;
	private MeetingControlPopupWindow popupWindow;
	private MeetingMemberControlAdapter listAdapter;
	private MeetingActionListener meetingActionListener;
	private MeetingManager meetingManager;

	/**
	 * getLayoutResource overwrites this from configuration, so a value from setLandscape lasts
	 * only until that method runs.
	 */
	private boolean landscape = false;
	private boolean initVideo = true;
	/**
	 * Only when true does update re-derive this device's mic mute from its own member entry.
	 */
	private boolean isCalled = false;

	/**
	 * Tiles per page. Page count is ceil(alive / 4); for example, 6 alive gives 2 pages.
	 */
	private static final int SPLITE_SCREEN_NUM = 4;
	private List<MeetingVideoMutilScreen> mutilScreenList = new ArrayList<>();
	List<TextureView> screens;

	/**
	 * Created in initView; the null checks in update and handlOpenOrCloseVideo cover calls that
	 * arrive before that.
	 */
	VideoMultiResController videoMultiResController;

	@Override
	protected int getLayoutResource() {
		// Reads a stored boolean that defaults to false, so portrait is used unless the setting
		// was saved as true.
		boolean fouceLandscape = sipContext.getConfigurationService().getBoolean("VIDEO_LANDSCAPE.CallSettingActivity", false);
		landscape = fouceLandscape;
		if (landscape) { // 横屏布局
			return R.layout.fragment_meeting_video_multi_h;
		} else { // 竖屏布局
			return R.layout.fragment_meeting_video_multi;
		}
	}

	@Override
	public void initView() {
		layoutTitleBar = rootView.findViewById(R.id.layout_title_bar);
		tabWidget = rootView.findViewById(R.id.tabWidget);

		frameLayoutcl_1 = rootView.findViewById(R.id.cl_1);
		meetingVideoMutilScreen1_1 = rootView.findViewById(R.id.mvms1_1);

		meetingVideoMutilScreen4_1 = rootView.findViewById(R.id.mvms4_1);
		meetingVideoMutilScreen4_2 = rootView.findViewById(R.id.mvms4_2);
		meetingVideoMutilScreen4_3 = rootView.findViewById(R.id.mvms4_3);
		meetingVideoMutilScreen4_4 = rootView.findViewById(R.id.mvms4_4);
		llPagerDots = rootView.findViewById(R.id.ll_pager_dots);

		tvMicAction = rootView.findViewById(R.id.tv_mic_action);
		tvCameraAction = rootView.findViewById(R.id.tv_camera_action);
		tvSpeakeronAction = rootView.findViewById(R.id.tv_speakeron_action);
		tvContrAction = rootView.findViewById(R.id.tv_contr_action);
		layoutControl = rootView.findViewById(R.id.ll_control);
		tvMembsAction = rootView.findViewById(R.id.tv_membs_action);
		layoutMembers = rootView.findViewById(R.id.ll_members);

		mtMultiCover = rootView.findViewById(R.id.mt_multi_cover);
		mtMultiCoverControl = rootView.findViewById(R.id.mt_multi_cover_control);

		countTextView = rootView.findViewById(R.id.tv_count);
		addTextView = rootView.findViewById(R.id.tv_add);
		listView = rootView.findViewById(R.id.listView);

		minButton = rootView.findViewById(R.id.btn_min);
		quitButton = rootView.findViewById(R.id.btn_quit);
		titleTextView = rootView.findViewById(R.id.tv_title);

		timeTextView = rootView.findViewById(R.id.tv_time);
		speakerIngName = rootView.findViewById(R.id.tv_speaker_ing);
		speakerIngNameLand = rootView.findViewById(R.id.tv_speaker_ing_land);

		allAudienceLayout = rootView.findViewById(R.id.ll_all_audience);
		allAudienceTextView = rootView.findViewById(R.id.tv_all_audience);
		allLockedLayout = rootView.findViewById(R.id.ll_all_locked);
		allLockedTextView = rootView.findViewById(R.id.tv_all_locked);
		allFollowLayout = rootView.findViewById(R.id.ll_all_follow);
		allFollowTextView = rootView.findViewById(R.id.tv_all_follow);

		// Landscape starts with the title bar and tabs hidden, in step with titleBarHidden, so the
		// first screen tap shows them.
		if (landscape) {
			tabWidget.setVisibility(View.GONE);
			layoutTitleBar.setVisibility(View.GONE);
			titleBarHidden = true;
			mtMultiCover.setVisibility(View.GONE);
		}


		// The manager is initialised and this fragment becomes its stream listener, which is where
		// onStreamStop and onStreamUpdate come from.
		videoMultiManager = sipContext.getVideoMultiManager();
		videoMultiManager.initMulti();
		videoMultiManager.setVideoStreamUpdateListener(this);


		videoMultiResController = new VideoMultiResController(sipContext);

		// With the constant set to 4 this branch always runs and fills the list in grid order.
		if (SPLITE_SCREEN_NUM == 4) {
			mutilScreenList.add(meetingVideoMutilScreen4_1);
			mutilScreenList.add(meetingVideoMutilScreen4_2);
			mutilScreenList.add(meetingVideoMutilScreen4_3);
			mutilScreenList.add(meetingVideoMutilScreen4_4);
		}


		for (MeetingVideoMutilScreen meetingVideoMutilScreen : mutilScreenList) {
			meetingVideoMutilScreen.setOnScreenClickListener(this);
		}
		// The full-screen tile also reports to this fragment, so its menu and tap actions reach
		// the same handlers as the grid tiles.
		meetingVideoMutilScreen1_1.setOnScreenClickListener(this);


		videoMultiResController.setShowScreens(mutilScreenList);

		mtMultiCover.setOnClickListener(this);
		mtMultiCoverControl.setOnClickListener(this);
		tvMicAction.setOnClickListener(this);
		tvCameraAction.setOnClickListener(this);
		tvSpeakeronAction.setOnClickListener(this);
		tvContrAction.setOnClickListener(this);
		tvMembsAction.setOnClickListener(this);
		addTextView.setOnClickListener(this);
		allAudienceLayout.setOnClickListener(this);
		allLockedLayout.setOnClickListener(this);
		allFollowLayout.setOnClickListener(this);
		minButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);

		// The highlights come from fields that update may already have set, because update can run
		// before initView.
		allAudienceLayout.setSelected(isAllAudience);
		allAudienceTextView.setTextColor(getResources().getColor(isAllAudience ? R.color.button_blue : R.color.field_white_text));
		allLockedLayout.setSelected(isAllLocked);
		allLockedTextView.setTextColor(getResources().getColor(isAllLocked ? R.color.button_blue : R.color.field_white_text));

		// The adapter gets the same list object that update later sorts in place.
		listAdapter = new MeetingMemberControlAdapter(mContext, host);
		listAdapter.setMemberControlListener(this);
		listAdapter.setItems(allOtherMemList);
		listAdapter.setAllAudience(isAllAudience);
		listView.setAdapter(listAdapter);

		initPageDots();
		updateTitle();

	}


	private void initPageDots() {

		// getAliveNum includes one for the host slot. For example, 4 live others give 5, so ceil(5
		// / 4.0) = 2 pages.
		int tempPageCount = (int) Math.ceil((getAliveNum()) / (double) SPLITE_SCREEN_NUM);

		//改变没有就退出
		if (tempPageCount == pageCount) {
			SCLog.e(TAG, "return MultiTest tempPageCount==pageCount=" + tempPageCount);
			return;
		}

		pageCount = tempPageCount;

		// With zero or one page there are no dots, and the page index resets to 0. The tiles are
		// not refreshed here.
		if (pageCount <= 1) {
			llPagerDots.removeAllViews();
			selectedPage = 0;
			return;
		}

		llPagerDots.removeAllViews();
		for (int i = 0; i < pageCount; i++) {

			ImageView imageView = new ImageView(llPagerDots.getContext());
			int padding_hor = llPagerDots.getContext().getResources().getDimensionPixelOffset(R.dimen.meeting_member_dots_padding_hor);
			int padding_ver = llPagerDots.getContext().getResources().getDimensionPixelOffset(R.dimen.meeting_member_dots_padding_ver);
			imageView.setPadding(padding_hor, padding_ver, padding_hor, padding_ver);
			// The tag stores the page index that the click handler reads back.
			imageView.setTag(i);
			imageView.setImageResource(R.drawable.icon_pager_dot);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newSelected = (int) v.getTag();
					// Tapping the dot that is already selected does nothing.
					if (newSelected != selectedPage) {
						View children = llPagerDots.getChildAt(selectedPage);
						if (children != null) children.setSelected(false);
						v.setSelected(true);
						showPageByIndex(newSelected);
					}
				}
			});
			llPagerDots.addView(imageView);
		}

		// Each rebuild selects the first dot and sets selectedPage to 0. The tiles are refreshed
		// only by a later update or page change.
		updatePageDots(0);

	}

	private void updatePageDots(int newPageSelected) {
		// getChildAt returns null for an index with no dot, so an out-of-range page still gets
		// stored in selectedPage but no dot is marked.
		View oldSelected = llPagerDots.getChildAt(selectedPage);
		if (oldSelected != null) oldSelected.setSelected(false);
		View newSelected = llPagerDots.getChildAt(newPageSelected);
		if (newSelected != null) newSelected.setSelected(true);
		selectedPage = newPageSelected;
	}


	private void startMySelfVideo() {

		// Returns quietly when the SIP number is empty or when no member, host included, has that
		// number.
		String myTel = DataModel.getSipTel();
		if (TextUtils.isEmpty(myTel)) {
			SCLog.e(TAG, "myTel isEmpty return ");
			return;
		}

		MeetingMember mySelfMember = getMembyTel(myTel);
		if (mySelfMember == null) {
			SCLog.e(TAG, "myTel mySelfMember==null return ");
			return;
		}


		videoMultiResController.bindMySelfVideo(mySelfMember);

	}


	/**
	 * Searches the other members before the host and returns the first member whose number
	 * matches, or null.
	 */
	private MeetingMember getMembyTel(String myTel) {
		for (MeetingMember meetingMember : allOtherMemList) {
			if (meetingMember.getTel().equals(myTel)) {
				return meetingMember;
			}
		}
		if (host != null && host.getTel().equals(myTel)) {
			return host;
		}
		return null;
	}

	/**
	 * Counts the other members whose multi-video is not flagged abnormal, then adds one without
	 * checking the host's flag. For example, 3 others with 1 abnormal gives 2 + 1 = 3.
	 */
	private int getAliveNum() {
		int aliveNum = 0;
		for (MeetingMember meetingMember : allOtherMemList) {
			if (!meetingMember.isMultiVideoAbnormal()) {
				aliveNum++;
			}
		}

		return aliveNum + 1;
	}


	private void updateTitle() {

		int aliveNum = getAliveNum();
		// The title gets the host's name (empty when there is no host), the alive count and the
		// total count including the host. The count label shows only the total.
		titleTextView.setText(getString(R.string.meeting_control_title_multi, host != null ? host.getName() : "", aliveNum, allOtherMemList.size() + 1));
		countTextView.setText(getString(R.string.meeting_choose_member, allOtherMemList.size() + 1));
	}

	@Override
	public boolean onBackPressed() {
		// Each back press closes one panel, the member list first, and consumes the press; with no
		// panel open the press is passed on.
		if (tvMembsAction.isSelected()) {// 成员列表打开关闭
			hideMembersView();
			return true;
		}
		if (tvContrAction.isSelected()) {// 控制列表打开关闭
			hideContrView();
			return true;
		}
		return false;
	}

	private void hideMembersView() {
		tvMembsAction.setSelected(false);
		layoutMembers.setVisibility(View.INVISIBLE);
	}

	private void hideContrView() {
		tvContrAction.setSelected(false);
		layoutControl.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The id checks are separate ifs, but because the ids differ only one branch runs. Opening
		// either panel closes the other.
		if (v.getId() == R.id.tv_contr_action) {// 控制
			// Non-hosts get a toast, and the control panel never opens for them.
			if (!isHost()) {
				ToastUtil.showToast(mContext, "非主持人无该功能");
				return;
			}
			if (!tvContrAction.isSelected()) {
				tvContrAction.setSelected(true);
				layoutControl.setVisibility(View.VISIBLE);
				hideMembersView();
			} else {
				hideContrView();
			}
		}
		if (v.getId() == R.id.tv_membs_action) {// 成员列表打开关闭
			if (!tvMembsAction.isSelected()) {
				tvMembsAction.setSelected(true);
				layoutMembers.setVisibility(View.VISIBLE);
				hideContrView();
			} else {
				hideMembersView();
			}
		}
		if (v.getId() == R.id.tv_mic_action) {// 静音
			changeVolumeSilent();
		}
		if (v.getId() == R.id.tv_camera_action) {// 摄像头
			// The selection is flipped first, so the new state is passed on; selected means the
			// camera is off.
			tvCameraAction.setSelected(!tvCameraAction.isSelected());
			closeCameraAction(tvCameraAction.isSelected());
		}
		if (v.getId() == R.id.tv_speakeron_action) {// 免提听筒
			changeSpeakerphoneOn();
		}
		if (v.getId() == R.id.tv_add) {// 添加成员
			onClickAddMember();
		}
		if (v.getId() == R.id.ll_all_audience) {// 全员观众
			onClickAllAudience();
		}
		if (v.getId() == R.id.ll_all_locked) {// 会议锁定
			onClickAllLocked();
		}
		if (v.getId() == R.id.ll_all_follow) {// 全员跟随
			onClickAllFollow();
		}
		if (v.getId() == R.id.btn_min) {// 小屏
			onClickMin();
		}
		if (v.getId() == R.id.btn_quit) {// 挂断
			onStopMeetingClick();
		}
		if (v.getId() == R.id.mt_multi_cover) {// 成员列表空白处点击
			hideMembersView();
		}
		if (v.getId() == R.id.mt_multi_cover_control) {// 控制列表空白处点击
			hideContrView();
		}
	}


	private void changeStopSendVideo() {
	}


	/**
	 * true closes the camera. The remote side is told only when a session exists. Locally, the
	 * self tile is covered, preview sending stops or resumes as the opposite of the flag, and the
	 * manager is told for the logged-in user.
	 */
	private void closeCameraAction(boolean isCameraAction) {
		if (sipSession != null) {
			// 远端视频
			meetingManager.closeWebcam(isCameraAction);
		}
		if (sipContext != null) {
			// 本地视频
			// 本地预览
			closeLocalScreen(isCameraAction);
			VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
			videoMultiManager.sendPreview(!isCameraAction);
			videoMultiManager.closeWebcam(sipContext.getLoginUser());
		}
	}


	@Override
	public void closeWebcam(String tel) {
		// 关闭或者开启本地视频
		Log.e(TAG, "closeWebcam 555 tel=" + tel);
		if (sipContext != null) {
			Log.e(TAG, "closeWebcam 666 tel=" + tel);

			VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
			videoMultiManager.closeWebcam(tel);
		}
	}


	// API

	public void setMeetingManager(MeetingManager meetingManager) {
		// Must be set before any member or control action, because those handlers call
		// meetingManager without a null check.
		this.meetingManager = meetingManager;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setMeetingActionListener(MeetingActionListener meetingActionListener) {
		this.meetingActionListener = meetingActionListener;
	}


	public void setCalled(boolean called) {
		isCalled = called;
	}

	@Override
	public void joinMeet(List<MeetingMember> memberList) {
		for (int i = 0; i < memberList.size(); i++) {
			MeetingMember meetingMember = memberList.get(i);
			Log.i(TAG, meetingMember.isMultiVideoAbnormal() + " ,join  MeetingMember ==>" + meetingMember);

			videoMultiResController.bindAndOpenVideo(meetingMember);

		}
	}


	@Override
	public void leaveMeet(List<MeetingMember> memberList) {
		for (int i = 0; i < memberList.size(); i++) {
			MeetingMember meetingMember = memberList.get(i);
			Log.i(TAG, "leave  MeetingMember ==>" + meetingMember);
			videoMultiResController.releaseBindAction(meetingMember);
		}
		//稍后检查是否会到下页的情况
		sipContext.getVideoMultiManager().handleRun(new Runnable() {
			@Override
			public void run() {
				//检查是否会到下页的情况
				checkAfterChange();
			}
		}, 150);
	}


	/**
	 * Scans the tiles in order. An empty tile followed by a filled one means a gap in the middle,
	 * so the current page is redrawn to close it up. For example, [A, empty, C, D] redraws, while
	 * [A, B, empty, empty] is left alone.
	 */
	private void checkAfterChange() {

		boolean tempHasEmpty = false;
		boolean nextHasVideo = false;
		int emptyNum = 0;
		for (int k = 0; k < mutilScreenList.size(); k++) {
			MeetingVideoMutilScreen meetingVideoMutilScreen = mutilScreenList.get(k);
			MeetingMember meetingMember = meetingVideoMutilScreen.getMeetingMember();
			if (meetingMember == null) {
				tempHasEmpty = true;
				emptyNum++;

				Log.i(TAG, "showPageByIndex 111 k=" + k);
			} else {

				Log.i(TAG, "showPageByIndex 222 k=" + k);

				if (tempHasEmpty) {
					nextHasVideo = true;
					break;
				}
			}
		}

		Log.i(TAG, "showPageByIndex tempHasEmpty=" + tempHasEmpty + ",nextHasVideo=" + nextHasVideo + ",emptyNum=" + emptyNum);

		if (tempHasEmpty && nextHasVideo) {  //说明中间有空位，但是后面还有数据，那么就要清密再填充数据，后面有空位时刷新一下不用管，也就是不要在没空位的中间页修改空位数据了
			showPageByIndex(selectedPage);
		} else if (emptyNum == SPLITE_SCREEN_NUM && selectedPage != 0) {

			Log.i(TAG, "showPageByIndex 刷新到第一页 tempHasEmpty=" + tempHasEmpty + ",nextHasVideo=" + nextHasVideo);
			//显示到第一页
			showPageByIndex(0);
		}
	}


	private boolean isHost() {
		// The session's answer wins. Without a session, the host's number is compared with the
		// login user, and with neither the result is false.
		if (sipSession != null) {
			return sipSession.isHost();
		} else if (host != null) {
			return host.getTel().equals(sipContext.getLoginUser());
		} else {
			return false;
		}
	}

	@Override
	public void update(MeetingMember host, List<MeetingMember> allOtherMemList, boolean isAllAudience, boolean
			isAllLocked, boolean isAllFollow) {
		Log.e(TAG, "update MeetingMember host=" + host + " , isAllAudience=" + isAllAudience + ", " +
				"isAllLocked=" + isAllLocked + ", isAllFollow=" + isAllFollow);

		this.host = host;
		this.allOtherMemList = allOtherMemList;
		this.isAllAudience = isAllAudience;
		this.isAllLocked = isAllLocked;
		this.isAllFollow = isAllFollow;


		// A null member list becomes empty, so the loops and size calls below always have a list.
		if (this.allOtherMemList == null) {
			this.allOtherMemList = new ArrayList<>(0);
		}
		if (listAdapter != null) {
			this.listAdapter.setHost(this.host);
			this.listAdapter.setAllAudience(this.isAllAudience);
			// Sorting before setItems makes the list show live-video members first.
			sortMembList(this.allOtherMemList);
			this.listAdapter.setItems(this.allOtherMemList);

			Log.d(TAG, ", this.ishost==" + this.isHost());
			this.listAdapter.setIsHost(this.isHost());

			// This may reset selectedPage to 0, so the page slice taken below uses the new value.
			initPageDots();
		}
		if (titleTextView != null) {
			updateTitle();
			this.allAudienceLayout.setSelected(this.isAllAudience);
			this.allAudienceTextView.setTextColor(getResources().getColor(this.isAllAudience ?
					R.color.button_blue : R.color.field_white_text));
			this.allLockedLayout.setSelected(this.isAllLocked);
			this.allLockedTextView.setTextColor(getResources().getColor(this.isAllLocked ?
					R.color.button_blue : R.color.field_white_text));


			// Only this device's entry among the other members is matched, so a called participant
			// who is the host is not changed here.
			if (isCalled) {   //被叫的才需要上来判断是否需要静音
				for (MeetingMember member : this.allOtherMemList) {
					if (sipContext.getLoginUser().equals(member.getTel())) {
						changeVolumeByState(member);
					}
				}
			}


		}


		// Fills curMemList for selectedPage; this runs even before initView, since it touches no
		// views.
		getCurMemList();
		Log.i(TAG, "showPageByIndex curMemList.size()=" + curMemList.size());
		if (curMemList.size() > 0) {

			for (int i = 0; i < curMemList.size(); i++) {
				MeetingMember meetingMember = curMemList.get(i);
				Log.i(TAG, meetingMember.isMultiVideoAbnormal() + ",update MeetingMember ==>" + meetingMember);
				handlOpenOrCloseVideo(meetingMember);


			}
		} else if (llPagerDots != null) {
			Log.i(TAG, "showPageByIndex ");
			showPageByIndex(0);
		}


		// Skipped when there is no host, so a host-less update leaves the controller's tiles as
		// they were.
		if (videoMultiResController != null && host != null) {
			videoMultiResController.refreshMultiSceenViews(host, allOtherMemList);
		}

	}

	/**
	 * Zero-based index of the shown page; pageCount comes from initPageDots.
	 */
	private int selectedPage = 0;
	private int pageCount = 0;

	/**
	 * Scratch lists rebuilt on each call: the current page's members, the host plus sorted others,
	 * and the two groups used by sortMembList.
	 */
	private List<MeetingMember> curMemList = new ArrayList<>();
	private LinkedList<MeetingMember> allMemList = new LinkedList<>();
	private List<MeetingMember> aliveMemList = new ArrayList<>();
	private List<MeetingMember> outMemList = new ArrayList<>();
	/**
	 * Non-null while a member is shown full screen; it decides the popup's full-screen flag and
	 * which cover updates reach the full-screen tile.
	 */
	private MeetingMember meetingMemberFull;



	private void handlOpenOrCloseVideo(MeetingMember meetingMember) {
		if (meetingMember == null) {
			return;
		}

		if (videoMultiResController == null) {
			return;
		}

		// The host branch only logs; the host goes through the same paths as everyone else below.
		if (meetingMember.isHost()) {
			Log.i(TAG, "MeetingMember isHost 111");
		}


		// This device's own video uses the self bind and release calls, and everyone else is
		// opened or released. The abnormal flag picks between binding and releasing.
		if (meetingMember.getTel().equals(sipContext.getLoginUser())) {
			if (!meetingMember.isMultiVideoAbnormal()) {
				videoMultiResController.bindMySelfVideo(meetingMember);
			} else {
				videoMultiResController.releaseMySelfVideo(meetingMember);
			}

		} else {
			if (!meetingMember.isMultiVideoAbnormal()) {
				videoMultiResController.bindAndOpenVideo(meetingMember);
			} else {
				videoMultiResController.releaseBindAction(meetingMember);
			}
		}
	}


	@Override
	public void setSession(SipSession session) {
		this.sipSession = session;
	}

	@Override
	public void setSipContect(SipContext sipContext) {
		this.sipContext = sipContext;
	}

	@Override
	public void updateTimeView(final long time) {
		// time is a start timestamp in milliseconds. A nonzero value becomes elapsed time, for
		// example started 65000 ms ago gives 65000, while 0 is shown as 0.
		try {
			long tempTime = time;
			if (tempTime != 0) {
				tempTime = (System.currentTimeMillis() - time);
			}
			// Returning here also skips the frame-time check below, so it runs only while attached
			// and with a session.
			if (getActivity() == null) {
				return;
			}
			final long timeShow = tempTime;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (timeTextView != null) {
							timeTextView.setText(DateUtils.reckonByTime(timeShow));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (sipSession != null && sipContext != null && sipContext.getVideoMultiManager() != null) {
			sipContext.getVideoMultiManager().checkLastFrameTime();
		}

	}


	@Override
	public void connected() {
		// titleTextView serves as the sign that initView has run. Otherwise the socket start is
		// retried once after 300 ms on the main thread, with no further check.
		if (titleTextView != null) {
			sipContext.getVideoMultiManager().startSocket();

		} else {
			Log.e(TAG, "页面还没有初始化好!! " + Log.getStackTraceString(new Throwable("SCEndPoint testsss 777 " +
					"handleConnected")));

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					sipContext.getVideoMultiManager().startSocket();
				}
			}, 300);
		}

	}

	@Override
	public void showNotify(final String text) {
		Log.i(TAG, "showNotify==>" + text);

		// Toasts are dropped when the fragment is not attached to an activity.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ToastUtil.showToast(mContext, text);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Later member or control actions that reach meetingManager would find it null after this.
		meetingManager = null;
		meetingActionListener = null;
		if (popupWindow != null) {
			popupWindow.deleteView();
			popupWindow = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClickAudience(MeetingMember member) {
		// Sends the member's number with the audience flag as currently held on that member.
		meetingManager.sendAudience(member.getTel(), member.isAudience());
	}

	@Override
	public void onClickLeave(MeetingMember member) {

		if (meetingActionListener != null) {
			meetingActionListener.onClickLeave(member);
		}

		videoMultiResController.releaseBindAction(member);
		meetingManager.hangup(member.getState(), member.getTel());
	}

	@Override
	public void onClickMore(View v, MeetingMember member) {
		// One popup is created lazily and reused. Its full-screen, host and multi-video flags are
		// set again before every show.
		if (popupWindow == null) {
			popupWindow = new MeetingControlPopupWindow(mContext);
			popupWindow.setMemberControlListener(this);
		}
		if (meetingMemberFull != null) {
			popupWindow.setFullScreen(true);
		} else {
			popupWindow.setFullScreen(false);
		}

		popupWindow.setHost(isHost());
		popupWindow.setMultiVideo(true);
		popupWindow.show(v, member);
	}


	/**
	 * Set in initView; closeCameraAction and closeWebcam fetch the manager from sipContext again
	 * instead.
	 */
	VideoMultiManager videoMultiManager;

	@Override
	public void onClickLookVideo(MeetingMember member) {
		meetingManager.sendLookVideo(member.getTel(), member.isLookVideo());
	}

	@Override
	public void onClickFollow(MeetingMember member) {
		meetingManager.sendFollow(member.getTel(), member.isFollow());
	}

	@Override
	public void onClickAlong(MeetingMember member) {
		meetingManager.alongCall(member.getTel(), member.isAlong());
	}

	@Override
	public void onClickRecall(MeetingMember member) {
		meetingManager.reCall(member.getState(), member.getTel());
	}


	@Override
	public void onClickVideoFull(MeetingMember member) {

		// Toggles the view. Entering shows the given member in the single tile with its return
		// control. Leaving hands the member passed in back to the grid.
		if (meetingMemberFull == null) {
			this.meetingMemberFull = member;

			frameLayoutcl_1.setVisibility(View.VISIBLE);
			meetingVideoMutilScreen1_1.setTvReturnVisible(true);
			videoMultiResController.showFullScreen(member, meetingVideoMutilScreen1_1);
		} else {
			this.meetingMemberFull = null;
			frameLayoutcl_1.setVisibility(View.GONE);
			videoMultiResController.showSmallScreen(member, meetingVideoMutilScreen1_1);
		}

		// Re-sends the current camera state so the covers on the self tile and the full-screen
		// tile match it after the switch.
		closeCameraAction(tvCameraAction.isSelected());

	}


	protected void onClickAddMember() {
		Intent intent = new Intent(getActivity(), SelectMeetMemberActivity.class);
		// The result goes to the activity under CODE_ADD_MEMBER, not to this fragment.
		getActivity().startActivityForResult(intent, MeetingActivity.CODE_ADD_MEMBER);
	}

	/**
	 * The three all-member toggles only send requests; their highlights change when the next
	 * update arrives.
	 */
	protected void onClickAllAudience() {
		meetingManager.sendAllAudience();
	}

	protected void onClickAllLocked() {
		meetingManager.sendAllLock();
	}

	protected void onClickAllFollow() {
		meetingManager.sendAllFollow();
	}

	private void changeVolumeByState(MeetingMember member) {
		// Mutes when the member is an audience member or the whole meeting is audience-only. The
		// button then shows the mute state read back from the context.
		if (member.isAudience() || isAllAudience) {
			sipContext.setMicrophoneMute(true);
		} else {
			sipContext.setMicrophoneMute(false);
		}
		tvMicAction.setSelected(sipContext.isMicrophoneMute());
	}


	private void changeVolumeSilent() {

		SCLog.i(TAG, "changeSilentState 111");
		// Selected means muted, so the new mute value is the opposite of it. The audience report
		// sends true when the mic ends up unmuted. Without a session nothing changes.
		boolean isSelected = tvMicAction.isSelected();
		if (sipSession != null) {
			sipContext.setMicrophoneMute(!isSelected);
			tvMicAction.setSelected(sipContext.isMicrophoneMute());

			meetingManager.sendAudience(sipContext.getLoginUser(), !sipContext.isMicrophoneMute());
			SCLog.i(TAG, "changeSilentState 222");
		}
	}


	private void changeSpeakerphoneOn() {
		SCLog.i(TAG, "changeSpeakerphoneOn");
		// Selected means speakerphone off. Each tap switches the route and sets the label to the
		// mode now in use.
		boolean isSelected = tvSpeakeronAction.isSelected();
		if (sipSession != null) {
			if (isSelected) {
				sipContext.setSpeakerphoneOn(true);
				tvSpeakeronAction.setSelected(false);
				tvSpeakeronAction.setText("免提");
			} else {
				sipContext.setSpeakerphoneOn(false);
				tvSpeakeronAction.setSelected(true);
				tvSpeakeronAction.setText("听筒");
			}

		}
	}

	/**
	 * Hang-up and minimise are left to the listener and do nothing when none is set.
	 */
	private void onStopMeetingClick() {
		SCLog.i(TAG, "onStopMeetingClick");
		if (meetingActionListener != null) {
			meetingActionListener.onHangUpClick();
		}
	}

	private void onClickMin() {
		SCLog.i(TAG, "onClickMin");
		if (meetingActionListener != null) {
			meetingActionListener.onClickMin();
		}
	}

	@Override
	public void onClickScreemMore(View v, MeetingMember member) {
		if (popupWindow == null) {
			popupWindow = new MeetingControlPopupWindow(mContext);
			popupWindow.setMemberControlListener(this);
		}
		if (meetingMemberFull != null) {
			popupWindow.setFullScreen(true);
		} else {
			popupWindow.setFullScreen(false);
		}

		popupWindow.setHost(isHost());
		popupWindow.setMultiVideo(true);
		popupWindow.show(v, member);
	}

	@Override
	public void onClickScreen() {
		Log.d(TAG, "MultiTest onClickScreen 111");
		if (landscape) {
			if (titleBarHidden) {
				tabWidget.setVisibility(View.VISIBLE);
				layoutTitleBar.setVisibility(View.VISIBLE);
			} else {
				tabWidget.setVisibility(View.GONE);
				layoutTitleBar.setVisibility(View.GONE);
			}

			titleBarHidden = !titleBarHidden;
		}

		hideContrView();
		hideMembersView();
	}


	/**
	 * No bounds check is made. The tiles are rebuilt even when the index equals the current page,
	 * which checkAfterChange uses to close gaps.
	 */
	public void showPageByIndex(int pageIndex) {
		Log.d(TAG, "showPageByIndex pageIndex=" + pageIndex + ", 111 selectedPage=" + selectedPage);

		updatePageDots(pageIndex);

		Log.d(TAG, "showPageByIndex pageIndex=" + pageIndex + ", 222 selectedPage=" + selectedPage);

		refreshScreenAfterPageChange();
	}

	@Override
	public void onChangePages(boolean next) {

		Log.d(TAG, "MultiTest next=" + next + ",selectedPage=" + selectedPage);
		if (next) {
			if (selectedPage == pageCount - 1) {
				showNotify("已经是最后一页");
				return;
			} else {
				updatePageDots(selectedPage + 1);
			}

		} else {
			if (selectedPage == 0) {
				showNotify("已经是第一页");
				return;
			} else {
				updatePageDots(selectedPage - 1);
			}
		}

		Log.d(TAG, "MultiTest next=" + next + ", 222 selectedPage=" + selectedPage);


		refreshScreenAfterPageChange();

	}

	private void getCurMemList() {
		curMemList.clear();
		allMemList.clear();
		// The sort puts live members first. Adding the host afterwards keeps it at index 0 on page
		// 0.
		allMemList.addAll(allOtherMemList);
		sortMembList(allMemList);
		allMemList.addFirst(host);
		// Takes up to four non-null members starting at page × 4. For example, host plus 6 others
		// on page 1 starts at index 4 and takes 3 members. A null host still uses index 0 but is
		// skipped.
		int start = selectedPage * SPLITE_SCREEN_NUM;
		int amount = 0;
		for (int i = start; i < allMemList.size(); i++) {
			MeetingMember meetingMember = allMemList.get(i);
			if (meetingMember != null) {
				Log.d(TAG, "MultiTest , 222 name=" + meetingMember.getName() + ",state="
						+ meetingMember.getState() + " ,alive=" + !meetingMember.isMultiVideoAbnormal());
				curMemList.add(meetingMember);
				amount++;
				if (amount == SPLITE_SCREEN_NUM) {
					break;
				}

			}
		}
	}


	public void refreshScreenAfterPageChange() {
		Log.i(TAG, Log.getStackTraceString(new Throwable("showPageByIndex 888")));

		// Clears every bound tile and then binds the new page; all releases happen before any
		// bind.
		getCurMemList();

		//解绑并释放所有显示窗口的数据，准备装下一个对象,特殊处理自己摄像头
		for (MeetingVideoMutilScreen showScreen : mutilScreenList) {
			MeetingMember meetingMember = showScreen.getMeetingMember();
			if (meetingMember != null) {
				//特殊处理自己
				if (meetingMember.getTel().equals(sipContext.getLoginUser())) {
					videoMultiResController.releaseMySelfVideo(meetingMember);
				} else {
					videoMultiResController.releaseBindAction(meetingMember);
				}
			}
		}

		for (int i = 0; i < curMemList.size(); i++) {
			MeetingMember meetingMember = curMemList.get(i);
			// Abnormal members are not bound, so they take no tile on the page.
			if (meetingMember.isMultiVideoAbnormal()) {
				continue;
			}
			if (meetingMember.getTel().equals(sipContext.getLoginUser())) {
				videoMultiResController.bindMySelfVideo(meetingMember);
			} else {
				videoMultiResController.bindAndOpenVideo(meetingMember);
			}
		}
	}

	private void sortMembList(List<MeetingMember> allOtherMemList) {
		if (allOtherMemList == null) {
			return;
		}
		// Uses MeetingMember's natural order, then moves live members ahead of abnormal ones,
		// keeping sorted order within each group. For example, sorted [A, B(abnormal), C] becomes
		// [A, C, B]. The list passed in is changed in place.
		Collections.sort(allOtherMemList);

		aliveMemList.clear();
		outMemList.clear();
		for (MeetingMember meetingMember : allOtherMemList) {
			if (!meetingMember.isMultiVideoAbnormal()) {
				aliveMemList.add(meetingMember);
			} else {
				outMemList.add(meetingMember);
			}
		}

		allOtherMemList.clear();
		allOtherMemList.addAll(aliveMemList);
		allOtherMemList.addAll(outMemList);
	}


	public void closeLocalScreen(boolean isClose) {
		// Covers or uncovers this device's grid tile, and also the full-screen tile when it shows
		// this device's member.
		MeetingVideoMutilScreen selfScreen = videoMultiResController.getScreenViewByTel(sipContext.getLoginUser());
		if (selfScreen != null) {
			selfScreen.setFlCoverVisible(isClose);
		}

		if (meetingMemberFull != null) {
			if (TextUtils.equals(meetingMemberFull.getTel(), sipContext.getLoginUser())) {
				meetingVideoMutilScreen1_1.setFlCoverVisible(isClose);
			}
		}
	}

	@Override
	public void onStreamStop(final int ttvNum) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Maps the stream number to its bound tile on the UI thread and covers it.
					// With no binding, tel stays empty, so the full-screen check below normally
					// finds no match.
					VideoMultiResController.BindData bindDataByNum = videoMultiResController.getBindDataByNum(ttvNum);
					String tel = "";
					if (bindDataByNum != null) {
						MeetingVideoMutilScreen screen = bindDataByNum.getScreen();
						if (screen != null) {
							tel = screen.getMeetingMember().getTel();
							screen.setFlCoverVisible(true);
						}
					}

					if (meetingMemberFull != null) {
						if (TextUtils.equals(meetingMemberFull.getTel(), tel)) {
							meetingVideoMutilScreen1_1.setFlCoverVisible(true);
						}
					}
				}
			});

		}

	}

	@Override
	public void onStreamUpdate(final int ttvNum) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The reverse of onStreamStop: a new frame on that stream uncovers the
					// matching tile and, if shown, the full-screen tile.
					VideoMultiResController.BindData bindDataByNum = videoMultiResController.getBindDataByNum(ttvNum);
					String tel = "";
					if (bindDataByNum != null) {
						MeetingVideoMutilScreen screen = bindDataByNum.getScreen();
						if (screen != null) {
							tel = screen.getMeetingMember().getTel();
							screen.setFlCoverVisible(false);
						}
					}

					if (meetingMemberFull != null) {
						if (TextUtils.equals(meetingMemberFull.getTel(), tel)) {
							meetingVideoMutilScreen1_1.setFlCoverVisible(false);
						}
					}
				}
			});

		}

	}

	/**
	 * Number of the member whose tile currently shows the speaking marker; empty or null means
	 * none.
	 */
	private String speakingMember;

	@Override
	public void onSpeakingMember(String tel, int volumn) {

		MeetingMember memberbyTel = getMembyTel(tel);


		// The name labels are updated on every call, even when the marker is left alone below.
		if (volumn > 0 && memberbyTel != null) {
			speakerIngName.setText(memberbyTel.getName() + "--正在发言");
		} else {
			speakerIngName.setText("");
		}

		if (landscape) {
			if (volumn > 0 && memberbyTel != null) {
				speakerIngNameLand.setText(memberbyTel.getName() + "--正在发言");
			} else {
				speakerIngNameLand.setText("");
			}
		}


		// A repeat event from the current speaker with volume changes nothing else.
		if (TextUtils.equals(tel, speakingMember) && volumn >= 1) {
			Log.d(TAG, "MultiTest onSpeakingMember 同一个人说话 return;");
			return;
		}


		// Any other event first clears the previous speaker's marker. So a zero-volume event from
		// member A clears speaker B's marker, then sets speakingMember to empty if A has a tile.
		if (!TextUtils.isEmpty(speakingMember)) {
			MeetingVideoMutilScreen screenViewByTel = this.videoMultiResController.getScreenViewByTel(speakingMember);
			if (screenViewByTel != null) {
				screenViewByTel.setSpeakingTel("");
				screenViewByTel.setSpeakingVisible(false);

			}
		}

		MeetingVideoMutilScreen screenViewByTel = this.videoMultiResController.getScreenViewByTel(tel);
		if (screenViewByTel != null) {
			// speakingMember is updated only when the reporting member has a tile; otherwise it
			// keeps its old value.
			if (volumn == 0) {
				if (TextUtils.equals(tel, speakingMember)) {
					screenViewByTel.setSpeakingVisible(false);
				}
				speakingMember = "";
			} else {
				screenViewByTel.setSpeakingTel(tel);
				screenViewByTel.setSpeakingVisible(true);
				speakingMember = tel;

			}
		}
	}
}
