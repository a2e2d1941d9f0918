package app.door;

public final class StringResultTask implements Runnable {
    public final int kind;
    public final String value;
    public final app.channels.MethodResult callback;

    public StringResultTask(String error, app.channels.MethodResult result, int kind) {
        this.kind = kind;
        this.value = error;
        this.callback = result;
    }

    @Override
    public final void run() {
        // Both kinds behave the same: a null value replies success with null, anything else
        // replies with that error.
        switch (this.kind) {
            case 0:
                if (this.value == null) {
                    this.callback.success(null);
                    return;
                } else {
                    DoorOtaSession.replyError(this.value, this.callback);
                    return;
                }
            default:
                if (this.value == null) {
                    this.callback.success(null);
                    return;
                } else {
                    DoorOtaSession.replyError(this.value, this.callback);
                    return;
                }
        }
    }
}
