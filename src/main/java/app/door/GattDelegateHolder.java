/*
 * Receives Android GATT callbacks and turns each one into a task posted to the owning connection's
 * handler, so all handling runs on that handler's thread in the order the callbacks arrived.
 * Characteristic bytes are copied before posting, so the task sees the value as it was when the
 * callback fired. Shared task classes are told apart by a trailing int. Connection state and MTU
 * go to GattCallbackRunnable, and characteristic and descriptor writes go to GattWriteTask.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

public final class GattDelegateHolder extends BluetoothGattCallback {
    public final BluetoothGattCallback delegate;
    public final BleConnection connection;

    public GattDelegateHolder(BleConnection connection, GattCallbackRelay delegate) {
        this.connection = connection;
        this.delegate = delegate;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        connection.handler.post(new GattCallbackRunnable(this, gatt, status, newState, 0));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        connection.handler.post(new CallbackRunnable(this, gatt, status, 1));
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A null characteristic or a null value becomes an empty array, so the read task always
        // gets a non-null value along with the status.
        byte[] value = characteristic != null && characteristic.getValue() != null
                ? Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length)
                : new byte[0];
        connection.handler.post(new CharacteristicReadTask(this, gatt, characteristic, value, status));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        // Unlike a read, a notification without a value is dropped and nothing is posted.
        if (characteristic == null || characteristic.getValue() == null) {
            return;
        }
        byte[] value = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
        connection.handler.post(new DeferredTask(this, gatt, characteristic, value, 0));
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        connection.handler.post(new GattWriteTask(this, gatt, characteristic, status, 0));
    }

    @Override
    public void onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        connection.handler.post(new GattWriteTask(this, gatt, descriptor, status, 1));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // The MTU goes in the slot that onConnectionStateChange uses for status, and status goes
        // in the newState slot. The final 1 marks this variant.
        connection.handler.post(new GattCallbackRunnable(this, gatt, mtu, status, 1));
    }
}
