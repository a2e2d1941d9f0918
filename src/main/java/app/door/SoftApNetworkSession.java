/*
 * Wraps one SoftApNetworkState together with its owner. isActive requires the owner to be open and
 * the state to be ready and valid. onFailure releases the state under the owner's lock, but only
 * while it is still the owner's current session. createNetwork builds a PairingNetwork on the
 * pending Network and checks activity both before and after building it.
 */
package app.door;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * View of one SoftAP network state owned by a SoftApOwner; it stays usable only while that state
 * is still current.
 */
public final class SoftApNetworkSession {
    public final SoftApOwner owner;
    public final SoftApNetworkState networkState;

    public SoftApNetworkSession(SoftApOwner owner, SoftApNetworkState networkState) {
        this.owner = owner;
        this.networkState = networkState;
    }

    public boolean isActive() {
        return !owner.closed && networkState.ready && networkState.isValid();
    }

    public void onFailure(String reason) {
        synchronized (owner) {
            if (owner.session == networkState) {
                // Only TIMEOUT and LOST are passed through unchanged; any other reason, including
                // null, is reported as SOFTAP_NETWORK_UNAVAILABLE.
                owner.releaseSession(
                        networkState,
                        "SOFTAP_NETWORK_TIMEOUT".equals(reason) ||
                                "SOFTAP_NETWORK_LOST".equals(reason)
                                ? reason
                                : "SOFTAP_NETWORK_UNAVAILABLE");
            }
        }
    }

    public PairingNetwork createNetwork() {
        if (!isActive()) {
            throw new IllegalStateException("SOFTAP_NETWORK_CANCELLED");
        }
        ScanSession connectivityHelper = networkState.connectivityHelper;
        Context context = connectivityHelper.context;
        // The pending object's handler field holds the Network the new PairingNetwork is bound to.
        PairingNetwork pending = (PairingNetwork) connectivityHelper.pending;
        if (pending == null || pending.handler == null) {
            throw new IllegalStateException("SOFTAP_NETWORK_UNAVAILABLE");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                "connectivity");
        PairingNetwork created = new PairingNetwork(
                context,
                connectivityManager,
                (Network) pending.handler
        );
        created.requireLocalWifi();
        // The session can be released while the network is being built, so activity is checked
        // again before the new network is returned.
        if (!isActive()) {
            throw new IllegalStateException("SOFTAP_NETWORK_CANCELLED");
        }
        return created;
    }
}
