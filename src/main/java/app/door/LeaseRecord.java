package app.door;

/**
 * One radio lease as RadioLeaseManager keeps it, guarded by the manager's lock, with the
 * generation it was granted under; holdCount counts open ScopedHandle uses, and a
 * preemption that arrives while it is above zero waits in preemptPending.
 */
public final class LeaseRecord {
    public final int kind;
    /**
     * Generation and expiry are fixed when the lease is granted; the other flags change under the
     * manager's lock.
     */
    public final long generation;
    public final long expiry;
    public final String label;
    public final boolean preemptible;
    public boolean closed;
    public boolean held;
    public int holdCount;
    public boolean preemptPending;
    public boolean cancelled;

    public LeaseRecord(int kind, long generation, long expiry, String label, boolean preemptible) {
        this.kind = kind;
        this.generation = generation;
        this.expiry = expiry;
        this.label = label;
        this.preemptible = preemptible;
    }
}
