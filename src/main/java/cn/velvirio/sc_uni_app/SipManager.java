/*
 * Runs the app's login to the SIP platform and later tears it down, as a process-wide singleton
 * around one shared SipContext. Each login entry point creates the SipContext on first use and
 * runs init to set up logging, config defaults and receivers. It then asks the REST backend for a
 * token, stores it, and sends the user-info and account requests in parallel. The account reply
 * starts SIP registration and location tracking. The user-info reply sets up contacts, video data,
 * the call receiver and a heartbeat. messageHandler records both replies as bits and, once both
 * have arrived, connects messaging, push and the contact load; logout and destroyScSip undo this
 * setup.
 */
package cn.velvirio.sc_uni_app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.api.AuthManageService;
import cn.velvirio.sc_uni_app.broadcast.NotificationReceiver;
import cn.velvirio.sc_uni_app.broadcast.SipCallReceiver;
import cn.velvirio.sc_uni_app.dao.DBManager;
import cn.velvirio.sc_uni_app.dao.PhoneInfoDBManager;
import cn.velvirio.sc_uni_app.inject.SipAppComponent;
import cn.velvirio.sc_uni_app.service.GisTrailServiceManager;
import cn.velvirio.sc_uni_app.service.KeepAliveService;
import cn.velvirio.sc_uni_app.service.PahoHepler;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import cn.velvirio.sc_uni_app.utils.NetUtils;
import cn.velvirio.sc_uni_app.utils.RetrofitWrapper;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.view.call.CallActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.MsgItem;
import cn.velvirio.sc_uni_app.vo.authManage.AccountBean;
import cn.velvirio.sc_uni_app.vo.authManage.AuthBaseBean;
import cn.velvirio.sc_uni_app.vo.authManage.TokenBean;
import cn.velvirio.sc_uni_app.vo.authManage.UserBean;
import cn.velvirio.sc_uni_app.widget.BaseDialog;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.event.SipRegEvent;
import cn.jaldevel.sc_sip.utils.ClockManager;
import cn.jaldevel.sc_sip.utils.ToastUtil;
import cn.jaldevel.sip_log.SipLogHelper;
import cn.jaldevel.utils.StringUtils;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.message.manager.MessageManager;
import velvirio.cn.message.model.Conversation;
import velvirio.cn.message.model.MessageInfo;
import velvirio.cn.message.model.MessageType;
import velvirio.cn.sc_base.exception.CrashHandler;
import velvirio.cn.sc_base.log.LogConfig;
import velvirio.cn.sc_base.log.SCLog;
import velvirio.sc_video.VideoDataManager;

public class SipManager {
    /**
     * Message codes for messageHandler: WHAT_LOGIN clears the load state, and the other two each
     * set one bit that shows which backend reply has arrived.
     */
    public static final int WHAT_LOGIN = 0;
    public static final int WHAT_USER_INFO = 1;
    public static final int WHAT_SERVER_INFO = 2;

    public static final String TAG = SipManager.class.getCanonicalName();
    /**
     * Broadcast action names built from the canonical class name, so they are unique to this
     * class; loadMsg sends SC_UPDATE_MSG with the unread total stored under the
     * SC_UPDATE_MSG_COUNT extra key.
     */
    public static final String SC_LOGIN_OTHER = TAG + ".SC_LOGIN_OTHER";
    public static final String SC_UPDATE_MSG = TAG + ".SC_UPDATE_MSG";
    public static final String SC_UPDATE_MSG_COUNT = TAG + ".SC_UPDATE_MSG_COUNT";

    /**
     * Created anew by every init call, registered only after user info loads successfully, and
     * unregistered in logout.
     */
    protected SipCallReceiver sipCallReceiver;
    private NotificationReceiver notificationReceiver;
    /**
     * Static, although it is written through the instance in init; it holds the context passed to
     * the most recent login call, and every receiver, toast and service start in this class uses
     * it.
     */
    private static Context sipManagerContext;
    protected GisTrailServiceManager gisTrailServiceManager;


    //dagger2
    private SipAppComponent daggerSipAppComponent;
    /**
     * Only read and written through isInner and setInner; nothing else in this class uses it.
     */
    private boolean isInner = false;

    private BroadcastReceiver accountChangeReceiver;
    private BaseDialog accountChangeDialog;

    protected MessageManager messageManager;

    /**
     * Drives the heartbeat; it stays null until the first successful user-info reply, and logout
     * destroys it and sets it to null so the next login schedules a fresh one.
     */
    private ClockManager clockManager;


    /**
     * Set when login or loginThird passes validation, and cleared on every failure path or when
     * user info loads successfully. While it is true, another login or loginThird call returns
     * early. loginWithUserName never reads or sets it.
     */
    private boolean isRegisting = false;

    /**
     * Manual SIP address override read by getAccountBean. An empty sipIp or a sipPort of zero or
     * less means the address supplied by DataModel is used instead.
     */
    private String sipIp = "";
    private int sipPort = 0;

    /**
     * Public and static, created once by initSipContext on the first login and kept for the life
     * of the process. setVideoUdp, setVideoROTATE and the config helpers dereference it without a
     * check, so they need a prior login call.
     */
    public static SipContext sipContext;

    private static SipManager INSTANCE;


