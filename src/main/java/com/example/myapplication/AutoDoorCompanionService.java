/*
 * Reacts to companion-device presence events. An appearance must pass two gates: the
 * companionObserving scan switch and an address match with the stored door. It then starts
 * AutoDoorUnlockService as a foreground service when the restore status is 1, or otherwise hands
 * over to WakeScanScheduler. Each outcome, including a refused start, goes to the diagnostic log.
 */
package com.example.myapplication;

import android.companion.CompanionDeviceService;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.text.ErrorText;

import app.door.AutoDoorUnlockSettings;
import app.door.BleDiagnosticLog;
import app.door.DoorScanCoordinator;
import app.door.KnownDoor;
import app.door.KnownDoorStore;
import app.door.LanPairingHelper;
import app.door.WakeScanScheduler;

/** Starts the unlock service when the known door appears as a companion device. */
public final class AutoDoorCompanionService extends CompanionDeviceService {

    @Override
    public final void onDeviceAppeared(String address) {
        Context appContext = getApplicationContext();
        if (!DoorScanCoordinator.isScanSwitchOn(appContext, "companionObserving")) {
            BleDiagnosticLog.logServiceEvent("companion_appeared_ignored", "diag_switch_off");
            return;
        }
        KnownDoor knownDoor = KnownDoorStore.loadKnownDoor(appContext);
        // Only the stored door's address, compared with isSameAddress, starts the service.
        if (knownDoor == null || !LanPairingHelper.isSameAddress(address, knownDoor.address)) {
            BleDiagnosticLog.logServiceEvent("companion_appeared_ignored", "unknown_address");
            return;
        }
        int state = AutoDoorUnlockSettings.getRestoreStatusCode(appContext);
        BleDiagnosticLog.logServiceEvent("companion_appeared", "state=" + ErrorText.restoreStatusName(state));
        // Any status other than 1 takes the wake-request path instead of starting the service
        // directly.
        if (state != 1) {
            WakeScanScheduler.handleWakeRequest(appContext, "companion_appeared");
            return;
        }
        Intent intent = new Intent(appContext, AutoDoorUnlockService.class)
                .setAction("com.example.myapplication.action.START_AUTO_UNLOCK");
        boolean started;
        try {
            ContextCompat.startForegroundService(appContext, intent);
            started = true;
        } catch (IllegalStateException | SecurityException ex) {
            started = false;
        }
        BleDiagnosticLog.logServiceEvent("companion_service_start", "started=" + started);
    }

    @Override
    public final void onDeviceDisappeared(String address) {
        // A disappearance is only logged with an empty detail and does not stop the service.
        BleDiagnosticLog.logServiceEvent("companion_disappeared", "");
    }
}
