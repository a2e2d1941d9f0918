/*
 * Runs one LAN pairing exchange with a chosen endpoint and posts the outcome to the owner's
 * handler. run binds to Wi-Fi, opens a local HTTPS operation, performs the pairing through
 * PairingSupport and passes the response map or an error code to finish. finish always posts a
 * DeferredTask of kind 1. The attempt counts as cancelled when cancel was called, the controller
 * closed, or either credential count changed since construction, and throwIfCancelled checks this
 * between steps.
 */
package app.door;

import app.channels.MethodResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class PairingAttempt implements Runnable {
    public final LanDiscoveryController owner;
    public final DeferredCallTask watchdogTask;
    public final PairingEndpoint candidate;
    public final JSONObject request;
    public final MethodResult callback;
    public final long startEpoch;
    public final long startGeneration;
    /**
     * Both fields are volatile so that cancel, when called from another thread, sees the current
     * operation, and run sees the cancelled flag.
     */
    public volatile boolean cancelled;
    public volatile LocalHttpsOperation operation;

    public PairingAttempt(LanDiscoveryController owner, PairingEndpoint candidate, JSONObject request, MethodResult callback, long startEpoch) {
        this.owner = owner;
        // The watchdog wraps this attempt as DeferredCallTask kind 1, while performLanPairing
        // receives a separate kind 0 task.
        this.watchdogTask = new DeferredCallTask(this, 1);
        this.candidate = candidate;
        this.request = request;
        this.callback = callback;
        this.startEpoch = startEpoch;
        // This count is paired with startEpoch, which is compared with the valid count, so a
        // change in either credential counter cancels the attempt.
        this.startGeneration = CredentialStore.invalidCount.get();
    }

    public void cancel() {
        this.cancelled = true;
        LocalHttpsOperation operation = this.operation;
        if (operation != null)
            operation.release(true);
        // The cancellation result is posted right away rather than waiting for run to notice the
        // flag.
        this.finish(null, "LAN_PAIRING_CANCELLED", null);
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            this.throwIfCancelled();
            PairingNetwork network = LocalHttpsClient.bindWifi(this.owner.context);
            LocalHttpsOperation transport = LocalHttpsClient.runOperation(network, "flutter_lan_pake", this.owner.sequence.getAndIncrement(), 8000L, 2, true);
            try {
                // The operation is published so cancel can release the transport while the
                // request is in progress.
                this.operation = transport;
                this.throwIfCancelled();
                JSONObject response = PairingSupport.performLanPairing(network, this.candidate, this.request, transport, new DeferredCallTask(this, 0));
                this.throwIfCancelled();
                this.finish(LocalNetworkClient.jsonToMap(response), null, null);
            } catch (Throwable failure) {
                // On failure the transport is released and any release error is attached as
                // suppressed, so the original failure still reaches the outer catch.
                try {
                    transport.release(true);
                } catch (Throwable suppressed) {
                    failure.addSuppressed(suppressed);
                }
                throw failure;
            }
            transport.release(true);
        } catch (Exception e) {
            // A failure while the attempt is still live keeps its normalized message as the code.
            // After cancellation, a controller close or a credential change, every failure reports
            // LAN_PAIRING_CANCELLED.
            String errorCode = !this.cancelled
                    && !this.owner.closed
                    && this.startEpoch == CredentialStore.validCount.get()
                    && this.startGeneration == CredentialStore.invalidCount.get() ?
                    LanDiscoveryController.normalizeErrorCode(e.getMessage()) : "LAN_PAIRING_CANCELLED";
            HashMap<String, Object> details = null;
            // Only HttpFailure adds details, and a zero status or zero retry delay is left out.
            // For example, status 429 with retryAfterMs 0 gives {httpStatus=429}.
            if (e instanceof HttpFailure) {
                details = new HashMap<>();
                int httpStatus = ((HttpFailure) e).httpStatus;
                if (httpStatus != 0) {
                    details.put("httpStatus", httpStatus);
                }
                long retryAfterMs = ((HttpFailure) e).retryAfterMs;
                if (retryAfterMs != 0) {
                    details.put("retryAfterMs", retryAfterMs);
                }
            }
            this.finish(null, errorCode, details);
        } finally {
            // The field is cleared on every exit, so cancel no longer releases a transport that
            // run has finished with.
            this.operation = null;
        }
    }

    public void finish(LinkedHashMap response, String errorCode, HashMap details) {
        this.owner.handler.post(new DeferredTask(this, errorCode, details, response, 1));
    }

    public void throwIfCancelled() {
        if (this.cancelled
                || this.owner.closed
                || this.startEpoch != CredentialStore.validCount.get()
                || this.startGeneration != CredentialStore.invalidCount.get()) {
            throw new IllegalStateException("LAN_PAIRING_CANCELLED");
        }
    }
}
