/*
 * Coordinates a manual door operation on the main thread through one shared instance, from
 * attemptOpen through a BLE command to finish and finishMaintenance. attemptOpen either reuses a
 * ready cached connection, waits on the auto-unlock service by queueing retryTask, or posts a
 * ManualAccessTask, and tryStartSession later opens a fresh BleConnection once a service hold
 * exists. startOperation sends the command and arms a timeout. finish ends the operation,
 * publishes status when the credential generation still matches, and releases the connection or
 * the hold. finishMaintenance closes the hold and may resume auto-unlock. Every entry point checks
 * isCurrentOperation, so late callbacks for an older operation do nothing.
 */
package app.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterManualAccessService;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class ManualDoorController {
    static final long PLAIN_TIMEOUT_MS = 46_000L;
    static final long CHECK_IN_TIMEOUT_MS = 31_000L;
    static final long CACHE_TIMEOUT_MS = 16_000L;
    /**
     * Created lazily by getInstance on the main thread, using the application context.
     */
    public static ManualDoorController instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final StatusCheckTask retryTask = new StatusCheckTask(this, 0);
    public final StatusCheckTask timeoutTask = new StatusCheckTask(this, 1);
    /**
     * Random per controller; finishMaintenance compares it with the foreground service's
     * processSession before stopping that service.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * Phase 1 means idle; isCurrentOperation requires phase 2, and finish moves an active phase to
     * 4.
     */
    public final OperationState state;
    public ScanSession serviceHold;
    public BleConnection session;
    public BleConnectionState lastState;
    /**
     * Compared against CredentialStore.validCount; on a mismatch, status is not published and the
     * operation is ended.
     */
    public long generation;
    /**
     * An elapsedRealtime bound; attemptOpen and tryStartSession end the operation once it is
     * reached.
     */
    public long deadline;
    public long startRevision;
    public long operationId;
    public boolean finished;
    public boolean armed;
    public boolean fromCache;
    public boolean checkIn;
    public boolean requested;
    public boolean serviceStarted;
    /**
     * Stays -1 until finishMaintenance records the service status revision at which maintenance
     * ended.
     */
    public long maintenanceEndRevision = -1;
    public androidx.lifecycle.HandlerTask statusListener;
    public LinkedHashMap statusDetails;
    public boolean maintenanceActive;

    public ManualDoorController(Context context) {
        OperationState initial = new OperationState();
        initial.phase = 1;
        state = initial;
        this.context = context;
    }

    public static ManualDoorController getInstance(Context context) {
        checkMainThread();
        if (instance == null) instance = new ManualDoorController(context.getApplicationContext());
        return instance;
    }

    /**
     * True only for a current operation of the present credential generation that is carried by
     * the service or a cached link, while a session exists or the deadline has not passed.
     */
    public static boolean isActive() {
        ManualDoorController active = instance;
        checkMainThread();
        return active != null && active.isCurrentOperation(active.operationId)
                && active.generation == CredentialStore.validCount.get()
                && (active.serviceStarted || active.fromCache)
                && (active.session != null || SystemClock.elapsedRealtime() < active.deadline);
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("MAIN_QUEUE_REQUIRED");
        }
    }

    /**
     * Wraps task in a DoorOperationCallback for this operation and posts the timer's check to its
     * handler instead of running it inline.
     */
    public final void runGuarded(long operationId, Runnable task) {
        DeadlineTimer timer = new DeadlineTimer(new DoorOperationCallback(this, operationId, task));
        timer.handler.post(timer.checkTask);
    }

    public final void startOperation(long operationId) {
        // Captured first so that the state snapshot below is taken only if session still refers to
        // this connection after sending.
        BleConnection target = session;
        // Both pending tasks are removed before arming, so only one timeout is queued at a time.
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        // A cached link gets 16 s, a check-in gets 31 s, and everything else gets 46 s.
        handler.postDelayed(timeoutTask, fromCache ? CACHE_TIMEOUT_MS : checkIn ? CHECK_IN_TIMEOUT_MS : PLAIN_TIMEOUT_MS);
        DoorOperationCallback guard = new DoorOperationCallback(this, operationId, target);
        try {
            if (fromCache) {
                // A cached connection sends the command on its ready link and a fresh one uses the plain send;
                // command 9 is used in both cases when checkIn is set.
                if (checkIn) target.sendCommand(9, guard);
                else target.sendCommand(2, guard);
            } else {
                if (checkIn) target.sendPlain(9, guard);
                else target.sendPlain(0, guard);
            }
            // lastState records the connection state right after sending; finish and
            // cancelOperation compare against it to detect a replaced or changed session.
            if (isCurrentOperation(operationId) && session == target) lastState = target.sessionState.current;
        } catch (RuntimeException ignored) {
            // Any RuntimeException thrown while sending ends the operation as BLE_UNAVAILABLE.
            finish(operationId, "failure", "BLE_UNAVAILABLE", "暂时无法执行门禁操作");
        }
    }

    public final void cancelOperation() {
        checkMainThread();
        if (!isCurrentOperation(operationId)) return;
        BleConnection current = session;
        if (current != null) {
            BleConnectionState state = current.sessionState.current;
            // Cancelling is refused while the connection is usable, or, for a cached link, while
            // it has changed session, is closing or has a pending step; in those cases the
            // operation continues.
            if (OperationState.isUsable(state) || (fromCache && (!OperationState.sameSession(lastState, state) || state.closing || state.isPending()))) return;
        }
        finish(operationId, "failure", "CANCELLED", "门禁操作已取消");
    }

    public final boolean isCurrentOperation(long identity) {
        // Identity 0 is never current, so 0 can stand for no operation.
        return identity != 0L && identity == state.operationId && state.phase == 2 && !finished;
    }

    /**
     * Replaces statusDetails with a fresh map each time, so a previous rawStatus never carries
     * over, then notifies the listener if one is set.
     */
    public final void publishStatus(String phase, String rawStatus, String message) {
        statusDetails = new LinkedHashMap<>();
        statusDetails.put("phase", phase);
        statusDetails.put("message", message);
        if (rawStatus != null) statusDetails.put("rawStatus", rawStatus);
        if (statusListener != null) statusListener.run();
    }

    public final void finish(long operationId, String phase, String rawStatus, String message) {
        if (!isCurrentOperation(operationId)) return;
        // Set first, so a re-entrant call from the steps below fails isCurrentOperation and
        // returns.
        finished = true;
        if (serviceStarted || fromCache) {
            AutoDoorUnlockService service = AutoDoorUnlockService.instance;
            // Asks a running auto-unlock service to perform its foreground scan check.
            if (service != null) service.handler.post(new AutoDoorTask(service, AutoDoorTask.TASK_FOREGROUND_SCAN_CHECK));
        }
        armed = false;
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(timeoutTask);
        // For a cached link, target keeps the session only when its state is still the one
        // recorded at send time and nothing is pending, otherwise target is null; a fresh session
        // is always kept as target.
        boolean reuse = fromCache && session != null && OperationState.sameSession(lastState, session.sessionState.current)
                && !session.sessionState.current.isPending();
        BleConnection target = fromCache && !reuse ? null : session;
        session = null;
        // Moves to phase 4 only for this operation and never from idle.
        if (operationId == state.operationId && state.phase != 1) state.phase = 4;
        // Status is published only for the current credential generation; otherwise it is cleared.
        if (generation == CredentialStore.validCount.get()) publishStatus(phase, rawStatus, message);
        else statusDetails = null;
        if (target != null) {
            // A kept cached link is disconnected with no follow-up, then a new service hold is
            // taken and ManualAccessTask 0 is posted; a fresh session runs SwitchTask once
            // disconnected.
            if (fromCache) {
                target.disconnect(null);
                serviceHold = AutoDoorUnlockService.acquireHold(context, "flutter_manual_cancel");
                runGuarded(operationId, new ManualAccessTask(this, operationId, 0));
            } else {
                target.disconnect(new SwitchTask(operationId, target, this));
            }
        } else if (serviceHold != null) {
            // With no connection to release, an existing hold is handed to ManualAccessTask 1;
            // with neither, maintenance ends at once.
            runGuarded(operationId, new ManualAccessTask(this, operationId, 1));
        } else {
            finishMaintenance(operationId);
        }
    }

    public final boolean tryStartSession(long operationId) {
        checkMainThread();
        // Needs an armed operation that is still current and holds a service hold; an existing
        // session counts as success.
        if (!armed || !isCurrentOperation(operationId) || serviceHold == null) {
            return false;
        }
        if (session != null) return true;
        // A changed generation or a passed deadline ends the operation as CANCELLED and returns
        // false.
        if (generation != CredentialStore.validCount.get() || SystemClock.elapsedRealtime() >= deadline) {
            finish(operationId, "failure", "CANCELLED", "门禁操作已结束");
            return false;
        }
        // Cleared so that startOperation uses sendPlain on the new connection.
        fromCache = false;
        session = new BleConnection(context);
        startOperation(operationId);
        // False if sending already finished the operation.
        return isCurrentOperation(operationId);
    }

    /**
     * Busy if the service reports an active operation, if auto-unlock is on and its operation
     * state is usable, or if the shared active connection is usable.
     */
    public final boolean isBusy() {
        DoorStatus status = AutoDoorUnlockService.currentStatus(context);
        BleConnection current = BleConnection.getActive(context);
        return status.operationActive
                || (AutoDoorUnlockSettings.isAutoUnlockEnabled(context) && OperationState.isUsable(status.operation))
                || (current != null && OperationState.isUsable(current.sessionState.current));
    }

    public final void finishMaintenance(long operationId) {
        // Runs once per operation: phase is set to 1 before anything else, so a second call sees
        // phase 1 and returns.
        if (this.operationId != operationId || operationId != state.operationId || state.phase == 1) return;
        state.phase = 1;
        if (maintenanceActive) {
            maintenanceActive = false;
            // Snapshots the service's current status revision as the point where maintenance
            // ended.
            maintenanceEndRevision = AutoDoorUnlockService.currentStatus(context).statusRevision;
            if (generation == CredentialStore.validCount.get()) {
                boolean enabled = AutoDoorUnlockSettings.isAutoUnlockEnabled(context);
                publishStatus(enabled ? "syncing" : "off", "BLE_MAINTENANCE_FINISHED",
                        enabled ? "维护已结束，等待门禁连接恢复" : "维护已结束，自动开门已关闭");
            } else {
                statusDetails = null;
            }
        }
        ScanSession closedHold = serviceHold;
        serviceHold = null;
        // The hold is detached before closing, so re-entry cannot close it twice.
        if (closedHold != null) closedHold.close();
        // Auto-unlock is resumed only when a hold was actually taken and the generation and feature
        // flag still allow it.
        if (closedHold != null && generation == CredentialStore.validCount.get() && FeatureFlags.isEnabled()) {
            if (AutoDoorUnlockSettings.isAutoUnlockEnabled(context) && AutoDoorUnlockSettings.hasCompleteCredentials(context)) {
                AutoDoorUnlockService.clearInteractiveSuspension(context);
                AutoDoorUnlockService.resumeAutoUnlock(context);
            }
        }
        checkMainThread();
        // Stops the foreground service only if it was started for this operation by this controller.
        FlutterManualAccessService accessService = FlutterManualAccessService.instance;
        if (accessService != null && accessService.ownerId == operationId) {
            String ownerId = accessService.processSession;
            if (sessionId.equals(ownerId)) {
                accessService.stopSelfResult(accessService.startId);
            }
        }
    }

    public final void reportUnconfirmed(long operationId) {
        if (!isCurrentOperation(operationId)) return;
        BleConnection current = session;
        // Without a session, or with one that is not closing, the outcome is treated as a service
        // failure; a closing session keeps the operation open and only publishes an unconfirmed
        // status.
        if (current == null || !current.sessionState.current.closing) {
            finish(operationId, "failure", "BLE_SERVICE_UNAVAILABLE", "门禁服务暂不可用");
            return;
        }
        if (generation == CredentialStore.validCount.get()) {
            publishStatus("unconfirmed", "BLE_RESULT_UNKNOWN", "操作结果尚未确认，正在等待结果");
        }
    }

    public final void attemptOpen() {
        checkMainThread();
        long operationId = this.operationId;
        // Returns when the operation is not current or a session already exists, so a repeat call
        // cannot start a second connection.
        if (!isCurrentOperation(operationId) || session != null) return;
        if (generation != CredentialStore.validCount.get()) {
            finish(operationId, "failure", "CREDENTIAL_SCOPE_CHANGED", "账户状态已变化，请重新操作");
            return;
        }
        if (SystemClock.elapsedRealtime() >= deadline) {
            finish(operationId, "failure", "BLE_TIMEOUT", "未能连接门禁，请稍后重试");
            return;
        }
        BleConnection cached = BleConnection.getActive(context);
        // A ready shared connection is reused only when no other door operation is using it.
        if (cached != null && cached.isLinkReady() && !isBusy()) {
            fromCache = true;
            session = cached;
            startOperation(operationId);
            return;
        }
        // With auto-unlock on, the service is resumed only while serviceStarted is false, and
        // retryTask is queued 250 ms later.
        if (AutoDoorUnlockSettings.isAutoUnlockEnabled(context)) {
            if (!serviceStarted) {
                serviceStarted = true;
                AutoDoorUnlockService.clearInteractiveSuspension(context);
                AutoDoorUnlockService.resumeAutoUnlock(context);
            }
            handler.postDelayed(retryTask, 250L);
        } else if (!isBusy() && cached == null) {
            if (!requested && serviceHold == null) {
                requested = true;
                runGuarded(operationId, new ManualAccessTask(this, operationId, 2));
            }
        } else {
            // Reached when busy, or when a shared connection exists but could not be reused, and
            // fails as BLE_BUSY.
            finish(operationId, "failure", "BLE_BUSY", "正在执行或确认门禁操作，请稍后重试");
        }
    }

}
