/*
 * Handles broadcasts from the JPush SDK and acts on two of them. A new registration id is saved
 * with SpUtil under JIGUANGID. A custom message is put at the front of the watch history kept by
 * PreferenceUtil and then announced on the event bus. For the other actions, values are only read
 * from the extras. The JSON helpers parse the push's extra payload string, and startTimer1 runs
 * getExtras once after a three-second delay on a Timer thread.
 */
package com.vallevan.system.moffice.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

import com.vallevan.system.moffice.bean.VideoHistoryBean;
import com.vallevan.system.moffice.unit.PreferenceUtil;
import com.vallevan.system.moffice.unit.SpUtil;
import com.vallevan.system.moffice.unit.TimeUtil;
import com.vallevan.system.moffice.unit.eventbus.Event;
import com.vallevan.system.moffice.unit.eventbus.EventBusUtil;
import com.vallevan.system.moffice.unit.eventbus.EventCode;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";
    /**
     * Delay for startTimer1 in milliseconds: 3 * 1000 = 3000.
     */
    private final int TIMING = 3 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // Each new id overwrites the one stored earlier under the same key.
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            SpUtil.setString("JIGUANGID", regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            getExtraNew(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int type = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Reads each value with the getter that matches its key: the notification id as an int,
        // the connection change as a boolean and every other key as a string.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void getExtras(Context context, Bundle bundle) {
        // EXTRA_EXTRA holds the push's extra fields as a JSON string, and an empty value is
        // skipped before any parsing.
        String locationType = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!ExampleUtil.isEmpty(locationType)) {
            JSONObject jsonObject;
            try {
                // Malformed JSON throws JSONException, which the empty catch swallows, so the
                // method simply returns.
                jsonObject = new JSONObject(locationType);
                if (jsonObject != null && jsonObject.length() > 0) {
                    Iterator it = jsonObject.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            // Only the location_type key is read, as an int; all other keys are
                            // passed over.
                            if (key.equals("location_type")) {
                                int type = jsonObject.getInt("location_type");
                            }
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }

    }

    /**
     * 处理后台推送消息
     */
    public void getExtraNew(Context context, Bundle bundle) {
        // Handles a custom, in-app message rather than a shown notification.
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        List<VideoHistoryBean> list = PreferenceUtil.getInstance().getDataList("watch");
        // Inserting at index 0 keeps the history newest first. The entry holds the push title, the
        // message text, the current time from TimeUtil and false.
        list.add(0, new VideoHistoryBean(bundle.getString(JPushInterface.EXTRA_TITLE), message, TimeUtil.getTime(), false));
        // The list is written back before the event is sent, so a subscriber that reloads watch
        // already finds the new entry.
        PreferenceUtil.getInstance().setDataList("watch", list);
        // Subscribers receive the raw message text under JIGUANG_MESSAGE.
        EventBusUtil.sendEvent(new Event(EventCode.Code.JIGUANG_MESSAGE, message));
    }

    private void getExitAccount(Context context, Bundle bundle) {
        // Parses the extra payload the same way as getExtras, but looks for the key 10002 instead.
        String locationType = bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (!ExampleUtil.isEmpty(locationType)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(locationType);
                if (jsonObject != null && jsonObject.length() > 0) {
                    Iterator it = jsonObject.keys();
                    if (it != null) {
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            if (key.equals("10002")) {
                            }
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }

    }

    private void startTimer1(final Context context, final Bundle bundle) {
        // Each call creates its own Timer, and with it its own thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Cancelling first ends the Timer's thread after this single run. getExtras then
                // runs on that background thread, not on the main thread.
                timer.cancel();
                getExtras(context, bundle);
            }
        }, TIMING);
    }

}
