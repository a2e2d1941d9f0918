/*
 * Runnable carrying one of two deferred results, chosen by kind: 0 reports a BLE attendance
 * outcome and 1 reports LAN service discovery candidates. Each constructor stores its arguments in
 * the shared fields, and run casts them back according to kind. Both branches first check that the
 * work they belong to is still current; otherwise attendance does nothing, and discovery either
 * does nothing or reports a network change.
 */
package app.door;

import android.content.Intent;
import android.net.Network;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class AttendanceOrBonjourTask implements Runnable {
    /**
     * BleConnection for kind 0, LanDiscoveryController for kind 1.
     */
    public final Object target;
    /**
     * Connection generation or discovery request id, compared with the owner's current value in
     * run.
     */
    public final long generation;
    /**
     * The ServiceLinkCallback for kind 0, or the Network discovery started on for kind 1.
     */
    public final Object network;
    /**
     * Attendance success for kind 0, or whether candidates advertise LAN PAKE for kind 1.
     */
    public final boolean lanPake;
    /**
     * LinkResult for kind 0, or the list of PairingEndpoint candidates for kind 1.
     */
    public final Object candidates;
    public final int kind;

    public AttendanceOrBonjourTask(BleConnection connection, long generation,
                            ServiceLinkCallback link, boolean succeeded, String rootRequestId,
                            LinkResult profileSource) {
        kind = 0;
        this.target = connection;
        this.generation = generation;
        this.network = link;
        this.lanPake = succeeded;
        this.candidates = profileSource;
    }

    public AttendanceOrBonjourTask(LanDiscoveryController controller, long requestId,
                            Network network, List result, boolean lanPake) {
        kind = 1;
        this.target = controller;
        this.generation = requestId;
        this.network = network;
        this.candidates = result;
        this.lanPake = lanPake;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BleConnection connection = (BleConnection) target;
                long expectedGeneration = generation;
                ServiceLinkCallback callback = (ServiceLinkCallback) network;
                boolean succeeded = lanPake;
                LinkResult source = (LinkResult) candidates;
                // The result is dropped if the connection moved to another generation,
                // disconnected, switched to a different link callback or its service was
                // destroyed.
                if (!connection.canProcess(expectedGeneration) || !connection.connected
                    || connection.activeLink != callback
                    || callback.service.serviceDestroyed) {
                    return;
                }
                AutoDoorUnlockService service = callback.service;
                BleConnectionState operation = source.profile;
                // The broadcast is limited to the service's own package and carries the success
                // flag plus the operation extras from the link result's profile.
                Intent result = new Intent("com.example.myapplication.action.ATTENDANCE_RESULT")
                    .setPackage(service.getPackageName())
                    .putExtra("attendance_succeeded", succeeded);
                AutoDoorUnlockService.putOperationExtras(result, operation);
                service.sendBroadcast(result);
                PairingSupport.showAttendanceNotification(
                    service, succeeded, R.string.attendance_checkin_failed);
                return;
            }
            default: {
                LanDiscoveryController controller = (LanDiscoveryController) target;
                long requestId = generation;
                Network expectedNetwork = (Network) network;
                List discoveredCandidates = (List) candidates;
                boolean lanPakeCapable = lanPake;
                // Stale or closed requests, or a controller with no result callback, are ignored
                // without reporting.
                if (!controller.closed && requestId == controller.requestId
                    && controller.resultCallback != null) {
                    Network current = null;
                    try {
                        // A failure to read the current Wi-Fi network leaves current null, which
                        // then counts as a network change.
                        current = (Network) LocalHttpsClient.bindWifi(controller.context).handler;
                    } catch (RuntimeException ignored) {
                    }
                    // Candidates are only reported while the same network is still active.
                    if (expectedNetwork.equals(current)) {
                        ArrayList candidateMaps = new ArrayList();
                        for (PairingEndpoint candidate : (List<PairingEndpoint>) discoveredCandidates) {
                            // At most 8 candidates are reported; invalid hosts are skipped before
                            // counting, so with 10 candidates of which the first 2 have bad hosts,
                            // candidates 3 to 10 are reported.
                            if (candidateMaps.size() >= 8) {
                                break;
                            }
                            if (!DoorUtils.isValidHost(candidate.address.getHostAddress())) {
                                continue;
                            }
                            HashMap map = new HashMap();
                            map.put("baseUrl", candidate.buildUrl());
                            map.put("port", candidate.port);
                            map.put("serviceName", candidate.name);
                            // doorUuid is set only when the label is exactly 32 hex digits, and is
                            // stored in lower case.
                            if (candidate.label.matches("[0-9a-fA-F]{32}")) {
                                map.put("doorUuid", candidate.label.toLowerCase(Locale.ROOT));
                            }
                            if (lanPakeCapable) {
                                map.put("lanPakeVersion", "2");
                                map.put("capabilities", "lan-pake");
                            }
                            candidateMaps.add(map);
                        }
                        // The accepted count is recorded even when it is zero, and finishDiscovery
                        // then receives the list with no error code.
                        controller.statusFields.put("candidateAcceptedCount", candidateMaps.size());
                        controller.finishDiscovery(requestId, candidateMaps, null);
                        return;
                    }
                    controller.finishDiscovery(requestId, null, "BONJOUR_NETWORK_CHANGED");
                }
            }
        }
    }
}
