/*
 * Holds one root-credential transaction for the door activity. A QR camera scan, or a payload
 * passed in directly, installs short-lived root credentials and a grant window. startOperation,
 * which insists on the main looper, then runs one named maintenance operation at a time through
 * DoorChannelHandler, with permission requests, timeouts and cleanup around it. Staleness is
 * tracked by counters: operationId is bumped on each start and each release, scopeGeneration
 * snapshots CredentialStore.validCount, and opToken mirrors the grant generation. releaseResources
 * tears everything down, and its result decides whether callers see success or
 * FIRST_WIFI_CLEANUP_REQUIRED.
 */
package app.door;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.example.myapplication.FlutterDoorActivity;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.text.ErrorText;
import common.LeaseHandle;

public final class RootSession implements AutoCloseable {
    /**
     * Camera request codes run from 0x6800 up to but excluding 0x7800, 4096 codes; permission
     * codes run from 0x0800 up to 0x1000, 2048 codes. Both counters are static, so every session
     * in the process shares the ranges.
     */
    private static final int CAMERA_REQ_BASE = 0x6800;
    private static final int CAMERA_REQ_LIMIT = 0x7800;
    private static final int PERMISSION_REQ_BASE = 0x0800;
    private static final int PERMISSION_REQ_LIMIT = 0x1000;
    public static final AtomicInteger CAMERA_REQUEST_COUNTER =
            new AtomicInteger(CAMERA_REQ_BASE);
    public static final AtomicInteger BLUETOOTH_REQUEST_COUNTER =
            new AtomicInteger(PERMISSION_REQ_BASE);
    /**
     * A scanned grant stays usable for 180 000 ms, three minutes of elapsed realtime.
     */
    private static final long GRANT_TTL_MS = 180_000L;

    public final Context appContext;
    public final PairingNetwork platformBridge;
    public final DoorChannelHandler operationDispatcher;
    public final MainHandler handlerHolder;
    public final ScannerLauncher activityBridge;
    public final ScannerLauncher bluetoothBridge;
    public final WorkerPool workerPool;
    /**
     * Grant window: key is the QR session id, value the 16-byte Bluetooth hash or null, expiresAt
     * the deadline, and createdAt a generation counter that opToken copies.
     */
    public final CacheEntry grantState = new CacheEntry();
    public RootCredentialQr credentials;
    public long operationId;
    public long scopeGeneration;
    public String operationName;
    public int permissionRequestCode = -1;
    public RetryTask permissionRequest;
    public MethodResult pendingCallback;
    /**
     * Resources owned by the current operation; releaseResources resets each and nulls the field.
     */
    public LeaseHandle activeSession;
    public BootstrapBleClient activeLink;
    public FactoryResetStatusSession activeStatusSession;
    public PairingNetwork pendingNetwork;
    public ConnectionLease activeTunnel;
    public int cameraRequestCode = -1;
    public MethodResult cameraCallback;
    public String cameraSessionId;
    public byte[] cameraChallenge;
    public long cameraGeneration;
    public long opToken;
    public boolean closed;

    public RootSession(
            FlutterDoorActivity activity,
            PairingNetwork platformBridge,
            DoorChannelHandler operationDispatcher) {
        this.appContext = activity.getApplicationContext();
        this.platformBridge = platformBridge;
        this.operationDispatcher = operationDispatcher;
        this.handlerHolder = new MainHandler(2);
        this.activityBridge = new ScannerLauncher(activity);
        this.bluetoothBridge = new ScannerLauncher(activity);
        this.workerPool = new WorkerPool(4);
    }

