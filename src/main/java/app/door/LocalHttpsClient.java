/*
 * Gives local-network HTTPS access to a door over Wi-Fi. bindWifi picks a Wi-Fi network and wraps
 * it in a PairingNetwork, sslContextFor returns a cached SSLContext that trusts only the given
 * pins, and openDoorConnection opens the connection. runOperation makes each request wait for the
 * shared radio lease and records the new operation in per-thread state. cancelAll bumps the
 * operation counter, preempts leases and preempts each registered operation.
 */
package app.door;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public abstract class LocalHttpsClient {
    /**
     * Shared by all threads; every read and write goes through a synchronized block on this map.
     */
    public static final SmallLruMap<SSLContext> contextCache = new SmallLruMap<>(2, 0.75f, true);

    public static final AtomicLong operationIds = new AtomicLong(1);

    /**
     * Per-thread: the operation most recently started on this thread, and for preemptible ones the
     * operationIds value seen when they started.
     */
    public static final ThreadLocal<Long> parentOperationId = new ThreadLocal<>();
    public static final ThreadLocal<LocalHttpsOperation> currentOperation = new ThreadLocal<>();
    public static final Set<LocalHttpsOperation> activeOperations = Collections.newSetFromMap(
            new ConcurrentHashMap<>()
    );
    public static final RadioLeaseManager radio = RadioLeaseManager.INSTANCE;
    /**
     * One worker and a bounded queue of eight; a ninth waiting task is rejected with
     * RejectedExecutionException by the abort policy.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8),
            new NamedThreadFactory(2),
            new ThreadPoolExecutor.AbortPolicy()
    );

    public static LocalHttpsOperation runOperation(
            PairingNetwork binding,
            String ownerToken,
            long generation,
            long timeoutMs,
            int priority,
            boolean preemptible
    ) {
        // A zero or negative timeout and a priority of zero are both refused before any lease is
        // sought.
        if (timeoutMs <= 0L) {
            throw new IllegalArgumentException("LOCAL_HTTPS_OPERATION_INVALID");
        }

        if (priority == 0) {
            throw new IllegalArgumentException("LOCAL_HTTPS_OPERATION_INVALID");
        }

        // Fails before waiting if the binding is no longer on local Wi-Fi.
        binding.requireLocalWifi();

        // Whatever operation this thread started last becomes the parent, so operations nest per
        // thread.
        LocalHttpsOperation parent = currentOperation.get();
        long deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;

        RadioLease lease;

        // Retry while another radio access holds the lease, until the deadline passes.
        while (true) {
            long nowMs = SystemClock.elapsedRealtime();

            if (nowMs >= deadlineMs) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }

            try {
                synchronized (radio) {
                    if (radio.hasActiveLease(nowMs)) {
                        throw new IllegalStateException("RADIO_ACCESS_IN_PROGRESS");
                    }

                    // Generations below 1 are raised to 1, so 0 or -5 are passed as 1.
                    lease = radio.acquireLease(
                            priority,
                            Math.max(1L, generation),
                            deadlineMs,
                            ownerToken,
                            preemptible
                    );
                }

                break;
            } catch (IllegalStateException exception) {
                // Only the busy-radio message is retried; any other failure from acquireLease
                // propagates at once.
                if (!"RADIO_ACCESS_IN_PROGRESS".equals(exception.getMessage())) {
                    throw exception;
                }

                // Sleeps at most 100 ms and never past the deadline: with 250 ms left the waits
                // are 100, 100 and 50 ms before the timeout exception.
                long remainingMs = deadlineMs - nowMs;

                try {
                    Thread.sleep(Math.min(100L, remainingMs));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before turning the interrupt into a
                    // cancellation.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "LOCAL_HTTPS_OPERATION_CANCELLED",
                            interrupted
                    );
                }
            }
        }

        ThreadScope scope = null;

        // Stores the current counter for this thread and keeps the earlier value in the scope;
        // cancelAll increments the counter, so a snapshot taken here no longer matches it after a
        // cancel.
        if (preemptible) {
            Long previousParent = parentOperationId.get();
            long snapshot = operationIds.get();

            parentOperationId.set(snapshot);
            scope = new ThreadScope(previousParent, snapshot);
        }

        LocalHttpsOperation transport = new LocalHttpsOperation(
                parent,
                binding,
                scope,
                lease,
                deadlineMs,
                deadlineMs
        );

        // The new operation replaces the thread's current one until something resets it.
        currentOperation.set(transport);
        RadioTelemetry.recordSignal(lease);

        return transport;
    }

    /**
     * Setting for test hosts and emulators: system property refu.door.lanTarget = "host:port"
     * (for example "127.0.0.1:8443", a local door stand-in). When set, door LAN connections
     * (LAN pairing, the HTTPS bridges, the SoftAP route) open their socket to this address instead
     * of the door's; the door's address is still validated, and TLS pins still apply.
     */
    public static final String LAN_TARGET_PROPERTY = "refu.door.lanTarget";

    public static HttpsURLConnection openDoorConnection(Network network, URL url) throws IOException {
        // Without the property the connection goes through the given Network; with it, the URL is
        // rebuilt on the target and opened without that Network.
        String target = System.getProperty(LAN_TARGET_PROPERTY, "").trim();
        if (target.isEmpty()) {
            return (HttpsURLConnection) network.openConnection(url);
        }
        URI targetUri = URI.create("https://" + target);
        return (HttpsURLConnection) new URL("https", targetUri.getHost(), targetUri.getPort(), url.getFile())
                .openConnection();
    }

    /** True when the host is the configured LAN target (see LAN_TARGET_PROPERTY). */
    public static boolean isLanTarget(String host) {
        String target = System.getProperty(LAN_TARGET_PROPERTY, "").trim();
        // Both sides pass through DoorUtils.normalizeHost before comparing; an unset property or
        // null host gives false.
        return !target.isEmpty() && host != null
                && DoorUtils.normalizeHost(URI.create("https://" + target).getHost()).equals(DoorUtils.normalizeHost(host));
    }

    public static SSLContext createSslContext(String[] pins)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Refuses an empty array and also one whose entries are all blank or null after
        // normalizing.
        if (pins.length == 0) {
            throw new IllegalArgumentException("TLS_PIN_MISMATCH");
        }

        String[] normalizedPins = normalizePins(pins);

        if (normalizedPins.length == 0) {
            throw new IllegalArgumentException("TLS_PIN_MISMATCH");
        }
        PinnedTrustManager trustManager =
                new PinnedTrustManager(normalizedPins);

        SSLContext context = SSLContext.getInstance("TLS");

        // Only the trust manager is supplied; null key managers and randomness leave those to the
        // provider defaults.
        context.init(null, new TrustManager[]{trustManager}, null);

        return context;
    }

    public static void cancelAll() {
        // Incremented first, so preemptible scopes started before this call see a stale snapshot.
        operationIds.incrementAndGet();
        radio.preemptLeases(3);

        // A failure to preempt one operation is logged and the loop continues with the rest.
        for (LocalHttpsOperation operation : activeOperations) {
            try {
                operation.preempt();
            } catch (RuntimeException ignored) {
                Log.w(
                        "DoorLocalHttpsClient",
                        "HTTPS_READ_CANCEL_CLEANUP_FAILED"
                );
            }
        }
    }

    public static String[] normalizePins(String... pins) {
        if (pins == null) {
            return new String[0];
        }

        // Trims, uppercases in the US locale, drops null and empty entries and removes duplicates
        // in first-seen order: {" ab ", "AB", null, ""} gives {"AB"}.
        return Arrays.stream(pins)
                .map(pin -> pin == null ? null : pin.trim().toUpperCase(Locale.US))
                .filter(pin -> pin != null && !pin.isEmpty())
                .distinct()
                .toArray(String[]::new);
    }

    public static PairingNetwork bindWifi(Context context) {
        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);

        // A missing ConnectivityManager is treated the same as no Wi-Fi network.
        Network network = connectivity == null
                ? null
                : findWifiNetwork(connectivity);

        // The loss is recorded before throwing, so telemetry shows it even though no binding is
        // returned.
        if (network == null) {
            RadioTelemetry.recordState(
                    "lost",
                    "unknown"
            );

            throw new IllegalStateException("LOCAL_WIFI_REQUIRED");
        }

        RadioTelemetry.recordState(
                "available",
                wifiBand(connectivity, network)
        );

        return new PairingNetwork(context, connectivity, network);
    }

    public static SSLContext sslContextFor(
            PairingNetwork binding,
            String... pins
    ) throws KeyManagementException, NoSuchAlgorithmException {
        // Checked on every call, including cache hits.
        binding.requireLocalWifi();

        String[] normalized = normalizePins(pins);

        // Keyed by the binding's handler identity plus the normalized pins in order, so {"A","B"}
        // and {"B","A"} get separate contexts.
        String cacheKey = System.identityHashCode(binding.handler)
                + ":"
                + String.join(",", normalized);

        // Lookup and creation happen under one lock, so two threads with the same key cannot both
        // build a context.
        synchronized (contextCache) {
            SSLContext cached = contextCache.get(cacheKey);

            if (cached != null) {
                return cached;
            }

            SSLContext created = createSslContext(normalized);

            contextCache.put(cacheKey, created);

            return created;
        }
    }

    public static String wifiBand(
            ConnectivityManager connectivity,
            Network network
    ) {
        // Transport info is only read from API 29, so older releases always report "unknown".
        if (connectivity == null
                || network == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        ) {
            return "unknown";
        }

        NetworkCapabilities capabilities =
                connectivity.getNetworkCapabilities(network);

        TransportInfo transportInfo = capabilities == null
                ? null
                : capabilities.getTransportInfo();

        if (!(transportInfo instanceof WifiInfo)) {
            return "unknown";
        }

        int frequency = ((WifiInfo) transportInfo).getFrequency();

        // Frequencies are in MHz: 2437 gives "2.4ghz", 5180 gives "5ghz", and anything outside
        // both ranges, such as 5955, gives "unknown".
        if (frequency >= 2400 && frequency < 2500) {
            return "2.4ghz";
        }

        if (frequency >= 4900 && frequency < 5900) {
            return "5ghz";
        }

        return "unknown";
    }

    public static Network findWifiNetwork(
            ConnectivityManager manager
    ) {
        // The active network wins when it is Wi-Fi, even if other Wi-Fi networks exist.
        Network active = manager.getActiveNetwork();

        if (active != null) {
            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(active);

            if (capabilities != null
                    && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
            )
            ) {
                return active;
            }
        }

        // Otherwise returns the first Wi-Fi network in the order the system lists them, or null if
        // none.
        for (Network network : manager.getAllNetworks()) {
            if (network == null) {
                continue;
            }

            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(network);

            if (capabilities != null
                    && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
            )
            ) {
                return network;
            }
        }

        return null;
    }

}
