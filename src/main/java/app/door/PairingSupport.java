/*
 * Static helpers for a door app: P-256 keys in the Android Keystore, an HTTPS pairing request to a
 * door on the local network, attendance notifications, and compact log and error-code strings.
 * getOrCreateEcPublicKey, hasPrivateKey, signWithKeystoreKey and deleteKeystoreAlias each load the
 * AndroidKeyStore afresh and act on the alias they are given. The public key leaves through
 * encodeUncompressedPoint and writeFixedCoordinate, and signatures through the DER readers
 * readDerLength and readDerInteger. showAttendanceNotification depends on canPostNotifications and
 * createAttendanceChannel. Checked exceptions leave the public methods unwrapped through
 * sneakyThrow.
 */
package app.door;

import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Network;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.refu.door.fluttertest.R;

import app.text.ErrorText;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and holding only static members, so its helpers are called on the class and never on an
 * instance.
 */
public abstract class PairingSupport {
    /**
     * Writes a non-negative coordinate as exactly 32 big-endian bytes at out[offset..offset+31].
     * toByteArray may add a leading sign byte, giving 33 bytes, so only the last 32 are kept.
     * Shorter arrays are copied to the right end, and the untouched leading bytes of a fresh array
     * stay zero as padding. Example: 31 bytes go to offset+1, and 33 bytes give sourceOffset 1 and
     * fill offset..offset+31.
     */
    public static void writeFixedCoordinate(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int sourceOffset = bytes.length > 32 ? bytes.length - 32 : 0;
        int sourceLength = bytes.length - sourceOffset;
        if (sourceLength > 32) throw new IllegalArgumentException("Invalid P-256 coordinate");
        System.arraycopy(bytes, sourceOffset, out, offset + 32 - sourceLength, sourceLength);
    }

