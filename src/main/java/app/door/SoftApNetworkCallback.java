/*
 * Network callback for one soft AP pairing request, acting only while it is the requester's
 * current callback for the same pending scope. On arrival it records the network in the scope,
 * cancels the requester's timeout and posts a ResultDeliveryTask to the scan session's handler.
 * Losing that recorded network, or the request becoming unavailable, fails the scope with an
 * OtaUpdateError.
 */
package app.door;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import app.door.transaction.KeyConfig;

public final class SoftApNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final SoftApNetworkRequester owner;
    public final PairingNetwork scope;
    public final KeyConfig dispatcher;

    public SoftApNetworkCallback(
            SoftApNetworkRequester owner,
            PairingNetwork scope,
            KeyConfig dispatcher) {
        this.owner = owner;
        this.scope = scope;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onAvailable(Network network) {
        // Callbacks from replaced or closed requests return here without touching the scope.
        if (owner.callback != this || owner.closed || owner.pendingRequest != scope) {
            return;
        }
        scope.handler = network;
        Runnable timeoutTask = owner.timeoutTask;
        if (timeoutTask != null && owner.handler != null) {
            owner.handler.removeCallbacks(timeoutTask);
        }
        owner.timeoutTask = null;
        Handler sessionHandler = ((ScanSession) dispatcher.owner).handler;
        SoftApNetworkSession target = (SoftApNetworkSession) dispatcher.state;
        sessionHandler.post(new ResultDeliveryTask(dispatcher, scope, target, 5));
    }

    @Override
    public final void onLost(Network network) {
        Network current = (Network) scope.handler;
        // Only loss of the network recorded by onAvailable fails the scope; other networks are
        // ignored.
        if (current != null && current.equals(network)) {
            OtaUpdateError error = new OtaUpdateError("SOFTAP_NETWORK_LOST", 0);
            owner.failPending(scope, error);
        }
    }

    @Override
    public final void onUnavailable() {
        OtaUpdateError error = new OtaUpdateError("SOFTAP_NETWORK_UNAVAILABLE", 0);
        owner.failPending(scope, error);
    }
}
