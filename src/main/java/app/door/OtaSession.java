/*
 * Runs one BLE firmware upload for DoorOtaSession as a GATT callback. Every Bluetooth callback
 * copies what it needs and posts a task to the owner's handler, so the transfer logic in
 * GattWriteTask and the other tasks runs there rather than on the callback thread. Transfer state
 * sits in public fields shared with those tasks: step names the acknowledgement awaited, image
 * tracks the bytes sent, and pendingChunkLength records the chunk in flight. Each read or write
 * rearms a 20-second timeout, and close releases the timer, the image stream and the GATT
 * connection.
 */
package app.door;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import app.channels.MethodResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OtaSession extends BluetoothGattCallback implements AutoCloseable {
   public final DoorOtaSession owner;
   /**
    * Operation id; the session counts as current only while it equals owner.generation.
    */
   public final long token;
   public final BluetoothDevice device;
   public final FirmwareInfo imageInfo;
   public final byte[] imageData;
   public final boolean resume;
   public final DelayedTask timeoutTask;
   public BluetoothGatt gatt;
   public BluetoothGattCharacteristic controlCharacteristic;
   public BluetoothGattCharacteristic dataCharacteristic;
   public BluetoothGattCharacteristic statusCharacteristic;
   public OtaImageTransfer image;
   /**
    * Names the awaited completion, such as begin_ack, data_ack or finish_ack; GattWriteTask
    * matches it against the written characteristic.
    */
   public String step = "connect";
   public int pendingChunkLength;
   public int attempts;
   /**
    * Set after the first successful write so that write's progress report is published once.
    */
   public boolean writeStarted;
   /**
    * -1 makes the first reportProgress call publish, even at 0 percent.
    */
   public int lastPercent = -1;

   public OtaSession(DoorOtaSession parent, long operationId, BluetoothDevice device, FirmwareInfo image, byte[] data, boolean allowResume) {
      this.owner = parent;
      this.token = operationId;
      this.device = device;
      this.imageInfo = image;
      this.imageData = data;
      this.resume = allowResume;
      this.timeoutTask = new DelayedTask(this, operationId, 4);
   }

   public void armTimeout() {
      DoorOtaSession parent = this.owner;
      Handler handler = parent.handler;
      // Removing before posting keeps one pending timeout, so each call pushes the deadline 20
      // seconds out.
      handler.removeCallbacks(this.timeoutTask);
      handler.postDelayed(this.timeoutTask, 20000L);
   }

   public boolean isCurrent(BluetoothGatt callback) {
      // A session that was replaced on the owner, belongs to an older generation or whose owner is
      // closed is stale and is ignored without failing.
      if (this.owner.bleTransfer != this || this.token != this.owner.generation || this.owner.closed) {
         return false;
      }
      if (!this.owner.isCurrent(this.token)) {
         this.owner.fail(this.token, "CREDENTIAL_SCOPE_CHANGED");
         return false;
      }
      return callback == this.gatt;
   }

   public void reportProgress() {
      OtaImageTransfer image = this.image;
      long sent = image.sentLength;
      long totalSize = this.imageInfo.sizeBytes;
      // Percent is based on imageInfo.sizeBytes as the total. For example, 500 of 2000 gives 25.
      // Repeated values are not published again.
      int percent = (int)(100L * sent / totalSize);
      if (percent == this.lastPercent) {
         return;
      }
      this.lastPercent = percent;
      this.owner.publishStatus("sending", totalSize, sent, true, null);
   }

   @Override
   public void close() {
      this.owner.handler.removeCallbacks(this.timeoutTask);
      BluetoothGatt current = this.gatt;
      // gatt is cleared before the connection calls, so isCurrent rejects any callback the old
      // connection still delivers.
      this.gatt = null;
      // Phase 5 is left alone; any other phase is set to 6 and the image stream closed.
      if (this.image != null && this.image.phase != 5) {
         this.image.phase = 6;
         try {
            this.image.stream.close();
         }
         catch (IOException e) {
            // Ignored
         }
      }
      if (current != null) {
         try {
            // disconnect precedes close; a SecurityException from either, which Android throws
            // when Bluetooth permission is missing, is ignored so teardown continues.
            current.disconnect();
         }
         catch (SecurityException e) {
            // Ignored
         }
         try {
            current.close();
         }
         catch (SecurityException e) {
            // Ignored
         }
      }
   }

   public void readStatus() {
      DoorOtaSession parent = this.owner;
      long operationId = this.token;
      if (!parent.isCurrent(operationId)) {
         parent.fail(operationId, "CREDENTIAL_SCOPE_CHANGED");
         return;
      }
      this.armTimeout();
      // A false return means the read was not started, so the operation fails at once.
      if (!this.gatt.readCharacteristic(this.statusCharacteristic)) {
         parent.fail(operationId, "BLE_OTA_STATUS_READ_FAILED");
      }
   }

   public void sendNextChunk() {
      OtaImageTransfer image = this.image;
      image.setPhase(3);
      // Capacity is the smaller of chunkSize and the bytes left: chunkSize 20, totalLength 990 and
      // sentLength 980 give 10.
      int capacity = (int)Math.min(image.chunkSize, image.totalLength - image.sentLength);
      byte[] rawBytes = new byte[capacity];
      int offset = 0;
      // Loops until the buffer is full because read may return fewer bytes than asked; -1 stops it
      // early.
      while (offset < capacity) {
         int read;
         try {
            read = image.stream.read(rawBytes, offset, capacity - offset);
         }
         catch (IOException error) {
            image.phase = 6;
            throw new IllegalStateException("BLE_OTA_IMAGE_READ_FAILED", error);
         }
         if (read < 0) break;
         if (read == 0) continue;
         offset += read;
      }
      // A stream that ends before the expected length means the image no longer matches its
      // declared size.
      if (offset != capacity) {
         image.phase = 6;
         throw new IllegalStateException("BLE_OTA_IMAGE_CHANGED");
      }
      int chunkLength = offset;
      image.chunkLength = chunkLength;
      long imageOffset = image.sentLength;
      // Besides the offset check, this caps a chunk at 20 bytes and rejects an empty one, which
      // happens when nothing is left to send.
      if (imageOffset < 0L || chunkLength <= 0 || chunkLength > 20 || chunkLength > capacity) {
         throw new IllegalArgumentException("BLE_OTA_INVALID_CHUNK");
      }
      // packet: little-endian image offset followed by the chunk bytes
      ByteBuffer buffer = ByteBuffer.allocate(8 + chunkLength).order(ByteOrder.LITTLE_ENDIAN);
      // Offset 980 with 10 bytes gives an 18-byte packet whose first 8 bytes hold 980.
      buffer.putLong(imageOffset).put(rawBytes, 0, chunkLength);
      byte[] packet = buffer.array();
      // Equals chunkLength; the write-completion check compares it against image.chunkLength.
      this.pendingChunkLength = packet.length - 8;
      // Set before the write so its completion routes into the data_ack branch.
      this.step = "data_ack";
      this.writeChunk(this.dataCharacteristic, packet);
   }

   public void writeChunk(BluetoothGattCharacteristic characteristic, byte[] data) {
      DoorOtaSession parent = this.owner;
      long operationId = this.token;
      if (!parent.isCurrent(operationId)) {
         parent.fail(operationId, "CREDENTIAL_SCOPE_CHANGED");
         return;
      }
      // WRITE_TYPE_DEFAULT requests a write with response, so onCharacteristicWrite reports the
      // outcome that drives the next step.
      characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      characteristic.setValue(data);
      if (!this.gatt.writeCharacteristic(characteristic)) {
         parent.fail(operationId, "BLE_OTA_WRITE_FAILED");
         return;
      }
      boolean sawProgress = this.writeStarted;
      this.writeStarted = true;
      this.armTimeout();
      if (!sawProgress) {
         this.reportProgress();
      }
      // The pending MethodResult is answered at the first write issued after it was set and then
      // cleared, so it completes once.
      MethodResult completion = parent.pendingResult;
      parent.pendingResult = null;
      if (completion != null) {
         completion.success(null);
      }
   }

   @Override
   public void onCharacteristicRead(BluetoothGatt callback, BluetoothGattCharacteristic characteristic, int status) {
      byte[] value = characteristic.getValue();
      // The characteristic's value can change before the handler runs, so a copy is passed on.
      byte[] payload = value == null ? null : value.clone();
      this.owner.handler.post(new CharacteristicReadTask(this, callback, characteristic, status, payload));
   }

   @Override
   public void onCharacteristicWrite(BluetoothGatt callback, BluetoothGattCharacteristic characteristic, int status) {
      this.owner.handler.post(new GattWriteTask(this, callback, status, characteristic));
   }

   @Override
   public void onConnectionStateChange(BluetoothGatt callback, int status, int newState) {
      // Connection-state and MTU events share OtaTransferTask; the last argument, 1 or 0, tells
      // them apart, and for MTU the mtu value takes the place of newState.
      this.owner.handler.post(new OtaTransferTask(this, callback, status, newState, 1));
   }

   @Override
   public void onMtuChanged(BluetoothGatt callback, int mtu, int status) {
      this.owner.handler.post(new OtaTransferTask(this, callback, status, mtu, 0));
   }

   @Override
   public void onServicesDiscovered(BluetoothGatt callback, int status) {
      this.owner.handler.post(new CallbackRunnable(this, callback, status, 6));
   }
}
