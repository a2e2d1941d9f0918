package app.door;

/** Size of the worker pool a BLE client or root session was built for. */
public final class WorkerPool {
    public final int size;

    /**
     * The size is stored as given, with no range check.
     */
    public WorkerPool(int size) {
        this.size = size;
    }
}
