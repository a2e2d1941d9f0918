package app.door;

/**
 * Callbacks through which a BLE connection reports a confirmed success, an unconfirmed result,
 * progress steps and a failure code.
 */
public interface PluginResultSink {
    void onAccepted(BleConnectionState state, UnlockMetrics metrics);
    void onUnconfirmed(BleConnectionState state);
    void onProgress(int step, BleConnectionState state);
    void onFailure(int code, BleConnectionState state);
}
