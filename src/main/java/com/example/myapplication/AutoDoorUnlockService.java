/*
 * Runs a long-lived Android service that scans over BLE for a door advertising SERVICE_UUID, opens
 * a link to it through BleConnection, and carries out automatic unlocks as well as unlocks and
 * check-ins that the user asks for. Requests arrive as intents in onStartCommand: system scan
 * triggers, start and stop, network pause changes, and manual requests. AutoDoorTask timers posted
 * on the single handler drive scan windows, retries, departure waits and polling. Each status
 * change is saved in the "door_prefs" preferences with a rising revision, broadcast to the app's
 * own package, and mirrored in the ongoing notification. Static registries, counters and the scan
 * rate limiter are shared across callers and read or written under synchronized blocks, and scan
 * generations are claimed from DoorScanCoordinator under its lock so this service and the system
 * scan path do not both own one scan.
 */
package com.example.myapplication;

import common.LeaseHandle;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.refu.door.fluttertest.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.text.ErrorText;

import app.door.AutoDoorTask;
import app.door.AutoDoorUnlockSettings;
import app.door.AutoUnlockReceiver;
import app.door.AutoUnlockTask;
import app.door.BleConnection;
import app.door.BleConnectionState;
import app.door.BleDiagnosticLog;
import app.door.BleHelper;
import app.door.BluetoothCompat;
import app.door.DoorChannelHandler;
import app.door.DoorOperationCallback;
import app.door.DoorScanCoordinator;
import app.door.DoorStatus;
import app.door.DoorUtils;
import app.door.FeatureFlags;
import app.door.FrameCodec;
import app.door.FrameOrdering;
import app.door.KnownDoor;
import app.door.KnownDoorStore;
import app.door.LocalHttpsClient;
import app.door.MainHandler;
import app.door.ManualDoorController;
import app.door.PairingStatusFlags;
import app.door.PairingSupport;
import app.door.RadioLease;
import app.door.RadioLeaseManager;
import app.door.RadioTelemetry;
import app.door.LinkResult;
import app.door.RequestRegistry;
import app.door.UnlockMetrics;
import app.door.ScanRequest;
import app.door.ScanSession;
import app.door.RecoveryWindow;
import app.door.SequenceCounter;
import app.door.ServiceCallback;
import app.door.WakeScanScheduler;
import app.door.ServiceLinkCallback;
import app.door.RegistryToken;
import app.door.TriggerDecision;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** Owns background BLE work. */
public final class AutoDoorUnlockService extends Service {
    /**
     * Intent actions. Requests are handled in onStartCommand; result and status actions are
     * broadcast with setPackage, so only this app's package receives them.
     */
    static final String ACTION_SYSTEM_SCAN_TRIGGER =
            "com.example.myapplication.action.SYSTEM_SCAN_TRIGGER";
    static final String ACTION_START_AUTO_UNLOCK =
            "com.example.myapplication.action.START_AUTO_UNLOCK";

    static final String ACTION_STOP_AUTO_UNLOCK =
            "com.example.myapplication.action.STOP_AUTO_UNLOCK";
    static final String ACTION_NETWORK_SCAN_PAUSE_CHANGED =
            "com.example.myapplication.action.NETWORK_SCAN_PAUSE_CHANGED";

    static final String ACTION_AUTO_UNLOCK_STATUS =
            "com.example.myapplication.action.AUTO_UNLOCK_STATUS";

    static final String ACTION_REQUEST_MANUAL_UNLOCK =
            "com.example.myapplication.action.REQUEST_MANUAL_UNLOCK";
    static final String ACTION_REQUEST_MANUAL_CHECKIN =
            "com.example.myapplication.action.REQUEST_MANUAL_CHECKIN";
    static final String ACTION_MANUAL_UNLOCK_RESULT =
            "com.example.myapplication.action.MANUAL_UNLOCK_RESULT";
    static final String ACTION_MANUAL_CHECKIN_RESULT =
            "com.example.myapplication.action.MANUAL_CHECKIN_RESULT";
    static final String EXTRA_MANUAL_UNLOCK_SUCCEEDED = "manual_unlock_succeeded";
    static final String EXTRA_MANUAL_UNLOCK_UNCONFIRMED = "manual_unlock_unconfirmed";
    static final String EXTRA_MANUAL_UNLOCK_FAILURE = "manual_unlock_failure";
    static final String EXTRA_MANUAL_CHECKIN_SUCCEEDED = "manual_checkin_succeeded";
    static final String EXTRA_MANUAL_CHECKIN_NOTIFICATION_POSTED =
            "manual_checkin_notification_posted";
    static final String EXTRA_MANUAL_CHECKIN_FAILURE = "manual_checkin_failure";

    /**
     * Carries the revision that persistAndBroadcast assigns, so a receiver can drop a status older
     * than one it has already shown.
     */
    static final String EXTRA_STATUS_REVISION = "status_revision";
    /**
     * Cleared by clearInteractiveSuspension whenever a hold is acquired through acquireHold.
     */
    static final String PREF_AUTO_UNLOCK_INTERACTIVE_SUSPENDED =
            "auto_unlock_interactive_ble_suspended";
    /**
     * Keys in "door_prefs". persistAndBroadcast writes the last status under them and loadStatus
     * reads it back, so a restarted service and the UI see the same phase.
     */
    private static final String PREF_AUTO_UNLOCK_LAST_PHASE = "auto_unlock_last_phase";
    private static final String PREF_AUTO_UNLOCK_LAST_MESSAGE = "auto_unlock_last_message";
    private static final String PREF_AUTO_UNLOCK_LAST_RSSI = "auto_unlock_last_rssi";
    private static final String PREF_AUTO_UNLOCK_LAST_SUCCESS_AT =
            "auto_unlock_last_success_at";
    private static final String PREF_AUTO_UNLOCK_LAST_STATUS_AT = "auto_unlock_last_status_at";
    private static final String PREF_AUTO_UNLOCK_LAST_STATUS_REVISION =
            "auto_unlock_last_status_revision";

    /**
     * Departure-wait keys. persistAndBroadcast removes them for any phase other than
     * waiting_for_departure; clearDepartureWait also removes them and copies the cycle id into the
     * last-completed key.
     */
    private static final String PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_STARTED_AT =
            "auto_unlock_waiting_for_departure_started_at";
    private static final String PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_CYCLE_ID =
            "auto_unlock_waiting_for_departure_cycle_id";
    private static final String PREF_AUTO_UNLOCK_LAST_COMPLETED_WAITING_CYCLE_ID =
            "auto_unlock_last_completed_waiting_cycle_id";
    private static final String PREF_AUTO_UNLOCK_LAST_CONFIRMATION_MS =
            "auto_unlock_last_confirmation_ms";
    private static final String PREF_AUTO_UNLOCK_LAST_NEGOTIATED_MTU =
            "auto_unlock_last_negotiated_mtu";
    private static final String PREF_AUTO_UNLOCK_LAST_FRAME_COUNT =
            "auto_unlock_last_frame_count";
    private static final String PREF_AUTO_UNLOCK_LAST_SUCCESS_SOURCE =
            "auto_unlock_last_success_source";
    /**
     * Recovery keys. The cycle and context ids are written only while the window is usable;
     * otherwise they are removed.
     */
    private static final String PREF_AUTO_UNLOCK_SUBMITTED_RECOVERY =
            "auto_unlock_submitted_recovery";
    private static final String PREF_AUTO_UNLOCK_RECOVERY_PRESENTATION_GENERATION =
            "auto_unlock_recovery_presentation_generation";
    private static final String PREF_AUTO_UNLOCK_RECOVERY_CYCLE_ID =
            "auto_unlock_recovery_cycle_id";
    private static final String PREF_AUTO_UNLOCK_RECOVERY_CONTEXT_ID =
            "auto_unlock_recovery_context_id";

    /**
     * Used both as the scan filter key and as the key for reading service data out of a scan
     * record.
     */
    public static final UUID SERVICE_UUID =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * startForeground and every status update post under this id, so each update replaces the
     * foreground notification instead of adding a new one.
     */
    public static final int NOTIFICATION_ID = 101;
    /**
     * Delay before another start attempt after a failed generation claim, an inactive lease, or
     * the end of a scan window.
     */
    private static final long SCAN_RETRY_MS = 3000L;

    /**
     * How long a claimed system trigger may wait for a link before systemTriggerTimeout fires.
     */
    private static final long SYSTEM_PENDING_SCAN_WINDOW_MS = 45_000L;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to the instance being
     * destroyed. Static callers copy it into a local before use because another thread may clear
     * it.
     */
    public static volatile AutoDoorUnlockService instance;

    /**
     * Created with no looper argument, so it uses the looper of the thread that built the service.
     * All AutoDoorTask timers run here, and onDestroy removes every pending one at once.
     */
    public final Handler handler = new Handler();
    /**
     * Each task is made once and reposted, so handler.removeCallbacks can cancel a pending posting
     * by object identity. scanTimeout ends a scan window 8 s after it starts, and
     * systemTriggerTimeout ends the 45 s wait after a system trigger.
     */
    public final AutoDoorTask scanTimeout = new AutoDoorTask(this, AutoDoorTask.TASK_SCAN_WINDOW_END);
    public final AutoDoorTask scanRetry = new AutoDoorTask(this, AutoDoorTask.TASK_START_SCAN);
    public final AutoDoorTask scanCheckRetry = new AutoDoorTask(this, AutoDoorTask.TASK_SCAN_DEADLINE);
    public final AutoDoorTask settleStatus = new AutoDoorTask(this, AutoDoorTask.TASK_REARM);
    public final AutoDoorTask departureCheck = new AutoDoorTask(this, AutoDoorTask.TASK_DEPARTURE_TIMEOUT);
    public final AutoDoorTask checkinPoll = new AutoDoorTask(this, AutoDoorTask.TASK_CHECKIN_POLL);
    public final AutoDoorTask checkinTimeout = new AutoDoorTask(this, AutoDoorTask.TASK_CHECKIN_TIMEOUT);
    public final AutoDoorTask unlockPoll = new AutoDoorTask(this, AutoDoorTask.TASK_UNLOCK_POLL);
    public final AutoDoorTask systemTriggerTimeout = new AutoDoorTask(this, AutoDoorTask.TASK_SHORT_HANDOFF_DEADLINE);
    /**
     * persistAndBroadcast drops any status whose operation this guard does not accept, so output
     * from an outdated session is neither saved nor broadcast.
     */
    public final FrameOrdering sessionGuard = new FrameOrdering();
    public BleConnection connectionManager;
    public PowerManager powerManager;
    public BluetoothLeScanner leScanner;
    /**
     * The callback of the scan that is running now. isCurrentScan compares against it by identity,
     * so results from a stopped scan are ignored.
     */
    public ScanRequest scanCallback;
    /**
     * Link and scan flags. startScan refuses to run while any of scanning, linkConnecting or
     * linkReady is true.
     */
    public boolean scanning;
    public boolean linkConnecting;
    public boolean linkReady;
    /**
     * systemScanActive marks a window opened by an accepted system trigger; endSystemScanWindow
     * closes it and stops the service.
     */
    public boolean systemScanActive;
    public boolean systemTriggerPending;
    /**
     * Scan generation this service has claimed from DoorScanCoordinator; 0 means none. startScan
     * claims a new one only while this is 0, and handoffToSystemScan and scheduleSystemScanBackup
     * give it back.
     */
    public long pendingScanGeneration;
    public long scanStartedAt;
    public boolean scanPaused;
    public boolean scanAbortFlag;
    /**
     * Consecutive failed claims in startScan. The eleventh in a row publishes a failure and stops
     * the service; a successful claim resets it to 0.
     */
    public int scanFailureCount;
    public boolean autoconnectPending;
    /**
     * Radio lease of the current scan. stopScan closes it, and openScanHandle replaces it.
     */
    public RadioLease scanHandle;
    public long serviceStartedAt;
    public boolean receiverRegistered;
    public boolean foregroundUnavailable;
    public boolean preconnectRequested;
    public boolean preconnectFlag;
    public final AutoUnlockReceiver screenReceiver = new AutoUnlockReceiver(0, this);
    /**
     * Generation this instance took from generationCounter. finishDestroy closes the counter only
     * while the counter still equals this value.
     */
    public long startGeneration;
    /**
     * finishDestroy acts only once both flags are true; onDestroy clears them first and sets
     * destroyReady at its end.
     */
    public boolean destroyReady;
    public boolean destroyComplete;
    /**
     * Hold registry keyed by a rising id. While it has any entry, hasBackgroundHold is true and
     * scanning, retries and automatic starts are refused.
     */
    public static final RequestRegistry tokenRegistry = new RequestRegistry(0);
    public static final SequenceCounter generationCounter = new SequenceCounter();
    /**
     * Recovery state in memory. persistAndBroadcast saves it, and onCreate restores it from
     * loadStatus.
     */
    public long recoveryPresentationGeneration;
    public boolean recoverySubmitted;
    public RecoveryWindow recoveryState = RecoveryWindow.empty();

