package app.door;

/**
 * Listens for the maintenance lease of one root operation: a refusal aborts the operation with
 * its status, a granted tunnel starts the operation's BLE work if the operation is still current.
 */
public final class OperationListener implements SessionListener {
    public final RootSession session;
    public final long id;
    public final String operation;
    public final long token;
    public final LongResultCallback callback;

    public OperationListener(RootSession session, long id, String operation, long token, LongResultCallback callback) {
        this.session = session;
        this.id = id;
        this.operation = operation;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void onStatus(String status) {
        session.abortOperation(id, status);
    }

    @Override
    public void onTunnel(ConnectionLease transport) {
        RootSession session = this.session;
        // A tunnel arriving after the session closed or moved to another operation is closed
        // without aborting anything.
        if (session.closed || id != session.operationId || session.operationName == null) {
            transport.close();
            return;
        }
        // Same rule as dispatchOperation: status and takeover run without the grant token.
        if (session.scopeGeneration != CredentialStore.validCount.get()
                || (!operation.equals("root_status") && !operation.equals("admin_takeover")
                        && token != session.opToken)) {
            transport.close();
            session.abortOperation(id, "ROOT_SCOPE_CHANGED");
            return;
        }
        // The tunnel is stored before the callback so the started operation can use it.
        session.activeTunnel = transport;
        try {
            callback.onResult(id);
        } catch (Exception ignored) {
            session.abortOperation(id, "ROOT_OPERATION_UNAVAILABLE");
        }
    }
}
