package app.door;

import android.content.Context;
import android.util.Log;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterDoorActivity;

import calls.KeyConfig;
import results.MethodResult;
import channels.CommandHandler;
import channels.MessageReplyHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves several roles; each method casts target to the type it expects, so a handler
 * built for one role fails with ClassCastException if used for another.
 */
public final class DoorChannelHandler implements CommandHandler, MessageReplyHandler {
  public final Object target;

  public DoorChannelHandler(Object target) {
    this.target = target;
  }

  /**
   * Returns null when the transport has no context reference, the reference is empty, or there is
   * no radio signal; callers must handle that before using the session.
   */
  public DoorChannelHandler startSession(String tag) {
    PairingTransport transport = (PairingTransport) target;
    ContextRef contextRef = transport.contextRef;
    if (contextRef == null) {
      return null;
    }
    Context context = (Context) contextRef.value;
    if (context == null) {
      return null;
    }
    RadioSignal radioSignal = transport.radioSignal;
    if (radioSignal == null) {
      return null;
    }
    long serial = radioSignal.serial;
    Context applicationContext = context.getApplicationContext();
    LeaseRegistry registry = AutoDoorUnlockService.leaseRegistry;
    // A negative serial is clamped, so tag "scan" with serial -5 becomes "scan#0".
    String leaseTag = tag + "#" + Math.max(0L, serial);
    boolean wasEmpty;
    WakeLease lease;
    // The empty check and id issue happen under the registry lock so two sessions cannot both see
    // an empty registry or share an id.
    synchronized (registry) {
      wasEmpty = registry.tags.isEmpty();
      long id = registry.nextId;
      long next = registry.nextId = id + 1L;
      // Zero is never handed out as a lease id.
      if (id == 0L) {
        registry.nextId = id + 2L;
        id = next;
      }
      registry.tags.put(id, leaseTag == null ? "network" : leaseTag);
      lease = new WakeLease(registry, id);
    }
    // Only the first lease in an empty registry touches the keep-alive; later leases rely on it
    // already being held.
    if (wasEmpty) {
      ReleaseScheduler scheduler = AutoDoorUnlockService.releaseScheduler;
      boolean releaseCancelled = false;
      synchronized (scheduler) {
        ReleaseTask pending = (ReleaseTask) scheduler.pending;
        if (pending != null) {
          ((HandlerProvider) scheduler.host).handler().removeCallbacks(pending);
          scheduler.pending = null;
          releaseCancelled = true;
        }
      }
      // A cancelled pending release means the keep-alive is still held, so acquiring it again is
      // skipped.
      if (!releaseCancelled) {
        AutoDoorUnlockService.acquireKeepAlive(applicationContext);
      }
    }
    return new DoorChannelHandler(
        new ScanSession(
            applicationContext,
            lease,
            Math.max(0L, 0L)));
  }

  @Override
  public void onKeyEventReply(Object reply) {
    // Here target is another handler whose own target receives the result.
    DoorChannelHandler wrapped = (DoorChannelHandler) target;
    boolean handled = false;
    // A null reply or a missing or non-boolean "handled" field reports false.
    if (reply != null) {
      try {
        handled = ((JSONObject) reply).getBoolean("handled");
      } catch (JSONException exception) {
        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
      }
    }
    ((BeepFeedback) wrapped.target).onHandled(handled);
  }

  @Override
  public void onMethodCall(KeyConfig call, MethodResult result) {
    FlutterDoorActivity activity = (FlutterDoorActivity) target;
    AdminTakeoverFlow adminTakeover = activity.adminTakeover;
    // Any method other than admin takeover discovery is routed below; the takeover flow is reset
    // first and then started.
    if (!"discoverAdminTakeoverInfo".equals((String) call.method)) {
      PairingDiscoveryFlow discovery = activity.pairingDiscovery;
      String method = (String) call.method;
      // Both cancel spellings are accepted and always succeed, even when no discovery is running.
      if (!"cancelPairingInfoDiscovery".equals(method) && !"cancelDiscoverPairingInfo".equals(method)) {
        if (!"discoverPairingInfo".equals(method)) {
          // Unknown methods go to the fallback first and are answered notImplemented only if it
          // declines them.
          if (activity.fallbackHandler.handleCall(call, result)) {
            return;
          }
          result.notImplemented();
          return;
        }
        // Only one discovery may run; a second request fails busy rather than queueing.
        if (!discovery.running && discovery.activeOperation == null) {
          discovery.start("pairing_discovery", result, new DiscoveryRequest(discovery));
          return;
        }
        PairingDiscoveryFlow.fail("WIRELESS_OPERATION_BUSY", result);
        return;
      }
      if ("pairing_discovery".equals(discovery.activeOperation)) {
        discovery.cancel("PAIRING_DISCOVERY_CANCELLED");
      }
      result.success(null);
      return;
    }
    adminTakeover.reset();
    adminTakeover.start("admin_takeover", result, new TakeoverRequest(adminTakeover));
  }

