package app.door;

/**
 * Kind 0 closes a lease still pending without a connection; other kinds finish its operation.
 */
public final class CloseOrRetryTask implements Runnable {
    public final int taskKind;
    public final ConnectionLease lease;

    public CloseOrRetryTask(ConnectionLease lease, int kind) {
        this.taskKind = kind;
        this.lease = lease;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                // Skips leases already closed or connected, so a late timeout cannot end a live
                // connection.
                if (!lease.closed && lease.pending && !lease.connected) {
                    lease.close();
                }
                return;
            default:
                lease.owner.finishMaintenance(lease.operationId);
                return;
        }
    }
}
