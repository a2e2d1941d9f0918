/*
 * Backs local HTTPS access for the door app. It creates one DoorHttpBridge per channel name on the
 * given messenger, and the client runs one worker thread with a small bounded queue. It decides
 * whether a DoorSession still matches the stored credentials. Static helpers read method-call
 * parameters, check caller-supplied headers, hex-encode bytes and turn org.json values into plain
 * maps and lists for the channel. close() takes effect once: it closes each bridge's operation
 * counter, detaches its handlers and resets it, then shuts the executor down.
 */
package app.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.myapplication.FlutterDoorActivity;

import app.door.channel.EventChannel;
import app.door.embedding.FlutterBinaryMessenger;
import app.channels.MethodResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNetworkClient implements AutoCloseable {
    public final Context context;
    /**
     * Bound to the main looper, whichever thread constructs the client.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Process-wide, because lease generations per name must keep rising across client instances.
    public static final AtomicLong requestIds = new AtomicLong(1);
    /**
     * One worker and at most 8 queued tasks. Under AbortPolicy, a task arriving when the queue is
     * full makes execute throw RejectedExecutionException instead of blocking.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(8),
        new NamedThreadFactory(5),
        new ThreadPoolExecutor.AbortPolicy()
    );
    public final ArrayList<DoorHttpBridge> bridges = new ArrayList<>();
    public SoftApOwner softAp;
    /**
     * Volatile, so a close on one thread is seen by other threads that read the flag.
     */
    public volatile boolean closed;

    public LocalNetworkClient(FlutterBinaryMessenger messenger, FlutterDoorActivity activity) {
        context = activity.getApplicationContext();
        // Creates four bridges, one per channel name, in this order.
        for (String channelName : new String[] { "https", "pairing-https", "recovery-https", "maintenance-https" }) {
            bridges.add(new DoorHttpBridge(this, messenger, channelName));
        }
    }

    /**
     * Runs under CredentialStore.LOCK, so the generation and the stored preferences are read as
     * one state. A session is stale if its generation differs from validCount, if its soft-AP
     * network is inactive, or if its credentials no longer match.
     */
    public static boolean isSessionValid(LocalNetworkClient client, DoorSession session) {
        synchronized (CredentialStore.LOCK) {
            if (session.generation != CredentialStore.validCount.get()) {
                return false;
            }
            SoftApNetworkSession network = session.network;
            // A session with no network skips the soft-AP check.
            if (network != null && !network.isActive()) {
                return false;
            }
            // A session made without credentials is valid only while no complete credentials are
            // stored.
            if (session.credentials == null) {
                return !AutoDoorUnlockSettings.hasCompleteCredentials(client.context);
            }
            // Six stored values must all match: the door UUID and credential id as lowercase hex,
            // the key alias, the HTTPS base URL (empty if unset), the pinned certificate hashes
            // and the rotation id.
            return AutoDoorUnlockSettings.hasCompleteCredentials(client.context) && session.credentials.matches(
                toHex(AutoDoorUnlockSettings.getHexPrefBytes(client.context, "door_uuid")),
                toHex(AutoDoorUnlockSettings.getHexPrefBytes(client.context, "credential_id")),
                AutoDoorUnlockSettings.getActiveKeyAlias(client.context),
                AutoDoorUnlockSettings.getCredentialPrefs(client.context).getString("https_base_url", ""),
                AutoDoorUnlockSettings.getPinnedCertificateHashes(client.context),
                AutoDoorUnlockSettings.getHttpsRotationId(client.context)
            );
        }
    }

    /**
     * A missing or non-String value reads as "", so callers cannot tell an absent key from an
     * empty one.
     */
    public static String getStringParam(String key, Map<?, ?> params) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Every code gets the same generic message, so only the code tells the caller what failed.
     */
    public static void replyLocalNetworkError(String code, MethodResult result) {
        result.error(code, "Local network operation could not be completed.", null);
    }

    /**
     * A null value gives an empty map. A non-map value, or any non-String key or value, throws
     * IllegalArgumentException with INVALID_REQUEST. Accepted headers keep the input's iteration
     * order.
     */
    public static LinkedHashMap<String, String> parseHeaders(Object value) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        if (value == null) {
            return headers;
        }
        if (!(value instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("INVALID_REQUEST");
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
                throw new IllegalArgumentException("INVALID_REQUEST");
            }
            String name = (String) entry.getKey();
            String headerValue = (String) entry.getValue();
            // Names must be header tokens; CR/LF in values and framing headers are rejected.
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                || headerValue.indexOf('\r') >= 0
                || headerValue.indexOf('\n') >= 0
                || name.equalsIgnoreCase("Host")
                || name.equalsIgnoreCase("Content-Length")
                || name.equalsIgnoreCase("Transfer-Encoding")) {
                throw new IllegalArgumentException("INVALID_REQUEST");
            }
            // Connection and X-Refu-Request are dropped quietly instead of rejected,
            // case-insensitively. For example, {"Accept":"a","connection":"close"} yields only
            // Accept.
            if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("X-Refu-Request")) {
                headers.put(name, headerValue);
            }
        }
        return headers;
    }

    /**
     * Produces lowercase hex, two digits per byte, and masking with 0xff first maps negative bytes
     * to 0–255. For example, {0x0A, (byte) 0xFF} gives "0aff", and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            output[index * 2] = digits[value >>> 4];
            output[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(output);
    }

    /**
     * Converts recursively through unwrapJson: JSON null becomes Java null, nested objects become
     * LinkedHashMap and arrays become ArrayList. Other values are returned as org.json gives them.
     */
    public static LinkedHashMap<String, Object> jsonToMap(JSONObject object) throws JSONException {
        LinkedHashMap<String, Object> output = new LinkedHashMap<>();
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            output.put(key, unwrapJson(object.get(key)));
        }
        return output;
    }

    public static Object unwrapJson(Object value) throws JSONException {
        // Identity check against the JSONObject.NULL sentinel that org.json uses for JSON null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                list.add(unwrapJson(array.get(index)));
            }
            return list;
        }
        return value;
    }

    @Override
    public final void close() {
        // Later calls return immediately.
        if (closed) {
            return;
        }
        closed = true;
        if (softAp != null) {
            // The soft-AP owner is handed a cleanup action here, but nothing in this method runs
            // it.
            softAp.cleanupAction = new BackgroundJobRunnable(4);
        }
        for (DoorHttpBridge bridge : bridges) {
            SequenceCounter counter = bridge.operationCounter;
            // Closes the counter under its own monitor, the same one SequenceCounter.next() holds,
            // so every later next() on it returns -1.
            synchronized (counter) {
                counter.closed = true;
            }
            bridge.listener = null;
            // Both the method-channel and progress-channel handlers are cleared, so incoming calls
            // no longer reach this client.
            bridge.channel.setMethodCallHandler(null);
            EventChannel progressChannel = bridge.progressChannel;
            progressChannel.messenger.setHandler(progressChannel.name, null);
            bridge.reset();
        }
        // shutdown lets queued work finish but rejects any new task.
        executor.shutdown();
    }

}
