/*
 * Holds one BLE session with a door that writes a command, possibly split into chunks, and reads
 * status and result characteristics. Bluetooth callbacks post tasks to the handler, and writes
 * land in GattWriteTask's default branch, which moves the numeric state forward. On each callback
 * the session checks that its connection and its captured credential id, door UUID and device key
 * still match the stored settings. Any failure goes through fail, which shuts everything down once
 * and reports to the owning DoorOtaSession; state 10 marks a torn-down session.
 */
package app.door;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SoftApBleSession extends BluetoothGattCallback implements AutoCloseable {
   public final Context context;
   public final Handler handler;
   public final BluetoothDevice device;
   public final OperationCheck operationCheck;
   public final DoorOperationCallback session;
   /**
    * Single-thread executor; shutdown stops it with shutdownNow.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(6));
   public final SoftApTimeoutTask timeoutTask = new SoftApTimeoutTask(this, 0);
   public BluetoothGatt gatt;
   public byte[] credentialId;
   public byte[] doorUuid;
   public byte[] deviceKey;
   public BluetoothGattCharacteristic statusCharacteristic;
   public BluetoothGattCharacteristic commandCharacteristic;
   public BluetoothGattCharacteristic resultCharacteristic;
   /**
    * Numeric protocol state: GattWriteTask moves 4 to 5 and 7 to 8, and shutdown sets 10.
    */
   public int state = 1;
   public int mtu;
   public int phase;
   /**
    * When true, fail cancels the owner instead of failing it.
    */
   public boolean notified;
   public boolean closed;
   public long startedAt;
   /**
    * Command chunks written in order; chunkIndex is the one last written.
    */
   public List chunks;
   public int chunkIndex;
   /**
    * Extra delayed task that shutdown removes along with the timeout.
    */
   public SoftApTimeoutTask pendingTask;

   public SoftApBleSession(Context context, Handler handler, BluetoothDevice device, OperationCheck operationCheck, DoorOperationCallback session) {
      this.context = context.getApplicationContext();
      this.handler = handler;
      this.device = device;
      this.operationCheck = operationCheck;
      this.session = session;
   }

   public void armTimeout() {
      this.handler.removeCallbacks(this.timeoutTask);
      // Each call replaces the pending timeout, pushing the deadline 12 seconds out.
      this.handler.postDelayed(this.timeoutTask, 12000L);
   }

   public void fail(String error) {
      // closed makes fail run once; later calls, or calls after close, do nothing.
      if (this.closed) {
         return;
      }
      this.closed = true;
      // Read before shutdown so the notified state at the moment of failure decides between cancel
      // and fail.
      boolean alreadyNotified = this.notified;
      this.shutdown();
      DoorOperationCallback session = this.session;
      DoorOtaSession otaSession = (DoorOtaSession)session.session;
      // Nothing is reported when the owner has moved on, meaning its generation differs from this
      // callback's timeoutMs or its mode is null.
      if (otaSession.generation != session.timeoutMs || otaSession.mode == null) {
         return;
      }
      if (alreadyNotified) {
         otaSession.cancel(error);
      } else {
         otaSession.fail(session.timeoutMs, error);
      }
   }

   public boolean isValid(BluetoothGatt callback) {
      // shutdown sets state 10, so callbacks arriving after teardown are dropped here.
      if (this.closed || this.state == 10 || callback != this.gatt) {
         return false;
      }
      // A false operationCheck, any of the three values differing from settings, or an exception
      // while reading them all lead to fail below.
      if (this.operationCheck.getAsBoolean()) {
         Context ctx = this.context;
         try {
            if (Arrays.equals(this.credentialId, AutoDoorUnlockSettings.getHexPrefBytes(ctx, "credential_id"))
                && Arrays.equals(this.doorUuid, AutoDoorUnlockSettings.getHexPrefBytes(ctx, "door_uuid"))
                && Arrays.equals(this.deviceKey, AutoDoorUnlockSettings.getMemberIdBytes(ctx))) {
               return true;
            }
         }
         catch (Exception error) {
            // Ignored
         }
      }
      this.fail("CREDENTIAL_UNAVAILABLE");
      return false;
   }

   @Override
   public void close() {
      // Unlike fail, close tears down without reporting to the owner.
      if (this.closed) {
         return;
      }
      this.closed = true;
      this.shutdown();
   }

   public void readStatus(BluetoothGattCharacteristic characteristic) {
      boolean started = false;
      try {
         // A SecurityException leaves started false, so it is handled like a read that did not
         // start.
         started = this.gatt.readCharacteristic(characteristic);
      }
      catch (SecurityException error) {
         // Ignored
      }
      if (!started) {
         this.fail("SOFTAP_BLE_READ_FAILED");
      }
   }

   public void writeChunk(BluetoothGattCharacteristic characteristic, byte[] data) {
      // Write with response, so GattWriteTask receives the completion that advances the state.
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      characteristic.setValue(data);
      boolean started = false;
      try {
         started = this.gatt.writeCharacteristic(characteristic);
      }
      catch (SecurityException error) {
         // Ignored
      }
      if (!started) {
         this.fail("SOFTAP_BLE_WRITE_UNCONFIRMED");
      }
   }

   @Override
   public void onCharacteristicRead(BluetoothGatt callback, BluetoothGattCharacteristic characteristic, int status) {
      // Copies the value because the characteristic can change before the handler runs.
      byte[] data = characteristic.getValue() == null ? null : characteristic.getValue().clone();
      CharacteristicReadTask task = new CharacteristicReadTask(this, callback, status, data, characteristic);
      this.handler.post(task);
   }

   @Override
   public void onCharacteristicWrite(BluetoothGatt callback, BluetoothGattCharacteristic characteristic, int status) {
      // opType 5 routes to GattWriteTask's default branch.
      GattWriteTask task = new GattWriteTask(this, callback, characteristic, status, 5);
      this.handler.post(task);
   }

   @Override
   public void onConnectionStateChange(BluetoothGatt callback, int status, int newState) {
      SoftApGattTask task = new SoftApGattTask(this, callback, status, newState, 1);
      this.handler.post(task);
   }

   @Override
   public void onMtuChanged(BluetoothGatt callback, int mtu, int status) {
      SoftApGattTask task = new SoftApGattTask(this, callback, status, mtu, 0);
      this.handler.post(task);
   }

   @Override
   public void onServicesDiscovered(BluetoothGatt callback, int status) {
      CallbackRunnable task = new CallbackRunnable(this, callback, status, 7);
      this.handler.post(task);
   }

   public void shutdown() {
      // State 10 is set first, so isValid rejects any task already queued on the handler.
      this.state = 10;
      Handler handler = this.handler;
      handler.removeCallbacks(this.timeoutTask);
      if (this.pendingTask != null) {
         handler.removeCallbacks(this.pendingTask);
      }
      this.pendingTask = null;
      // shutdownNow interrupts running work and drops queued tasks.
      this.executor.shutdownNow();
      BluetoothGatt current = this.gatt;
      // Cleared before the connection calls so callbacks from the old connection no longer match.
      this.gatt = null;
      if (current != null) {
         try {
            current.disconnect();
         }
         catch (SecurityException error) {
            // Ignored
         }
         try {
            current.close();
         }
         catch (SecurityException error) {
            // Ignored
         }
      }
      // Zeroes the credential id bytes in place once the session ends.
      if (this.credentialId != null) {
         Arrays.fill(this.credentialId, (byte)0);
      }
   }
}
