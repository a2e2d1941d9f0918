package app.door;

import android.net.Network;

/**
 * One discovery request of a LAN controller: its request id and the network it was started on,
 * for discarding stale events.
 */
public final class DiscoveryRequest {
    public final LanDiscoveryController controller;
    public final long requestId;
    public final Network network;

    /**
     * All fields are fixed at construction, so each new discovery needs a new instance.
     */
    public DiscoveryRequest(
        LanDiscoveryController controller,
        long requestId,
        Network network
    ) {
        this.controller = controller;
        this.requestId = requestId;
        this.network = network;
    }
}
