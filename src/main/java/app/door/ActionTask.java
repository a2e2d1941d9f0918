/*
 * Runs deferred callbacks for two owners, chosen by kind: kind 0 finishes a successful auto-unlock
 * link for the unlock service, and any other kind hands a newly opened connection lease to a door
 * OTA session. Both branches first check that the generation captured when the task was built
 * still matches the owner's current state. When it does not, a kind 0 task does nothing and any
 * other kind closes its lease. The owner, target, result and extra fields are untyped and cast
 * differently per kind, so a caller must pass objects that match the kind.
 */
package app.door;

import android.os.Handler;

import app.channels.MethodResult;
import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

public final class ActionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final long generation;
    public final Object target;
    public final Object result;
    public final Object extra;

    public ActionTask(Object owner, long generation, Object target, Object result, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.target = target;
        this.result = result;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0 -> {
                BleConnection bleConnection = (BleConnection) this.owner;
                ServiceLinkCallback serviceLinkCallback = (ServiceLinkCallback) this.target;
                LinkResult requestConfig = (LinkResult) this.result;
                UnlockMetrics metrics = (UnlockMetrics) this.extra;
                // Both the session generation and the callback identity must still match, so a
                // late success from a replaced link is dropped without touching service state.
                if (bleConnection.isActiveSession(this.generation) && bleConnection.linkCallback == serviceLinkCallback) {
                    AutoDoorUnlockService autoDoorUnlockService = serviceLinkCallback.service;
                    if (!autoDoorUnlockService.serviceDestroyed) {
                        autoDoorUnlockService.clearRecovery();
                        autoDoorUnlockService.linkConnecting = false;
                        autoDoorUnlockService.linkReady = true;
                        autoDoorUnlockService.logEvent("callback_unlock_success");
                        DoorUtils.recordOpening(autoDoorUnlockService, System.currentTimeMillis());
                        // A pending manual unlock or check-in takes the success over. When either
                        // reports it handled it, the auto status broadcast and the settle timer
                        // are skipped.
                        if (autoDoorUnlockService.tryManualUnlock() || autoDoorUnlockService.tryManualCheckin())
                            return;
                        autoDoorUnlockService =
                                serviceLinkCallback.service;
                        autoDoorUnlockService.statusActive = true;
                        autoDoorUnlockService.persistAndBroadcast(
                                "success",
                                autoDoorUnlockService.getString(R.string.auto_status_success),
                                Integer.MIN_VALUE,
                                metrics,
                                requestConfig.profile);
                        Handler handler = autoDoorUnlockService.handler;
                        // Removing before posting keeps a single pending settle callback. Two
                        // successes within 3000 ms push the settle back instead of running it
                        // twice.
                        handler.removeCallbacks(autoDoorUnlockService.settleStatus);
                        handler.postDelayed(autoDoorUnlockService.settleStatus, 3000L);
                        autoDoorUnlockService.endSystemTrigger();
                    }
                }
            }
            default -> {
                MaintenanceLeaseListener bleSession = (MaintenanceLeaseListener) this.owner;
                MethodResult resultCallback = (MethodResult) this.target;
                ConnectionLease connectionLease = (ConnectionLease) this.result;
                ElapsedCallback elapsedCallback = (ElapsedCallback) this.extra;
                DoorOtaSession doorOtaSession =
                        (DoorOtaSession) bleSession.owner;
                // All four checks tie the lease to this exact pending request. If any check fails,
                // the lease is closed after the if block so the connection is not left held.
                if (!doorOtaSession.closed
                        && this.generation == doorOtaSession.generation
                        && doorOtaSession.mode != null
                        && doorOtaSession.pendingResult == resultCallback) {
                    // From here the session holds the lease and every path below returns, so the
                    // closing call after the block runs only when the request checks failed.
                    doorOtaSession.operation = connectionLease;
                    if (!doorOtaSession.isCurrent(this.generation)) {
                        doorOtaSession.fail(
                                this.generation, "CREDENTIAL_SCOPE_CHANGED");
                        return;
                    }
                    // A DoorOtaTask of kind 1 runs 250 ms later on the session handler. It is
                    // posted before the callback, so it is queued even if the callback throws.
                    doorOtaSession.handler.postDelayed(
                            new DoorOtaTask(
                                    doorOtaSession, this.generation, 1),
                            250L);
                    try {
                        elapsedCallback.onResult(this.generation);
                        return;
                    } catch (Exception exception) {
                        doorOtaSession.fail(
                                this.generation,
                                "BLE_MAINTENANCE_FAILED");
                        return;
                    }
                }
                connectionLease.close();
            }
        }
    }
}
