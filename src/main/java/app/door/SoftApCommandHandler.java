/*
 * Handles SoftAP commands for a DoorOtaSession and, as an ElapsedCallback, starts a bootstrap BLE
 * transfer for an operation id. onMethodCall reads the command name from call.state and the
 * arguments from call.owner, validates an optional 16-byte captureId used by every command, then
 * switches on the command. Commands touching the live network session lock the SoftApOwner, so
 * checking for manager.session and installing or releasing it happen together. Replies go to the
 * MethodResult directly, while some leave replies are posted to the session handler.
 */
package app.door;

import java.util.Arrays;
import java.util.Map;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

public final class SoftApCommandHandler implements CommandHandler, ElapsedCallback {
    public final DoorOtaSession owner;

    public SoftApCommandHandler(DoorOtaSession owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        DoorOtaSession instance = this.owner;
        String command = (String) call.state;
        // requestCredentials and join are always answered as unavailable here.
        if ("requestCredentials".equals(command) || "join".equals(command)) {
            DoorOtaSession.replyError("SOFTAP_SAFE_HANDOFF_UNAVAILABLE", result);
            return;
        }
        // captureId is optional: a non-Map payload or a missing key leaves it null, but a present
        // value that is not a 16-byte array gets INVALID_SOFTAP_SCOPE, even for commands that
        // would otherwise be notImplemented.
        byte[] captureId = null;
        try {
            Object payload = call.owner;
            if (payload instanceof Map) {
                Object raw = ((Map<?, ?>) payload).get("captureId");
                if (raw != null) {
                    if (!(raw instanceof byte[]) || ((byte[]) raw).length != 16) {
                        throw new IllegalArgumentException();
                    }
                    // The clone keeps later changes to the caller's array out of the comparisons
                    // below.
                    captureId = ((byte[]) raw).clone();
                }
            }
        } catch (Exception ignored) {
            DoorOtaSession.replyError("INVALID_SOFTAP_SCOPE", result);
            return;
        }
        switch ((String) call.state) {
            case "requestCredentials":
                // A closed session or one already in a mode is busy; otherwise softap mode starts
                // with a dispatcher holding captureId.
                if (instance.closed || instance.mode != null) {
                    DoorOtaSession.replyError("WIRELESS_OPERATION_BUSY", result);
                    return;
                }
                instance.start("softap", result,
                    new BleAuthDispatcher(instance, captureId, 0));
                return;
            case "join": {
                String ssid;
                String psk;
                try {
                    Object payload = call.owner;
                    if (!(payload instanceof Map)) {
                        throw new IllegalArgumentException();
                    }
                    Map<?, ?> args = (Map<?, ?>) payload;
                    // join needs string ssid and psk values, and these must equal the stored
                    // header's ssid and passphrase.
                    if (!(args.get("ssid") instanceof String)
                        || !(args.get("psk") instanceof String)) {
                        throw new IllegalArgumentException();
                    }
                    ssid = (String) args.get("ssid");
                    psk = (String) args.get("psk");
                } catch (Exception ignored) {
                    DoorOtaSession.replyError("SOFTAP_NETWORK_INVALID", result);
                    return;
                }
                // The handoff must already be ready for this exact captureId.
                if (captureId == null || instance.softApManager == null
                    || instance.header == null
                    || !instance.isSoftApReadyFor(captureId)) {
                    DoorOtaSession.replyError("SOFTAP_HANDOFF_REQUIRED", result);
                    return;
                }
                if (!instance.header.ssid.equals(ssid)
                    || !instance.header.passphrase.equals(psk)) {
                    DoorOtaSession.replyError("SOFTAP_NETWORK_INVALID", result);
                    return;
                }
                SoftApOwner manager = instance.softApManager;
                SoftApCredentials config = instance.header;
                PrefsClearCheck readyCheck = new PrefsClearCheck(1, instance, captureId);
                BleAuthDispatcher callback = new BleAuthDispatcher(instance, result, 1);
                synchronized (manager) {
                    // Checked under the manager lock, so two joins cannot both install a session.
                    if (manager.closed || manager.session != null || manager.cleanupFlag.get()) {
                        callback.reportFailure("SOFTAP_NETWORK_BUSY");
                        return;
                    }
                    // readyCheck repeats the readiness test for captureId while the lock is held.
                    if (config == null || !readyCheck.getAsBoolean()) {
                        callback.reportFailure("SOFTAP_HANDOFF_REQUIRED");
                        return;
                    }
                    // Only the fixed access point address on port 443 is accepted.
                    if (captureId.length != 16 || !SoftApCredentials.accessPointHost().equals(config.host)
                        || config.port != SoftApCredentials.accessPointPort() || config.lifetimeSeconds <= 0L) {
                        callback.reportFailure("SOFTAP_NETWORK_INVALID_CREDENTIALS");
                        return;
                    }
                    SoftApNetworkState session;
                    try {
                        session = new SoftApNetworkState(manager, config, captureId,
                            readyCheck, callback);
                    } catch (RuntimeException ignored) {
                        callback.reportFailure("SOFTAP_NETWORK_UNAVAILABLE");
                        return;
                    }
                    // The session is installed before start so a concurrent join sees it and
                    // reports busy; a start failure releases it with a permission or unavailable
                    // code.
                    manager.session = session;
                    try {
                        session.connectivityHelper.start(config,
                            new SoftApNetworkSession(manager, session));
                    } catch (SecurityException ignored) {
                        manager.releaseSession(session, "SOFTAP_NETWORK_PERMISSION_REQUIRED");
                    } catch (RuntimeException ignored) {
                        manager.releaseSession(session, "SOFTAP_NETWORK_UNAVAILABLE");
                    }
                    return;
                }
            }
            case "leave": {
                String ssid;
                try {
                    Object payload = call.owner;
                    if (!(payload instanceof Map)) {
                        throw new IllegalArgumentException();
                    }
                    Object raw = ((Map<?, ?>) payload).get("ssid");
                    // leave needs a non-empty ssid.
                    if (!(raw instanceof String) || ((String) raw).isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    ssid = (String) raw;
                } catch (Exception ignored) {
                    DoorOtaSession.replyError("INVALID_SOFTAP_SCOPE", result);
                    return;
                }
                SoftApOwner manager = instance.softApManager;
                // With no manager there is nothing to leave, and success is sent at once.
                if (manager == null) {
                    result.success(null);
                    return;
                }
                synchronized (manager) {
                    SoftApNetworkState current = manager.session;
                    // A session for another ssid or capture is left running and the reply is a
                    // null success posted to the handler; Arrays.equals treats a null captureId as
                    // matching only a null nonce.
                    if (current == null || !current.config.ssid.equals(ssid)
                        || !Arrays.equals(current.nonce, captureId)) {
                        instance.handler.post(new StringResultTask(null, result, 0));
                        return;
                    }
                    // The code returned by releaseSession becomes the result posted on the
                    // handler.
                    String errorCode = manager.releaseSession(
                        current, "SOFTAP_NETWORK_CANCELLED");
                    instance.handler.post(
                        new StringResultTask(errorCode, result, 0));
                    return;
                }
            }
            case "getHandoffStatus":
                // Without a captureId the status is false.
                result.success(captureId == null
                    ? Boolean.FALSE : instance.isSoftApReadyFor(captureId));
                return;
            case "cancel":
            case "release":
                // Cancels only a softap-mode session, and only if no captureId was given or it
                // matches expectedNonce; the caller gets success either way.
                if ("softap".equals(instance.mode)
                    && (captureId == null
                    || Arrays.equals(instance.expectedNonce, captureId))) {
                    instance.cancel("SOFTAP_CANCELLED");
                }
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onResult(long operationId) {
        // Replaces instance.transfer with a new bootstrap client that reports through
        // ServiceCallback with this operationId.
        DoorOtaSession instance = this.owner;
        BootstrapBleClient client = new BootstrapBleClient(instance.appContext);
        instance.transfer = client;
        client.start("", 3, null,
            new ServiceCallback(instance, operationId),
            null, null, null, null, null, null);
    }
}
