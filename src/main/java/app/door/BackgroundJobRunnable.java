/*
 * Runs one of several background jobs chosen by taskId: handling a wake-scan request taken from
 * WakeScanScheduler's shared fields, flushing the diagnostic log, or saving a snapshot of recorded
 * traces to preferences. Shared scheduler fields are read and updated under
 * WakeScanScheduler.LOCK, and handleWakeRequest is called only after that lock is released.
 */
package app.door;

import android.content.Context;

import com.example.myapplication.FlutterBackgroundInitializer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final public class BackgroundJobRunnable implements Runnable {
  public final int taskId;

  public BackgroundJobRunnable(int taskId) {
    this.taskId = taskId;
  }

  public void run() {
    switch (taskId) {
      case 0 -> {
        Context context;
        String reason;
        // The pending context is cleared while the lock is held, so a second run of this job finds
        // null and does nothing; the pending reason is left as it was.
        synchronized (WakeScanScheduler.LOCK) {
          context = WakeScanScheduler.pendingContext;
          reason = WakeScanScheduler.pendingReason;
          WakeScanScheduler.pendingContext = null;
        }
        if (context != null) WakeScanScheduler.handleWakeRequest(context, reason);
      }
      case 1 -> {
        Context context;
        String reason;
        // Unlike case 0, this clears the retryPending flag but leaves retryContext set, so the
        // same context stays available for a later retry.
        synchronized (WakeScanScheduler.LOCK) {
          WakeScanScheduler.retryPending = false;
          context = WakeScanScheduler.retryContext;
          reason = WakeScanScheduler.retryReason;
        }
        if (context != null) WakeScanScheduler.handleWakeRequest(context, reason);
      }
      case 2 -> BleDiagnosticLog.flushToFile();
      case 3 -> {
        FlutterBackgroundInitializer.flushScheduled.set(false);
        try {
          AppTraceRecorder tracker = FlutterBackgroundInitializer.tracker;
          Map<String, Object> history;
          // The traces are deep-copied while the tracker's monitor is held, so JSON encoding and
          // the preference write below work on private copies outside the lock.
          synchronized (tracker) {
            history = new LinkedHashMap<>();
            history.put("version", 2);
            history.put("runs", AppTraceRecorder.deepCopy(tracker.bluetoothTraces));
          }
          AppTraceRecorder timingTracker = FlutterBackgroundInitializer.tracker;
          Map<String, Object> timings;
          synchronized (timingTracker) {
            timings = new LinkedHashMap<>();
            timings.put("version", 1);
            timings.put("runs", AppTraceRecorder.deepCopy(timingTracker.runs));
          }
          // apply() queues the preference write asynchronously; a RuntimeException from building
          // or writing the JSON is swallowed, so a failed flush ends quietly.
          FlutterBackgroundInitializer.historyPrefs.edit()
              .putString("history", new JSONObject(history).toString())
              .putString("timings", new JSONObject(timings).toString())
              .apply();
        } catch (RuntimeException ignored) {
        }
      }
      default -> {
        AtomicBoolean sharedFlag = SoftApOwner.sharedCleanupFlag;
      }
    }
  }
}
