package app.door;

/**
 * Callbacks through which a BLE connection reports failure, success, progress steps and a final
 * result.
 */
public interface PluginResultSink {
    void onFailure(BleConnectionState state, UnlockMetrics error);
    void onSuccess(BleConnectionState state);
    void onProgress(int step, BleConnectionState state);
    void onResult(int result, BleConnectionState state);
}
