package app.door;

import android.bluetooth.BluetoothGatt;

/**
 * Runs one delayed GATT retry only if it is still the pending step and the session, token, state,
 * attempt and flags are unchanged since it was scheduled.
 */
public final class GattStepTask implements Runnable {

    public final BleConnection owner;
    public final long sessionId;
    public final BluetoothGatt gatt;
    public final long token;
    public final BleConnectionState target;
    public final int attempt;

    public GattStepTask(BleConnection owner, long sessionId, BluetoothGatt gatt, long token, BleConnectionState target, int attempt) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.gatt = gatt;
        this.token = token;
        this.target = target;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (owner.pendingStep != this) {
            return;
        }
        // Cleared before the checks, so a stale step is still consumed and never runs again.
        owner.pendingStep = null;
        if (owner.isActiveStep(sessionId, token, gatt)
                && owner.sessionState.matches(target.sessionGeneration, target.operationGeneration)
                && owner.attemptEpoch == attempt
                && !owner.released && !owner.failed) {
            owner.retryStep(gatt, attempt);
        }
    }
}
