package app.door;

import android.net.Network;

/**
 * Ties a network to the sequence number it was seen at, for discarding stale events.
 */
public final class NetworkEvent {
    public final LanDiscoveryController callback;
    public final long sequence;
    public final Network network;

    public NetworkEvent(
        LanDiscoveryController callback,
        long sequence,
        Network network
    ) {
        this.callback = callback;
        this.sequence = sequence;
        this.network = network;
    }
}
