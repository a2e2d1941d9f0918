package app.door;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// 解析服务地址并按地址和端口收集；解析失败时延迟重试。
public final class NsdResolveListener implements NsdManager.ResolveListener {
    public final PairingNetwork holder;
    public final int attempt;
    public final Handler handler;
    public final NsdManager nsdManager;
    public final NsdServiceInfo serviceInfo;
    public final Network network;
    public final Map results;
    public final AtomicInteger resolveAttempts;
    public final AtomicInteger resolvedCount;

    public NsdResolveListener(int attempt, Network network, NsdManager nsdManager, NsdServiceInfo serviceInfo, Handler handler, PairingNetwork holder, Map results, AtomicInteger resolveAttempts, AtomicInteger resolvedCount) {
        this.holder = holder;
        this.attempt = attempt;
        this.handler = handler;
        this.nsdManager = nsdManager;
        this.serviceInfo = serviceInfo;
        this.network = network;
        this.results = results;
        this.resolveAttempts = resolveAttempts;
        this.resolvedCount = resolvedCount;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        if (((AtomicBoolean) holder.context).get()) {
            // Only an attempt below 2 schedules a retry, 250 ms later. Retries use the originally
            // stored serviceInfo, not the one passed to this callback. Nothing happens once the
            // holder's flag is false.
            if (attempt < 2) {
                handler.postDelayed(new DiscoveryTask(nsdManager, this.serviceInfo, network, holder,
                        results, handler, attempt, resolveAttempts, resolvedCount, 1), 250L);
            }
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        if (((AtomicBoolean) holder.context).get()) {
            // The count rises before the network check, so it includes resolutions that are then
            // discarded.
            resolvedCount.incrementAndGet();
            // On API 34 and later, a result reported on a different network is dropped. A null
            // network or a thrown error keeps the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    Network resolvedNetwork = info.getNetwork();
                    if (resolvedNetwork != null && !network.equals(resolvedNetwork)) {
                        return;
                    }
                } catch (RuntimeException ignored) {
                }
            }
            for (InetAddress address : (List<InetAddress>) DoorScanCoordinator.getHostAddresses(info)) {
                try {
                    // An address that create rejects with IllegalArgumentException is skipped, and
                    // the other addresses are still collected.
                    PairingEndpoint endpoint = PairingEndpoint.create(
                            info.getServiceName(), "", address, info.getPort());
                    // Keys combine address and port, for example ending in ":443". putIfAbsent
                    // keeps the first endpoint found for each key.
                    results.putIfAbsent(PairingEndpoint.addressKey(address) + ":" + endpoint.port, endpoint);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }
}
