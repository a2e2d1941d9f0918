package app.door;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final PairingNetwork[] holders;
    public final DiscoveryRequest request;
    public final NsdManager nsdManager;
    public final Handler handler;
    public final LinkedHashMap services;
    public final AtomicBoolean firmwareUpgradeRequired;
    public final AtomicBoolean reportScheduled;

    public NsdDiscoveryListener(PairingNetwork[] holders, DiscoveryRequest request, NsdManager nsdManager, Handler handler, LinkedHashMap services, AtomicBoolean firmwareUpgradeRequired, AtomicBoolean reportScheduled) {
        this.holders = holders;
        this.request = request;
        this.nsdManager = nsdManager;
        this.handler = handler;
        this.services = services;
        this.firmwareUpgradeRequired = firmwareUpgradeRequired;
        this.reportScheduled = reportScheduled;
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // holders[0] is read on every callback, so a holder set or cleared later takes effect
        // here. A null holder means the event is ignored.
        PairingNetwork holder = holders[0];
        // The service type must match exactly, trailing dot included. Found services are ignored
        // once the holder's flag is false.
        if (holder != null && ((AtomicBoolean) holder.context).get() &&
                "_refu-door._tcp.".equals(info.getServiceType())) {
            LanPairingHelper.resolveWithRetry(
                    nsdManager, info, holder, handler, 1, services, firmwareUpgradeRequired,
                    reportScheduled, new DiscoveryRetryTask(holder, nsdManager, services, firmwareUpgradeRequired, request, 1));
        }
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        PairingNetwork holder = holders[0];
        // compareAndSet means only one caller clears the active flag, so the failure is posted at
        // most once. A later call finds the flag already false and does nothing.
        if (holder != null && ((AtomicBoolean) holder.context).compareAndSet(true, false)) {
            // Any RuntimeException from stopping discovery is swallowed, so the failure is still
            // posted.
            try {
                ((NsdManager) holder.credentialStore).stopServiceDiscovery((NsdDiscoveryListener) holder.handler);
            } catch (RuntimeException ignored) {
            }
            request.controller.handler.post(new SwitchTask(
                    request, request.requestId, "LAN_PAIRING_DISCOVERY_FAILED", 6));
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
