/*
 * Provides LAN pairing helpers built around an NSD discovery of the door service. A task posted
 * for 10 s later, resolves retried after 400 ms and a once-only report share the discovery
 * handle's flag, the endpoint map and the firmware flag. The report goes to the request's
 * controller handler. The rest normalises key fingerprints and addresses, matches sessions, clears
 * cached attendance data and maps the device maker to a vendor label.
 */
package app.door;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LanPairingHelper {
    private static final String ATTENDANCE_PREFS = "door_attendance";
    private static final String ATTENDANCE_KEYSTORE_ALIAS = "refu_attendance_cache_v1";
    public static final Object ATTENDANCE_LOCK = new Object();
    private static final String NSD_SERVICE_TYPE = "_refu-door._tcp.";
    private static final long RESOLVE_RETRY_DELAY_MS = 400L;

    /**
     * Plain substring test that returns true on the first value found and false when no values are
     * given.
     */
    public static boolean containsAny(String source, String... values) {
        for (String value : values) {
            if (source.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the attendance preferences before the keystore entry, and keystore errors are
     * swallowed, so the preferences are cleared even when the keystore cannot be loaded. The class
     * monitor serialises whole calls, and ATTENDANCE_LOCK is also held around the keystore step.
     */
    public static synchronized void clearAttendanceCache(android.content.Context context) {
        context.getSharedPreferences(
                ATTENDANCE_PREFS,
                android.content.Context.MODE_PRIVATE).edit().clear().apply();
        synchronized (ATTENDANCE_LOCK) {
            try {
                java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias(ATTENDANCE_KEYSTORE_ALIAS)) {
                    keyStore.deleteEntry(ATTENDANCE_KEYSTORE_ALIAS);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compares normalised forms, so colon-separated or lower-case keys still match; an invalid
     * fingerprint never matches, and invalid allowed keys are dropped.
     */
    public static boolean matchesAnyKey(String fingerprint, String[] allowedKeys) {
        String normalized = normalizeKey(fingerprint);
        if (normalized.isEmpty()) return false;
        java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
        for (String allowedKey : allowedKeys) {
            String key = normalizeKey(allowedKey);
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.contains(normalized);
    }

    /**
     * Trims first, so a result with surrounding whitespace still counts.
     */
    public static boolean isAttendanceResult(String status) {
        String trimmed = status.trim();
        return "ATTENDANCE_ACCEPTED".equals(trimmed) || "ATTENDANCE_REJECTED".equals(trimmed)
                || "ATTENDANCE_OUTSIDE_WINDOW".equals(trimmed);
    }

    /** A sessionId of -1 on either expected side matches any known session. */
    public static boolean matchesSession(OperationState state, long firstSessionId, long secondSessionId) {
        // A state with no known session (-1) never matches, even when both expected ids are -1;
        // for example, state 5 matches (5, -1) but not (5, 6).
        long sessionId = state.operationId;
        return sessionId != -1L
                && (firstSessionId == -1L || sessionId == firstSessionId)
                && (secondSessionId == -1L || sessionId == secondSessionId);
    }

    /**
     * Removes colons, upper-cases, and accepts exactly 64 hex digits, that is 32 bytes; 32
     * colon-separated pairs give the 64-character form, and anything else gives an empty string.
     */
    public static String normalizeKey(String value) {
        if (value == null) return "";
        String key = value.replace(":", "").toUpperCase(Locale.ROOT);
        return key.matches("[0-9A-F]{64}") ? key : "";
    }

    /**
     * Drops invalid keys, removes duplicates and sorts, so the same set of keys in any order gives
     * equal arrays.
     */
    public static String[] normalizeKeys(String[] values) {
        if (values == null) return new String[0];
        return Arrays.stream(values)
                .map(LanPairingHelper::normalizeKey)
                .filter(value -> !value.isEmpty())
                .distinct()
                .sorted()
                .toArray(String[]::new);
    }

    public static boolean isAndroid12OrLater(int sdk) {
        return sdk >= Build.VERSION_CODES.S;
    }

    /**
     * Addresses whose normalised form is null never match, not even each other.
     */
    public static boolean isSameAddress(String left, String right) {
        String normalizedLeft = KnownDoorStore.normalizeAddress(left);
        String normalizedRight = KnownDoorStore.normalizeAddress(right);
        return normalizedLeft != null && normalizedLeft.equals(normalizedRight);
    }

    /**
     * Starts pairing discovery and returns the handle even when starting fails. The retry task is
     * posted for 10 s later before discoverServices, so the search still ends if no callback
     * arrives. On a start failure the compareAndSet ensures LAN_PAIRING_DISCOVERY_FAILED is posted
     * at most once.
     */
    public static PairingNetwork startDiscovery(
            android.net.nsd.NsdManager nsdManager,
            DiscoveryRequest event) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        java.util.LinkedHashMap endpoints = new java.util.LinkedHashMap<>();
        AtomicBoolean firmwareUpgradeRequired = new AtomicBoolean(false);
        AtomicBoolean reportScheduled = new AtomicBoolean(false);
        PairingNetwork[] discoveryHolder = new PairingNetwork[1];
        NsdDiscoveryListener listener = new NsdDiscoveryListener(
                discoveryHolder,
                event,
                nsdManager,
                mainHandler,
                endpoints,
                firmwareUpgradeRequired,
                reportScheduled);
        PairingNetwork handle = new PairingNetwork(nsdManager, listener);
        discoveryHolder[0] = handle;
        mainHandler.postDelayed(new DiscoveryRetryTask(
                handle,
                nsdManager,
                endpoints,
                firmwareUpgradeRequired,
                event,
                0), 10_000L);
        try {
            nsdManager.discoverServices(
                    NSD_SERVICE_TYPE,
                    android.net.nsd.NsdManager.PROTOCOL_DNS_SD,
                    listener);
            return handle;
        } catch (RuntimeException exception) {
            PairingNetwork discovery = discoveryHolder[0];
            if (discovery != null
                    && ((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
                try {
                    ((android.net.nsd.NsdManager) discovery.credentialStore)
                            .stopServiceDiscovery((NsdDiscoveryListener) discovery.handler);
                } catch (RuntimeException ignored) {
                }
                event.controller.handler.post(new SwitchTask(event, event.requestId,
                        "LAN_PAIRING_DISCOVERY_FAILED", 6));
            }
            return handle;
        }
    }

    /**
     * Runs at most once per handle: the first caller flips the flag, and later callers return. It
     * snapshots endpoints under the map's monitor, then posts an error code when none were found,
     * or otherwise posts an unmodifiable list to AttendanceOrBonjourTask.
     */
    public static void stopDiscoveryAndReport(
            PairingNetwork discovery,
            android.net.nsd.NsdManager nsdManager,
            java.util.LinkedHashMap endpoints,
            AtomicBoolean firmwareUpgradeRequired,
            DiscoveryRequest event) {
        if (!((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
            return;
        }
        try {
            nsdManager.stopServiceDiscovery(
                    (NsdDiscoveryListener) discovery.handler);
        } catch (RuntimeException ignored) {
        }
        java.util.ArrayList discovered;
        synchronized (endpoints) {
            discovered = new java.util.ArrayList<>(endpoints.values());
        }
        if (discovered.isEmpty()) {
            // An empty result is reported as a firmware problem only when something set
            // firmwareUpgradeRequired during discovery.
            String error = firmwareUpgradeRequired.get()
                    ? "LAN_PAIRING_FIRMWARE_UPGRADE_REQUIRED"
                    : "LAN_PAIRING_NOT_FOUND";
            event.controller.handler.post(new SwitchTask(event, event.requestId, error, 6));
        } else {
            java.util.List immutable = java.util.Collections.unmodifiableList(discovered);
            event.controller.handler.post(new AttendanceOrBonjourTask(
                    event.controller,
                    event.requestId,
                    event.network,
                    immutable,
                    true));
        }
    }

    /**
     * Resolves one service while the discovery is active. The retry task is built first so the
     * resolve listener can reuse it, and a synchronous throw is retried after 400 ms while attempt
     * is below 4.
     */
    public static void resolveWithRetry(
            android.net.nsd.NsdManager nsdManager,
            android.net.nsd.NsdServiceInfo service,
            PairingNetwork discoveryHandle,
            android.os.Handler mainHandler,
            int attempt,
            java.util.LinkedHashMap endpoints,
            AtomicBoolean firmwareUpgradeRequired,
            AtomicBoolean reportScheduled,
            DiscoveryRetryTask discoveryRetryTask) {
        if (!((AtomicBoolean) discoveryHandle.context).get()) {
            return;
        }
        DiscoveryTask retryResolve = new DiscoveryTask(
                nsdManager,
                service,
                discoveryHandle,
                mainHandler,
                attempt,
                endpoints,
                firmwareUpgradeRequired,
                reportScheduled,
                discoveryRetryTask);
        try {
            nsdManager.resolveService(
                    service,
                    new ServiceResolveListener(
                            discoveryHandle,
                            attempt,
                            mainHandler,
                            retryResolve,
                            firmwareUpgradeRequired,
                            endpoints,
                            reportScheduled,
                            discoveryRetryTask));
        } catch (RuntimeException ignored) {
            if (attempt < 4) mainHandler.postDelayed(retryResolve, RESOLVE_RETRY_DELAY_MS);
        }
    }

    /**
     * A missing key gives an empty string; otherwise the value is decoded as US-ASCII and trimmed.
     */
    public static String getTxtAttribute(android.net.nsd.NsdServiceInfo service, String key) {
        byte[] value = service.getAttributes().get(key);
        if (value == null) {
            return "";
        }
        return new String(value, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Checks run in a fixed order and the first match wins, so a string that hits two groups gets
     * the earlier label; missing or unrecognised values give other.
     */
    public static String getDeviceVendor() {
        String manufacturer = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.trim().toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null
                ? ""
                : Build.BRAND.trim().toLowerCase(Locale.ROOT);
        String combined = (manufacturer + " " + brand).trim();
        if (containsAny(combined, "xiaomi", "redmi", "poco", "blackshark")) {
            return "xiaomi";
        }
        if (containsAny(combined, "honor")) {
            return "honor";
        }
        if (containsAny(combined, "huawei")) {
            return "huawei";
        }
        if (containsAny(combined, "oppo", "oneplus", "realme")) {
            return "oppo";
        }
        if (containsAny(combined, "vivo", "iqoo")) {
            return "vivo";
        }
        if (containsAny(combined, "samsung")) {
            return "samsung";
        }
        return "other";
    }
}
