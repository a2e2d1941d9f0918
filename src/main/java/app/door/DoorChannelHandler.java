/*
 * Each method casts the single Object target to a different type: startSession expects a
 * LocalHttpsOperation, onReply a handler wrapping a BeepFeedback, onMethodCall a
 * FlutterDoorActivity and beginMaintenance a ManualDoorController, so a wrong target fails with
 * ClassCastException. startSession registers a tagged background lease and keeps the service
 * alive. onMethodCall routes admin-takeover and pairing-discovery calls. beginMaintenance gates a
 * BLE maintenance operation and starts it, reporting through SessionListener status codes.
 */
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

public final class DoorChannelHandler implements CommandHandler, ReplyCallback {
  public final Object target;

  public DoorChannelHandler(Object target) {
    this.target = target;
  }

  /**
   * Returns null and registers nothing if the transport has no network, no context or no radio
   * lease.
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
    RadioLease radioLease = transport.lease;
    if (radioLease == null) {
      return null;
    }
    long serial = radioLease.leaseToken;
    Context applicationContext = context.getApplicationContext();
    RequestRegistry registry = AutoDoorUnlockService.backgroundTagRegistry;
    // A negative lease token is clamped, so tag "scan" with token -5 becomes "scan#0".
    String leaseTag = tag + "#" + Math.max(0L, serial);
    boolean wasEmpty;
    RegistryToken lease;
    synchronized (registry) {
      wasEmpty = registry.entries.isEmpty();
      long id = registry.nextId;
      long next = registry.nextId = id + 1L;
      // Zero is never handed out as a lease id.
      if (id == 0L) {
        // Trace from nextId 0: id is 0 and nextId is briefly 1, then this branch sets nextId to 2
        // and uses id 1.
        registry.nextId = id + 2L;
        id = next;
      }
      registry.entries.put(id, leaseTag == null ? "network" : leaseTag);
      lease = new RegistryToken(registry, id);
    }
    // Only an entry into an empty registry touches the keep-alive. A release runner still queued
    // on the pause gate is removed instead, and keep-alive is acquired only when none was queued.
    if (wasEmpty) {
      DoorOperationCallback pauseGate = AutoDoorUnlockService.networkPauseGate;
      boolean releaseCancelled = false;
      synchronized (pauseGate) {
        TaskRunner pending = (TaskRunner) pauseGate.session;
        if (pending != null) {
          ((MainHandler) pauseGate.handler).getHandler().removeCallbacks(pending);
          pauseGate.session = null;
          releaseCancelled = true;
        }
      }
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
    DoorChannelHandler wrapped = (DoorChannelHandler) target;
    boolean handled = false;
    // A null reply, or one whose handled field is missing or not boolean, reports false. Parse
    // failures are logged, not thrown.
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
    // Routes by call.state. An admin-takeover discovery request first fails any current takeover
    // with ROOT_CANCELLED and then starts a new one.
    if (!"discoverAdminTakeoverInfo".equals(call.state)) {
      DoorOtaSession discovery = activity.pairingDiscovery;
      String method = (String) call.state;
      if (!"cancelPairingInfoDiscovery".equals(method) && !"cancelDiscoverPairingInfo".equals(method)) {
        if (!"discoverPairingInfo".equals(method)) {
          if (activity.pluginHost.handleQrRequest(call, result)) {
            return;
          }
          result.notImplemented();
          return;
        }
        // Discovery starts only when the session has neither a pending result nor a mode.
        // Otherwise the caller gets WIRELESS_OPERATION_BUSY.
        if (discovery.pendingResult == null && discovery.mode == null) {
          discovery.start("pairing_discovery", result, new SoftApCommandHandler(discovery));
          return;
        }
        DoorOtaSession.replyError("WIRELESS_OPERATION_BUSY", result);
        return;
      }
      // Either cancel name always replies success, but it only cancels when the active mode is
      // pairing discovery.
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
    var operationState = controller.state;
    Context context = controller.context;
    ManualDoorController.checkMainThread();
    boolean rootOperation = "root_bootstrap".equals(operation)
        || "root_recovery".equals(operation)
        || "root_reset".equals(operation)
        || "root_status".equals(operation)
        || "admin_takeover".equals(operation);
    boolean discoveryOrLegacyOperation = "pairing_discovery".equals(operation)
        || "ble_ota".equals(operation)
        || "softap".equals(operation);
    if (!rootOperation && !discoveryOrLegacyOperation) {
      callback.onStatus("PLATFORM_CAPABILITY_UNAVAILABLE");
      return;
    }
    BleConnection outsideConnection = BleConnection.getActive(context);
    // Busy when any of these holds: this controller is not idle, another manual operation is
    // active, an outside BLE link exists but is not bonded, or no link exists while the service
    // still reports one active.
    if (operationState.isNotIdle()
        || ManualDoorController.isActive()
        || (outsideConnection != null && !outsideConnection.isBonded())
        || (outsideConnection == null && AutoDoorUnlockService.isLinkActive(context))) {
      callback.onStatus("WIRELESS_OPERATION_BUSY");
      return;
    }
    // ble_ota and softap need an existing outside connection. Root operations and pairing
    // discovery may proceed without one.
    if (!rootOperation && !"pairing_discovery".equals(operation) && outsideConnection == null) {
      callback.onStatus("BLE_AUTH_REQUIRED");
      return;
    }
    long operationId;
    // Claim the idle operation slot (phase 1 -> 3) and issue the next id.
    if (operationState.phase == 1) {
      operationState.phase = 3;
      operationId = operationState.operationId + 1L;
      operationState.operationId = operationId;
    } else {
      operationId = 0L;
    }
    // An id of 0 also counts as busy. This covers an unclaimed slot and a counter at -1 stepping
    // to 0.
    if (operationId == 0) {
      callback.onStatus("WIRELESS_OPERATION_BUSY");
      return;
    }
    controller.operationId = operationId;
    ConnectionLease lease = new ConnectionLease(operationId, outsideConnection, controller);
    controller.operationId = lease.operationId;
    controller.maintenanceActive = true;
    controller.publishStatus("syncing", "BLE_MAINTENANCE", "正在进行门禁维护，请稍后重试");
    controller.handler.postDelayed(new CloseOrRetryTask(lease, 0), 12_000 + 2_000);
    ConnectionResultTask opened = new ConnectionResultTask(callback, lease);
    ConnectionResultTask failed = new ConnectionResultTask(lease, callback);
    ManualDoorController.checkMainThread();
    // A closed lease or one already starting fails and closes the lease.
    if (!lease.isCurrent() || lease.pending) {
      failed.run();
    } else if (lease.connected) {
      opened.run();
    } else {
      BleConnection current = BleConnection.getActive(context);
      // The connection may have changed since the checks above. Failing here covers a link other
      // than the lease's, a link with a write in flight, or a link no longer bonded.
      if (ManualDoorController.isActive()
          || current != lease.connection
          || (current != null
              && (current.isWriteBusy() || !current.isBonded()))) {
        failed.run();
      } else {
        // Records the failure task as the lease's cleanup, releases the outside link and takes a
        // service hold, then hands opened to the guarded KindedTask for this operation id.
        lease.pending = true;
        lease.cleanup = failed;
        if (current != null) {
          current.release(null);
          controller.serviceHold =
              AutoDoorUnlockService.acquireHold(
                  context, "flutter_maintenance");
        }
        controller.runGuarded(operationId, new KindedTask(2, lease, opened));
      }
    }
  }
}
