package app.door;

public final class ConnectionResultTask implements Runnable {
  public final int mode;
  public final ConnectionLease session;
  public final SessionListener callback;

  /**
   * Argument order selects the mode: session first builds the failure task, callback first the
   * success task.
   */
  public ConnectionResultTask(ConnectionLease session, SessionListener callback) {
    this.mode = 1;
    this.session = session;
    this.callback = callback;
  }

  public ConnectionResultTask(SessionListener callback, ConnectionLease session) {
    this.mode = 0;
    this.callback = callback;
    this.session = session;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> callback.onTunnel(session);
      // Failure closes the lease before reporting busy, so the callback never sees an open failed
      // session.
      default -> {
        session.close();
        callback.onStatus("WIRELESS_OPERATION_BUSY");
      }
    }
  }
}
