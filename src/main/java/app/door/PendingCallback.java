package app.door;

import app.text.ErrorText;

/**
 * Routes the outcome of one root BLE operation back to its {@link RootSession} under the
 * operation id. Kind names the operation: 0 admin takeover, 1 first Wi-Fi, 2 primary recovery,
 * 3 factory reset, 4 factory-reset status.
 */
public final class PendingCallback implements RootGrantListener {
    public final RootSession session;
    public final long token;
    public final int kind;

    public PendingCallback(RootSession session, long token, int kind) {
        this.session = session;
        this.token = token;
        this.kind = kind;
    }

    /** Takeover info becomes the QR payload (SwitchTask 10); bootstrap info the bootstrap JSON (11). */
    @Override
    public void onGrant(DoorBootstrapInfo grant) {
        // Only kind 0 yields a takeover QR payload; every other kind takes the bootstrap path as
        // SwitchTask 11.
        session.handlerHolder.post(new SwitchTask(this, token, grant, kind == 0 ? 10 : 11));
    }

    /**
     * The failure code is named with the operation's prefix (TAKEOVER_, FIRST_WIFI_,
     * ROOT_RECOVERY_, FACTORY_RESET_, FACTORY_RESET_STATUS_) and aborts the operation.
     */
    @Override
    public void onFailure(int error) {
        // Recovery and factory-reset failures abort at once with a prefixed code, e.g. kind 2
        // gives "ROOT_RECOVERY_" plus the error's code name, and no status is reported.
        if (kind == 2 || kind == 3) {
            String code = (kind == 2 ? "ROOT_RECOVERY_" : "FACTORY_RESET_").concat(ErrorText.codeName(error));
            session.handlerHolder.post(() -> session.abortOperation(token, code));
            return;
        }
        // Status kind is 1 for takeover, 3 for first Wi-Fi and 4 for any other kind, which here is
        // only factory-reset status.
        session.handlerHolder.post(new StatusReporter(this, token, error, kind == 0 ? 1 : kind == 1 ? 3 : 4));
    }
}
