/*
 * Runnable that calls executeTask and logs any Exception under the given tag, so the exception
 * does not reach the running thread.
 */
package org.pjsip.gles;

import android.util.Log;

public abstract class CatchRunnable implements Runnable {

    private final String tag;

    public CatchRunnable(String tag) {
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            executeTask();
        } catch (Exception e) {
            Log.e(tag, "run error:\t" + Log.getStackTraceString(e));
        }
    }

    public abstract void executeTask();
}
