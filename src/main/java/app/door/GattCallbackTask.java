/*
 * Replays one GATT callback when run, carrying its arguments so the event can be handed to another
 * thread. Kind 0 calls onMtuChanged and any other kind calls onConnectionStateChange.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

public final class GattCallbackTask implements Runnable {
    public final int kind;
    public final BootstrapGattCallback callback;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public GattCallbackTask(BootstrapGattCallback bootstrapGattCallback, BluetoothGatt bluetoothGatt, int status, int newState, int kind) {
        this.kind = kind;
        this.callback = bootstrapGattCallback;
        this.gatt = bluetoothGatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The fields go in onMtuChanged's order, so for kind 0 the status field carries
                // the MTU and newState carries the GATT status.
                this.callback.onMtuChanged(this.gatt, this.status, this.newState);
                break;
            default:
                this.callback.onConnectionStateChange(this.gatt, this.status, this.newState);
                break;
        }
    }
}
