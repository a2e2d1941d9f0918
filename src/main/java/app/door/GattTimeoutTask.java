package app.door;

import android.bluetooth.BluetoothGatt;

public final class GattTimeoutTask implements Runnable {
    public final int kind;
    public final BleConnection device;
    public final long requestId;
    public final BluetoothGatt gatt;
    public final long attemptId;

    public GattTimeoutTask(
            BleConnection bleController,
            long requestIdStamp,
            BluetoothGatt gatt,
            long attemptIdStamp,
            int kind) {
        this.kind = kind;
        this.device = bleController;
        this.requestId = requestIdStamp;
        this.gatt = gatt;
        this.attemptId = attemptIdStamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                boolean b;
                BleConnection bleController = device;
                long requestIdStamp = this.requestId;
                long attemptIdStamp = this.attemptId;
                BluetoothGatt gatt = this.gatt;
                // Each timeout carries the request, attempt and gatt it was scheduled for, so a
                // timeout left over from an older connection does nothing.
                b = bleController.isCurrent(requestIdStamp, attemptIdStamp, gatt);
                if (b && bleController.active) {
                    String serviceUuid;
                    bleController.discoveryTimeout = null;
                    serviceUuid = bleController.pendingServiceUuid;
                    // A remembered service is tried first, but only on the first try while
                    // linkState is 1 and mode is 1; the stored uuid is cleared so it is used once.
                    if (serviceUuid != null && bleController.retryCount == 0
                            && bleController.linkState == 1 && bleController.notificationPolicy.activeMode == 1) {
                        bleController.pendingServiceUuid = null;
                        bleController.selectService(gatt, serviceUuid, 0, false, false);
                        bleController.finishDiscovery();
                    } else if (bleController.retryCount == 0 && bleController.linkState == 1) {
                        b = bleController.beginStep(gatt,
                                BleConnection.findService(gatt, BleConnection.knownServices), 4);
                        // If no known service step could begin, discovery is finished rather than
                        // left waiting.
                        if (!b) {
                            bleController.finishDiscovery();
                        }
                    } else {
                        bleController.finishDiscovery();
                    }
                }
                return;
            case 1:
                long mtuattemptIdStamp;
                BleConnection device;
                long mtuRequestIdStamp;
                BluetoothGatt mtuGattTimeout;
                mtuattemptIdStamp = this.attemptId;
                device = this.device;
                mtuRequestIdStamp = this.requestId;
                mtuGattTimeout = this.gatt;
                b = device.isCurrent(mtuRequestIdStamp, mtuattemptIdStamp, mtuGattTimeout);
                // Only acts while an MTU request is still awaiting its callback, then carries on
                // as if the callback had arrived.
                if (b && device.mtuRequested && device.mtuPending) {
                    device.recordEvent("mtu_callback_timeout");
                    device.continueAfterMtu(mtuGattTimeout);
                }
                return;
            default:
                BleConnection bleController2 = this.device;
                // The timeout handle is cleared before the check, so even a stale timeout leaves
                // no dangling reference.
                bleController2.gattTimeout = null;
                if (bleController2.isCurrent(this.requestId, this.attemptId, this.gatt) && bleController2.active) {
                    bleController2.onGattTimeout();
                }
                return;
        }
    }
}
