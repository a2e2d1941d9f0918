/*
 * Timeout runnable for a BleBootstrapClient that acts only while its generation is still current.
 * Mode 0 fails the client once, with reason 4 when owner.state is 2 and 8 otherwise. Other modes
 * poll every 250 ms until the owner's deadline, then fail with the same reason. They fail with 14
 * as soon as the keep-alive lease is missing or inactive.
 */
package app.door;

import android.os.SystemClock;

import common.LeaseHandle;

public final class RadioTimeoutTask implements Runnable {
    public final BleBootstrapClient owner;
    public final long generation;

    public RadioTimeoutTask(BleBootstrapClient owner, long generation, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.generation = generation;
    }

    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Both paths ignore timeouts from an older generation.
                if (owner.isCurrentGeneration(generation)) {
                    owner.failIfCurrent(
                            generation,
                            owner.state == 2 ? 4 : 8);
                }
                return;
            default:
                break;
        }
        MainHandler mainHandler = owner.dispatcher;
        if (!owner.isCurrentGeneration(generation)) {
            return;
        }
        // The stored task is cleared first, so a re-posted poll can replace it.
        owner.timeoutTask = null;
        // Throws NullPointerException if the dispatcher is null.
        mainHandler.getClass();
        if (SystemClock.elapsedRealtime() >= owner.deadline) {
            owner.failIfCurrent(
                    generation,
                    owner.state == 2 ? 4 : 8);
        } else {
            LeaseHandle keepAlive = owner.keepAlive;
            if (keepAlive != null &&
                    keepAlive.lease
                            .isActive(SystemClock.elapsedRealtime())) {
                // Each poll is a fresh mode-1 task, recorded as owner.timeoutTask so the owner can
                // reach the pending one.
                RadioTimeoutTask next = new RadioTimeoutTask(owner, generation, 1);
                owner.timeoutTask = next;
                mainHandler.handler.postDelayed(next, 250L);
            } else {
                owner.failIfCurrent(generation, 14);
            }
        }
    }
}
