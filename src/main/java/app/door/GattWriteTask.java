/*
 * Carries a GATT write-completion result onto a handler thread and routes it by opType to the
 * owner that posted it. OtaSession uses the four-argument constructor, which fixes opType 4, and
 * its firmware transfer advances from here. Each acknowledged write moves the session's step
 * string on and either reads the status characteristic, sends the next image chunk or sends the
 * finish command. SoftApBleSession posts opType 5, which reaches the default branch and moves its
 * numeric state through a list of command chunks. Cases 0 to 3 forward to a wrapped delegate or to
 * BootstrapGattCallback.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public final class GattWriteTask implements Runnable {
   /**
    * Selects the branch in run and the class the callback field is cast to.
    */
   public final int opType;
   public final BluetoothGattCallback callback;
   public final BluetoothGatt gatt;
   /**
    * A characteristic, a descriptor or a UUID, depending on opType.
    */
   public final Object payload;
   public final int status;

   public GattWriteTask(BluetoothGattCallback ownerRef, BluetoothGatt gatt, Object payload, int status, int opType) {
      this.opType = opType;
      this.callback = ownerRef;
      this.gatt = gatt;
      this.payload = payload;
      this.status = status;
   }

   public GattWriteTask(OtaSession ownerRef, BluetoothGatt gatt, int status, BluetoothGattCharacteristic payload) {
      this.opType = 4;
      this.callback = ownerRef;
      this.gatt = gatt;
      this.status = status;
      this.payload = payload;
   }

   @Override
   public final void run() {
      int op = this.opType;
      int st = this.status;
      Object data = this.payload;
      BluetoothGatt localGatt = this.gatt;
      BluetoothGattCallback server = this.callback;
      // opType selects the owning callback type and the kind of write result
      switch (op) {
         // Cases 0 and 1 forward to the callback wrapped by GattDelegateHolder; the cast fails if
         // opType does not match the owner type.
         case 0:
            GattDelegateHolder characteristicState = (GattDelegateHolder)server;
            characteristicState.delegate.onCharacteristicWrite(localGatt, (BluetoothGattCharacteristic)data, st);
            return;
         case 1:
            GattDelegateHolder descriptorState = (GattDelegateHolder)server;
            descriptorState.delegate.onDescriptorWrite(localGatt, (BluetoothGattDescriptor)data, st);
            return;
         // Cases 2 and 3 run identical code, and both pass a UUID payload.
         case 2:
            ((BootstrapGattCallback)server).handleWriteResult(localGatt, (UUID)data, st);
            return;
         case 3:
            ((BootstrapGattCallback)server).handleWriteResult(localGatt, (UUID)data, st);
            return;
         case 4: {
            OtaSession session = (OtaSession)server;
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
            // Stale or superseded sessions are skipped silently; isCurrent may itself fail the
            // operation when the credential scope changed.
            if (session.isCurrent(localGatt)) {
               long token = session.token;
               DoorOtaSession owner = session.owner;
               // Any non-zero GATT status ends the operation.
               if (st != 0) {
                  owner.fail(token, "BLE_OTA_WRITE_FAILED");
               } else {
                  try {
                     // Each branch needs both the expected characteristic and the expected step; a
                     // completion matching none of them is ignored.
                     if (characteristic == session.controlCharacteristic && "begin_ack".equals(session.step)) {
                        session.step = "begin_status";
                        // attempts is reset to 0 before each status read.
                        session.attempts = 0;
                        session.readStatus();
                        return;
                     }
                     if (characteristic == session.dataCharacteristic && "data_ack".equals(session.step)) {
                        OtaImageTransfer image = session.image;
                        int length = session.pendingChunkLength;
                        image.setPhase(3);
                        // The acknowledged length must equal the chunk just read
                        // (image.chunkLength), fit within chunkSize, and not run past the image
                        // end. For example, sentLength 980, length 20 and totalLength 990 is
                        // rejected.
                        if (length <= 0
                           || length != image.chunkLength
                           || length > image.chunkSize
                           || image.sentLength + (long)length > image.totalLength) {
                           image.phase = 6;
                           throw new IllegalArgumentException("BLE_OTA_BAD_CHUNK_ACK");
                        }
                        // sentLength advances only after validation, so a rejected acknowledgement
                        // leaves it unchanged.
                        image.sentLength += length;
                        // Clearing chunkLength means a second acknowledgement for the same chunk
                        // fails the length check above.
                        image.chunkLength = 0;
                        // Completion is exact equality; the bound check above rules out
                        // overshooting totalLength.
                        if (image.sentLength == image.totalLength) {
                           image.phase = 4;
                        }
                        session.reportProgress();
                        if (image.phase == 4) {
                           // The step is set before the write so that write's own completion
                           // matches the finish_ack branch; the single byte 3 goes to the control
                           // characteristic.
                           session.step = "finish_ack";
                           owner.publishStatus("finishing", session.imageInfo.sizeBytes, image.sentLength, true, null);
                           image.setPhase(4);
                           session.writeChunk(session.controlCharacteristic, new byte[]{3});
                        } else {
                           session.sendNextChunk();
                        }
                        return;
                     }
                     if (characteristic == session.controlCharacteristic && "finish_ack".equals(session.step)) {
                        session.step = "finish_status";
                        session.attempts = 0;
                        session.readStatus();
                     }
                  } catch (Exception error) {
                     // Exceptions from chunk validation or sendNextChunk, such as
                     // BLE_OTA_BAD_CHUNK_ACK or BLE_OTA_IMAGE_CHANGED, all end as
                     // BLE_OTA_PROTOCOL_ERROR, and their own codes are not passed on.
                     owner.fail(token, "BLE_OTA_PROTOCOL_ERROR");
                  }
               }
            }
            return;
         }
         default: {
            SoftApBleSession softApSession = (SoftApBleSession)server;
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)data;
            // isValid drops stale callbacks and may fail the session itself when the stored
            // credentials no longer match.
            if (softApSession.isValid(localGatt)) {
               // Only a successful write on the command characteristic counts; anything else ends
               // the session.
               if (characteristic == softApSession.commandCharacteristic && st == 0) {
                  // Restarts the 12-second timeout after each confirmed write.
                  softApSession.armTimeout();
                  // State 4 moves to a status read in state 5, state 7 walks the chunk list, and
                  // any other state is a protocol error.
                  if (softApSession.state == 4) {
                     softApSession.state = 5;
                     softApSession.readStatus(softApSession.statusCharacteristic);
                  } else if (softApSession.state != 7) {
                     softApSession.fail("SOFTAP_BLE_PROTOCOL_ERROR");
                  } else if (softApSession.chunkIndex + 1 < softApSession.chunks.size()) {
                     softApSession.chunkIndex++;
                     softApSession.writeChunk(softApSession.commandCharacteristic, (byte[])softApSession.chunks.get(softApSession.chunkIndex));
                  } else {
                     softApSession.state = 8;
                     softApSession.readStatus(softApSession.resultCharacteristic);
                  }
               } else {
                  softApSession.fail("SOFTAP_BLE_WRITE_UNCONFIRMED");
               }
            }
         }
      }
   }
}
