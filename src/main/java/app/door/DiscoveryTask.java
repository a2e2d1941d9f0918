/*
 * Retries an NSD service resolution, calling the resolver again with the attempt number plus one.
 * Modes 0 and 1 resume DoorScanCoordinator.resolveEndpoint with its network, session, results map
 * and counters. Mode 2 is set only by the second constructor and resumes
 * LanPairingHelper.resolveWithRetry. The two constructors store different values in the same
 * untyped fields, so run casts each field back according to the mode that filled it.
 */
package app.door;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiscoveryTask implements Runnable {
    public final int mode;
    public final NsdManager nsdManager;
    public final NsdServiceInfo serviceInfo;
    /**
     * These fields are untyped because the two constructors store different kinds of value in
     * them. Their names fit modes 0 and 1 only.
     */
    public final Object network;
    public final Object session;
    public final Object results;
    public final Handler handler;
    public final int attempt;
    public final Serializable foundCount;
    public final Object resolvedCount;

    public DiscoveryTask(NsdManager nsdManager, NsdServiceInfo serviceInfo, Network network, PairingNetwork session, Map map, Handler handler, int attempt, AtomicInteger foundCount, AtomicInteger resolvedCount, int mode) {
        this.mode = mode;
        this.nsdManager = nsdManager;
        this.serviceInfo = serviceInfo;
        this.network = network;
        this.session = session;
        this.results = map;
        this.handler = handler;
        this.attempt = attempt;
        this.foundCount = foundCount;
        this.resolvedCount = resolvedCount;
    }

    public DiscoveryTask(NsdManager nsdManager, NsdServiceInfo serviceInfo, PairingNetwork discovery, Handler handler, int attempt, LinkedHashMap endpoints, AtomicBoolean firmwareUpgradeRequired, AtomicBoolean reportScheduled, DiscoveryRetryTask reportTask) {
        this.mode = 2;
        this.nsdManager = nsdManager;
        this.serviceInfo = serviceInfo;
        this.network = discovery;
        this.handler = handler;
        this.attempt = attempt;
        // In mode 2, session holds the endpoints map, results holds the firmware flag, foundCount
        // holds the report-scheduled flag and resolvedCount holds the report task. run reads them
        // back in that order.
        this.session = endpoints;
        this.results = firmwareUpgradeRequired;
        this.foundCount = reportScheduled;
        this.resolvedCount = reportTask;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // The stored attempt is the previous try and the call passes attempt + 1. For
                // example, a task built with attempt 1 resumes at attempt 2.
                DoorScanCoordinator.resolveEndpoint(this.attempt + 1, (Network) this.network, this.nsdManager, this.serviceInfo, this.handler, (PairingNetwork) this.session, (Map) this.results, (AtomicInteger) this.foundCount, (AtomicInteger) this.resolvedCount);
                return;
            case 1:
                DoorScanCoordinator.resolveEndpoint(this.attempt + 1, (Network) this.network, this.nsdManager, this.serviceInfo, this.handler, (PairingNetwork) this.session, (Map) this.results, (AtomicInteger) this.foundCount, (AtomicInteger) this.resolvedCount);
                return;
            default:
                LanPairingHelper.resolveWithRetry(this.nsdManager, this.serviceInfo, (PairingNetwork) this.network, this.handler, this.attempt + 1, (LinkedHashMap) this.session, (AtomicBoolean) this.results, (AtomicBoolean) this.foundCount, (DiscoveryRetryTask) this.resolvedCount);
                return;
        }
    }
}
