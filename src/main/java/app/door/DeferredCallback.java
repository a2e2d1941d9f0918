package app.door;

// 请求仍有效时回调结果；kind 决定有效性的检查方式。
public final class DeferredCallback implements Runnable {
    public final int kind;
    public final BleConnection owner;
    public final long timeMillis;
    public final PluginResultSink target;
    public final BleConnectionState session;
    public final RpcError callback;

    public DeferredCallback(BleConnection owner, long timeMillis, PluginResultSink target, BleConnectionState session, RpcError callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.timeMillis = timeMillis;
        this.target = target;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                if (owner.isCurrentRequest(timeMillis) && owner.terminalPending) {
                    target.onFailure(session, callback);
                }
                break;
            default:
                if (owner.isCurrentRequest(timeMillis)) {
                    target.onFailure(session, callback);
                }
                break;
        }
    }
}
