/*
 * Keeps a floating MoveCallView over other windows while a call or meeting runs, showing its title
 * and start time. onStartCommand adds the view to the WindowManager once and picks the in-call or
 * in-meeting title from the current SIP session. On first start it also schedules a timer that
 * posts a start-time refresh to the view every second. Tapping the view reopens CallActivity and
 * stops the service, and onDestroy cancels the timer and removes the view. The latest start intent
 * is kept so the tap handler can read its CALLTYPE extra.
 */
package cn.velvirio.sc_uni_app.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.AppActivities;
import cn.velvirio.sc_uni_app.view.call.CallActivity;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class WindowService extends Service
{
    private static String TAG = WindowService.class.getCanonicalName();

    public static final String ACTION_UPDATE_STATE = "action_member_update_state";
    public static final String ACTION_LEAVE = "action_member_leave";
    public static String EXTRA_MUPDATE_STATE = "extra_member_update_state";
    public static String EXTRA_MEMBER_LEAVE = "extra_member_leave";
    /**
     * Key for an extra. When the stored start intent lacks it or holds an empty value, the tap
     * passes ACTION_NEWCALL=false to CallActivity.
     */
    public  static String CALLTYPE = "CALLTYPE."+TAG;
    private MoveCallView callView;
    private WindowManager wm;

    /**
     * A Java Timer or TimerTask cannot be scheduled again once cancelled, so these run at most
     * once for each service instance.
     */
    private Timer callTimer = new Timer();
    private TimerTask callTimerTask = new TimerTask() {
        @Override
        public void run() {
            updateCallTime();
        }
    };
    SipContext sipContext;
    Intent mIntent;

    public WindowService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initWindow();
        initReceiver();
    }

    private void initWindow()
    {
        wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // onCreate runs once per instance, and callView is only set to null in onDestroy.
        if (callView == null)
        {
            callView = new MoveCallView(getApplicationContext());
        }

        callView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent1 = new Intent(WindowService.this, CallActivity.class);
                if(mIntent!=null && TextUtils.isEmpty(mIntent.getStringExtra(CALLTYPE)))
                {
                    intent1.putExtra("ACTION_NEWCALL", false);
                }
                // NEW_TASK is required when starting an activity from a Service context. The other
                // flags bring an existing CallActivity forward instead of stacking a new one.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent1, 0);
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    // If the PendingIntent was cancelled, the activity is started directly
                    // instead.
                    startActivity(intent1);
                }
                // Stopping the service leads to onDestroy, which removes the floating view.
                stopSelf();
            }
        });
        callView.setParamsListener(new ActivityTitleHeightCallback());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, which a sticky restart can deliver, only shows a toast; the view is not
        // added and the timer is not started.
        if (intent == null)
        {
            ToastUtil.showToast(this, "WindowService start error", 0);
            return START_STICKY;
        }

        mIntent = intent;
        // Adding the same view twice throws, so the view is added and the timer scheduled only on the first start.
        boolean firstStart = callView.getParent() == null;
        if (firstStart) {
            wm.addView(callView, callView.getInitLayoutParams());
        }
        sipContext = SipManager.getInstance().getSipContext();
        // Defaults to now when there is no session; otherwise it uses the session's own start
        // time.
        long startTime = System.currentTimeMillis();
        if (sipContext.getCurrentSession() != null){
            startTime = sipContext.getCurrentSession().getStartTime();

            if (sipContext.getCurrentSession().isMeeting()){
                callView.setTitleText(R.string.move_call_view_in_meeting);
            }else {
                callView.setTitleText(R.string.move_call_view_in_call);
            }
        }
        callView.setStartTime(startTime);
        if (firstStart) {
            // Runs at once and then every 1000 ms.
            callTimer.schedule(callTimerTask, 0, 1000);
        }


        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The timer stops first. Any refresh already posted to the view checks callView for null
        // on the UI thread and returns.
        cancelTimer();

        if(callView!=null) {
            if (callView.getParent() != null) {
                wm.removeView(callView);
            }
            callView = null;
        }
    }

    private void cancelTimer() {
        if(callTimerTask!=null){
            callTimerTask.cancel();
        }
        if(callTimer!=null) {
            callTimer.cancel();
        }
    }

    /**
     * Runs on the Timer thread and touches the view only through post, so the update happens on
     * the UI thread.
     */
    private void updateCallTime() {
        if(callView==null){
           return;
        }

        callView.post(new Runnable() {
            @Override
            public void run() {
                if(callView==null){
                    return;
                }
                // Stays 0 once the session has ended.
                long startTimer = 0;
                if (sipContext.getCurrentSession() != null) {
                    startTimer = sipContext.getCurrentSession().getStartTime();
                }
                callView.setStartTime(startTimer);
            }
        });

    }


    private void initReceiver()
    {
    }

    /**
     * Returns the gap between the bottom of the status bar and the top of the current activity's
     * content view. For example, content at 200px with a 72px status bar gives 128px. It requires
     * AppActivities to have a current activity.
     */
    private class ActivityTitleHeightCallback implements MoveCallView.TitleHeightCallback
    {
        @Override
        public int getTitleHeight()
        {
            Rect outRect = new Rect();
            AppActivities.instance().current().getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(outRect);
            int statusBarHeight = outRect.top;
            return AppActivities.instance().current().getWindow().findViewById(android.R.id.content)
                    .getTop() - statusBarHeight;
        }
    }
}
