/*
 * Runs a Runnable on a repeating timer built from AlarmManager alarms that deliver broadcasts back
 * to this same receiver. init must come first: it stores the application context and AlarmManager
 * and registers the receiver for the instance's three actions. start stores the action and
 * interval, schedules the first alarm through setAlarmTime and records a fresh uuid. onReceive
 * runs the action only when the broadcast's uuid matches that record and the interval is positive,
 * and it schedules the next alarm first. cancel clears the record so that stale broadcasts are
 * ignored, and destroy also unregisters the receiver.
 */
package cn.jaldevel.sc_sip.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 定时器的兼容性管理
 * 定时器的action需保证全局唯一，此处通过类的全路径进行定时命名，并附加UUID以避免重复。
 * 每次start时都会生成新的uuid，每次cancel时都会重置相关的全局变量。
 */
public class ClockManager extends BroadcastReceiver {

    /**
     * 本类的TAG
     */
    private static final String TAG = ClockManager.class.getCanonicalName();

    /**
     * 重复型定时器，或者用于API<19时的定时器
     */
    private static final String DEFAULT_ACTION_ALARM_REPEAT = TAG + ".action_alarm_repeat";
    /**
     * 单次型实时精准定时器，API>=24
     */
    private static final String DEFAULT_ACTION_ALARM_ONCE_ABOVE_23 = TAG + ".action_alarm_once_above_23";
    /**
     * 单次型不精准定时器，API>=19
     */
    private static final String DEFAULT_ACTION_ALARM_ONCE = TAG + ".action_alarm_once";

    /**
     * UUID的extra，全局唯一
     */
    private static final String EXTRA_UUID = TAG + ".extra_uuid";
    /**
     * Shared by every instance and used only to format log timestamps.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.CHINA);
    /**
     * 重复型定时器的action，用uuid加强唯一性
     */
    private final String actionAlarmRepeat;
    /**
     * 单次型不精准定时器的action，用uuid加强唯一性
     */
    private final String actionAlarmOnce;
    /**
     * 单次型实时精准定时器的action，用uuid加强唯一性
     */
    private final String actionAlarmOnceAbove23;
    /**
     * 抽象定时器管理实现类
     */
    private AlarmManager alarmManager;
    /**
     * 保存PendingIntent
     */
    private PendingIntent clockIntent;
    /**
     * 保存定时器运行的逻辑
     */
    private Runnable clockAction;
    /**
     * 保存重复定时的时间，再API>=19时使用，方便再次启动定时器
     */
    private long alarmIntervalMillis;
    /**
     * 保存本次定时器的uuid
     */
    private String alarmUuid;
    /**
     * 上下文环境
     */
    private Context context;

    /**
     * 创建定时器管理类，生成带UUID的唯一action
     * 使用前需调用init进行初始化
     */
    public ClockManager() {
        // One UUID per instance keeps the three actions distinct between ClockManager objects, so
        // their PendingIntents, which all use request code 0, do not replace one another.
        final String kRecordKey = UUID.randomUUID().toString();
        actionAlarmRepeat = DEFAULT_ACTION_ALARM_REPEAT + "." + kRecordKey;
        actionAlarmOnce = DEFAULT_ACTION_ALARM_ONCE + "." + kRecordKey;
        actionAlarmOnceAbove23 = DEFAULT_ACTION_ALARM_ONCE_ABOVE_23 + "." + kRecordKey;
    }

    /**
     * 初始化定时器
     *
     * @param context 为null时不做任何操作
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept because the receiver is registered on it and
        // PendingIntents are built from it, both of which outlive the caller's context.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        IntentFilter ipFilter = new IntentFilter();
        ipFilter.addAction(actionAlarmRepeat);
        ipFilter.addAction(actionAlarmOnce);
        ipFilter.addAction(actionAlarmOnceAbove23);
        this.context.registerReceiver(this, ipFilter);
    }

    /**
     * 启动新的定时器，如果原先的定时器未被cancel，则会cancel之。
     * 如果定时器的间隔为 0 ，则收到定时广播时不会执行动作。
     *
     * @param alarmAction    执行的动作
     * @param alarmFirstTime 定时器第一次的时间
     * @param alarmInterval  定时器之后重复的间隔
     */
    public void start(Runnable alarmAction, long alarmFirstTime, long alarmInterval) {
        // Only a previously scheduled alarm is cancelled here; cancel also clears the uuid and
        // interval, which are then set anew below.
        if (clockIntent != null) {
            cancel();
        }
        clockAction = alarmAction;
        // A new uuid for every start means that a queued broadcast from an earlier start no longer
        // matches alarmUuid.
        String uuid = UUID.randomUUID().toString();
        alarmIntervalMillis = alarmInterval;
        setAlarmTime(alarmManager, uuid, alarmFirstTime);
        // The interval is saved before scheduling and the uuid after it. onReceive matches against these
        // fields, not against the intent that was scheduled.
        alarmUuid = uuid;
    }

