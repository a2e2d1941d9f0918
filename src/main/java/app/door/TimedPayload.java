/*
 * Holds a byte payload with a time and flags; the constructor copies the array, so the caller's
 * later changes don't reach it.
 */
package app.door;

import java.util.Arrays;

public final class TimedPayload {
  public final byte[] bytes;
  public final long time;
  public final int flags;

  public TimedPayload(byte[] value, long time, int flags) {
    this.bytes = Arrays.copyOf(value, value.length);
    this.time = time;
    this.flags = flags;
  }
}
