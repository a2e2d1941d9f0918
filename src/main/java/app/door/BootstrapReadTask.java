/*
 * Packages one GATT read result, with its status, characteristic UUID and value, as a Runnable
 * that hands it to BootstrapGattCallback.handleReadResult when run.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/** Delivers a buffered GATT result to its callback. */
public final class BootstrapReadTask implements Runnable {
  public final int kind;
  public final BootstrapGattCallback callback;
  public final BluetoothGatt gatt;
  public final UUID uuid;
  public final int status;
  public final byte[] value;

  public BootstrapReadTask(
      final int status,
      final int kind,
      final BluetoothGatt gatt,
      final BootstrapGattCallback callback,
      final UUID uuid,
      final byte[] value) {
    this.kind = kind;
    this.callback = callback;
    this.gatt = gatt;
    this.uuid = uuid;
    this.status = status;
    this.value = value;
  }

  @Override
  public final void run() {
    // Both branches make the same call, so kind does not change what run does.
    switch (kind) {
      case 0:
        callback.handleReadResult(gatt, uuid, status, value);
        break;
      default:
        callback.handleReadResult(gatt, uuid, status, value);
        break;
    }
  }
}
