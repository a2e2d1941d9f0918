package common;

/**
 * A kinded holder of one value. Kind 3 (SharedLock.lock) holds a plain monitor object that waiters
 * lock and notify; kind 4 (SoftApNetworkRequester) holds the ConnectivityManager.
 */
public final class Holder {
    public final int kind;
    public final Object value;

    /**
     * With no value given, a new Object is made, so each holder is its own monitor.
     */
    public Holder(int kind) {
        this(kind, new Object());
    }

    public Holder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
