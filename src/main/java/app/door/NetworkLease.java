package app.door;

/**
 * One connection's share of a ConnectionScope. close() ends it after a clean disconnect; release()
 * ends it after a failed or refused cleanup and marks the scope as failed.
 */
public final class NetworkLease {
    public final ConnectionScope scope;
    public boolean released;

    public NetworkLease(ConnectionScope scope) {
        this.scope = scope;
    }

    /**
     * Idempotent: activeCount is decremented at most once per lease.
     */
    public void close() {
        boolean idle;
        synchronized (scope.lock) {
            if (released) {
                return;
            }
            released = true;
            scope.activeCount--;
            idle = scope.closed && scope.activeCount == 0 && !scope.cleanupFailed;
        }
        // The last clean connection of a closed scope frees the admission for the next operation.
        if (idle) {
            scope.releaseAdmission();
        }
    }

    /**
     * ActiveCount is left unchanged here. Once cleanupFailed is set, close() on the scope's other
     * leases never frees the admission.
     */
    public void release() {
        synchronized (scope.lock) {
            if (released) {
                return;
            }
            released = true;
            // The connection may still hold the socket, so the scope is kept and admission fails
            // with LOCAL_HTTPS_CLEANUP_FAILED instead of sharing the network with it.
            scope.cleanupFailed = true;
        }
    }
}
