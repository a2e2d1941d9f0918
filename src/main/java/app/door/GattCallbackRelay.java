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
 * Bridges Android GATT callbacks into BleConnection. Nearly every callback first checks
 * isCurrentGatt, so events from a replaced or closed connection are dropped rather than acting on
 * the live session.
 */
public final class GattCallbackRelay extends BluetoothGattCallback {
    public final BleConnection manager;

    public GattCallbackRelay(BleConnection manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean current = manager.isCurrentGatt(gatt);
            // Snapshot the session flags before clearGatt runs, because the recovery decision
            // below must use the state the link had when it dropped, not the state left after
            // cleanup.
            BleConnectionState before = manager.sessionState.current; boolean autoBefore = before.autoConnect; boolean persistentBefore = before.persistent;
            if (current) manager.recordEvent("gatt_disconnected", "gatt_disconnected", 0, 0,
                    "status=" + status + ",stage=" + manager.stage + ",gattGeneration="
                            + manager.gattGeneration + ",pendingStatus="
                            + ErrorText.stateName(manager.pendingStatus)
                            + ",statusRequestGeneration=" + manager.statusRequestGeneration
                            + ",persistentRecovery=" + manager.persistentRecovery);
            // Cleared only for the current GATT, so a late disconnect from an old connection
            // cannot reset a flag owned by the new one.
            if (current) manager.viaBackgroundRequest = false;
            // Runs even for non-current GATTs so stale handles are still released; the return that
            // follows then keeps them from driving recovery.
            BleConnection.clearGatt(manager, gatt);
            if (manager.closing || !current) return;
            // Status 20 with recovery enabled releases the door link and hands off to the service
            // link instead of reconnecting. The logged backoff is 60000 ms.
            if (manager.persistent && manager.recoveryEnabled && status == 20
                    && (persistentBefore || !autoBefore)) {
                ServiceLinkCallback callback = manager.serviceLinkCallback;
                // Captured before releaseDoorLink so SwitchTask can tell whether the session it
                // was scheduled for is still the current one when it runs.
                long generation = manager.currentId;
                manager.recordEvent("door_released_link", "door_released_link", 0, 0,
                        ErrorText.describeWithPrefix(status, "status=", ",backoffMs=60000"));
                manager.releaseDoorLink();
                if (callback != null)
                    manager.handler.post(new SwitchTask(manager, generation, callback, 0));
                return;
            }
            // 3 means the link was persistent, so nothing is done here. 2 means autoConnect, so
            // discovery is retried. 1 means a direct connect, which reconnects if recovery is on
            // and otherwise fails.
            int mode = persistentBefore ? 3
                    : (autoBefore ? 2 : 1);
            if (mode == 3) return;
            else if (mode == 2) manager.retryDiscovery();
            else if (manager.persistent && manager.recoveryEnabled) manager.reconnectDirectly();
            else manager.failConnection(status, 5);
            return;
        }
        if (!manager.isCurrentGatt(gatt)) return;
        // A non-success status on any state change except disconnect ends the attempt. The GATT is
        // cleared before failConnection so no later callback on it counts as current.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            manager.recordEvent("gatt_connect_failed", "gatt_connect_failed", 0, 0,
                    "status=" + status + ",newState=" + newState + ",stage=" + manager.stage
                            + ",gattGeneration=" + manager.gattGeneration);
            manager.viaBackgroundRequest = false;
            BleConnection.clearGatt(manager, gatt);
            manager.failConnection(status, 5);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            manager.recordEvent("gatt_connected", "gatt_connected", 0, 0,
                    "status=" + status + ",gattGeneration=" + manager.gattGeneration
                            + ",persistentRecovery=" + manager.persistentRecovery
                            + (manager.viaBackgroundRequest ? ",viaBackgroundRequest" : ""));
            manager.viaBackgroundRequest = false;
            manager.transportConnected = true;
            // High priority is requested before discovery to shorten the connection interval
            // during the handshake.
            manager.requestConnectionPriority(
                    gatt, BluetoothGatt.CONNECTION_PRIORITY_HIGH, "high");
            // The 15 s timeout covers service discovery and the steps after it.
            manager.setStatus("connected"); manager.startTimeout(15000L);
            // discoveryStarted ensures discoverServices runs at most once per connection, even if
            // STATE_CONNECTED is reported again.
            if (!manager.closing && !manager.discoveryStarted) {
                manager.discoveryStarted = true;
                manager.setStatus("discovering_services");
                if (!gatt.discoverServices()) manager.failConnection(-1, 6);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!manager.isCurrentGatt(gatt)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            manager.failConnection(status, 6);
            return;
        }
        BluetoothGattCharacteristic challenge = BleConnection.findCharacteristic(
                gatt, BleConnection.challengeCharacteristicUuid);
        BluetoothGattCharacteristic statusCharacteristic = BleConnection.findCharacteristic(
                gatt, BleConnection.statusCharacteristicUuid);
        // All three characteristics must exist before notifications are set up. The response
        // characteristic is only checked for presence here.
        if (challenge == null
                || statusCharacteristic == null
                || BleConnection.findCharacteristic(gatt, BleConnection.responseCharacteristicUuid) == null) {
            manager.failConnection(status, 6);
            return;
        }
        // Enabling notifications takes two steps: the local flag here, then writing the CCC
        // descriptor to the peripheral. Either failing aborts with code 6.
        if (!gatt.setCharacteristicNotification(statusCharacteristic, true)) {
            manager.failConnection(status, 6);
            return;
        }
        BluetoothGattDescriptor descriptor = statusCharacteristic.getDescriptor(
                BleConnection.clientConfigDescriptorUuid);
        if (descriptor == null) {
            manager.failConnection(status, 6);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            manager.failConnection(status, 6);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Read before the current-GATT check. It is only used after that check passes.
        StatusNotificationPolicy policy = manager.notificationPolicy;
        if (!manager.isCurrentGatt(gatt)) return;
        // Descriptor writes for any other descriptor or characteristic are ignored rather than
        // treated as failures.
        if (descriptor == null || !BleConnection.clientConfigDescriptorUuid.equals(descriptor.getUuid())
                || descriptor.getCharacteristic() == null
                || !BleConnection.statusCharacteristicUuid.equals(
                descriptor.getCharacteristic().getUuid())) {
            manager.setStatus("unrelated_descriptor_write_ignored");
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            manager.failConnection(status, 6);
            return;
        }
        // 持久、手动或通知模式下跳过初始状态读取。
        if (manager.persistent || manager.manualRequest || policy.isNotificationEnabled()) {
            manager.notificationEnabled = policy.isNotificationEnabled(); manager.statusBypassed = true;
            manager.recordEvent("initial_status_optional", "initial_status_bypassed", 0, 0,
                    "persistent=" + manager.persistent + ",manual="
                            + manager.manualRequest + ",notification="
                            + policy.isNotificationEnabled()); manager.readStatus(gatt);
            return;
        }
        // activeMode is committed only on this path; the bypass path above leaves it unchanged.
        policy.activeMode = policy.requestedMode; BluetoothGattCharacteristic statusCharacteristic = BleConnection
                .findCharacteristic(gatt, BleConnection.statusCharacteristicUuid);
        if (!manager.enableNotifications(gatt, statusCharacteristic, 2)) manager.failConnection(status, 6);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (!manager.isCurrentGatt(gatt)) return;
        // The MTU reply arrived, so the pending GATT timeout is cancelled before continuing.
        if (manager.gattTimeoutTask != null) manager.handler.removeCallbacks(manager.gattTimeoutTask);
        manager.setStatus(status == BluetoothGatt.GATT_SUCCESS ? ErrorText.prefixed("mtu_", mtu) : ErrorText.prefixed("mtu_failed_", status));
        // The if guards only the mtu assignment. continueAfterMtu always runs, even on failure,
        // keeping the previous MTU. Values below 23 are not stored, since 23 is the BLE minimum
        // ATT MTU.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) manager.mtu = mtu; manager.continueAfterMtu(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!manager.isCurrentGatt(gatt)) return;
        if (!BleConnection.statusCharacteristicUuid.equals(characteristic.getUuid())) {
            return;
        }
        byte[] value = characteristic.getValue();
        if (value == null) {
            manager.recordEvent("status_notification_missing_value", "notification_ignored", 0, 0, null);
            return;
        }
        // The payload is decoded as UTF-8 text. Malformed bytes become replacement characters
        // instead of throwing.
        manager.handleStatusNotification(gatt, new String(value, StandardCharsets.UTF_8));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        byte[] value) {
        // On newer Android versions the value arrives as a parameter. It is copied before handing
        // it on so later stack reuse of the array cannot change it.
        BleConnection.handleCharacteristicChanged(
                manager, gatt, characteristic, Arrays.copyOf(value, value.length));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        int kind;
        // The write check and the state change run under stateLock, so a stale or duplicate write
        // callback cannot consume the pending-write state twice.
        synchronized (manager.stateLock) {
            if (!BleConnection.isPendingWriteCharacteristic(manager, gatt, characteristic)) {
                manager.recordEvent("stale_characteristic_write",
                        "write_callback_ignored", 0, 0,
                        BleConnection.describeWriteTarget(manager, characteristic));
                return;
            }
            // The pending write is cleared before branching, so the failure path and the success
            // path both leave no write outstanding.
            kind = manager.pendingWriteKind; manager.clearWriteState();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleConnection.handleWriteFailure(manager, status, kind);
                return;
            }
            // Kinds 1 and 2 are selector writes. Kind 2 continues at stage 3, and kind 1 continues
            // at the current challengeStage.
            boolean selectorAccepted = kind == 2 || kind == 1;
            if (selectorAccepted) {
                manager.selectorPending = false;
                manager.sessionState.setStage(3);
                manager.recordEvent("challenge_selector_written", "selector_complete", 0, 0, null);
                manager.proceedAfterWrite(gatt, kind == 2
                        ? 3
                        : manager.challengeStage);
            } else if (kind == 3 && manager.signingInProgress) {
                // The signature is sent as chunks. Each successful write queues the next chunk,
                // and only the last one completes the signature.
                if (manager.chunkIndex + 1 < manager.chunks.size()) {
                    manager.chunkIndex++; manager.writeNextChunk(gatt); return;
                }
                manager.signingInProgress = false;
                manager.sessionState.setStage(5);
                manager.recordEvent("auth_request_written", "signature_complete", 0, 0, null);
                manager.signatureDone = true;
                BleConnectionState current = manager.sessionState.current;
                // The session moves to state 6 with the same target, reason and autoConnect, and
                // persistent set to true.
                manager.sessionState.current = manager.sessionState.newState(
                        6, current.target, current.reason, current.autoConnect, true, false);
                BleConnection.completeSignature(manager, gatt);
            } else {
                manager.recordEvent("stale_characteristic_write",
                        "write_purpose_mismatch", 0, 0,
                        ErrorText.describeWrite(kind));
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                     int status) {
        BleConnection.handleCharacteristicRead(manager, gatt, characteristic, Arrays.copyOf(value, value.length), status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        // On older Android versions the callback has no value parameter, so it is read from the
        // characteristic. A null characteristic or null value is passed on as null.
        byte[] legacyValue = characteristic == null ? null : characteristic.getValue();
        BleConnection.handleCharacteristicRead(manager, gatt, characteristic,
                legacyValue == null ? null : Arrays.copyOf(legacyValue, legacyValue.length),
                status);
    }
}
