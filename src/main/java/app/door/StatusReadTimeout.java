package app.door;

import android.bluetooth.BluetoothGatt;

import app.text.ErrorText;

public final class StatusReadTimeout implements Runnable {

    public final long connectionStamp;
    public final int expectedState;
    public final BluetoothGatt gatt;
    public final long generation;
    public final BleConnection owner;
    public final long session;
    public final long startStamp;
    public final long timeoutMs;

    public StatusReadTimeout(BleConnection owner, long handshakeStamp, BluetoothGatt connectedGatt, long sessionToken, int station, long connectionToken, long connectionGeneration, long timeoutMs) {
        this.owner = owner;
        this.startStamp = handshakeStamp;
        this.gatt = connectedGatt;
        this.session = sessionToken;
        this.expectedState = station;
        this.connectionStamp = connectionToken;
        this.generation = connectionGeneration;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        BleConnection connection = owner;
        long handshakeStamp = startStamp;
        long sessionToken = session;
        BluetoothGatt connectedGatt = gatt;
        // Does nothing if this read has been superseded by another link, read kind, request stamp
        // or generation.
        if (!connection.isCurrentLink(handshakeStamp, sessionToken, connectedGatt) || connection.pendingReadKind != expectedState || connection.readRequestStamp != connectionStamp || connection.readGeneration != generation) {
            return;
        }

        connection.statusReadTimeoutTask = null;
        // Falls back to the cached status before the read is finished.
        connection.lastStatus = connection.cachedStatus;
        connection.finishPendingRead(false);
        // If recovery takes over, no timeout is recorded.
        if (connection.tryRecoverStatus(connectedGatt)) {
            return;
        }
        connection.recordEvent("status_read_callback_timeout_".concat(ErrorText.stateName(expectedState)));
        long timeout = timeoutMs;
        int readState = expectedState;
        // For the initial status read (state 2), enabling notifications is tried as a fallback.
        if (readState == 2) {
            if (connection.enableStatusNotifications(connectedGatt)) {
                connection.recordEvent("status_read_timeout_recovered", "initial_status_notification_fallback", 0, 0, "timeoutMs=" + timeout);
                return;
            }
        }

        connection.recordEvent("status_read_timeout", "status_read_timeout", 0, 0, ErrorText.stateName(readState) + ":" + timeout + "ms" + ",notification=" + connection.notificationPolicy.describe() + ",requestGeneration=" + generation + ",linkAgeMs=" + connection.linkAgeMs());
        // States 3 and 4 retry the read. Any other state fails the whole connection.
        if (readState == 3 || readState == 4) {
            connection.retryStatusRead(connectedGatt, readState, "callback_timeout=" + timeout);
        } else {
            connection.failConnection(-1, 6);
        }
    }

}
