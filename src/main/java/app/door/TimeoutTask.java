package app.door;

import android.os.SystemClock;

/**
 * Watchdog of a {@link BootstrapBleClient} run. Kind 0 ends the scan/handshake window, kind 1
 * polls the radio lease every 250 ms, kind 2 ends the factory-reset confirmation window.
 */
public final class TimeoutTask implements Runnable {
    public final BootstrapBleClient owner;
    public final long generation;
    public final int kind;

    public TimeoutTask(BootstrapBleClient owner, long generation, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        BootstrapBleClient client = owner;
        switch (kind) {
            case 0:
                // No GATT yet means the door was never found.
                client.fail(generation, client.gatt == null ? 4 : 10);
                return;
            case 1:
                // A poll from an idle or restarted run stops without failing it, which ends the
                // 250 ms chain.
                if (client.idle || client.generation != generation) {
                    return;
                }
                RadioLease lease = client.deadlineTimer;
                if (lease != null && lease.isActive(SystemClock.elapsedRealtime())) {
                    // Stored as the client's watchdog, so it always names the newest pending poll.
                    // An expired or missing lease fails with 10.
                    client.watchdog = new TimeoutTask(client, generation, 1);
                    client.handler.postDelayed(client.watchdog, 250L);
                } else {
                    client.fail(generation, 10);
                }
                return;
            default:
                client.fail(generation, 10);
        }
    }
}
