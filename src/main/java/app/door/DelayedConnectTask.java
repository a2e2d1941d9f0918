package app.door;

/**
 * A {@link Runnable} that runs the delayed connect step if its token is still current.
 */
public final class DelayedConnectTask implements Runnable {
    public final BleConnection owner;
    public final long token;
    public final int attempt;
    public final boolean reconnect;

    public DelayedConnectTask(BleConnection owner, long token, int attempt, boolean reconnect) {
        this.owner = owner;
        this.token = token;
        this.attempt = attempt;
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        BleConnection connection = owner;
        // Cleared before the token check, so even a stale task leaves no reference behind.
        connection.pendingConnect = null;
        // Connects only while the connection is open and connectToken still equals the token
        // captured at creation.
        if (connection.closed || connection.connectToken != token) {
            return;
        }
        connection.connect(attempt, reconnect);
    }
}
