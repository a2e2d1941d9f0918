/*
 * Relays Android BLE GATT callbacks to a shared BleConnection, which holds the session state,
 * status text, timers and handler these methods read and change. A connect leads to high
 * connection priority, a link timeout and service discovery. Discovery must find the challenge,
 * status and response characteristics, then the status notification descriptor is written. After
 * that write, the status path either sets the bypass flag and reads status or enables
 * notifications. Write callbacks move the session through selector, chunked signature and
 * final-acknowledge stages. Disconnects choose release, recovery, reconnect or failure from the
 * submit and acknowledge flags.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.text.ErrorText;

/**
 * Every callback arrives from the Bluetooth stack and acts only on the connection passed in at
 * construction.
 */
public final class GattCallbackRelay extends BluetoothGattCallback {
    public final BleConnection connection;

    public GattCallbackRelay(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The current-GATT check and the submit and acknowledge flags are read before
            // clearGatt, so the choices below use the session as it stood when the link dropped.
            boolean current = connection.isCurrentGatt(gatt);
            BleConnectionState before = connection.sessionState.current; boolean submittedBefore = before.anyFrameSubmitted; boolean acknowledgedBefore = before.finalWriteAcknowledged;
            if (current) connection.recordEvent("gatt_disconnected", "gatt_disconnected", 0, 0,
                    "status=" + status + ",stage=" + connection.stage + ",gattGeneration="
                            + connection.gattGeneration + ",pendingStatus="
                            + ErrorText.stateName(connection.pendingStatus)
                            + ",statusRequestGeneration=" + connection.statusRequestGeneration
                            + ",persistentRecovery=" + connection.persistentRecovery);
            // The background-request marker is reset only for the current link, so a late
            // disconnect from an old GATT leaves it alone.
            if (current) connection.viaBackgroundRequest = false;
            BleConnection.clearGatt(connection, gatt);
            // A stale GATT is still cleared, but only the current, not-closing link goes on to
            // recovery.
            if (connection.closing || !current) return;
            // The door link is released only in persistent mode with recovery on and status 20,
            // and only when the final write was acknowledged or no frame was sent. A send that is
            // still unacknowledged falls through to the retry below.
            if (connection.persistent && connection.recoveryEnabled && status == 20
                    && (acknowledgedBefore || !submittedBefore)) {
                // The callback and currentId are captured before releaseDoorLink, so the posted
                // SwitchTask carries the generation from before the release.
                ServiceLinkCallback callback = connection.serviceLinkCallback;
                long generation = connection.currentId;
                connection.recordEvent("door_released_link", "door_released_link", 0, 0,
                        ErrorText.describeWithPrefix(status, "status=", ",backoffMs=60000"));
                connection.releaseDoorLink();
                if (callback != null)
                    connection.handler.post(new SwitchTask(connection, generation, callback, 0));
                return;
            }
            // 3 means the final write was acknowledged, so nothing is done here. 2 means a frame
            // went out, so the link is retried once to read the result. 1 means nothing was sent,
            // which reconnects if recovery is on and otherwise fails.
            int mode = acknowledgedBefore ? 3
                    : (submittedBefore ? 2 : 1);
            if (mode == 3) return;
            else if (mode == 2) connection.reconnectForRecovery();
            else if (connection.persistent && connection.recoveryEnabled) connection.reconnectDirectly();
            else connection.failConnection(status, 5);
            return;
        }
        // A stale link's disconnect was handled above, but any other event from a GATT that is not
        // current is dropped.
        if (!connection.isCurrentGatt(gatt)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connection.recordEvent("gatt_connect_failed", "gatt_connect_failed", 0, 0,
                    "status=" + status + ",newState=" + newState + ",stage=" + connection.stage
                            + ",gattGeneration=" + connection.gattGeneration);
            connection.viaBackgroundRequest = false;
            // The GATT is cleared before failConnection, so failure handling runs with no live
            // link attached.
            BleConnection.clearGatt(connection, gatt);
            connection.failConnection(status, 5);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connection.recordEvent("gatt_connected", "gatt_connected", 0, 0,
                    "status=" + status + ",gattGeneration=" + connection.gattGeneration
                            + ",persistentRecovery=" + connection.persistentRecovery
                            + (connection.viaBackgroundRequest ? ",viaBackgroundRequest" : ""));
            connection.viaBackgroundRequest = false;
            connection.transportConnected = true;
            connection.requestConnectionPriority(
                    gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH, "high");
            // The link timeout starts at connect and covers discovery and the steps that follow.
            connection.setStatus("connected"); connection.startTimeout(BleConnection.LINK_TIMEOUT_MS);
            // discoveryStarted keeps a repeated connected event from starting a second discovery.
            if (!connection.closing && !connection.discoveryStarted) {
                connection.discoveryStarted = true;
                connection.setStatus("discovering_services");
                // discoverServices returning false means no discovery callback will come, so
                // failure is reported at once with status -1.
                if (!gatt.discoverServices()) connection.failConnection(-1, 6);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!connection.isCurrentGatt(gatt)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connection.failConnection(status, 6);
            return;
        }
        // All three characteristics must exist. The response characteristic is only checked here,
        // not kept.
        BluetoothGattCharacteristic challenge = BleConnection.findCharacteristic(
                gatt, BleConnection.challengeCharacteristicUuid);
        BluetoothGattCharacteristic statusCharacteristic = BleConnection.findCharacteristic(
                gatt, BleConnection.statusCharacteristicUuid);
        if (challenge == null
                || statusCharacteristic == null
                || BleConnection.findCharacteristic(gatt, BleConnection.responseCharacteristicUuid) == null) {
            // At this point status is GATT_SUCCESS, so failConnection receives the success value
            // together with code 6.
            connection.failConnection(status, 6);
            return;
        }
        // Notifications are enabled locally first, then the client configuration descriptor write
        // below enables them on the peer. That write's result arrives in onDescriptorWrite.
        if (!gatt.setCharacteristicNotification(statusCharacteristic, true)) {
            connection.failConnection(status, 6);
            return;
        }
        BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(
                BleConnection.clientConfigDescriptorUuid);
        if (descriptor == null) {
            connection.failConnection(status, 6);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            connection.failConnection(status, 6);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        StatusNotificationPolicy policy = connection.notificationPolicy;
        if (!connection.isCurrentGatt(gatt)) return;
        // Only the client configuration descriptor of the status characteristic moves the session
        // on. Any other descriptor write just sets a status and is ignored.
        if (descriptor == null || !BleConnection.clientConfigDescriptorUuid.equals(descriptor.getUuid())
                || descriptor.getCharacteristic() == null
                || !BleConnection.statusCharacteristicUuid.equals(
                descriptor.getCharacteristic().getUuid())) {
            connection.setStatus("unrelated_descriptor_write_ignored");
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connection.failConnection(status, 6);
            return;
        }
        // 持久、手动或通知模式下跳过初始状态读取。
        if (connection.persistent || connection.manualRequest || policy.isNotificationEnabled()) {
            // notificationEnabled copies the policy flag, and statusBypassed is set before
            // readStatus runs, so readStatus sees the bypass.
            connection.notificationEnabled = policy.isNotificationEnabled(); connection.statusBypassed = true;
            connection.recordEvent("initial_status_optional", "initial_status_bypassed", 0, 0,
                    "persistent=" + connection.persistent + ",manual="
                            + connection.manualRequest + ",notification="
                            + policy.isNotificationEnabled()); connection.readStatus(gatt);
            return;
        }
        // activeMode takes requestedMode before enableNotifications is called with 2, so the
        // policy shows the mode now being set up.
        policy.activeMode = policy.requestedMode; BluetoothGattCharacteristic statusCharacteristic = BleConnection
                .findCharacteristic(gatt, BleConnection.statusCharacteristicUuid);
        if (!connection.enableNotifications(gatt, statusCharacteristic, 2)) connection.failConnection(status, 6);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (!connection.isCurrentGatt(gatt)) return;
        // The pending GATT timeout is cancelled whether the MTU request succeeded or failed.
        if (connection.gattTimeoutTask != null) connection.handler.removeCallbacks(connection.gattTimeoutTask);
        connection.setStatus(status == BluetoothGatt.GATT_SUCCESS ? ErrorText.prefixed("mtu_", mtu) : ErrorText.prefixed("mtu_failed_", status));
        // The MTU is stored only on success and when it is at least 23, the BLE default ATT MTU.
        // continueAfterMtu runs in every case. For example, a success with 185 stores 185, while a
        // failure keeps the old value.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) connection.mtu = mtu; connection.continueAfterMtu(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!connection.isCurrentGatt(gatt)) return;
        if (!BleConnection.statusCharacteristicUuid.equals(characteristic.getUuid())) {
            return;
        }
        // This overload takes the value from the characteristic and decodes it as UTF-8 before
        // handing it to the status handler. Other characteristics are skipped.
        byte[] value = characteristic.getValue();
        if (value == null) {
            connection.recordEvent("status_notification_missing_value", "notification_ignored", 0, 0, null);
            return;
        }
        connection.handleStatusNotification(gatt, new String(value, StandardCharsets.UTF_8));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        // The newer overload copies the array so the static handler works on its own buffer.
        BleConnection.handleCharacteristicChanged(
                connection, gatt, characteristic, Arrays.copyOf(value, value.length));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        int kind;
        // The whole write completion runs under stateLock, so the pending-write check, the clear
        // and the stage changes happen as one step.
        synchronized (connection.stateLock) {
            // A write callback for a characteristic that is not the pending write is logged and
            // dropped, leaving write state untouched.
            if (!BleConnection.isPendingWriteCharacteristic(connection, gatt, characteristic)) {
                connection.recordEvent("stale_characteristic_write",
                        "write_callback_ignored", 0, 0,
                        BleConnection.describeWriteTarget(connection, characteristic));
                return;
            }
            // The kind is captured before clearWriteState runs, and the later branches all depend
            // on it.
            kind = connection.pendingWriteKind; connection.clearWriteState();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleConnection.handleWriteFailure(connection, status, kind);
                return;
            }
            boolean selectorAccepted = kind == 2 || kind == 1;
            if (selectorAccepted) {
                connection.selectorPending = false;
                connection.sessionState.setStage(3);
                connection.recordEvent("challenge_selector_written", "selector_complete", 0, 0, null);
                // Kind 2 continues at stage 3, and kind 1 continues at the stored challengeStage.
                connection.proceedAfterWrite(gatt, kind == 2
                        ? 3
                        : connection.challengeStage);
            } else if (kind == 3 && connection.signingInProgress) {
                // Each acknowledged chunk triggers the next one. With 4 chunks, the ack for index
                // 2 sends index 3, and the ack for index 3 fails 4 < 4 and completes the
                // signature.
                if (connection.chunkIndex + 1 < connection.chunks.size()) {
                    connection.chunkIndex++; connection.writeNextChunk(gatt); return;
                }
                connection.signingInProgress = false;
                connection.sessionState.setStage(5);
                connection.recordEvent("auth_request_written", "signature_complete", 0, 0, null);
                connection.signatureDone = true;
                BleConnectionState current = connection.sessionState.current;
                // The session moves to stage 6 with the same cycle id, attempt id and submitted
                // flag, and the final write acknowledged.
                connection.sessionState.current = connection.sessionState.newState(
                        6, current.cycleId, current.attemptId, current.anyFrameSubmitted, true, false);
                BleConnection.completeSignature(connection, gatt);
            } else {
                connection.recordEvent("stale_characteristic_write",
                        "write_purpose_mismatch", 0, 0,
                        ErrorText.describeWrite(kind));
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                     int status) {
        // The newer read overload copies the value and passes the status unchanged to the shared
        // read handler.
        BleConnection.handleCharacteristicRead(connection, gatt, characteristic, Arrays.copyOf(value, value.length), status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        // The older read overload pulls the value from the characteristic. A null characteristic
        // or value reaches the handler as null.
        byte[] legacyValue = characteristic == null ? null : characteristic.getValue();
        BleConnection.handleCharacteristicRead(connection, gatt, characteristic,
                legacyValue == null ? null : Arrays.copyOf(legacyValue, legacyValue.length),
                status);
    }
}
