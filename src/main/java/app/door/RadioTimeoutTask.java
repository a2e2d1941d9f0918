package app.door;

import android.os.SystemClock;

import common.LeaseHandle;

/**
 * Timeout check for a radio connection; mode 0 fails at once, any other mode polls the deadline
 * and keep-alive lease.
 */
public final class RadioTimeoutTask implements Runnable {
    public final BleBootstrapClient owner;
    public final long startedAt;

    public RadioTimeoutTask(BleBootstrapClient owner, long startedAt, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.startedAt = startedAt;
    }

    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Both paths ignore timeouts from an older generation, identified by startedAt.
                if (owner.isCurrentGeneration(startedAt)) {
                    owner.failIfCurrent(
                            startedAt,
                            owner.state == 2 ? 4 : 8);
                }
                return;
            default:
                break;
        }
        BleBootstrapClient radioConnection = owner;
        long startTime = this.startedAt;
        MainHandler mainHandler = radioConnection.dispatcher;
        if (!radioConnection.isCurrentGeneration(startTime)) {
            return;
        }
        // Clears the stored task before possibly rescheduling, so only the newest poll is
        // referenced.
        radioConnection.timeoutTask = null;
        mainHandler.getClass();
        if (SystemClock.elapsedRealtime() >= radioConnection.deadline) {
            radioConnection.failIfCurrent(
                    startTime,
                    radioConnection.state == 2 ? 4 : 8);
        } else {
            LeaseHandle flutterBinaryMessenger = radioConnection.keepAlive;
            if (flutterBinaryMessenger != null &&
                    ((RadioLease) flutterBinaryMessenger.lease)
                            .isActive(SystemClock.elapsedRealtime())) {
                // While the keep-alive lease is active, re-check every 250 ms until the deadline
                // passes.
                RadioTimeoutTask next = new RadioTimeoutTask(radioConnection, startTime, 1);
                radioConnection.timeoutTask = next;
                mainHandler.handler.postDelayed(next, 250L);
            } else {
                radioConnection.failIfCurrent(startTime, 14);
            }
        }
    }
}
