/*
 * A handle to one lease record in a RadioLeaseManager, found by token. It is valid only while that
 * record's generation equals leaseToken and the record is not closed. Every lookup holds the
 * registry's lock. acquire raises the record's hold count and returns a ScopedHandle, and close
 * releases the lease through the manager once.
 */
package app.door;

public final class RadioLease implements AutoCloseable {

    public boolean closed;
    public final long token;
    public final RadioLeaseManager registry;
    public final long leaseToken;
    public final String label;

    public RadioLease(RadioLeaseManager registry, long token, long leaseToken, String label) {
        this.registry = registry;
        this.token = token;
        this.leaseToken = leaseToken;
        this.label = label;
    }

    public final boolean isValid() {
        boolean valid;
        synchronized (registry) {
            LeaseRecord record = registry.leasesById.get(token);
            // If the token's record was replaced by one with a different generation, this handle
            // stops being valid even though the token matches.
            valid = record != null && record.generation == leaseToken && !record.closed;
        }
        return valid;
    }

    public final ScopedHandle acquire(long nowMillis) {
        ScopedHandle r;
        synchronized (registry) {
            // The validity check and the holdCount increment sit in one synchronized block, so the
            // lease cannot be released between them.
            if (!RadioLeaseManager.isLeaseValid(registry, token, leaseToken, nowMillis)) {
                throw new IllegalStateException("RADIO_OPERATION_PREEMPTED");
            }
            LeaseRecord record = registry.leasesById.get(token);
            record.holdCount++;
            r = new ScopedHandle(1, registry, record);
        }
        return r;
    }

    public final long getExpiry() {
        long expiry;
        synchronized (registry) {
            LeaseRecord record = registry.leasesById.get(token);
            // Returns 0 when the record is gone or belongs to another generation.
            expiry = record != null && record.generation == leaseToken ? record.expiry : 0L;
        }
        return expiry;
    }

    @Override
    public final synchronized void close() {
        if (closed) {
            return;
        }
        // closed is set before the release, so a second call returns early and releases nothing.
        closed = true;
        RadioLeaseManager.releaseLease(registry, token, leaseToken);
    }

    public final synchronized boolean isActive(long nowMillis) {
        return !closed && RadioLeaseManager.isLeaseValid(registry, token, leaseToken, nowMillis);
    }

}
