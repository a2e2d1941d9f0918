/*
 * Receives link and manual check-in outcomes for the auto door unlock service. onLinkLost resets
 * the link flags and, when auto-unlock may still run, chooses between recovery and a delayed
 * rescan before handing off and ending the system trigger. reportStage shows a syncing status for
 * a recovery outcome or a reconnect. The accepted, unconfirmed and failure callbacks finish a
 * manual check-in. After the service is destroyed, callbacks change at most the link flags.
 */
package app.door;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;
import app.text.ErrorText;

public final class ServiceLinkCallback implements PluginResultSink {
    public final AutoDoorUnlockService service;
    public ServiceLinkCallback(AutoDoorUnlockService service) {
        this.service = service;
    }

    @Override
    public void onProgress(int progressPercent, BleConnectionState connectionState) {
    }

    public void onLinkLost(int reason, LinkResult config) {
        // The flags are reset before the early return, so they are cleared even when no status or
        // rescan follows.
        service.linkConnecting = false;
        service.linkReady = false;
        service.autoconnectPending = false;
        service.logEvent("callback_link_lost:".concat(ErrorText.codeFor(reason)));
        // No status, retry or handoff happens when the service is gone, a background hold exists,
        // auto-unlock is off, credentials are incomplete or scan permissions are missing.
        if (service.serviceDestroyed
                || AutoDoorUnlockService.hasBackgroundHold()
                || !AutoDoorUnlockSettings.isAutoUnlockEnabled(service)
                || !AutoDoorUnlockSettings.hasCompleteCredentials(service)
                || !AutoDoorUnlockService.hasScanPermissions(service))
            return;
        service.clearDepartureWait();
        // Status 2 or profile stage 9 goes to recovery; every other case shows a status and
        // schedules a rescan.
        if (config.status != 2 && config.profile.stage != 9) {
            // Reasons 5, 6, 4 and 16 on an inactive profile get the reconnecting text and a 2000
            // ms retry. Any other reason, including 0, shows the error text for that reason with
            // an 8000 ms retry.
            if (reason != 0
                    && !config.profile.active
                    && (reason == 5
                    || reason == 6
                    || reason == 4
                    || reason == 16)) {
                service.persistAndBroadcast(
                        "syncing",
                        service.getString(R.string.auto_status_reconnecting),
                        Integer.MIN_VALUE,
                        null,
                        config.profile);
                service.scheduleScanRetry(2000L);
            } else {
                service.persistAndBroadcast(
                        "failure",
                        service.getString(
                                DoorUtils.errorMessageRes(reason)),
                        Integer.MIN_VALUE,
                        null,
                        config.profile);
                service.scheduleScanRetry(8000L);
            }
        } else {
            // Recovery sets linkConnecting back to true after it was cleared above, and no rescan
            // is scheduled on this path.
            service.applyRecovery(config);
            service.linkConnecting = true;
            service.persistAndBroadcast(
                    "syncing",
                    service.getString(R.string.auto_status_syncing),
                    Integer.MIN_VALUE,
                    null,
                    config.profile);
        }
        // The handoff and the end of the system trigger run on every path that passed the checks
        // above.
        AutoDoorUnlockService.handoffAfterLinkEnded(
                service, "link_lost:".concat(ErrorText.codeFor(reason)));
        service.endSystemTrigger();
    }

    /**
     * A progress type reported outside a progress callback (type 5: the link is reconnecting).
     * A pending recovery outcome shows syncing first, as for progress callbacks.
     */
    public void reportStage(int type, LinkResult config) {
        if (service.serviceDestroyed) return;
        // When applyRecoveryOutcome returns true, the syncing text is shown even for type 5. Any
        // other type without a recovery outcome shows nothing.
        if (service.applyRecoveryOutcome(config)) {
            service.persistAndBroadcast("syncing",
                    service.getString(R.string.auto_status_syncing),
                    Integer.MIN_VALUE, null, config.profile);
        } else if (type == 5) {
            service.persistAndBroadcast("syncing",
                    service.getString(R.string.auto_status_reconnecting),
                    Integer.MIN_VALUE, null, config.profile);
        }
    }

    @Override
    public void onUnconfirmed(BleConnectionState connectionState) {
        if (!service.serviceDestroyed)
            service.finishManualCheckin(false, connectionState, 0);
    }

    @Override
    public void onAccepted(BleConnectionState connectionState, UnlockMetrics metrics) {
        // Accepted passes true with error code 0, and the metrics are not used.
        if (!service.serviceDestroyed)
            service.finishManualCheckin(true, connectionState, 0);
    }

    @Override
    public void onFailure(int errorCode, BleConnectionState connectionState) {
        if (!service.serviceDestroyed)
            service.finishManualCheckin(false, connectionState, errorCode);
    }
}
