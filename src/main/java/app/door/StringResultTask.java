/*
 * Delivers a deferred reply to a MethodResult when run, so a reply can be posted to a handler
 * thread, as BleAuthDispatcher.reportFailure does. An error code is turned into the reply by
 * DoorOtaSession.replyError.
 */
package app.door;

public final class StringResultTask implements Runnable {
    public final int kind;
    public final String errorCode;
    public final app.channels.MethodResult callback;

    public StringResultTask(String errorCode, app.channels.MethodResult result, int kind) {
        this.kind = kind;
        this.errorCode = errorCode;
        this.callback = result;
    }

    @Override
    public final void run() {
        // Both kinds behave the same: a null error code replies success with null, anything else
        // replies with that error.
        switch (this.kind) {
            case 0:
                if (this.errorCode == null) {
                    this.callback.success(null);
                    return;
                } else {
                    DoorOtaSession.replyError(this.errorCode, this.callback);
                    return;
                }
            default:
                if (this.errorCode == null) {
                    this.callback.success(null);
                    return;
                } else {
                    DoorOtaSession.replyError(this.errorCode, this.callback);
                    return;
                }
        }
    }
}
