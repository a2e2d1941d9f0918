package app.door;

import java.util.function.DoubleSupplier;

/** Wall-clock time as seconds since the epoch, with milliseconds in the fraction. */
public final class WallClock implements DoubleSupplier {
    @Override
    public double getAsDouble() {
        // Dividing by 1000.0 keeps the milliseconds, so 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0;
    }
}
