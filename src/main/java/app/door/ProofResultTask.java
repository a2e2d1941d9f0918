package app.door;

import android.bluetooth.BluetoothGatt;

/**
 * Brings the signed request computed on the executor back to the connection's handler: kind 0
 * carries the frame to write, kind 1 the error that stopped the computation.
 */
public final class ProofResultTask implements Runnable {
    public final BleConnection owner;
    public final long sessionId;
    public final BluetoothGatt gatt;
    public final long deadline;
    public final BleConnectionState profile;
    public final TimedPayload request;
    public final Object result;
    public final int kind;

    public ProofResultTask(BleConnection owner, long sessionId, BluetoothGatt gatt, long deadline,
            BleConnectionState profile, TimedPayload request, Object result, int kind) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.gatt = gatt;
        this.deadline = deadline;
        this.profile = profile;
        this.request = request;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A proof computed for an earlier operation or link is dropped.
        if (!owner.isCurrentLink(sessionId, profile.operationGeneration, gatt)) return;
        if (kind == 0) {
            owner.writeProof(gatt, (byte[]) result);
        } else {
            owner.recordEvent("proof_failed", "proof_failed", 0, 0, String.valueOf(result));
            owner.finishWithError(7);
        }
    }
}