    /**
     * Timestamps of recent scan starts. startScan keeps at most four and makes a fifth start wait
     * until the oldest is 30250 ms old.
     */
    public static final LeaseHandle scanRateLimiter = new LeaseHandle(10);

    /**
     * The foreground value times each scan window. The background value is only a threshold for
     * logging a window that overran.
     */
    private static final long FOREGROUND_SCAN_TIMEOUT_MS = 8_000L;
    private static final long BACKGROUND_SCAN_TIMEOUT_MS = 24_000L;
    /**
     * elapsedRealtime at which the door released the link. A value inside the last 60 s defers
     * both direct connects and background autoconnect.
     */
    public long doorReleasedAt;

    /**
     * True while success or waiting_for_departure is shown. It stops the scanning and retrying
     * statuses from overwriting that phase.
     */
    public boolean statusActive;
    /**
     * Last revision written. persistAndBroadcast pre-increments it, and onCreate reloads it so
     * revisions keep rising across restarts.
     */
    public long lastStatusRevision;

    /**
     * A manual unlock is pending until its command goes out, then sent until completeManualUnlock
     * ends it. At most one of the two flags is set per request.
     */
    public boolean manualUnlockPending;
    public long manualUnlockToken;
    public boolean manualUnlockSent;
    private static final long MANUAL_UNLOCK_TIMEOUT_MS = 15_000L;
    private static final long MANUAL_CHECKIN_TIMEOUT_MS = 15_000L;
    /**
     * Process-wide counters for request tokens, so a token from an earlier request never matches
     * the current one.
     */
    public static final AtomicLong manualUnlockCounter = new AtomicLong();
    public static final AtomicLong manualCheckinCounter = new AtomicLong();
    /**
     * Command code passed to sendCommand for a check-in; tryManualUnlock passes 2 for an unlock.
     */
    private static final byte RPC_CHECKIN = 9;
    /**
     * A non-null session here counts as a network pause in isNetworkPaused.
     */
    public static final DoorOperationCallback networkPauseGate =
            new DoorOperationCallback(new MainHandler());
    /**
     * Any entry pauses scanning. clearBackgroundTags removes the entries whose value starts with
     * "background_read#".
     */
    public static final RequestRegistry backgroundTagRegistry = new RequestRegistry(1);
    /**
     * Lease held from a manual unlock request until completeManualUnlock closes it.
     */
    public RadioLease manualUnlockHandle;
    // Lease for scan from user intent to terminal ack; closes on MANUAL_CHECKIN_RESULT.
    public RadioLease manualCheckinHandle;
    public boolean manualCheckinPending;
    public boolean manualCheckinActive;
    /**
     * manualUnlockTimeout is the 15 s task for the current token, and manualUnlockDeadline is the
     * elapsedRealtime that tryManualUnlock checks on each poll.
     */
    public AutoUnlockTask manualUnlockTimeout;
    public long manualUnlockDeadline;
    public ServiceCallback serviceCallback;
    /**
     * Separate callback objects for check-in commands and for link setup.
     */
    public final ServiceLinkCallback checkinCallback = new ServiceLinkCallback(this);
    public final ServiceLinkCallback linkCallback = new ServiceLinkCallback(this);

    public static final AtomicLong scanTokenCounter = new AtomicLong();

    /**
     * Grace period after the door released the link; see doorReleasedAt.
     */
    private static final long ACTIVE_CONNECTION_TIMEOUT_MS = 60_000L;
    /**
     * Set first in onDestroy. Scheduling, manual work and isCurrentScan check it, so late
     * callbacks do nothing.
     */
    public boolean serviceDestroyed;
    public final AutoDoorTask foregroundScanTask = new AutoDoorTask(this, AutoDoorTask.TASK_FOREGROUND_SCAN_CHECK);
    // Releases a preconnect link that stayed ready without an unlock (posted for 180 s).
    public final AutoDoorTask preconnectHoldTimeout = new AutoDoorTask(this, AutoDoorTask.TASK_PRECONNECT_HOLD_EXPIRED);
    /**
     * True when the link being opened came from a preconnect trigger.
     */
    public boolean preconnectPending;
    public boolean unlockUnconfirmed;
    public boolean linkDropPending;
    public long linkDropAt;
    public long foregroundLostAt;
    // Once-per-scan-window log flags of the scan result handler; reset when a scan starts.
    public boolean otherDoorLogged;
    public boolean doorResultLogged;
    public boolean requireProofCheck = true;

    static {
        // The counter starts closed until a service instance opens a new generation.
        generationCounter.closed = true;
    }

