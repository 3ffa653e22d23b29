/*
 * Keeps one Baidu LocationClient reporting fixes at an interval read from the SIP configuration,
 * or none when that interval is 0. onStartCommand and the ACTION_RESTART broadcast both reread the
 * settings, stop any running client and have startLocationClient build a new one on a short-lived
 * thread after 200 ms; stopCount, guarded by the service lock, lets a later stop cancel that
 * pending build. Each fix must pass locationResultCheck and a coordinate test; it is then kept in
 * the static locationResult, broadcast inside the app package and, when available, forwarded to
 * the GIS trail manager.
 */
package cn.velvirio.sc_uni_app.service;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import cn.velvirio.sc_uni_app.SipManager;
import cn.jaldevel.sc_sip.SipConfigurationService;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import velvirio.cn.sc_base.log.SCLog;

public class LocationService extends Service {

    /**
     * Static, so getLocationResult reads the latest accepted fix without a service reference;
     * cleared on every start and restart, so it stays null until the next fix passes all checks.
     */
    private static BDLocation locationResult;

    /**
     * Process-wide count of fixes that passed locationResultCheck and were logged; it is never
     * reset, and it also counts fixes later dropped by the coordinate test.
     */
    private static int LOCATION_COUNTS = 0;

    /**
     * Start and destroy null this after stopping it, while the restart receiver only stops it and
     * leaves the reference until a delayed start replaces it.
     */
    private LocationClient locationClient = null;

    /**
     * Counts the stops of the client; a delayed start requested before the latest stop builds no
     * client. Written, like locationClient, only under this service's lock, which the start
     * thread takes too.
     */
    private int stopCount = 0;

    /**
     * In seconds, like the configured value; buildClient multiplies by 1000, so 30 becomes a
     * 30000 ms scan span.
     */
    private int updateTime = 30;

    /**
     * True selects the device-sensor mode in buildClient and makes locationResultCheck refuse
     * network, offline and cache fixes.
     */
    private boolean onlyGps = false;

    private static final String TAG = LocationService.class.getCanonicalName();

    /**
     * 服务重新启动
     */
    public static final String ACTION_RESTART = TAG + ".action_restart";

    public static final String ACTION_LOCATION_RESULT = TAG + ".action_location_result";

    public static final String EXTRA_LONGITUDE = TAG + ".longitude";

    public static final String EXTRA_LATITUDE = TAG + ".latitude";

    private RestartLocationReceiver receiver;

    public LocationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SCLog.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SCLog.i(TAG, "onStart");

        // A start can arrive while the service already runs, so the previous receiver is
        // unregistered first; keeping both would deliver each restart broadcast twice.
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
        receiver = new RestartLocationReceiver();
        IntentFilter filter = new IntentFilter(ACTION_RESTART);
        registerReceiver(receiver, filter);

        // 将当前数据置空
        locationResult = null;

        SipContext sipContext = SipManager.sipContext;
        SCLog.i(TAG, "onStart 111 updateTime=" + updateTime + ", onlyGps=" + onlyGps);
        // Without a SIP context the previous values are kept; on the very first start that means
        // 30 seconds.
        if (null != sipContext) {
            SipConfigurationService sipConfigurationService = sipContext.getConfigurationService();
            updateTime = sipConfigurationService.getInt("GENERIC_LOCATION_SPACE_TIME", 30);
            onlyGps = sipConfigurationService.getBoolean("GENERIC_LOCATION_ONLY_GPS", false);
            SCLog.i(TAG, "onStart 222 updateTime=" + updateTime + ", onlyGps=" + onlyGps);
        }

