package app.door;

import android.content.Context;
import android.util.Log;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterDoorActivity;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import app.messaging.ReplyCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves several roles; each method casts target to the type it expects, so a handler
 * built for one role fails with ClassCastException if used for another.
 */
public final class DoorChannelHandler implements CommandHandler, ReplyCallback {
  public final Object target;

  public DoorChannelHandler(Object target) {
    this.target = target;
  }

  /**
   * Returns null when the transport has no context reference, the reference is empty, or there is
   * no radio signal; callers must handle that before using the session.
   */
  public DoorChannelHandler startSession(String tag) {
    LocalHttpsOperation transport = (LocalHttpsOperation) target;
    PairingNetwork contextRef = transport.network;
    if (contextRef == null) {
      return null;
    }
    Context context = (Context) contextRef.context;
    if (context == null) {
      return null;
    }
    RadioLease radioSignal = transport.lease;
    if (radioSignal == null) {
      return null;
    }
    long serial = radioSignal.leaseToken;
    Context applicationContext = context.getApplicationContext();
    RequestRegistry registry = AutoDoorUnlockService.backgroundTagRegistry;
    // A negative serial is clamped, so tag "scan" with serial -5 becomes "scan#0".
    String leaseTag = tag + "#" + Math.max(0L, serial);
    boolean wasEmpty;
    TimestampedValue lease;
    // The empty check and id issue happen under the registry lock so two sessions cannot both see
    // an empty registry or share an id.
    synchronized (registry) {
      wasEmpty = registry.entries.isEmpty();
      long id = registry.nextId;
      long next = registry.nextId = id + 1L;
      // Zero is never handed out as a lease id.
      if (id == 0L) {
        registry.nextId = id + 2L;
        id = next;
      }
      registry.entries.put(id, leaseTag == null ? "network" : leaseTag);
      lease = new TimestampedValue(registry, id);
    }
    // Only the first lease in an empty registry touches the keep-alive; later leases rely on it
    // already being held.
    if (wasEmpty) {
      DoorOperationCallback scheduler = AutoDoorUnlockService.networkPauseGate;
      boolean releaseCancelled = false;
      synchronized (scheduler) {
        TaskRunner pending = (TaskRunner) scheduler.session;
        if (pending != null) {
          ((MainHandler) scheduler.handler).getHandler().removeCallbacks(pending);
          scheduler.session = null;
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
  public void onReply(Object reply) {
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
    RootSession adminTakeover = activity.adminTakeover;
    // Any method other than admin takeover discovery is routed below; the takeover flow is reset
    // first and then started.
    if (!"discoverAdminTakeoverInfo".equals((String) call.state)) {
      DoorOtaSession discovery = activity.pairingDiscovery;
      String method = (String) call.state;
      // Both cancel spellings are accepted and always succeed, even when no discovery is running.
      if (!"cancelPairingInfoDiscovery".equals(method) && !"cancelDiscoverPairingInfo".equals(method)) {
        if (!"discoverPairingInfo".equals(method)) {
          // Unknown methods go to the fallback first and are answered notImplemented only if it
          // declines them.
          if (activity.pluginHost.handleQrRequest(call, result)) {
            return;
          }
          result.notImplemented();
          return;
        }
        // Only one discovery may run; a second request fails busy rather than queueing.
        if (discovery.pendingResult == null && discovery.mode == null) {
          discovery.start("pairing_discovery", result, new SoftApCommandHandler(discovery));
          return;
        }
        DoorOtaSession.replyError("WIRELESS_OPERATION_BUSY", result);
        return;
      }
      if ("pairing_discovery".equals(discovery.mode)) {
        discovery.cancel("PAIRING_DISCOVERY_CANCELLED");
      }
      result.success(null);
      return;
    }
    adminTakeover.failOperation("ROOT_CANCELLED");
    adminTakeover.startOperation("admin_takeover", result, new RootActivationController(adminTakeover));
  }

  public void beginMaintenance(String operation, SessionListener callback) {
    ManualDoorController controller = (ManualDoorController) target;
    var channelService = controller.state;
    Context context = controller.context;
    // Must run on the controller's thread; it is checked again before the session starts.
    ManualDoorController.checkMainThread();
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
    BleConnection outsideConnection = BleConnection.getActive(context);
    // Busy if a session or operation is active, an unbonded connection exists, or with no
    // connection the link is still active.
    if (channelService.isNotIdle()
        || ManualDoorController.isActive()
        || (outsideConnection != null && !outsideConnection.isBonded())
        || (outsideConnection == null && AutoDoorUnlockService.isLinkActive(context))) {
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
      sessionId = channelService.sessionId + 1L;
      channelService.sessionId = sessionId;
    } else {
      // Zero marks a failed claim, so a sequence that wraps to zero also reports busy.
      sessionId = 0L;
    }
    if (sessionId == 0) {
      callback.onStatus("WIRELESS_OPERATION_BUSY");
      return;
    }
    controller.operationId = sessionId;
    ConnectionLease session = new ConnectionLease(sessionId, outsideConnection, controller);
    controller.operationId = session.token;
    controller.maintenanceActive = true;
    controller.publishStatus("syncing", "BLE_MAINTENANCE", "正在进行门禁维护，请稍后重试");
    // The close-or-retry task fires after 14 seconds.
    controller.handler.postDelayed(new CloseOrRetryTask(session, 0), 12_000 + 2_000);
    ConnectionResultTask opened = new ConnectionResultTask(callback, session);
    ConnectionResultTask failed = new ConnectionResultTask(session, callback);
    ManualDoorController.checkMainThread();
    // A closed session or one already starting fails and closes the lease.
    if (!session.isCurrent() || session.pending) {
      failed.run();
    } else if (session.connected) {
      opened.run();
    } else {
      BleConnection current = BleConnection.getActive(context);
      // The connection must be unchanged since the lease was made, its writes idle and still
      // bonded, or the start fails.
      if (ManualDoorController.isActive()
          || current != session.session
          || (current != null
              && (current.isWriteBusy() || !current.isBonded()))) {
        failed.run();
      } else {
        session.pending = true;
        session.cleanup = failed;
        // The outside connection is released for the maintenance session while a hold keeps the
        // service awake.
        if (current != null) {
          current.release(null);
          controller.activeScan =
              AutoDoorUnlockService.acquireHold(
                  context, "flutter_maintenance");
        }
        controller.runGuarded(sessionId, new KindedTask(2, session, opened));
      }
    }
  }
}
