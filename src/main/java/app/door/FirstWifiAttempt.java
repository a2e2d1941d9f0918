package app.door;

import app.door.transaction.KeyConfig;

/**
 * Context of one first Wi-Fi bootstrap attempt: the root session and operation id it belongs to,
 * the staged pairing and its bootstrap key.
 */
public final class FirstWifiAttempt {
    public final RootSession session;
    public final long operationId;
    public final PairingNetwork pairing;
    public final KeyConfig config;

    public FirstWifiAttempt(RootSession session, long operationId, PairingNetwork pairing, KeyConfig config) {
        this.session = session;
        this.operationId = operationId;
        this.pairing = pairing;
        this.config = config;
    }

    /** Aborts the operation with FIRST_WIFI_ and the name of the failure code. */
    public void fail(int code) {
        // Posted as kind 2 on the session's handler, so fail returns before the failure is
        // reported.
        session.handlerHolder.post(new StatusReporter(this, operationId, code, 2));
    }
}
