package app.door;

public final class ConnectionResultTask implements Runnable {
  public final int mode;
  public final ConnectionLease lease;
  public final SessionListener callback;

  /**
   * Argument order selects the mode: lease first builds the failure task, callback first the
   * success task.
   */
  public ConnectionResultTask(ConnectionLease lease, SessionListener callback) {
    this.mode = 1;
    this.lease = lease;
    this.callback = callback;
  }

  public ConnectionResultTask(SessionListener callback, ConnectionLease lease) {
    this.mode = 0;
    this.callback = callback;
    this.lease = lease;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> callback.onTunnel(lease);
      // Failure closes the lease before reporting busy, so the callback never sees an open failed
      // lease.
      default -> {
        lease.close();
        callback.onStatus("WIRELESS_OPERATION_BUSY");
      }
    }
  }
}
