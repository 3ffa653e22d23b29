/*
 * Each instance starts its own HandlerThread in the constructor. post schedules
 * callback.handleMsg(what, content) on that thread after delayMs. Tasks run one at a time, in
 * order of their due time.
 */
package cn.velvirio.sc_uni_app.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 后台线程上依次处理投递的任务
 */
public class HandlerProcess {

    private final Handler handler;

    public HandlerProcess() {
        HandlerThread thread = new HandlerThread("HandlerProcess");
        // The thread is started first so that getLooper can wait for its looper and return it.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(final int what, final Object content, long delayMs, final HandlerCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // callback is not null-checked, so a null callback throws on the worker thread
                // when the task runs.
                callback.handleMsg(what, content);
            }
        }, delayMs);
    }

    public interface HandlerCallback {
        void handleMsg(int what, Object content);
    }
}
