package app.door;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches waiting-queue entries that can no longer be admitted: the lease is gone from the
 * registry, was replaced, closed or cancelled. The caller holds the registry lock.
 */
public final class LeaseQueuePredicate implements Predicate<Map.Entry<Long, LeaseRecord>> {
    public final RadioLeaseManager registry;

    public LeaseQueuePredicate(RadioLeaseManager registry) {
        this.registry = registry;
    }

    @Override
    public boolean test(Map.Entry<Long, LeaseRecord> waiting) {
        LeaseRecord record = waiting.getValue();
        return record == null
                || registry.leasesById.get(waiting.getKey()) != record
                || record.closed
                || record.cancelled;
    }
}
