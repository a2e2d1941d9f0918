package app.door;

// 请求仍有效时回调结果；kind 决定有效性的检查方式。
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final BleConnection owner;
    public final long operationGeneration;
    public final PluginResultSink target;
    public final BleConnectionState session;
    public final UnlockMetrics metrics;

    /**
     * The generation is captured at construction, so a request that has since been superseded
     * drops this result.
     */
    public DeferredCallback(BleConnection owner, long operationGeneration, PluginResultSink target, BleConnectionState session, UnlockMetrics metrics, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.operationGeneration = operationGeneration;
        this.target = target;
        this.session = session;
        this.metrics = metrics;
    }

    /**
     * kind 0 fires only while owner.terminalPending is also set. Any other kind checks only the
     * request generation. When a check fails, nothing is delivered and nothing is reported.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (owner.isCurrentRequest(operationGeneration) && owner.terminalPending) {
                    target.onAccepted(session, metrics);
                }
                break;
            default:
                if (owner.isCurrentRequest(operationGeneration)) {
                    target.onAccepted(session, metrics);
                }
                break;
        }
    }
}
