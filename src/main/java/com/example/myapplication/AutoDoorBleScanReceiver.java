/*
 * Two broadcast actions arrive here. A wake delivery goes on only when no live service instance
 * exists and no system scan is already registered and active. A scan delivery is stamped with a
 * generation number that must match the persisted registration. Errors on either path schedule
 * retries through WakeScanScheduler; the scan path also keeps a bounded error counter in the
 * throttle preferences. processScanResults shares DoorScanCoordinator's static scan state under
 * its lock and retires the current generation before triggering the service, so further deliveries
 * of that generation are refused.
 */
package com.example.myapplication;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.door.AutoDoorTask;
import app.door.AutoDoorUnlockSettings;
import app.door.BleDiagnosticLog;
import app.door.BluetoothCompat;
import app.door.DelayedTask;
import app.door.DoorScanCoordinator;
import app.door.DoorUtils;
import app.door.KnownDoor;
import app.door.KnownDoorStore;
import app.door.PairingSupport;
import app.door.DoorScanSnapshot;
import app.door.WakeScanScheduler;

import java.util.Collections;
import java.util.List;

/** Receives system BLE scan deliveries and hands matching door advertisements to AutoDoorUnlockService. */
public final class AutoDoorBleScanReceiver extends BroadcastReceiver {
    /**
     * processScanResults skips every result without service data under this UUID.
     */
    public static final ParcelUuid SERVICE_UUID =
            ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    // Timestamps that throttle the diagnostic log entries written below.
    public static long lastDecisionAt;
    public static long lastSkipAt;
    public static long lastHeldAt;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if ("com.example.myapplication.action.AUTO_DOOR_WAKE".equals(intent.getAction())) {
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
            // A wake delivery with an error code stops the wake scan and retries after the delay
            // that recordWakeError returns for this failure time.
            if (errorCode != 0) {
                BleDiagnosticLog.logServiceEvent("wake_scan_error", "code=" + errorCode);
                DoorScanCoordinator.stopWakeScan(context);
                WakeScanScheduler.scheduleScanRetry(
                        DoorUtils.recordWakeError(context, System.currentTimeMillis()),
                        context,
                        "wake_scan_error");
                return;
            }
            // The wake throttle is cleared as soon as the delivery carries no error, even when a
            // gate below then drops it.
            DoorUtils.clearWakeThrottle(context);
            if (!DoorScanCoordinator.hasScanPermission(context)) return;
            int wakeState = AutoDoorUnlockSettings.getRestoreStatusCode(context);
            // Only restore status codes 1 and 4 let a delivery through; any other code drops it
            // silently.
            if (wakeState != 1 && wakeState != 4) return;
            if (AutoDoorUnlockService.isScanBlocked(context)) return;
            AutoDoorUnlockService service = AutoDoorUnlockService.instance;
            // A live, not yet destroyed service instance makes the wake path do nothing; a
            // destroyed instance counts as absent.
            if (service != null && !service.serviceDestroyed) return;
            Context appContext = DoorScanCoordinator.getAppContext(context);
            // Freshly loaded persisted state is checked under the coordinator lock: a registered
            // and active system scan makes this wake delivery redundant.
            synchronized (DoorScanCoordinator.lock) {
                DoorScanCoordinator.loadScanState(appContext);
                if (DoorScanCoordinator.scanState == DoorScanCoordinator.STATE_REGISTERED && DoorScanCoordinator.systemRegistered && DoorScanCoordinator.scanActive) {
                    return;
                }
            }
            // The list is read here only to log its size; processScanResults reads it from the
            // intent again. A missing list counts as empty on both branches.
            List<ScanResult> wakeResults;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                wakeResults = BluetoothCompat.getScanResultList(intent);
                if (wakeResults == null) {
                    wakeResults = Collections.emptyList();
                }
            } else {
                wakeResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                if (wakeResults == null) {
                    wakeResults = Collections.emptyList();
                }
            }
            BleDiagnosticLog.logServiceEvent(
                    "wake_scan_delivery",
                    "results=" + wakeResults.size());
            // handleWakeRequest runs before the snapshot is taken, so the check sees whatever
            // registration it leaves behind. The snapshot generation becomes the one any handoff
            // must match.
            WakeScanScheduler.handleWakeRequest(context, "wake_scan");
            DoorScanSnapshot wakeSnapshot = DoorScanCoordinator.getScanSnapshot(context);
            if (wakeSnapshot.state != DoorScanCoordinator.STATE_REGISTERED || !wakeSnapshot.registered) {
                BleDiagnosticLog.logServiceEvent("wake_scan_restore_refused", null);
                return;
            }
            processScanResults(context, intent, wakeSnapshot.generation);
            return;
        }
        if (!"com.example.myapplication.action.AUTO_DOOR_SCAN".equals(intent.getAction())) return;
        // A missing extra reads as 0 and is rejected, as is any generation other than the current
        // registered one. Deliveries from a superseded registration therefore end without touching
        // the error counters.
        long expectedGeneration = intent.getLongExtra("com.example.myapplication.extra.AUTO_DOOR_SCAN_GENERATION", 0L);
        DoorScanSnapshot scanSnapshot = DoorScanCoordinator.getScanSnapshot(context);
        if (expectedGeneration <= 0L
                || scanSnapshot.state != DoorScanCoordinator.STATE_REGISTERED
                || !scanSnapshot.registered
                || scanSnapshot.generation != expectedGeneration) {
            return;
        }
        int scanError = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        // A scan error tears down the registration and records restore status 5 before computing
        // the backoff.
        if (scanError != 0) {
            Log.w("AutoDoorScanReceiver", "PENDING_INTENT_SCAN_FAILED code=" + scanError);
            BleDiagnosticLog.logServiceEvent("system_scan_error", "code=" + scanError);
            DoorScanCoordinator.unregisterScan(context);
            AutoDoorUnlockSettings.refreshRestoreState(context, 5);
            long errorAt = System.currentTimeMillis();
            long backoffDelay;
            // Locking DoorUtils.class keeps this read-modify-write of the error counter from
            // interleaving with the clearing block below.
            synchronized (DoorUtils.class) {
                SharedPreferences errorPrefs = DoorUtils.throttlePrefs(context);
                int errorCount = errorPrefs.getInt("scan_error_count", 0);
                long lastErrorAt = errorPrefs.getLong("scan_error_at", 0L);
                // The counter restarts when there is no previous error, when the clock went
                // backwards, or when more than 600000 ms (10 min) passed. Example: errors one
                // minute apart see counts 0, 1, 2, 3, so the fourth waits RETRY_BACKOFF_MS[3]. A
                // fifth sees 4 and gets -1.
                boolean resetWindow = lastErrorAt <= 0L
                        || errorAt < lastErrorAt
                        || errorAt - lastErrorAt > 600000L;
                int effectiveErrorCount = resetWindow ? 0 : errorCount;
                backoffDelay = effectiveErrorCount >= 4
                        ? -1L : DoorUtils.RETRY_BACKOFF_MS[effectiveErrorCount];
                // The stored count is capped at 5 and the timestamp always moves to this error, so
                // the window runs from the latest error, not the first.
                errorPrefs.edit()
                        .putInt("scan_error_count", Math.min(effectiveErrorCount + 1, 5))
                        .putLong("scan_error_at", errorAt)
                        .apply();
            }
            AutoDoorUnlockService running = AutoDoorUnlockService.instance;
            // A running service gets an AutoDoorTask built with 13 posted to its handler whether
            // or not a retry follows.
            if (running != null) {
                running.handler.post(new AutoDoorTask(running, 13));
            }
            // -1 marks the bound: the registration stays down and no retry is scheduled from here.
            if (backoffDelay == -1L) {
                Log.w("AutoDoorScanReceiver", "PENDING_INTENT_SCAN_ERROR_BOUND_REACHED");
                return;
            }
            WakeScanScheduler.scheduleScanRetry(backoffDelay, context, "pending_intent_scan_failed");
            return;
        }
        // An error-free delivery resets the backoff counter; the removal writes only when a count
        // is stored.
        synchronized (DoorUtils.class) {
            SharedPreferences errorPrefs = DoorUtils.throttlePrefs(context);
            if (errorPrefs.getInt("scan_error_count", 0) != 0) {
                errorPrefs.edit()
                        .remove("scan_error_count")
                        .remove("scan_error_at")
                        .apply();
            }
        }
        if (!DoorScanCoordinator.hasScanPermission(context)) return;
        int state = AutoDoorUnlockSettings.getRestoreStatusCode(context);
        if (state != 1 && state != 4) return;
        if (AutoDoorUnlockService.isScanBlocked(context)) return;
        // While the running service holds a link, only note the delivery, at most every 15 s.
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        if (service != null && !service.serviceDestroyed && (service.linkReady || service.linkConnecting)) {
            long now = System.currentTimeMillis();
            synchronized (AutoDoorBleScanReceiver.class) {
                if (now - lastHeldAt >= 15_000L) {
                    lastHeldAt = now;
                    BleDiagnosticLog.logServiceEvent("system_scan_delivery_link_held", null);
                }
            }
            return;
        }
        processScanResults(context, intent, expectedGeneration);
    }

    /**
     * Walks the results in order and hands off the first one that decides START_UNLOCK or
     * qualifies for a preconnect, then returns, ignoring the rest. At handoff, expectedGeneration
     * must still equal the coordinator's current generation, or the whole delivery is refused.
     */
    public static void processScanResults(Context context, Intent intent, long expectedGeneration) {
        KnownDoor knownDoor = KnownDoorStore.loadKnownDoor(context);
        String recordedAddress = knownDoor == null ? null : knownDoor.address;
        List<ScanResult> scanResults;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            scanResults = BluetoothCompat.getScanResultList(intent);
            if (scanResults == null) {
                scanResults = Collections.emptyList();
            }
        } else {
            scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (scanResults == null) {
                scanResults = Collections.emptyList();
            }
        }
        for (ScanResult result : scanResults) {
            // Results lacking a device or service data are dropped before any address or throttle
            // state is read.
            if (result == null || result.getDevice() == null) continue;
            ScanRecord record = result.getScanRecord();
            byte[] serviceData = record == null ? null : record.getServiceData(SERVICE_UUID);
            if (serviceData == null) continue;
            String address = result.getDevice().getAddress();
            String currentAddress = KnownDoorStore.normalizeAddress(recordedAddress);
            // A non-null normalized stored address filters out other advertisers, and only a null
            // one lets every advertiser through. The skip entry is logged at most once per 15 s
            // across all calls.
            if (currentAddress != null
                    && !currentAddress.equals(KnownDoorStore.normalizeAddress(address))) {
                int skippedRssi = result.getRssi();
                long skippedAt = System.currentTimeMillis();
                synchronized (AutoDoorBleScanReceiver.class) {
                    if (skippedAt - lastSkipAt < 15_000L) continue;
                    lastSkipAt = skippedAt;
                    BleDiagnosticLog.logServiceEvent("system_scan_other_door_skipped", "rssi=" + skippedRssi);
                }
                continue;
            }
            long now = System.currentTimeMillis();
            // The decision is one of the codes 1 to 5 named in the switch below. Only 5 starts an
            // unlock outright, while 2 and 3 can still lead to a preconnect.
            int decision = PairingSupport.classifyPairingState(
                    serviceData,
                    false,
                    false,
                    now,
                    DoorUtils.getLastAttemptAt(context, now));
            int scanRssi = result.getRssi();
            synchronized (AutoDoorBleScanReceiver.class) {
                // A start decision is always logged; other decisions at most every 15 s.
                if (decision == 5 || now - lastDecisionAt >= 15_000L) {
                    lastDecisionAt = now;
                    String decisionCode;
                    switch (decision) {
                        case 1:
                            decisionCode = "IGNORE";
                            break;
                        case 2:
                            decisionCode = "WAIT_FOR_INTENT";
                            break;
                        case 3:
                            decisionCode = "WAIT_FOR_DEPARTURE";
                            break;
                        case 4:
                            decisionCode = "ALREADY_UNLOCKED_FOR_CYCLE";
                            break;
                        case 5:
                            decisionCode = "START_UNLOCK";
                            break;
                        default:
                            throw new NullPointerException();
                    }
                    BleDiagnosticLog.logServiceEvent(
                            "system_scan_delivery",
                            "rssi=" + scanRssi + ",decision=" + decisionCode);
                }
            }
            int rssi = result.getRssi();
            long lastPreconnect;
            long lastPreconnectReady;
            long lastOpening;
            int unreadyStarts;
            synchronized (DoorUtils.class) {
                SharedPreferences throttlePrefs = DoorUtils.throttlePrefs(context);
                lastPreconnect = throttlePrefs.getLong("last_preconnect_at", 0L);
                // A stored time later than now, as after the clock was set back, is read as 0. The
                // same holds for the ready and opening times below.
                if (lastPreconnect > now) lastPreconnect = 0L;
            }
            synchronized (DoorUtils.class) {
                lastPreconnectReady = DoorUtils.throttlePrefs(context).getLong(
                        "last_preconnect_ready_at", 0L);
                if (lastPreconnectReady > now) lastPreconnectReady = 0L;
            }
            synchronized (DoorUtils.class) {
                lastOpening = DoorUtils.throttlePrefs(context)
                        .getLong("last_opening_at", 0L);
                if (lastOpening > now) lastOpening = 0L;
            }
            synchronized (DoorUtils.class) {
                unreadyStarts = DoorUtils.throttlePrefs(context)
                        .getInt("preconnect_unready_starts", 0);
            }
            boolean preconnect;
            // Example: rssi -80 with two unready starts passes once 15 s have elapsed since the
            // last preconnect and 30 s since the last ready preconnect and opening. Rssi -90 never
            // passes.
            if (decision == 2
                    || decision == 3) {
                // Preconnect needs a real signal of at least -88 dBm and elapsed hold-off windows;
                // after three unready starts the retry interval grows from 15 s to 90 s.
                preconnect = rssi != Integer.MIN_VALUE
                        && rssi >= -88
                        && PairingSupport.isIntervalElapsed(
                                lastPreconnectReady, now, 30000L)
                        && PairingSupport.isIntervalElapsed(
                                lastOpening, now, 30000L)
                        && PairingSupport.isIntervalElapsed(
                                lastPreconnect,
                                now,
                                unreadyStarts >= 3
                                        ? 90000L
                                        : 15000L);
            } else {
                preconnect = false;
            }
            // A result that neither starts an unlock nor qualifies for a preconnect moves on to
            // the next result.
            if (decision != 5 && !preconnect) continue;
            Context appContext = DoorScanCoordinator.getAppContext(context);
            // The handoff is checked and committed against freshly loaded state under the
            // coordinator lock. If another delivery already advanced the generation, the scan was
            // unregistered, or scanning is blocked, the whole delivery is refused.
            synchronized (DoorScanCoordinator.lock) {
                DoorScanCoordinator.loadScanState(appContext);
                if (DoorScanCoordinator.scanState != DoorScanCoordinator.STATE_REGISTERED
                        || !DoorScanCoordinator.systemRegistered
                        || DoorScanCoordinator.scanGeneration != expectedGeneration
                        || AutoDoorUnlockService.isScanBlocked(appContext)) {
                    BleDiagnosticLog.logServiceEvent("system_scan_handoff_refused", null);
                    return;
                }
                // Without a scanner, or below Android 8.0, no stop call is made, but the state
                // below is still reset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BluetoothLeScanner scanner = DoorScanCoordinator.getBluetoothLeScanner(appContext);
                    if (scanner != null) {
                        DoorScanCoordinator.stopScanForGeneration(
                                scanner, appContext, DoorScanCoordinator.scanGeneration);
                    }
                }
                // The generation advances, the coordinator returns to idle with no registration,
                // and handoffGeneration takes the new value before it is persisted. A later
                // delivery stamped with the old generation then fails the matching check in
                // onReceive.
                long next = DoorScanCoordinator.nextGeneration(DoorScanCoordinator.scanGeneration);
                DoorScanCoordinator.scanGeneration = next;
                DoorScanCoordinator.scanState = DoorScanCoordinator.STATE_IDLE;
                DoorScanCoordinator.systemRegistered = false;
                DoorScanCoordinator.scanActive = false;
                DoorScanCoordinator.scanIntent = null;
                DoorScanCoordinator.handoffGeneration = next;
                DoorScanCoordinator.saveScanState(appContext);
                // The main-thread handler is created lazily, and a DelayedTask for the new
                // generation runs on it 10 s later.
                if (DoorScanCoordinator.mainHandler == null) {
                    DoorScanCoordinator.mainHandler = new Handler(Looper.getMainLooper());
                }
                DoorScanCoordinator.mainHandler.postDelayed(
                        new DelayedTask(appContext, next, 0),
                        10000L);
                // The service is triggered with the new generation, not the one the delivery
                // carried.
                expectedGeneration = next;
            }
            try {
                if (preconnect) {
                    // The preconnect time is stored before the trigger, so it counts even if the
                    // service rejects the start.
                    DoorUtils.recordPreconnect(context, now);
                    BleDiagnosticLog.logServiceEvent(
                            "system_scan_preconnect",
                            "rssi=" + result.getRssi());
                }
                AutoDoorUnlockService.sendSystemScanTrigger(
                        context, expectedGeneration, result.getRssi(), serviceData, result, preconnect);
            } catch (RuntimeException ex) {
                BleDiagnosticLog.logServiceEvent(
                        "system_scan_service_rejected", ex.getClass().getSimpleName());
                // The scan is already torn down at this point, so a rejected start is logged by
                // exception class and reported to onScanTimeout under the new generation.
                DoorScanCoordinator.onScanTimeout(expectedGeneration, context, "pending_intent_service_rejected");
            }
            // Returning here ends the delivery after the first handoff, whether it succeeded or
            // not.
            return;
        }
    }
}
