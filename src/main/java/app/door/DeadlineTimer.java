/*
 * Holds a 15-second deadline together with a main-thread check task, and records the service
 * generation counter value that was current when the timer was made. The listener and
 * startGeneration are stored for whoever runs the check task. close cancels that task only once.
 */
package app.door;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;

public final class DeadlineTimer implements AutoCloseable {

    public final DoorOperationCallback listener;
    public final androidx.lifecycle.HandlerTask checkTask;
    public final long startGeneration;
    public final Handler handler;
    public final long deadlineMs;
    public boolean closed;

    public DeadlineTimer(DoorOperationCallback leaseListener) {
        this.checkTask = new androidx.lifecycle.HandlerTask(1, this);
        handler = new Handler(Looper.getMainLooper());
        // The counter is read under its own lock so the snapshot matches what writers holding the
        // same lock last stored.
        SequenceCounter counter = AutoDoorUnlockService.generationCounter;
        long value;
        synchronized (counter) {
            value = counter.counter;
        }
        startGeneration = value;
        // Deadline is 15 seconds from now on the uptime clock.
        deadlineMs = SystemClock.uptimeMillis() + Math.max(0L, 15000L);
        this.listener = leaseListener;
    }

    @Override
    public final void close() {
        // close is idempotent. A second call returns here and does not touch the handler.
        if (closed) {
            return;
        }
        closed = true;
        // Cancels the check task if it is still queued on the main-thread handler.
        handler.removeCallbacks(checkTask);
    }

}
