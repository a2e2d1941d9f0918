package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class WriteRetryTask implements Runnable {
  public final BleConnection owner;
  public final long retryToken;
  public final long generation;
  public final BluetoothGatt gatt;
  public final long operationGeneration;
  public final BleConnectionState state;
  public final int writeKind;
  public final int pendingStatus;
  public final BluetoothGattCharacteristic characteristic;
  public final byte[] payload;

  public WriteRetryTask(
      BleConnection owner,
      long retryToken,
      long generation,
      BluetoothGatt gatt,
      long operationGeneration,
      BleConnectionState state,
      int writeKind,
      int pendingStatus,
      BluetoothGattCharacteristic characteristic,
      byte[] payload) {
    this.owner = owner;
    this.retryToken = retryToken;
    this.generation = generation;
    this.gatt = gatt;
    this.operationGeneration = operationGeneration;
    this.state = state;
    this.writeKind = writeKind;
    this.pendingStatus = pendingStatus;
    this.characteristic = characteristic;
    this.payload = payload;
  }

  @Override
  public void run() {
    BleConnection connection = owner;
    synchronized (connection.lock) {
      if (connection.activeToken != retryToken) return;
      // The pending write is cleared even when the write is then skipped as stale.
      connection.pendingWrite = null;
      if (!connection.isWriteCurrent(generation, operationGeneration, gatt)
          || !connection.sessionState.matches(state.stateCode, state.stateToken)
          || (writeKind == 3
              && connection.pendingStatus != pendingStatus)) {
        return;
      }
      connection.performWrite(gatt, characteristic, payload, writeKind);
    }
  }
}
