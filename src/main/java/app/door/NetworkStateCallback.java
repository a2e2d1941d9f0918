/*
 * Moves connectivity callbacks for a LanDiscoveryController onto that controller's handler, so the
 * handling runs there and not on the system callback thread. The Network and NetworkCapabilities
 * arguments are not passed on, so the posted task only knows which callback fired.
 */
package app.door;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final LanDiscoveryController owner;

    public NetworkStateCallback(LanDiscoveryController controller) {
        this.owner = controller;
    }

    @Override
    public final void onAvailable(Network network) {
        // Each event posts a task whose kind marks which callback produced it.
        owner.handler.post(new NetworkChangedTask(this, 2));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        owner.handler.post(new NetworkChangedTask(this, 0));
    }

    @Override
    public final void onLost(Network network) {
        owner.handler.post(new NetworkChangedTask(this, 1));
    }
}
