package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class GattWriteTask2 implements Runnable {
  public final BleConnection owner;
  public final long expectedToken;
  public final long expectedSequence;
  public final BluetoothGatt gatt;
  public final long sequence;
  public final BleConnectionState session;
  public final int status;
  public final int statusExtra;
  public final BluetoothGattCharacteristic characteristic;
  public final byte[] payload;

  public GattWriteTask2(
      BleConnection owner,
      long expectedToken,
      long expectedSequence,
      BluetoothGatt gatt,
      long sequence,
      BleConnectionState session,
      int status,
      int statusExtra,
      BluetoothGattCharacteristic characteristic,
      byte[] payload) {
    this.owner = owner;
    this.expectedToken = expectedToken;
    this.expectedSequence = expectedSequence;
    this.gatt = gatt;
    this.sequence = sequence;
    this.session = session;
    this.status = status;
    this.statusExtra = statusExtra;
    this.characteristic = characteristic;
    this.payload = payload;
  }

  @Override
  public void run() {
    BleConnection connection = owner;
    synchronized (connection.lock) {
      if (connection.activeToken != expectedToken) return;
      // The pending write is cleared even when the write is then skipped as stale.
      connection.pendingWrite = null;
      if (!connection.isWriteCurrent(expectedSequence, sequence, gatt)
          || !connection.sessionState.matches(session.stateCode, session.stateToken)
          || (status == 3
              && connection.pendingStatus != statusExtra)) {
        return;
      }
      connection.performWrite(gatt, characteristic, payload, status);
    }
  }
}
