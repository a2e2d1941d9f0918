/*
 * Runs when one GATT step of a BleConnection times out; kind selects service discovery (0), MTU
 * negotiation (1) or the general GATT timeout (any other). Kinds 0 and 1 act only when isCurrent
 * confirms that the connection generation, GATT generation and gatt object captured at
 * construction still match. A timeout left over from an earlier connection therefore does nothing.
 * The default kind also clears the connection's gattTimeout reference before making the same
 * check.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

public final class GattTimeoutTask implements Runnable {
    public final int kind;
    public final BleConnection connection;
    public final long generation;
    public final BluetoothGatt gatt;
    public final long gattGeneration;

    public GattTimeoutTask(
            BleConnection connection,
            long generation,
            BluetoothGatt gatt,
            long gattGeneration,
            int kind) {
        this.kind = kind;
        this.connection = connection;
        this.generation = generation;
        this.gatt = gatt;
        this.gattGeneration = gattGeneration;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                boolean b;
                b = connection.isCurrent(generation, gattGeneration, gatt);
                if (b && connection.active) {
                    String serviceUuid;
                    connection.discoveryTimeout = null;
                    serviceUuid = connection.pendingServiceUuid;
                    // The pending service UUID is used only on the first attempt, with linkState 1
                    // and notification policy mode 1; it is cleared before selection so it cannot
                    // be used again.
                    if (serviceUuid != null && connection.retryCount == 0
                            && connection.linkState == 1 && connection.notificationPolicy.activeMode == 1) {
                        connection.pendingServiceUuid = null;
                        connection.selectService(gatt, serviceUuid, 0, false, false);
                        connection.finishDiscovery();
                    } else if (connection.retryCount == 0 && connection.linkState == 1) {
                        // Otherwise, on a first attempt with linkState 1, a step is started on the
                        // first known service found, and discovery finishes only if that step does
                        // not start.
                        b = connection.beginStep(gatt,
                                BleConnection.findService(gatt, BleConnection.knownServices), 4);
                        if (!b) {
                            connection.finishDiscovery();
                        }
                    } else {
                        connection.finishDiscovery();
                    }
                }
                return;
            case 1:
                b = connection.isCurrent(generation, gattGeneration, gatt);
                // Acts only when an MTU request was made and its callback is still awaited; it
                // records the timeout and carries on as if the MTU step had completed.
                if (b && connection.mtuRequested && connection.mtuPending) {
                    connection.recordEvent("mtu_callback_timeout");
                    connection.continueAfterMtu(gatt);
                }
                return;
            default:
                // Cleared before the currency check, so the reference is dropped even for a stale
                // timeout.
                connection.gattTimeout = null;
                if (connection.isCurrent(generation, gattGeneration, gatt) && connection.active) {
                    connection.onGattTimeout();
                }
                return;
        }
    }
}
