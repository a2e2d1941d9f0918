/*
 * Static helpers for the door app, grouped into four jobs. Wake and scan throttle state is
 * persisted in two SharedPreferences files, and the synchronized methods here lock on the
 * DoorUtils class, so their read-modify-write cycles do not interleave within one process. Local
 * HTTPS URLs, hosts and request paths are checked and normalized. Fixed-layout SoftAP credential
 * blobs and firmware images are parsed as little-endian unsigned fields, and malformed input
 * throws IllegalArgumentException carrying a code string. Door error codes are mapped to string
 * resources.
 */
package app.door;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;
import status.DoorErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public abstract class DoorUtils {
    /**
     * Escalating delays in milliseconds; unlike the wake table, its last step is two minutes.
     */
    public static final long[] RETRY_BACKOFF_MS = new long[]{2_000L, 10_000L, 30_000L, 120_000L};
    /**
     * Indexed by the stored error count minus one, with any count past the end using the last
     * entry.
     */
    public static final long[] WAKE_BACKOFF_MS = new long[]{2_000L, 10_000L, 30_000L, 60_000L};
    public static final Object LOCK = new Object();

    /**
     * Lowercases with Locale.ROOT, turns an escaped zone separator "%25" back into "%", and strips
     * IPv6 brackets. For example, "[FE80::1%25wlan0]" becomes "fe80::1%wlan0", and null becomes
     * "".
     */
    public static String normalizeHost(String host) {
        String normalized = (host == null ? "" : host.toLowerCase(Locale.ROOT))
                .replace("%25", "%");
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    public static synchronized long wakeBackoffRemaining(Context context, long nowMillis) {
        SharedPreferences prefs = wakeThrottlePrefs(context);
        int errorCount = prefs.getInt("wake_error_count", 0);
        long lastErrorAt = prefs.getLong("wake_error_at", 0L);
        // A missing count, a missing timestamp, or a timestamp in the future (clock set back)
        // means no wait.
        if (errorCount <= 0 ||
                lastErrorAt <= 0L ||
                nowMillis < lastErrorAt) {
            return 0L;
        }
        long delay = WAKE_BACKOFF_MS[Math.min(errorCount - 1, WAKE_BACKOFF_MS.length - 1)];
        // With count 2, an error at 1000 and now at 5000, the delay is 10000 - 4000 = 6000 ms.
        // Once the delay has passed, the result is clamped to 0.
        return Math.max(0L, delay - (nowMillis - lastErrorAt));
    }

    // Wake throttle state lives in device-protected storage.
    private static SharedPreferences wakeThrottlePrefs(Context context) {
        // Falls back to the given context when no application context is available.
        Context applicationContext = context.getApplicationContext();
        Context storageContext = applicationContext == null ? context : applicationContext;
        // Device-protected storage is readable before the user first unlocks the device.
        return storageContext.createDeviceProtectedStorageContext()
                .getSharedPreferences("auto_door_scan_throttle_wake", Context.MODE_PRIVATE);
    }

    /**
     * This file sits in normal credential-protected storage and is separate from the wake file.
     */
    public static SharedPreferences throttlePrefs(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context storageContext = applicationContext == null ? context : applicationContext;
        return storageContext.getSharedPreferences("auto_door_scan_throttle", Context.MODE_PRIVATE);
    }

    /**
     * This is synchronized with the other wake methods, so a clear cannot interleave with
     * recordWakeError's read and write.
     */
    public static synchronized void clearWakeThrottle(Context context) {
        wakeThrottlePrefs(context)
                .edit()
                .remove("wake_error_count")
                .remove("wake_error_at")
                .apply();
    }

    public static synchronized long recordWakeError(Context context, long nowMillis) {
        SharedPreferences prefs = wakeThrottlePrefs(context);
        int errorCount = prefs.getInt("wake_error_count", 0);
        long lastErrorAt = prefs.getLong("wake_error_at", 0L);
        // The streak restarts when there is no previous error, when the last one lies in the
        // future, or when it is older than 10 minutes (600000 ms).
        int previousErrorCount =
                (lastErrorAt <= 0L ||
                        nowMillis < lastErrorAt ||
                        nowMillis - lastErrorAt > 600_000L)
                        ? 0
                        : Math.max(0, errorCount);
        // The delay returned comes from the count before this error, and the stored count is
        // capped at 4. A first error returns 2000 and stores 1; a second within 10 minutes returns
        // 10000 and stores 2. From the fourth error on, it returns 60000. wakeBackoffRemaining
        // later reads the same entry.
        long delay = WAKE_BACKOFF_MS[Math.min(previousErrorCount, 3)];
        prefs.edit()
                .putInt("wake_error_count", Math.min(previousErrorCount, 3) + 1)
                .putLong("wake_error_at", nowMillis)
                .apply();
        return delay;
    }

    /**
     * Normalizes the URL through DoorScanCoordinator and takes its host. The host must equal some
     * normalized allowed entry and also pass isValidHost. An empty allowed set therefore always
     * throws, and URI.create throws on malformed syntax.
     */
    public static String validateUrl(String url, Set<String> allowedHosts) {
        String value = DoorScanCoordinator.normalizeLocalHttpsEndpoint(url);
        String host = normalizeHost(URI.create(value).getHost());
        boolean allowed = false;
        for (String entry : allowedHosts) {
            allowed |= normalizeHost(entry).equals(host);
        }
        if (!allowed || !isValidHost(host)) {
            throw new IllegalArgumentException("INVALID_CONFIG");
        }
        return value;
    }

    public static boolean isValidHost(String host) {
        String candidate = normalizeHost(host);
        if (!DoorScanCoordinator.isLocalAddress(candidate)) {
            return false;
        }
        if (candidate.indexOf(':') < 0) {
            return candidate.split("\\.").length == 4;
        }
        try {
            // Only the part before "%" is parsed as the address; the zone id is checked
            // separately.
            String[] parts = candidate.split("%", 2);
            InetAddress address = InetAddress.getByName(parts[0]);
            // A link-local address needs a real zone id. "fe80::1%wlan0" passes, while "fe80::1"
            // and "fe80::1%0" fail.
            if (address.isLinkLocalAddress() &&
                    (!candidate.contains(
                            "%") || candidate.endsWith("%0"))) {
                return false;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public static SoftApCredentials parseCredentials(byte[] credentialData) {
        // Byte 0 must be 1 and byte 1 must be 0. 207 is the minimum length: the length-prefixed
        // fields occupy 33, 33, 64 and 65 bytes starting at offset 2, and the 10 bytes from 197
        // hold ip, port and expiry.
        if (credentialData == null ||
                credentialData.length < 207 ||
                (credentialData[0] & 0xff) != 1 || credentialData[1] != 0) {
            throw new IllegalArgumentException("SOFTAP_CREDENTIALS_INVALID");
        }
        String deviceId = readString(2, credentialData);
        String ssid = readString(35, credentialData);
        String passphrase = readString(
                68,
                credentialData);
        String deviceKey = readString(
                132,
                credentialData);
        long ip = (credentialData[197] & 0xffL) |
                ((credentialData[198] & 0xffL) << 8) |
                ((credentialData[199] & 0xffL) << 16) |
                ((credentialData[200] & 0xffL) << 24);
        int port = (credentialData[201] & 0xff) | ((credentialData[202] & 0xff) << 8);
        long expiresAt = (credentialData[203] & 0xffL) |
                ((credentialData[204] & 0xffL) << 8) |
                ((credentialData[205] & 0xffL) << 16) |
                ((credentialData[206] & 0xffL) << 24);
        // The device id must be 32 characters and the key 64. The passphrase must be 8 to 63
        // characters, the WPA passphrase range. Port and expiry must be nonzero; they can never be
        // negative here.
        if (deviceId.length() != 32 ||
                deviceKey.length() != 64 ||
                ssid.isEmpty() || passphrase.length() < 8 || passphrase.length() > 63 || port <= 0 ||
                expiresAt <= 0L) {
            throw new IllegalArgumentException("SOFTAP_CREDENTIALS_INVALID");
        }
        return new SoftApCredentials(
                deviceId,
                ssid,
                passphrase,
                deviceKey,
                ((ip & 0xffL) + "." + ((ip >> 8) & 0xffL) + "." + ((ip >> 16) & 0xffL) + "." +
                        ((ip >> 24) & 0xffL)),
                port,
                expiresAt);
    }

    /**
     * The byte at offset gives the field's capacity N, and the text occupies the next N bytes.
     * Trailing zero padding is trimmed: with capacity 5 and bytes 'a','b',0,0,0 the result is
     * "ab". A field whose content is all zero yields "".
     */
    public static String readString(int offset, byte[] data) {
        int maxLength = data[offset] & 0xff;
        // A capacity of zero, or one that runs past the end of the array, is rejected.
        if (maxLength <= 0 || offset + 1 + maxLength > data.length) {
            throw new IllegalArgumentException("SOFTAP_CREDENTIALS_INVALID");
        }
        int length = maxLength;
        while (length > 0 && data[offset + length] == 0) {
            length--;
        }
        for (int index = length; index < maxLength; index++) {
            if (data[offset + 1 + index] != 0) {
                throw new IllegalArgumentException("SOFTAP_CREDENTIALS_INVALID");
            }
        }
        return new String(data, offset + 1, length, StandardCharsets.US_ASCII);
    }

    public static FirmwareInfo parseFirmwareImage(byte[] image) throws IOException, NoSuchAlgorithmException {
        // first 288 bytes: 32-byte image header followed by the 256-byte app descriptor
        byte[] header = new byte[288];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The image is hashed in 16 KiB chunks while its first 288 bytes are captured for header
        // parsing.
        byte[] buffer = new byte[16384];
        long totalBytes = 0L;
        int headerLength = 0;
        try (InputStream stream = new ByteArrayInputStream(image)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                digest.update(buffer, 0, read);
                totalBytes += read;
                // The header can fill across several reads, and only the bytes still missing from
                // the 288 are copied each time.
                if (headerLength < 288) {
                    int count = Math.min(read, 288 - headerLength);
                    System.arraycopy(buffer, 0, header, headerLength, count);
                    headerLength += count;
                }
            }
        }
        // An empty image is reported as FIRMWARE_FILE_EMPTY before the truncation check runs.
        if (totalBytes <= 0L) {
            throw new IllegalArgumentException("FIRMWARE_FILE_EMPTY");
        }
        if (headerLength < 288) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_TRUNCATED");
        }
        // The first byte must equal 233 and the second must be nonzero.
        if ((header[0] & 0xff) != 233 || (header[1] & 0xff) == 0) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        // The little-endian word at the start of the descriptor, offset 32, must equal this fixed
        // constant.
        if (readUint32(32, header) != 2882360370L) {
            throw new IllegalArgumentException("FIRMWARE_APP_DESCRIPTOR_INVALID");
        }
        if (readVersion(48, header).isEmpty()) {
            throw new IllegalArgumentException("FIRMWARE_VERSION_INVALID");
        }
        byte[] descriptor = Arrays.copyOfRange(header, 32, 288);
        String sha256 = AutoDoorUnlockSettings.toHex(digest.digest());
        String version = readVersion(16, descriptor);
        // Descriptor offset 4 holds the secure version as an unsigned 32-bit value.
        long secureVersion = readUint32(4, descriptor);
        FirmwareInfo info = new FirmwareInfo();
        info.sizeBytes = totalBytes;
        info.sha256 = sha256;
        info.version = version;
        info.secureVersion = secureVersion;
        return info;
    }

    public static boolean isRetryable(String method, String path) {
        // Matches are exact and case-sensitive, so a POST to the reconcile path with a query
        // string is not retryable.
        return "GET".equals(method) || "HEAD".equals(method) ||
                ("POST".equals(method) && "/api/v1/member-credentials/reconcile".equals(path));
    }

    public static void validateRequestPath(String path) {
        // The path must be origin-relative. "//" would become an authority, and backslashes, CR
        // and LF are refused outright. "/a?b=1" passes, "/a#b" fails, and URI.create throws on
        // characters such as spaces. A null path throws NullPointerException.
        if (!path.startsWith("/") ||
                path.startsWith("//") || path.indexOf('\\') >= 0 || path.indexOf('\r') >= 0 ||
                path.indexOf('\n') >= 0 ||
                URI.create(path).isAbsolute() || URI.create(path).getRawAuthority() != null ||
                URI.create(path).getFragment() != null) {
            throw new IllegalArgumentException("INVALID_REQUEST");
        }
    }

    public static synchronized long getLastAttemptAt(Context context, long nowMillis) {
        long savedAt = throttlePrefs(context)
                .getLong(
                        "last_attempt_at",
                        0L);
        // A saved time in the future counts as no attempt, so a clock set back cannot block
        // attempts.
        return savedAt > nowMillis ? 0L : savedAt;
    }

    public synchronized static void recordOpening(Context context, long nowMillis) {
        throttlePrefs(context)
                .edit()
                .putLong("last_opening_at", nowMillis)
                .apply();
    }

    public static synchronized void recordPreconnect(Context context, long nowMillis) {
        SharedPreferences prefs = throttlePrefs(context);
        long lastAttemptAt = prefs.getLong("last_preconnect_at", 0L);
        // The unready-start counter resets once 90 seconds have elapsed since the last preconnect,
        // as judged by PairingSupport.isIntervalElapsed. Inside that window it grows by one per
        // call and stays at 3 once reached.
        int previousCount = PairingSupport.isIntervalElapsed(
                lastAttemptAt,
                nowMillis,
                90_000L
        ) ? 0 : Math.max(0, prefs.getInt("preconnect_unready_starts", 0));
        int nextCount = Math.min(previousCount + 1, 3);
        prefs.edit()
                .putLong("last_preconnect_at", nowMillis)
                .putInt("preconnect_unready_starts", nextCount)
                .apply();
    }

    public static synchronized boolean hasScanError(AutoDoorUnlockService service, long nowMillis) {
        SharedPreferences prefs = throttlePrefs(service);
        int errorCount = prefs.getInt("scan_error_count", 0);
        long lastErrorAt = prefs.getLong("scan_error_at", 0L);
        // True only when an error was recorded within the last 30 minutes (1800000 ms) and not in
        // the future.
        return errorCount > 0 &&
                lastErrorAt > 0L && nowMillis >= lastErrorAt &&
                nowMillis - lastErrorAt <= 1_800_000L;
    }

    public static int errorMessageRes(int error) {
        // Zero maps to the generic failure text. Otherwise the value from DoorErrorCode.fromCode
        // selects a message, and unmatched values also fall back to the generic failure.
        if (error == 0) return R.string.door_unlock_failed;
        switch (DoorErrorCode.fromCode(error)) {
            case 0:
                return R.string.bluetooth_unavailable;
            case 1:
                return R.string.bluetooth_off;
            case 2:
                return R.string.bluetooth_permission_needed;
            case 3:
                return R.string.door_unavailable;
            case 4:
                return R.string.door_connection_failed;
            case 5:
                return R.string.door_protocol_failed;
            case 6:
                return R.string.door_local_credential_failed;
            case 7:
                return R.string.door_auth_failed;
            case 8:
                return R.string.door_rejected;
            case 9:
                return R.string.attendance_outside_window;
            case 10:
                return R.string.door_cooldown;
            case 11:
                return R.string.door_sensor_blocked;
            case 12:
                return R.string.door_intent_expired;
            case 13:
                return R.string.door_already_unlocked_for_cycle;
            case 14:
                return R.string.door_output_failed;
            default:
                return R.string.door_unlock_failed;
        }
    }

    /**
     * Returns the code unless a request with a body was already committed, whose outcome is then
     * unknown.
     */
    public static String transportErrorCode(boolean hasBody, String code, boolean committed) {
        return (hasBody && committed) ? "TRANSPORT_UNKNOWN" : code;
    }

    public static String readVersion(int offset, byte[] image) {
        // Reads a NUL-terminated field of at most 32 bytes. Every byte before the terminator must
        // be printable ASCII (32 to 126), and surrounding spaces are trimmed, so an all-space
        // field yields "".
        if (image == null || offset < 0 || offset + 32 > image.length) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream(32);
        for (int index = offset; index < offset + 32; index++) {
            int current = image[index] & 0xff;
            if (current == 0) {
                break;
            }
            if (current < 32 || current > 126) {
                throw new IllegalArgumentException("FIRMWARE_VERSION_INVALID");
            }
            value.write(current);
        }
        try {
            // The charset overload declares a checked exception that US-ASCII never triggers in
            // practice, so it is rewrapped as unchecked.
            return value.toString("US-ASCII").trim();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static long readUint32(int offset, byte[] image) {
        if (offset < 0 || offset + 4 > image.length) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        // Reads an unsigned little-endian value into a long, so bytes 01 00 00 80 give 2147483649
        // rather than a negative int.
        return (image[offset] & 0xffL) |
                ((image[offset + 1] & 0xffL) << 8) |
                ((image[offset + 2] & 0xffL) << 16) |
                ((image[offset + 3] & 0xffL) << 24);
    }
}
