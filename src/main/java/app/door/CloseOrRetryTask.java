package app.door;

/**
 * Kind 0 closes a lease still pending without a connection; other kinds release its token.
 */
public final class CloseOrRetryTask implements Runnable {
    public final int taskKind;
    public final ConnectionLease session;

    public CloseOrRetryTask(ConnectionLease session, int kind) {
        this.taskKind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                // Skips leases already closed or connected, so a late timeout cannot end a live
                // connection.
                if (!session.closed && session.pending && !session.connected) {
                    session.close();
                }
                return;
            default:
                session.owner.finishMaintenance(session.token);
                return;
        }
    }
}
