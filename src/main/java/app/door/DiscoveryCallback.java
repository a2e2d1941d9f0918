/*
 * Listens to an NsdManager discovery and feeds each matching service into endpoint resolution. The
 * flags, counters, results map and one-slot session array are shared with DoorScanCoordinator.
 * This listener only sets the started and failed flags, counts found services and hands each one
 * to resolveEndpoint starting at attempt 1. Stop and lost events are ignored.
 */
package app.door;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiscoveryCallback implements NsdManager.DiscoveryListener {
    public final AtomicBoolean started;
    public final AtomicBoolean failed;
    /**
     * The array is read at index 0 on each found service, and while that slot is null every found
     * service is ignored.
     */
    public final PairingNetwork[] sessions;
    public final DiscoveryRequest request;
    public final AtomicInteger foundCount;
    public final AtomicInteger resolvedCount;
    public final AtomicInteger failCount;
    public final long startedAt;
    public final Map results;
    public final NsdManager manager;
    public final Network network;
    public final Handler handler;

    public DiscoveryCallback(AtomicBoolean started, AtomicBoolean failed, PairingNetwork[] sessions, DiscoveryRequest request, AtomicInteger foundCount, AtomicInteger resolvedCount, AtomicInteger failCount, long startedAt, Map results, NsdManager manager, Network network, Handler handler) {
        this.started = started;
        this.failed = failed;
        this.sessions = sessions;
        this.request = request;
        this.foundCount = foundCount;
        this.resolvedCount = resolvedCount;
        this.failCount = failCount;
        this.startedAt = startedAt;
        this.results = results;
        this.manager = manager;
        this.network = network;
        this.handler = handler;
    }
    public void onDiscoveryStarted(String serviceType) {
        this.started.set(true);
    }

    public void onDiscoveryStopped(String serviceType) {
    }

    public void onServiceFound(NsdServiceInfo serviceInfo) {
        PairingNetwork session = this.sessions[0];
        if (session == null) {
            return;
        }
        // The session's context holds an AtomicBoolean that must be true for the scan to still
        // accept services. Only the exact service type string is counted and resolved.
        if (((AtomicBoolean) session.context).get() && "_refu-door._tcp.".equals(serviceInfo.getServiceType())) {
            this.foundCount.incrementAndGet();
            DoorScanCoordinator.resolveEndpoint(1, this.network, this.manager, serviceInfo, this.handler, session, this.results, this.resolvedCount, this.failCount);
        }
    }

    public void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // The failed flag is set before the shared finish call, so that call sees the failure.
        this.failed.set(true);
        DoorScanCoordinator.finishEndpointDiscoveryWithFailure(this.sessions, this.request, this.started, this.failed, this.foundCount, this.resolvedCount, this.failCount, this.startedAt, this.results);
    }

    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
