/*
 * Stand-in for RxPermissions 2 (com.tbruyelle.rxpermissions2), which is not served here.
 * requestEach answers each permission from the host's current permission state
 * (ContextCompat.checkSelfPermission) and the activity's rationale flag; no dialog is shown.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final Activity activity;
    private boolean logging;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.fromArray(permissions).map(new Function<String, Permission>() {
            @Override
            public Permission apply(String name) {
                boolean granted = ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
                boolean rationale = !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
                if (logging) {
                    Log.d(TAG, name + " granted=" + granted);
                }
                return new Permission(name, granted, rationale);
            }
        });
    }
}