    /**
     * Lets a scan callback check that it still belongs to the live scan. Its callback must be the
     * current one, its lease the same object as scanHandle and active at this moment, and the
     * service not destroyed; a result arriving after stopScan or a restart gets false.
     */
    public static boolean isCurrentScan(AutoDoorUnlockService service,
                                        ScanCallback callback, RadioLease lease) {
        if (service.scanning && service.scanCallback == callback) {
            RadioLease current = service.scanHandle;
            if (current == lease && !service.serviceDestroyed && current != null
                    && current.isActive(SystemClock.elapsedRealtime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a hold under the next registry id with the caller's reason. When it is the first
     * hold, the running service is stopped, because any hold blocks its scanning. The hold lasts
     * as long as its entry stays in the registry.
     */
    public static ScanSession acquireHold(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        clearInteractiveSuspension(appContext);
        boolean shouldStop;
        RegistryToken holdToken;
        synchronized (tokenRegistry) {
            // Whether this is the first hold is decided inside the same lock that adds the entry,
            // so only one of two racing callers sees an empty registry.
            shouldStop = tokenRegistry.entries.isEmpty();
            long token = tokenRegistry.nextId;
            tokenRegistry.nextId = token + 1L;
            tokenRegistry.entries.put(token, reason);
            holdToken = new RegistryToken(tokenRegistry, token);
        }
        if (shouldStop) {
            appContext.stopService(new Intent(appContext, AutoDoorUnlockService.class));
        }
        return new ScanSession(appContext, holdToken, 0L);
    }

    /**
     * Keeps at most one pending retry. Removing before posting means repeated calls move the retry
     * rather than stack it, for example a 3 s call followed by an 8 s call leaves one retry at 8
     * s.
     */
    public final void scheduleScanRetry(long delayMs) {
        if (serviceDestroyed || hasBackgroundHold()) return;
        handler.removeCallbacks(scanRetry); handler.postDelayed(scanRetry, delayMs);
    }

    /**
     * Decides whether an advertisement may start a link. Unparseable data is refused.
     * Classification 5 is always accepted; 2 or 3 is accepted only for a preconnect while no link
     * is opening or ready and no success or departure status is active. Example: 3 with preconnect
     * true on an idle service is accepted, and the same with linkReady true is refused.
     */
    public final TriggerDecision evaluateTrigger(byte[] data, boolean preconnect) {
        PairingStatusFlags advertisement = FrameCodec.parseAdvertisement(data);
        if (advertisement == null) {
            return new TriggerDecision(false);
        }
        int confirmation = PairingSupport.classifyPairingState(data,
                linkConnecting || linkReady, statusActive,
                System.currentTimeMillis(), DoorUtils.getLastAttemptAt(this, System.currentTimeMillis()));
        // && binds tighter than ||, so the link and status checks apply only to the preconnect
        // branch.
        boolean accepted = confirmation == 5
                || preconnect && (confirmation == 2 || confirmation == 3)
                && !linkConnecting && !linkReady && !statusActive;
        return new TriggerDecision(accepted);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Start time for the service_ready log below.
        serviceStartedAt = SystemClock.elapsedRealtime();
        instance = this;
        // Notification channels exist only from Android 8.0, so older versions skip creating them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BleHelper.init();
            NotificationChannel channel = BleHelper.createAutoUnlockChannel(getString(R.string.auto_unlock_notification_channel));
            channel.setDescription(getString(R.string.auto_unlock_notification_text));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            PairingSupport.createAttendanceChannel(this);
        }
        // From Android 14 the service does not call startForeground without scan permissions;
        // earlier versions still enter the foreground. In both cases missing permissions, or a
        // rejected foreground start, set foregroundUnavailable, and onStartCommand then answers
        // pending requests with failures and stops.
        boolean hasAccess = hasScanPermissions(this);
        if (hasAccess || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(NOTIFICATION_ID, buildNotification(null));
            } catch (RuntimeException error) {
                Log.w("AutoDoorUnlock",
                        "Foreground start rejected: "
                                + error.getClass().getSimpleName());
                foregroundUnavailable = true;
            }

            if (!hasAccess) foregroundUnavailable = true;
        }
        else foregroundUnavailable = true;
        // Used by isUserActive and logEvent to read whether the screen is interactive.
        powerManager = getSystemService(PowerManager.class);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off are protected system broadcasts, so the receiver may be exported.
        ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
        // Registered while the service lives and set back to null in onDestroy.
        FeatureFlags.doorChannelHandler = new DoorChannelHandler(this);

        long generation;
        synchronized (generationCounter) {
            long previous = generationCounter.counter;
            generationCounter.counter = previous + 1L;
            // Zero is never handed out as a generation.
            if (generationCounter.counter == 0L) {
                // Example of the wrap: previous -1 would give 0, so the counter becomes 1 instead.
                generationCounter.counter = previous + 2L;
            }
            // Opening the counter lets this instance's finishDestroy close it again later.
            generationCounter.closed = false;
            generation = generationCounter.counter;
        }
        startGeneration = generation;
        // Restores the recovery window so recovery survives a process restart.
        DoorStatus loadedState = loadStatus(this);
        recoveryState = loadedState.recoveryWindow;
        recoverySubmitted = recoveryState.isUsable();
        recoveryPresentationGeneration = recoveryState.presentationGeneration;
        // The saved flag said recovery was active but the window cannot be used, so the stale
        // recovery keys and last status are removed; currentStatus then reports scanning instead
        // of syncing.
        if (loadedState.recoveryActive && !recoverySubmitted) {
            getSharedPreferences("door_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_AUTO_UNLOCK_SUBMITTED_RECOVERY, false)
                    .remove(PREF_AUTO_UNLOCK_RECOVERY_PRESENTATION_GENERATION)
                    .remove(PREF_AUTO_UNLOCK_RECOVERY_CYCLE_ID)
                    .remove(PREF_AUTO_UNLOCK_RECOVERY_CONTEXT_ID)
                    .remove("auto_unlock_last_phase")
                    .remove("auto_unlock_last_message")
                    .remove("auto_unlock_last_rssi").apply();
        }
        String recoveredPhase = loadedState.phase;
        SharedPreferences recoveryPrefs = getSharedPreferences("door_prefs", Context.MODE_PRIVATE);
        long successStamp = recoveryPrefs.getLong(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT, 0);
        long recoveryNow = System.currentTimeMillis();
        // A saved success counts as expired once it is 3000 ms old. Example: success written 5000
        // ms ago makes effectivePhase "scanning" and removes the success stamp.
        boolean successExpired = "success".equals(recoveredPhase)
                && successStamp > 0 && (recoveryNow - successStamp) >= 3000L;
        // Prefers the departure wait start and falls back to the last status time when it was
        // never set.
        long statusStamp = loadedState.departureWaitStartedAt > 0
                ? loadedState.departureWaitStartedAt : loadedState.lastStatusAt;
        // A departure wait that has already run out is cleared before the effective phase is
        // worked out.
        if (DoorScanCoordinator.isDepartureTimedOut(loadedState.phase, statusStamp, System.currentTimeMillis())) {
            clearDepartureWait();
        }
        if (successExpired) {
            getSharedPreferences("door_prefs", Context.MODE_PRIVATE).edit()
                    .remove(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT).apply();
        }

        // A fresh success keeps its phase; otherwise the derived view from currentStatus decides.
        String effectivePhase = successExpired ? "scanning" : currentStatus(this).phase;
        statusActive = "success".equals(effectivePhase)
                || "waiting_for_departure".equals(effectivePhase);
        if ("success".equals(effectivePhase)) {
            long now = System.currentTimeMillis();
            SharedPreferences lastSuccessPrefs = getSharedPreferences("door_prefs", Context.MODE_PRIVATE);
            long successTimestamp = lastSuccessPrefs.getLong(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT, 0);
            // Shows the rest of the 3 s success period before settleStatus runs. Example: success
            // 1200 ms ago gives 1800 ms; no saved stamp gives 0, so it runs at once.
            long delay = successTimestamp > 0 ? Math.max(0, 3000L - Math.max(0, now - successTimestamp)) : 0;
            handler.removeCallbacks(settleStatus);
            handler.postDelayed(settleStatus, delay);
        } else if ("waiting_for_departure".equals(effectivePhase)) {
            scheduleDepartureCheck();
        }
        // Until this line currentOperation returns an empty operation, because connectionManager
        // is still null.
        connectionManager = new BleConnection(this);
        // Later revisions continue from the persisted one and do not restart at 1.
        lastStatusRevision = loadStatus(this).statusRevision;

        if (!hasScanPermissions(this)) foregroundUnavailable = true;
        else {
            long readyMillis = SystemClock.elapsedRealtime();
            logEvent("service_ready:" + (readyMillis - serviceStartedAt) + "ms"
                    + ",sinceProcessStart=" + (readyMillis
                            - android.os.Process.getStartElapsedRealtime()) + "ms");
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Without foreground status nothing can run. A system trigger gives its generation back to
        // the coordinator with a reason, a manual unlock is answered with code 3 (the same code
        // used for missing permissions), a check-in is answered as failed, and the service stops
        // without being restarted.
        if (foregroundUnavailable) {
            String unavailableAction = intent == null ? null : intent.getAction();
            if (intent != null
                    && ACTION_SYSTEM_SCAN_TRIGGER.equals(unavailableAction)) {
                DoorScanCoordinator.onScanTimeout(
                        intent.getLongExtra("scan_generation", 0L),
                        this, "foreground_unavailable");
            } else if (ACTION_REQUEST_MANUAL_UNLOCK.equals(unavailableAction)) {
                finishManualUnlock(false, false, 3, null, currentOperation());
            } else if (ACTION_REQUEST_MANUAL_CHECKIN.equals(unavailableAction)) {
                finishManualCheckin(false, currentOperation(), 0);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // System trigger path: a background scan found the door and handed the result here with
        // the generation it registered under.
        if (intent != null && ACTION_SYSTEM_SCAN_TRIGGER.equals(intent.getAction())) {
            long triggerGeneration = intent.getLongExtra("scan_generation", 0L);
            byte[] triggerServiceData = intent.getByteArrayExtra("service_data");
            int triggerRssi = intent.getIntExtra("rssi", Integer.MIN_VALUE);
            ScanResult scanResult = null;
            boolean triggerPreconnect = intent.getBooleanExtra("preconnect", false);
            // Needs a positive generation, service data, unlock status code 1 and no hold, pause
            // or active lease. Each refusal gives the generation back with its own reason;
            // stopIfIdle stops the service only when no link or manual work keeps it.
            if (triggerGeneration <= 0L || triggerServiceData == null
                    || AutoDoorUnlockSettings.getUnlockStatusCode(this) != 1
                    || isScanBlocked(this)) {
                DoorScanCoordinator.onScanTimeout(triggerGeneration, this, "system_trigger_ineligible");
                stopIfIdle(); return START_NOT_STICKY;
            }

            if (!evaluateTrigger(triggerServiceData, triggerPreconnect).accepted) {
                DoorScanCoordinator.onScanTimeout(triggerGeneration, this, "system_trigger_policy");
                stopIfIdle(); return START_NOT_STICKY;
            }

            Context appContext = DoorScanCoordinator.getAppContext(this);
            boolean accepted;
            // Claims the trigger under the coordinator lock. It is accepted only in state 1 with
            // no active scan, and only if its generation matches the recorded hand-off, or nothing
            // is recorded and the generation is newer than the last one. Accepting moves to state
            // 3 and clears the hand-off, so a second delivery of the same generation fails this
            // check.
            synchronized (DoorScanCoordinator.lock) {
                DoorScanCoordinator.loadScanState(appContext);
                accepted = triggerGeneration > 0
                        && DoorScanCoordinator.scanState == DoorScanCoordinator.STATE_IDLE
                        && !DoorScanCoordinator.scanActive
                        && (DoorScanCoordinator.handoffGeneration == triggerGeneration
                                || (DoorScanCoordinator.handoffGeneration == 0L
                                        && triggerGeneration > DoorScanCoordinator.scanGeneration));
                if (accepted) {
                    // When the claim came from a newer generation rather than the recorded
                    // hand-off, that generation becomes the coordinator's current one; a matching
                    // hand-off leaves it as it is.
                    if (DoorScanCoordinator.handoffGeneration != triggerGeneration) {
                        DoorScanCoordinator.scanGeneration = triggerGeneration;
                    }
                    DoorScanCoordinator.scanState = DoorScanCoordinator.STATE_STARTING;
                    DoorScanCoordinator.handoffGeneration = 0L;
                    DoorScanCoordinator.saveScanState(appContext);
                }
            }
            if (!accepted) {
                DoorScanCoordinator.onScanTimeout(triggerGeneration, this, "system_trigger_stale");
                stopIfIdle(); return START_NOT_STICKY;
            }
            // The claimed generation is kept so startScan does not claim another one, and the 45 s
            // timer limits how long the trigger waits for a link.
            pendingScanGeneration = triggerGeneration;
            systemTriggerPending = true;
            preconnectRequested = triggerPreconnect;
            preconnectFlag = triggerPreconnect;
            systemScanActive = true;
            handler.removeCallbacks(systemTriggerTimeout);
            handler.postDelayed(systemTriggerTimeout, SYSTEM_PENDING_SCAN_WINDOW_MS);
            publishStatus(triggerRssi, "connecting",
                    getString(R.string.auto_status_connecting));
            // The delivered ScanResult may be absent or fail to unparcel. Errors are ignored, and
            // the code falls back to a fresh scan below.
            try {
                scanResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? (ScanResult) BluetoothCompat.getScanResultExtra(intent)
                        : intent.getParcelableExtra("scan_result");
            } catch (RuntimeException ignored) {}
            // A direct connect from the delivered result needs an idle link, no scan running, auto
            // unlock enabled, no hold or network pause, complete credentials and permissions.
            if (scanResult != null && scanResult.getDevice() != null
                    && !serviceDestroyed && !scanning && !linkConnecting && !linkReady
                    && AutoDoorUnlockSettings.isAutoUnlockEnabled(this) && !hasBackgroundHold()
                    && !isNetworkPaused() && AutoDoorUnlockSettings.hasCompleteCredentials(this)
                    && hasScanPermissions(this)) {
                byte[] data = extractServiceData(scanResult);
                PairingStatusFlags advertisement = FrameCodec.parseAdvertisement(data);
                if (advertisement != null) {
                    KnownDoor knownDoor = KnownDoorStore.loadKnownDoor(this);
                    String actualAddress = scanResult.getDevice().getAddress();
                    String trustedAddress = knownDoor != null ? knownDoor.address : null;
                    // The address counts as trusted while manual work runs, when no known door
                    // address is stored, or when both addresses are equal after normalizing.
                    // Example: no known door accepts any address.
                    boolean addressTrusted = isBusy()
                            || KnownDoorStore.normalizeAddress(trustedAddress) == null
                            || KnownDoorStore.normalizeAddress(trustedAddress)
                                    .equals(KnownDoorStore.normalizeAddress(actualAddress));
                    long released = doorReleasedAt;
                    long now = SystemClock.elapsedRealtime();
                    // Defers a connect to a door that released the link within the last 60 s and
                    // does not advertise that it allows an unlock. Example: released 20 s ago
                    // defers, 70 s ago does not. Manual work skips the deferral.
                    boolean linkWait = !isBusy()
                            && !advertisement.allowsUnlock
                            && released > 0 && now >= released
                            && now - released < ACTIVE_CONNECTION_TIMEOUT_MS;
                    // The policy is checked again with the trigger's preconnect flag; a refusal
                    // here falls through to scanning instead of giving the generation back.
                    if (addressTrusted && !linkWait
                            && evaluateTrigger(data, preconnectRequested).accepted) {
                        logEvent("delivered_door_connect:rssi="
                                + scanResult.getRssi()
                                + ",preconnect=" + preconnectRequested);
                        connectToDoor(scanResult);
                        return START_NOT_STICKY;
                    }
                }
            }
            // Any result that cannot be used directly leads to a normal scan under the generation
            // already claimed.
            startScan();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP_AUTO_UNLOCK.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Re-checks whether scanning should pause or resume for network work, and keeps the
        // service sticky.
        if (intent != null && ACTION_NETWORK_SCAN_PAUSE_CHANGED.equals(intent.getAction())) {
            onNetworkPauseChanged();
            return START_STICKY;
        }
        // A check-in is allowed even while automatic unlock is turned off.
        boolean manualCheckinRequest = intent != null && ACTION_REQUEST_MANUAL_CHECKIN.equals(intent.getAction());
        if ((!hasBackgroundHold()) && (AutoDoorUnlockSettings.isAutoUnlockEnabled(this)
                || manualCheckinRequest)
                && AutoDoorUnlockSettings.hasCompleteCredentials(this)
                && hasScanPermissions(this)) {

            if (intent != null && ACTION_REQUEST_MANUAL_UNLOCK.equals(intent.getAction())) {
                // A second unlock request while one is pending or sent is ignored, and the first
                // keeps its token and timeout.
                if (serviceDestroyed || manualUnlockPending || manualUnlockSent) {
                    return START_STICKY;
                }
                // The token ties the timeout task and the command callback to this request;
                // completeManualUnlock ignores any other token.
                long token = manualUnlockCounter.incrementAndGet();
                manualUnlockToken = token;
                manualUnlockPending = true;
                manualUnlockDeadline = SystemClock.elapsedRealtime()
                        + MANUAL_UNLOCK_TIMEOUT_MS;
                manualUnlockHandle =
                        RadioLeaseManager.INSTANCE.acquireScanLease(
                                "manual_unlock_pending",
                                token,
                                manualUnlockDeadline);
                // Cancels local HTTPS requests and drops background reads, so a network pause does
                // not hold back the manual work.
                clearBackgroundTags(this);
                manualUnlockTimeout = new AutoUnlockTask(this, token, 1);
                handler.postDelayed(manualUnlockTimeout,
                        MANUAL_UNLOCK_TIMEOUT_MS);
                // isBusy is now true, so reopening the lease of a running scan asks for the higher
                // manual rank.
                if (scanning) openScanHandle();
                // Sends at once if the link is ready; otherwise it starts a scan and polls every
                // 250 ms.
                tryManualUnlock();
                return START_STICKY;
            }

            if (manualCheckinRequest) {
                // A check-in already pending or in flight is kept, and the new request is ignored.
                if (manualCheckinPending || manualCheckinActive) return START_STICKY;
                Runnable timeoutTask = checkinTimeout;

                // Any earlier lease is closed before it is replaced, so none stays open.
                if (manualCheckinHandle != null) manualCheckinHandle.close();
                manualCheckinHandle =
                        RadioLeaseManager.INSTANCE.acquireScanLease(
                                "manual_checkin_pending",
                                manualCheckinCounter.incrementAndGet(),
                                SystemClock.elapsedRealtime()
                                        + MANUAL_CHECKIN_TIMEOUT_MS);
                clearBackgroundTags(this);
                manualCheckinPending = true;
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, MANUAL_CHECKIN_TIMEOUT_MS);
                tryManualCheckin();
                return START_STICKY;
            }

            // While ManualDoorController is active, the system trigger state is dropped and a
            // valid running scan is stopped, so startScan below opens a new one with a manual-rank
            // lease.
            if (ManualDoorController.isActive()) {
                systemScanActive = false;
                systemTriggerPending = false;
                handler.removeCallbacks(systemTriggerTimeout);
                clearBackgroundTags(this);
                if (scanning && scanHandle != null && scanHandle.isValid()) {
                    stopScan();
                }
            }
            // Shows scanning only when no success, departure wait or link status should stay
            // visible.
            if ((!statusActive && !linkConnecting && !linkReady)) {
                publishStatus(Integer.MIN_VALUE, "scanning", getString(R.string.auto_status_scanning));
            }
            startScan();
            return START_STICKY;
        }
        // Reached when a requirement failed: code 3 for missing permissions, 7 for incomplete
        // credentials, and 5 otherwise, such as a hold or automatic unlock being off.
        if (intent != null && ACTION_REQUEST_MANUAL_UNLOCK.equals(intent.getAction())) {
            int failureCode = !hasScanPermissions(this) ? 3
                    : !AutoDoorUnlockSettings.hasCompleteCredentials(this) ? 7 : 5;
            finishManualUnlock(false, false, failureCode, null, currentOperation());
        }
        if (manualCheckinRequest) {
            finishManualCheckin(false, currentOperation(), 0);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        // Set before anything else, so callbacks arriving during teardown see a destroyed service.
        serviceDestroyed = true;
        // A newer instance may already have replaced the static reference; only this instance's
        // own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        FeatureFlags.doorChannelHandler = null;
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // An unlock whose command already went out is reported as unconfirmed with code 0; one
        // still waiting for a link fails with code 5.
        if (manualUnlockPending || manualUnlockSent) {
            completeManualUnlock(manualUnlockToken, false, manualUnlockSent,
                    manualUnlockSent ? 0 : 5, null, currentOperation());
        }
        cancelManualCheckin();
        destroyReady = false;
        destroyComplete = false;
        // Removes every timer posted on the handler, so none fires after teardown.
        handler.removeCallbacksAndMessages(null);
        // Stops the scan. Its retry and window-end branches are skipped because serviceDestroyed
        // is already true.
        onScanWindowEnd();
        // The claimed generation is handed to a completion task. It runs once the connection has
        // closed, or at once when no connection was ever made, and the connection's executor is
        // then shut down.
        long pendingGeneration = pendingScanGeneration;
        pendingScanGeneration = 0L;
        systemTriggerPending = false;

        AutoUnlockTask completion = new AutoUnlockTask(this, pendingGeneration, 0);
        BleConnection scheduler = connectionManager;
        if (scheduler != null) {
            scheduler.runWhenClosed(completion);
            connectionManager.executor.shutdownNow();
        } else {
            completion.run();
        }
        // With automatic unlock turned off, recovery is dropped and "off" is saved, so the UI does
        // not keep showing an old phase.
        if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(this)) {
            clearRecovery();
            publishStatus(Integer.MIN_VALUE, "off", getString(R.string.auto_status_off));
        }
        super.onDestroy();
        // destroyReady is set only after super.onDestroy, and finishDestroy still waits for
        // destroyComplete.
        destroyReady = true;
        finishDestroy();
    }

    /**
     * Broadcasts a manual unlock result and changes no request state; completeManualUnlock is the
     * caller that also clears that state. The failure text is added only for a failed result with
     * a nonzero code, and the unlock metrics only when rpcResult is given.
     */
    public final void finishManualUnlock(boolean cleared, boolean unconfirmed, int failureCode, UnlockMetrics rpcResult,
                                         BleConnectionState operation) {
        Intent result = new Intent(ACTION_MANUAL_UNLOCK_RESULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MANUAL_UNLOCK_SUCCEEDED, cleared)
                .putExtra(EXTRA_MANUAL_UNLOCK_UNCONFIRMED, unconfirmed);
        putOperationExtras(result, operation);
        if (!cleared && failureCode != 0) {
            result.putExtra(EXTRA_MANUAL_UNLOCK_FAILURE, ErrorText.codeFor(failureCode));
        }
        if (rpcResult != null) {
            result.putExtra("unlock_confirmation_ms", rpcResult.confirmationTimeMs)
                    .putExtra("unlock_negotiated_mtu", rpcResult.negotiatedMtu)
                    .putExtra("unlock_frame_count", rpcResult.frameCount)
                    .putExtra("unlock_success_source", ErrorText.successSourceText(rpcResult.successSource));
        }
        sendBroadcast(result);
    }

    /**
     * Ends a check-in in every case: the lease is closed, both flags and both timers cleared, the
     * result broadcast, and an attendance notification shown. Code 10 gets its own failure extra
     * and message; other failures use the generic check-in failure message.
     */
    public final void finishManualCheckin(boolean succeeded, BleConnectionState operation, int failureCode) {
        if (manualCheckinHandle != null) {
            manualCheckinHandle.close();
            manualCheckinHandle = null;
        }
        manualCheckinPending = false;
        manualCheckinActive = false;
        Runnable checkinTimeoutTask = checkinTimeout;
        handler.removeCallbacks(checkinTimeoutTask);
        handler.removeCallbacks(checkinPoll);
        Intent result = new Intent(ACTION_MANUAL_CHECKIN_RESULT)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MANUAL_CHECKIN_SUCCEEDED, succeeded)
                .putExtra(EXTRA_MANUAL_CHECKIN_NOTIFICATION_POSTED, true);
        if (failureCode == 10) {
            result.putExtra(EXTRA_MANUAL_CHECKIN_FAILURE, ErrorText.codeFor(failureCode));
        }
        putOperationExtras(result, operation);
        sendBroadcast(result);
        if (failureCode == 10) {
            PairingSupport.showAttendanceNotification(this, false, DoorUtils.errorMessageRes(failureCode));
        } else {
            PairingSupport.showAttendanceNotification(this, succeeded, R.string.attendance_checkin_failed);
        }
    }

    /**
     * Integer.MIN_VALUE is passed as rssi when no signal strength is known.
     */
    public final void publishStatus(int rssi, String phase, String message) {
        persistAndBroadcast(phase, message, rssi, null, currentOperation());
    }

    /**
     * Saves a status and then announces it. When sessionGuard refuses the operation, nothing is
     * written and the revision does not move. Example: lastStatusRevision 41 writes and broadcasts
     * 42.
     */
    public final void persistAndBroadcast(String phase, String message, int rssi,
                                          UnlockMetrics rpcResult, BleConnectionState operation) {
        if (!sessionGuard.accept(operation)) return;
        long now = System.currentTimeMillis();

        long statusRevision = ++lastStatusRevision;

        SharedPreferences.Editor editor = getSharedPreferences("door_prefs", Context.MODE_PRIVATE).edit()
                .putString(PREF_AUTO_UNLOCK_LAST_PHASE, phase)
                .putString(PREF_AUTO_UNLOCK_LAST_MESSAGE, message)
                .putInt(PREF_AUTO_UNLOCK_LAST_RSSI, rssi)
                .putLong(PREF_AUTO_UNLOCK_LAST_STATUS_AT, now)
                .putLong(PREF_AUTO_UNLOCK_LAST_STATUS_REVISION, statusRevision)
                .putBoolean(PREF_AUTO_UNLOCK_SUBMITTED_RECOVERY, recoverySubmitted)
                .putLong(PREF_AUTO_UNLOCK_RECOVERY_PRESENTATION_GENERATION,
                        recoveryPresentationGeneration);
        // Recovery ids are kept only while the window is usable, so loadStatus never rebuilds a
        // window from leftover ids.
        if (recoveryState.isUsable()) {
            editor.putLong(PREF_AUTO_UNLOCK_RECOVERY_CYCLE_ID,
                            recoveryState.cycleId)
                    .putLong(PREF_AUTO_UNLOCK_RECOVERY_CONTEXT_ID,
                            recoveryState.contextId);
        } else {
            editor.remove(PREF_AUTO_UNLOCK_RECOVERY_CYCLE_ID)
                    .remove(PREF_AUTO_UNLOCK_RECOVERY_CONTEXT_ID);
        }
        putOperationPrefs(editor, operation);
        // Only a success sets the success time, and every other phase removes it, which ends the 3
        // s success display early.
        if ("success".equals(phase)) {
            editor.putLong(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT, now);
            if (rpcResult != null) {
                editor.putLong(PREF_AUTO_UNLOCK_LAST_CONFIRMATION_MS,
                                rpcResult.confirmationTimeMs)
                        .putInt(PREF_AUTO_UNLOCK_LAST_NEGOTIATED_MTU,
                                rpcResult.negotiatedMtu)
                        .putInt(PREF_AUTO_UNLOCK_LAST_FRAME_COUNT,
                                rpcResult.frameCount)
                        .putString(PREF_AUTO_UNLOCK_LAST_SUCCESS_SOURCE,
                                ErrorText.successSourceText(
                                    rpcResult.successSource));
            }
        } else {
            editor.remove(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT);
        }
        // The departure-wait keys survive only while the phase is waiting_for_departure.
        if (!"waiting_for_departure".equals(phase)) {
            editor.remove(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_STARTED_AT)
                    .remove(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_CYCLE_ID);
        }
        editor.apply();

        // Any pending departure check is cancelled on each publish; onStatusSaved posts it again
        // after a waiting save.
        handler.removeCallbacks(departureCheck);

        Intent intent = new Intent(ACTION_AUTO_UNLOCK_STATUS)
                .setPackage(getPackageName())
                .putExtra("phase", phase)
                .putExtra("message", message)
                .putExtra("rssi", rssi)
                .putExtra(EXTRA_STATUS_REVISION, statusRevision);
        putOperationExtras(intent, operation);
        if (rpcResult != null) {
            intent.putExtra("unlock_confirmation_ms",
                            rpcResult.confirmationTimeMs)
                    .putExtra("unlock_negotiated_mtu",
                            rpcResult.negotiatedMtu)
                    .putExtra("unlock_frame_count",
                            rpcResult.frameCount)
                    .putExtra("unlock_success_source",
                            ErrorText.successSourceText(
                                    rpcResult.successSource));
        }
        sendBroadcast(intent);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // The scanning phase shows only the notification title, with no text.
            String notificationMessage = "scanning".equals(phase) ? null : message;
            notificationManager.notify(NOTIFICATION_ID, buildNotification(notificationMessage));
        }
    }

    /**
     * Starts a link to the door from a scan result. It is a preconnect only when a pending system
     * trigger asked for one, and both flags are consumed here.
     */
    public final void connectToDoor(ScanResult result) {
        boolean preconnect = systemTriggerPending && preconnectRequested;
        // linkConnecting is set before the scan stops, so startScan refuses to restart until the
        // link ends.
        systemTriggerPending = false; preconnectRequested = false; clearDepartureWait(); linkConnecting = true;
        preconnectPending = preconnect;
        // Removes a queued retry so it cannot start a scan while the link is opening.
        handler.removeCallbacks(scanRetry);
        stopScan();
        publishStatus(result.getRssi(), "connecting", getString(R.string.auto_status_connecting));
        BleConnection connection = connectionManager;
        RecoveryWindow activeRecovery = recoveryState;
        // The connection gets an empty recovery window unless the current one is usable.
        if (activeRecovery != null) {
            if (!activeRecovery.isUsable()) {
                activeRecovery = RecoveryWindow.empty();
            }
        } else {
            activeRecovery = RecoveryWindow.empty();
        }
        connection.recoveryWindow = activeRecovery;
        // Only a real attempt updates last_attempt_at, which evaluateTrigger reads through
        // DoorUtils.getLastAttemptAt; a preconnect does not.
        if (!preconnect) {
            long attemptAt = System.currentTimeMillis();
            synchronized (DoorUtils.class) {
                DoorUtils.throttlePrefs(this).edit().putLong("last_attempt_at", attemptAt).apply();
            }
        }
        BleConnection currentConnection = connectionManager; ServiceLinkCallback connectionCallback = linkCallback;
        // Without a device or a parseable advertisement, no GATT link is opened and the link
        // callback is told at once through onLinkLost with code 6.
        if (result.getDevice() != null && BleConnection.parseAdvertisement(result) != null) {
            if (currentConnection.openGatt(null, connectionCallback) != null) {
                currentConnection.autoRetry = false;
                currentConnection.device = result.getDevice();
                currentConnection.rssi = result.getRssi();
                currentConnection.doorFlag = BleConnection.parseAdvertisement(result).hasDoorFlag;
                currentConnection.connect();
            }
        }
        else if (connectionCallback != null) connectionCallback.onLinkLost(6, currentConnection.createLinkResult(0, currentConnection.sessionState.current));
    }

    /**
     * Keeps reconnecting only while the service is alive, in the background, free of manual work,
     * and the system scan reports an error.
     */
    public final void updateReconnectMode(String reason) {
        boolean keepReconnecting = !serviceDestroyed && !isUserActive() && !isBusy()
                && DoorUtils.hasScanError(this, System.currentTimeMillis());
        connectionManager.setReconnectMode(keepReconnecting);
        if (keepReconnecting) logEvent("background_reconnect_mode:".concat(reason));
    }

    /**
     * Ends a departure wait: statusActive is cleared with its timers. If the saved phase is still
     * waiting, the wait keys are removed and the cycle id is recorded as completed when it is
     * known (not -1). The saved phase itself stays.
     */
    public final void clearDepartureWait() {
        statusActive = false;
        handler.removeCallbacks(settleStatus);
        handler.removeCallbacks(departureCheck);
        DoorStatus waitingState = loadStatus(this);
        if ("waiting_for_departure".equals(waitingState.phase)) {
            SharedPreferences.Editor editor = getSharedPreferences("door_prefs", Context.MODE_PRIVATE).edit()
                    .remove(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_STARTED_AT)
                    .remove(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_CYCLE_ID);
            if (waitingState.waitingCycleId != -1) {
                editor.putLong(PREF_AUTO_UNLOCK_LAST_COMPLETED_WAITING_CYCLE_ID,
                        waitingState.waitingCycleId);
            }
            editor.apply();
        }
    }

    /**
     * Clears recovery in memory only; the next persistAndBroadcast writes the cleared state.
     */
    public final void clearRecovery() {
        recoverySubmitted = false;
        recoveryPresentationGeneration = 0L;
        recoveryState = RecoveryWindow.empty();
    }

    /**
     * Status 2 builds a usable window. A cycle id of -1 falls back to the operation profile's
     * cycle, and a context id of -1 to the cycle. Example: cycle -1, profile 17 and context -1
     * give window(17, 17). Any other result, or null, gives an empty window.
     */
    public final void applyRecovery(LinkResult config) {
        RecoveryWindow recovery;
        if (config != null && config.status == 2) {
            long cycleId = config.cycleId;
            long operationCycleId = config.profile.cycleId;
            if (cycleId == -1L) {
                cycleId = operationCycleId;
            }
            long contextId = config.contextId != -1L ? config.contextId : cycleId;
            recovery = new RecoveryWindow(true, cycleId, contextId, config.deadlineMillis);
        } else {
            recovery = RecoveryWindow.empty();
        }
        recoveryState = recovery;
        recoverySubmitted = recovery.isUsable();
        recoveryPresentationGeneration = recoveryState.presentationGeneration;
    }

    /**
     * Status 2 applies the result's recovery and returns true. Otherwise an existing window is
     * kept and true returned when the result is null or its deadlineMillis is not above the stored
     * presentation generation; a larger value clears recovery and returns false.
     */
    public final boolean applyRecoveryOutcome(LinkResult recovery) {
        if (recovery != null && recovery.status == 2) {
            applyRecovery(recovery);
            return true;
        }
        boolean previousRecovery = recoverySubmitted;
        long previousGeneration = recoveryPresentationGeneration;
        if (recovery != null && recovery.status == 2) {
            return true;
        }
        if (previousRecovery && (recovery == null
                || recovery.deadlineMillis <= previousGeneration)) {
            return true;
        }
        if (previousRecovery && recovery != null
                && recovery.deadlineMillis > previousGeneration) {
            clearRecovery();
        }
        return false;
    }

    /**
     * From Android 12 scanning and connecting need both Bluetooth permissions; earlier versions
     * need fine location for BLE scans.
     */
    public static boolean hasScanPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void clearInteractiveSuspension(Context context) {
        context.getSharedPreferences("door_prefs", Context.MODE_PRIVATE).edit().remove(PREF_AUTO_UNLOCK_INTERACTIVE_SUSPENDED).apply();
    }

    /**
     * Scanning is blocked by any hold, any network pause, or any active radio lease.
     */
    public static boolean isScanBlocked(Context context) {
        context.getApplicationContext();
        return hasBackgroundHold() || isNetworkPaused()
                || RadioLeaseManager.INSTANCE.hasActiveLease(SystemClock.elapsedRealtime());
    }

    public static void startIfEligible(Context context) {
        if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(context)) return;
        AutoDoorUnlockService running = instance;
        // A running instance is driven through its network pause task; otherwise the service
        // starts only while the app is visible.
        if (running != null) running.handler.post(new AutoDoorTask(running, AutoDoorTask.TASK_NETWORK_PAUSE));
        else if (FeatureFlags.isAppVisible()) resumeAutoUnlock(context);
    }

    /**
     * Starts the service only when no hold exists, automatic unlock is on, credentials are
     * complete and permissions granted. A start that Android refuses is logged and dropped.
     */
    public static void resumeAutoUnlock(Context context) {
        if (hasBackgroundHold() || !AutoDoorUnlockSettings.isAutoUnlockEnabled(context)
                || !AutoDoorUnlockSettings.hasCompleteCredentials(context) || !hasScanPermissions(context)) return;
        Intent intent = new Intent(context, AutoDoorUnlockService.class).setAction(AutoDoorUnlockService.ACTION_START_AUTO_UNLOCK);
        if (!AutoDoorUnlockSettings.startServiceSafely(context, intent, FeatureFlags.isAppVisible())) Log.w("AutoDoorUnlock", "Automatic BLE resume deferred because Android rejected the service start");
    }

    /**
     * Gives scanning back to the system scan only when the service is alive, automatic unlock is
     * on, and the user is not active, no link is up or opening, no manual work runs and no system
     * scan or trigger is pending.
     */
    public static void handoffAfterLinkEnded(AutoDoorUnlockService service, String reason) {
        if (!service.serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(service)
                && !(service.isUserActive() || service.linkReady || service.linkConnecting || service.isBusy()
                        || service.systemScanActive || service.systemTriggerPending)) {
            service.logEvent("handoff_after_link_ended:" + reason);
            service.handoffToSystemScan(reason);
        }
    }

    /**
     * Active means the screen is interactive (or no PowerManager is known) and the app is visible.
     */
    public final boolean isUserActive() {
        return (powerManager == null || powerManager.isInteractive())
                && FeatureFlags.isAppVisible();
    }

    /** True while the auto-unlock service is connecting to or holding its door link. */
    public static boolean isLinkActive(Context context) {
        AutoDoorUnlockService running = instance;
        return running != null && !running.serviceDestroyed
                && (running.linkConnecting || running.linkReady);
    }

    public static boolean hasBackgroundHold() {
        synchronized (tokenRegistry) {
            return !tokenRegistry.entries.isEmpty();
        }
    }

    /**
     * A network pause is any background tag entry or an open session on networkPauseGate; the two
     * locks are taken one after the other, never together.
     */
    public static boolean isNetworkPaused() {
        synchronized (backgroundTagRegistry) {
            if (!backgroundTagRegistry.entries.isEmpty()) return true;
        }
        synchronized (networkPauseGate) {
            return networkPauseGate.session != null;
        }
    }

    /**
     * Manual work counts as busy from the request until its result, including commands already
     * sent.
     */
    public final boolean isBusy() {
        return manualCheckinPending || manualUnlockPending || manualCheckinActive
                || manualUnlockSent || ManualDoorController.isActive();
    }

    /**
     * Closes the generation counter only if no newer instance has taken a generation since.
     * Example: this instance holds 4 and a replacement took 5, so the counter stays open for the
     * replacement.
     */
    public final void finishDestroy() {
        if (!destroyReady || !destroyComplete) return;
        long generation = startGeneration;
        synchronized (generationCounter) {
            if (generation != generationCounter.counter || generationCounter.closed) return;
            generationCounter.closed = true;
        }
    }

    /**
     * Cancels all local HTTPS requests and removes background reads from the tag registry. Only
     * when this removal emptied the registry is automatic scanning resumed; a registry that was
     * already empty, or still holds other tags, triggers nothing.
     */
    public static void clearBackgroundTags(AutoDoorUnlockService ownerService) {
        LocalHttpsClient.cancelAll();
        boolean shouldResume = false;
        synchronized (backgroundTagRegistry) {
            if (!backgroundTagRegistry.entries.isEmpty()) {
                boolean removed = false;
                Iterator iterator = backgroundTagRegistry.entries.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if (entry.getValue() != null
                            && ((String) entry.getValue()).startsWith("background_read#")) {
                        iterator.remove();
                        removed = true;
                    }
                }
                shouldResume = removed && backgroundTagRegistry.entries.isEmpty();
            }
        }
        if (shouldResume) startIfEligible(ownerService.getApplicationContext());
    }

    /**
     * A null operation is written as an empty one, so receivers always get every key.
     * putOperationPrefs writes the same fields under keys that loadStatus reads back.
     */
    public static void putOperationExtras(Intent intent, BleConnectionState operation) {
        if (operation == null) {
            operation = BleConnectionState.empty();
        }
        intent
                .putExtra("session_generation", operation.sessionGeneration)
                .putExtra("operation_generation", operation.operationGeneration)
                .putExtra("operation", operation.operationType)
                .putExtra("cycle_id", operation.cycleId)
                .putExtra("attempt_id", operation.attemptId)
                .putExtra("operation_stage",
                        ErrorText.stageName(operation.stage))
                .putExtra("any_frame_submitted", operation.anyFrameSubmitted)
                .putExtra("final_write_acknowledged", operation.finalWriteAcknowledged)
                .putExtra("terminal_delivered", operation.terminalDelivered);
    }

    public static void putOperationPrefs(SharedPreferences.Editor editor,
                                         BleConnectionState operation) {
        if (operation == null) {
            operation = BleConnectionState.empty();
        }
        editor
                .putLong("auto_unlock_session_generation", operation.sessionGeneration)
                .putLong("auto_unlock_operation_generation", operation.operationGeneration)
                .putInt("auto_unlock_operation", operation.operationType)
                .putLong("auto_unlock_cycle_id", operation.cycleId)
                .putString("auto_unlock_attempt_id", operation.attemptId)
                .putString("auto_unlock_operation_stage", ErrorText.stageName(operation.stage))
                .putBoolean("auto_unlock_any_frame_submitted", operation.anyFrameSubmitted)
                .putBoolean("auto_unlock_final_write_acknowledged", operation.finalWriteAcknowledged)
                .putBoolean("auto_unlock_terminal_delivered", operation.terminalDelivered);
    }

    public final BleConnectionState currentOperation() {
        return connectionManager == null
                ? BleConnectionState.empty() : connectionManager.sessionState.current;
    }

    /**
     * Hands a system scan result to the service as a foreground start. Generations at or below 0
     * are dropped, and the service data is copied so later changes to the caller's array do not
     * reach the intent.
     */
    public static void sendSystemScanTrigger(Context context, long generation, int rssi,
                                             byte[] data, ScanResult result, boolean preconnect) {
        if (generation <= 0) return;
        Context appContext = context.getApplicationContext();
        if (appContext != null) context = appContext;
        Intent intent = new Intent(context, AutoDoorUnlockService.class)
                .setAction(ACTION_SYSTEM_SCAN_TRIGGER)
                .putExtra("scan_generation", generation)
                .putExtra("rssi", rssi)
                .putExtra("service_data",
                        Arrays.copyOf(data, data.length))
                .putExtra("trigger_reason", "system_pending_intent")
                .putExtra("preconnect", preconnect);
        intent.putExtra("scan_result", result);
        // A foreground start is tried only with scan permissions. A missing permission or a
        // refused start gives the generation back and refreshes the restore state with code 5.
        boolean foreground = hasScanPermissions(context);
        try {
            if (foreground) {
                ContextCompat.startForegroundService(context, intent);
                return;
            }
        } catch (IllegalStateException | SecurityException ignored) {
        }
        DoorScanCoordinator.onScanTimeout(generation, context, "background_gatt_rejected");
        AutoDoorUnlockSettings.refreshRestoreState(context, 5);
    }

    /**
     * Rebuilds the last saved status. The stage falls back to 1 when its name cannot be parsed.
     */
    public static DoorStatus loadStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("door_prefs", Context.MODE_PRIVATE);
        int stage = 1;
        try {
            String name = prefs.getString(
                    "auto_unlock_operation_stage", "IDLE");
            stage = ErrorText.parseStage(name);
        } catch (Exception ignored) {
        }
        BleConnectionState sessionOperation =
                new BleConnectionState(
                        prefs.getLong("auto_unlock_session_generation", 0L),
                        prefs.getLong("auto_unlock_operation_generation", 0L),
                        prefs.getInt("auto_unlock_operation", 0), prefs.getLong("auto_unlock_cycle_id", -1L),
                        prefs.getString("auto_unlock_attempt_id", null),
                        prefs.getBoolean("auto_unlock_any_frame_submitted", false),
                        prefs.getBoolean("auto_unlock_final_write_acknowledged", false),
                        prefs.getBoolean("auto_unlock_terminal_delivered", false), stage);
        boolean recoveryActive = prefs.getBoolean(
                PREF_AUTO_UNLOCK_SUBMITTED_RECOVERY, false);
        long recoveryCycle = prefs.getLong(PREF_AUTO_UNLOCK_RECOVERY_CYCLE_ID, -1);
        long recoveryContext = prefs.getLong(PREF_AUTO_UNLOCK_RECOVERY_CONTEXT_ID, -1);
        long recoveryGeneration = prefs.getLong(PREF_AUTO_UNLOCK_RECOVERY_PRESENTATION_GENERATION, 0);
        // Missing recovery ids fall back to the operation's cycle, and the context to the cycle.
        long effectiveCycle = recoveryCycle != -1 ? recoveryCycle : sessionOperation.cycleId;
        long effectiveContext = recoveryContext != -1 ? recoveryContext : effectiveCycle;
        // The window is active only if the saved flag is set and either an id was saved or the
        // operation is type 1 with frames submitted and a known cycle. Example: no ids, type 1,
        // frames submitted, cycle 8 give an active window(8, 8).
        boolean authoritative = recoveryCycle != -1 || recoveryContext != -1;
        boolean legacyOperation = sessionOperation.operationType == 1
                && sessionOperation.anyFrameSubmitted && effectiveCycle != -1;
        RecoveryWindow recoveryState = new RecoveryWindow(
                recoveryActive && (authoritative || legacyOperation),
                effectiveCycle, effectiveContext, recoveryGeneration);
        String phase = prefs.getString(PREF_AUTO_UNLOCK_LAST_PHASE, "scanning");
        String message = prefs.getString(PREF_AUTO_UNLOCK_LAST_MESSAGE,
                context.getString(R.string.auto_status_starting));
        prefs.getInt(PREF_AUTO_UNLOCK_LAST_RSSI, Integer.MIN_VALUE);
        long at = prefs.getLong(PREF_AUTO_UNLOCK_LAST_STATUS_AT, 0L);
        long revision = prefs.getLong(PREF_AUTO_UNLOCK_LAST_STATUS_REVISION, 0L);
        return new DoorStatus(phase, message, at, revision,
                prefs.getLong(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_STARTED_AT, 0L),
                prefs.getLong(PREF_AUTO_UNLOCK_WAITING_FOR_DEPARTURE_CYCLE_ID, -1L),
                prefs.getLong(PREF_AUTO_UNLOCK_LAST_COMPLETED_WAITING_CYCLE_ID, -1L),
                prefs.getLong(PREF_AUTO_UNLOCK_LAST_CONFIRMATION_MS, -1L),
                prefs.getInt(PREF_AUTO_UNLOCK_LAST_NEGOTIATED_MTU, 0),
                prefs.getInt(PREF_AUTO_UNLOCK_LAST_FRAME_COUNT, 0),
                prefs.getString(PREF_AUTO_UNLOCK_LAST_SUCCESS_SOURCE, null),
                sessionOperation, recoveryActive, recoveryState);
    }

    /**
     * Returns the status as it should look now, not as last saved. Off gives "off"; a failure at
     * least 12 s old, a success at least 3 s old, or a timed-out departure wait becomes scanning;
     * a recovery flag without a usable window becomes scanning with operation and recovery
     * cleared; a usable window becomes syncing. Example: failure saved 15 s ago reads as scanning.
     */
    public static DoorStatus currentStatus(Context context) {
        if (!AutoDoorUnlockSettings.isAutoUnlockEnabled(context)) {
            return new DoorStatus("off",
                    context.getString(R.string.auto_status_off),
                    0L, 0L, 0L, -1L, -1L, -1L, 0, 0, null,
                    BleConnectionState.empty(), false, RecoveryWindow.empty());
        }
        DoorStatus current = loadStatus(context);
        RecoveryWindow recovery = current.recoveryWindow;
        long statusAt = current.lastStatusAt;
        long now = System.currentTimeMillis();
        long departureWaitStart = current.departureWaitStartedAt > 0
                ? current.departureWaitStartedAt : current.lastStatusAt;
        if ("failure".equals(current.phase)
                && statusAt > 0
                && (now - statusAt) >= 12000L) {
            return new DoorStatus("scanning",
                    context.getString(R.string.auto_status_scanning),
                    current.lastStatusAt, current.statusRevision,
                    0L, -1L, current.lastCompletedCycleId,
                    current.lastConfirmationMs,
                    current.lastNegotiatedMtu,
                    current.lastFrameCount,
                    current.lastSuccessSource,
                    current.operation, current.recoveryActive,
                    current.recoveryWindow);
        }

        long persisted = context.getSharedPreferences("door_prefs", Context.MODE_PRIVATE)
                .getLong(PREF_AUTO_UNLOCK_LAST_SUCCESS_AT, 0L);
        boolean successReleased = "success".equals(current.phase)
                && persisted > 0
                && (now - persisted) >= 3000L;

        if (successReleased
                || DoorScanCoordinator.isDepartureTimedOut(current.phase,
                        departureWaitStart, now)) {
            return new DoorStatus("scanning",
                    context.getString(R.string.auto_status_scanning),
                    current.lastStatusAt, current.statusRevision,
                    0L, -1L, current.lastCompletedCycleId,
                    current.lastConfirmationMs,
                    current.lastNegotiatedMtu,
                    current.lastFrameCount,
                    current.lastSuccessSource,
                    current.operation,
                    current.recoveryActive, current.recoveryWindow);
        }

        if (current.recoveryActive && !recovery.isUsable()) {
            return new DoorStatus("scanning",
                    context.getString(R.string.auto_status_scanning),
                    current.lastStatusAt, current.statusRevision,
                    0L, -1L, current.lastCompletedCycleId,
                    current.lastConfirmationMs,
                    current.lastNegotiatedMtu,
                    current.lastFrameCount,
                    current.lastSuccessSource,
                    BleConnectionState.empty(), false, RecoveryWindow.empty());
        }

        if (recovery.isUsable()) {
            return new DoorStatus("syncing",
                    context.getString(R.string.auto_status_syncing),
                    current.lastStatusAt, current.statusRevision,
                    current.departureWaitStartedAt, current.waitingCycleId,
                    current.lastCompletedCycleId, current.lastConfirmationMs,
                    current.lastNegotiatedMtu,
                    current.lastFrameCount,
                    current.lastSuccessSource,
                    current.operation, true,
                    current.recoveryWindow);
        }
        return current;
    }

    /**
     * Returns null when the result has no scan record or no service data under SERVICE_UUID.
     */
    public static byte[] extractServiceData(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return null;
        }
        return scanRecord.getServiceData(new ParcelUuid(SERVICE_UUID));
    }

