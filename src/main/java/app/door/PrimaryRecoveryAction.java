package app.door;

import java.util.Arrays;

/**
 * Runs the root_recovery operation once its maintenance lease is granted: a TLS handshake with
 * protocol version 11, then the primary-recovery proof over the request id and the new app key
 * hash, accepted by the door with PRIMARY_RECOVERY_QR_PROOF_ACCEPTED.
 */
public final class PrimaryRecoveryAction implements LongResultCallback {
    public final RootSession session;
    public final byte[] requestId;
    public final byte[] appKeyHash;

    public PrimaryRecoveryAction(RootSession session, byte[] requestId, byte[] appKeyHash) {
        this.session = session;
        this.requestId = requestId;
        this.appKeyHash = appKeyHash;
    }

    @Override
    public void onResult(long operationId) {
        RootSession session = this.session;
        session.requireGrant("primaryRecovery");
        BootstrapBleClient client = new BootstrapBleClient(session.appContext);
        // The client becomes the active link before validation, so the failure path below also
        // leaves it set.
        session.activeLink = client;
        RootCredentialQr credentials = session.credentials;
        PendingCallback pending = new PendingCallback(session, operationId, 2);
        // Request id must be 16 bytes and app key hash 32 bytes; bad input fails as error 9 on the
        // client's handler rather than throwing here.
        if (credentials == null || requestId == null || requestId.length != 16
                || appKeyHash == null || appKeyHash.length != 32) {
            client.handler.post(new FailureDispatch(pending, 9, 0));
            return;
        }
        byte[] account = credentials.getDoorUuid();
        try {
            client.start(AutoDoorUnlockSettings.toHex(account), 1, appKeyHash, null, credentials, requestId,
                    pending, null, null, null);
        } finally {
            // The door UUID bytes are wiped even when start throws; the hex string passed on is
            // not.
            Arrays.fill(account, (byte) 0);
        }
    }
}
