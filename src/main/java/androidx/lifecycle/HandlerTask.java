package androidx.lifecycle;

import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;

import app.door.BleDoorPlugin;
import app.door.DeadlineTimer;
import app.door.HttpsRequestTask;
import app.door.PendingCallback;
import app.door.RootSession;
import app.door.ScanSession;
import app.door.SequenceCounter;

/**
 * App runnable that several classes share under one name; kind picks the job: 1 waits for the
 * auto-unlock service generation to close or change (or for the timer's deadline) and then runs
 * the guarded task, 2 closes a scan hold when its deadline passes, 3 completes a root operation,
 * 4 pushes the door status to the Flutter side, 6 times out an HTTPS request.
 */
public final class HandlerTask implements Runnable {
    public final int kind;
    public final Object target;

    public HandlerTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                DeadlineTimer timer = (DeadlineTimer) target;
                // A closed timer ends the polling: this runnable is not posted again and the
                // guarded task never runs.
                if (timer.closed) return;
                SequenceCounter counter = AutoDoorUnlockService.generationCounter;
                boolean released;
                // Both fields are read under the counter's own lock, so closed and the generation
                // are seen together.
                synchronized (counter) {
                    released = counter.closed || counter.counter != timer.startGeneration;
                }
                // The guarded task waits until the service generation seen at the start has
                // ended, or until the deadline passes; until then the check runs again shortly.
                if (!released && SystemClock.uptimeMillis() < timer.deadlineMs) {
                    // Checks again every 50 ms. The deadline bounds the wait, so the task runs at
                    // the latest once uptime passes deadlineMs.
                    timer.handler.postDelayed(this, 50L);
                    return;
                }
                // The timer is closed before the guarded task runs.
                timer.close();
                ((Runnable) timer.listener.handler).run();
                return;
            }
            case 2:
                ((ScanSession) target).close();
                return;
            case 3: {
                PendingCallback callback = (PendingCallback) target;
                RootSession.completeOnMain(callback.session, callback.token, null);
                return;
            }
            case 4: {
                BleDoorPlugin plugin = (BleDoorPlugin) target;
                // A post that arrives after the plugin is closed is dropped without sending.
                if (!plugin.closed) plugin.channel.send("event", plugin.buildStatus(), null);
                return;
            }
            // Any kind not listed above, 6 included, is treated as an HTTPS request timeout.
            default:
                ((HttpsRequestTask) target).cancel("TIMEOUT");
                return;
        }
    }
}
