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
    public final PairingNetwork running;
    public final NsdManager nsdManager;
    public final DiscoveryCallback listener;
    public final Map services;
    public final DiscoveryRequest session;
    public final AtomicInteger resolveCount;
    public final AtomicBoolean stopped;
    public final AtomicBoolean started;
    public final AtomicInteger errorCount;
    public final AtomicInteger retryCount;
    public final long startTime;

    public NsdDiscoveryStopTask(
            PairingNetwork running,
            NsdManager nsdManager,
            DiscoveryCallback listener,
            Map services,
            DiscoveryRequest session,
            AtomicInteger resolveCount,
            AtomicBoolean stopped,
            AtomicBoolean started,
            AtomicInteger errorCount,
            AtomicInteger retryCount,
            long startTime) {
        this.running = running;
        this.nsdManager = nsdManager;
        this.listener = listener;
        this.services = services;
        this.session = session;
        this.resolveCount = resolveCount;
        this.stopped = stopped;
        this.started = started;
        this.errorCount = errorCount;
        this.retryCount = retryCount;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        NsdManager manager = nsdManager;
        DiscoveryCallback callback = listener;
        DiscoveryRequest activeSession = session;
        LanDiscoveryController discovery = activeSession.controller;
        // Only the first caller stops discovery and reports the outcome.
        if (!((AtomicBoolean) running.context).compareAndSet(true, false)) {
            return;
        }
        try {
            manager.stopServiceDiscovery(callback);
        } catch (RuntimeException ignored) {
        }
        ArrayList found = DoorScanCoordinator.sortEndpoints(services);
        int attempts = resolveCount.get();
        int queued = found.size();
        boolean stopRequested = stopped.get();
        boolean runningRequested = started.get();
        int resolves = resolveCount.get();
        int errors = errorCount.get();
        int retriedErrors = retryCount.get();
        // Clamped at zero so the reported duration is never negative.
        long durationMs = Math.max(0, SystemClock.elapsedRealtime() - startTime);
        int endpoints = found.size();
        stopRequested = stopped.get();
        runningRequested = started.get();
        attempts = resolveCount.get();
        queued = found.size();
        // Diagnostics are always posted, whether or not any endpoint was found.
        discovery.handler.post(new DiagnosticsReporter(
                activeSession, session.requestId, resolves, retriedErrors, endpoints, durationMs));
        if (found.isEmpty()) {
            discovery.handler.post(new SwitchTask(
                    activeSession,
                    session.requestId,
                    "DOOR_ENDPOINT_NOT_FOUND",
                    7));
            return;
        }
        // The list is handed on read-only so the receiver cannot change the shared results.
        List snapshot = Collections.unmodifiableList(found);
        discovery.handler.post(new AttendanceOrBonjourTask(
                discovery, session.requestId, activeSession.network, snapshot, false));
    }
}
