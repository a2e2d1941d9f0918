/*
 * Runs one HTTPS request against a door endpoint on a worker thread and posts the outcome to the
 * main thread as a ResultDeliveryTask. The constructor captures the operation counter and, for
 * pairing or recovery channels, the credential epoch. run() then binds a network, opens a tracked
 * operation and checks the session, epoch and route again before the send, between body chunks,
 * while reading and before delivery. Any failure is mapped to an error code. cancel() may be
 * called from another thread: it shares `cancelled`, `committed` and `call` with run() to release
 * the operation and report the cancellation.
 */
package app.door;

import android.net.Network;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.channels.MethodResult;

public final class HttpsRequestTask implements Runnable {
    public final LocalNetworkClient client;
    public final DoorHttpBridge bridge;
    public final String tag;
    public final DoorSession endpoint;
    public final MethodResult result;
    public final String httpMethod;
    public final String path;
    public final byte[] body;
    /**
     * Cap on the collected response body in bytes; reading past it fails with RESPONSE_TOO_LARGE.
     */
    public final int maxResponseBytes;
    public final LinkedHashMap headers;
    public final long snapshot;
    /**
     * -1 means the request is not tied to an epoch; any other value must still equal
     * CredentialStore.invalidCount when isEpochCurrent() is checked.
     */
    public final long epoch;

    /**
     * Set by run() while an operation is open and cleared at the end, so cancel() can release it
     * from another thread.
     */
    public volatile LocalHttpsOperation call;
    public volatile boolean cancelled;
    /**
     * True once the request is about to go on the wire; the error codes built by
     * transportErrorCode take this flag into account.
     */
    public volatile boolean committed;
    public final AtomicBoolean started = new AtomicBoolean();
    public final androidx.lifecycle.HandlerTask boundAction;

    public HttpsRequestTask(
            LocalNetworkClient client,
            DoorHttpBridge bridge,
            String tag,
            DoorSession endpoint,
            MethodResult result,
            String httpMethod,
            String path,
            byte[] body,
            int maxResponseBytes,
            LinkedHashMap headers
    ) {
        this.client = client;
        this.boundAction = new androidx.lifecycle.HandlerTask(6, this);
        this.bridge = bridge;
        this.tag = tag;
        this.endpoint = endpoint;
        this.result = result;
        this.httpMethod = httpMethod;
        this.path = path;
        this.body = body;
        this.maxResponseBytes = maxResponseBytes;
        this.headers = headers;
        // Read under the counter's own lock so the closed flag and the counter value come from one
        // consistent state.
        SequenceCounter counter = bridge.operationCounter;
        long current;
        synchronized (counter) {
            // A closed counter is recorded as -1 so the snapshot can tell "no value" apart from any
            // real counter value.
            current = counter.closed ? -1L : counter.counter;
        }
        this.snapshot = current;
        // Pairing and recovery requests are bound to the epoch they were created in.
        this.epoch = "pairing-https".equals(bridge.channelName)
                || "recovery-https".equals(bridge.channelName)
                ? CredentialStore.invalidCount.get()
                : -1L;
    }

