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

    public void onLinkLost(int reason, RequestConfig config) {
        AutoDoorUnlockService autoDoorUnlockService = this.service;
        autoDoorUnlockService.linkConnecting = false;
        autoDoorUnlockService.linkReady = false;
        autoDoorUnlockService.autoconnectPending = false;
        autoDoorUnlockService.logEvent("callback_link_lost:".concat(ErrorText.codeFor(reason)));
        // The link flags are reset first, even when a guard then returns early.
        if (autoDoorUnlockService.serviceDestroyed
                || AutoDoorUnlockService.hasBackgroundHold()
                || !AutoDoorUnlockSettings.isAutoUnlockEnabled(autoDoorUnlockService)
                || !AutoDoorUnlockSettings.hasCompleteCredentials(autoDoorUnlockService)
                || !AutoDoorUnlockService.hasScanPermissions(autoDoorUnlockService))
            return;
        autoDoorUnlockService.clearDepartureWait();
        // Attempt 2 or profile stage 9 goes to recovery; every other case shows a status and
        // schedules a rescan.
        if (config.attempts != 2 && config.profile.stage != 9) {
            // Reasons 5, 6, 4 and 16 on an inactive profile retry after 2 s; other reasons report
            // failure and retry after 8 s.
            if (reason != 0
                    && !config.profile.active
                    && (reason == 5
                    || reason == 6
                    || reason == 4
                    || reason == 16)) {
                autoDoorUnlockService.persistAndBroadcast(
                        "syncing",
                        autoDoorUnlockService.getString(R.string.auto_status_reconnecting),
                        Integer.MIN_VALUE,
                        null,
                        config.profile);
                autoDoorUnlockService.scheduleScanRetry(2000L);
            } else {
                autoDoorUnlockService.persistAndBroadcast(
                        "failure",
                        autoDoorUnlockService.getString(
                                DoorUtils.errorMessageRes(reason)),
                        Integer.MIN_VALUE,
                        null,
                        config.profile);
                autoDoorUnlockService.scheduleScanRetry(8000L);
            }
        } else {
            autoDoorUnlockService.applyRecovery(config);
            autoDoorUnlockService.linkConnecting = true;
            autoDoorUnlockService.persistAndBroadcast(
                    "syncing",
                    autoDoorUnlockService.getString(R.string.auto_status_syncing),
                    Integer.MIN_VALUE,
                    null,
                    config.profile);
        }
        // Handoff and trigger cleanup run on both paths.
        AutoDoorUnlockService.handoffAfterLinkEnded(
                autoDoorUnlockService, "link_lost:".concat(ErrorText.codeFor(reason)));
        autoDoorUnlockService.endSystemTrigger();
    }

    /**
     * A progress type reported outside a progress callback (type 5: the link is reconnecting).
     * A pending recovery outcome shows syncing first, as for progress callbacks.
     */
    public void reportStage(int type, RequestConfig config) {
        AutoDoorUnlockService autoDoorUnlockService = this.service;
        if (autoDoorUnlockService.serviceDestroyed) return;
        if (autoDoorUnlockService.applyRecoveryOutcome(config)) {
            autoDoorUnlockService.persistAndBroadcast("syncing",
                    autoDoorUnlockService.getString(R.string.auto_status_syncing),
                    Integer.MIN_VALUE, null, config.profile);
        } else if (type == 5) {
            autoDoorUnlockService.persistAndBroadcast("syncing",
                    autoDoorUnlockService.getString(R.string.auto_status_reconnecting),
                    Integer.MIN_VALUE, null, config.profile);
        }
    }

    @Override
    public void onUnconfirmed(BleConnectionState connectionState) {
        AutoDoorUnlockService autoDoorUnlockService = this.service;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.finishManualCheckin(false, connectionState, 0);
    }

    @Override
    public void onAccepted(BleConnectionState connectionState, UnlockMetrics error) {
        AutoDoorUnlockService autoDoorUnlockService = this.service;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.finishManualCheckin(true, connectionState, 0);
    }

    @Override
    public void onFailure(int errorCode, BleConnectionState connectionState) {
        AutoDoorUnlockService autoDoorUnlockService = this.service;
        if (!autoDoorUnlockService.serviceDestroyed)
            autoDoorUnlockService.finishManualCheckin(false, connectionState, errorCode);
    }
}
