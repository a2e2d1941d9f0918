/*
 * Takes over after the first Wi-Fi apply attempt reports back. A stale operation is ignored, and
 * any outcome other than 1 aborts the root session. For outcome 1 it installs a new
 * BootstrapBleClient and starts it in mode 1 with the door UUID as hex and the validated 32-byte
 * bootstrap public key. When the credentials or key are missing, PendingCallback receives failure
 * 9 instead.
 */
package app.door;

import app.door.transaction.KeyConfig;

import java.util.Arrays;

/**
 * Runs after the first Wi-Fi apply attempt and starts the BLE bootstrap client only if that
 * attempt reported outcome 1.
 */
public final class DeferredWifiApply implements Runnable {
    public final FirstWifiAttempt attempt;
    public final long operationId;
    public final int outcome;
    public final KeyConfig config;

    public DeferredWifiApply(FirstWifiAttempt attempt, long operationId, int outcome, KeyConfig config) {
        this.attempt = attempt;
        this.operationId = operationId;
        this.outcome = outcome;
        this.config = config;
    }

    @Override
    public final void run() {
        RootSession rootSession = this.attempt.session;
        // When the session no longer owns this operation the task does nothing, so a late run
        // after a restart neither aborts nor starts anything.
        if (!RootSession.ensureSessionValid(rootSession, operationId)) {
            return;
        }
        if (this.outcome != 1) {
            rootSession.abortOperation(operationId,
                    "FIRST_WIFI_APPLY_FAILED");
            return;
        }
        // The new client replaces the session's active link before the checks below, so it is
        // installed even when the callback then fails with 9.
        BootstrapBleClient bootstrapBleClient = rootSession.activeLink = new BootstrapBleClient(rootSession.appContext);
        RootCredentialQr rootCredentialQr = rootSession.credentials;
        byte[] publicKey = P256PublicKeyValidator.validatePublicKey(
                (byte[]) this.config.owner);
        PendingCallback callback = new PendingCallback(rootSession, operationId, 1);
        // The validated key must be exactly 32 bytes; any other length, like a null key, goes to
        // failure 9.
        if (rootCredentialQr != null && publicKey != null && publicKey.length == 32) {
            byte[] doorUuid = rootCredentialQr.getDoorUuid();
            try {
                bootstrapBleClient.start(
                        AutoDoorUnlockSettings.toHex(doorUuid),
                        1,
                        publicKey,
                        callback,
                        rootCredentialQr,
                        null,
                        null,
                        null,
                        null,
                        null);
            } finally {
                // The door UUID bytes are zeroed once start returns or throws, so the copy does not
                // outlive this call.
                Arrays.fill(doorUuid, (byte) 0);
            }
        } else {
            callback.onFailure(9);
        }
    }
}
