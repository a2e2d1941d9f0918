/*
 * Replays a captured GATT callback when run. Variants 0 and 1 forward a connection-state change or
 * an MTU change to a GattDelegateHolder's delegate, and any other variant calls
 * BootstrapGattCallback.onConnectionStateChange directly.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

final public class GattCallbackRunnable implements Runnable {

  public final int variant;
  /**
   * First int argument: the status for a connection-state change, or the MTU for onMtuChanged,
   * following the platform callback signatures.
   */
  public final int primary;
  /**
   * Second int argument: the new connection state, or the status for onMtuChanged.
   */
  public final int secondary;
  public final BluetoothGatt gatt;
  public final BluetoothGattCallback callback;

  public GattCallbackRunnable(BluetoothGattCallback callback, BluetoothGatt gatt, int primary, int secondary, int variant) {
    this.variant = variant;
    this.callback = callback;
    this.gatt = gatt;
    this.primary = primary;
    this.secondary = secondary;
  }

  public void run() {
      switch (this.variant) {
        case 0 -> {
          // The cast throws ClassCastException if the callback is not the type this variant
          // expects.
          GattDelegateHolder holder = (GattDelegateHolder) this.callback;
          holder.delegate.onConnectionStateChange(this.gatt, this.primary, this.secondary);
        }
        case 1 -> {
          GattDelegateHolder holder = (GattDelegateHolder) this.callback;
          holder.delegate.onMtuChanged(this.gatt, this.primary, this.secondary);
        }
        default -> {
          BootstrapGattCallback bootstrap = (BootstrapGattCallback) this.callback;
          bootstrap.onConnectionStateChange(this.gatt, this.primary, this.secondary);
        }
      }
  }
}
