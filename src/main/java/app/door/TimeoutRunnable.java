package app.door;

import android.os.SystemClock;

/**
 * Scan and connection watchdog for a BLE session.
 */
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
          // With no GATT yet the failure code is 4, otherwise 10.
          int failure = owner.gatt == null ? 4 : 10;
          owner.failSession(generation, failure);
        }
        default -> {
          FactoryResetStatusSession s = owner;
          // A reset or newer epoch makes this tick stale.
          if (s.idle || s.epoch != generation) return;
          RadioLease d = s.deadline;
          // While the radio lease stays active the check repeats every 250 ms; once it lapses the
          // session fails with 10.
          if (d != null && d.isActive(SystemClock.elapsedRealtime())) {
            s.scanTimeoutTask = new TimeoutRunnable(s, generation, 1);
            s.handler.postDelayed(s.scanTimeoutTask, 250L);
          } else {
            s.failSession(generation, 10);
          }
        }
      }
  }
}
