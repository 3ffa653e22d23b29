/*
 * Stand-in for the JPush/JCore client's user service base class
 * (cn.jpush.android.service.JCommonService), which is not served here. The push-service
 * stand-in (JPushInterface) does its work in-process, so this service only has to exist.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
