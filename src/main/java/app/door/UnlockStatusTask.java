/*
 * Applies one link event to the unlock service's stored and broadcast status, chosen by kind. Kind
 * 0 maps a progress type to a status phase, kind 1 handles a ready link and stores the connected
 * door, kind 2 marks an unconfirmed unlock, and any other kind reports stage 5 to the target.
 * Every branch first checks that the controller generation is still current, and all but kind 2
 * also require the controller's current target to be this task's target, so events from a replaced
 * link do nothing. Branches that reach the service return early once it is destroyed.
 */
package app.door;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

import progress.DoorProgressType;

public final class UnlockStatusTask implements Runnable {
    public final long generation;
    public final ServiceLinkCallback target;
    public final LinkResult request;
    public final BleConnection controller;
    /**
     * Selects the branch in run: 0 progress, 1 link ready, 2 unlock unconfirmed, anything else a
     * stage-5 report.
     */
    public final int kind;

    public UnlockStatusTask(int kind, long generation, ServiceLinkCallback target, BleConnection controller, LinkResult request) {
        this.kind = kind;
        this.controller = controller;
        this.generation = generation;
        this.target = target;
        this.request = request;
    }

    @Override public final void run() {
        BleConnection controller = this.controller;
        long generation = this.generation; ServiceLinkCallback target = this.target; LinkResult request = this.request;
        switch (kind) {
            case 0: {
                // Identity comparison: a task built for an earlier callback object is dropped even
                // when the generation still matches.
                if (controller.isCurrent(generation) && controller.currentTarget == target) {
                    AutoDoorUnlockService service = target.service;
                    if (service.serviceDestroyed) return;
                    // A recovery outcome takes precedence: the status becomes syncing and the
                    // progress type is not looked at.
                    if (service.applyRecoveryOutcome(request)) {
                        service.persistAndBroadcast("syncing", service.getString(R.string.auto_status_syncing), Integer.MIN_VALUE, null, request.profile); return; }
                    int type = request.type; BleConnectionState profile = request.profile;
                    // While a status is active, type 3 re-arms to waiting for intent and types 1,
                    // 2 and 4 are suppressed; other types continue to the mapping below.
                    if (service.statusActive) {
                        if (type == 3) {
                            service.clearDepartureWait();
                            service.persistAndBroadcast("waiting_for_intent", service.getString(R.string.auto_status_rearmed), Integer.MIN_VALUE, null, profile);
                            return;
                        }
                        if (type == 1 || type == 2 || type == 4) return;
                    }
                    // Type 7 clears any departure wait before its phase is shown.
                    if (type == 7) service.clearDepartureWait();
                    // The progress type is converted to an ordinal, and ordinals 0 to 8 each pick
                    // a phase and message; anything else changes nothing.
                    switch (DoorProgressType.ordinalOf(type)) {
                        case 0:
                            service.persistAndBroadcast("scanning", service.getString(R.string.auto_status_scanning), Integer.MIN_VALUE, null, profile); break;
                        case 1:
                            service.persistAndBroadcast("connecting", service.getString(R.string.auto_status_connecting), Integer.MIN_VALUE, null, profile); break;
                        case 2:
                            service.persistAndBroadcast("waiting_for_intent", service.getString(R.string.auto_status_waiting_for_intent), Integer.MIN_VALUE, null, profile); break;
                        case 3: {
                            String message = service.getString(R.string.auto_status_waiting_for_departure);
                            // Written directly instead of through persistAndBroadcast so that the
                            // departure start time and cycle id are saved together with the phase.
                            if (!service.sessionGuard.accept(profile)) break;
                            DoorStatus snapshot = AutoDoorUnlockService.loadStatus(service);
                            boolean alreadyWaiting = "waiting_for_departure".equals(snapshot.phase);
                            long cycleId = snapshot.waitingCycleId;
                            // Skipped when the stored phase already is waiting for departure or a
                            // waiting cycle id is stored, so the start time of an existing wait is
                            // not overwritten.
                            if (alreadyWaiting || cycleId != -1L) break;
                            long now = System.currentTimeMillis();
                            // The in-memory revision is bumped first, and the same number goes
                            // into prefs and the broadcast.
                            long revision = service.lastStatusRevision + 1L;
                            service.lastStatusRevision = revision;
                            // Clears the last success time, so a new departure wait does not carry
                            // the previous success.
                            SharedPreferences.Editor editor = service.getSharedPreferences("door_prefs", Context.MODE_PRIVATE)
                                    .edit().putString("auto_unlock_last_phase", "waiting_for_departure")
                                    .putString("auto_unlock_last_message", message)
                                    .putInt("auto_unlock_last_rssi", Integer.MIN_VALUE)
                                    .putLong("auto_unlock_last_status_at", now)
                                    .putLong("auto_unlock_last_status_revision", revision)
                                    .putLong("auto_unlock_waiting_for_departure_started_at", now)
                                    .putLong("auto_unlock_waiting_for_departure_cycle_id", profile.cycleId)
                                    .remove("auto_unlock_last_success_at");
                            // Operation fields from the profile are added to the same edit, so
                            // they are applied in one apply call with the phase.
                            AutoDoorUnlockService.putOperationPrefs(editor, profile);
                            editor.apply();
                            service.onStatusSaved();
                            Intent intent = new Intent("com.example.myapplication.action.AUTO_UNLOCK_STATUS")
                                    .setPackage(service.getPackageName())
                                    .putExtra("phase", "waiting_for_departure")
                                    .putExtra("message", message).putExtra("rssi", Integer.MIN_VALUE)
                                    .putExtra("status_revision", revision);
                            AutoDoorUnlockService.putOperationExtras(intent, profile);
                            service.sendBroadcast(intent);
                            NotificationManager notifications = service.getSystemService(NotificationManager.class);
                            // The service's notification id replaces the existing service
                            // notification rather than posting a second one.
                            if (notifications != null) notifications.notify(AutoDoorUnlockService.NOTIFICATION_ID, service.buildNotification(message));
                            break;
                        }
                        case 4:
                            service.persistAndBroadcast("syncing", service.getString(R.string.auto_status_reconnecting), Integer.MIN_VALUE, null, profile); break;
                        case 5:
                            service.persistAndBroadcast("syncing", service.getString(R.string.auto_status_write_recovering), Integer.MIN_VALUE, null, profile); break;
                        case 6:
                            service.persistAndBroadcast("reading_challenge", service.getString(R.string.auto_status_reading_challenge), Integer.MIN_VALUE, null, profile); break;
                        case 7:
                            service.persistAndBroadcast("authenticating", service.getString(R.string.auto_status_authenticating), Integer.MIN_VALUE, null, profile); break;
                        case 8:
                            service.persistAndBroadcast("writing", service.getString(R.string.auto_status_writing), Integer.MIN_VALUE, null, profile); break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 1: {
                // Link ready first clears the unconfirmed state and any pending drop before
                // anything is stored.
                if (controller.isCurrent(generation) && controller.currentTarget == target) {
                    AutoDoorUnlockService service = target.service;
                    if (service.serviceDestroyed) return;
                    service.unlockUnconfirmed = false;
                    service.linkReady = true;
                    service.linkDropPending = false;
                    service.linkDropAt = 0L;
                    service.logEvent("callback_link_ready");
                    Context context = service;
                    BleConnection connection = BleConnection.instance;
                    BluetoothDevice device;
                    Context appContext;
                    // The device is used only when the shared connection belongs to this app
                    // context and has a connected device, a ready GATT and a current link
                    // generation; otherwise nothing is stored.
                    if (connection != null && (appContext = connection.appContext) != null && appContext == context.getApplicationContext()
                            && (connection.linkConnected && connection.connectedDevice != null && connection.gattReady
                            && connection.isLinkGeneration(connection.linkGeneration))) {
                        device = connection.connectedDevice;
                    } else {
                        device = null;
                    }
                    if (device != null) {
                        String address = device.getAddress();
                        boolean explicitSelect = service.connectionManager.doorFlag;
                        // Read and write of the stored door happen under the store's class lock;
                        // an address that does not normalize is skipped.
                        synchronized (KnownDoorStore.class) {
                            String normalized = KnownDoorStore.normalizeAddress(address);
                            if (normalized != null) {
                                Context applicationContext = context.getApplicationContext();
                                SharedPreferences prefs = (applicationContext != null ? applicationContext : context)
                                        .getSharedPreferences("auto_door_known_door", Context.MODE_PRIVATE);
                                // Prefs are written only when the address or the explicit-select
                                // flag differs, avoiding a write on every ready event.
                                if (!normalized.equals(prefs.getString("address", null))
                                        || explicitSelect != prefs.getBoolean("explicit_select", false)) {
                                    prefs.edit().putString("address", normalized).putBoolean("explicit_select", explicitSelect).apply();
                                }
                            }
                        }
                    }
                    // Runs once per preconnect: pending is cleared before the ready time is
                    // recorded and the unready counter removed.
                    if (service.preconnectFlag && service.preconnectPending && !service.serviceDestroyed) {
                        service.preconnectPending = false;
                        long now = System.currentTimeMillis();
                        synchronized (DoorUtils.class) {
                            DoorUtils.throttlePrefs(service).edit().putLong("last_preconnect_ready_at", now)
                                    .remove("preconnect_unready_starts").apply();
                        }
                        // Keep the ready link open for three minutes.
                        service.handler.removeCallbacks(service.preconnectHoldTimeout);
                        // Removing the callback first means at most one hold timeout is queued,
                        // restarted at 180000 ms on each ready event.
                        service.handler.postDelayed(service.preconnectHoldTimeout, 180000L);
                        service.logEvent("preconnect_link_hold:180000ms");
                    }
                    service.onLinkReady("link_ready_background");
                    // Any manual unlock or check-in, sent or pending, leaves the status as it is.
                    if (!(service.manualUnlockSent || service.manualCheckinActive)
                            && !(service.manualUnlockPending || service.manualCheckinPending)) {
                        if (service.applyRecoveryOutcome(request)) {
                            service.persistAndBroadcast("syncing", service.getString(R.string.auto_status_syncing), Integer.MIN_VALUE, null, request.profile);
                        } else {
                            service.clearDepartureWait();
                            service.persistAndBroadcast("waiting_for_intent", service.getString(R.string.auto_status_waiting_for_intent), Integer.MIN_VALUE, null, request.profile);
                        }
                    }
                }
                return;
            }
            case 2: {
                // Unlike the other branches, this one does not compare the controller's current
                // target, only the generation.
                if (controller.isCurrent(generation)) {
                    AutoDoorUnlockService service = target.service;
                    if (service.serviceDestroyed) return;
                    // The service records the request as unconfirmed, drops the ready flag and any
                    // departure wait, then shows syncing.
                    service.markUnconfirmed(request);
                    service.unlockUnconfirmed = true;
                    service.linkReady = false;
                    service.logEvent("callback_unlock_unconfirmed");
                    service.clearDepartureWait();
                    service.persistAndBroadcast("syncing", service.getString(R.string.auto_status_syncing), Integer.MIN_VALUE, null, request.profile);
                }
                return;
            }
            default: {
                // Unrecognised kinds forward stage 5 with the request to the target.
                if (controller.isCurrent(generation) && controller.currentTarget == target) {
                    target.reportStage(5, request);
                }
                return;
            }
        }
    }
}
