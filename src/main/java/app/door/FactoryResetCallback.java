/*
 * Runs a factory reset once an operation generation is granted. The stored credentials must still
 * name the same door, member and credential as the ones captured at construction, otherwise the
 * operation is aborted as an owner change. A fresh BootstrapBleClient becomes the root session's
 * active link. It is then either started with the 16-byte reset key and IDs, or handed a failure
 * through its handler when any input is missing or the wrong size.
 */
package app.door;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashMap;

public final class FactoryResetCallback implements LongResultCallback {

    public final RootSession service;
    public final byte[] key;
    public final byte[] credentialId;
    public final byte[] memberId;

    public FactoryResetCallback(RootSession rootSession, byte[] factoryResetKey, byte[] credentialId, byte[] memberId) {
        this.service = rootSession;
        this.key = factoryResetKey;
        this.credentialId = credentialId;
        this.memberId = memberId;
    }

    @Override
    public final void onResult(long generation) {
        RootSession service = this.service;
        // The grant is checked before any credentials are read or any BLE work starts.
        service.requireGrant("factoryReset");
        Context context = service.appContext;
        LinkedHashMap credential = CredentialStore.readCredentials(context);
        if (credential == null || !Arrays.equals((byte[]) credential.get("doorUuid"), service.credentials.getDoorUuid()) || !Arrays.equals((byte[]) credential.get("memberId"), memberId) || !Arrays.equals((byte[]) credential.get("credentialId"), credentialId)) {
            service.abortOperation(generation, "ROOT_OWNER_CHANGED");
            return;
        }

        BootstrapBleClient bleClient = new BootstrapBleClient(context);
        // The client is recorded as the active link before the input checks, so it is set on the
        // failure path as well.
        service.activeLink = bleClient;
        RootCredentialQr credentialSource = service.credentials;
        // The PendingCallback ties results to this generation. Kind 3 is passed through unchanged.
        PendingCallback pending = new PendingCallback(service, generation, 3);
        if (credentialSource == null || key == null || key.length != 16 || credentialId == null || credentialId.length != 16 || memberId == null || memberId.length != 16) {
            // The failure is posted to the client's handler rather than reported inline, so it
            // arrives on the same thread as the client's other callbacks.
            FailureDispatch failureTask = new FailureDispatch(pending, 9, 0);
            bleClient.handler.post(failureTask);
        } else {
            byte[] doorUuid = credentialSource.getDoorUuid();
            try {
                // Math.min(180000, 300000) is 180000, so the client gets a 3-minute timeout.
                bleClient.timeoutMillis = Math.min(180000L, 300000L);
                bleClient.start(AutoDoorUnlockSettings.toHex(doorUuid), 1, null, null, credentialSource, null, pending, key, credentialId, memberId);
            } finally {
                // The door UUID copy is zeroed even if start throws.
                java.util.Arrays.fill(doorUuid, (byte) 0);
            }
        }
    }

}
