/*
 * Ends an NSD service discovery and reports its outcome through the discovery controller's
 * handler. The AtomicBoolean held in discovery.context lets a single run proceed past its
 * compare-and-set; that run stops discovery and sorts the collected endpoints. It then posts a
 * diagnostics report with resolve and skip counts, endpoint count and elapsed time. Last, it posts
 * either a not-found error or the endpoint list. The atomic counters are shared with the discovery
 * callbacks and are read once here.
 */
package app.door;

import android.net.nsd.NsdManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NsdDiscoveryStopTask implements Runnable {
    /**
     * Its context field holds the AtomicBoolean that stays true while discovery is running.
     */
    public final PairingNetwork discovery;
    public final NsdManager nsdManager;
    public final DiscoveryCallback listener;
    public final Map services;
    public final DiscoveryRequest request;
    public final AtomicInteger resolveAttempts;
    public final AtomicBoolean serviceFound;
    public final AtomicBoolean discoveryFailed;
    public final AtomicInteger resolvedCount;
    public final AtomicInteger skippedCount;
    public final long startedAt;

    public NsdDiscoveryStopTask(
            PairingNetwork discovery,
            NsdManager nsdManager,
            DiscoveryCallback listener,
            Map services,
            DiscoveryRequest request,
            AtomicInteger resolveAttempts,
            AtomicBoolean serviceFound,
            AtomicBoolean discoveryFailed,
            AtomicInteger resolvedCount,
            AtomicInteger skippedCount,
            long startedAt) {
        this.discovery = discovery;
        this.nsdManager = nsdManager;
        this.listener = listener;
        this.services = services;
        this.request = request;
        this.resolveAttempts = resolveAttempts;
        this.serviceFound = serviceFound;
        this.discoveryFailed = discoveryFailed;
        this.resolvedCount = resolvedCount;
        this.skippedCount = skippedCount;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        LanDiscoveryController controller = request.controller;
        // Only the first caller stops discovery and reports the outcome.
        if (!((AtomicBoolean) discovery.context).compareAndSet(true, false)) {
            return;
        }
        // A failure to stop discovery is swallowed so the outcome is still reported.
        try {
            nsdManager.stopServiceDiscovery(listener);
        } catch (RuntimeException ignored) {
        }
        ArrayList found = DoorScanCoordinator.sortEndpoints(services);
        int resolves = resolveAttempts.get();
        int skipped = skippedCount.get();
        // Clamped at 0 so the reported duration is never negative.
        long durationMs = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
        int endpoints = found.size();
        controller.handler.post(new DiagnosticsReporter(
                request, request.requestId, resolves, skipped, endpoints, durationMs));
        // An empty result posts DOOR_ENDPOINT_NOT_FOUND with code 7 instead of an endpoint list,
        // after the diagnostics report.
        if (found.isEmpty()) {
            controller.handler.post(new SwitchTask(
                    request,
                    request.requestId,
                    "DOOR_ENDPOINT_NOT_FOUND",
                    7));
            return;
        }
        // The list is handed on behind a read-only view, so the posted task cannot alter it.
        List snapshot = Collections.unmodifiableList(found);
        controller.handler.post(new AttendanceOrBonjourTask(
                controller, request.requestId, request.network, snapshot, false));
    }
}
