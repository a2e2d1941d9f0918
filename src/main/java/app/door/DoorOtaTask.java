package app.door;

/**
 * Timers of one DoorOtaSession generation. Kind 0 is the 15 s watchdog posted by start: it fails
 * an operation that has not been granted its connection lease by then. Kind 1 runs every 250 ms
 * once the lease is held and fails the operation as soon as the credential scope changes.
 */
public final class DoorOtaTask implements Runnable {
    public final DoorOtaSession owner;
    public final long generation;
    public final int kind;

    public DoorOtaTask(DoorOtaSession owner, long generation, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        DoorOtaSession session = owner;
        // Timers from an older generation, a closed session or one with no mode do nothing, so
        // stale timers after a reset are harmless.
        if (session.closed || session.generation != generation || session.mode == null) return;
        switch (kind) {
            case 0:
                // Once a lease is granted, this watchdog has no effect.
                if (session.operation == null) session.fail(generation, "BLE_MAINTENANCE_TIMEOUT");
                return;
            default:
                if (!session.isCurrent(generation)) {
                    session.fail(generation, "CREDENTIAL_SCOPE_CHANGED");
                    return;
                }
                // The task reposts itself, and the chain stops only through one of the checks
                // above.
                session.handler.postDelayed(this, 250L);
        }
    }
}