    /**
     * Every event is logged with a snapshot of the link, scan, manual, pause, foreground, screen
     * and visibility flags.
     */
    public final void logEvent(String event) {
        StringBuilder builder = new StringBuilder("linkReady=").append(linkReady)
                .append(",linkConnecting=").append(linkConnecting)
                .append(",scanning=").append(scanning)
                .append(",manualUnlockPending=").append(manualUnlockPending)
                .append(",networkPaused=").append(isNetworkPaused())
                .append(",foreground=").append(isUserActive())
                .append(",screen=");
        PowerManager manager = powerManager;
        BleDiagnosticLog.logServiceEvent(event,
                builder.append(manager == null || manager.isInteractive())
                        .append(",appVisible=").append(FeatureFlags.isAppVisible())
                        .toString());
    }

    public final void scheduleDepartureCheck() {
        // The check fires 12000 ms after the departure wait started (else the last status write).
        // Example: started 5000 ms ago gives 7000 ms; older than 12 s gives 0.
        handler.removeCallbacks(departureCheck);
        DoorStatus status = loadStatus(this);
        long started = status.departureWaitStartedAt <= 0L ? status.lastStatusAt : status.departureWaitStartedAt;
        handler.postDelayed(departureCheck,
                Math.max(0L, 12000L - Math.max(0L, System.currentTimeMillis() - started)));
    }

