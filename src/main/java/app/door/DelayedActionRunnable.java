/*
 * Deferred callback that reports an unconfirmed BleConnectionState to a PluginResultSink, but only
 * if the connection is still on the generation captured when the task was built.
 */
package app.door;

final public class DelayedActionRunnable implements Runnable {

  public final int variant;
  public final PluginResultSink sink;
  public final BleConnection connection;
  public final long generation;
  public final BleConnectionState state;

  public DelayedActionRunnable(BleConnection connection, long generation,
                          PluginResultSink sink, BleConnectionState state, int variant) {
    this.variant = variant;
    this.connection = connection;
    this.generation = generation;
    this.sink = sink;
    this.state = state;
  }

  public void run() {
      // Both branches make the same generation check, so a task posted for a superseded connection
      // attempt is dropped without any report.
      switch (this.variant) {
        case 0 -> {
          if (this.connection.isCurrentGeneration(this.generation)) this.sink.onUnconfirmed(this.state);
        }
        default -> {
          if (this.connection.isCurrentGeneration(this.generation)) this.sink.onUnconfirmed(this.state);
        }
      }
  }
}