    /**
     * Double-checked creation of the single instance. The messageHandler field initializer runs
     * inside this constructor and uses the current thread's Looper, so the first call must come
     * from a thread that has one, such as the main thread.
     */
    public static SipManager getInstance() {
        if (INSTANCE == null) {
            synchronized (SipManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SipManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Wraps the application context rather than the caller's, so the SipContext does not hold on
     * to an Activity; startup must run before any configuration or login call on it.
     */
    private void initSipContext(Context context) {
        sipContext = new SipContext(context.getApplicationContext());
        sipContext.startup();
    }

    /**
     * Runs on every login call, not just the first, so receivers and managers are created again
     * each time. It needs sipContext to already exist, because the first line reads its
     * configuration.
     */
    private void init(Context context) {
        boolean isUdp = sipContext.getConfigurationService().getBoolean("GENERAL_USE_UDP_TRANSSipConfigurationEntry", false);
        SCLog.i(TAG,"-----init-----SDK_INT="+ android.os.Build.VERSION.SDK_INT+",isUdp="+isUdp+",default=false");
        this.sipManagerContext = context;
        if (gisTrailServiceManager == null) {
            // Created only once; getAccountBean later starts tracking through it and logout stops
            // it.
            gisTrailServiceManager = new GisTrailServiceManager(getContext().getApplicationContext());
        }
        initLogPrint();
        // Must follow the SipContext creation so the video defaults exist before any call or
        // configuration code reads them.
        initConfig();
        AppActivities.instance().register(context);
        // Call receiver, registered once the user info has been loaded
        sipCallReceiver = new SipCallReceiver(SipManager.this);

        // Register the ACTION_SIP_ACCOUNT_CHANGE broadcast receiver
        accountChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_SIP_ACCOUNT_CHANGE".equals(intent.getAction())) {
                    handleAccountChange(intent);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_SIP_ACCOUNT_CHANGE");
        // Priority 1 places this receiver ahead of default-priority receivers when the broadcast
        // is sent as an ordered one.
        intentFilter.setPriority(1);
        sipManagerContext.registerReceiver(accountChangeReceiver, intentFilter);

        ContactManager.getInstance(sipManagerContext);
        PhoneInfoDBManager.getInstance(sipManagerContext).init();
        messageManager = new MessageManager(sipManagerContext);
    }

    /**
     * Reports the SIP registration state, not the backend token state. It returns false before the
     * first login creates sipContext.
     */
    public boolean isLogin() {
        if (sipContext != null) {
            return sipContext.isRegistered();
        } else {
            return false;
        }
    }

    public void setUserName(String userName) {
        VersionConfig.getInstance().setPlatform_username(userName);
    }


    /**
     * The final true argument is passed the same way in every write that is meant to take effect
     * immediately in this class.
     */
    public void setVideoUdp(boolean isUdp) {
        sipContext.getConfigurationService().putBoolean("GENERAL_USE_UDP_TRANSSipConfigurationEntry", isUdp, true);
    }

    public void setVideoROTATE(int rotate) {
        sipContext.getConfigurationService().putInt("GENERIC_VIDEO_ROTATE_OPENGL.SipConfigurationEntry", rotate, true);
    }


    public void login(Context context, String ip, String port, String user, String psw) {
        login(context, ip, port, user, psw, true);
    }


    /**
     * Validates the input, marks the login as in progress, resets the load bits and then hands off
     * to connectService143. The password is sent only as its SHA-256 hex digest, and the method
     * returns before any network reply arrives.
     */
    public void login(Context context, String ip, String port, String user, String psw, boolean isTLS) {
        SCLog.i(TAG, "-----login-----111");
        if (sipContext == null) {
            // Initialize the SipContext
            initSipContext(context);
        }
        init(context);
        SCLog.i(TAG, "login : host=" + ip + ", port=" + port + ", user=" + user);

        // The SipContext creation and init above have already run before this early return, so a
        // repeated call still sets up receivers again.
        if (isRegisting) {
            return;
        }
        // An empty or badly formed address shows a toast and stops here; isRegisting remains
        // false, so the caller can try again.
        if (TextUtils.isEmpty(ip) || !isIp(ip)) {
            toastAndLog("ip error");
            return;
        }
        // The regex allows one to five digits and the range check then limits the value. For
        // example "70000" passes the regex but fails the upper bound, "0" fails the lower bound,
        // and "5060" is accepted. Integer.parseInt cannot overflow here, because at most five
        // digits reach it.
        if (TextUtils.isEmpty(port) || !port.matches("\\d{1,5}") || Integer.parseInt(port) <= 0 || Integer.parseInt(port) > 65535) {
            toastAndLog("port error");
            return;
        }
        // sipContext was created above when it was null, so this check only guards against
        // initSipContext failing to set it.
        if (this.sipContext == null) {
            toastAndLog("sipContext = null");
            return;
        }
        if (!this.sipContext.isNetworkReady()) {
            toastAndLog("network error");
            return;
        }
        isRegisting = true;
        // Resets messageHandler's load bits to zero, so the bits from an earlier login cannot
        // combine with the replies to this one.
        messageHandler.sendEmptyMessage(WHAT_LOGIN);
        //设备类型，用户名，密码，设备唯一识别码，服务器地址，端口
        String deviceId = NetUtils.getMacAddress(this.sipContext);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }

        connectService143("sip", user, sha(psw), deviceId, ip, Integer.parseInt(port), isTLS);
    }


    /**
     * Requests all listed runtime permissions through RxPermissions, which emits one Permission
     * result per name. Only the result for external-storage write is examined, and no other result
     * changes any state.
     */
    public void checkPermission(Activity activity) {
        RxPermissions requester = new RxPermissions(activity);
        requester.setLogging(true);
        requester.requestEach(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (!permission.granted) {
                                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                boolean showRationale = permission.shouldShowRequestPermissionRationale;
                            }
                        }
                    }
                });
    }

    private boolean isIp(String ip) {
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])(\\.(\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])){3}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        return m.matches();
    }


    /**
     * Token login that uses an access token from elsewhere instead of a user name and password.
     * The host and port come from VersionConfig, and there is no input validation or isRegisting
     * check.
     */
    public void loginWithUserName(final Context context, final String accToken, final LoginListener loginListener) {
        if (sipContext == null) {
            // Initialize the SipContext
            initSipContext(context);
        }
        init(context);
        messageHandler.sendEmptyMessage(WHAT_LOGIN);
        final String host = VersionConfig.getInstance().getDefaultHost();
        final int port = VersionConfig.getInstance().getDefaultPort();
        String baseUrlNew = "";
        try {
            // Builds a base URL with no path. If building it throws, baseUrlNew stays empty and
            // that value is what the failure toast reports.
            baseUrlNew = StringUtils.buildURL("http", host, port, null, null).toString();
            DataModel.getInstance().setUrl(baseUrlNew);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        final String finalBaseUrlNew = baseUrlNew;

        Call<AuthBaseBean<String>> call = RetrofitWrapper.getInstance(sipManagerContext, true).create(AuthManageService.class).getPlatformToken(accToken);
        call.enqueue(new Callback<AuthBaseBean<String>>() {
            @Override
            public void onResponse(Call<AuthBaseBean<String>> call, Response<AuthBaseBean<String>> response) {
                AuthBaseBean<String> baseBean = response.body();
                // A reply with no body is reported to the listener as a failure, and nothing is
                // stored.
                if (baseBean == null) {
                    ToastUtil.showToast(sipManagerContext, "\u83b7\u53d6token\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u5f53\u524d\u7528\u6237\u662f\u5426\u6709\u5e94\u6025\u6307\u6325\u7cfb\u7edf\u6743\u9650\uff01");
                    if (loginListener != null) {
                        loginListener.onFailed("\u83b7\u53d6token\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                    }
                    return;
                }
                String tokenStr = baseBean.getData();
                if (StringUtils.isEmpty(tokenStr)) {
                    Toast.makeText(sipManagerContext, "\u5f53\u524d\u7528\u6237\u65e0\u5e94\u6025\u6307\u6325\u7cfb\u7edf\u6743\u9650\uff01", Toast.LENGTH_LONG).show();
                    if (loginListener != null) {
                        loginListener.onFailed("\u5f53\u524d\u7528\u6237\u65e0\u5e94\u6025\u6307\u6325\u7cfb\u7edf\u6743\u9650\uff01");
                    }
                    return;
                }
                DataModel.getInstance().token = tokenStr;

                // The token and host are saved before the follow-up requests, because getUserInfo
                // and getAccountBean read the token from DataModel when they build their
                // parameters.
                commitHost2SharePre(host, port);
                sipContext.getConfigurationService().putString("TOKEN.AppConfigurationEntry", tokenStr, true);
                getUserInfo(host, port);

                // The account request here passes empty credentials and always uses TLS. onSuccess
                // fires right after the two requests are queued, before either reply arrives, so
                // success here only means a token was obtained.
                getAccountBean("", "", true);
                if (loginListener != null) {
                    loginListener.onSuccess();
                }
            }

            @Override
            public void onFailure(Call<AuthBaseBean<String>> call, Throwable t) {
                ToastUtil.showToast(sipManagerContext, "\u63a5\u53e3\u5931\u8d25\uff0curl=" + finalBaseUrlNew);
                if (loginListener != null) {
                    loginListener.onFailed("\u63a5\u53e3\u5931\u8d25\uff0curl=" + finalBaseUrlNew);
                }
            }
        });
    }

    /**
     * First step of account login: it posts the device type, user name, hashed password and device
     * id to the token endpoint under the velvirio-core-rest/data/ path. On success it chains into
     * storing the credentials, getUserInfo and getAccountBean.
     */
    private void connectService143(String deviceType, final String username, final String password, String deviceId, String host, int port, final Boolean isTLS) {
        try {
            String baseUrlNew = StringUtils.buildURL("http", host, port, "velvirio-core-rest/data/", null).toString();
            DataModel.getInstance().setUrl(baseUrlNew);
            Map<String, String> params = new HashMap<>(2);
            params.put("deviceType", deviceType);
            params.put("accUsername", username);
            params.put("accPassword", password);
            params.put("deviceId", deviceId);

            SCLog.i(TAG, "\u5f00\u59cb\u767b\u5f55 connectService143: deviceType=" + deviceType + ", accUsername=" + username + ", deviceId=" + deviceId);
            Call<AuthBaseBean<TokenBean>> call = RetrofitWrapper.getInstance(sipManagerContext, true).create(AuthManageService.class).getTokenBean143(params);
            call.enqueue(new Callback<AuthBaseBean<TokenBean>>() {
                @Override
                public void onResponse(Call<AuthBaseBean<TokenBean>> call, Response<AuthBaseBean<TokenBean>> response) {
                    AuthBaseBean<TokenBean> baseBean = response.body();
                    // A missing body or any non-zero code counts as failure. The server message is
                    // shown when one exists, and clearing isRegisting allows the user to retry.
                    if (baseBean == null || baseBean.getCode() != 0) {
                        //登录失败
                        SCLog.i(TAG, "connectService143: onResponse: \u6570\u636e\u9519\u8bef");
                        if (baseBean != null && !TextUtils.isEmpty(baseBean.getMessage())) {
                            toastAndLog(baseBean.getMessage());
                        } else
                            toastAndLog("login fail 1");
                        isRegisting = false;
                    } else {
                        SCLog.i(TAG, "connectService143: onResponse: tokenBean= " + baseBean.getData().toString());

                        // The token goes into both DataModel for later requests and the SIP
                        // configuration; logout clears both.
                        DataModel.getInstance().token = baseBean.getData().getToken();

                        sipContext.getConfigurationService().putString("TOKEN.AppConfigurationEntry", baseBean.getData().getToken(), true);

                        // Stores the hashed password as sent, not the plain text, because
                        // connectService143 only ever receives the digest from login.
                        commitLoginData2SharePre(username, password, host, port);

                        // getUserInfo and getAccountBean run in parallel, and their replies can
                        // arrive in either order. messageHandler waits for both bits before it
                        // uses the user bean and the account data together.
                        getUserInfo(host, port);

                        getAccountBean(username, password, isTLS);

                    }
                }

                @Override
                public void onFailure(Call<AuthBaseBean<TokenBean>> call, Throwable t) {
                    // A transport failure clears the in-progress flag so another login attempt is
                    // allowed.
                    isRegisting = false;
                    toastAndLog("login fail 2");
                    SCLog.w(TAG, t.toString());
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    public String getSipIp() {
        return sipIp;
    }

    public void setSipIp(String sipIp) {
        this.sipIp = sipIp;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }


    /**
     * Fetches the service accounts for the current token, stores them in DataModel and, when SIP
     * is available, logs into SIP. It then marks the server info as loaded and starts location
     * tracking if app messaging is available.
     */
    private void getAccountBean(final String username, final String password, final boolean isTLS) {
        Map<String, String> params = new HashMap<>();
        // The token is read from DataModel, so the token reply must have stored it before this
        // call.
        params.put("token", DataModel.getInstance().token);
        params.put("types", "sip,whiteboard,basic,appMsg,video");
        SCLog.i(TAG, "\u83b7\u53d6\u5e73\u53f0ip\u53ca\u8d26\u53f7\u4fe1\u606f getAccountBean: " + params.toString());
        Call<AuthBaseBean<AccountBean>> call = RetrofitWrapper.getInstance(sipManagerContext, true).create(AuthManageService.class).getAccountBean(params);
        call.enqueue(new Callback<AuthBaseBean<AccountBean>>() {
            @Override
            public void onResponse(Call<AuthBaseBean<AccountBean>> call, Response<AuthBaseBean<AccountBean>> response) {
                AuthBaseBean<AccountBean> baseBean = response.body();
                if (baseBean != null && baseBean.getCode() == 0) {
                    DataModel.getInstance().setAccountBean(baseBean.getData());
                    if (baseBean.getData() != null) {
                        SCLog.i(TAG, "AccountBeanInfo === " + baseBean.getData().toString());
                    } else {
                        SCLog.e(TAG, "AccountBeanInfo baseBean.getData()===null");
                    }
                    // Clears the stored SIP user, password, host and port before each new SIP
                    // login, so values from an earlier account cannot remain.
                    clearSipDataInSharePre();
                    if (DataModel.isSipAvailable()) {

                        // When the SIP account has no phone number or no password, logout runs and
                        // this method returns before it sends WHAT_SERVER_INFO, so the messaging
                        // connection never starts.
                        if (StringUtils.isEmpty(baseBean.getData().getSip().getData().getSipTel())
                                || StringUtils.isEmpty(baseBean.getData().getSip().getData().getSipPwd())) {
                            ToastUtil.showToast(sipManagerContext, R.string.sip_user_or_pwd_error);
                            logout();
                            return;
                        }
                        String sipLoginIp = DataModel.getSipIp(getInstance());
                        int sipLoginPort = DataModel.getSipPort(isTLS, getInstance());
                        // 手动设置的sip地址和端口优先
                        if (!TextUtils.isEmpty(sipIp)) {
                            sipLoginIp = sipIp;
                        }
                        if (sipPort > 0) {
                            sipLoginPort = sipPort;
                        }
                        SCLog.i(TAG, "sipTel=" + baseBean.getData().getSip().getData().getSipTel() + ",sipIp xx="+sipLoginIp+",sipPort xx="+sipLoginPort+",tls="+isTLS);


                        sipContext.loginToSip(baseBean.getData().getSip().getData().getSipTel(), baseBean.getData().getSip().getData().getSipPwd(), sipLoginIp, sipLoginPort,isTLS);
                    }

                    // Sent whenever the reply code is 0, whether or not SIP was available. This
                    // sets bit 0x02 of messageHandler's load state.
                    messageHandler.sendEmptyMessage(WHAT_SERVER_INFO);

                    if (DataModel.isAppMsgAvailable()) {
                        SCLog.i(TAG, "\u5f00\u542f\u5b9a\u4f4d\u670d\u52a1");
                        // Tracking uses the same app-messaging availability check as
                        // messageHandler, and it is given the current token.
                        getGisTrailServiceManager().startService(DataModel.getGisTrailUrl(getInstance()), DataModel.getInstance().token);
                    } else {
                        SCLog.e(TAG, "\u8f68\u8ff9\u670d\u52a1\u5730\u5740\u65e0\u6548: DataModel.isAppMsgAvailable() = null");
                        Toast.makeText(sipManagerContext, "\u8f68\u8ff9\u670d\u52a1\u5730\u5740\u65e0\u6548", Toast.LENGTH_SHORT).show();
                    }
                } else if (baseBean != null && !TextUtils.isEmpty(baseBean.getMessage())) {
                    Toast.makeText(sipManagerContext, baseBean.getMessage(), Toast.LENGTH_LONG).show();
                    SCLog.e(TAG, "getAccountBean data error\uff1a" + baseBean.getMessage());
                } else {
                    Toast.makeText(sipManagerContext, "getAccountBean data error\uff1abean == null", Toast.LENGTH_LONG).show();
                    SCLog.e(TAG, "getAccountBean data error\uff1abean == null");
                }

            }

            @Override
            public void onFailure(Call<AuthBaseBean<AccountBean>> call, Throwable t) {
                Toast.makeText(sipManagerContext, "getAccountBean data error onFailure", Toast.LENGTH_LONG).show();
                SCLog.w(TAG, "getAccountBean error\uff1a" + t.toString());
            }
        });
    }

    /**
     * Fetches the user profile for the token. On success it sets up contacts, video data, the SIP
     * user id, the call receiver, the heartbeat, the keep-alive service and the notification
     * receiver, then sets load bit 0x01.
     */
    private void getUserInfo(final String host, final int port) {
        try {
            String baseUrlNew = StringUtils.buildURL("http", host, port, "velvirio-core-rest/data/", null).toString();
            // Resets the shared base URL to the data path, overwriting any URL set by an earlier
            // step in this login.
            DataModel.getInstance().setUrl(baseUrlNew);

            Map<String, String> params = new HashMap<>();
            params.put("token", DataModel.getInstance().token);

            Call<AuthBaseBean<UserBean>> call = RetrofitWrapper.getInstance(sipManagerContext, true).create(AuthManageService.class).getUserInfo(params);
            call.enqueue(new Callback<AuthBaseBean<UserBean>>() {
                @Override
                public void onResponse(Call<AuthBaseBean<UserBean>> call, Response<AuthBaseBean<UserBean>> response) {
                    AuthBaseBean<UserBean> baseBean = response.body();
                    // Success needs code 0 and a non-zero org member id; a zero id falls into the
                    // else branch and is reported as an account binding error.
                    if (baseBean != null && baseBean.getCode() == 0 && baseBean.getData().getOrgMemberId() != 0) {
                        //登录成功

                        DataModel.getInstance().setUserBean(baseBean.getData());
                        try {
                            // If the contact manager rejects the host and port, the login stops
                            // before the user-info bit is set, and the call receiver and heartbeat
                            // are not started.
                            ContactManager.getInstance(sipManagerContext).init(DataModel.getInstance().token, host, port, baseBean.getData().getUserId());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(sipManagerContext, "\u901a\u8baf\u5f55\u8fdc\u7a0b\u5730\u5740\u8bbe\u7f6e\u5931\u8d25");
                            isRegisting = false;
                            return;
                        }

                        VideoDataManager.getInstance().init(sipManagerContext, baseBean.getData().getUserId());
                        sipContext.setUserId(baseBean.getData().getUserId());
                        messageHandler.sendEmptyMessage(WHAT_USER_INFO);
                        // The call receiver is registered only at this point, so incoming calls
                        // are handled only after the user id is known.
                        SipCallReceiver.register(sipManagerContext, sipCallReceiver);

                        isRegisting = false;
                        // 发送心跳保活
                        keepAlive();
                        // 登录期间保活服务与消息通知
                        KeepAliveService.isStopService = false;
                        sipManagerContext.startService(new Intent(sipManagerContext, KeepAliveService.class));
                        // The null check keeps repeated successful logins from registering a
                        // second notification receiver.
                        if (notificationReceiver == null) {
                            notificationReceiver = new NotificationReceiver();
                            notificationReceiver.registerReceiver(sipManagerContext);
                        }
                    } else {
                        if (baseBean != null && !TextUtils.isEmpty(baseBean.getMessage())) {
                            Toast.makeText(sipManagerContext, baseBean.getMessage(), Toast.LENGTH_LONG).show();
                        } else if (baseBean != null && baseBean.getData().getOrgMemberId() == 0) {
                            Toast.makeText(sipManagerContext, "account binding error", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(sipManagerContext, "getUserInfo bean error", Toast.LENGTH_LONG).show();
                            SCLog.w(TAG, "getUserInfo bean == null");
                        }
                        isRegisting = false;
                    }
                }

                @Override
                public void onFailure(Call<AuthBaseBean<UserBean>> call, Throwable t) {
                    Toast.makeText(sipManagerContext, "getUserInfo bean error", Toast.LENGTH_LONG).show();
                    SCLog.w(TAG, t.toString());
                    isRegisting = false;
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 心跳保活请求
     */
    private void keepAlive() {
        // The heartbeat is scheduled only once per login session. Each tick reads the current
        // token and MAC address, so a token saved later is picked up. The arguments passed to
        // start are 1 and 30000, and the reply is only logged.
        if (clockManager == null) {
            clockManager = new cn.jaldevel.sc_sip.utils.ClockManager();
            clockManager.init(sipManagerContext);
            clockManager.start(new Runnable() {
                @Override
                public void run() {
                    String token = DataModel.getInstance().token;
                    //mac地址
                    String macAddress = NetUtils.getMacAddress(sipContext);
                    RetrofitWrapper.getInstance(sipManagerContext).create(AuthManageService.class)
                            .getHeartBeat(token, "sip", macAddress)
                            .enqueue(new Callback<AuthBaseBean<Object>>() {
                                @Override
                                public void onResponse(Call<AuthBaseBean<Object>> call, Response<AuthBaseBean<Object>> response) {
                                    SCLog.i(TAG, "SipMainActivity:Heart Beating success");
                                }

                                @Override
                                public void onFailure(Call<AuthBaseBean<Object>> call, Throwable t) {
                                    SCLog.e(TAG, "SipMainActivity:Heart Beating failure ");

                                }
                            });
                }
            }, 1, 30L * 1000);
        }
    }


    /**
     * Saves the account user name and password along with the host and port. It records the
     * first-login time only when none has been stored yet, then commits all the changes at once.
     */
    private void commitLoginData2SharePre(String username, String password, String host, int port) {
        SipConfigurationService service = this.sipContext.getConfigurationService();
        service.putString("ACCUSERNAME.AppConfigurationEntry", username);
        service.putString("ACCPASSWORD.AppConfigurationEntry", password);
        commitHost2SharePre(host, port);
        //首次登录时间
        if (TextUtils.isEmpty(service.getString("TIME.SipConfigurationEntry", ""))) {
            service.putString("TIME.SipConfigurationEntry", DateUtils.formatDetail(new Date()));
        }
        service.commit();
    }

    /** 登录服务器的地址和端口（账号登录与令牌登录都保存） */
    private void commitHost2SharePre(String host, int port) {
        // Writes the same host and port under two key pairs. This method never calls commit; in
        // the account path, commitLoginData2SharePre commits right after calling it.
        SipConfigurationService service = this.sipContext.getConfigurationService();
        service.putString("ACCOUTHOST.AppConfigurationEntry", host);
        service.putInt("ACCOUTPORT.AppConfigurationEntry", port);
        service.putString("ACCHOST.AppConfigurationEntry", host);
        service.putInt("ACCPORT.AppConfigurationEntry", port);
    }

    /**
     * Empties the stored SIP user, password and host, and sets the port to zero; getAccountBean
     * calls this before every SIP login.
     */
    private void clearSipDataInSharePre() {
        SipConfigurationService service = this.sipContext.getConfigurationService();
        service.putString("USERNAME.SipConfigurationEntry", "");
        service.putString("PASSWORD.SipConfigurationEntry", "");
        service.putString("HOST.SipConfigurationEntry", "");
        service.putInt("PORT.SipConfigurationEntry", 0);
        service.commit();
    }


    /**
     * Sets up the business log and a separate SIP log. Each is written daily and kept for seven
     * days. The crash handler is set up after this block even if log setup throws, because it sits
     * outside the try.
     */
    public void initLogPrint() {
        //初始化日志
        try {
            String dir = "velvirio" + File.separator + sipManagerContext.getPackageName() + File.separator + "log"
                    + File.separator + "biz_log";

            // From Android 11 (API level 30) onward, the business log directory drops the leading
            // velvirio/package segments. For example, on API 29 it is
            // velvirio/<package>/log/biz_log, and on API 30 it is log/biz_log; the SIP log
            // directory below does not change with the version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dir = "log"
                        + File.separator + "biz_log";
            }

            SCLog.setDefaultLogConfig(
                    new LogConfig.Builder()
                            .setDirectory(dir)
                            .setContext(sipManagerContext)
                            .setDaily(true)
                            .setRetentionPeriodDay(7)//保存7天的日志
                            .setFileNameSuffix("txt")//保存文件的后缀名
                            .build());
            String packageName = null;
            // The SIP log filter uses the runtime package of SipLogHelper, and a fixed name is
            // used only when the class loader reports no Package.
            Package pack = SipLogHelper.class.getPackage();
            if (pack != null) {
                packageName = pack.getName();
            } else {
                packageName = "cn.velvirio.uni-app.sip_log";
            }
            SCLog.initLogConfig(
                    new LogConfig.Builder()
                            .setPackageName(packageName)
                            .setDirectory("velvirio" + File.separator + sipManagerContext.getPackageName() + File.separator + "log"
                                    + File.separator + "sip_log")
                            .setDaily(true)
                            .setRetentionPeriodDay(7)//保存7天的日志
                            .setFileNamePrefix("sip_log")
                            .setFileNameSuffix("log")//保存文件的后缀名
                            .build());
            SCLog.i(TAG, "\u521d\u59cb\u5316\u65e5\u5fd7\u6210\u529f");
        } catch (Exception e) {
            Log.e(TAG, "\u521d\u59cb\u5316\u65e5\u5fd7\u5931\u8d25" + e.toString());
        }
        CrashHandler.getInstance().init(sipManagerContext, sipManagerContext.getPackageName());//crash
    }


    /**
     * Writes each video default only when its key is missing, so values changed later through
     * configuration survive the init call that runs on every login.
     */
    private void initConfig() {
        SipConfigurationService service = this.sipContext.getConfigurationService();
        if (!service.contains("VIDEO_RS_ROTATE_FRONT.SipConfigurationEntry"))
            service.putInt("VIDEO_RS_ROTATE_FRONT.SipConfigurationEntry", -90);
        if (!service.contains("VIDEO_LOCAL_ROTATE_FRONT.SipConfigurationEntry"))
            service.putInt("VIDEO_LOCAL_ROTATE_FRONT.SipConfigurationEntry", 90);
        if (!service.contains("VIDEO_RS_ROTATE_BACK.SipConfigurationEntry"))
            service.putInt("VIDEO_RS_ROTATE_BACK.SipConfigurationEntry", 90);
        if (!service.contains("VIDEO_LOCAL_ROTATE_BACK.SipConfigurationEntry"))
            service.putInt("VIDEO_LOCAL_ROTATE_BACK.SipConfigurationEntry", 90);

        service.commit();
    }


    /**
     * Responds to a registration change only while a call screen is in front and another activity
     * is below it. It shows the reason in a dialog on the activity below, reusing that dialog only
     * when it belongs to the same activity.
     */
    private void handleAccountChange(Intent intent) {
        SipRegEvent regArgs = intent.getParcelableExtra("EXTRA_SipEventArgsREG_ARGS");
        if (regArgs != null) {
            Activity currentAct = AppActivities.instance().current();
            Activity secondAct = AppActivities.instance().secondActivity();
            if (currentAct != null && secondAct != null && currentAct.getClass().equals(CallActivity.class)) {
                // A dialog built for an earlier activity is replaced, because its context would no
                // longer match the activity now below the call screen.
                if (accountChangeDialog == null || accountChangeDialog.getContext() != secondAct) {
                    accountChangeDialog = new BaseDialog(secondAct).builder();
                }
                accountChangeDialog
                        .setMessage("\u901a\u8bdd\u8fde\u63a5\u65ad\u5f00\uff1a\n" + regArgs.reason)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setNegativeButtonHide(true);
                // The message is updated even when the dialog is already showing, but show is
                // skipped then, so it is never stacked twice.
                if (!accountChangeDialog.isShowing()) {
                    accountChangeDialog.show();
                }
            }
        }
    }

    public SipAppComponent getDaggerSipAppComponent() {
        return daggerSipAppComponent;
    }

    public SipContext getSipContext() {
        return sipContext;
    }

    public Context getContext() {
        return sipManagerContext;
    }

    public GisTrailServiceManager getGisTrailServiceManager() {
        return gisTrailServiceManager;
    }

    public boolean isInner() {
        return isInner;
    }

    public void setInner(boolean inner) {
        isInner = inner;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Uses a short toast and an error-level log for every message, including ordinary validation
     * failures.
     */
    private void toastAndLog(String msg) {
        Toast.makeText(sipManagerContext, msg, Toast.LENGTH_SHORT).show();
        SCLog.e(TAG, msg);
    }

    //SHA-256 十六进制摘要
    private String sha(String s) {
        // Empty or null input gives an empty string without hashing, and a missing algorithm gives
        // an empty string as well.
        if (TextUtils.isEmpty(s))
            return "";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("sha-256");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns the signed byte into 0 to 255, and single digits get a leading
                // zero. For example, byte -1 becomes 255, which gives "ff", and byte 10 gives "a",
                // which becomes "0a"; the result is always 64 hex characters.
                String str = Integer.toHexString(b & 0xff);
                if (str.length() == 1) {
                    str = '0' + str;
                }
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    public String getToken() {
        return DataModel.getInstance().token;
    }

    /**
     * Full teardown: it logs out only when a token is present, then shuts down the SIP context and
     * the per-context managers. It needs init to have run earlier, because getMessageManager is
     * called without a null check.
     */
    public void destroyScSip() {
        SCLog.i(TAG, "------onDestroy-------");
        if (DataModel.getInstance().token != null) {
            logout();
        }
        if (sipContext != null) {
            sipContext.destroyContentProvider();
            sipContext.shutdown();
        }
        if (sipManagerContext != null) {
            ContactManager.getInstance(sipManagerContext).shutdown();
            PhoneInfoDBManager.getInstance(sipManagerContext).destroy();

            getMessageManager().shutdown();
        }
    }

    /**
     * Undoes a login in roughly the reverse order. Tracking and push stop first, then the
     * DataModel state and stored token are cleared, then the SIP session, heartbeat, call
     * receiver, keep-alive service and notification receiver go. Messaging, contacts and the
     * database shut down last, and finally every tracked activity finishes.
     */
    public void logout() {
        SCLog.i(TAG, "------logout ok -------");
        if (gisTrailServiceManager != null) {
            gisTrailServiceManager.stopService();
        }
        PahoHepler.getInstance().disconnect();
        DataModel.getInstance().clear();
        if (sipContext != null) {
            // The stored token is cleared before logoutSip, so a restart after this point finds no
            // token.
            sipContext.getConfigurationService().putString("TOKEN.AppConfigurationEntry", "", true);
            sipContext.logoutSip();
            sipContext.destroyContentProvider();
        }
        if (clockManager != null) {
            clockManager.destroy();
            clockManager = null;
        }
        if (sipManagerContext != null) {
            SipCallReceiver.unregister(sipManagerContext, sipCallReceiver);
            // The flag is set before stopService, so the keep-alive service can tell a deliberate
            // stop from a stop by the system.
            KeepAliveService.isStopService = true;
            sipManagerContext.stopService(new Intent(sipManagerContext, KeepAliveService.class));
            if (notificationReceiver != null) {
                notificationReceiver.unregisterReceiver(sipManagerContext);
                notificationReceiver = null;
            }
        }

        if (sipManagerContext != null) {
            getMessageManager().shutdown();
            ContactManager.getInstance(sipManagerContext).shutdown();
            DBManager.getInstance(sipManagerContext).destroy();
        }
        PahoHepler.getInstance().disconnect();

        AppActivities.instance().finishAll();
    }

    /**
     * 加载未读消息
     */
    public void loadMsg() {
        if (sipContext == null) {
            return;
        }
        if (!sipContext.isRegistered()) {
            SCLog.e(TAG, "loadMsg()\uff1a\u52a0\u8f7d\u672a\u8bfb\u6d88\u606f\u6570\uff0csip\u670d\u52a1\u672a\u6ce8\u518c");
            return;
        }

        AsyncTask<MessageManager, Void, List<MsgItem>> task
                = new AsyncTask<MessageManager, Void, List<MsgItem>>() {
            @Override
            protected List<MsgItem> doInBackground(MessageManager... messageManagers) {
                if (messageManagers == null || messageManagers.length == 0)
                    return null;

                MessageManager msgManager = messageManagers[0];
                if (!msgManager.isConnect()) {
                    return null;
                }
                Long userId = null;
                // With no user bean, userId stays null and the conversation lookup gets null.
                if (DataModel.getInstance().getUserBean() != null) {
                    userId = (long) DataModel.getInstance().getUserBean().getUserId();
                }
                List<Conversation> conversations = msgManager.getDaoManager().getConversations(userId);
                List<MsgItem> data = new ArrayList<MsgItem>();


                for (Conversation c : conversations) {
                    MessageInfo messageInfo = msgManager.getDaoManager().getMessageInfoByUUID(c.getLastMsgId());
                    MsgItem item = null;
                    // A conversation whose last message is missing still produces an item, with
                    // empty content and no time, so its unread count is still counted.
                    if (messageInfo == null) {
                        item = new MsgItem(c.getName(), "", null);
                    } else {
                        String content = messageInfo.getMessage();
                        // Video, image and voice messages replace their body with fixed
                        // placeholder labels; every other type keeps its text.
                        if (messageInfo.getType() == MessageType.TYPE_VIDEO) {
                            content = "[\u89c6\u9891]";
                        } else if (messageInfo.getType() == MessageType.TYPE_IMAGE) {
                            content = "[\u56fe\u7247]";
                        } else if (messageInfo.getType() == MessageType.TYPE_VOICE) {
                            content = "[\u97f3\u9891]";
                        }
                        item = new MsgItem(c.getName(), content, MessageManager.parserTimeStr2Date(c.getSendTime()));
                    }
                    item.convrId = c.getId();
                    item.unreadCount = msgManager.getDaoManager().getUnreadCountByConvrId(c.getId());
                    data.add(item);
                }
                return data;
            }

            @Override
            protected void onPostExecute(List<MsgItem> msgItems) {
                if (msgItems == null) {
                    return;
                }
                // Only positive counts are added. For example, counts 2, 0 and 5 give 7, and this
                // total is sent even when it is zero.
                int unReadCount = 0;
                for (MsgItem item : msgItems) {
                    if (item.unreadCount > 0) {
                        unReadCount = unReadCount + item.unreadCount;
                    }
                }
                Log.d(TAG, "unread msg count:" + unReadCount);
                Intent intent = new Intent(SC_UPDATE_MSG);
                intent.putExtra(SC_UPDATE_MSG_COUNT, unReadCount);
                sipManagerContext.sendBroadcast(intent);
            }
        };
        // The message manager is passed as the task argument, and doInBackground returns null if
        // it is missing.
        task.executeOnExecutor(ThreadPoolManager.getInstance().getCommonExecutor(), getInstance().getMessageManager());
    }

    /**
     * 登录成功之后更新联系人数据
     */
    public void updateContact() {
        if (sipManagerContext != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ContactManager.getInstance(sipManagerContext).clearLocalData();
                        ContactManager.getInstance(sipManagerContext).getLocalContactManager().loadLocalData();
                        ContactManager.getInstance(sipManagerContext).loadRemoteData();
                    } catch (Exception e) {
                        SCLog.w(TAG, e.getMessage());
                    }
                }
            }).start();
        }
    }


    /**
     * Third-party login with the same checks as login, except that it shows a toast when a login
     * is already in progress. The token request is handled by connectThirdService.
     */
    public void loginThird(Context context, String host, String port, String user, boolean isTLS) {
        SCLog.i(TAG, "-----login-----");
        if (this.sipContext == null) {
            // Initialize the SipContext
            initSipContext(context);
        }
        init(context);
        SCLog.i(TAG, "login : host=" + host + ", port=" + port + ", user=" + user);

        if (isRegisting) {
            toastAndLog("login ing");
            return;
        }
        if (TextUtils.isEmpty(host) || !isIp(host)) {
            toastAndLog("ip error");
            return;
        }
        if (TextUtils.isEmpty(port) || !port.matches("\\d{1,5}") || Integer.parseInt(port) <= 0 || Integer.parseInt(port) > 65535) {
            toastAndLog("port error");
            return;
        }
        if (this.sipContext == null) {
            toastAndLog("sipContext = null");
            return;
        }
        if (!this.sipContext.isNetworkReady()) {
            toastAndLog("Network error");
            return;
        }
        isRegisting = true;
        messageHandler.sendEmptyMessage(WHAT_LOGIN);
        //设备类型，用户名，密码，设备唯一识别码，服务器地址，端口
        String deviceId = NetUtils.getMacAddress(this.sipContext);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }
        connectThirdService("sip", user, sha("abc123"), deviceId, host, Integer.parseInt(port), isTLS);

    }


    /**
     * Requests a token from the third-party endpoint using only the device type, user name and
     * device id. On success it follows the same storage, user-info and account steps as
     * connectService143.
     */
    private void connectThirdService(final String deviceType,
                                     final String username,
                                     final String username_pwd,
                                     String deviceId, String host, int port,
                                     final Boolean isTLS) {
        try {
            // The base URL here has an empty path; getUserInfo later replaces it with the data
            // path.
            String baseUrlNew = StringUtils.buildURL("http", host, port, "", null).toString();
            DataModel.getInstance().setUrl(baseUrlNew);
            Map<String, String> params = new HashMap<>(2);
            params.put("deviceType", deviceType);
            params.put("accUsername", username);
            params.put("deviceId", deviceId);

            SCLog.i(TAG, "\u5f00\u59cb\u767b\u5f55 connectThirdService: " + params.toString());
            Call<AuthBaseBean<TokenBean>> call = RetrofitWrapper.getInstance(sipManagerContext, true).create(AuthManageService.class).getThirdLoginToken(params);
            call.enqueue(new Callback<AuthBaseBean<TokenBean>>() {
                @Override
                public void onResponse(Call<AuthBaseBean<TokenBean>> call, Response<AuthBaseBean<TokenBean>> response) {
                    AuthBaseBean<TokenBean> baseBean = response.body();
                    // The failure handling matches connectService143: the server message or a
                    // fixed text is shown, and clearing isRegisting allows a retry.
                    if (baseBean == null || baseBean.getCode() != 0) {
                        //登录失败
                        SCLog.i(TAG, "connectThirdService: onResponse: \u6570\u636e\u9519\u8bef");
                        if (baseBean != null && !TextUtils.isEmpty(baseBean.getMessage())) {
                            toastAndLog(baseBean.getMessage());
                        } else
                            toastAndLog("login fail 1");
                        isRegisting = false;
                    } else {
                        SCLog.i(TAG, "connectThirdService: onResponse: tokenBean= " + baseBean.getData().toString());

                        DataModel.getInstance().token = baseBean.getData().getToken();

                        SipManager.sipContext.getConfigurationService().putString("TOKEN.AppConfigurationEntry", baseBean.getData().getToken(), true);

                        commitLoginData2SharePre(username, username_pwd, host, port);

                        getUserInfo(host, port);

                        getAccountBean(username, username_pwd, isTLS);

                    }
                }

                @Override
                public void onFailure(Call<AuthBaseBean<TokenBean>> call, Throwable t) {
                    isRegisting = false;
                    toastAndLog("login fail 2");
                    SCLog.w(TAG, t.toString());
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Built with no explicit Looper, so it runs on the thread that created the singleton. Its
     * callback keeps loadState across messages.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        // Bit 0x01 means the user info has loaded and bit 0x02 means the server info has loaded;
        // only WHAT_LOGIN resets it to 0.
        private int loadState = 0;

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case WHAT_LOGIN:
                    loadState = 0;
                    break;
                case WHAT_USER_INFO:
                    loadState |= 0x01;
                    break;
                case WHAT_SERVER_INFO:
                    loadState |= 0x02;
                    break;
                default:
                    break;
            }
            // 用户信息和服务器信息都已获取
            if (0x03 == loadState) {
                if (DataModel.isAppMsgAvailable()) {
                    // The user bean is dereferenced without a check; it is non-null here because
                    // bit 0x01 is set only after getUserInfo has stored it.
                    String uri = getMessageManager().connect(
                            DataModel.getAppMsgUrl(SipManager.this),
                            DataModel.getInstance().token,
                            DataModel.getInstance().getUserBean().getUserId());
                    DataModel.getInstance().setMessageUrl(uri);
                } else {
                    SCLog.e(TAG, "\u6d88\u606f\u670d\u52a1\u5730\u5740\u65e0\u6548");
                }


                // Push is configured and connected only when its address is available; logout
                // disconnects it.
                if(DataModel.isApolloAvailable()) {
                    PahoHepler.getInstance().initConfig(SipManager.this);
                    PahoHepler.getInstance().connect();
                }else {
                    SCLog.e(TAG, "\u63a8\u9001\u670d\u52a1\u5730\u5740\u65e0\u6548");
                }


                // Contacts load on a separate thread so the handler thread is not blocked; local
                // data loads before remote data, and errors are only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContactManager.getInstance(sipManagerContext).loadLocalData();
                            //加载远程联系人
                            ContactManager.getInstance(sipManagerContext).loadRemoteData();
                        } catch (Exception e) {
                            SCLog.w(TAG, e.getMessage());
                        }

                    }
                });
                thread.start();
            }
            return true;
        }
    });

    /**
     * Callback for loginWithUserName. onFailed receives the same text that was shown in the toast,
     * and onSuccess fires once a token is obtained.
     */
    public interface LoginListener {
        void onSuccess();

        void onFailed(String reason);
    }


    /**
     * Returns the longitude rounded to three decimals in the default locale, or an empty buffer
     * when there is no tracking manager or its latitude reads exactly 0. For example, 116.40739
     * gives "116.407".
     */
    public StringBuffer getLongitude() {
        StringBuffer sbuf = new StringBuffer();
        if (gisTrailServiceManager != null && gisTrailServiceManager.getLatitude() != 0) {
            sbuf.append(String.format("%.3f", gisTrailServiceManager.getLongitude()));
        }
        return sbuf;
    }

    /**
     * Returns the latitude rounded to three decimals, or an empty buffer under the same
     * conditions. For example, 39.90469 gives "39.905".
     */
    public StringBuffer getLatitude() {
        StringBuffer sbuf = new StringBuffer();
        if (gisTrailServiceManager != null && gisTrailServiceManager.getLatitude() != 0) {
            sbuf.append(String.format("%.3f", gisTrailServiceManager.getLatitude()));
        }
        return sbuf;
    }
}
