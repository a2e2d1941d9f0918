/*
 * Carries one characteristic-read result (gatt, characteristic, status, value) to one of three
 * receivers, chosen by the constructor used. kind 0 forwards the read to BleConnection. kind 1
 * interprets a 24-byte OTA status frame and either polls again, starts sending chunks, completes
 * the update or fails it. kind 2 handles a SoftAP session's proof-status read and its 207-byte
 * credentials result. Branches 1 and 2 first check that the read belongs to the current connection
 * and step, and otherwise drop it.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.SystemClock;

import app.channels.MethodResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

public final class CharacteristicReadTask implements Runnable {
    public final int kind;
    /**
     * Typed as BluetoothGattCallback, so each of the three receiver types must extend it. run
     * casts it back according to kind.
     */
    public final BluetoothGattCallback target;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final int status;
    public final byte[] value;

    /**
     * The three constructors differ only in parameter order and receiver type. Each fixes kind,
     * which selects the branch in run.
     */
    public CharacteristicReadTask(GattDelegateHolder target, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        kind = 0;
        this.target = target;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.value = value;
        this.status = status;
    }

    public CharacteristicReadTask(OtaSession target, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        kind = 1;
        this.target = target;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
        this.value = value;
    }

    public CharacteristicReadTask(SoftApBleSession target, BluetoothGatt gatt, int status, byte[] value, BluetoothGattCharacteristic characteristic) {
        kind = 2;
        this.target = target;
        this.gatt = gatt;
        this.status = status;
        this.value = value;
        this.characteristic = characteristic;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                GattDelegateHolder task = (GattDelegateHolder) target;
                // Passed straight to BleConnection with the holder's connection; no staleness
                // check is made in this branch.
                BleConnection.handleCharacteristicRead(task.connection, gatt, characteristic, value, status);
                break;
            }
            case 1: {
                OtaSession task = (OtaSession) target;
                FirmwareInfo imageInfo = task.imageInfo;
                long token = task.token;
                DoorOtaSession owner = task.owner;
                BluetoothGatt current = gatt;
                // Reads from another GATT handle, from another characteristic, or during any step
                // other than the two status steps are dropped without a reply.
                if (task.isCurrent(current)
                        && characteristic == task.statusCharacteristic
                        && ("begin_status".equals(task.step) || "finish_status".equals(task.step))) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        owner.fail(token, "BLE_OTA_STATUS_READ_FAILED");
                    } else {
                        try {
                            boolean finish = "finish_status".equals(task.step);
                            // The image length stored in sizeBytes is what the device must echo
                            // back.
                            long expectedLength = imageInfo.sizeBytes;
                            int attempt = task.attempts;
                            // The fields read below take 21 bytes (1 + 8 + 8 + 4). The frame must
                            // still be exactly 24 bytes, and the last 3 are not read.
                            if (value == null || value.length != 24) {
                                throw new IllegalArgumentException("BLE_OTA_BAD_STATUS");
                            }
                            // Status frame: state byte, echoed length, transferred offset, error code.
                            ByteBuffer message = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                            int rawStatus = message.get() & 255;
                            long echoedLength = message.getLong();
                            long offset = message.getLong();
                            int errorCode = message.getInt();
                            int action = -1;
                            // action stays -1, which means rejection, unless the echoed length
                            // equals the positive image size and errorCode is 0. In the begin step
                            // offset must be 0: state 3 starts sending, and 1 or 2 polls again. In
                            // the finish step offset must equal the size: 5 completes, and 4 polls
                            // again.
                            if (expectedLength > 0L && echoedLength == expectedLength && errorCode == 0) {
                                if (!finish) {
                                    if (offset == 0L) {
                                        if (rawStatus == 3) {
                                            action = 1;
                                        } else if ((rawStatus == 1 || rawStatus == 2) && attempt < 40) {
                                            action = 0;
                                        }
                                    }
                                } else if (offset == expectedLength) {
                                    if (rawStatus == 5) {
                                        action = 2;
                                    } else if (rawStatus == 4 && attempt < 40) {
                                        action = 0;
                                    }
                                }
                            }
                            // Worked example: a 1000-byte image in the finish step, with state 4,
                            // offset 1000 and attempts 3, schedules another read in 250 ms with
                            // attempts 4.
                            if (action == 0) {
                                task.attempts = attempt + 1;
                                owner.handler.postDelayed(new KindedTask(3, task, current), 250L);
                            } else if (action == 1) {
                                // setPhase throws unless the transfer is in phase 2, and the catch
                                // reports that as a protocol error. The phase is then set to 3
                                // directly.
                                task.image.setPhase(2);
                                task.image.phase = 3;
                                task.sendNextChunk();
                            } else if (action == 2) {
                                // Requires phase 4 before moving to 5. A failed stream close is
                                // ignored, and completion is still published.
                                task.image.setPhase(4);
                                task.image.phase = 5;
                                try {
                                    task.image.stream.close();
                                } catch (IOException ignored) {
                                }
                                // Both progress values are the echoed length, which here equals
                                // the full image size.
                                owner.publishStatus("complete", echoedLength, echoedLength, true, null);
                                // pendingResult is taken and cleared before reset, then answered
                                // with null after it. If the token is stale, no result is sent.
                                if (owner.isCurrent(token)) {
                                    MethodResult result = owner.pendingResult;
                                    owner.pendingResult = null;
                                    owner.reset();
                                    if (result != null) {
                                        result.success(null);
                                    }
                                }
                            } else {
                                owner.fail(token, "BLE_OTA_STATUS_REJECTED");
                            }
                        } catch (Exception e) {
                            // Also catches exceptions from setPhase, sendNextChunk and the stream
                            // handling above.
                            owner.fail(token, "BLE_OTA_PROTOCOL_ERROR");
                        }
                    }
                }
                break;
            }
            default: {
                SoftApBleSession task = (SoftApBleSession) target;
                BluetoothGatt current = gatt;
                // Reads from a handle the session no longer considers valid are dropped.
                if (task.isValid(current)) {
                    if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                        // Insufficient authentication or encryption get their own code. Any other
                        // non-success status, or a null value, reports a plain read failure.
                        task.fail(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ? "SOFTAP_BLE_ENCRYPTION_REQUIRED" : "SOFTAP_BLE_READ_FAILED");
                        break;
                    }
                    // A status read in state 5 must parse and carry flags exactly 15 and a nonzero
                    // time; otherwise the proof is rejected.
                    if (task.state == 5 && characteristic == task.statusCharacteristic) {
                        TimedPayload parsed;
                        try {
                            parsed = ChallengeParser.parseRequest(value);
                        } catch (IllegalArgumentException e) {
                            task.fail("SOFTAP_BLE_PROOF_REJECTED");
                            break;
                        }
                        if (parsed.flags != 15 || parsed.time == 0L) {
                            task.fail("SOFTAP_BLE_PROOF_REJECTED");
                            break;
                        }
                        // Moves to 6 and re-arms the timeout before handing work to the executor.
                        // credentialId is cloned so the background task gets its own array. A
                        // rejected submission is ignored, leaving the state at 6.
                        task.state = 6;
                        task.armTimeout();
                        byte[] credentialId = task.credentialId.clone();
                        try {
                            task.executor.execute(new DeferredTask(task, parsed, credentialId, current));
                        } catch (RejectedExecutionException ignored) {
                        }
                    } else if (task.state == 8 && characteristic == task.resultCharacteristic) {
                        Handler handler = task.handler;
                        // A wrong-length result gets one retry. With phase 0, phase becomes 1 and
                        // a re-read is scheduled after 150 ms; a second wrong length rejects the
                        // proof.
                        if (value.length != 207) {
                            if (task.phase < 1) {
                                task.phase++;
                                handler.postDelayed(new SoftApTimeoutTask(task, 1), 150L);
                            } else {
                                task.fail("SOFTAP_BLE_PROOF_REJECTED");
                            }
                            break;
                        }
                        long revision;
                        SoftApCredentials header;
                        try {
                            revision = DoorOtaSession.parseRevision(value);
                            header = DoorUtils.parseCredentials(value);
                        } catch (IllegalArgumentException e) {
                            // The raw credentials are zeroed before failing.
                            Arrays.fill(value, (byte) 0);
                            task.fail("SOFTAP_CREDENTIALS_INVALID");
                            break;
                        }
                        // The pending timeout is removed before the state change, and the next
                        // step is scheduled as SoftApTimeoutTask kind 2.
                        handler.removeCallbacks(task.timeoutTask);
                        task.state = 9;
                        task.notified = true;
                        // revision is clamped to 0..600 seconds: 30 gives 30000 ms, a negative
                        // value gives 0, and 1000 gives 600000 ms. startedAt records when that
                        // task is due.
                        long delayMs = Math.min(Math.max(revision, 0L), 600L) * 1000L;
                        task.startedAt = SystemClock.elapsedRealtime() + delayMs;
                        task.pendingTask = new SoftApTimeoutTask(task, 2);
                        handler.postDelayed(task.pendingTask, delayMs);
                        // Characteristic references and chunks are dropped once the credentials
                        // are parsed.
                        task.statusCharacteristic = null;
                        task.commandCharacteristic = null;
                        task.resultCharacteristic = null;
                        task.chunks = null;
                        DoorOperationCallback operation = task.session;
                        DoorOtaSession owner = (DoorOtaSession) operation.session;
                        // The owner's check takes operation.timeoutMs as its token. If no result
                        // is waiting, nothing more happens.
                        if (owner.isCurrent(operation.timeoutMs)) {
                            MethodResult result = owner.pendingResult;
                            if (result == null) {
                                break;
                            }
                            owner.pendingResult = null;
                            // Without a handler, the owner is reset and the raw value returned.
                            // With one, the owner keeps the parsed header and a deadline of now
                            // plus the clamped lifetime, so 120 s gives now + 120000 ms, and is
                            // not reset.
                            if (operation.handler == null) {
                                owner.reset();
                                result.success(value);
                            } else {
                                owner.header = header;
                                long now = SystemClock.elapsedRealtime();
                                long lifetimeMs = Math.min(Math.max(header.lifetimeSeconds, 0L), 600L) * 1000L;
                                owner.deadline = now + lifetimeMs;
                                result.success(value);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
