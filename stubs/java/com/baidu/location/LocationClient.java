/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served here.
 * A device stand-in: the fixes come from the host's android.location.LocationManager
 * (the last known GPS location, and in Hight_Accuracy/Battery_Saving mode also the network
 * one), delivered on the main thread right after start() and then every scan span
 * (a span below 1000 ms gives a single fix). Coordinates are passed on as the host gives them,
 * with no datum conversion. No location at all gives a TypeCriteriaException result.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliver(currentFix());
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(tick);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A fixed string here, where the Baidu SDK returns its own version number.
     */
    public String getVersion() {
        return "stand-in";
    }

    private void deliver(BDLocation location) {
        List<BDAbstractLocationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (BDAbstractLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }

    @SuppressLint("MissingPermission")
    private BDLocation currentFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = null;
        Location network = null;
        try {
            if (manager != null) {
                gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
                    network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (SecurityException e) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0, 0, now(),
                    "no location permission");
        }
        // 取较新的一个
        Location best = gps;
        int type = BDLocation.TypeGpsLocation;
        if (network != null && (best == null || network.getTime() > best.getTime())) {
            best = network;
            type = BDLocation.TypeNetWorkLocation;
        }
        if (best == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0, 0, now(),
                    "no location available");
        }
        int satellites = best.getExtras() == null ? 0 : best.getExtras().getInt("satellites", 0);
        return new BDLocation(type, best.getLatitude(), best.getLongitude(), best.getAccuracy(),
                best.getSpeed() * 3.6f, satellites, now(),
                type == BDLocation.TypeGpsLocation ? "gps location" : "network location");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
