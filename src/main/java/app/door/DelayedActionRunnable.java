package app.door;

/**
 * Delivers a BLE connection result only if the connection generation is still current; both
 * variants behave the same.
 */
final public class DelayedActionRunnable implements Runnable {

  public final int variant;
  public final PluginResultSink action;
  public final BleConnection target;
  public final long generation;
  public final BleConnectionState payload;

  public DelayedActionRunnable(BleConnection target, long generation,
                          PluginResultSink action, BleConnectionState payload, int variant) {
    this.variant = variant;
    this.target = target;
    this.generation = generation;
    this.action = action;
    this.payload = payload;
  }

  public void run() {
      switch (this.variant) {
        case 0 -> {
          if (this.target.isCurrentGeneration(this.generation)) this.action.onUnconfirmed(this.payload);
        }
        default -> {
          if (this.target.isCurrentGeneration(this.generation)) this.action.onUnconfirmed(this.payload);
        }
      }
  }
}
