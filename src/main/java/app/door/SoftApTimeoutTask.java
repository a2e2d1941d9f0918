/*
 * SoftApTimeoutTask is a delayed task for a SoftAP BLE session. Kind 1 polls the result
 * characteristic while the session is open and in state 8, and every other kind fails the session
 * with SOFTAP_BLE_TIMEOUT.
 */
package app.door;

public final class SoftApTimeoutTask implements Runnable {
    public final int kind;
    public final SoftApBleSession softAp;

    public SoftApTimeoutTask(SoftApBleSession session, int kind) {
        this.kind = kind;
        this.softAp = session;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                softAp.fail("SOFTAP_BLE_TIMEOUT");
                break;
            case 1: {
                SoftApBleSession session = softAp;
                // If the session has closed or left state 8 by the time this runs, the poll does
                // nothing.
                if (!session.closed && session.state == 8) {
                    session.readStatus(session.resultCharacteristic);
                }
                break;
            }
            default:
                softAp.fail("SOFTAP_BLE_TIMEOUT");
                break;
        }
    }
}