    /**
     * Creates a signing key under the alias only when none exists, so later calls reuse the same
     * key. Returns its public key as a 65-byte uncompressed point. Any failure is rethrown
     * unchanged as an unchecked throwable.
     */
    public static byte[] getOrCreateEcPublicKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(keyAlias)) {
                KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(
                    new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                generator.generateKeyPair();
                // Loads the store again before the certificate of the newly generated entry is
                // read.
                keyStore.load(null);
            }
            // AndroidKeyStore exposes the public half of the pair through the certificate kept
            // under the alias.
            Certificate certificate = keyStore.getCertificate(keyAlias);
            return encodeUncompressedPoint((ECPublicKey) certificate.getPublicKey());
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    /**
     * Maps the inputs to a code from 1 to 5. It returns 1 for unparseable service data, 2 or 3
     * when the advertisement disallows unlock (3 in pairing mode), and 4 when unlock is blocked.
     * Otherwise it returns 1 during an attempt or within 5000 ms of the last one, and 5 once that
     * window has passed. Example: now 12000 with last 8000 gives 4000 < 5000, so 1; last 6000
     * gives 6000, so 5.
     */
    public static int classifyPairingState(
            byte[] serviceData, boolean pairingAttemptInProgress, boolean unlockBlocked,
            long now, long lastPairingAttemptAt) {
        PairingStatusFlags adv = FrameCodec.parseAdvertisement(serviceData);
        if (adv == null) return 1;
        if (!adv.allowsUnlock) {
            return adv.isPairingMode ? 3 : 2;
        }
        if (unlockBlocked) return 4;
        return pairingAttemptInProgress || now - lastPairingAttemptAt < 5000L ? 1 : 5;
    }

    /**
     * Null or empty alias, and an alias not present, both count as success. Only an exception from
     * the keystore returns false.
     */
    public static boolean deleteKeystoreAlias(String alias) {
        if (alias == null || alias.isEmpty()) return true;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Builds one comma-separated line: timestamp with milliseconds and numeric zone offset in the
     * default time zone, thread, class name and up to six frames. Only the cause's class name is
     * added, never any message text. Example with three frames: ",at=A.m:10 <- B.n:20 <- C.o:30";
     * with no frames the at= part is absent.
     */
    public static String formatThrowableLog(long timestampMs, String threadName, Throwable throwable) {
        StringBuilder record = new StringBuilder(
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date(timestampMs)));
        record.append(",thread=").append(threadName);
        record.append(",type=").append(throwable.getClass().getName());
        StackTraceElement[] stack = throwable.getStackTrace();
        for (int i = 0; i < stack.length && i < 6; i++) {
            record.append(i == 0 ? ",at=" : " <- ");
            record.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName())
                .append(':').append(stack[i].getLineNumber());
        }
        Throwable cause = throwable.getCause();
        if (cause != null) record.append(",cause=").append(cause.getClass().getName());
        return record.toString();
    }

    /**
     * Formats an ApplicationExitInfo-style record as
     * "previous_exit:<time>,reason=NAME,importance=N,desc=TEXT". Double quotes become single
     * quotes and newlines become spaces, then the text is cut to 80 characters. A null description
     * gives an empty desc.
     */
    public static String formatPreviousExit(int reason, int importance, long timestampMs, String description) {
        String safeDescription = description == null ? "" : description.replace('"', '\'').replace('\n', ' ');
        if (safeDescription.length() > 80) safeDescription = safeDescription.substring(0, 80);
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        StringBuilder record = new StringBuilder("previous_exit:").append(timestampFormat.format(new Date(timestampMs)))
            .append(",reason=");
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: record.append("ANR"); break;
            case ApplicationExitInfo.REASON_CRASH: record.append("CRASH"); break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE: record.append("CRASH_NATIVE"); break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: record.append("DEPENDENCY_DIED"); break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: record.append("EXCESSIVE_RESOURCE_USAGE"); break;
            case ApplicationExitInfo.REASON_EXIT_SELF: record.append("EXIT_SELF"); break;
            case ApplicationExitInfo.REASON_FREEZER: record.append("FREEZER"); break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: record.append("INITIALIZATION_FAILURE"); break;
            case ApplicationExitInfo.REASON_LOW_MEMORY: record.append("LOW_MEMORY"); break;
            case ApplicationExitInfo.REASON_OTHER: record.append("OTHER"); break;
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: record.append("PACKAGE_STATE_CHANGE"); break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: record.append("PACKAGE_UPDATED"); break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: record.append("PERMISSION_CHANGE"); break;
            case ApplicationExitInfo.REASON_SIGNALED: record.append("SIGNALED"); break;
            case ApplicationExitInfo.REASON_USER_REQUESTED: record.append("USER_REQUESTED"); break;
            case ApplicationExitInfo.REASON_USER_STOPPED: record.append("USER_STOPPED"); break;
            case ApplicationExitInfo.REASON_UNKNOWN: record.append("UNKNOWN"); break;
            // Reasons without a case here are passed with the prefix to ErrorText.prefixed instead
            // of a fixed name.
            default: record.append(ErrorText.prefixed("REASON_", reason));
        }
        return record.append(",importance=").append(importance).append(",desc=").append(safeDescription).toString();
    }

    /**
     * True when no time was recorded (zero or negative), when the clock is before the recorded
     * time, or when at least the minimum has passed. Example with minimum 5000 and last 1000: now
     * 4000 gives false, now 6000 gives true, now 500 gives true.
     */
    public static boolean isIntervalElapsed(long lastAtMs, long now, long minimumIntervalMs) {
        return lastAtMs <= 0 || now < lastAtMs || now - lastAtMs >= minimumIntervalMs;
    }

    /**
     * Notification channels exist only from Android O, so older versions and a missing
     * NotificationManager make this a no-op. BleHelper.init runs before BleHelper builds the
     * channel, then the default notification sound is attached with notification usage.
     */
    public static void createAttendanceChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        BleHelper.init();
        NotificationChannel channel = BleHelper.createAttendanceChannel(
            context.getString(R.string.attendance_notification_channel));
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    /**
     * Walks the cause chain from the outermost throwable. At each level, a listed code is returned
     * as-is, and a message merely containing TLS_PIN_MISMATCH collapses to that code. An
     * upper-case code-like message of 3 to 64 characters is returned verbatim, and a timeout,
     * refused connection, missing route or unknown host maps to DOOR_LAN_UNREACHABLE. Example:
     * IOException("x") wrapping SocketTimeoutException gives DOOR_LAN_UNREACHABLE. A null error or
     * an exhausted chain gives LOCAL_HTTPS_FAILED.
     */
    public static String toLocalErrorCode(Exception error) {
        Throwable cause = error;
        while (cause != null) {
            String message = cause.getMessage() == null ? "" : cause.getMessage().trim();
            if ("LOCAL_WIFI_REQUIRED".equals(message) ||
                "DOOR_LAN_UNREACHABLE".equals(message) ||
                "TLS_PIN_MISMATCH".equals(message) ||
                "LOCAL_HTTPS_FAILED".equals(message) ||
                "LOCAL_HTTPS_RESPONSE_INTERRUPTED".equals(message) ||
                "LOCAL_HTTPS_RESPONSE_INVALID".equals(message) ||
                "INVALID_LOCAL_HTTPS_ENDPOINT".equals(message)) {
                return message;
            }
            if (message.contains("TLS_PIN_MISMATCH")) {
                return "TLS_PIN_MISMATCH";
            }
            if (message.matches("[A-Z][A-Z0-9_]{2,63}")) return message;
            if (cause instanceof SocketTimeoutException ||
                cause instanceof ConnectException ||
                cause instanceof NoRouteToHostException ||
                cause instanceof UnknownHostException) {
                return "DOOR_LAN_UNREACHABLE";
            }
            cause = cause.getCause();
        }
        return "LOCAL_HTTPS_FAILED";
    }

    /**
     * True only when the alias exists and resolves to a PrivateKey. Any keystore exception reads
     * as false.
     */
    public static boolean hasPrivateKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(keyAlias)
                && keyStore.getKey(keyAlias, null) instanceof PrivateKey;
        } catch (Exception e) { return false; }
    }

    /**
     * Passes the fixed "rfacc_v3_" prefix and the device id to ErrorText.prefixed to form the
     * keystore alias.
     */
    public static String toKeyAlias(String deviceId) {
        return ErrorText.prefixed("rfacc_v3_", deviceId);
    }

    /**
     * Returns false when the app's notifications are off or no NotificationManager is available.
     * Before Android O there are no channels, so the app-level switch decides. A channel not yet
     * created (null) counts as postable, and only a channel set to IMPORTANCE_NONE blocks.
     */
    public static boolean canPostNotifications(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        NotificationChannel channel = BleHelper.getAttendanceChannel(manager);
        return channel == null ||
            channel.getImportance() !=
            NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Sends one JSON POST to the door's LAN pairing endpoint and returns the parsed 200 response.
     * Failures are HttpFailure(retryAfterMs, code, status), matching the argument order used for
     * non-200 replies below. guard.run and operation.checkValid recur before connecting, before
     * and inside the write, after each read chunk and after parsing, so their checks are repeated
     * at each blocking step.
     */
    public static JSONObject performLanPairing(
            PairingNetwork pairingNetwork, PairingEndpoint endpoint, JSONObject request,
            LocalHttpsOperation operation, DeferredCallTask guard) {
        try {
            guard.run();
            String host = DoorUtils.normalizeHost(endpoint.address.getHostAddress());
            // Only port 443 and a host DoorUtils accepts may proceed, before any network work.
            if (endpoint.port != 443 || !DoorUtils.isValidHost(host)) {
                throw new HttpFailure(0, "LAN_PAIRING_REQUEST_INVALID", 0);
            }
            URL url = new URL(endpoint.buildUrl() + "/api/v1/pairing-codes/lan-pake");
            // The URL text comes from endpoint.buildUrl, so the parsed result is checked again:
            // https, port 443, the same normalized host, the exact path and no query or fragment.
            // Example: a base ending in "/x" would yield path "/x/api/v1/pairing-codes/lan-pake"
            // and be rejected.
            if (!"https".equals(url.getProtocol()) || url.getPort() != 443
                || !host.equals(DoorUtils.normalizeHost(url.getHost()))
                || !"/api/v1/pairing-codes/lan-pake".equals(url.getPath())
                || url.getQuery() != null || url.getRef() != null) {
                throw new HttpFailure(0, "LAN_PAIRING_REQUEST_INVALID", 0);
            }
            byte[] requestBody = request.toString().getBytes(StandardCharsets.UTF_8);
            // The encoded body must be 1 to 4096 bytes, checked before any connection is opened.
            if (requestBody.length == 0 || requestBody.length > 4096) {
                throw new HttpFailure(0, "LAN_PAIRING_REQUEST_INVALID", 0);
            }
            // Both scopes close in reverse order (write, then admission) after the connection has
            // been detached below.
            try (ConnectionScope admission = operation.acquireAdmission();
                 ScopedHandle write = operation.beginWrite()) {
                operation.startNetworkUse("flutter_lan_pake");
                HttpsURLConnection connection = null;
                JSONObject response;
                try {
                    guard.run();
                    operation.checkValid();
                    pairingNetwork.requireLocalWifi();
                    pairingNetwork.requireLocalWifi();
                    // pairingNetwork.handler must be an android.net.Network, or this cast throws
                    // and the failure path runs.
                    connection =
                        LocalHttpsClient.openDoorConnection((Network) pairingNetwork.handler, url);
                    operation.attachConnection(connection, admission);
                    // The trust manager keeps the pin of the certificate seen in this handshake;
                    // its pin field is compared with the door's reported pin after the response.
                    PinRecordingTrustManager doorCertificate = new PinRecordingTrustManager();
                    TrustManager[] trust = new TrustManager[] { doorCertificate };
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, trust, null);
                    connection.setSSLSocketFactory(context.getSocketFactory());
                    connection.setHostnameVerifier(new HostnameMatcher(host));
                    // With redirects off, a 3xx reaches the status check below as a rejection
                    // instead of being followed.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    // Both timeouts are capped by the operation's remaining time. Example: 2000 ms
                    // left gives 2000 and 2000; 10000 ms left gives 3500 and 8000.
                    connection.setConnectTimeout(Math.min(3500, operation.remainingTimeMs()));
                    connection.setReadTimeout(Math.min(8000, operation.remainingTimeMs()));
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    // Asks for the connection to be closed after the reply so it is not kept for
                    // reuse.
                    connection.setRequestProperty("Connection", "close");
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends Content-Length and writes the body without
                    // buffering it in the connection.
                    connection.setFixedLengthStreamingMode(requestBody.length);
                    guard.run();
                    operation.checkValid();
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        guard.run();
                        operation.checkValid();
                        outputStream.write(requestBody);
                    }
                    // Reading the status performs the request, so any connect or TLS failure
                    // surfaces here.
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 300 && responseCode < 400) {
                        throw new HttpFailure(0, "LAN_PAIRING_HTTP_REJECTED", responseCode);
                    }
                    // An unknown length (-1) passes here, and the read loop enforces the same
                    // 4096-byte limit.
                    if (connection.getContentLengthLong() > 4096L) {
                        throw new HttpFailure(0, "LAN_PAIRING_RESPONSE_TOO_LARGE", responseCode);
                    }
                    byte[] responseBody;
                    // Statuses of 400 and above are read from the error stream, which may be null.
                    // A null stream leaves the body empty, and parsing then fails as a rejection.
                    try (InputStream stream = responseCode >= 400
                             ? connection.getErrorStream() : connection.getInputStream();
                         ByteArrayOutputStream responseStream = new ByteArrayOutputStream()) {
                        if (stream != null) {
                            byte[] buffer = new byte[512];
                            int read;
                            while ((read = stream.read(buffer)) >= 0) {
                                guard.run();
                                operation.checkValid();
                                // Checked before appending, so the total can reach exactly 4096
                                // but never exceed it. Example: 3800 buffered plus a 512-byte read
                                // gives 512 > 296, which fails.
                                if (read > 4096 - responseStream.size()) {
                                    throw new HttpFailure(0, "LAN_PAIRING_RESPONSE_TOO_LARGE", responseCode);
                                }
                                responseStream.write(buffer, 0, read);
                            }
                        }
                        responseBody = responseStream.toByteArray();
                    }
                    // Unparseable bodies, including an empty one, become RESPONSE_INVALID on 200
                    // and HTTP_REJECTED on any other status.
                    try {
                        response = new JSONObject(new String(responseBody, StandardCharsets.UTF_8));
                    } catch (JSONException malformed) {
                        throw new HttpFailure(
                            0,
                            responseCode == 200 ? "LAN_PAIRING_RESPONSE_INVALID" : "LAN_PAIRING_HTTP_REJECTED",
                            responseCode);
                    }
                    guard.run();
                    operation.checkValid();
                    // Any status other than 200 fails with the door's normalized "code" and its
                    // retryAfterMs (0 when absent). A TRANSPORT_FAILED code from the door is
                    // reported as HTTP_REJECTED.
                    if (responseCode != 200) {
                        String errorCode = LanDiscoveryController.normalizeErrorCode(
                            response.optString("code", ""));
                        if ("LAN_PAIRING_TRANSPORT_FAILED".equals(errorCode)) {
                            errorCode = "LAN_PAIRING_HTTP_REJECTED";
                        }
                        throw new HttpFailure(
                            response.optLong("retryAfterMs", 0L), errorCode, responseCode);
                    }
                    // The pin the door reports must be that of the certificate this exchange used.
                    if (!LanPairingHelper.matchesAnyKey(doorCertificate.pin,
                            new String[] { response.optString("certificatePin", "") })) {
                        throw new HttpFailure(0, "LAN_PAIRING_RESPONSE_INVALID", responseCode);
                    }
                } catch (Throwable failure) {
                    if (connection != null) operation.detachConnection(connection);
                    throw failure;
                }
                // Detaching here comes before the resource scopes close on leaving the try block.
                operation.detachConnection(connection);
                return response;
            }
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    /**
     * Synchronized on the class, so concurrent calls post one at a time. Posting is opt-in through
     * the "enabled" preference, which defaults to false, and also requires canPostNotifications.
     * The fixed id 102 makes each result replace the previous one instead of stacking.
     */
    public static synchronized void showAttendanceNotification(
            Context context, boolean success, int failureTitleRes) {
        try {
            if (!context.getSharedPreferences("flutter_attendance_notifications", Context.MODE_PRIVATE)
                .getBoolean("enabled", false) ||
                !canPostNotifications(context)) {
                return;
            }
            // Ensures the channel exists before a notification is built against its id.
            createAttendanceChannel(context);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "attendance_results_v2");
            builder.setSmallIcon(R.drawable.ic_stat_door);
            builder.setColor(context.getColor(R.color.ic_launcher_background));
            builder.setContentTitle(context.getString(R.string.my_attendance));
            // Success always uses the check-in text, and failures show the caller's string
            // resource.
            builder.setContentText(context.getString(success
                ? R.string.attendance_checkin_success : failureTitleRes));
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setCategory(Notification.CATEGORY_STATUS);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            manager.notify(102, builder.build());
        } catch (RuntimeException ignored) {
            // Notification failures are ignored.
        }
    }

    /**
     * Reads a DER length at offset[0], an in-out cursor left just past the length bytes. Short
     * form (below 0x80) is the value itself. Long form accepts only 1 or 2 following bytes, with
     * no leading zero and a result of at least 0x80. Example: 81 90 gives 144 with the cursor
     * advanced by 2; 81 45 is rejected because 69 fits the short form; 80 is rejected with a zero
     * count.
     */
    public static int readDerLength(byte[] source, int[] offset) {
        if (offset[0] >= source.length) throw new IllegalArgumentException("Truncated DER");
        int first = source[offset[0]++] & 0xff;
        if ((first & 0x80) == 0) return first;
        int count = first & 0x7f;
        if (count == 0 || count > 2 || offset[0] + count > source.length) {
            throw new IllegalArgumentException("Invalid DER length");
        }
        if ((source[offset[0]] & 0xff) == 0) {
            throw new IllegalArgumentException("Non-minimal DER length");
        }
        int value = 0;
        for (int i = 0; i < count; i++) value = (value << 8) | (source[offset[0]++] & 0xff);
        if (value < 0x80) throw new IllegalArgumentException("Non-minimal DER length");
        return value;
    }

    /**
     * Reads one DER INTEGER (tag 0x02) and moves the cursor past its content. Negative and
     * non-minimal encodings are rejected, then a single sign byte of zero is stripped. The result
     * must be 1 to 32 bytes. Example: 02 21 00 8F... gives 32 bytes starting 8F; 02 01 00 strips
     * to nothing and is rejected.
     */
    public static byte[] readDerInteger(byte[] source, int[] offset) {
        if (offset[0] >= source.length || source[offset[0]++] != 0x02) {
            throw new IllegalArgumentException("Missing DER integer");
        }
        int length = readDerLength(source, offset);
        if (length == 0 || offset[0] + length > source.length) {
            throw new IllegalArgumentException("Invalid DER integer");
        }
        int sourceOffset = offset[0];
        // The cursor moves before the checks below, and any failure throws anyway, so the caller
        // never sees a half-advanced value.
        offset[0] += length;
        if ((source[sourceOffset] & 0x80) != 0) throw new IllegalArgumentException("Negative DER integer");
        if (length > 1 && source[sourceOffset] == 0
            && (source[sourceOffset + 1] & 0x80) == 0) {
            throw new IllegalArgumentException("Non-minimal DER integer");
        }
        if (source[sourceOffset] == 0) {
            sourceOffset++;
            length--;
        }
        if (length == 0 || length > 32) {
            throw new IllegalArgumentException("DER integer out of range");
        }
        byte[] value = new byte[length];
        System.arraycopy(source, sourceOffset, value, 0, length);
        return value;
    }

    /**
     * Produces the 65-byte uncompressed form: 0x04, then X and Y each as 32 bytes.
     */
    public static byte[] encodeUncompressedPoint(ECPublicKey publicKey) {
        byte[] point = new byte[65];
        point[0] = 0x04;
        writeFixedCoordinate(publicKey.getW().getAffineX(), point, 1);
        writeFixedCoordinate(publicKey.getW().getAffineY(), point, 33);
        return point;
    }

    /**
     * Signs data with SHA256withECDSA and converts the DER SEQUENCE of r and s into 64 raw bytes,
     * r then s, each right-aligned in 32 bytes. A missing key throws KEY_UNAVAILABLE, and parsing
     * is strict so any stray or non-minimal byte fails.
     */
    public static byte[] signWithKeystoreKey(String keyAlias, byte[] data) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, null);
            if (key == null) throw new IllegalStateException("KEY_UNAVAILABLE");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            byte[] derSignature = signature.sign();
            if (derSignature == null
                    || derSignature.length < 8 || derSignature[0] != 0x30) {
                throw new IllegalArgumentException("Invalid ECDSA DER signature");
            }
            // The cursor starts at 1, just past the SEQUENCE tag checked above.
            int[] offset = new int[] { 1 };
            int sequenceLength = readDerLength(derSignature, offset);
            // The SEQUENCE must cover exactly the rest of the array. Example: a 70-byte signature
            // with length byte 0x44 (68) leaves the cursor at 2, and 70 - 2 = 68 passes.
            if (sequenceLength != derSignature.length - offset[0]) {
                throw new IllegalArgumentException("Invalid ECDSA DER sequence length");
            }
            byte[] r = readDerInteger(derSignature, offset);
            byte[] s = readDerInteger(derSignature, offset);
            if (offset[0] != derSignature.length) {
                throw new IllegalArgumentException("Trailing DER data");
            }
            // Shorter integers leave leading zero bytes. Example: a 31-byte r is copied to index
            // 1, so index 0 stays 0.
            byte[] rawSignature = new byte[64];
            System.arraycopy(r, 0, rawSignature, 32 - r.length, r.length);
            System.arraycopy(s, 0, rawSignature, 64 - s.length, s.length);
            return rawSignature;
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged, checked or not,
     * without wrapping. Declaring a RuntimeException return lets callers write "throw
     * sneakyThrow(...)" so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
