/*
 * A delayed retry for one GATT step of a BleConnection. When run, it acts only if it is still the
 * owner's pendingStep. It calls retryStep only if every generation, the GATT object and the
 * attempt epoch captured at creation still match, and the owner is neither released nor failed.
 * Any mismatch drops the task silently, so a stale retry never touches a newer connection.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

public final class GattStepTask implements Runnable {

    public final BleConnection owner;
    public final long generation;
    public final BluetoothGatt gatt;
    public final long gattGeneration;
    public final BleConnectionState state;
    public final int attempt;

    public GattStepTask(BleConnection owner, long generation, BluetoothGatt gatt, long gattGeneration, BleConnectionState state, int attempt) {
        this.owner = owner;
        this.generation = generation;
        this.gatt = gatt;
        this.gattGeneration = gattGeneration;
        this.state = state;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (owner.pendingStep != this) {
            return;
        }
        // Cleared before the checks, so a task that fails them still frees the slot.
        owner.pendingStep = null;
        if (owner.isActiveStep(generation, gattGeneration, gatt)
                && owner.sessionState.matches(state.sessionGeneration, state.operationGeneration)
                && owner.attemptEpoch == attempt
                && !owner.released && !owner.failed) {
            owner.retryStep(gatt, attempt);
        }
    }
}
