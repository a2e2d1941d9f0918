/*
 * A single Runnable type serves several timeout jobs, and kind picks both the job and the runtime
 * type of target. The stamp is a session ID or revision captured when the task was posted. Kinds 1
 * to 3 compare it with current state, so a timeout that outlived its session does nothing. Kind 0
 * passes it on to the scan timeout handler, and any kind above 3 passes it to the OTA owner's fail
 * call.
 */
package app.door;

import android.content.Context;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

public final class DelayedTask implements Runnable {

    public final long stamp;
    public final Object target;
    public final int kind;

    public DelayedTask(Object target, long timeoutStamp, int kind) {
        this.kind = kind;
        this.target = target;
        stamp = timeoutStamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DoorScanCoordinator.onScanTimeout(stamp, (Context) target, "handoff_claim_timeout");
                break;
            case 1: {
                    ServiceLinkCallback callback = (ServiceLinkCallback) target;
                    AutoDoorUnlockService service = callback.service;
                    // Re-arming is skipped when the service is gone, the link is not ready, or
                    // auto unlock has been turned off.
                    if (service.serviceDestroyed || !service.linkReady || !AutoDoorUnlockSettings.isAutoUnlockEnabled(service)) {
                        return;
                    }

                    // A status change after this task was posted bumps lastStatusRevision, and
                    // that cancels the rearm.
                    if (service.lastStatusRevision != stamp) {
                        return;
                    }

                    service.persistAndBroadcast("waiting_for_intent", service.getString(R.string.auto_status_rearmed), Integer.MIN_VALUE, null, service.currentOperation());
                    break;
                }
            case 2: {
                    BleScanCallback callback = (BleScanCallback) target;
                    BleConnection connection = (BleConnection) callback.target;
                    // The scan is stopped only if this callback still owns an active scan and the
                    // stamp still names the current scan.
                    if (connection.scanCallback != callback || !connection.scanActive || !connection.isScanCurrent(stamp)) {
                        return;
                    }

                    connection.stopScan(5);
                    break;
                }
            case 3: {
                    BackgroundSettingsHandler settings = (BackgroundSettingsHandler) target;
                    // The settings timeout fires only for the same session while it is busy and
                    // before a scan has started. Once scanning begins, this timeout no longer
                    // applies.
                    if (settings.cancelled || !settings.busy || settings.sessionId != stamp || settings.scanStarted) {
                        return;
                    }

                    settings.finishPending("SETTINGS_TIMEOUT", "登记等待超时，请稍后重试");
                    break;
                }
            default:
                ((OtaSession) target).owner.fail(stamp, "BLE_OTA_TIMEOUT");
                break;
        }
    }

}