    /**
     * 取消定时器
     */
    public void cancel() {
        if (clockIntent != null) {
            AlarmManager kAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.cancel matches the stored PendingIntent, so the pending alarm is
            // removed.
            kAlarm.cancel(clockIntent);
            clockIntent = null;
        }
        // With the uuid and interval cleared, onReceive ignores any broadcast still in flight,
        // because both of its checks fail.
        alarmUuid = null;
        alarmIntervalMillis = 0;
    }

    /**
     * 关闭定时器管理类，调用该方法后，得再次通过
     * {@link ClockManager#init(Context)}初始化才可以再次使用定时器
     */
    public void destroy() {
        if (clockIntent != null) {
            cancel();
        }
        // The receiver is unregistered from the application context that init registered it on; if
        // init was never called, nothing is unregistered.
        if (context != null) {
            context.unregisterReceiver(this);
        }
        context = null;
    }

    /**
     * 设置定时器出发的时间点
     *
     * @param logTimeTag 每次定时器都带有Tag，用于区分，有记录功能
     */
    private void setAlarmTime(AlarmManager alarmManager, String logTimeTag, long alarmTime) {
        // A null AlarmManager (init not called), an empty tag or a negative delay schedules
        // nothing, and the timer then stays idle.
        if (alarmManager == null || TextUtils.isEmpty(logTimeTag) || alarmTime < 0) {
            return;
        }
        // 如果立即执行的话，通过广播的方式运行
        if (alarmTime == 0) {
            // A zero delay sends the broadcast at once instead of scheduling it; if sending fails
            // because the PendingIntent was cancelled, control falls through and schedules an
            // alarm for the current time.
            final Intent kIntent = new Intent(actionAlarmOnce);
            kIntent.putExtra(EXTRA_UUID, logTimeTag);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for the same
            // action, so the latest uuid is delivered.
            clockIntent = PendingIntent.getBroadcast(context, 0, kIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                clockIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            final Intent kIntent = new Intent(actionAlarmOnceAbove23);
            kIntent.putExtra(EXTRA_UUID, logTimeTag);
            clockIntent = PendingIntent.getBroadcast(context, 0, kIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The delay is relative to now: start(r, 5000, 60000) on API 24 fires exactly at now +
            // 5000 ms, even in idle mode, and onReceive then schedules now + 60000 ms.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime, clockIntent);
            Log.d(TAG, ">= 23 startTime " + dateFormat.format(new Date()) + " uuid : " + logTimeTag);
        } else if (Build.VERSION.SDK_INT >= 19) {
            final Intent kIntent = new Intent(actionAlarmOnce);
            kIntent.putExtra(EXTRA_UUID, logTimeTag);
            clockIntent = PendingIntent.getBroadcast(context, 0, kIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The window length works out to 900000 / 900 = 1000 ms, so the alarm may fire up to
            // one second after the requested time.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES / (60 * 15), clockIntent);
            Log.d(TAG, "19~23 startTime " + dateFormat.format(new Date()) + " uuid : " + logTimeTag);
        } else {
            final Intent kIntent = new Intent(actionAlarmRepeat);
            kIntent.putExtra(EXTRA_UUID, logTimeTag);
            clockIntent = PendingIntent.getBroadcast(context, 0, kIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Below API 19 the saved interval is used as the repeat period. A later onReceive
            // does not reschedule it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime, alarmIntervalMillis,
                    clockIntent);
            Log.d(TAG, "<19 startTime " + dateFormat.format(new Date()) + " uuid : " + logTimeTag);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        final String uuid = intent.getStringExtra(EXTRA_UUID);
        // All four checks must pass: a broadcast with no uuid, one from before a cancel or an
        // earlier start, or an interval of 0 runs nothing.
        if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(alarmUuid) && alarmUuid.equals(uuid) && alarmIntervalMillis > 0) {
            // From API 19 on, alarms fire only once, so the next one is scheduled with the saved
            // interval before the action runs. Below 19, setRepeating keeps firing by itself once
            // scheduled; after an immediate broadcast it is scheduled here.
            if (Build.VERSION.SDK_INT >= 19 || actionAlarmOnce.equals(intent.getAction())) {
                // Because the next alarm is scheduled before the action runs, an exception thrown
                // by the action does not stop the timer.
                setAlarmTime(alarmManager, alarmUuid, alarmIntervalMillis);
            }
            if (clockAction != null) {
                // The action runs on the thread that delivers this receiver's broadcasts;
                // registerReceiver without a handler uses the main thread.
                clockAction.run();
            }
        }
    }
}
