/*
 * Runs one scheduled persistent reconnect of a BLE connection. It first clears the connection's
 * pending reconnect slot. It then reconnects only if the session generation and reconnect
 * generation captured at scheduling still match, persistent reconnect is on and a device is known.
 * The attempt number is logged with the event.
 */
package app.door;

public final class ReconnectTask implements Runnable {
    public final BleConnection connection;
    public final long generation;
    public final long reconnectGeneration;
    public final int attempt;

    public ReconnectTask(BleConnection connection, long generation, long reconnectGeneration, int attempt) {
        this.connection = connection;
        this.generation = generation;
        this.reconnectGeneration = reconnectGeneration;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // The slot is cleared before the checks, so a stale task still frees it for the next
        // schedule.
        connection.reconnectTask = null;
        if (connection.isActiveSession(this.generation) && connection.reconnectGeneration == this.reconnectGeneration && connection.persistentReconnect && connection.device != null) {
            connection.recordEvent("persistent_reconnect_started", "persistent_reconnect", 0, 0, "attempt=" + this.attempt + ",generation=" + this.reconnectGeneration);
            connection.reconnect();
        }
    }
}
