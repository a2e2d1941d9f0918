package app.door;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Method-call handler of LanDiscoveryController's two channels; methods are named after the
 * controller calls they make.
 *
 * Kind 0, "refu.door/bonjour":
 *   startDiscovery {requireLanPake?: bool} -> list of door maps (LanDiscoveryController.startDiscovery)
 *   finishDiscovery -> null; ends the pending discovery with CANCELLED
 *   statusFields -> map describing the latest discovery (terminal, durationMs, counts)
 * Kind 1, "refu.door/lan-pake":
 *   performLanPairing {baseUrl, serviceName, doorUuid?, request: Map} -> the door's JSON reply as a
 *     map (PairingAttempt -> PairingSupport.performLanPairing)
 *   cancel -> null; cancels the running pairing exchange (it answers LAN_PAIRING_CANCELLED)
 *   decryptToString {key|keyHex, iv|ivHex, aad|aadHex, data|dataHex} -> String
 *     (LanDiscoveryController.decryptToString, AES-256-GCM)
 */
public final class ChannelHandler implements CommandHandler {
    /** The exchange answers by itself within 8 s; the watchdog cancels it a little later. */
    public static final long LAN_PAKE_WATCHDOG_MS = 9000L;

    public final LanDiscoveryController controller;
    public final int kind;

    public ChannelHandler(LanDiscoveryController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        // A call whose arguments are not a Map gets an empty map, so every argument read below
        // yields null.
        String method = (String) call.state;
        Map arguments = call.owner instanceof Map ? (Map) call.owner : Collections.EMPTY_MAP;
        if (kind == 0) {
            switch (method) {
                case "startDiscovery":
                    controller.startDiscovery(call, result);
                    return;
                case "finishDiscovery":
                    // This answers null at once, without waiting for the discovery to wind down.
                    controller.finishDiscovery(controller.requestId, null, "CANCELLED");
                    result.success(null);
                    return;
                case "statusFields":
                    // The caller gets a copy, not the live statusFields map.
                    result.success(new HashMap(controller.statusFields));
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        }
        switch (method) {
            case "performLanPairing":
                performLanPairing(arguments, result);
                return;
            case "cancel":
                // This answers null whether or not an exchange is running; a running exchange
                // still answers its own call.
                PairingAttempt attempt = controller.activeCall;
                if (attempt != null) {
                    attempt.cancel();
                }
                result.success(null);
                return;
            case "decryptToString":
                // Every failure, whether a missing field, bad hex or a failed decryption, is
                // reported as the same error code.
                try {
                    result.success(LanDiscoveryController.decryptToString(
                            LanDiscoveryController.readBinaryField("key", arguments),
                            LanDiscoveryController.readBinaryField("iv", arguments),
                            LanDiscoveryController.readBinaryField("aad", arguments),
                            LanDiscoveryController.readBinaryField("data", arguments)));
                } catch (Exception invalid) {
                    result.error("LAN_PAIRING_RESPONSE_INVALID", "LAN pairing could not be completed.", null);
                }
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Starts one exchange with the door found by discovery. Only one runs at a time; the result
     * arrives through PairingAttempt on the controller's handler.
     */
    public void performLanPairing(Map arguments, MethodResult result) {
        // A closed controller refuses before the busy check and argument parsing.
        if (controller.closed) {
            result.error("LAN_PAIRING_CANCELLED", "Local network operation could not be completed.", null);
            return;
        }
        if (controller.activeCall != null) {
            result.error("PAIRING_BUSY", "LAN pairing could not be completed.", null);
            return;
        }
        PairingEndpoint endpoint;
        JSONObject request;
        try {
            Object baseUrl = arguments.get("baseUrl");
            Object requestArgument = arguments.get("request");
            if (!(baseUrl instanceof String) || !(requestArgument instanceof Map)) {
                throw new IllegalArgumentException("LAN_PAIRING_REQUEST_INVALID");
            }
            URI uri = new URI((String) baseUrl);
            // The host is normalized before the IP-literal check, so the check sees the same form
            // that is resolved below.
            String host = DoorUtils.normalizeHost(uri.getHost());
            // Only an IP literal on the local network is accepted, so no name lookup happens.
            if (!"https".equals(uri.getScheme()) || !DoorUtils.isValidHost(host)) {
                throw new IllegalArgumentException("LAN_PAIRING_REQUEST_INVALID");
            }
            Object doorUuid = arguments.get("doorUuid");
            // A missing serviceName or doorUuid becomes the empty string. A URI without a port
            // uses 443.
            endpoint = PairingEndpoint.create(
                    arguments.get("serviceName") instanceof String ? (String) arguments.get("serviceName") : "",
                    doorUuid instanceof String ? (String) doorUuid : "",
                    InetAddress.getByName(host),
                    uri.getPort() == -1 ? 443 : uri.getPort());
            request = new JSONObject((Map) requestArgument);
        } catch (Exception invalid) {
            result.error("LAN_PAIRING_REQUEST_INVALID", "LAN pairing could not be completed.", null);
            return;
        }
        // The current CredentialStore.validCount is captured when the exchange starts.
        PairingAttempt attempt = new PairingAttempt(controller, endpoint, request, result,
                CredentialStore.validCount.get());
        // activeCall is set and the watchdog is posted before execute. This makes a second call
        // see PAIRING_BUSY, and the watchdog (9000 ms) covers a worker that never starts.
        controller.activeCall = attempt;
        controller.handler.postDelayed(attempt.watchdogTask, LAN_PAKE_WATCHDOG_MS);
        try {
            controller.executor.execute(attempt);
        } catch (RuntimeException rejected) {
            // The worker is shut down or full: the call is answered here instead.
            controller.activeCall = null;
            controller.handler.removeCallbacks(attempt.watchdogTask);
            result.error("LAN_PAIRING_CANCELLED", "Local network operation could not be completed.", null);
        }
    }
}
