package cn.jaldevel.sc_sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * The application context as SipContext sees it, with the broadcasts it sends delivered one
 * after another. Robolectric gives the first receiver of an ordered broadcast its PendingResult
 * when the broadcast is sent, so a second broadcast to that receiver (CONFIRMED and then the
 * media event, or a meeting INFO event) sent from the stack's worker thread before the first
 * was delivered makes the first delivery fail with "Broadcast already finished".
 */
public class OrderedBroadcastQueue extends ContextWrapper {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
    private boolean busy;

    public OrderedBroadcastQueue(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        // Code that asks for the application context gets this wrapper, so its broadcasts also go
        // through the queue.
        return this;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Plain broadcasts are sent ordered too, so they are serialized with the rest.
        sendOrderedBroadcast(intent, null);
    }

    @Override
    public void sendOrderedBroadcast(final Intent intent, String receiverPermission) {
        // The queue and busy are only touched on the main looper, which is why they need no
        // locking. A caller on the worker thread returns at once.
        main.post(new Runnable() {
            @Override
            public void run() {
                queue.add(intent);
                next();
            }
        });
    }

    private void next() {
        if (busy || queue.isEmpty()) {
            return;
        }
        busy = true;
        // The final receiver runs on main only after every receiver has had this intent. Only then
        // is busy cleared and the next intent sent, so at most one is in flight.
        getBaseContext().sendOrderedBroadcast(queue.poll(), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                busy = false;
                next();
            }
        }, main, 0, null, null);
    }
}
