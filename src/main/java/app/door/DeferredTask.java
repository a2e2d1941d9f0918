/*
 * Defers one of three actions to run later, carrying up to four untyped arguments and a kind tag.
 * Kind 0 forwards a GATT characteristic change to BleConnection. Kind 1 completes a pairing
 * attempt through its callback. Any other kind encodes, signs and envelopes a request frame, then
 * posts either a result delivery or a failure task back onto the session's handler.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.Map;

public final class DeferredTask implements Runnable {
    /**
     * What first to fourth hold depends on kind; run casts each one to the type that kind expects.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * This constructor always sets kind 2, which run handles in its default branch.
     */
    public DeferredTask(SoftApBleSession session, TimedPayload timedPayload, byte[] requestId, BluetoothGatt gatt) {
        this.kind = 2;
        this.first = session;
        this.second = timedPayload;
        this.third = requestId;
        this.fourth = gatt;
    }

    /**
     * The parameters arrive as first, fourth, second, third, which is not field order, so callers
     * must place each argument where run's casts expect it.
     */
    public DeferredTask(Object first, Object fourth, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.fourth = fourth;
        this.second = second;
        this.third = third;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (kind) {
            case 0:
                BleConnection.handleCharacteristicChanged(
                        ((GattDelegateHolder) first).connection,
                        (BluetoothGatt) fourth,
                        (BluetoothGattCharacteristic) second,
                        (byte[]) third);
                break;
            case 1:
                PairingAttempt task = (PairingAttempt) first;
                String errorCode = (String) fourth;
                Map<String, Object> errorDetails = (Map<String, Object>) second;
                Map<String, Object> result = (Map<String, Object>) third;
                // Only the attempt still recorded as owner.activeCall is completed; a superseded
                // attempt returns here without touching its callback.
                if (task.owner.activeCall != task) {
                    return;
                }
                // The active slot is cleared and the watchdog is removed from the handler before
                // any callback runs.
                task.owner.activeCall = null;
                task.owner.handler.removeCallbacks(task.watchdogTask);
                // Cancellation wins over everything else. If the attempt was cancelled, the owner
                // closed, or either CredentialStore counter moved since the attempt started,
                // LAN_PAIRING_CANCELLED is reported even when a result is present.
                if (task.cancelled ||
                        task.owner.closed ||
                        task.startEpoch != CredentialStore.validCount.get() ||
                        task.startGeneration != CredentialStore.invalidCount.get()) {
                    task.callback.error("LAN_PAIRING_CANCELLED", "Local network operation could not be completed.", null);
                } else if (errorCode != null) {
                    task.callback.error(errorCode, "LAN pairing could not be completed.", errorDetails);
                } else {
                    task.callback.success(result);
                }
                break;
            default:
                SoftApBleSession session = (SoftApBleSession) first;
                TimedPayload timedPayload = (TimedPayload) second;
                byte[] requestId = (byte[]) third;
                BluetoothGatt gatt = (BluetoothGatt) fourth;
                Handler handler = session.handler;
                byte[] payload;
                try {
                    // The request carries the session's door UUID and device key. It is then
                    // signed and wrapped in an envelope that repeats the time, request id and
                    // payload bytes.
                    byte[] rawRequest = FrameCodec.encodeRequest(
                            timedPayload.flags,
                            session.doorUuid,
                            session.deviceKey,
                            requestId,
                            timedPayload.bytes,
                            timedPayload.time);
                    byte[] sealedRequest = AutoDoorUnlockSettings.signWithActiveKey(session.context, rawRequest);
                    payload = FrameCodec.encodeEnvelope(
                            timedPayload.time,
                            requestId,
                            timedPayload.bytes,
                            sealedRequest);
                } catch (Exception ignored) {
                    // Any encoding or signing failure posts a kind-4 KindedTask instead of a
                    // result, and the break skips the result post.
                    handler.post(new KindedTask(4, session, gatt));
                    break;
                }
                // The result is posted rather than delivered directly, so it runs on the thread of
                // the session's handler.
                handler.post(new ResultDeliveryTask(session, gatt, payload, 4));
                break;
        }
    }
}