  public void beginMaintenance(String operation, SessionListener callback) {
    ManualDoorController controller = (ManualDoorController) target;
    AppSessionController channelService = controller.sessionController;
    Context context = controller.context;
    // Must run on the controller's thread; it is checked again before the session starts.
    ManualDoorController.checkThread();
    boolean rootOperation = "root_bootstrap".equals(operation)
        || "root_recovery".equals(operation)
        || "root_reset".equals(operation)
        || "root_status".equals(operation)
        || "admin_takeover".equals(operation);
    boolean discoveryOrLegacyOperation = "pairing_discovery".equals(operation)
        || "ble_ota".equals(operation)
        || "softap".equals(operation);
    // Operations outside both lists are rejected as unsupported before any radio state is
    // inspected.
    if (!rootOperation && !discoveryOrLegacyOperation) {
      callback.onStatus("PLATFORM_CAPABILITY_UNAVAILABLE");
      return;
    }
    BleConnection outsideConnection = BleConnection.current(context);
    // Busy if a session or operation is active, an unbonded connection exists, or with no
    // connection the link is still active.
    if (channelService.isNotIdle()
        || controller.hasActiveOperation()
        || (outsideConnection != null && !outsideConnection.isBonded())
        || (outsideConnection == null && LinkMonitor.isLinkActive(context))) {
      callback.onStatus("WIRELESS_OPERATION_BUSY");
      return;
    }
    // Legacy operations other than pairing discovery need an existing connection to tunnel
    // through.
    if (!rootOperation && !"pairing_discovery".equals(operation) && outsideConnection == null) {
      callback.onStatus("BLE_AUTH_REQUIRED");
      return;
    }
    long sessionId;
    // Claim the idle session slot (state 1 -> 3) and issue the next id.
    if (channelService.state == 1) {
      channelService.state = 3;
      sessionId = channelService.sequence + 1L;
      channelService.sequence = sessionId;
    } else {
      // Zero marks a failed claim, so a sequence that wraps to zero also reports busy.
      sessionId = 0L;
    }
    if (sessionId == 0) {
      callback.onStatus("WIRELESS_OPERATION_BUSY");
      return;
    }
    controller.maintenanceId = sessionId;
    ConnectionLease session = new ConnectionLease(sessionId, outsideConnection, controller);
    controller.leaseToken = session.token;
    controller.maintenanceActive = true;
    controller.publishStatus("syncing", "BLE_MAINTENANCE", "正在进行门禁维护，请稍后重试");
    // The close-or-retry task fires after 14 seconds.
    controller.handler.postDelayed(new CloseOrRetryTask(session, 0), 12_000 + 2_000);
    ConnectionResultTask opened = new ConnectionResultTask(callback, session);
    ConnectionResultTask failed = new ConnectionResultTask(session, callback);
    ManualDoorController.checkThread();
    // A closed session or one already starting fails and closes the lease.
    if (!session.isOpen() || session.starting) {
      failed.run();
    } else if (session.ready) {
      opened.run();
    } else {
      BleConnection current = BleConnection.current(context);
      // The connection must be unchanged since the lease was made, its writes idle and still
      // bonded, or the start fails.
      if (controller.hasActiveOperation()
          || current != session.connection
          || (current != null
              && (current.session.writeGate.isBusy() || !current.isBonded()))) {
        failed.run();
      } else {
        session.starting = true;
        session.onFailure = failed;
        // The outside connection is released for the maintenance session while a hold keeps the
        // service awake.
        if (current != null) {
          current.release(null);
          controller.maintenanceHold =
              AutoDoorUnlockService.acquireHold(
                  context, "flutter_maintenance");
        }
        controller.schedule(sessionId, new KindedTask(2, session, opened));
      }
    }
  }
}
