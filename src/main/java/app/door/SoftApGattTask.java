/*
 * SoftApGattTask carries one BLE GATT callback into a SoftAP session as a Runnable: kind 0 handles
 * the MTU result, and any other kind handles a connection-state change. Each branch drops
 * callbacks for a stale GATT or an unexpected numbered state, then arms the timeout, advances the
 * state and starts the next step.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class SoftApGattTask implements Runnable {
    public final int kind;
    public final SoftApBleSession softAp;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public SoftApGattTask(SoftApBleSession session, BluetoothGatt gatt, int status, int newState, int kind) {
        this.kind = kind;
        this.softAp = session;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                SoftApBleSession session = softAp;
                // The MTU result is acted on only in state 3, so a late or repeated MTU callback
                // is ignored.
                if (!session.isValid(gatt) || session.state != 3) return;
                // For the MTU callback, newState carries the negotiated MTU.
                if (status != BluetoothGatt.GATT_SUCCESS || newState < 106) {
                    session.fail("SOFTAP_BLE_PROTOCOL_ERROR");
                    return;
                }
                // The negotiated MTU is kept so later chunked writes can size their pieces
                // from it.
                session.mtu = newState;
                session.armTimeout();
                session.state = 4;
                session.writeChunk(session.commandCharacteristic, FrameCodec.encode(15));
                return;
            }
            default: {
                SoftApBleSession session = softAp;
                // A closed session, or a callback from a different GATT, is ignored before any
                // failure is reported.
                if (session.closed || gatt != session.gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    // A failure while still in state 1 reads as unavailable; in any other state it
                    // reads as disconnected.
                    session.fail(session.state == 9 || session.state != 1
                            ? "SOFTAP_BLE_DISCONNECTED"
                            : "SOFTAP_BLE_UNAVAILABLE");
                    return;
                }
                // A successful connection proceeds only from state 1; in other states the callback
                // is ignored.
                if (!session.isValid(gatt) || session.state != 1) return;
                session.armTimeout();
                session.state = 2;
                boolean started = false;
                try {
                    started = gatt.discoverServices();
                } catch (SecurityException ignored) {}
                if (!started) session.fail("SOFTAP_BLE_UNAVAILABLE");
            }
        }
    }
}
