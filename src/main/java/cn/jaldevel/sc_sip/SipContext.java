/*
 * Wraps one pjsua2 SipApp stack and one SCAccount, and handles SIP login and re-registration,
 * outgoing calls, meetings and surveillance calls, instant messages and PTZ commands, plus
 * ringing, vibration and audio routing. The constructor builds only the network, Bluetooth and
 * clock helpers. startup must run before loginToSip, because startup creates the configuration
 * service that login writes to and installs the SCEndPoint callback. loginToSip stores the
 * credentials, builds an AccountConfig, creates the account 500 ms later and starts a periodic
 * check. That check runs checkTimeoutAndRegister, then reRegister, then reloginToSip, which reads
 * the stored credentials back. mCurrentSession holds at most one call, and isRegistered,
 * hasSuccessRegister and inRegistering decide when re-registration may start.
 */
package cn.jaldevel.sc_sip;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jaldevel.sc_sip.app.SCEndPoint;
import cn.jaldevel.sc_sip.app.SipApp;
import cn.jaldevel.sc_sip.call.SipBuddy;
import cn.jaldevel.sc_sip.call.SipCall;
import cn.jaldevel.sc_sip.cloudplatform.CloudPlatformMessageCmd;
import cn.jaldevel.sc_sip.history.CallHistoryManager;
import cn.jaldevel.sc_sip.meeting.MeetingHistoryManager;
import cn.jaldevel.sc_sip.meeting.MeetingManager;
import cn.jaldevel.sc_sip.storage.MeetingContentProvider;
import cn.jaldevel.sc_sip.storage.SipContentProvider;
import cn.jaldevel.sc_sip.storage.UserContentProvider;
import cn.jaldevel.sc_sip.user.SCAccount;
import cn.jaldevel.sc_sip.user.UserManager;
import cn.jaldevel.sc_sip.utils.BluetoothStateManager;
import cn.jaldevel.sc_sip.utils.ClockManager;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.utils.StringUtils;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringVector;

import velvirio.cn.sc_base.log.SCLog;

/**
 * SIP上下文
 */
public class SipContext {
	/*
	 * 事件声明
	 */
	public static final String ACTION_PJSIP_TP_DESTROY = "cn.jaldevel.sc_sip.event.ACTION_PJSIP_TP_DESTROY";

	/**
	 * Registration expiry passed to the registrar config in loginToSip; dividing it by 5 gives the
	 * refresh delay, 60 / 5 = 12 seconds before expiry.
	 */
	private static final int TIMEOUT_SEC = 60;// 注册超时（秒）

	/**
	 * 1 * 60 * 1000 = 60000 ms; checkTimeoutAndRegister re-registers when more than this has
	 * passed since lastRegisterTime, even while isRegistered is true.
	 */
	private static long reRegisterCheckTime = 1 * 60 * 1000;
	private static final String TAG = SipContext.class.getCanonicalName();
	private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	private SipApp app;
	/**
	 * Static, so every SipContext instance shares it; loginToSip replaces it, removeAccount and
	 * logoutSip set it to null, and a failing delayed create also nulls it.
	 */
	private static SCAccount mAccount;
	/**
	 * Rebuilt on every login and read again by the delayed runnable that creates the account.
	 */
	private AccountConfig mAccCfg;

	/** 当前激活的会话 **/
	private SipSession mCurrentSession;
	private NetworkManager networkManager;
	/**
	 * 注册标识
	 */
	private volatile boolean isRegistered;
	/**
	 * Raised at the start of loginToSip and while removeAccount or logoutSip tear the account
	 * down; reRegister and reloginToSip refuse to start while it is set.
	 */
	private AtomicBoolean inRegistering = new AtomicBoolean(false);
	/** 铃声播放器 **/
	private Ringtone mRingtonePlayer;
	/** 振动器 **/
	private Vibrator mVibrator;
	/**
	 * Requested speaker state: read from AudioManager in startup, updated by setSpeakerphoneOn,
	 * and pushed back to the system by isSpeakerOn() when the two differ.
	 */
	private boolean isSpeakerOn = false;

	private Context mContext;
	/**
	 * Port used by the no-argument startup().
	 */
	private int sipPort = 5098;

	/**
	 * -1 means no saved volume; setVolumeSilent stores the music volume here before muting and
	 * resets it to -1 after restoring.
	 */
	private int oldVolume = -1;

	/**
	 * Guards deletion of mAccount in removeAccount and logoutSip; the null check is repeated
	 * inside the lock because another thread may have deleted the account first.
	 */
	private final Object accountLock = new Object();

	/**
	 * Last level given to adjustVolume, starting at 1; getCurrentVolume returns it when the device
	 * reading is near zero.
	 */
	private float rxLevel = 1f;

	private CallHistoryManager callHistoryManager;

	private ToneGenerator mRingBackPlayer;

	private UserContentProvider userContentProvider;
	private MeetingHistoryManager meetingHistoryManager;
	private MeetingContentProvider meetingContentProvider;
	private SipContentProvider sipContentProvider;

	private SipConfigurationService mSipConfigurationService;
	private SipHistoryService mSipHistoryService;

	private UserManager userManager;
	private ClockManager clockManager;

	private BluetoothStateManager bluetoothManager;

	private VideoManager videoManager;

	VideoMultiManager videoMultiManager;

	/**
	 * 会议管理
	 */
	private MeetingManager meetingManager;

	/**
	 * 是否支持多画面
	 */
	private boolean supportMultiScreen = false;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object;
	 * sendMsg603 posts its delayed hangup here.
	 */
	private Handler scEndPointHandler = new Handler();