    public final void startCameraScan(String sessionId, byte[] expectedHash, MethodResult result) {
        if (cameraCallback != null || operationName != null) {
            result.error("ROOT_QR_CAMERA_BUSY", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
            return;
        }
        // The counter saturates: getAndUpdate returns the old value, so 0x77FF is the last code
        // handed out, and the stored 0x7800 makes every later call report busy.
        int next = CAMERA_REQUEST_COUNTER.getAndUpdate(current ->
                current >= CAMERA_REQ_LIMIT ? CAMERA_REQ_LIMIT : current + 1);
        if (next >= CAMERA_REQ_LIMIT) {
            result.error("ROOT_QR_CAMERA_BUSY", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
            return;
        }
        cameraCallback = result;
        cameraSessionId = sessionId;
        cameraChallenge = expectedHash == null ? null : expectedHash.clone();
        cameraRequestCode = next;
        // Snapshot of CredentialStore.validCount; onCameraResult rejects the scan if the count
        // moved in the meantime.
        cameraGeneration = CredentialStore.validCount.get();
        try {
            activityBridge.startQrScan(cameraRequestCode);
        } catch (Exception ignored) {
            cameraCallback = null;
            result.error("ROOT_QR_CAMERA_UNAVAILABLE", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
        }
    }

    /**
     * Returns false when the result is not for the current camera request. Otherwise it answers
     * the callback exactly once and returns true. Callback and code are cleared before
     * acceptQrPayload runs, because that method refuses while cameraCallback is set.
     */
    public final boolean onCameraResult(String payload, int requestCode) {
        if (requestCode != cameraRequestCode || cameraCallback == null) {
            return false;
        }
        MethodResult callback = cameraCallback;
        cameraCallback = null;
        cameraRequestCode = -1;
        try {
            if (closed || payload == null) {
                callback.error("ROOT_QR_CAMERA_CANCELLED", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
                return true;
            }
            if (cameraGeneration != CredentialStore.validCount.get()) {
                callback.error("ROOT_SCOPE_CHANGED", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
                return true;
            }
            acceptQrPayload(payload, cameraSessionId, cameraChallenge);
            callback.success(null);
        } catch (UnsupportedOperationException ignored) {
            callback.error("ROOT_QR_PROTOCOL_UNSUPPORTED", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
        } catch (Exception ignored) {
            callback.error("ROOT_QR_INVALID", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
        } finally {
            cameraChallenge = null;
            cameraSessionId = null;
        }
        return true;
    }

    public final void startOperation(
            String operation, MethodResult callback, LongResultCallback bleCallback) {
        Runnable timeoutTask;
        requireMainThread();
        if (closed || operationName != null || cameraCallback != null) {
            callback.error("WIRELESS_OPERATION_BUSY", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
            return;
        }
        // The timeout and later callbacks capture this id. releaseResources bumps operationId
        // again, so anything carrying the id becomes a no-op once the operation ends.
        long id = ++operationId;
        operationName = operation;
        pendingCallback = callback;
        scopeGeneration = CredentialStore.validCount.get();
        // token is the grant generation at start; dispatchOperation compares it with opToken for
        // every operation except root_status and admin_takeover.
        long token = opToken;
        timeoutTask = () -> abortOperation(id, "ROOT_HTTPS_TIMEOUT");
        // root_reset gets 180 000 ms and every other operation 90 000 ms before aborting with
        // ROOT_HTTPS_TIMEOUT.
        handlerHolder.handler.postDelayed(
                timeoutTask,
                operation.equals("root_reset") ? 180_000L : 90_000L);
        boolean permissionsReady;
        try {
            permissionsReady = bluetoothBridge.hasScanPermissions();
        } catch (Exception ignored) {
            abortOperation(id, "ROOT_BLUETOOTH_PERMISSION_DENIED");
            return;
        }
        if (!permissionsReady) {
            int next;
            try {
                // Unlike the camera counter this one keeps counting past the limit, so after 2048
                // requests every later one aborts at once.
                next = BLUETOOTH_REQUEST_COUNTER.getAndIncrement();
                if (next >= PERMISSION_REQ_LIMIT) {
                    abortOperation(id, "ROOT_BLUETOOTH_PERMISSION_DENIED");
                    return;
                }
                permissionRequestCode = next;
                // The RetryTask keeps id, operation and token so the permission reply can resume
                // this same operation; permissionRequestCode ties the reply to it.
                permissionRequest = new RetryTask(this, id, operation, token, bleCallback, 2);
                // Android 12 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier
                // releases need fine location for scanning.
                bluetoothBridge.activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? new String[] {Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT}
                                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        next);
            } catch (Exception ignored) {
                abortOperation(id, "ROOT_BLUETOOTH_PERMISSION_DENIED");
            }
            return;
        }
        try {
            dispatchOperation(id, operation, token, bleCallback);
        } catch (Exception ignored) {
            abortOperation(id, "ROOT_BLUETOOTH_PERMISSION_DENIED");
        }
    }

    public final void dispatchOperation(
            long id,
            String operation,
            long token,
            LongResultCallback callback) {
        // Calls for an operation that has already ended or been replaced are ignored silently.
        if (closed || id != operationId || operationName == null) {
            return;
        }
        // Any change in CredentialStore.validCount aborts. A change in opToken aborts every
        // operation except root_status and admin_takeover, which resetSession also leaves running.
        if (scopeGeneration != CredentialStore.validCount.get() ||
                (!operation.equals("root_status") &&
                        !operation.equals("admin_takeover") &&
                        token != opToken)) {
            abortOperation(id, "ROOT_SCOPE_CHANGED");
            return;
        }
        try {
            operationDispatcher.beginMaintenance(operation, new OperationListener(
                    this,
                    id,
                    operation,
                    token,
                    callback));
        } catch (Exception ignored) {
            abortOperation(id, "ROOT_OPERATION_UNAVAILABLE");
        }
    }

    /**
     * A stale id returns false without reporting. A current id whose scope or tunnel has lapsed
     * aborts with ROOT_SCOPE_CHANGED and returns false.
     */
    public static boolean ensureSessionValid(RootSession session, long id) {
        if (!session.closed && id == session.operationId && session.operationName != null) {
            if (!session.isSessionValid(id)) {
                session.abortOperation(id, "ROOT_SCOPE_CHANGED");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True only while the id is current, the credential scope is unchanged and the tunnel lease
     * reports itself current.
     */
    public final boolean isSessionValid(long id) {
        return !closed &&
                id == operationId &&
                operationName != null &&
                scopeGeneration == CredentialStore.validCount.get() &&
                activeTunnel != null &&
                activeTunnel.isCurrent();
    }

    /**
     * Resources are released before the callback is answered, and a failed native bootstrap
     * release turns success into FIRST_WIFI_CLEANUP_REQUIRED. A stale id reaches abortOperation,
     * which then does nothing.
     */
    public static void completeOnMain(RootSession session, long id, Serializable value) {
        if (!session.isSessionValid(id)) {
            session.abortOperation(id, "ROOT_SCOPE_CHANGED");
            return;
        }
        MethodResult callback = session.pendingCallback;
        session.pendingCallback = null;
        boolean cleaned = session.releaseResources();
        if (callback != null) {
            if (cleaned) {
                callback.success(value);
            } else {
                callback.error("FIRST_WIFI_CLEANUP_REQUIRED", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
            }
        }
    }

    public final void failOperation(String code) {
        abortOperation(operationId, code);
    }

    /**
     * The id check makes repeated aborts and late timeouts harmless; a cleanup failure overrides
     * the given code.
     */
    public final void abortOperation(long id, String code) {
        if (id != operationId || operationName == null) {
            return;
        }
        MethodResult callback = pendingCallback;
        pendingCallback = null;
        boolean cleaned = releaseResources();
        if (callback != null) {
            if (!cleaned) {
                code = "FIRST_WIFI_CLEANUP_REQUIRED";
            }
            callback.error(code, "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
        }
    }

    /**
     * Accepts mode 1 info only; the root account bytes are read as US-ASCII text.
     */
    public static String buildBootstrapJson(
            DoorBootstrapInfo info,
            byte[] rootAccount) throws JSONException {
        if (info.mode != 1) {
            throw new IllegalArgumentException();
        }
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("doorUuid", info.doorUuid);
        json.put("https", info.httpsBaseUrl);
        json.put("certificateSha256", info.certificateSha256);
        String bootstrapGrant;
        // The grant is handed out once and cleared under the info's lock.
        synchronized (info) {
            bootstrapGrant = info.bootstrapGrant;
            info.bootstrapGrant = "";
        }
        json.put("bootstrapGrant", bootstrapGrant);
        json.put("generation", info.generation);
        json.put("rootAccount", new String(rootAccount, StandardCharsets.US_ASCII));
        return json.toString();
    }

    /**
     * Requires mode 2, version 2 and a positive takeover expiry, and emits the fields in the fixed
     * order below, with expiresInMs taken from takeoverExpiry.
     */
    public static String buildQrPayload(DoorBootstrapInfo info) {
        String[] fields;
        String bootstrapGrant;
        long expiry = info.takeoverExpiry;
        int version = info.version;
        int mode = info.mode;
        if (mode != 2 || version != 2 || expiry <= 0L) {
            throw new IllegalArgumentException();
        }
        fields = new String[] {
                ErrorText.modeName(mode),
                info.doorUuid,
                info.takeoverId,
                info.httpsBaseUrl,
                info.certificateSha256};
        synchronized (info) {
            bootstrapGrant = info.bootstrapGrant;
            info.bootstrapGrant = "";
        }
        // Values are spliced into JSON by hand, so quotes and backslashes are rejected.
        for (String field : fields) {
            if (field.indexOf('"') >= 0 || field.indexOf('\\') >= 0) {
                throw new IllegalArgumentException();
            }
        }
        if (bootstrapGrant.indexOf('"') >= 0 || bootstrapGrant.indexOf('\\') >= 0) {
            throw new IllegalArgumentException();
        }
        return "{\"version\":" + version +
                ",\"mode\":\"" + fields[0] + "\"" +
                ",\"doorUuid\":\"" + fields[1] + "\"" +
                ",\"takeoverId\":\"" + fields[2] + "\"" +
                ",\"generation\":" + info.generation +
                ",\"bootstrapGrant\":\"" + bootstrapGrant + "\"" +
                ",\"https\":\"" + fields[3] + "\"" +
                ",\"certificateSha256\":\"" + fields[4] + "\"" +
                ",\"expiresInMs\":" + expiry + "}";
    }

    /**
     * Installs root credentials from a REFU-ROOT-V1: payload of at most 512 characters. Parse
     * failures throw before existing credentials are touched. On success a 180 000 ms grant window
     * keyed by qrSessionId opens.
     */
    public final void acceptQrPayload(
            String payload,
            String qrSessionId,
            byte[] bluetoothHash) {
        RootCredentialQr authentic;
        byte[] macKey;
        if (closed || operationName != null || cameraCallback != null) {
            throw new IllegalStateException();
        }
        if (payload == null || !payload.startsWith("REFU-ROOT-V1:") ||
                payload.length() > 512) {
            throw new IllegalArgumentException();
        }
        // substring(13) drops the 13-character prefix. This first pass lets validateFrameHeader
        // classify the frame before the full decode, and its buffer is zeroed either way.
        byte[] header = Base64.decode(payload.substring(13),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        try {
            validateFrameHeader(header);
        } finally {
            Arrays.fill(header, (byte) 0);
        }
        if (!payload.startsWith("REFU-ROOT-V1:")) {
            throw new IllegalArgumentException("ROOT_QR_PREFIX_INVALID");
        }
        byte[] raw;
        try {
            raw = Base64.decode(payload.substring(13),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("ROOT_QR_ENCODING_INVALID");
        }
        try {
            // 101 bytes = 5 header + 16 door UUID + 12 root account + 32 session key + 32 MAC key
            // + 4 CRC.
            if (raw.length != 101) {
                throw new IllegalArgumentException("ROOT_QR_LENGTH_INVALID");
            }
            ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // The frame must start with the bytes R, F, R, T followed by version byte 2.
            if (buffer.get() != 'R' || buffer.get() != 'F' ||
                    buffer.get() != 'R' || buffer.get() != 'T' ||
                    (buffer.get() & 0xff) != 2) {
                throw new IllegalArgumentException("ROOT_QR_FORMAT_INVALID");
            }
            byte[] doorUuid = new byte[16];
            buffer.get(doorUuid);
            byte[] rootAccount = new byte[12];
            buffer.get(rootAccount);
            // Each of the 12 account bytes must be one of the 32 characters in the allowed set; on
            // failure the buffer is wiped before throwing.
            for (int index = 0; index < 12; index++) {
                if ("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".indexOf((char) rootAccount[index]) < 0) {
                    Arrays.fill(rootAccount, (byte) 0);
                    throw new IllegalArgumentException("ROOT_QR_ACCOUNT_INVALID");
                }
            }
            byte[] sessionKey = new byte[32];
            macKey = new byte[32];
            buffer.get(sessionKey).get(macKey);
            // The CRC is stored little-endian in the last 4 bytes and masked to unsigned. It
            // covers the first 97 bytes, from the header through the MAC key.
            long checksum = buffer.getInt() & 0xffffffffL;
            CRC32 crc = new CRC32();
            crc.update(raw, 0, raw.length - 4);
            // An all-zero MAC key is rejected together with a CRC mismatch.
            int bits = 0;
            for (int index = 0; index < 32; index++) {
                bits |= macKey[index];
            }
            if (crc.getValue() != checksum || bits == 0) {
                Arrays.fill(macKey, (byte) 0);
                throw new IllegalArgumentException("ROOT_QR_INTEGRITY_INVALID");
            }
            authentic = new RootCredentialQr(
                    doorUuid,
                    rootAccount,
                    sessionKey,
                    macKey);
        } finally {
            // The decoded frame is wiped whether parsing succeeded or not.
            Arrays.fill(raw, (byte) 0);
        }
        if (credentials != null) {
            credentials.close();
        }
        credentials = authentic;
        long now = SystemClock.elapsedRealtime();
        if (bluetoothHash != null && bluetoothHash.length != 16) {
            throw new IllegalArgumentException();
        }
        grantState.key = qrSessionId;
        grantState.value = bluetoothHash == null ? null : bluetoothHash.clone();
        // Math.addExact throws on overflow instead of wrapping to a deadline in the past.
        grantState.expiresAt = Math.addExact(now, GRANT_TTL_MS);
        // Each install advances createdAt and opToken together, so operations started under the
        // old token fail dispatchOperation's check.
        long generation = grantState.createdAt + 1L;
        grantState.createdAt = generation;
        opToken = generation;
        // The timer resets only if no later install or reset has advanced createdAt, so timers
        // from earlier grants do nothing.
        Runnable timeout = () -> {
            if (grantState.createdAt == generation) {
                resetSession(null, null);
            }
        };
        handlerHolder.handler.postDelayed(timeout, GRANT_TTL_MS);
    }

    /**
     * A version 1 frame of any length raises UnsupportedOperationException. Anything else must be
     * exactly 101 bytes with version byte 2, or IllegalArgumentException follows; arrays shorter
     * than 5 bytes reach the length check.
     */
    public static void validateFrameHeader(byte[] header) {
        if (header.length >= 5 &&
                header[0] == 'R' && header[1] == 'F' &&
                header[2] == 'R' && header[3] == 'T' && header[4] == 1) {
            throw new UnsupportedOperationException();
        }
        if (header.length != 101 ||
                header[0] != 'R' || header[1] != 'F' ||
                header[2] != 'R' || header[3] != 'T' || header[4] != 2) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Null arguments act as wildcards, so resetSession(null, null) cancels any camera scan and
     * clears any grant. Non-null arguments act only when they match the stored session id and
     * hash.
     */
    public final void resetSession(String qrSessionId, byte[] bluetoothHash) {
        if (cameraCallback != null &&
                (qrSessionId == null || qrSessionId.equals(cameraSessionId)) &&
                (bluetoothHash == null || Arrays.equals(cameraChallenge, bluetoothHash))) {
            MethodResult callback = cameraCallback;
            cameraCallback = null;
            // Closes the scanner launched with this request code before the code is cleared.
            activityBridge.activity.finishActivity(cameraRequestCode);
            cameraRequestCode = -1;
            cameraChallenge = null;
            cameraSessionId = null;
            callback.error("ROOT_QR_CAMERA_CANCELLED", "\u539f\u751f\u5b89\u5168\u4e8b\u52a1\u672a\u83b7\u786e\u8ba4\u3002", null);
        }
        boolean matches = (qrSessionId == null || qrSessionId.equals(grantState.key)) &&
                (bluetoothHash == null ||
                        Arrays.equals(bluetoothHash, (byte[]) grantState.value));
        if (!matches) {
            return;
        }
        // Advancing createdAt disarms the pending grant timer. Through opToken it also makes
        // requireGrant and token-checked operations fail.
        grantState.createdAt += 1L;
        grantState.key = null;
        byte[] storedHash = (byte[]) grantState.value;
        if (storedHash != null) {
            Arrays.fill(storedHash, (byte) 0);
        }
        grantState.value = null;
        grantState.expiresAt = 0L;
        opToken = grantState.createdAt;
        if (operationName != null &&
                !operationName.equals("root_status") &&
                !operationName.equals("admin_takeover")) {
            failOperation("ROOT_CONTEXT_CLEARED");
        }
        if (credentials != null) {
            credentials.close();
        }
        credentials = null;
    }

    /**
     * Throws IllegalStateException unless all of these hold: credentials are installed, the
     * generation matches opToken, the session id matches, and the window is still open. Elapsed
     * realtime keeps the check independent of wall-clock changes.
     */
    public final void requireGrant(String qrSessionId) {
        long now = SystemClock.elapsedRealtime();
        if (credentials == null ||
                opToken != grantState.createdAt ||
                grantState.key == null ||
                !grantState.key.equals(qrSessionId) ||
                now >= grantState.expiresAt) {
            throw new IllegalStateException();
        }
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        // The operation is failed before closed is set and before handler callbacks are removed,
        // so its callback still receives ROOT_CANCELLED.
        failOperation("ROOT_CANCELLED");
        resetSession(null, null);
        closed = true;
        // Removing every callback drops the operation timeout and grant timers, so none fire after
        // close.
        handlerHolder.handler.removeCallbacksAndMessages(null);
    }

    public final void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("MAIN_QUEUE_REQUIRED");
        }
    }

    /**
     * Bumping operationId first invalidates the current id for every pending timeout and listener.
     * Only a failed native bootstrap release returns false; the other resources are reset,
     * invalidated or closed regardless, with the tunnel closed last.
     */
    public final boolean releaseResources() {
        operationId++;
        operationName = null;
        permissionRequestCode = -1;
        permissionRequest = null;
        if (activeSession != null) {
            activeSession.connection.reset();
        }
        activeSession = null;
        if (activeLink != null) {
            activeLink.reset();
        }
        activeLink = null;
        if (activeStatusSession != null) {
            activeStatusSession.invalidate();
        }
        activeStatusSession = null;
        PairingNetwork network = pendingNetwork;
        pendingNetwork = null;
        boolean cleaned = true;
        if (network != null) {
            try {
                ((KeyConfig) platformBridge.handler).releaseNativeBootstrap(network);
            } catch (Exception ignored) {
                cleaned = false;
            }
        }
        ConnectionLease tunnel = activeTunnel;
        activeTunnel = null;
        if (tunnel != null) {
            tunnel.close();
        }
        return cleaned;
    }

}
