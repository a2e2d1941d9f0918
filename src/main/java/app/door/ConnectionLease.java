/*
 * Holds a manual door controller's use of a BLE connection for one operation. The constructor
 * snapshots the device only when the connection is GATT-connected, has its services ready and is
 * on its current link, and it records the valid credential count. isCurrent reports whether the
 * operation is still the controller's live phase-3 operation under that same count. close must run
 * on the main thread; it ends the controller's phase and then runs any cleanup task once.
 */
package app.door;

import android.bluetooth.BluetoothDevice;

public final class ConnectionLease implements AutoCloseable {
    public final long operationId;
    public final long generation;
    public final BleConnection connection;
    public final BluetoothDevice device;
    public final ManualDoorController owner;
    public boolean closed;
    public boolean pending;
    public boolean connected;
    public ConnectionResultTask cleanup;

    public ConnectionLease(long operationId, BleConnection connection, ManualDoorController owner) {
        this.owner = owner;
        this.operationId = operationId;
        // This count is captured here so that a later change to the valid credential count makes
        // isCurrent return false.
        this.generation = CredentialStore.validCount.get();
        this.connection = connection;
        BluetoothDevice device = null;
        if (connection != null && connection.gattConnected && connection.device != null && connection.servicesReady && connection.isCurrentLink(connection.linkToken))
            device = connection.device;
        this.device = device;
    }

    public boolean isCurrent() {
        // An operation id of 0 is never current.
        if (this.closed || this.operationId == 0L
                || this.operationId != this.owner.state.operationId
                || this.owner.state.phase != 3)
            return false;
        return this.generation == CredentialStore.validCount.get();
    }

    @Override
    public void close() {
        ManualDoorController.checkMainThread();
        // Repeated close calls return here, so the controller and the cleanup task are touched
        // once.
        if (this.closed)
            return;
        this.closed = true;
        // The cleanup task is detached before the controller is updated and runs last. It runs
        // even when the lease no longer matches the controller's operation.
        ConnectionResultTask connectionResultTask = this.cleanup;
        this.cleanup = null;
        if (this.owner.operationId == this.operationId
                && this.operationId == this.owner.state.operationId
                && this.owner.state.phase != 1) {
            this.owner.state.phase = 4;
            if (this.owner.serviceHold != null)
                this.owner.runGuarded(this.operationId, new CloseOrRetryTask(this, 1));
            else
                this.owner.finishMaintenance(this.operationId);
        }
        if (connectionResultTask != null)
            connectionResultTask.run();
    }
}
