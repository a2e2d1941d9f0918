package app.door;

/**
 * Delivers a result later, and only if the connection generation it was scheduled for is still
 * current.
 */
public final class DeferredOperationTask implements Runnable {
    public final int taskKind;
    public final BleConnection connection;
    public final long generation;
    public final PluginResultSink callback;
    public final int operation;
    public final BleConnectionState session;

    public DeferredOperationTask(
        BleConnection connection,
        long generation,
        PluginResultSink callback,
        int operation,
        BleConnectionState session,
        int kind
    ) {
        this.taskKind = kind;
        this.connection = connection;
        this.generation = generation;
        this.callback = callback;
        this.operation = operation;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                // Kind 0 also requires the link to still be connected.
                if (connection.isCurrentGeneration(generation) && connection.connected) {
                    callback.onFailure(operation, session);
                }
                return;
            case 1:
                // Kinds 1 and other kinds check only the generation guard.
                if (connection.isCurrentGeneration(generation)) {
                    callback.onFailure(operation, session);
                }
                return;
            default:
                if (connection.isCurrentGeneration(generation)) {
                    callback.onFailure(operation, session);
                }
                return;
        }
    }
}
