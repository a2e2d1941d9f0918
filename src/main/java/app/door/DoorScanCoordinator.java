/*
 * Coordinates one system-managed Bluetooth LE scan that delivers its results as a broadcast
 * PendingIntent. It also runs NSD discovery of door endpoints on the LAN and checks local HTTPS
 * endpoint strings. All scan state lives in static fields guarded by lock. loadScanState fills
 * these fields from preferences once per process, and saveScanState persists the generation and
 * registration flag after each change. Each start, reset, unregister or acted-on timeout advances
 * scanGeneration, so a generation captured earlier stops matching. A discovery shares one handle
 * whose active flag the first finishing path clears, and that path posts the outcome to the
 * request's controller handler.
 */
package app.door;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.example.myapplication.AutoDoorBleScanReceiver;
import com.example.myapplication.AutoDoorUnlockService;

import androidx.core.content.ContextCompat;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DoorScanCoordinator {
    private static final String PREFS = "auto_door_scan_coordinator";
    private static final String KEY_GENERATION = "scan_generation";
    private static final String KEY_SYSTEM_REGISTERED = "system_registered";
    /**
     * State codes held in scanState; loadScanState derives REGISTERED or IDLE from the persisted
     * registration flag.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_STARTING = 3;

    /**
     * The names isScanSwitchOn recognises; any other name is treated as switched on.
     */
    public static final String[] SCAN_SWITCH_KEYS = {"pendingIntentScans", "companionObserving", "foregroundScan"};
    /**
     * Monitor for every static scan field below; the public scan methods take it, while
     * resetScanState, loadScanState and saveScanState do not lock on their own.
     */
    public static final Object lock = new Object();
    public static boolean wakeScanRegistered;
    public static Handler mainHandler;
    public static int scanState = STATE_IDLE;
    /**
     * Once advanced by nextGeneration it stays at 1 or above, so 0 only appears when preferences
     * held no positive value.
     */
    public static long scanGeneration;
    public static boolean systemRegistered;
    public static boolean scanActive;
    /**
     * Generation a pending timeout must carry for onScanTimeout to act; 0 disables that path.
     */
    public static long handoffGeneration;
    /**
     * Set by loadScanState so preferences are read only on the first call in the process; later
     * calls trust the in-memory fields.
     */
    public static boolean stateLoaded;
    /**
     * PendingIntent handed to the system for the current scan and reused by stopScanForGeneration;
     * null after a reset, an unregister or a process restart.
     */
    public static PendingIntent scanIntent;

    /**
     * Returns a status code: 1 started, 2 already running, 5 while starting, 7 when restore status
     * is neither 1 nor 4 or the pendingIntentScans switch is off, 8 with no adapter or Bluetooth
     * off, 9 on SecurityException, 10 below Android 8.0, 11 with no LE scanner, 12 when the system
     * rejects the start.
     */
    public static int startBleScan(Context context) {
        context = getAppContext(context);
        synchronized (lock) {
            // After a process restart scanActive is false, so a registration that survives in
            // preferences skips the return-2 check and is registered again below.
            loadScanState(context);
            if (scanState == STATE_STARTING) return 5;
            int restoreStatus = AutoDoorUnlockSettings.getRestoreStatusCode(context);
            if (restoreStatus != 1 && restoreStatus != 4) {
                return 7;
            }
            // isScanSwitchOn returns true when the switch is not set to off, so this check
            // refuses the scan only when the user has switched pendingIntentScans off.
            if (!DoorScanCoordinator.isScanSwitchOn(context, "pendingIntentScans")) return 7;

            if (scanState == STATE_REGISTERED && systemRegistered && scanActive) return 2;
            // PendingIntent-based startScan needs API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 10;
            android.bluetooth.BluetoothManager bluetoothManager =
                    (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            android.bluetooth.BluetoothAdapter adapter =
                    bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return 8;
            android.bluetooth.le.BluetoothLeScanner scanner =
                    adapter.getBluetoothLeScanner();
            if (scanner == null) return 11;
            // Stops the earlier registration first, so the old and new PendingIntent scans are not
            // both left running for the same receiver.
            if (systemRegistered) {
                stopScanForGeneration(scanner, context, scanGeneration);
            }

            // The new generation is committed to scanGeneration only after a successful start; on
            // failure resetScanState advances from the old value instead.
            long generation = nextGeneration(scanGeneration);
            android.content.Intent intent =
                    new android.content.Intent(context, AutoDoorBleScanReceiver.class)
                            .setAction("com.example.myapplication.action.AUTO_DOOR_SCAN")
                            .putExtra("com.example.myapplication.extra.AUTO_DOOR_SCAN_GENERATION", generation);
            // Request code 21062 and the action must match the intent rebuilt in
            // stopScanForGeneration, because PendingIntent matching ignores extras;
            // FLAG_UPDATE_CURRENT replaces the stored generation extra with this one.
            PendingIntent scanIntent = PendingIntent.getBroadcast(
                    context,
                    21062,
                    intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // startScan with a PendingIntent returns 0 on success; any other value resets
                // state and yields 12.
                int status = scanner.startScan(
                        buildScanFilters(),
                        new android.bluetooth.le.ScanSettings.Builder()
                                .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build(),
                        scanIntent);
                if (status != 0) {
                    resetScanState(context);
                    return 12;
                }
            } catch (SecurityException exception) {
                resetScanState(context);
                return 9;
            } catch (IllegalArgumentException | IllegalStateException exception) {
                resetScanState(context);
                return 12;
            }
            // Committed only here, after success, and then persisted so a new process still sees
            // the registration.
            scanGeneration = generation;
            scanState = STATE_REGISTERED;
            scanActive = true;
            systemRegistered = true;
            // For a PendingIntent scan, handoffGeneration is cleared. onScanTimeout compares it with
            // a generation, so zero here keeps stale timeouts inert.
            handoffGeneration = 0L;
            DoorScanCoordinator.scanIntent = scanIntent;
            saveScanState(context);
            return 1;
        }
    }

    /**
     * Drops all in-memory scan state and advances the generation without stopping any system scan;
     * in this file it is called only from startBleScan while lock is held.
     */
    public static void resetScanState(Context context) {
        scanState = STATE_IDLE;
        scanActive = false;
        systemRegistered = false;
        handoffGeneration = 0L;
        scanIntent = null;
        scanGeneration = nextGeneration(scanGeneration);
        saveScanState(context);
    }

    /**
     * Reads under lock so the three values come from one consistent moment.
     */
    public static DoorScanSnapshot getScanSnapshot(Context context) {
        context = getAppContext(context);
        synchronized (lock) {
            loadScanState(context);
            return new DoorScanSnapshot(scanState, scanGeneration, systemRegistered);
        }
    }

    /**
     * Cancels the wake scan, which has its own request code 21063 and action, separate from the
     * main scan. The flag is cleared even when Bluetooth is off and no stop call is made, and stop
     * failures are ignored.
     */
    public static void stopWakeScan(Context context) {
        context = getAppContext(context);
        synchronized (lock) {
            wakeScanRegistered = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.bluetooth.le.BluetoothLeScanner scanner =
                        getBluetoothLeScanner(context);
                if (scanner == null) return;
                try {
                    scanner.stopScan(PendingIntent.getBroadcast(
                            context,
                            21063,
                            new Intent(context, AutoDoorBleScanReceiver.class)
                                    .setAction("com.example.myapplication.action.AUTO_DOOR_WAKE"),
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } catch (SecurityException | IllegalArgumentException | IllegalStateException ignored) {
                }
            }
        }
    }

    /**
     * Cancels a start only if it still belongs to expectedGeneration. For example, with
     * scanGeneration 7, a call for 6 does nothing, while a call for 7 returns to idle and moves to
     * 8.
     */
    public static void clearScanIfGeneration(Context context, long expectedGeneration) {
        context = getAppContext(context);
        synchronized (lock) {
            loadScanState(context);
            if (scanState == STATE_STARTING && scanGeneration == expectedGeneration) {
                scanState = STATE_IDLE;
                scanGeneration = nextGeneration(scanGeneration);
                saveScanState(context);
            }
        }
    }

    /**
     * A timeout acts only while the coordinator is idle and handoffGeneration equals the given
     * generation. Otherwise it is stale and ignored.
     */
    public static void onScanTimeout(long generation, Context context, String reason) {
        context = getAppContext(context);
        synchronized (lock) {
            loadScanState(context);
            if (scanState != STATE_IDLE || handoffGeneration != generation) return;
            // Clearing handoffGeneration first makes a second timeout for the same generation a
            // no-op.
            handoffGeneration = 0L;
            scanGeneration = nextGeneration(scanGeneration);
            saveScanState(context);
        }
        // Runs after the synchronized block has ended; startBleScan takes lock again and reloads,
        // and its status code is discarded here.
        startBleScan(context);
    }

    /**
     * Throws for null and prefers the application context, falling back to the given context when
     * that returns null.
     */
    public static Context getAppContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("CONTEXT_REQUIRED");
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return context;
        }
        return appContext;
    }

    /**
     * Returns null when there is no manager or adapter or Bluetooth is disabled, so callers can
     * skip the stop call instead of failing.
     */
    public static BluetoothLeScanner getBluetoothLeScanner(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return adapter.getBluetoothLeScanner();
        }
        return null;
    }

    /**
     * Finishes a discovery at most once: the compareAndSet on the handle's flag lets only the
     * first caller stop NSD and post results. It posts a DiagnosticsReporter with attempt, skipped
     * and endpoint counts and elapsed time, then a SwitchTask with DOOR_ENDPOINT_DISCOVERY_FAILED
     * and 7. Both go on the controller's handler, so they run in that order.
     */
    public static void finishEndpointDiscoveryWithFailure(
            PairingNetwork[] discoveryHolder,
            DiscoveryRequest event,
            AtomicBoolean serviceFound,
            AtomicBoolean discoveryFailed,
            AtomicInteger resolveAttempts,
            AtomicInteger resolvedCount,
            AtomicInteger skippedCount,
            long startedAt,
            Map endpoints) {
        LanDiscoveryController callback = event.controller;
        PairingNetwork discovery = discoveryHolder[0];
        if (discovery != null && ((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
            // stopServiceDiscovery throws when the listener was never registered, as after a
            // failed discoverServices; that is ignored.
            try {
                ((NsdManager) discovery.credentialStore).stopServiceDiscovery((DiscoveryCallback) discovery.handler);
            } catch (RuntimeException ignored) {
            }
            int attempts = resolveAttempts.get();
            // Counts at most 8 endpoints because sortEndpoints truncates; a null map counts as 0.
            int endpointCount = endpoints != null ? sortEndpoints(endpoints).size() : 0;
            serviceFound.get();
            discoveryFailed.get();
            resolvedCount.get();
            int skipped = skippedCount.get();
            // Clamped at 0, so a startedAt later than now cannot give a negative elapsed time.
            long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
            serviceFound.get();
            discoveryFailed.get();
            callback.handler.post(new DiagnosticsReporter(event, event.requestId, attempts, skipped, endpointCount, elapsed));
            callback.handler.post(new SwitchTask(event, event.requestId, "DOOR_ENDPOINT_DISCOVERY_FAILED", 7));
        }
    }

    /**
     * Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier releases need
     * fine location instead.
     */
    public static boolean hasScanPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must run on the main thread and throws IllegalStateException WIRELESS_OPERATION_BUSY for
     * every refusal, so callers cannot tell which check failed. It refuses when the manual
     * controller is not idle, auto unlock is on, a radio lease is active now, or the recovery flag
     * in door_prefs is set. It also refuses when the active connection is writing, or is still
     * connecting without a ready link.
     */
    public static void ensureNotBusy(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("WIRELESS_OPERATION_BUSY");
        }
        if (ManualDoorController.getInstance(context).state.isNotIdle()) {
            throw new IllegalStateException("WIRELESS_OPERATION_BUSY");
        }
        if (AutoDoorUnlockSettings.isAutoUnlockEnabled(context)
                || RadioLeaseManager.INSTANCE.hasActiveLease(android.os.SystemClock.elapsedRealtime())
                || context.getSharedPreferences(
                "door_prefs",
                Context.MODE_PRIVATE)
                .getBoolean("auto_unlock_submitted_recovery", false)) {
            throw new IllegalStateException("WIRELESS_OPERATION_BUSY");
        }
        BleConnection connection = BleConnection.getActive(context);
        // && binds tighter than ||, so a busy write alone refuses, while connecting refuses only
        // without a ready link.
        if (connection != null
                && (connection.isWriteBusy()
                || connection.connecting && !connection.isLinkReady())) {
            throw new IllegalStateException("WIRELESS_OPERATION_BUSY");
        }
    }

    /**
     * Does nothing once the discovery's active flag is false. The attempt counter is bumped before
     * the call, so resolves that throw are still counted. A synchronous throw is retried after 250
     * ms by a DiscoveryTask given the same attempt value, only while the discovery is active and
     * attempt is below 2.
     */
    public static void resolveEndpoint(
            int attempt,
            Network network,
            NsdManager nsdManager,
            NsdServiceInfo service,
            Handler handler,
            PairingNetwork discovery,
            Map endpoints,
            AtomicInteger resolveAttempts,
            AtomicInteger resolvedCount) {
        AtomicBoolean active = (AtomicBoolean) discovery.context;
        if (!active.get()) {
            return;
        }
        resolveAttempts.incrementAndGet();
        try {
            nsdManager.resolveService(service, new NsdResolveListener(
                    attempt, network, nsdManager, service, handler, discovery, endpoints, resolveAttempts, resolvedCount));
        } catch (RuntimeException exception) {
            if (active.get() && attempt < 2) {
                handler.postDelayed(new DiscoveryTask(
                        nsdManager, service, network, discovery, endpoints, handler, attempt,
                        resolveAttempts, resolvedCount, 0), 250L);
            }
        }
    }

    /**
     * On Android 14 and later it prefers the full address list, falling back to the single host
     * when that list is empty or the call throws; it returns an empty list when no host is known.
     */
    public static List getHostAddresses(NsdServiceInfo service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                List<InetAddress> hostAddresses = service.getHostAddresses();
                if (hostAddresses != null && !hostAddresses.isEmpty()) {
                    return hostAddresses;
                }
            } catch (RuntimeException ignored) {
            }
        }
        InetAddress host = service.getHost();
        return host == null ? Collections.EMPTY_LIST : Collections.singletonList(host);
    }

    /**
     * The single filter startBleScan uses: it matches only advertisements carrying service data
     * under this fixed UUID with the one-byte value shown.
     */
    public static List buildScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")), new byte[]{3})
                .build());
    }

    /**
     * Runs one NSD discovery for the door service type and returns its handle even when starting
     * fails. The holder array lets the listener reach the handle that is created after it. The
     * stop task is posted before discoverServices, so the search is still ended after the delay if
     * no callback arrives. endpoints is a synchronized LinkedHashMap because listener callbacks
     * and main-thread tasks share it.
     */
    public static PairingNetwork discoverEndpoints(NsdManager nsdManager, Network network, DiscoveryRequest event) {
        // discovery timeout, never shorter than 250 ms
        long timeoutMs = Math.max(250L, 8000L);
        Handler handler = new Handler(Looper.getMainLooper());
        Map endpoints = Collections.synchronizedMap(new LinkedHashMap<>());
        AtomicInteger resolveAttempts = new AtomicInteger();
        AtomicInteger resolvedCount = new AtomicInteger();
        AtomicInteger skippedCount = new AtomicInteger();
        AtomicBoolean serviceFound = new AtomicBoolean();
        AtomicBoolean discoveryFailed = new AtomicBoolean();
        long startedAt = SystemClock.elapsedRealtime();
        PairingNetwork[] discoveryHolder = new PairingNetwork[1];
        DiscoveryCallback listener = new DiscoveryCallback(
                serviceFound, discoveryFailed, discoveryHolder, event, resolveAttempts, resolvedCount,
                skippedCount, startedAt, endpoints, nsdManager, network, handler);
        PairingNetwork handle = new PairingNetwork(nsdManager, listener);
        discoveryHolder[0] = handle;
        handler.postDelayed(new NsdDiscoveryStopTask(
                handle, nsdManager, listener, endpoints, event, resolveAttempts, serviceFound,
                discoveryFailed, resolvedCount, skippedCount, startedAt), timeoutMs);
        try {
            nsdManager.discoverServices("_refu-door._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
            return handle;
        } catch (RuntimeException exception) {
            // A failure to start is reported at once instead of waiting for the stop task.
            discoveryFailed.set(true);
            finishEndpointDiscoveryWithFailure(discoveryHolder, event, serviceFound, discoveryFailed,
                    resolveAttempts, resolvedCount, skippedCount, startedAt, endpoints);
            return handle;
        }
    }

    /**
     * Uses the stored PendingIntent when one exists; otherwise it rebuilds the equivalent one from
     * request code 21062 and the scan action, which the system matches regardless of the
     * generation extra. Stop failures are ignored.
     */
    public static void stopScanForGeneration(BluetoothLeScanner scanner, Context context, long generation) {
        PendingIntent current = DoorScanCoordinator.scanIntent;
        PendingIntent intent = current == null
                ? PendingIntent.getBroadcast(context, 21062,
                new Intent(context, AutoDoorBleScanReceiver.class)
                        .setAction("com.example.myapplication.action.AUTO_DOOR_SCAN")
                        .putExtra("com.example.myapplication.extra.AUTO_DOOR_SCAN_GENERATION", generation),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : current;
        try {
            scanner.stopScan(intent);
        } catch (SecurityException | IllegalArgumentException | IllegalStateException ignored) {
        }
    }

    /**
     * Does nothing while starting or when no registration is recorded in memory or preferences.
     * State is cleared and the generation advanced even when Bluetooth is off and no stop call
     * reaches the system.
     */
    public static void unregisterScan(Context context) {
        context = getAppContext(context);
        synchronized (lock) {
            loadScanState(context);
            int state = scanState;
            if (state == STATE_STARTING) {
                return;
            }
            if (!systemRegistered && state != STATE_REGISTERED) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BluetoothLeScanner scanner = getBluetoothLeScanner(context);
                if (scanner != null) {
                    stopScanForGeneration(scanner, context, scanGeneration);
                }
            }
            scanGeneration = nextGeneration(scanGeneration);
            scanState = STATE_IDLE;
            handoffGeneration = 0L;
            systemRegistered = false;
            scanActive = false;
            scanIntent = null;
            saveScanState(context);
        }
    }

    /**
     * True only in waiting_for_departure with a set departure time at least 12 s old. For example,
     * departedAt 1000 and now 13000 give 12000, which times out, while departedAt 0 never times
     * out.
     */
    public static boolean isDepartureTimedOut(String state, long departedAt, long now) {
        return "waiting_for_departure".equals(state) && departedAt > 0L && now - departedAt >= 12000L;
    }

    /**
     * Runs once per process and treats a stored generation of 0 or below as 0. scanActive and
     * handoffGeneration are not persisted and start as false and 0, so a persisted registration
     * loads as REGISTERED but not active.
     */
    public static void loadScanState(Context context) {
        if (stateLoaded) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        scanGeneration = preferences.getLong(KEY_GENERATION, 0L);
        if (scanGeneration <= 0L) {
            scanGeneration = 0L;
        }
        boolean registered = systemRegistered = preferences.getBoolean(KEY_SYSTEM_REGISTERED, false);
        scanActive = false;
        scanState = registered ? STATE_REGISTERED : STATE_IDLE;
        handoffGeneration = 0L;
        stateLoaded = true;
    }

    /**
     * Wraps past Long.MAX_VALUE to 1 instead of going negative; for example, 0 gives 1 and
     * Long.MAX_VALUE also gives 1.
     */
    public static long nextGeneration(long current) {
        long next = current + 1;
        return next <= 0L ? 1L : next;
    }

    /**
     * Strips brackets first, so [fe80::1] and fe80::1 give the same result, and hosts without a
     * colon pass through unchanged. For example, fe80::1%wlan0 becomes [fe80::1%25wlan0], while a
     * zone already written as %25 is left alone by the lookahead.
     */
    public static String formatHostForUrl(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.indexOf(':') < 0) {
            return host;
        }
        // IPv6 literal: bracket it and percent-encode the zone separator
        return "[" + host.replaceAll("%(?!25)", "%25") + "]";
    }

    public static String normalizeLocalHttpsEndpoint(String value) {
        String cleaned;
        if (value == null) {
            cleaned = "";
        } else {
            // strip invisible characters and map full-width ':' and '/'
            cleaned = value.trim().replace("\u200b", "").replace("\u200c", "").replace("\u200d", "")
                    .replace("\u2060", "").replace("\ufeff", "").replace('\uff1a', ':').replace('\uff0f', '/');
        }
        String candidate = cleaned.startsWith("<") && cleaned.endsWith(">") && cleaned.length() > 2
                ? cleaned.substring(1, cleaned.length() - 1).trim()
                : cleaned;
        try {
            URI uri = new URI(candidate);
            // URI.getHost returns IPv6 literals still in brackets, which isLocalAddress and
            // formatHostForUrl both strip.
            String host = uri.getHost();
            // -1 means no port was given, and the result then carries none.
            int port = uri.getPort();
            String rawPath = uri.getRawPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath)
                    || port != -1 && (port < 1 || port > 65535) || !isLocalAddress(host)) {
                throw new IllegalArgumentException("INVALID_LOCAL_HTTPS_ENDPOINT");
            }
            String formattedHost = formatHostForUrl(host);
            return "https://" + formattedHost + (port != -1 ? ":" + port : "");
        } catch (Exception exception) {
            throw new IllegalArgumentException("INVALID_LOCAL_HTTPS_ENDPOINT");
        }
    }

    public static boolean isLocalAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.indexOf(':') >= 0) {
            // After removing any %25, a zone id must be 1 to 32 letters, digits, underscores, dots
            // or hyphens; it is then cut off before parsing.
            int zoneIndex = host.indexOf('%');
            if (zoneIndex >= 0) {
                if (!host.substring(zoneIndex + 1).replace("%25", "").matches("[A-Za-z0-9_.-]{1,32}")) {
                    return false;
                }
                host = host.substring(0, zoneIndex);
            }
            try {
                InetAddress address = InetAddress.getByName(host);
                if (address instanceof Inet6Address) {
                    byte[] bytes = address.getAddress();
                    // fc00::/7 unique local, site-local or link-local
                    return bytes.length == 16 && (bytes[0] & 0xfe) == 252
                            || address.isSiteLocalAddress()
                            || address.isLinkLocalAddress();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        // The -1 limit keeps trailing empty parts, so 10.0.0. keeps an empty fourth part that is
        // rejected below.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int index = 0; index < parts.length; index++) {
            String part = parts[index];
            // Rejects leading zeros such as 010, while a lone 0 is allowed.
            if (part.isEmpty() || part.length() > 1 && part.charAt(0) == '0') {
                return false;
            }
            try {
                int octet = Integer.parseInt(part);
                octets[index] = octet;
                if (octet < 0 || octet > 255) {
                    return false;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        int first = octets[0];
        if (first == 10) {
            return true;
        }
        if (first == 172 && octets[1] >= 16 && octets[1] <= 31) {
            return true;
        }
        return first == 192 && octets[1] == 168;
    }

    /**
     * Copies the values while holding the map's monitor, which is the lock
     * Collections.synchronizedMap uses. It then orders them by AddressScopeMapper and then
     * LookupKeyMapper and keeps at most the first 8; the map itself is left unchanged.
     */
    public static ArrayList sortEndpoints(Map endpoints) {
        ArrayList list;
        synchronized (endpoints) {
            list = new ArrayList<>(endpoints.values());
        }
        list.sort(Comparator.comparingInt(new AddressScopeMapper(1)).thenComparing(new LookupKeyMapper(1)));
        if (list.size() > 8) {
            return new ArrayList<>(list.subList(0, 8));
        }
        return list;
    }

    /**
     * Persists only the generation and registration flag, and apply writes them asynchronously.
     */
    public static void saveScanState(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_GENERATION, scanGeneration)
                .putBoolean(KEY_SYSTEM_REGISTERED, systemRegistered)
                .apply();
    }

    /**
     * Defaults to on: a null context, a name outside SCAN_SWITCH_KEYS or any runtime failure
     * returns true. The off flag is read from device-protected storage, which can be read before
     * the user first unlocks the device.
     */
    public static boolean isScanSwitchOn(Context context, String name) {
        if (context == null || !isKnownScanSwitch(name)) {
            return true;
        }
        try {
            Context appContext = context.getApplicationContext();
            Context protectedContext = (appContext == null
                    ? context
                    : appContext).createDeviceProtectedStorageContext();
            return !protectedContext.getSharedPreferences("auto_door_scan_switches", Context.MODE_PRIVATE)
                    .getBoolean("off_" + name, false);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    public static boolean isKnownScanSwitch(String name) {
        for (String key : SCAN_SWITCH_KEYS) {
            if (key.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
