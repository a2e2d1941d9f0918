/*
 * A Runnable whose kind picks the job and the meaning of its untyped fields. Kinds 0 and 1 act for
 * a BleConnection waiting to confirm a write: kind 0 retries the status read and kind 1 is the
 * confirmation deadline. Both first clear their own task field and then check that the link,
 * session state and waiting flag are unchanged. Any other kind asks a RootSession to dispatch an
 * operation.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

public final class RetryTask implements Runnable {

    public final Object extra;
    public final int kind;
    public final long session;
    public final long generation;
    public final Object owner;
    public final Object gatt;

    public RetryTask(Object owner, long generation, Object gatt, long session, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.gatt = gatt;
        this.session = session;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                    BleConnection connection = (BleConnection) owner;
                    BluetoothGatt g = (BluetoothGatt) gatt;
                    BleConnectionState state = (BleConnectionState) extra;
                    // The field is cleared before the checks, so even a stale run leaves no
                    // reference to this task behind.
                    connection.retryTask = null;
                    // The task stops here if the link was replaced, the session or operation
                    // generation moved on, or the write was already confirmed.
                    if (!connection.isCurrentLink(generation, session, g) || !connection.sessionState.matches(state.sessionGeneration, state.operationGeneration) || !connection.awaitingWriteConfirmation) {
                        return;
                    }
                    if (!connection.submitStatusRead(g, BleConnection.findCharacteristic(g, BleConnection.statusCharacteristicUuid), 3)) {
                        // Status read kind 3 is the post-write read. If it cannot be submitted,
                        // another attempt is scheduled 100 ms later.
                        connection.scheduleRetry(g, 100L, "retry");
                    }
                    break;
                }
            case 1: {
                    BleConnection connection = (BleConnection) owner;
                    BluetoothGatt g = (BluetoothGatt) gatt;
                    BleConnectionState state = (BleConnectionState) extra;
                    connection.postWriteDeadlineTask = null;
                    if (!connection.isCurrentLink(generation, session, g) || !connection.sessionState.matches(state.sessionGeneration, state.operationGeneration) || !connection.awaitingWriteConfirmation) {
                        return;
                    }
                    // Any post-write status read still in flight is ended as successful before the
                    // write itself is failed.
                    if (connection.pendingReadKind == 3) {
                        connection.finishPendingRead(true);
                    }
                    connection.recordEvent("post_write_confirmation_exhausted", "post_write_deadline", 0, 0, "deadlineMs=3000");
                    connection.failPendingWrite();
                    break;
                }
            default: {
                    RootSession service = (RootSession) owner;
                    // In this kind the gatt field carries the operation name, session carries a
                    // long argument, and extra carries the callback.
                    String operation = (String) gatt;
                    LongResultCallback operationCallback = (LongResultCallback) extra;
                    service.dispatchOperation(generation, operation, session, operationCallback);
                    break;
                }
        }
    }

}
