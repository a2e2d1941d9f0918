/*
 * Runs one of several deferred jobs chosen by kind, casting first and second to the types that
 * kind expects, so a mismatched pair fails with ClassCastException when it runs. Most kinds first
 * check that their session or lease is still current, so a task that fires late does nothing.
 * Kinds 0 to 5 are handled, and any other value throws.
 */
package app.door;

import android.bluetooth.BluetoothGatt;

import com.example.myapplication.AutoDoorUnlockService;

/**
 * {@link Runnable} whose work is chosen by {@code kind}.
 */
public final class KindedTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public KindedTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final PendingCallback holder = (PendingCallback) first;
                FactoryResetStatus status = (FactoryResetStatus) second;
                // The status is handed on to the session's own handler together with the holder's
                // token, and 12 selects the SwitchTask variant.
                holder.session.handlerHolder.post(new SwitchTask(holder, holder.token, status,
                        12));
                return;
            }
            case 1: {
                SoftApNetworkRequester requester = (SoftApNetworkRequester) first;
                requester.failPending((PairingNetwork) second, new OtaUpdateError(
                        "SOFTAP_NETWORK_TIMEOUT",
                        0));
                return;
            }
            case 2: {
                final ConnectionLease lease = (ConnectionLease) first;
                final ConnectionResultTask actual = (ConnectionResultTask) second;
                final ManualDoorController controller = lease.owner;
                // A closed or superseded lease is closed and its result task is never run.
                if (lease.closed || !lease.isCurrent()) {
                    lease.close();
                    return;
                }
                // The service hold is acquired once and kept on the controller, so later leases
                // skip these checks. It is refused while auto unlock is enabled, while the
                // controller is busy, or while another BLE connection is active, and in each of
                // those cases the lease is closed instead.
                if (controller.serviceHold == null) {
                    if (AutoDoorUnlockSettings.isAutoUnlockEnabled(controller.context)
                            || controller.isBusy() || BleConnection.getActive(controller.context) != null) {
                        lease.close();
                        return;
                    }
                    controller.serviceHold = AutoDoorUnlockService.acquireHold(
                            controller.context, "flutter_maintenance");
                }
                // The lease is marked connected, and its pending flag and cleanup are cleared
                // before the result task runs.
                lease.connected = true;
                lease.pending = false;
                lease.cleanup = null;
                actual.run();
                return;
            }
            case 3: {
                OtaSession session = (OtaSession) first;
                if (session.isCurrent((BluetoothGatt) second)) {
                    session.readStatus();
                }
                return;
            }
            case 4: {
                SoftApBleSession session = (SoftApBleSession) first;
                // The session fails only while it is still valid for this gatt and in state 6; any
                // other state is left alone.
                if (session.isValid((BluetoothGatt) second)
                        && session.state == 6) {
                    session.fail("CREDENTIAL_UNAVAILABLE");
                }
                return;
            }
            case 5: {
                SoftApNetworkSession session = (SoftApNetworkSession) first;
                String message = ((OtaUpdateError) second).message;
                // Only the timeout and lost messages pass through unchanged; any other message,
                // such as "X", is reported as "SOFTAP_NETWORK_UNAVAILABLE".
                session.onFailure("SOFTAP_NETWORK_TIMEOUT".equals(message)
                        || "SOFTAP_NETWORK_LOST".equals(message)
                        ? message : "SOFTAP_NETWORK_UNAVAILABLE");
                return;
            }
            default:
                // The scanner library's result hand-off that was merged here is served by the real
                // zxing-android-embedded CaptureManager; no other kind exists.
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }
}
