package app.door;

/** Coordinator state read under its lock: state 1 idle, 2 registered, 3 starting. */
public final class DoorScanSnapshot {
    public final int state;
    public final long generation;
    /** The PendingIntent system scan is registered. */
    public final boolean registered;

    /**
     * The values are taken together under the coordinator lock, so they agree with each other but
     * may be stale once read.
     */
    public DoorScanSnapshot(int state, long generation, boolean registered) {
        this.state = state;
        this.generation = generation;
        this.registered = registered;
    }
}