	/**
	 * Builds only helper managers; the SIP stack and configuration service do not exist until
	 * startup runs.
	 */
	public SipContext(Context context) {
		networkManager = new NetworkManager();
		// Stores the application context, so this object does not tie its lifetime to an Activity
		// passed in.
		mContext = context.getApplicationContext();
		bluetoothManager = new BluetoothStateManager();
		clockManager = new ClockManager();
    }

	public Context getContext(){
		return mContext;
	}

	/**
	 * Created on first use without locking, and cached for later calls.
	 */
	public CallHistoryManager getCallHistoryManager() {
		if (callHistoryManager == null) {
			callHistoryManager = new CallHistoryManager(mContext, this);
		}
		return callHistoryManager;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * Forwards the codec flag to SipApp, so app must already exist; initConfig calls it with the
	 * stored flag, defaulting to 1.
	 */
	public void onlyUseOpus(int codecFlag) {
		app.useOnlyOpus(codecFlag);
	}

	public void setPacketFlag(int flag) {
		app.setPacketFlag(flag);
	}

    /**
     * hasSuccessRegister latches true on the first successful registration and only logoutSip
     * clears it; passing false here clears isRegistered alone.
     */
    public void setRegStatus(boolean registered) {
        isRegistered = registered;
        if (isRegistered) {
            hasSuccessRegister = isRegistered;
        }
    }

	/**
	 * getAndSet is used only as a plain set; the previous value is discarded.
	 */
	public synchronized void setInRegistering(boolean val) {
		inRegistering.getAndSet(val);
	}

	public SCAccount getAccount() {
		return mAccount;
	}

	public BluetoothStateManager getBluetoothManager() {
		return bluetoothManager;
	}

    /**
     * Order matters: the configuration service must exist before app.init, which needs the
     * echo-cancel tail length (default 120). initConfig must follow app.init because it calls into
     * app.
     */
    public synchronized void startup(int sipPort) {
        SCLog.i(TAG, "startup() sipPort=" + sipPort);
        app = new SipApp();
        networkManager.startup(mContext, this);
        clockManager.init(mContext);
        bluetoothManager.register(mContext);
        mSipConfigurationService = new SipConfigurationService(mContext);
		mSipHistoryService = new SipHistoryService(this);
        int ecTailLen = mSipConfigurationService.getInt("GENERIC_AUDIO_EC_TAIL_LENSipConfigurationEntry", 120);
        // Initialises the stack with the app's files directory, the configured echo-cancel tail
        // length and the given SIP port.
        app.init(mContext.getFilesDir().getAbsolutePath(), null, ecTailLen, sipPort);
        initConfig();
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Seeds isSpeakerOn from the real routing, so isSpeakerOn() does not flip the speaker on
        // its first call.
        isSpeakerOn = audioManager.isSpeakerphoneOn();

		// Installs the stack callbacks; shutdown sets this static back to null.
		SCEndPoint.callBack = scEndPointCallBack;
    }

    /**
     * Uses the sipPort field, 5098 unless changed.
     */
    public synchronized void startup() {
        startup(sipPort);
    }

	private void initConfig() {
		if (mSipConfigurationService != null) {
			onlyUseOpus(mSipConfigurationService.getInt("GENERIC_AUDIO_CODEC_FLAGSipConfigurationEntry", 1));
		}
	}

	/**
	 * Filters the number, then checks the account, the self-call case and registration. When not
	 * registered it only starts reRegister and returns, so the caller must dial again once
	 * registration completes.
	 */
	public synchronized void makeCall(String number, SipCallMediaType type) {
		number = StringUtils.filterNumber(number);

        if (TextUtils.isEmpty(number)) {
            Toast.makeText(getContext(), "呼叫的号码无效！", Toast.LENGTH_LONG).show();
            return;
        }
        // pjsip requires threads it did not create to be registered with pjlib before they call
        // into the library.
        libRegisterThread(Thread.currentThread().getName());
        if (mAccount != null) {
            String destUri = "sip:" + number + "@" + mAccount.getServer();

            if (mAccount.getTel().equals(number)) {
                Toast.makeText(mContext, "不能拨打自己", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!isRegistered) {
                reRegister();
                return;
            }
            // Both branches send one audio stream; the media type only sets the isVideo flag
            // passed to SipCall.
            boolean isVideo = false;
            CallOpParam prm = new CallOpParam(false);
            CallSetting opt = prm.getOpt();
            if (type == SipCallMediaType.Audio) {
                opt.setAudioCount(1);
                isVideo = false;
            } else {
                // 视频呼叫同样带音频
                opt.setAudioCount(1);
                isVideo = true;
            }
            prm.setOpt(opt);

            // -1 is pjsua's invalid call id, used for a call that has not been placed yet.
            SipCall call = new SipCall(mAccount, -1, this, isVideo);
            // Becomes the current session before dialing, so callbacks raised during
            // createOutgoingCall can find it.
            mCurrentSession = new SipSession(call);

            // On failure the session is destroyed and cleared, so a dead session does not block
            // reRegister or makeMeeting.
            if (!mCurrentSession.createOutgoingCall(destUri, prm)) {
				removeCurrentSession();
				SCLog.w(TAG, "发起呼叫失败！" + destUri);
				Toast.makeText(getContext(), "发起呼叫失败！" + destUri, Toast.LENGTH_LONG).show();
            }
        } else {
            reRegister();
        }
    }

	public boolean isNetworkReady() {
		return networkManager.isConnected();
	}

	public boolean isUsingSimNet() {
		return networkManager.isSimNet();
	}

	public UserManager getUserManager() {
		if (userManager == null) {
			userManager = new UserManager(this, getContext());
		}
		return userManager;
	}

	public boolean isStarted() {
		return app != null && app.isStarted();
	}

	/**
	 * Passed to content providers only when they are created; a later setUserId reaches them only
	 * after destroyContentProvider lets the getters rebuild them.
	 */
	private long userId = 0;

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * Created outside the manifest, so attachInfo and onCreate are called here by hand before the
	 * provider is used.
	 */
	public UserContentProvider getUserContentProvider() {
		if (userContentProvider == null) {
			userContentProvider = new UserContentProvider(userId);
			userContentProvider.attachInfo(mContext, null);
			userContentProvider.onCreate();
		}
		return userContentProvider;
	}

	public SipContentProvider getSipContentProvider() {
		if (sipContentProvider == null) {
			sipContentProvider = new SipContentProvider(userId);
			sipContentProvider.attachInfo(mContext, null);
			sipContentProvider.onCreate();
		}
		return sipContentProvider;
	}

	/**
	 * Returns an empty string when there is no account or reading it throws.
	 */
	public String getLoginUser(){
		try {
			return mAccount != null ? mAccount.getTel(): "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public String getLoginPass(){
		try {
			return mAccount != null ? mAccount.getPass() : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Stops the clock and Bluetooth listener, closes providers, then deinitialises the stack; it
	 * does not log out or delete the account.
	 */
	public synchronized void shutdown() {
		SCLog.e(TAG, "shutdown()");
		clockManager.destroy();
		bluetoothManager.unregister(mContext);
		destroyContentProvider();
		if (app != null) {
			app.deinit();
			app = null;
		}
		SCEndPoint.callBack = null;
	}

	/**
	 * Same as the five-argument form with TLS off.
	 */
	public synchronized boolean loginToSip(String user, String pass, String hostname, int port) {
		return loginToSip(user, pass, hostname, port, false);
	}

	/**
	 * Runs only when no registration is in progress and at least one has succeeded since the last
	 * logout. It broadcasts the change, drops the account and cancels the check clock, which
	 * loginToSip restarts; otherwise it returns false.
	 */
	public synchronized boolean reloginToSip(String user, String pass, String hostname, int port, boolean isUseTls) {
		if(!inRegistering.get() && hasSuccessRegister()) {
			Log.e(TAG, "reloginToSip()");
			networkManager.sendAccountChangeBroadcast(mContext, "音视频通话服务重新连接");
			removeAccount();
			clockManager.cancel();
			return loginToSip(user, pass, hostname, port, isUseTls);
		}
		Log.e(TAG, "reloginToSip() return false");
		return false;
	}
	/**
	 * Login to pjsip with given parameters
	 * 
	 * @param user
	 *            username from pjsip
	 * @param pass
	 *            password from pjsip
	 * @param hostname
	 *            pjsip hostname
	 * @param port
	 *            pjsip port
	 * @param isUseTls
	 *            use TLS transport
	 * @return always true
	 */
	public synchronized boolean loginToSip(String user, String pass, String hostname, int port, boolean isUseTls) {
		// loginToSip raises inRegistering first, so reRegister calls that arrive while the account
		// is rebuilt are refused.
		Log.e(TAG, "loginToSip() " + hostname + "," + port + " ," + isUseTls);
		inRegistering.getAndSet(true);
		// 保存登录信息，reRegister 用它重新登录
		mSipConfigurationService.putString("USERNAME.SipConfigurationEntry", user);
		mSipConfigurationService.putString("PASSWORD.SipConfigurationEntry", pass);
		mSipConfigurationService.putString("HOST.SipConfigurationEntry", hostname);
		mSipConfigurationService.putInt("PORT.SipConfigurationEntry", port);
		mSipConfigurationService.putBoolean("OPEN_TLS.SipConfigurationEntry", isUseTls, true);
		mAccCfg = new AccountConfig();

		// Credentials are cleared and added only when both user and password are non-empty; realm
		// "*" matches any realm, and data type 0 marks a plain-text password.
		AuthCredInfoVector creds = mAccCfg.getSipConfig().getAuthCreds();

		creds.clear();
		if (user.length() != 0 && pass.length() != 0) {
			creds.add(new AuthCredInfo("Digest", "*", user, 0, pass));
		}
		mAccCfg.setIdUri("sip:" + user + "@" + hostname);
		mAccCfg.getRegConfig().setRegistrarUri("sip:" + hostname);

		//超时设置
		mAccCfg.getRegConfig().setTimeoutSec(TIMEOUT_SEC);
		// 60 / 5 = 12 seconds before expiry.
		mAccCfg.getRegConfig().setDelayBeforeRefreshSec(TIMEOUT_SEC / 5);

		StringVector proxy = mAccCfg.getSipConfig().getProxies();
		proxy.clear();
		String proxyStr = "sip:" + hostname + ":" + port;
		if(isUseTls){
			proxyStr = proxyStr + ";transport=tls;hide";
		}
		if (proxyStr.length() != 0) {
			proxy.add(proxyStr);
		}

		// Enables ICE, starts sending video automatically on outgoing calls and shows incoming
		// video without an explicit request.
		mAccCfg.getNatConfig().setIceEnabled(true);
		mAccCfg.getVideoConfig().setAutoTransmitOutgoing(true);
		mAccCfg.getVideoConfig().setAutoShowIncoming(true);
		// The old account is torn down first; removeAccount also hangs up any current session.
		if (mAccount != null) {
			removeAccount();
			mAccount = null;
		}
		// mAccount is set at once but created 500 ms later; in between it exists without a stack
		// account, which makeMeeting detects through isAvailable.
		mAccount = new SCAccount(mAccCfg, this, hostname, port, user, pass);
		// actual add account
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// If creation throws, mAccount becomes null, so later calls go through
					// reRegister instead of using a half-built account.
					mAccount.create(mAccCfg);
				} catch (Exception e) {
					mAccount = null;
					e.printStackTrace();
				}
			}
		}, 500);

		//定时检查注册状态
		clockManager.start(new Runnable() {
			@Override
			public void run() {
				checkTimeoutAndRegister();
			}
		}, 18000L, 18000L);
		// Returns true even if the delayed account creation later fails.
		return true;
	}

	/**
	 * Logout from pjsip
	 */
	public void removeAccount() {
		// Clears isRegistered and raises inRegistering before teardown. Unlike logoutSip it keeps
		// hasSuccessRegister and the check clock, so periodic re-registration can bring the
		// account back.
		isRegistered = false;
		setInRegistering(true);
		if (mAccount != null) {
			synchronized (accountLock) {
				if (mAccount != null) {
                    // The caller may be a thread pjlib has not seen, so it is registered before
                    // the hangup and unregister calls.
                    libRegisterThread(Thread.currentThread().getName());
                    try {
                        if (mCurrentSession != null) {
                            mCurrentSession.hangUpCall("account remove");
                            removeCurrentSession();
                        }
                        // Failures in hangup or unregister are caught, so delete still runs and
                        // mAccount is still cleared.
                        mAccount.setRegistration(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e(TAG, "removeAccount()");
                    mAccount.delete();
                    mAccount = null;
                }
            }
        }
        // Cleared on every path, including when there was no account to remove.
        setInRegistering(false);
	}

	public void logoutSip() {
		// Also clears hasSuccessRegister and cancels the check clock, so neither
		// checkTimeoutAndRegister nor reloginToSip revives the account until the next loginToSip.
		isRegistered = false;
		hasSuccessRegister = false;
		clockManager.cancel();
		setInRegistering(true);
		if (mAccount != null) {
			synchronized (accountLock) {
				if (mAccount != null) {
					libRegisterThread(Thread.currentThread().getName());
					try {
						if (mCurrentSession != null) {
							mCurrentSession.hangUpCall("logout sip");
							removeCurrentSession();
						}
						mAccount.setRegistration(false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.e(TAG, "logoutSip()");
					mAccount.delete();
					mAccount = null;
				}

			}
		}
		setInRegistering(false);
	}

	/**
	 * Each provider is shut down and nulled, so its getter recreates it with the current userId.
	 */
	public void destroyContentProvider() {
		if (sipContentProvider != null) {
			sipContentProvider.shutdown();
			sipContentProvider = null;
		}
		if (meetingContentProvider != null) {
			meetingContentProvider.shutdown();
			meetingContentProvider = null;
		}

		if (userContentProvider != null) {
			userContentProvider.shutdown();
			userContentProvider = null;
		}
	}

	public SipConfigurationService getConfigurationService() {
		return mSipConfigurationService;
	}

	public SipHistoryService getSipHistoryService() {
		return mSipHistoryService;
	}

	public SipSession getCurrentSession() {
		return mCurrentSession;
	}

    public void setCurrentSession(SipSession currentSession) {
        mCurrentSession = currentSession;
    }

	public void removeCurrentSession() {
        // Logs a stack trace so the caller that ended the session can be found in logs.
        Log.e(TAG, "removeCurrentSession 111" + Log.getStackTraceString(new Throwable("removeCurrentSession 222")));
        if (mCurrentSession == null) {
            return;
        }
        mCurrentSession.destroy();
        mCurrentSession = null;
    }

	public void libRegisterThread(String name) {
		try {
			// Exceptions are printed and swallowed, for example if the endpoint is not usable.
			SipApp.ep.libRegisterThread(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSpeakerphoneOn(boolean bool) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The mode name is used only in the log line below.
		String mode = null;
		switch (audioManager.getMode()) {
		case AudioManager.MODE_INVALID:
			mode = "AudioManager.MODE_INVALID";
			break;
		case AudioManager.MODE_CURRENT:
			mode = "AudioManager.MODE_CURRENT";
			break;
		case AudioManager.MODE_NORMAL:
			mode = "AudioManager.MODE_NORMAL";
			break;
		case AudioManager.MODE_RINGTONE:
			mode = "AudioManager.MODE_RINGTONE";
			break;
		case AudioManager.MODE_IN_CALL:
			mode = "AudioManager.MODE_IN_CALL";
			break;
		case AudioManager.MODE_IN_COMMUNICATION:
			mode = "AudioManager.MODE_IN_COMMUNICATION";
			break;

		default:
			mode = "Unknow Mode";
			break;
		}
		SCLog.i(TAG, "setSpeakerphoneOn open = " + bool + " mode = " + mode);
		audioManager.setSpeakerphoneOn(bool);
		if (audioManager.isSpeakerphoneOn()) {
			Log.i(TAG, "打开扬声器");

		} else {
			Log.i(TAG, "关闭扬声器");
		}
		// Stores the requested state, not the state the system reports.
		isSpeakerOn = bool;
	}

	public void adjustMic(float level){
		try {
			// adjustTxLevel scales the captured signal sent out; 1.0 leaves it unchanged.
			AudioMedia mic = Endpoint.instance().audDevManager().getCaptureDevMedia();
			if (mic != null) {
				mic.adjustTxLevel(level);
				Log.i(TAG, "adjustMic value :" + level);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, " adjustMic error");
		}
	}
	/**
	 * Reads the level from the capture device media. A reading of 1e-6 or less, including the -1
	 * left when reading throws, returns rxLevel instead, for example 1 before any adjustVolume
	 * call.
	 */
	public float getCurrentVolume(){
		float level = -1f;
		try {
			AudioMedia mic = Endpoint.instance().audDevManager().getCaptureDevMedia();
			if (mic != null) {
				level = (float) mic.getRxLevel();
				Log.e(TAG, " handle off");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, " handle off level error!!!");
		}
		if(level <= 1e-6){
			level = rxLevel;
		}
		return level;
	}
	/**
	 * Sets the receive level on the capture device media; rxLevel changes only if the call
	 * succeeds, so a throwing step keeps the old value.
	 */
	public void adjustVolume(float level){
		try {
			AudioMedia mic = Endpoint.instance().audDevManager().getCaptureDevMedia();
			mic.adjustRxLevel(level);
			rxLevel = level;
			Log.e("VOLUME", "adjust level :" + level);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMicrophoneMute(boolean bool) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(bool);

		if (bool) {
			Log.i(TAG, "MIC关闭");
		} else {
			Log.i(TAG, "MIC打开");
		}
	}

	/**
	 * Silent means the music stream volume is exactly 0.
	 */
	public boolean isVolumeSilent() {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}

	/**
	 * Example: volume 7 and true gives volume 0 and oldVolume 7; false restores 7 and resets to
	 * -1. A second true sees volume 0 and keeps the saved 7. Flag 1 is FLAG_SHOW_UI.
	 */
	public void setVolumeSilent(boolean bool) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (bool && volume != 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 1);
			oldVolume = volume;
		} else if (!bool && oldVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 1);
			oldVolume = -1;
		}
	}

	public boolean isSpeakerOn(){
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Pushes the stored state back when the system routing has drifted, then reports the real
		// state.
		if (audioManager.isSpeakerphoneOn() != isSpeakerOn) {
			audioManager.setSpeakerphoneOn(isSpeakerOn);
		}
		SCLog.e(TAG, "isSpeakerOn " + audioManager.isSpeakerphoneOn());

		return audioManager.isSpeakerphoneOn();
	}

	public boolean isMicrophoneMute(){
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMicrophoneMute();
	}

    public void onVolumeChanged(boolean isDown) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (isDown) {
            // Moves the voice-call stream one step without showing volume UI, since flags are 0.
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);
        }
    }

    public void setMaxVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Sets the voice-call stream to its device maximum.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
    }

	/**
	 * Make the ringtone loop
	 */
	private void setRingtoneRepeat(Ringtone ringtone) {
		try {
			// Reaches Ringtone's private mLocalPlayer by reflection; if the field is missing the
			// error is printed and the ringtone plays once.
			Field field = Ringtone.class.getDeclaredField("mLocalPlayer");
			field.setAccessible(true);
			MediaPlayer mediaPlayer = (MediaPlayer) field.get(ringtone);
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(true);
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start ringing
	 */
	public void startRing() {
		// The player is created once per ring; speaker and ringtone mode are set only at creation,
		// and a failure here returns without ringing.
		if (mRingtonePlayer == null) {
			try {
				mRingtonePlayer = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_RINGTONE_URI);
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_RINGTONE);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		if (mRingtonePlayer != null) {
			synchronized (mRingtonePlayer) {
				try {
					AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					Log.w(TAG, "startRing audio mode = " + audioManager.getMode());
					// Looping is set before play, so the ring repeats until stopRing.
					setRingtoneRepeat(mRingtonePlayer);
					mRingtonePlayer.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Start vibrating
	 */
	public void startVibrator() {
		if (mVibrator == null) {
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (mVibrator != null) {
			synchronized (mVibrator) {
				// Waits 500 ms, vibrates 800, waits 500, vibrates 800; repeat index 0 loops from
				// the start until cancel.
				long[] pattern = { 500, 800, 500, 800 };
				mVibrator.vibrate(pattern, 0);
			}
		}
	}

	/**
	 * Stop vibrating
	 */
	public void stopVibrator() {
		if (mVibrator != null) {
			synchronized (mVibrator) {
				mVibrator.cancel();
				// Nulled so the next startVibrator fetches the service again.
				mVibrator = null;
			}
		}
	}

	/**
	 * Stop ringing
	 */
	public void stopRing() {
		if (mRingtonePlayer != null) {
			synchronized (mRingtonePlayer) {
				// Checked again inside the lock because another thread may have stopped the
				// ringtone meanwhile.
				if (mRingtonePlayer != null) {
					mRingtonePlayer.stop();
					mRingtonePlayer = null;
				}
			}
		}
	}

	/**
	 * Start local ring back tone
	 */
	public void startRingBackTone() {
		if (mRingBackPlayer == null) {
			try {
				// Volume 100 is the maximum on the voice-call stream; creation can throw
				// RuntimeException, and then no tone plays.
				mRingBackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			} catch (RuntimeException e) {
				Log.w(TAG, "Exception caught while creating local tone generator: " + e);
				mRingBackPlayer = null;
			}
		}
		if (mRingBackPlayer != null) {
			synchronized (mRingBackPlayer) {
				// TONE_SUP_RINGTONE plays the ringback tone until stopTone.
				if (mRingBackPlayer != null)
					mRingBackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			}
		}
	}

	/**
	 * Stop local ring back tone
	 */
	public void stopRingBackTone() {
		if (mRingBackPlayer != null) {
			mRingBackPlayer.stopTone();
			// release frees the generator's native resources; nulling lets the next start create a
			// fresh one.
			mRingBackPlayer.release();
			mRingBackPlayer = null;
		}
	}

	public void reRegister() {
		reRegister(false);
	}

	/**
	 * Gives up with no network, during registration, or while a session exists; force destroys
	 * that session instead. Credentials come from what loginToSip stored.
	 */
	public void reRegister(boolean force) {
		Log.e(TAG, "reRegister(" + force + ")" + Log.getStackTraceString(new Throwable("reRegister")));
		if (!networkManager.isConnected()) {
			SCLog.e(TAG, "reRegister cancel : no network");
			return;
		}


		if (inRegistering.get()) {
			SCLog.e(TAG, "reRegister cancel : inRegistering");
			return;
		}

		if (force && getCurrentSession() != null) {
			removeCurrentSession();
		} else if (getCurrentSession() != null) {
			SCLog.e(TAG, "reRegister cancel : currentSession != null");
			return;
		}

		SCLog.e(TAG, "reRegister start");
        Log.w(TAG, "reRegister method : " + Log.getStackTraceString(new Throwable()));
        SipConfigurationService sipConfigurationService = getConfigurationService();
        String username = sipConfigurationService.getString("USERNAME.SipConfigurationEntry", "");
        String password = sipConfigurationService.getString("PASSWORD.SipConfigurationEntry", "");
        String hostname = sipConfigurationService.getString("HOST.SipConfigurationEntry", "");
        int port = sipConfigurationService.getInt("PORT.SipConfigurationEntry", 0);
        boolean isUseTls = sipConfigurationService.getBoolean("OPEN_TLS.SipConfigurationEntry", false);
		// Skips only when all four values are empty or zero; if only some are missing,
		// reloginToSip is still tried.
		if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password) && TextUtils.isEmpty(hostname) && port == 0) {
			return;
		}
        // reloginToSip adds its own guard: without an earlier successful registration nothing
        // happens, so a first login never starts here.
        reloginToSip(username, password, hostname, port, isUseTls);
	}

	private volatile boolean hasSuccessRegister = false;

	public boolean hasSuccessRegister(){
		return hasSuccessRegister;
	}

	/**
	 * Starts at 0, so until updateRegisterTime is called the elapsed time is far above
	 * reRegisterCheckTime.
	 */
	private long lastRegisterTime = 0;
	/**
	 * Example: hasSuccessRegister and isRegistered are true, the last update was 70 s ago and the
	 * network is up. Then 70000 > 60000, so reRegister runs if no session exists; with an active
	 * call nothing happens.
	 */
	public void checkTimeoutAndRegister() {
		long duration = System.currentTimeMillis() - lastRegisterTime;
		SCLog.e(TAG, "has:" + hasSuccessRegister + ";isR:" + isRegistered + ";dur:" + duration);
		if (hasSuccessRegister && (!isRegistered || duration > reRegisterCheckTime)
				&& NetworkManager.isNetConnected(mContext)) {
			SCLog.e(TAG, "reRegister by reRegisteThread session=" + getCurrentSession());
            if (getCurrentSession() == null) {
                reRegister();
            }
        }

		if (!NetworkManager.isNetConnected(mContext)) {
			SCLog.e(TAG, "network unreachable");
		}
	}

	public void updateRegisterTime(long lastRegisterTime) {
		this.lastRegisterTime = lastRegisterTime;
	}

	/**
	 * 会议呼叫
	 *  @param number 会议电话号码
	 *  @param isVideo 是否视频
	 *  @param pstn 会议出席者电话号码
	 */
	public void makeMeeting(String number, boolean isVideo, String pstn) {
		// Plain meeting without multi-screen.
		makeMeeting(number, isVideo, pstn, false);
	}

	/**
	 * 创建会议
	 *
	 * @param number 会议电话号码
	 * @param isVideo 是否视频
	 * @param pstn 会议出席者电话号码
	 * @param multiScreen 是否多画面
	 */
	public void makeMeeting(String number, boolean isVideo, String pstn, boolean multiScreen) {
		// Checks run in order: account usable, no current session, registered. The first failure
		// shows a toast, starts reRegister where relevant, and returns.
		if (mAccount == null || !mAccount.isAvailable()) {
			ToastUtil.showToast(mContext,"用户需要重新登陆 正在登陆");
			reRegister();
			return;
		}

		if (mCurrentSession != null) {
			ToastUtil.showToast(mContext,"正在通话中");
			return;
		}

		if (!isRegistered) {
            ToastUtil.showToast(mContext,"用户需要重新登陆 正在登陆");
            reRegister();
            return;
		}

		CallOpParam prm = new CallOpParam(false);
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		prm.setOpt(opt);
		// The Call-Info header tells the server this is a meeting. With MEETING_VOICE on,
		// media=close is sent whatever isVideo is. Otherwise a video multi-screen meeting adds
		// meet_type=multi_screen.
		SipHeaderVector txOption = prm.getTxOption().getHeaders();
		SipHeader sh = new SipHeader();
		sh.setHName("Call-Info");
		if(getConfigurationService().getBoolean("MEETING_VOICESipConfigurationEntry", false)) {
			sh.setHValue("type=JK_MEET;media=close;pstn=" + pstn);
		}else{
			if (isVideo && multiScreen) {
				sh.setHValue("type=JK_MEET;media=open;meet_type=multi_screen;pstn=" + pstn);
			} else {
				sh.setHValue("type=JK_MEET;media=open;pstn=" + pstn);
			}
		}
		txOption.add(sh);
		// The header vector is written back into the transmit options.
		prm.getTxOption().setHeaders(txOption);
		String destUri = "sip:" + number + "@" + mAccount.getServer();
		// Meeting, host and multi-video flags are set before the session becomes current and
		// dials.
		SipSession session = new SipSession(new SipCall(mAccount, -1, this, isVideo));
        session.setMeeting(true);
        session.setHost(true);
        session.setMultiVideo(multiScreen);
		setCurrentSession(session);
		boolean ret = session.createOutgoingCall(destUri, prm);
		if (!ret) {
			removeCurrentSession();
			SCLog.w(TAG, "发起呼叫失败！" + destUri);
			Toast.makeText(getContext(), "发起呼叫失败！" + destUri, Toast.LENGTH_LONG).show();
			return ;
		} else {
            // After a successful dial, sets the meeting and host flags on the current session
            // again and unmutes the microphone.
            if (mCurrentSession != null) {
                mCurrentSession.setMeeting(true);
                mCurrentSession.setHost(true);
            }
            setMicrophoneMute(false);
            return ;
        }
	}

    /**
     * 获取会议历史管理器
     */
    public MeetingHistoryManager getMeetingHistoryManager() {
		// Created lazily without locking.
		if(meetingHistoryManager == null){
			meetingHistoryManager = new MeetingHistoryManager(mContext, this);
		}
        return meetingHistoryManager;
    }


	public MeetingContentProvider getMeetingContentProvider() {

		if (meetingContentProvider == null) {
			meetingContentProvider = new MeetingContentProvider(userId);
			meetingContentProvider.attachInfo(mContext, null);
			meetingContentProvider.onCreate();
		}

		return meetingContentProvider;
	}

	/**
	 * 获取视频管理器
	 */
	 public VideoManager getVideoManager() {
		// Created lazily under the class lock; the outer check skips locking once the manager
		// exists.
		if (videoManager == null) {
			synchronized (SipContext.class) {
				if (videoManager == null) {
					videoManager = new VideoManager(this);
				}
			}
		}
		return videoManager;
	}

    public VideoMultiManager getVideoMultiManager() {
        if (videoMultiManager == null) {
            synchronized (SipContext.class) {
                if (videoMultiManager == null) {
                    videoMultiManager = new VideoMultiManager(this);
                }
            }
        }
        return videoMultiManager;
    }

	/**
	 * 获取会议管理器
	 */
	public MeetingManager getMeetingManager(Activity activity) {
		// Created lazily under the class lock; the activity argument is not used here.
		if (meetingManager == null) {
			synchronized (SipContext.class) {
				if (meetingManager == null) {
					meetingManager = new MeetingManager(this);
				}
			}
		}
		return meetingManager;
	}

	/**
	 * 会议销毁
	 */
	public void meetingStop(){
		// Destroyed and cleared under the class lock, so the next getMeetingManager builds a new
		// one.
		if(meetingManager != null){
			synchronized(SipContext.class)
			{
				if(meetingManager != null){
					meetingManager.destroy();
					meetingManager = null;
				}
			}
		}
	}

	/**
	 * 发起监控
	 *
	 * @param number 监控号码
	 */
    public void makeSurveillanceCall(String number) {
		// Same checks as makeCall, but it uses ToastUtil messages and always dials with video.
		number = StringUtils.filterNumber(number);

		if (TextUtils.isEmpty(number)) {
            Toast.makeText(getContext(), "呼叫的号码无效！", Toast.LENGTH_LONG).show();
            return;
        }
        // As in makeCall, a missing account leads to a re-register instead of a call.
        if (mAccount == null) {
            ToastUtil.showToast(mContext,"用户需要重新登陆 正在登陆");
            reRegister();
            return;
        }
        String destUri = "sip:" + number + "@" + mAccount.getServer();

        if (mAccount.getTel().equals(number)) {
            ToastUtil.showToast(mContext, "不能拨打自己");
            return;
        }

        if (!isRegistered) {
            ToastUtil.showToast(mContext,"用户需要重新登陆 正在登陆");
            reRegister();
            return;
        }

        CallOpParam prm = new CallOpParam(false);
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
		prm.setOpt(opt);

		SipHeaderVector txOption = prm.getTxOption().getHeaders();
		SipHeader sh = new SipHeader();
		sh.setHName("Call-Info");
		// The Call-Info value is CallInfo serialised by Gson with calltype monitor_video.
		CallInfo callInfo = new CallInfo();
		callInfo.setCalltype("monitor_video");
		sh.setHValue(new Gson().toJson(callInfo));
		txOption.add(sh);
		prm.getTxOption().setHeaders(txOption);
        SipSession session = new SipSession(new SipCall(mAccount, -1, this, true));
        setCurrentSession(session);
        // The surveillance flag is set before dialing, so callbacks during createOutgoingCall
        // already see it.
        mCurrentSession.setSurveillance(true);
        boolean ret = session.createOutgoingCall(destUri, prm);
        if (!ret) {
            removeCurrentSession();
            SCLog.w(TAG, "发起呼叫失败！" + destUri);
            Toast.makeText(getContext(), "发起呼叫失败！" + destUri, Toast.LENGTH_LONG).show();
            return;
        }
    }

	public boolean isLibRegister() {
		// Reports whether the calling thread is registered with pjlib.
		return SipApp.ep.libIsThreadRegistered();
	}

	/**
	 * 发送文字聊天
	 * @param number 电话号码
	 * @param msg 消息
	 * @param contentType 消息描述
	 * @return 是否发送成功
	 */
	public boolean sendMessage(String number, String msg, String contentType){
		// Registers the thread only when needed before the buddy and message calls.
		if (!isLibRegister()) {
			libRegisterThread(Thread.currentThread().getName());
		}

		// Appends CRLF to every message body.
		msg = msg + "\r\n";

		SendInstantMessageParam prm = new SendInstantMessageParam();
		prm.setContentType(contentType);
		prm.setContent(msg);

		boolean ret = false;
		try {
			// A temporary unsubscribed buddy is created, used and deleted for each message. Any
			// exception, including a null account, makes the method return false.
			BuddyConfig cfg = new BuddyConfig();
			cfg.setUri("<sip:" + number + "@" + getAccount().getServer() + ">");
			cfg.setSubscribe(false);

			SipBuddy buddy = new SipBuddy(this);
			buddy.create(getAccount(), cfg);
			buddy.sendInstantMessage(prm);
			buddy.delete();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 云台命令
	 * @param cloudPlatformMessageCmd 云台命令
	 * @param number 电话号码
	 */
	public void sendCloudPlatform(CloudPlatformMessageCmd cloudPlatformMessageCmd, String number) {
		// A null command shows a toast asking the user to set a preset point and sends nothing.
		if (cloudPlatformMessageCmd == null) {
			ToastUtil.showToast(getContext(), "请双击中间按钮，设置预置点位");
			return ;
		}

		number = StringUtils.filterNumber(number);
		if (TextUtils.isEmpty(number)) {
			ToastUtil.showToast(getContext(), "号码为空，无法执行云台命令");
			return;
		}

		// Builds {"op":"ptz","cmd":...}; a JSON error is printed and the partial object is still
		// sent.
		JSONObject json = new JSONObject();
        try {
			json.put("op", "ptz");
			json.put("cmd", cloudPlatformMessageCmd.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sent as an instant message; the result of sendMessage is ignored.
		sendMessage(number, json.toString(), "application/xml");
	}

    public boolean isSupportMultiScreen() {
        return supportMultiScreen;
    }

    private void setSupportMultiScreen(boolean supportMultiScreen) {
        this.supportMultiScreen = supportMultiScreen;
    }

	/**
	 * Installed into SCEndPoint by startup and removed by shutdown.
	 */
	private SCEndPoint.CallBack scEndPointCallBack = new SCEndPoint.CallBack() {

		@Override
		public void multiScreen(boolean isSupport) {
			SCLog.i(TAG, "111 support-multi-screen supportMultiScreen=" + supportMultiScreen);
			// Stores the support flag reported by the stack; isSupportMultiScreen returns it.
			supportMultiScreen = isSupport;
			SCLog.d(TAG, "222  support-multi-screen supportMultiScreen=" + supportMultiScreen);
		}

		@Override
		public void sendMsg603(final String msg) {
			// The session is looked up when the runnable runs one second later, so whichever
			// session is current then is hung up with msg as the reason.
			scEndPointHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SCLog.e(TAG, "SCEndPoint.CallBack.sendMsg603 : currentSession[" +(null != SipContext.this.getCurrentSession()) +"] msg=" + msg);
					if(null != SipContext.this.getCurrentSession()) {
						SCLog.e(TAG, "sipSession SCEndPoint.CallBack msg=" + msg);
						SipContext.this.getCurrentSession().hangUpCall(msg);
					}
				}
			}, 1000);
		}

		@Override
		public void checkBye(String fromName, String callId, boolean isSend) {
			SipSession sipSession = SipContext.this.getCurrentSession();
			// Hangs up only when the call ID matches callId and the call is active. A null
			// fromName skips the display-name comparison.
			if(null != sipSession && ((null == fromName) || TextUtils.equals(sipSession.getRemotePartyDisplayName(), fromName))
					&& TextUtils.equals(sipSession.getCallIDString(), callId) && sipSession.isInCall()) {
				SCLog.e(TAG, "sipSession hangUpCall SCEndPoint.CallBack checkBye(" + fromName +", " + callId + ", " + isSend + ")");
				SipContext.this.getCurrentSession().hangUpCall("pjsip send bye but BroadcastReceiver do not receive TERMINATED");
			}
		}

		@Override
		public void sendPreStream(String sdpMsg) {
			android.util.Log.i(TAG, "sendPreStream");
			// Forwards the pre-stream request to the current session; with no session it does
			// nothing.
			SipSession sipSession = SipContext.this.getCurrentSession();
			if(null != sipSession) {
				sipSession.sendPreStream();
			}
		}

		@Override
		public boolean localAudioUseUdp() {
			// Audio uses UDP unless configured otherwise; video, below, defaults to not using UDP.
			return mSipConfigurationService.getBoolean("GENERAL_USE_UDP_TRANS_AUDIOSipConfigurationEntry", true);
		}

		@Override
		public boolean localVideoUseUdp() {
			boolean b = mSipConfigurationService.getBoolean("GENERAL_USE_UDP_TRANSSipConfigurationEntry", false);
			android.util.Log.d(TAG, "localVideoUseUdp isUdp=" + b);
			return b;
		}

		@Override
		public int getLocalVideoTransPort() {
			// Requires a current session, or this throws NullPointerException; multi-video
			// sessions take the port from VideoMultiManager, others from VideoManager.
			return getCurrentSession().isMultiVideo() ? getVideoMultiManager().getLocalUdpPort() : getVideoManager().getLocalUdpPort();
		}
	};
}