    /**
     * Opens a link to the stored door without scanning, in the background only, when the service
     * is idle, free of manual work and holds, fully configured and not blocked.
     */
    public final void startBackgroundAutoconnect(String reason) {
        if (!serviceDestroyed && !autoconnectPending && !linkReady && !linkConnecting && !scanning
                && !isBusy() && !isUserActive() && AutoDoorUnlockSettings.isAutoUnlockEnabled(this)
                && !hasBackgroundHold() && AutoDoorUnlockSettings.hasCompleteCredentials(this)
                && hasScanPermissions(this) && AutoDoorUnlockSettings.getUnlockStatusCode(this) == 1
                && !isScanBlocked(this)) {
            long released = doorReleasedAt;
            long now = SystemClock.elapsedRealtime();
            // The door recently dropped the link on its own; give it time before reconnecting.
            if (released > 0L && now >= released && now - released < ACTIVE_CONNECTION_TIMEOUT_MS) {
                logEvent("background_autoconnect_deferred:door_released_link");
                return;
            }
            // Autoconnect needs the stored address because no scan result is available here.
            KnownDoor knownDoor = KnownDoorStore.loadKnownDoor(this);
            if (knownDoor == null) {
                logEvent("background_autoconnect_unavailable:no_known_door");
                return;
            }
            BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter;
            if (bluetoothManager == null) {
                adapter = null;
            } else {
                adapter = bluetoothManager.getAdapter();
            }
            // With Bluetooth off or no adapter, nothing is attempted and nothing is logged.
            if (adapter != null && adapter.isEnabled()) {
                BluetoothDevice remoteDevice;
                try {
                    remoteDevice = adapter.getRemoteDevice(knownDoor.address);
                } catch (IllegalArgumentException error) {
                    // The stored address is malformed; forget the known door.
                    synchronized (KnownDoorStore.class) {
                        Context applicationContext = getApplicationContext();
                        (applicationContext == null ? this : applicationContext)
                                .getSharedPreferences("auto_door_known_door", Context.MODE_PRIVATE).edit().clear().apply();
                    }
                    return;
                }
                // Both flags are set before connecting, so a repeated call or a startScan in the
                // meantime refuses to run.
                autoconnectPending = true;
                linkConnecting = true;
                logEvent("background_autoconnect_started:" + reason);
                publishStatus(Integer.MIN_VALUE, "scanning", getString(R.string.auto_status_scanning));
                BleConnection connection = connectionManager;
                RecoveryWindow activeRecovery = recoveryState;
                if (activeRecovery != null) {
                    if (!activeRecovery.isUsable()) {
                        activeRecovery = RecoveryWindow.empty();
                    }
                } else {
                    activeRecovery = RecoveryWindow.empty();
                }
                connection.recoveryWindow = activeRecovery;
                BleConnection currentConnection = connectionManager;
                boolean doorFlag = knownDoor.explicitSelect;
                ServiceLinkCallback connectionCallback = linkCallback;
                if (remoteDevice == null) {
                    if (connectionCallback != null) {
                        connectionCallback.onLinkLost(6,
                                currentConnection.createLinkResult(0, currentConnection.sessionState.current));
                    }
                    return;
                }
                if (currentConnection.openGatt(null, connectionCallback) != null) {
                    currentConnection.autoRetry = false;
                    currentConnection.device = remoteDevice;
                    // No scan result exists here, so the signal strength is unknown.
                    currentConnection.rssi = Integer.MIN_VALUE;
                    currentConnection.doorFlag = doorFlag;
                    currentConnection.autoConnect = true;
                    currentConnection.backgroundAttempt = true;
                    currentConnection.connect();
                }
            }
        }
    }

