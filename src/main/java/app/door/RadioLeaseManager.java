/*
 * Keeps a process-wide registry of radio leases keyed by a numeric id, guarded by the instance's
 * monitor. Acquiring a lease validates its arguments and demands a generation above the last one
 * seen for the same name. It also closes earlier leases with that name. Expired leases are pruned
 * on validity checks and active-lease queries. Preemption closes, or marks for later preemption,
 * lower-priority preemptible leases, and scan leases use it on acquisition.
 */
package app.door;

import app.text.ErrorText;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RadioLeaseManager {
    public static final RadioLeaseManager INSTANCE = new RadioLeaseManager();
    public ConnectionScope activeLease;
    public final LinkedHashMap<Long, LeaseRecord> leasesById = new LinkedHashMap<>();
    public final LinkedHashMap<Long, LeaseRecord> waitingLeases = new LinkedHashMap<>();
    public final LinkedHashMap<String, Long> generationByName = new LinkedHashMap<>();
    public long nextLeaseId = 1L;

    public final synchronized RadioLease acquireLease(int kind, long generation, long expiry, String name, boolean preemptible) {
        // The name must be 1 to 48 characters from lowercase letters, digits, underscore and
        // hyphen. For example, "door_scan-1" passes and "Door" is rejected. Kind 0 and
        // non-positive generation or expiry are also rejected.
        if (kind == 0 || name == null || !name.matches("^[a-z0-9_-]{1,48}$") || generation <= 0 || expiry <= 0) {
            throw new IllegalArgumentException("RADIO_LEASE_INVALID");
        }
        // Generations per name must strictly increase. After 5, a request with 5 throws and 6 is
        // accepted. Names are never removed from this map, so the rule holds for the life of the
        // process.
        Long lastGeneration = generationByName.get(name);
        if (lastGeneration != null && generation <= lastGeneration) {
            throw new IllegalStateException("RADIO_LEASE_STALE_GENERATION");
        }
        generationByName.put(name, generation);
        // Earlier leases with the same label are only marked closed. They stay in the map until
        // released or expired.
        for (LeaseRecord lease : leasesById.values()) {
            if (name.equals(lease.label)) {
                lease.closed = true;
            }
        }
        // Lease id 0 is never handed out.
        long key = nextLeaseId++;
        if (key == 0) {
            key = nextLeaseId++;
        }
        leasesById.put(key, new LeaseRecord(kind, generation, expiry, name, preemptible));
        return new RadioLease(this, key, generation, name);
    }

    /**
     * Expired leases are pruned first. A lease is then valid only if it is present, not closed, of
     * the same generation and before its expiry.
     */
    public static boolean isLeaseValid(RadioLeaseManager leaseManager, long leaseId, long generation, long nowMs) {
        synchronized (leaseManager) {
            leaseManager.expireLeases(nowMs);
            LeaseRecord lease = leaseManager.leasesById.get(leaseId);
            return lease != null && !lease.closed && lease.generation == generation && nowMs < lease.expiry;
        }
    }

    /**
     * A release with a generation other than the stored one is ignored, so an old holder cannot
     * remove a newer lease under the same id.
     */
    public static void releaseLease(RadioLeaseManager leaseManager, long leaseId, long generation) {
        synchronized (leaseManager) {
            LeaseRecord lease = leaseManager.leasesById.get(leaseId);
            if (lease != null && lease.generation == generation) {
                leaseManager.leasesById.remove(leaseId);
                leaseManager.waitingLeases.remove(leaseId);
            }
        }
    }

    /**
     * Only leases marked held count; open leases that are not held do not.
     */
    public final synchronized boolean hasActiveLease(long nowMs) {
        expireLeases(nowMs);
        for (LeaseRecord lease : leasesById.values()) {
            if (!lease.closed && lease.held) {
                return true;
            }
        }
        return false;
    }

    /**
     * Priority comes from ErrorText.priorityOf. An open preemptible lease of lower priority is
     * closed at once when it has no holds. Otherwise it is only flagged preemptPending. Kind 0
     * preempts nothing.
     */
    public final synchronized void preemptLeases(int newKind) {
        if (newKind == 0) {
            return;
        }
        for (LeaseRecord lease : leasesById.values()) {
            if (!lease.closed && lease.preemptible && ErrorText.priorityOf(lease.kind) < ErrorText.priorityOf(newKind)) {
                if (lease.holdCount > 0) {
                    lease.preemptPending = true;
                } else {
                    lease.closed = true;
                }
            }
        }
    }

    /**
     * A lease is removed once nowMs reaches its expiry. This method does not lock, and every
     * caller here already holds the monitor.
     */
    public final void expireLeases(long nowMs) {
        Iterator<Map.Entry<Long, LeaseRecord>> iterator = leasesById.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowMs >= iterator.next().getValue().expiry) {
                iterator.remove();
            }
        }
    }

    /**
     * Scan leases, once granted, preempt lower-ranked leases, are not preemptible themselves and
     * start out held.
     */
    public final synchronized RadioLease acquireScanLease(String name, long generation, long expiry) {
        RadioLease lease = acquireLease(3, generation, expiry, name, false);
        preemptLeases(3);
        // The scan lease is marked held only after preemption has run, so preemptLeases never sees
        // the new lease as held.
        leasesById.get(lease.token).held = true;
        return lease;
    }
}
