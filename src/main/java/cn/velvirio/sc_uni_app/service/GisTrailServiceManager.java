/*
 * Drives periodic reporting to a GIS server. startService creates the GisTrailImpl client once,
 * starts LocationService and sets up a ClockManager that calls sendKeepAlive every 55 seconds,
 * with first set to true only on the first tick. sendLocation records the last coordinates and
 * forwards them. stopService sends a final keep-alive with active false and a null first flag,
 * stops LocationService and tears down the clock. The client stays set after a stop, so a later
 * start reuses it.
 */
package cn.velvirio.sc_uni_app.service;

import android.content.Context;
import android.content.Intent;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.api.GisTrailImpl;
import cn.velvirio.sc_uni_app.api.OnRemoteWithNoDataListener;
import cn.velvirio.sc_uni_app.utils.NetUtils;
import cn.jaldevel.sc_sip.utils.ClockManager;

import velvirio.cn.sc_base.log.SCLog;

public class GisTrailServiceManager {
    protected static final String TAG = GisTrailServiceManager.class.getCanonicalName();

    /**
     * 55,000 ms between keep-alives.
     */
    private static final long INTERVAL_TIME = 55 * 1000;
    private static final long OUT_TIME = 60 * 1000;

    private Context context;
    private GisTrailImpl server;
    /**
     * Shared between startService and the clock's task; a Boolean so the same parameter type can
     * also carry null from stopService.
     */
    private Boolean first = true;
    private ClockManager clockManager;

    private double mLongitude = 0;
    private double mLatitude = 0;

    public GisTrailServiceManager(Context context) {
        this.context = context;
        SCLog.i(TAG, "new GisTrailServiceManager()");
    }

    public void startService(String gisServer, String deviceId) {
        SCLog.i(TAG, "startService: " + gisServer);
        // The client is made only on the first call, so later calls with another server address or
        // deviceId keep the first client.
        if (server == null) {
            server = new GisTrailImpl(context, gisServer, deviceId);
            SCLog.i(TAG, "startService: server=" + server);
        }
        // Runs on every call; starting a service that is already running only delivers another
        // onStartCommand to it.
        context.startService(new Intent(context, LocationService.class));
        // The null check keeps a second call from adding another clock. Resetting first means a
        // restart after stopService sends a first keep-alive again.
        if (clockManager == null) {
            first = true;
            clockManager = new ClockManager();
            clockManager.init(context);
            clockManager.start(new Runnable() {
                @Override
                public void run() {
                    // The flag is read before it is cleared, so the ticks send true, false, false
                    // and so on.
                    sendKeepAlive(true, first);
                    first = false;
                }
            }, 1L, INTERVAL_TIME);
        }
    }

    public void stopService() {
        SCLog.i(TAG, "stopService");
        // Sent before LocationService and the clock are stopped; with no client it is only logged.
        sendKeepAlive(false, null);
        context.stopService(new Intent(context, LocationService.class));
        if (clockManager != null) {
            clockManager.cancel();
            clockManager.destroy();
            clockManager = null;
        }
    }

    public void restartLocationService() {
        SCLog.i(TAG, "restartLocationService");
        context.sendBroadcast(new Intent(LocationService.ACTION_RESTART));
    }

    public void sendLocation(double longitude, double latitude) {
        SCLog.i(TAG, "sendLocation: longitude=" + longitude + ", latitude" + latitude);
        // Coordinates are stored before the client check, so the getters return the latest values
        // even when nothing could be sent.
        mLongitude = longitude;
        mLatitude = latitude;
        if (server == null) {
            SCLog.e(TAG, "sendLocation: server == null");
            return;
        }
        server.sendLocation(longitude, latitude, new OnRemoteWithNoDataListener() {
            @Override
            public void onSuccess() {
                SCLog.i(TAG, "sendLocation: success");
            }

            @Override
            public void onError(int code, String msg) {
                SCLog.e(TAG, "sendLocation: [ code: " + code + ", message: " + msg + "]");
            }

            @Override
            public void onError() {
                SCLog.e(TAG, "sendLocation: error");
            }
        });
    }

    public void sendKeepAlive(boolean localControl, Boolean first) {
        SCLog.i(TAG, "sendKeepAlive: active=" + localControl + ", first" + first);
        if (server == null) {
            SCLog.e(TAG, "sendLocation: server == null");
            return;
        }
        server.sendKeepAlive(localControl, getDeviceId(), first, new OnRemoteWithNoDataListener(){
            @Override
            public void onSuccess() {
                SCLog.i(TAG, "SendKeepAlive: success");
            }

            @Override
            public void onError(int code, String msg) {
                SCLog.e(TAG, "sendKeepAlive: [ code: " + code + ", message: " + msg + "]");
            }

            @Override
            public void onError() {
                SCLog.e(TAG, "sendKeepAlive: error");
            }
        });
    }

    private String getDeviceId() {
        // Uses the device's Wi-Fi MAC address (as NetUtils reads it) as the device id in the
        // keep-alive, not the deviceId given to startService.
        return NetUtils.getMacAddress(SipManager.getInstance().getSipContext());
    }

    /**
     * Zero in both fields is the value these coordinates start from and return to.
     */
    public void clearGisInfo() {
        mLongitude = 0;
        mLatitude = 0;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }
}
