package app.door;

/**
 * Scan timer of a door connection, dropped when the scan generation has moved on: kind 0 ends
 * the short pause after a door was seen and connects to it, kind 1 stops a scan that found no
 * door in time.
 */
public final class ScanTimeoutTask implements Runnable {
    public final BleConnection owner;
    public final long generation;
    public final int kind;

    public ScanTimeoutTask(BleConnection owner, long generation, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A task from an earlier scan generation does nothing, so a restarted scan never inherits
        // an old timer.
        if (!owner.isScanCurrent(generation)) return;
        switch (kind) {
            case 0:
                if (!owner.preauthArmed || owner.scanDevice == null) return;
                owner.preauthArmed = false;
                owner.stopScan(0);
                owner.device = owner.scanDevice;
                owner.rssi = owner.preauthRssi;
                owner.connect(0, false);
                return;
            default:
                // Clears the slot only if it still holds this task, leaving a newer timer in
                // place.
                if (owner.scanTimeout == this) owner.scanTimeout = null;
                if (owner.preauthStarted) return;
                owner.recordEvent("scan_timeout");
                owner.stopScan(4);
                return;
        }
    }
}
