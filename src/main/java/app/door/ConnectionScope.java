package app.door;

/**
 * The single admission ticket to the shared local network (RadioLeaseManager.activeLease). It
 * stays active until its holder has closed it and every connection opened under it has been
 * cleaned up; while it is active no other operation is admitted.
 */
public final class ConnectionScope implements AutoCloseable {
    public final RadioLeaseManager registry;
    public final Object lock = new Object();
    public boolean closed;
    /** Connections opened under this scope whose cleanup has not finished. */
    public int activeCount;
    /** When the first connection cleanup started, or -1 while none has. */
    public long startedAt = -1L;
    /** Set when a connection could not be cleaned up; admission then fails for others. */
    public boolean cleanupFailed;

    public ConnectionScope(RadioLeaseManager registry) {
        this.registry = registry;
    }

    @Override
    public void close() {
        // A second close returns at once, so admission is released at most once from here.
        boolean idle;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            idle = activeCount == 0;
        }
        // With connections still open, admission is kept; per the class rule it stays until their
        // cleanup ends. Release runs outside the scope lock, so the two locks never nest here.
        if (idle) {
            releaseAdmission();
        }
    }

    /** Frees the shared admission if this scope still holds it. */
    public void releaseAdmission() {
        synchronized (registry) {
            // Only this scope's own admission is cleared, never one that has since been granted to
            // another scope.
            if (registry.activeLease == this) {
                registry.activeLease = null;
            }
        }
    }
}
