package common;

import android.content.Context;

import java.util.ArrayDeque;

import app.door.BleBootstrapClient;
import app.door.RadioLease;

/**
 * Small app holder whose role is chosen by its constructor: the transport of a root first Wi-Fi
 * session ({@code LeaseHandle(Context)}), the keep-alive radio lease of that transport
 * ({@code LeaseHandle(5, lease)}), or the window of recent BLE scan starts
 * ({@code LeaseHandle(10)}).
 */
public final class LeaseHandle {
    /** Android allows only a few scan starts per 30 s; a start leaves the window after this long. */
    private static final long SCAN_WINDOW_MS = 30_250L;

    /**
     * Only the fields of the chosen role are set; the rest stay null.
     */
    public final int kind;
    public final BleBootstrapClient transport;
    public final BleBootstrapClient connection;
    public final RadioLease lease;
    public final ArrayDeque<Long> starts;

    public LeaseHandle(Context context) {
        this.kind = 0;
        this.transport = new BleBootstrapClient(context);
        // Both fields refer to the same client.
        this.connection = transport;
        this.lease = null;
        this.starts = null;
    }

    public LeaseHandle(int kind, RadioLease lease) {
        this.kind = kind;
        this.transport = null;
        this.connection = null;
        this.lease = lease;
        this.starts = null;
    }

    public LeaseHandle(int kind) {
        this.kind = kind;
        this.transport = null;
        this.connection = null;
        this.lease = null;
        this.starts = new ArrayDeque<>();
    }

    /** Drops scan starts that are older than the rate-limit window. Callers hold the lock. */
    public void prune(long now) {
        // Starts must be queued oldest first, because pruning stops at the first start still
        // inside the window. A start at 1000 leaves once now reaches 31250.
        while (!starts.isEmpty() && starts.peekFirst() + SCAN_WINDOW_MS <= now) {
            starts.removeFirst();
        }
    }
}
