/*
 * Decides, from the stored restore status and the scan switch, whether to register or stop a
 * PendingIntent BLE wake scan and a separate BLE scan, and records the resulting restore state.
 * Wake events and restore events lead to runWakeScan, directly or through handleWakeRequest, and
 * runWakeScan registers the wake scan through startWakeScan under DoorScanCoordinator.lock. A
 * failure either resets, tries to start the unlock service, or schedules a limited retry on
 * mainHandler. Backoff delays from startWakeScan go through scheduleScanRetry on delayHandler.
 * Retry state lives in static fields guarded by LOCK and is cleared by reset.
 */
package app.door;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.example.myapplication.AutoDoorBleScanReceiver;
import com.example.myapplication.AutoDoorUnlockService;

import java.util.Locale;

import app.text.ErrorText;

public abstract class WakeScanScheduler {
    /**
     * Delays for the first, second and third failure retries. Once all three are used, no further
     * retry is scheduled until reset.
     */
    public static final long[] RETRY_DELAYS_MS = new long[]{5000, 30000, 120000};
    /**
     * Guards the retry and pending fields, while startWakeScan uses DoorScanCoordinator.lock
     * instead.
     */
    public static final Object LOCK = new Object();
    /**
     * Both handlers run on the main looper. mainHandler carries failure retries and is emptied by
     * reset, while delayHandler carries only retryTask.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so scheduleScanRetry can remove the earlier post before posting
     * again.
     */
    public static final BackgroundJobRunnable retryTask = new BackgroundJobRunnable(0);
    /**
     * Index into RETRY_DELAYS_MS for the next retry. It only grows until reset sets it back to 0.
     */
    public static int retryIndex;
    /**
     * True while a failure retry is posted, and it stops a second retry from being scheduled.
     */
    public static boolean retryPending;
    public static Context retryContext;
    public static String retryReason;
    /**
     * Context and reason of the latest scheduleScanRetry call, overwritten by each call.
     */
    public static Context pendingContext;
    public static String pendingReason;