    @Override
    public final void run() {
        LocalHttpsOperation localCall = null;
        try {
            // Checked before any network is bound, so a stale or cancelled task fails fast into
            // the catch below and reports CANCELLED.
            ensureCurrent();
            SoftApNetworkSession requestRoute = endpoint.network;
            // Without a soft-AP route the request binds to Wi-Fi from the client context;
            // otherwise the route creates its own network.
            PairingNetwork network = requestRoute == null
                    ? LocalHttpsClient.bindWifi(client.context)
                    : requestRoute.createNetwork();
            long requestId = client.requestIds.getAndIncrement();
            // Retryable requests take a preemptible radio lease of kind 1, others one of kind 2
            // that is not preemptible, and only the others take a write lease below.
            boolean idempotent = DoorUtils.isRetryable(httpMethod, path);
            localCall = LocalHttpsClient.runOperation(
                    network,
                    "flutter_https",
                    requestId,
                    600000L,
                    idempotent ? 1 : 2,
                    idempotent
            );
            // Published before the leases are taken, so a cancel() arriving during setup can
            // already release the operation.
            call = localCall;
            // Any throwable releases the operation once and is rethrown; the success path releases
            // it after this block instead.
            try {
                ensureActive();
                HttpsURLConnection connection = null;
                try {
                    // Try-with-resources skips a null resource, so retryable requests hold only
                    // the admission lease; the write lease is closed before the admission lease.
                    try (ConnectionScope lease = localCall.acquireAdmission();
                         ScopedHandle bodyLease = idempotent ? null : localCall.beginWrite()) {
                        localCall.startNetworkUse("flutter_https");
                        // Rechecked because state may have changed while the leases and network
                        // use were being taken.
                        ensureCurrent();
                        localCall.checkValid();
                        URL url = new URL(endpoint.baseUrl + path);
                        network.requireLocalWifi();
                        connection = LocalHttpsClient.openDoorConnection((Network) network.handler, url);
                        localCall.attachConnection(connection, lease);
                        connection.setSSLSocketFactory(LocalHttpsClient.sslContextFor(network, endpoint.pins).getSocketFactory());
                        connection.setHostnameVerifier(new HostnameVerifierImpl());
                        // Redirects are not followed, so a 3xx reaches the status check below and
                        // is rejected.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setRequestMethod(httpMethod);
                        // Each timeout is 30 s or the operation's remaining time, whichever is
                        // less; with 12,000 ms left, both are 12,000.
                        connection.setConnectTimeout(Math.min(30_000, localCall.remainingTimeMs()));
                        connection.setReadTimeout(Math.min(30_000, localCall.remainingTimeMs()));
                        // Caller headers go first, so the Connection and Accept values below
                        // replace any caller value under those names, while Content-Type is only
                        // defaulted when the caller gave none.
                        for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
                            connection.setRequestProperty((String) header.getKey(), (String) header.getValue());
                        }
                        connection.setRequestProperty("Connection", "close");
                        connection.setRequestProperty("Accept", "application/json");
                        // Keyed on the method, not on the body: a POST with a null body still gets
                        // this header.
                        if (hasBody()) {
                            connection.setRequestProperty("X-Refu-Request", "1");
                        }
                        if (body != null) {
                            connection.setDoOutput(true);
                            // Fixed-length streaming sends Content-Length up front and avoids
                            // buffering the whole body in the connection.
                            connection.setFixedLengthStreamingMode(body.length);
                            if (connection.getRequestProperty("Content-Type") == null) {
                                connection.setRequestProperty("Content-Type", "application/json");
                            }
                        }
                        // Locks are taken as CredentialStore.LOCK then this. cancel() reads
                        // `committed` under this, so it sees the flag either fully before or fully
                        // after this final check.
                        synchronized (CredentialStore.LOCK) {
                            synchronized (this) {
                                ensureCurrent();
                                localCall.checkValid();
                                committed = true;
                            }
                        }
                        // The body goes out in 16 KiB chunks with a cancellation check before
                        // each. For 40,000 bytes, progress is posted as 16,384, 32,768 and 40,000
                        // of 40,000.
                        if (body != null) {
                            try (OutputStream out = connection.getOutputStream()) {
                                int offset = 0;
                                while (offset < body.length) {
                                    ensureActive();
                                    localCall.checkValid();
                                    int length = Math.min(16 * 1024, body.length - offset);
                                    out.write(body, offset, length);
                                    int sent = offset + length;
                                    client.mainHandler.post(
                                            () -> bridge.progress(tag, sent, body.length)
                                    );
                                    offset = sent;
                                }
                            }
                        }
                        // Reading the status finishes the send and waits for the response headers.
                        int code = connection.getResponseCode();
                        if (code >= 300 && code < 400) {
                            throw new IllegalStateException("REDIRECT_REJECTED");
                        }
                        byte[] responseBytes;
                        // Status 400 and above is read from the error stream, which can be null;
                        // the body is then empty.
                        try (InputStream stream = code >= 400
                                ? connection.getErrorStream()
                                : connection.getInputStream();
                             ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                            if (stream != null) {
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = stream.read(buffer)) >= 0) {
                                    ensureActive();
                                    localCall.checkValid();
                                    // Compared as a subtraction so the total never passes the cap.
                                    // With a cap of 10,000 and 8,192 collected, a further read of
                                    // 8,192 exceeds the 1,808 left and throws.
                                    if (read > maxResponseBytes - collected.size()) {
                                        throw new IllegalStateException("RESPONSE_TOO_LARGE");
                                    }
                                    collected.write(buffer, 0, read);
                                }
                            }
                            responseBytes = collected.toByteArray();
                        }
                        // An empty body yields an empty map. Otherwise it must parse as a JSON
                        // object, or the JSONException becomes INVALID_RESPONSE.
                        LinkedHashMap response =
                                responseBytes.length == 0
                                        ? new LinkedHashMap<>()
                                        : LocalNetworkClient.jsonToMap(
                                                new JSONObject(new String(
                                                        responseBytes,
                                                        StandardCharsets.UTF_8
                                                ))
                                        );
                        Map<String, String> responseHeaders = new LinkedHashMap<>();
                        // The header entry with a null key (the status line) is skipped, and
                        // repeated values are joined with ", ".
                        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                            if (header.getKey() != null) {
                                responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                            }
                        }
                        // The metadata keys are added after parsing, so they overwrite body fields
                        // with the same names.
                        response.put("_headers", responseHeaders);
                        response.put("_httpStatus", code);
                        response.put("_responseBytes", responseBytes.length);
                        // _body is added only for an empty response and then holds the empty
                        // array.
                        if (responseBytes.length == 0) {
                            response.put("_body", responseBytes);
                        }
                        // Last check, so a response that arrives after cancellation or a session
                        // change is reported as an error instead of a success.
                        ensureCurrent();
                        localCall.checkValid();
                        deliver(null, response);
                    }
                } finally {
                    // Runs after the try-with-resources has closed both leases.
                    if (connection != null) {
                        localCall.detachConnection(connection);
                    }
                }
            } catch (Throwable failure) {
                // A failure while closing must not hide the original error.
                try {
                    localCall.release(true);
                } catch (Throwable suppressed) {
                    failure.addSuppressed(suppressed);
                }
                throw failure;
            }
            localCall.release(true);
        } catch (Exception e) {
            // The cancellation conditions are tested first, so a socket error caused by a cancel
            // is still reported as CANCELLED and not with its own cause.
            String code = DoorUtils.transportErrorCode(hasBody(), "TRANSPORT_FAILED", committed);
            if (cancelled || client.closed || bridge.activeSession != endpoint
                    || !LocalNetworkClient.isSessionValid(client, endpoint) || !isEpochCurrent()) {
                code = DoorUtils.transportErrorCode(hasBody(), "CANCELLED", committed);
            } else if ("TLS_PIN_MISMATCH".equals(PairingSupport.toLocalErrorCode(e))) {
                code = "TLS_PIN_MISMATCH";
            } else if ("RESPONSE_TOO_LARGE".equals(e.getMessage())) {
                code = DoorUtils.transportErrorCode(hasBody(), "RESPONSE_TOO_LARGE", committed);
            } else if (e instanceof JSONException
                    || "REDIRECT_REJECTED".equals(e.getMessage())) {
                code = DoorUtils.transportErrorCode(hasBody(), "INVALID_RESPONSE", committed);
            } else if (e instanceof SocketTimeoutException) {
                code = DoorUtils.transportErrorCode(hasBody(), "TIMEOUT", committed);
            }
            deliver(code, null);
        } finally {
            // Cleared so that a later cancel() finds nothing to release.
            call = null;
        }
    }

    /**
     * Sets `cancelled` under the same lock as the commit in run(), releases any open operation,
     * and reports the code right away, adjusted for whether the request was committed.
     */
    public final void cancel(String code) {
        boolean didCommit;
        synchronized (this) {
            cancelled = true;
            didCommit = committed;
        }
        LocalHttpsOperation current = call;
        if (current != null) {
            current.release(true);
        }
        deliver(DoorUtils.transportErrorCode(hasBody(), code, didCommit), null);
    }

    /**
     * A null code means success with `response`; otherwise `response` is null.
     */
    public final void deliver(String code, LinkedHashMap response) {
        client.mainHandler.post(new ResultDeliveryTask(this, code, response, 1));
    }

    /**
     * Decided by the method alone: only GET and HEAD count as bodiless.
     */
    public final boolean hasBody() {
        return !"GET".equals(httpMethod) && !"HEAD".equals(httpMethod);
    }

    /**
     * Throws IllegalStateException("CANCELLED"), which run() maps to a CANCELLED code. An endpoint
     * without a soft-AP route skips the route-activity test.
     */
    public final void ensureActive() {
        if (cancelled
                || client.closed
                || bridge.activeSession != endpoint
                || endpoint.generation != CredentialStore.validCount.get()
                || !isEpochCurrent()
                || endpoint.network != null && !endpoint.network.isActive()) {
            throw new IllegalStateException("CANCELLED");
        }
    }

    /**
     * Adds the session-validity check on top of ensureActive(); the chunk and read loops call only
     * ensureActive().
     */
    public final void ensureCurrent() {
        ensureActive();
        if (!LocalNetworkClient.isSessionValid(client, endpoint)) {
            throw new IllegalStateException("CANCELLED");
        }
    }

    public final boolean isEpochCurrent() {
        return epoch == -1L || epoch == CredentialStore.invalidCount.get();
    }
}
