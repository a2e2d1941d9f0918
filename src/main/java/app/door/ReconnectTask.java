package app.door;

public final class ReconnectTask implements Runnable {
    public final BleConnection session;
    public final long generation;
    public final long expectedGeneration;
    public final int attempt;

    public ReconnectTask(BleConnection session, long generation, long expectedGeneration, int attempt) {
        this.session = session;
        this.generation = generation;
        this.expectedGeneration = expectedGeneration;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        BleConnection bleConnection = this.session;
        // The pending reference is cleared first, so a new reconnect can be scheduled even when
        // this run is stale.
        bleConnection.reconnectTask = null;
        // The task is stale unless the session generation and reconnect generation both still
        // match, persistent reconnect is on, and a device is known.
        if (bleConnection.isActiveSession(this.generation) && bleConnection.reconnectGeneration == this.expectedGeneration && bleConnection.persistentReconnect && bleConnection.device != null) {
            bleConnection.recordEvent("persistent_reconnect_started", "persistent_reconnect", 0, 0, "attempt=" + this.attempt + ",generation=" + this.expectedGeneration);
            bleConnection.reconnect();
        }
    }
}
