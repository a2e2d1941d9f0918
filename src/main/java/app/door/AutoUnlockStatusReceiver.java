/*
 * Turns door status broadcasts into trace records. The intent's contents are ignored: each
 * broadcast reads the current status from AutoDoorUnlockService. That status is handled only when
 * its revision is newer than the static FlutterBackgroundInitializer.lastTracedRevision. Its phase
 * is mapped to a stage name and, for some phases, a native entry, and both go to the
 * AppTraceRecorder. A flush is then scheduled. Any RuntimeException is swallowed, so a bad status
 * never leaves onReceive.
 */
package app.door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterBackgroundInitializer;

public final class AutoUnlockStatusReceiver extends BroadcastReceiver {
    public final Context context;
    public final AppTraceRecorder tracker;

    public AutoUnlockStatusReceiver(Context context, AppTraceRecorder appTraceRecorder) {
        this.context = context;
        this.tracker = appTraceRecorder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // The status comes from the context given to the constructor, not from the context or
            // intent passed to onReceive.
            DoorStatus doorStatus = AutoDoorUnlockService.currentStatus(this.context);
            // The last traced revision is a static field shared with FlutterBackgroundInitializer.
            // A revision equal to or older than it, such as a repeated broadcast of revision 7
            // after 7, is dropped.
            if (doorStatus.statusRevision > FlutterBackgroundInitializer.lastTracedRevision) {
                FlutterBackgroundInitializer.lastTracedRevision = doorStatus.statusRevision;
                BleConnectionState bleConnectionState = doorStatus.operation;
                String state = doorStatus.phase;
                // An unconfirmed status always maps to result_unknown, whatever its state; unknown
                // states add no stage.
                String stage = doorStatus.unconfirmed ? "result_unknown" : "scanning".equals(state) ? "scan_started" : "connecting".equals(state) ? "connect_pending" : "reading_challenge".equals(state) ? "connected" : "authenticating".equals(state) ? "signing" : "writing".equals(state) ? "submitted" : "waiting_for_intent".equals(state) ? "link_ready" : "success".equals(state) ? "operation_confirmed" : "failure".equals(state) ? "operation_failed" : null;
                if (stage != null) {
                    this.tracker.addStage(stage, bleConnectionState.sessionGeneration, bleConnectionState.operationGeneration, bleConnectionState.operationType);
                }
                // Native entries exist for only five phases. For example, "authenticating" yields
                // the stage "signing" but no native entry, and "success" yields neither a native
                // entry nor one under unconfirmed.
                String nativeEntry = "scanning".equals(state) ? "ble_scan" : "connecting".equals(state) ? "ble_pending" : "reading_challenge".equals(state) ? "ble_challenge" : "waiting_for_intent".equals(state) ? "ble_ready" : "failure".equals(state) ? "ble_failed" : null;
                if (nativeEntry != null) {
                    this.tracker.addNativeEntry(nativeEntry);
                }
                // A flush is scheduled for every newer revision, even when its phase produced
                // neither a stage nor a native entry.
                FlutterBackgroundInitializer.scheduleFlush();
            }
        } catch (RuntimeException ignored) {
        }
    }
}
