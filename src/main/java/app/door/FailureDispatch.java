package app.door;

/**
 * Posted failure. Kinds 0 and 2 hand a failure code to a {@link PendingCallback}; kinds 1 and 3
 * replay a scan failure on a {@link BleScanCallback} from its handler.
 */
public final class FailureDispatch implements Runnable {
    public final Object target;
    public final int code;
    public final int kind;

    public FailureDispatch(Object target, int code, int kind) {
        this.target = target;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 1 or 3 casts the target to PendingCallback, so the target type must
        // match the kind or run throws ClassCastException.
        switch (kind) {
            case 1:
            case 3:
                ((BleScanCallback) target).onScanFailed(code);
                return;
            default:
                ((PendingCallback) target).onFailure(code);
        }
    }
}
