package app.door;

import android.bluetooth.BluetoothGatt;

/**
 * Brings the signed request computed on the executor back to the connection's handler: kind 0
 * carries the frame to write, kind 1 the error that stopped the computation.
 */
public final class ProofResultTask implements Runnable {
    public final BleConnection owner;
    public final long generation;
    public final BluetoothGatt gatt;
    public final long deadline;
    public final BleConnectionState state;
    public final TimedPayload challenge;
    public final Object result;
    public final int kind;

    public ProofResultTask(BleConnection owner, long generation, BluetoothGatt gatt, long deadline,
            BleConnectionState state, TimedPayload challenge, Object result, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.gatt = gatt;
        this.deadline = deadline;
        this.state = state;
        this.challenge = challenge;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A proof computed for an earlier operation or link is dropped.
        if (!owner.isCurrentLink(generation, state.operationGeneration, gatt)) return;
        // For kind 0 the result is the frame bytes; for kind 1 it is the error, logged through
        // String.valueOf so null prints as "null".
        if (kind == 0) {
            owner.writeProof(gatt, (byte[]) result);
        } else {
            owner.recordEvent("proof_failed", "proof_failed", 0, 0, String.valueOf(result));
            // Error 7 ends the operation only after the proof failure is recorded.
            owner.finishWithError(7);
        }
    }
}
