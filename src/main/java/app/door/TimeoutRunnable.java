/*
 * Timeout task for a FactoryResetStatusSession, tied to one generation. Variant 0 fails the
 * session at once, with code 4 while no GATT is set and 10 otherwise. Other variants poll every
 * 250 ms while the deadline lease stays active, store each replacement task in scanTimeoutTask,
 * and fail with code 10 once the lease is no longer active; they stop without a report if the
 * session is idle or its epoch has changed.
 */
package app.door;

import android.os.SystemClock;

final public class TimeoutRunnable implements Runnable {
  public final int variant;
  public final FactoryResetStatusSession owner;
  public final long generation;

  public TimeoutRunnable(FactoryResetStatusSession owner, long generation, int variant) {
    this.variant = variant;
    this.owner = owner;
    this.generation = generation;
  }

  public void run() {
      switch (this.variant) {
        case 0 -> {
          int failure = owner.gatt == null ? 4 : 10;
          owner.failSession(generation, failure);
        }
        default -> {
          if (owner.idle || owner.epoch != generation) return;
          RadioLease deadline = owner.deadline;
          if (deadline != null && deadline.isActive(SystemClock.elapsedRealtime())) {
            owner.scanTimeoutTask = new TimeoutRunnable(owner, generation, 1);
            owner.handler.postDelayed(owner.scanTimeoutTask, 250L);
          } else {
            owner.failSession(generation, 10);
          }
        }
      }
  }
}
