/*
 * Handles the result of resolving one discovered network service while LAN pairing discovery runs.
 * A failed resolve is retried after 400 ms, up to attempt 4, while the owner's active flag holds.
 * A resolved service qualifies only if its TXT records give version "2" and a capability list
 * containing lan-pake; its first address that builds a valid PairingEndpoint is added to a
 * candidate map shared with other listeners. The first listener to add a candidate posts
 * notifyDiscovery 1.5 s later, so candidates from several services can gather first. Services that
 * list lan-pake without version 2 only set advertisedCapability.
 */
package app.door;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
  public final PairingNetwork owner;
  public final int attempt;
  public final DiscoveryTask resolveRetry;
  public final Handler handler;
  /**
   * Shared across listeners so that only one delayed discovery notification is posted per
   * discovery run.
   */
  public final AtomicBoolean callbackDispatched;
  /**
   * Keyed by PairingEndpoint.addressKey and guarded by synchronizing on the map itself;
   * putIfAbsent keeps the first endpoint seen for an address.
   */
  public final LinkedHashMap candidates;
  /**
   * Set when some service advertised lan-pake but not a matching version, so the caller can tell
   * that case apart from finding nothing.
   */
  public final AtomicBoolean advertisedCapability;
  public final DiscoveryRetryTask notifyDiscovery;

  public ServiceResolveListener(PairingNetwork owner, int attempt, Handler handler,
      DiscoveryTask resolveRetry, AtomicBoolean advertisedCapability,
      LinkedHashMap candidates, AtomicBoolean callbackDispatched,
      DiscoveryRetryTask notifyDiscovery) {
    this.owner = owner;
    this.attempt = attempt;
    this.handler = handler;
    this.resolveRetry = resolveRetry;
    this.callbackDispatched = callbackDispatched;
    this.candidates = candidates;
    this.advertisedCapability = advertisedCapability;
    this.notifyDiscovery = notifyDiscovery;
  }

  @Override public final void onResolveFailed(NsdServiceInfo service, int errorCode) {
    // Retries stop once discovery is inactive or this listener's attempt number reaches 4; for
    // example, attempt 3 posts one more retry and attempt 4 posts none.
    if (((AtomicBoolean) owner.context).get() && attempt < 4) handler.postDelayed(resolveRetry, 400L);
  }

  @Override public final void onServiceResolved(NsdServiceInfo resolved) {
    if (!((AtomicBoolean) owner.context).get()) return;
    if (resolved != null) {
      // The version is read from lanPake, and lanPakeVersion is consulted only when that key does
      // not give "2".
      String version = LanPairingHelper.getTxtAttribute(resolved, "lanPake");
      if (!"2".equals(version)) {
        version = LanPairingHelper.getTxtAttribute(resolved, "lanPakeVersion");
      }
      // The pattern accepts comma-separated tokens of lowercase letters, digits, '_' and '-' with
      // lan-pake as one whole token: "ble,lan-pake,ota" matches, while "lan-pake2" and "LAN-PAKE"
      // do not.
      if (!"2".equals(version) || !LanPairingHelper.getTxtAttribute(resolved, "capabilities").matches(
          "(?:lan-pake|[a-z0-9_-]+(?:,[a-z0-9_-]+)*,lan-pake(?:,[a-z0-9_-]+)*|lan-pake(?:,[a-z0-9_-]+)*)")) {
        // Either way the service is rejected; the flag only records that the capability was
        // present.
        if (LanPairingHelper.getTxtAttribute(resolved, "capabilities").matches(
            "(?:lan-pake|[a-z0-9_-]+(?:,[a-z0-9_-]+)*,lan-pake(?:,[a-z0-9_-]+)*|lan-pake(?:,[a-z0-9_-]+)*)")) {
          advertisedCapability.set(true);
        }
        return;
      }
      final ArrayList<InetAddress> addresses = new ArrayList<>(DoorScanCoordinator.getHostAddresses(resolved));
      // Sorting by raw address length puts 4-byte IPv4 addresses ahead of 16-byte IPv6 ones;
      // List.sort is stable, so the order within each group is kept.
      addresses.sort(Comparator.comparingInt(address -> address.getAddress().length));
      // The first address that yields a valid candidate is recorded; invalid ones are skipped.
      for (final InetAddress address : addresses) {
        try {
          final PairingEndpoint candidate = PairingEndpoint.create(
              resolved.getServiceName(), LanPairingHelper.getTxtAttribute(resolved, "doorId"), address, resolved.getPort());
          synchronized (candidates) {
            candidates.putIfAbsent(PairingEndpoint.addressKey(candidate.address), candidate);
          }
        } catch (final IllegalArgumentException ignored) {
          continue;
        }
        // Only the listener that flips the flag from false to true schedules the notification;
        // later listeners just add their candidates.
        if (callbackDispatched.compareAndSet(false, true)) {
          handler.postDelayed(notifyDiscovery, 1500L);
        }
        return;
      }
    } else if (LanPairingHelper.getTxtAttribute(resolved, "capabilities").matches(
        "(?:lan-pake|[a-z0-9_-]+(?:,[a-z0-9_-]+)*,lan-pake(?:,[a-z0-9_-]+)*|lan-pake(?:,[a-z0-9_-]+)*)")) {
      advertisedCapability.set(true);
    }
  }
}
