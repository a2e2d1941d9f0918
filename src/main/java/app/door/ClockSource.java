package app.door;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/** Elapsed time since boot in milliseconds, which keeps counting in deep sleep. */
public final class ClockSource implements LongSupplier {
    @Override
    public long getAsLong() {
        // This clock is unaffected by wall-clock changes, so intervals measured with it never
        // jump.
        return SystemClock.elapsedRealtime();
    }
}
