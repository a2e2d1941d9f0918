/*
 * A runnable that ends a LAN pairing discovery. run stops discovery on the NSD manager and reports
 * the collected endpoints through LanPairingHelper.stopDiscoveryAndReport. Either kind takes the
 * same path with the same shared state.
 */
package app.door;

import android.net.nsd.NsdManager;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances are handed to DiscoveryTask as its report task, so each resolution retry carries the
 * one report that ends the discovery.
 */
public final class DiscoveryRetryTask implements Runnable {
    public final int kind;
    public final PairingNetwork session;
    public final NsdManager nsdManager;
    /**
     * The results map and firmware flag are shared with the discovery callbacks, so a report sees
     * every candidate resolved so far.
     */
    public final LinkedHashMap results;
    public final AtomicBoolean firmwareUpgradeRequired;
    public final DiscoveryRequest request;

    public DiscoveryRetryTask(PairingNetwork session, NsdManager nsdManager, LinkedHashMap results, AtomicBoolean firmwareUpgradeRequired, DiscoveryRequest request, int kind) {
        this.kind = kind;
        this.session = session;
        this.nsdManager = nsdManager;
        this.results = results;
        this.firmwareUpgradeRequired = firmwareUpgradeRequired;
        this.request = request;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                LanPairingHelper.stopDiscoveryAndReport(this.session, this.nsdManager, this.results, this.firmwareUpgradeRequired, this.request);
                return;
            default:
                LanPairingHelper.stopDiscoveryAndReport(this.session, this.nsdManager, this.results, this.firmwareUpgradeRequired, this.request);
                return;
        }
    }
}