        // A running client is stopped, and a pending delayed start cancelled, before a new one is
        // built so two clients never report at the same time.
        synchronized (this) {
            stopCount++;
            if (null != locationClient && locationClient.isStarted()) {
                locationClient.stop();
                locationClient = null;
            }
        }
        // An interval of 0 turns tracking off: the client was already stopped above, so none runs
        // until a start or restart brings a nonzero value.
        if (updateTime == 0) {
            SCLog.e(TAG, "onStart return 333 updateTime=" + updateTime + ", onlyGps=" + onlyGps);
            return super.onStartCommand(intent, flags, startId);
        }
        SCLog.i(TAG, "onStart 444 updateTime=" + updateTime + ", onlyGps=" + onlyGps);
        startLocationClient(updateTime, onlyGps);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        synchronized (this) {
            // Bumping stopCount here cancels a delayed start still in its 200 ms pause, so no
            // client is built after the service is gone.
            stopCount++;
            if (null != locationClient && locationClient.isStarted()) {
                locationClient.stop();
                locationClient = null;
            }
        }
        // The stack trace of a fresh Throwable records which call path destroyed the service.
        SCLog.i(TAG, "onDestroy\n" + Log.getStackTraceString(new Throwable()));
        super.onDestroy();
    }

    /**
     * 延迟启动定位客户端
     */
    public void startLocationClient(final int updateTime, final boolean onlyGps) {
        SCLog.i(TAG, "startLocationClient: updateTime=" + updateTime + ", onlyGps=" + onlyGps);
        // The client is built on a background thread after a 200 ms pause, so locationClient stays
        // null, or keeps its old value, until that thread assigns it. A stop or destroy within the
        // pause cancels this start.
        final int stops = stopCount;
        // stops holds the counter as it was when the start was requested. Example: onStartCommand
        // raises the count to 3 and this captures 3; a restart within 200 ms raises it to 4, so
        // this thread returns and only the restart's own thread, which captured 4, builds a
        // client.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the pause short; the build below still runs if no
                    // stop intervened.
                    e.printStackTrace();
                }
                synchronized (LocationService.this) {
                    if (stops != stopCount) {
                        return;
                    }
                    // Building and starting under the lock means a concurrent stop sees either no
                    // client or the one just assigned, never a half-built one.
                    locationClient = buildClient(updateTime, onlyGps); // 创建定位客户端
                    if (null != locationClient) {
                        SCLog.i(TAG, "startLocationClient: locationClient.start  " + locationClient.getVersion());
                        locationClient.start();
                    } else {
                        SCLog.e(TAG, "startLocationClient: locationClient=null");
                    }
                }
            }
        }).start();
    }

    private LocationClient buildClient(int updateTime, boolean onlyGps) {
        LocationClient locationClient = new LocationClient(getApplicationContext());
        //设置定位条件
        LocationClientOption option = new LocationClientOption();
        // 打开gps
        option.setOpenGps(true);
        // 设置坐标系
        option.setCoorType("bd09ll");
        option.setEnableSimulateGps(false); // 设置是否虚拟定位
        // Otherwise the high-accuracy mode is used, whose network, offline and cache fixes
        // locationResultCheck then accepts.
        if (onlyGps) {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        }
        option.setProdName("cn.velvirio.sc_jx");
        // 设置扫描间隔
        option.setScanSpan(updateTime * 1000);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A null fix is reported to the user and dropped, leaving locationResult at its
                // previous value.
                if (null == location) {
                    ToastUtil.showToast(getApplicationContext(), "定位失败");
                    SCLog.e(TAG, "定位失败: location=null");
                    return;
                }
                // Refused types are dropped before logging and counting; locationResultCheck shows
                // its own toasts.
                if (!locationResultCheck(location)) {
                    SCLog.e(TAG, "定位失败: locationResultCheck error");
                    return;
                }
                StringBuffer sb = new StringBuffer(256);
                sb.append("Time : ");
                sb.append(location.getTime());
                sb.append("\nError code : ");
                sb.append(location.getLocType());
                sb.append("\nLatitude : ");
                sb.append(location.getLatitude());
                sb.append("\nLongtitude : ");
                sb.append(location.getLongitude());
                sb.append("\nRadius : ");
                sb.append(location.getRadius());
                int type = location.getLocType();
                if (type == BDLocation.TypeGpsLocation) {
                    sb.append("\nSpeed : ");
                    sb.append(location.getSpeed());
                    sb.append("\nSatellite : ");
                    sb.append(location.getSatelliteNumber());
                }
                LOCATION_COUNTS ++;
                sb.append("\n检查位置更新次数：").append(LOCATION_COUNTS);
                SCLog.i(TAG, sb.toString());

                // Zero or near-zero coordinates are refused; since the test is a plain less-than,
                // a negative value such as -0.5 is refused too.
                if (location.getLongitude() < 0.000001 || location.getLatitude() < 0.000001) {
                    SCLog.e(TAG, "定位结果不正确");
                    return;
                }

                // Stored before broadcasting, so a receiver of ACTION_LOCATION_RESULT that calls
                // getLocationResult sees this same fix.
                locationResult = location;
                sendLocationResult(location.getLongitude(), location.getLatitude());
                // Without a GIS trail manager the fix is still stored and broadcast, only not
                // forwarded.
                if (SipManager.getInstance().getGisTrailServiceManager() == null) {
                    SCLog.e(TAG, "SipManager.getInstance().getGisTrailServiceManager() == null");
                    return;
                }
                SipManager.getInstance().getGisTrailServiceManager().sendLocation(location.getLongitude(), location.getLatitude());
            }
        });
        return locationClient;
    }

    // 检查定位结果是否可用
    public boolean locationResultCheck(BDLocation location) {
        // GPS fixes are accepted; network, offline and cache fixes are accepted only when onlyGps
        // is false, and return with no toast when refused. Every other type, default included,
        // ends with ret false and gets the generic toast below, except code 67, which shows its
        // own toast and returns early so it is not toasted twice. Example: a network fix with
        // onlyGps true returns false silently.
        boolean ret = false;
        switch (location.getLocType()) {
            case BDLocation.TypeGpsLocation: {
                ret = true;
                SCLog.i(TAG, "BDLocation: gps:" + location.getLongitude() + "," + location.getLatitude());
                break;
            }
            case BDLocation.TypeNetWorkLocation: {
                SCLog.i(TAG, "BDLocation: network:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;
            }
            case BDLocation.TypeOffLineLocation: {
                SCLog.i(TAG, "BDLocation: offline:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;
            }
            case BDLocation.TypeServerError: {
                SCLog.e(TAG, "BDLocation: server定位失败，没有对应的位置信息。定位结果无效。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            case BDLocation.TypeNetWorkException: {
                SCLog.e(TAG, "BDLocation: 网络连接失败。定位结果无效。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            case 67: {
                ToastUtil.showToast(getApplicationContext(), "定位失败,请到无遮蔽的空旷地方");
                SCLog.e(TAG, "BDLocation: 定位失败,请到无遮蔽的空旷地方。\n" + location.getLocTypeDescription());
                return false;
            }
            case BDLocation.TypeCacheLocation: {
                SCLog.i(TAG, "BDLocation: cache:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;
            }
            case BDLocation.TypeNone: {
                SCLog.e(TAG, "BDLocation: 无效定位结果。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            case 162: {
                SCLog.e(TAG, "BDLocation: 请求串密文解析失败。定位结果无效。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            case BDLocation.TypeCriteriaException: {
                SCLog.e(TAG, "BDLocation: 扫描整合定位依据失败。定位结果无效。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            case 505: {
                SCLog.e(TAG, "BDLocation: key不存在或者非法。定位结果无效。\n" + location.getLocTypeDescription());
                ret = false;
                break;
            }
            default: {
                break;
            }
        }
        if (!ret) {
            ToastUtil.showToast(getApplicationContext(), "定位失败");
        }
        return ret;
    }

    /**
     * Returns null until a fix has been accepted since the latest start or restart; onDestroy does
     * not clear it, so the last fix outlives the service.
     */
    public static BDLocation getLocationResult() {
        return locationResult;
    }

    // 广播定位结果
    private void sendLocationResult(double longitude, double latitude) {
        Application application = getApplication();
        // Without an Application the broadcast is skipped, though locationResult was already set.
        if (application == null) {
            return;
        }

        Intent intent = new Intent(ACTION_LOCATION_RESULT);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(application.getPackageName());
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        application.sendBroadcast(intent);
    }

    public class RestartLocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            if (!ACTION_RESTART.equals(data.getAction())) {
                return;
            }

            // 将当前数据置空
            locationResult = null;

            SipContext sipContext = SipManager.sipContext;
            // As in onStartCommand, without a SIP context the previous values are kept.
            if (null != sipContext) {
                SipConfigurationService sipConfigurationService = sipContext.getConfigurationService();
                updateTime = sipConfigurationService.getInt("GENERIC_LOCATION_SPACE_TIME", 30);
                onlyGps = sipConfigurationService.getBoolean("GENERIC_LOCATION_ONLY_GPS", false);
            }
            // The increment cancels any start still pending from onStartCommand, so only the start
            // requested below can build a client.
            synchronized (LocationService.this) {
                stopCount++;
                if (null != locationClient && locationClient.isStarted()) {
                    locationClient.stop();
                }
            }
            // As in onStartCommand, an interval of 0 leaves tracking off after the stop above.
            if (updateTime == 0) {
                return;
            }
            startLocationClient(updateTime, onlyGps);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
