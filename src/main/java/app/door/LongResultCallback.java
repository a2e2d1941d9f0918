package app.door;

/** Receives a long result. */
public interface LongResultCallback {
  /**
   * Single-method callback receiving one long value.
   */
  void onResult(long value);
}