    /**
     * Starts a foreground scan. It runs only while no scan or link is active, automatic unlock is
     * on or a check-in is pending, no hold exists, the network is not paused unless manual work
     * runs, and credentials and permissions are present.
     */
    public final void startScan() {
        if (!scanning && !linkConnecting && !linkReady
                && (AutoDoorUnlockSettings.isAutoUnlockEnabled(this) || manualCheckinPending)
                && !hasBackgroundHold() && (!isNetworkPaused() || isBusy())
                && AutoDoorUnlockSettings.hasCompleteCredentials(this) && hasScanPermissions(this)) {
            // A backgrounded, idle service does not scan itself and hands over to the system scan
            // instead.
            if (!isUserActive() && !linkReady && !linkConnecting && !isBusy()
                    && !systemScanActive && !systemTriggerPending) {
                handoffToSystemScan("foreground_lost");
                return;
            }
            // A diagnostic switch can turn foreground scans off; manual work ignores it.
            if (!isBusy() && !DoorScanCoordinator.isScanSwitchOn(this, "foregroundScan")) {
                logEvent("scan_off_by_diag_switch");
                return;
            }
            if (!isBusy()) {
                // Android throttles apps that start scans too often; keep at most four starts per window.
                long now = SystemClock.elapsedRealtime();
                long wait;
                synchronized (scanRateLimiter) {
                    scanRateLimiter.prune(now);
                    if (((ArrayDeque) scanRateLimiter.starts).size() < 4) {
                        wait = 0L;
                    } else {
                        // Example: four starts kept, the oldest at 100000 ms, now 115000 ms, gives
                        // 100000 + 30250 - 115000 = 15250 ms. The result is never below 1.
                        wait = Math.max(1L,
                                ((Long) ((ArrayDeque) scanRateLimiter.starts).peekFirst()).longValue() + 30250L - now);
                    }
                }
                if (wait > 0L) {
                    logEvent("scan_start_deferred_rate_limit:" + wait);
                    scheduleScanRetry(wait);
                    return;
                }
            }
            // A generation is claimed only when none is held, for example one already taken from a
            // system trigger.
            if (pendingScanGeneration == 0L) {
                Context context = DoorScanCoordinator.getAppContext(this);
                long generation;
                synchronized (DoorScanCoordinator.lock) {
                    DoorScanCoordinator.loadScanState(context);
                    int state = DoorScanCoordinator.scanState;
                    // The claim succeeds only when the coordinator is not in the starting state
                    // and no hand-off is recorded. A system scan that is still active or
                    // registered is stopped first, so it does not run next to this one.
                    if (state != DoorScanCoordinator.STATE_STARTING && DoorScanCoordinator.handoffGeneration == 0L) {
                        if (DoorScanCoordinator.scanActive || state == DoorScanCoordinator.STATE_REGISTERED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                BluetoothLeScanner scanner = DoorScanCoordinator.getBluetoothLeScanner(context);
                                if (scanner != null) {
                                    DoorScanCoordinator.stopScanForGeneration(scanner, context,
                                            DoorScanCoordinator.scanGeneration);
                                }
                            }
                            DoorScanCoordinator.scanActive = false;
                            DoorScanCoordinator.systemRegistered = false;
                            DoorScanCoordinator.scanIntent = null;
                        }
                        DoorScanCoordinator.scanGeneration =
                                DoorScanCoordinator.nextGeneration(DoorScanCoordinator.scanGeneration);
                        DoorScanCoordinator.scanState = DoorScanCoordinator.STATE_STARTING;
                        DoorScanCoordinator.saveScanState(context);
                        generation = DoorScanCoordinator.scanGeneration;
                    } else {
                        // State 3 or a recorded hand-off means another party holds the scan; 0
                        // marks the claim as failed.
                        generation = 0L;
                    }
                }
                if (generation <= 0L) {
                    // Eleven failed claims in a row give up: failure is published, manual work
                    // fails, and the service stops. Fewer retry after 3 s.
                    if (++scanFailureCount > 10) {
                        scanFailureCount = 0;
                        publishStatus(Integer.MIN_VALUE, "failure",
                                getString(R.string.auto_status_scan_failed));
                        if (manualUnlockPending) {
                            completeManualUnlock(manualUnlockToken, false, false, 5, null, currentOperation());
                        }
                        if (manualCheckinPending) {
                            cancelManualCheckin();
                        }
                        stopSelf();
                        return;
                    }
                    scheduleScanRetry(SCAN_RETRY_MS);
                    return;
                }
                scanFailureCount = 0;
                pendingScanGeneration = generation;
            }
            BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter;
            if (bluetoothManager == null) {
                adapter = null;
            } else {
                adapter = bluetoothManager.getAdapter();
            }
            if (adapter != null && adapter.isEnabled()) {
                // No LE scanner is available, so failure is published and another try follows in 8
                // s.
                if ((leScanner = adapter.getBluetoothLeScanner()) == null) {
                    publishStatus(Integer.MIN_VALUE, "failure",
                            getString(R.string.auto_status_scan_failed));
                    scheduleScanRetry(8000L);
                    return;
                }
                // Keeps only advertisements whose service data under SERVICE_UUID starts with the
                // byte 3; low-latency mode favours a quick find over battery.
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceData(new ParcelUuid(SERVICE_UUID), new byte[]{3}).build();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // The scan needs an active lease, and a lease that is not granted yet means
                // another try in 3 s.
                if (!openScanHandle()) {
                    scheduleScanRetry(SCAN_RETRY_MS);
                    return;
                }
                scanning = true;
                otherDoorLogged = false;
                doorResultLogged = false;
                RadioLease lease = scanHandle;
                // Each scan gets a new callback bound to its lease, which isCurrentScan checks.
                scanCallback = new ScanRequest(this, lease);
                RadioTelemetry.recordState(linkReady, "scanning", linkConnecting);
                logEvent("scan_started");
                try {
                    leScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
                } catch (IllegalStateException | SecurityException error) {
                    scanning = false;
                    scanCallback = null;
                    RadioLease current = scanHandle;
                    if (current != null) {
                        current.close();
                        scanHandle = null;
                    }
                    logEvent("scan_start_rejected:".concat(error.getClass().getSimpleName()));
                    publishStatus(Integer.MIN_VALUE, "failure",
                            getString(R.string.auto_status_bluetooth_off));
                    scheduleScanRetry(8000L);
                    return;
                }
                // The start is recorded only after the platform accepted it, so refused starts do
                // not count against the rate limit.
                long startedAt = SystemClock.elapsedRealtime();
                scanStartedAt = startedAt;
                scanPaused = false;
                scanAbortFlag = false;
                synchronized (scanRateLimiter) {
                    scanRateLimiter.prune(startedAt);
                    ((ArrayDeque) scanRateLimiter.starts).addLast(startedAt);
                    while (((ArrayDeque) scanRateLimiter.starts).size() > 4) {
                        ((ArrayDeque) scanRateLimiter.starts).removeFirst();
                    }
                }
                if (!statusActive) {
                    publishStatus(Integer.MIN_VALUE, "scanning", getString(R.string.auto_status_scanning));
                }
                // Each window ends after 8 s in onScanWindowEnd unless stopScan cancels the timer
                // first.
                handler.postDelayed(scanTimeout, FOREGROUND_SCAN_TIMEOUT_MS);
                return;
            }
            // Reached when there is no adapter or Bluetooth is off.
            publishStatus(Integer.MIN_VALUE, "failure", getString(R.string.auto_status_bluetooth_off));
            scheduleScanRetry(8000L);
        }
    }

    /**
     * Ends a scan window. A window that ran longer than 24 s is logged. A system-triggered window
     * without a link stops the service; otherwise, with the service alive, no hold, no link and
     * automatic unlock on, another scan follows in 3 s.
     */
    public final void onScanWindowEnd() {
        long now = SystemClock.elapsedRealtime();
        long started = scanStartedAt;
        long elapsed = now - started;
        if (started > 0L && elapsed > BACKGROUND_SCAN_TIMEOUT_MS) {
            logEvent("scan_window_overrun:" + elapsed + "ms");
        }
        stopScan();
        if (systemScanActive && !linkConnecting && !linkReady) {
            endSystemScanWindow();
            return;
        }
        if (!serviceDestroyed && !hasBackgroundHold() && !linkConnecting && !linkReady
                && AutoDoorUnlockSettings.isAutoUnlockEnabled(this)) {
            if (!statusActive) {
                publishStatus(Integer.MIN_VALUE, "scanning", getString(R.string.auto_status_retrying));
            }
            scheduleScanRetry(SCAN_RETRY_MS);
        }
    }

    /**
     * Flags and lease are cleared before the platform stop, so a callback running during the stop
     * already sees no scan. The platform is only called when a scan was running and both scanner
     * and callback exist.
     */
    public final void stopScan() {
        handler.removeCallbacks(scanTimeout);
        handler.removeCallbacks(scanCheckRetry);
        ScanRequest callback = scanCallback;
        scanCallback = null;
        boolean wasScanning = scanning;
        scanning = false;
        RadioLease lease = scanHandle;
        if (lease != null) {
            lease.close();
            scanHandle = null;
        }
        if (wasScanning) {
            BluetoothLeScanner scanner = leScanner;
            if (scanner != null && callback != null) {
                try {
                    scanner.stopScan(callback);
                } catch (IllegalStateException | SecurityException error) {
                    logEvent("scan_stop_skipped:".concat(error.getClass().getSimpleName()));
                }
            }
        }
        RadioTelemetry.recordState(linkReady, "idle", linkConnecting);
        logEvent("scan_stopped");
    }

    /**
     * A declined trigger keeps the service when a link or manual work still needs it.
     */
    public final void stopIfIdle() {
        if (!linkReady && !linkConnecting && !isBusy()) {
            stopSelf();
            return;
        }
        logEvent("system_trigger_declined_service_kept");
    }

    /**
     * Sends the check-in once the link is ready; until then it makes sure a scan runs and polls
     * again every 250 ms. Polling ends when the command is sent or finishManualCheckin removes the
     * poll.
     */
    public final boolean tryManualCheckin() {
        if (manualCheckinPending && !serviceDestroyed) {
            if (linkReady) {
                BleConnection connection = connectionManager;
                if (connection != null && connection.isLinkReady()) {
                    // The state moves to active before sending, so a second poll cannot send the
                    // command again.
                    manualCheckinPending = false;
                    manualCheckinActive = true;
                    handler.removeCallbacks(checkinTimeout);
                    handler.removeCallbacks(checkinPoll);
                    connectionManager.sendCommand(RPC_CHECKIN, checkinCallback);
                    return true;
                }
            }
            if (!linkConnecting && !linkReady) {
                startScan();
            }
            handler.removeCallbacks(checkinPoll);
            handler.postDelayed(checkinPoll, 250L);
        }
        return false;
    }

    /**
     * Sends the unlock once the link is ready, moving it from pending to sent and cancelling its
     * timeout and poll. Until then it scans and polls every 250 ms, and the deadline is checked
     * first so a late poll fails the request with code 5.
     */
    public final boolean tryManualUnlock() {
        if (manualUnlockPending && !serviceDestroyed) {
            if (SystemClock.elapsedRealtime() >= manualUnlockDeadline) {
                completeManualUnlock(manualUnlockToken, false, false, 5, null, currentOperation());
                return false;
            }
            if (linkReady) {
                BleConnection connection = connectionManager;
                if (connection != null && connection.isLinkReady()) {
                    manualUnlockPending = false;
                    manualUnlockSent = true;
                    handler.removeCallbacks(manualUnlockTimeout);
                    handler.removeCallbacks(unlockPoll);
                    long token = manualUnlockToken;
                    // The callback carries the token, so its result completes only this request.
                    connectionManager.sendCommand(2, new ServiceCallback(this, token));
                    return true;
                }
            }
            if (!linkConnecting && !linkReady) {
                startScan();
            }
            handler.removeCallbacks(unlockPoll);
            handler.postDelayed(unlockPoll, 250L);
        }
        return false;
    }

    public final boolean openScanHandle() {
        // Each call replaces the lease. Manual work takes kind 3 and preempts lower-ranked leases;
        // the lease expires after 9000 ms. Returns whether the new lease is active now.
        RadioLease lease = scanHandle;
        if (lease != null) {
            lease.close();
            scanHandle = null;
        }
        long token = scanTokenCounter.incrementAndGet();
        boolean busy = isBusy();
        int kind = busy ? 3 : 1;
        RadioLeaseManager manager = RadioLeaseManager.INSTANCE;
        if (busy) {
            manager.preemptLeases(kind);
        }
        scanHandle = manager.acquireLease(kind, token, SystemClock.elapsedRealtime() + 9000L, "auto_scan", !busy);
        RadioTelemetry.recordLease(scanHandle);
        // Each new lease is checked again 250 ms later through scanCheckRetry.
        handler.removeCallbacks(scanCheckRetry);
        handler.postDelayed(scanCheckRetry, 250L);
        return scanHandle.isActive(SystemClock.elapsedRealtime());
    }

    /**
     * Builds the ongoing notification on the "auto_door_unlock" channel; null text shows only the
     * title.
     */
    public final Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "auto_door_unlock");
        builder.setSmallIcon(R.drawable.ic_stat_door);
        builder.setColor(getColor(R.color.ic_launcher_background));
        builder.setContentTitle(getString(R.string.auto_unlock_notification_title));
        builder.setContentText(text);
        builder.setOngoing(true);
        builder.setCategory("service");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder.build();
    }

    /**
     * Does nothing when no check-in is pending or in flight; otherwise it reports failure with
     * code 0.
     */
    public final void cancelManualCheckin() {
        if (!manualCheckinPending && !manualCheckinActive) {
            return;
        }
        finishManualCheckin(false, currentOperation(), 0);
    }

    /**
     * Ends the current manual unlock. A token from an earlier request, or a call when nothing is
     * pending or sent, is ignored, so a late timeout or callback cannot end a newer request. All
     * state, timers and the lease are cleared before the result is broadcast, and a success also
     * records the opening time.
     */
    public final void completeManualUnlock(long token, boolean succeeded, boolean unconfirmed, int failureCode,
                                           UnlockMetrics rpcResult, BleConnectionState operation) {
        if (token == manualUnlockToken && (manualUnlockPending || manualUnlockSent)) {
            if (succeeded) {
                DoorUtils.recordOpening(this, System.currentTimeMillis());
            }
            manualUnlockPending = false;
            manualUnlockSent = false;
            manualUnlockDeadline = 0L;
            handler.removeCallbacks(unlockPoll);
            AutoUnlockTask timeout = manualUnlockTimeout;
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
            manualUnlockTimeout = null;
            RadioLease lease = manualUnlockHandle;
            if (lease != null) {
                lease.close();
                manualUnlockHandle = null;
            }
            finishManualUnlock(succeeded, unconfirmed, failureCode, rpcResult, operation);
        }
    }

    /**
     * Closes a system-triggered scan window and stops the service; nothing happens if no such
     * window is open or the service is destroyed.
     */
    public final void endSystemScanWindow() {
        if (systemScanActive && !serviceDestroyed) {
            systemScanActive = false;
            handler.removeCallbacks(systemTriggerTimeout);
            handler.removeCallbacks(scanRetry);
            handler.removeCallbacks(scanTimeout);
            stopScan();
            stopSelf();
        }
    }

    /**
     * Stops the foreground scan and gives its generation back only if the coordinator still holds
     * that generation, then asks for a system wake scan. While the system scan reports an error, a
     * background autoconnect is tried too.
     */
    public final void handoffToSystemScan(String reason) {
        logEvent("scan_handoff_to_system:" + reason);
        handler.removeCallbacks(scanRetry);
        stopScan();
        long generation = pendingScanGeneration;
        pendingScanGeneration = 0L;
        if (generation > 0L) {
            DoorScanCoordinator.clearScanIfGeneration(this, generation);
        }
        WakeScanScheduler.handleWakeRequest(this, reason);
        if (DoorUtils.hasScanError(this, System.currentTimeMillis())) {
            startBackgroundAutoconnect("system_scan_failing:" + reason);
        }
    }

    /**
     * While paused for network work with no manual work and no active lease, the scan stops.
     * Otherwise an idle service starts a scan (startScan checks the rest itself), and a service
     * holding a link registers a system scan backup once the pause has ended.
     */
    public final void onNetworkPauseChanged() {
        if (!serviceDestroyed) {
            if (isNetworkPaused() && !isBusy()
                    && !RadioLeaseManager.INSTANCE.hasActiveLease(SystemClock.elapsedRealtime())) {
                stopScan();
                RadioTelemetry.recordState(linkReady, "paused_for_https", linkConnecting);
                logEvent("scan_paused_for_https");
                return;
            }
            if (!linkReady && !linkConnecting) {
                startScan();
                return;
            }
            if (!isNetworkPaused()) {
                scheduleSystemScanBackup("network_pause_ended");
            }
        }
    }

    /**
     * The first network lease was taken: a running service re-evaluates its scan on its own
     * handler. A stopped service is not started.
     */
    public static void acquireKeepAlive(Context context) {
        AutoDoorUnlockService running = instance;
        if (running != null) running.handler.post(new AutoDoorTask(running, AutoDoorTask.TASK_NETWORK_PAUSE));
    }

    /**
     * The link attempt that a system trigger started has ended. A ready link is kept; an idle
     * service without an active user hands scanning back to the system scan.
     */
    public final void endSystemTrigger() {
        systemTriggerPending = false;
        systemScanActive = false;
        handler.removeCallbacks(systemTriggerTimeout);
        handoffAfterLinkEnded(this, "system_trigger_ended");
    }

    /** 45 s after a system trigger no link came up while idle: the window ends. */
    public final void onShortHandoffExpired() {
        systemTriggerPending = false;
        if (systemScanActive) {
            endSystemScanWindow();
        } else {
            handoffAfterLinkEnded(this, "short_handoff_expired");
        }
    }

    public final void onLinkReady(String reason) {
        linkConnecting = false;
        linkReady = true;
        autoconnectPending = false;
        endSystemTrigger();
        // Manual work that waited for the link goes out now.
        tryManualUnlock();
        tryManualCheckin();
        // In the background, a system scan is registered as backup while the link is held.
        if (!isUserActive()) {
            scheduleSystemScanBackup(reason);
        }
    }

    /** After the hand-written waiting_for_departure save: the wait is active and timed. */
    public final void onStatusSaved() {
        statusActive = true;
        scheduleDepartureCheck();
    }

    /**
     * An unlock write was not confirmed, so the door may have acted: a recovery window is kept for
     * the operation's cycle even when the link result did not ask for recovery.
     */
    public final void markUnconfirmed(LinkResult config) {
        if (config.status == 2) {
            applyRecovery(config);
            return;
        }
        // The operation profile's cycle serves as both cycle and context id.
        long cycleId = config.profile.cycleId;
        recoveryState = new RecoveryWindow(true, cycleId, cycleId, config.deadlineMillis);
        recoverySubmitted = recoveryState.isUsable();
        recoveryPresentationGeneration = recoveryState.presentationGeneration;
    }

    /** A preconnect link stayed ready for 180 s without manual work: it is released. */
    public final void onPreconnectHoldExpired() {
        // Manual work keeps the link, and a link that is not ready has nothing to release.
        if (serviceDestroyed || !linkReady || isBusy()) return;
        logEvent("preconnect_link_hold_expired");
        connectionManager.release(null);
        linkReady = false;
        linkConnecting = false;
        handoffAfterLinkEnded(this, "preconnect_hold_expired");
    }

    /**
     * Registers a system scan as backup only while a link is up or opening in the background with
     * no foreground scan. The claimed generation is given back first, and the log line is written
     * only when the coordinator does not report a registration yet.
     */
    public final void scheduleSystemScanBackup(String reason) {
        if (!serviceDestroyed && AutoDoorUnlockSettings.isAutoUnlockEnabled(this) && !scanning
                && !isUserActive() && (linkReady || linkConnecting)) {
            if (!DoorScanCoordinator.getScanSnapshot(this).registered) {
                logEvent("system_scan_backup:".concat(reason));
            }
            long generation = pendingScanGeneration;
            pendingScanGeneration = 0L;
            if (generation > 0L) {
                DoorScanCoordinator.clearScanIfGeneration(this, generation);
            }
            WakeScanScheduler.handleWakeRequest(this, reason);
        }
    }
}
