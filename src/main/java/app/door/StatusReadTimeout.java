/*
 * Timeout for one BLE status read, armed with every identifier of that read. When it fires it
 * first checks that the link and the pending read kind, request stamp and read generation all
 * still match. A read that completed or was reissued therefore makes it do nothing. Otherwise it
 * ends the read as failed and tries recovery steps in order, and fails the connection when none
 * apply.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

import app.text.ErrorText;

public final class StatusReadTimeout implements Runnable {

    public final long readRequestStamp;
    public final int readKind;
    public final BluetoothGatt gatt;
    public final long readGeneration;
    public final BleConnection owner;
    public final long operationGeneration;
    public final long generation;
    public final long timeoutMs;

    public StatusReadTimeout(BleConnection owner, long generation, BluetoothGatt gatt, long operationGeneration, int readKind, long readRequestStamp, long readGeneration, long timeoutMs) {
        this.owner = owner;
        this.generation = generation;
        this.gatt = gatt;
        this.operationGeneration = operationGeneration;
        this.readKind = readKind;
        this.readRequestStamp = readRequestStamp;
        this.readGeneration = readGeneration;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        BleConnection connection = owner;
        if (!connection.isCurrentLink(generation, operationGeneration, gatt) || connection.pendingReadKind != readKind || connection.readRequestStamp != readRequestStamp || connection.readGeneration != readGeneration) {
            return;
        }

        // The field is cleared only after the checks, so a stale run never clears a newer read's
        // timeout.
        connection.statusReadTimeoutTask = null;
        // The cached status becomes the last status, so the failed read does not leave a partial
        // value behind.
        connection.lastStatus = connection.cachedStatus;
        connection.finishPendingRead(false);
        // If status recovery succeeds, nothing is logged and no fallback or retry is attempted.
        if (connection.tryRecoverStatus(gatt)) {
            return;
        }
        connection.recordEvent("status_read_callback_timeout_".concat(ErrorText.stateName(readKind)));
        // For the initial status read (read kind 2), enabling notifications is tried as a fallback.
        if (readKind == 2) {
            if (connection.enableStatusNotifications(gatt)) {
                connection.recordEvent("status_read_timeout_recovered", "initial_status_notification_fallback", 0, 0, "timeoutMs=" + timeoutMs);
                return;
            }
        }

        // The log entry records the read kind, the timeout, the notification policy, the request
        // generation and the link age, for diagnosing the failure.
        connection.recordEvent("status_read_timeout", "status_read_timeout", 0, 0, ErrorText.stateName(readKind) + ":" + timeoutMs + "ms" + ",notification=" + connection.notificationPolicy.describe() + ",requestGeneration=" + readGeneration + ",linkAgeMs=" + connection.linkAgeMs());
        // Read kinds 3 and 4 retry the read. Any other kind fails the whole connection.
        if (readKind == 3 || readKind == 4) {
            connection.retryStatusRead(gatt, readKind, "callback_timeout=" + timeoutMs);
        } else {
            connection.failConnection(-1, 6);
        }
    }

}