    /**
     * Clears the failure-retry state and removes every callback and message on mainHandler, which
     * drops a posted retry. delayHandler and the pending fields are left untouched.
     */
    public static void reset() {
        synchronized (LOCK) {
        retryIndex = 0;
        retryPending = false;
        retryContext = null;
        retryReason = null;
        mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unlike handleWakeRequest, this makes no user-unlock check and no restore-state update before
     * runWakeScan.
     */
    public static void onWakeEvent(Context context, String reason) {
        if (context == null) {
            return;
        }
        // The application context replaces the caller's when available, because the context can
        // end up in the static retry fields.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        // Logs the first three scanSwitchKeys for which isScanSwitchOn is false, joined by
        // commas, e.g. "k1,k3". Nothing is logged if none qualify. scanSwitchKeys must hold at
        // least three entries.
        if ("process_start".equals(reason)) {
            StringBuilder built = new StringBuilder();
            String[] scanSwitchKeys = DoorScanCoordinator.SCAN_SWITCH_KEYS;
            for (int i = 0; i < 3; i++) {
                String key = scanSwitchKeys[i];
                if (DoorScanCoordinator.isScanSwitchOn(context, key)) {
                    continue;
                }
                if (built.length() > 0) {
                    built.append(',');
                }
                built.append(key);
            }
            String list = built.toString();
            if (!list.isEmpty()) {
                BleDiagnosticLog.logServiceEvent("diag_switch_off", list);
            }
        }
        if ("home_reminder".equals(reason)) {
            DoorUtils.clearWakeThrottle(context);
        }
        int restoreStatus = AutoDoorUnlockSettings.getRestoreStatusCode(context);
        runWakeScan(restoreStatus, context, reasonOrDefault(reason));
    }

    /**
     * Event 0 is ignored, and context must not be null for any other event. Locale.ROOT keeps
     * the logged names independent of the device language.
     */
    public static void onRestoreEvent(Context context, int event) {
        if (event == 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        String eventName = ErrorText.eventName(event).toLowerCase(Locale.ROOT);
        // Before the user unlocks the device, the event is only logged and no state changes.
        if (!AutoDoorUnlockSettings.isUserUnlocked(context)) {
            BleDiagnosticLog.logServiceEvent("restore_deferred_until_unlock", eventName);
            return;
        }
        // Events 3, 5, 7 and 8 clear the wake throttle before any other step.
        if (event == 5
                || event == 3
                || event == 7
                || event == 8) {
            DoorUtils.clearWakeThrottle(context);
        }
        // Event 6 stops both scan paths, stores restore state 5 and clears retries without making a
        // wake request.
        if (event == 6) {
            DoorScanCoordinator.unregisterScan(context);
            DoorScanCoordinator.stopWakeScan(context);
            AutoDoorUnlockSettings.refreshRestoreState(context, 5);
            reset();
            return;
        }
        // Events 2, 3 and 4 rebuild the stored restore state first. Auto unlock off gives 4,
        // incomplete credentials give 5, and otherwise the result is 1 with the sha256Hex of the
        // door_uuid bytes.
        if (event == 3
                || (event == 2
                || event == 4)
                && AutoDoorUnlockSettings.isUserUnlocked(context)) {
            Context pendingAppContext = DoorScanCoordinator.getAppContext(context);
            AutoDoorUnlockSettings.migrateLegacySettings(pendingAppContext);
            if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(pendingAppContext)) {
                AutoDoorUnlockSettings.writeRestoreState(
                        pendingAppContext, false, "", 4, false);
            } else if (!AutoDoorUnlockSettings.hasCompleteCredentials(pendingAppContext)) {
                AutoDoorUnlockSettings.writeRestoreState(
                        pendingAppContext, false, "", 5, true);
            } else {
                String doorUuidHash = AutoDoorUnlockSettings.sha256Hex(
                        AutoDoorUnlockSettings.getHexPrefBytes(pendingAppContext, "door_uuid"));
                AutoDoorUnlockSettings.writeRestoreState(
                        pendingAppContext, true, doorUuidHash, 1, false);
            }
        }
        // Every event except 0 and 6 ends in a wake request named after the lowercased event name,
        // and that request checks the user-unlock state again.
        handleWakeRequest(context, ErrorText.eventName(event).toLowerCase(Locale.ROOT));
    }

    // Codes 10 to 12 try the unlock service; others retry with the delays of RETRY_DELAYS_MS.
    public static void handleWakeFailure(int code, Context context, String reason) {
        // Restore state 5 is stored first, for every code.
        AutoDoorUnlockSettings.refreshRestoreState(context, 5);
        // Codes 5, 7, 8 and 9 end retrying entirely.
        if (code == 8
                || code == 9
                || code == 7
                || code == 5) {
            reset();
            return;
        }
        if (code == 11
                || code == 10
                || code == 12) {
            Intent serviceIntent = new Intent(context, AutoDoorUnlockService.class)
                    .setAction("com.example.myapplication.action.START_AUTO_UNLOCK");
            // If the service cannot be started, the exception is swallowed and the code falls
            // through to the retry path below.
            try {
                ContextCompat.startForegroundService(context, serviceIntent);
                reset();
                return;
            } catch (IllegalStateException | SecurityException ignored) {
            }
        }
        synchronized (LOCK) {
        // Only one retry can be pending at a time, with at most three per reset. From a fresh
        // index, failures get delays of 5000, 30000 and 120000 ms, and a fourth failure returns
        // without scheduling anything.
        if (retryPending || retryIndex >= RETRY_DELAYS_MS.length) {
            return;
        }
        retryPending = true;
        retryContext = context;
        retryReason = reason;
        long delay = RETRY_DELAYS_MS[retryIndex];
        retryIndex += 1;
        // A new runnable is posted each time, so only reset's clearing of mainHandler removes it.
        mainHandler.postDelayed(new BackgroundJobRunnable(1), delay);
        }
    }

    /**
     * Reposts retryTask on delayHandler and removes any earlier post, so only the latest delay,
     * context and reason remain. A negative delay counts as 0, so -50 posts at once.
     */
    public static void scheduleScanRetry(long delayMs, Context context, String reason) {
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        String eventReason = reasonOrDefault(reason);
        synchronized (LOCK) {
        delayHandler.removeCallbacks(retryTask);
        pendingContext = context;
        pendingReason = eventReason;
        delayHandler.postDelayed(retryTask, Math.max(0, delayMs));
        }
    }

    /**
     * runWakeScan runs before the switch check. The restore status read just before it then
     * chooses the BLE scan outcome: status 1 with a started scan stores 3, 4 with a started scan
     * stores 2, 2 stores 4 and 3 stores 5. A start that fails goes to handleWakeFailure, and any
     * other status stores 5.
     */
    public static void handleWakeRequest(Context context, String reason) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        String reasonValue = reasonOrDefault(reason);
        if (!AutoDoorUnlockSettings.isUserUnlocked(context)) {
            BleDiagnosticLog.logServiceEvent("restore_deferred_until_unlock", reasonValue);
            return;
        }
        CompanionDevices.syncObservation(context);
        int restoreStatus = AutoDoorUnlockSettings.getRestoreStatusCode(context);
        runWakeScan(restoreStatus, context, reasonOrDefault(reason));
        // When isScanSwitchOn reports false, scanning stops and state 5 is stored whatever the
        // status.
        if (!DoorScanCoordinator.isScanSwitchOn(context, "pendingIntentScans")) {
            DoorScanCoordinator.unregisterScan(context);
            AutoDoorUnlockSettings.refreshRestoreState(context, 5);
            reset();
            return;
        }
        if (restoreStatus == 2
                || restoreStatus == 3) {
            DoorScanCoordinator.unregisterScan(context);
            AutoDoorUnlockSettings.refreshRestoreState(
                    context,
                    restoreStatus == 2
                            ? 4
                            : 5);
            reset();
            return;
        }
        if (restoreStatus == 4) {
            int startResult = DoorScanCoordinator.startBleScan(context);
            // Start results 1 and 2 both count as success. Any other code goes to
            // handleWakeFailure with the caller's reason, not the defaulted one.
            if (startResult == 1 || startResult == 2) {
                AutoDoorUnlockSettings.refreshRestoreState(context, 2);
                reset();
                return;
            }
            handleWakeFailure(startResult, context, reason);
            return;
        }
        if (restoreStatus == 1) {
            int startResult = DoorScanCoordinator.startBleScan(context);
            if (startResult == 1 || startResult == 2) {
                AutoDoorUnlockSettings.refreshRestoreState(context, 3);
                reset();
                return;
            }
            handleWakeFailure(startResult, context, reason);
            return;
        }
        DoorScanCoordinator.unregisterScan(context);
        AutoDoorUnlockSettings.refreshRestoreState(context, 5);
        reset();
    }

    /**
     * A null or empty reason gives "system_restore", and any other string is returned unchanged.
     */
    public static String reasonOrDefault(String reason) {
        return reason != null && !reason.isEmpty() ? reason : "system_restore";
    }

    /**
     * Codes 1, 4, 7 and 8 register the scan, and codes 2, 3, 5 and 6 unregister it. Other codes do
     * nothing. An end event is logged only when DoorScanCoordinator.wakeScanRegistered was set.
     */
    public static void runWakeScan(int restoreStatusCode, Context context, String reason) {
        // With the switch off, the wake scan is stopped whatever the status code.
        if (!DoorScanCoordinator.isScanSwitchOn(context, "pendingIntentScans")) {
            boolean wasRunning;
            // The registration flag is read under the coordinator's lock before stopWakeScan runs,
            // so the end event reflects whether a scan was registered before stopping.
            synchronized (DoorScanCoordinator.lock) {
                wasRunning = DoorScanCoordinator.wakeScanRegistered;
            }
            if (wasRunning) {
                BleDiagnosticLog.logServiceEvent("wake_scan_ended:diag_switch_off", reason);
            }
            DoorScanCoordinator.stopWakeScan(context);
            return;
        }
        if (restoreStatusCode == 1
                || restoreStatusCode == 4
                || restoreStatusCode == 8
                || restoreStatusCode == 7) {
            startWakeScan(context, reason);
            return;
        }
        if (restoreStatusCode == 2
                || restoreStatusCode == 3
                || restoreStatusCode == 5
                || restoreStatusCode == 6) {
            boolean wasRunning;
            synchronized (DoorScanCoordinator.lock) {
                wasRunning = DoorScanCoordinator.wakeScanRegistered;
            }
            if (wasRunning) {
                // For example, status 2 logs "wake_scan_ended:" followed by restoreStatusName(2).
                BleDiagnosticLog.logServiceEvent(
                        "wake_scan_ended:" + ErrorText.restoreStatusName(restoreStatusCode), reason);
            }
            DoorScanCoordinator.stopWakeScan(context);
        }
    }

    /**
     * The outcome is a result code named by wakeScanResultName. The checks and the registration
     * run under DoorScanCoordinator.lock, so two callers cannot both register. The restore status is read
     * again inside the lock.
     */
    private static void startWakeScan(Context context, String reason) {
        Context appContext = DoorScanCoordinator.getAppContext(context);
        int result;
        synchronized (DoorScanCoordinator.lock) {
        // Reading the status again under the lock means a change made after runWakeScan's check is
        // still seen.
        int restoreStatus = AutoDoorUnlockSettings.getRestoreStatusCode(appContext);
        boolean eligible = restoreStatus == 1
                || restoreStatus == 4
                || restoreStatus == 8
                || restoreStatus == 7;
        if (eligible && DoorScanCoordinator.isScanSwitchOn(appContext, "pendingIntentScans")) {
        // An existing registration gives 2 without touching the scanner.
        if (DoorScanCoordinator.wakeScanRegistered) {
            result = 2;
        } else {
        long remaining = DoorUtils.wakeBackoffRemaining(appContext, System.currentTimeMillis());
        if (remaining > 0) {
            result = 6;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = 10;
        } else {
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // A missing Bluetooth service, a missing adapter or a disabled adapter all give 8.
        if (adapter == null || !adapter.isEnabled()) {
            result = 8;
        } else {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            result = 11;
        } else {
        Intent intent = new Intent(appContext, AutoDoorBleScanReceiver.class)
                .setAction("com.example.myapplication.action.AUTO_DOOR_WAKE");
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for this receiver and request code across
        // calls, and FLAG_MUTABLE lets the system add scan results to it.
        PendingIntent pi = PendingIntent.getBroadcast(appContext,
                21063,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            // Any earlier scan registered with the same PendingIntent is stopped first. Exceptions
            // here are ignored, and only the start below decides the result.
            scanner.stopScan(pi);
        } catch (SecurityException
                | IllegalArgumentException
                | IllegalStateException ignored) {
        }
        try {
        int status = scanner.startScan(
        DoorScanCoordinator.buildScanFilters(),
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                pi);
        // Only status 0 sets the registered flag, and a non-zero status is logged with its code
        // and gives 12.
        if (status == 0) {
            DoorScanCoordinator.wakeScanRegistered = true;
            result = 1;
        } else {
            BleDiagnosticLog.logServiceEvent("wake_scan_start_rejected", "code=" + status);
            result = 12;
        }
        } catch (SecurityException exception) {
            // A missing permission gives 9, and other scanner exceptions give 12.
            result = 9;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            result = 12;
        }
        }
        }
        }
        }
        } else {
            // A status other than 1, 4, 7 or 8, or the switch being off, gives 7.
            result = 7;
        }
        }
        // Retry delays are worked out outside the lock. Result 6 uses the remaining backoff,
        // results 11 and 12 use the delay returned when the error is recorded, and other results
        // schedule nothing.
        long delayMs = 0L;
        if (result == 6) {
            delayMs = DoorUtils.wakeBackoffRemaining(context, System.currentTimeMillis());
        } else if (result == 12
                || result == 11) {
            delayMs = DoorUtils.recordWakeError(context, System.currentTimeMillis());
        }
        if (delayMs > 0) {
            scheduleScanRetry(delayMs, context, "wake_scan_retry");
        }
        // Result 2 is not logged. Result 1 logs wake_scan_registered and every other result logs
        // its failure name, so 8 logs "wake_scan_failed:BLUETOOTH_DISABLED".
        if (result != 2) {
            String eventName = result == 1
                    ? "wake_scan_registered"
                    : "wake_scan_failed:" + wakeScanResultName(result);
            BleDiagnosticLog.logServiceEvent(eventName, reason);
        }
    }

    // Diagnostic name of a wake scan result code.
    private static String wakeScanResultName(int result) {
        // Codes 1 to 12 each map to a fixed name, and any other code throws.
        switch (result) {
            case 1:
                return "REGISTERED";
            case 2:
                return "ALREADY_REGISTERED";
            case 3:
                return "UNREGISTERED";
            case 4:
                return "NOT_REGISTERED";
            case 5:
                return "SERVICE_ACTIVE";
            case 6:
                return "BACKOFF";
            case 7:
                return "BLOCKED";
            case 8:
                return "BLUETOOTH_DISABLED";
            case 9:
                return "PERMISSION_DENIED";
            case 10:
                return "UNSUPPORTED";
            case 11:
                return "UNAVAILABLE";
            case 12:
                return "FAILED";
            default:
                throw new NullPointerException();
        }
    }

}
