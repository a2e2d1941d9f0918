/*
 * DoorBridgeHandler answers channel method calls in one of two modes chosen by kind: kind 0
 * manages a single attendance cache record, and any other kind manages the active controller
 * binding. Both modes run under CredentialStore.LOCK, so each read, compare and write on the
 * credential store happens as one step relative to other holders of that lock. Failures are turned
 * into result.error codes rather than escaping. Owner checks go through
 * network.matchesActiveCredential, so cache data tied to another credential is neither returned
 * nor written.
 */
package app.door;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

public final class DoorBridgeHandler implements CommandHandler {

    /**
     * Selects the mode: 0 for the attendance cache, any other value for binding transactions.
     */
    public final int kind;
    public final PairingNetwork network;

    public DoorBridgeHandler(PairingNetwork network, int kind) {
        this.kind = kind;
        this.network = network;
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        switch (kind) {
            case 0:{
                synchronized (CredentialStore.LOCK) {
                    try {
                        switch ((String) call.state) {
                            case "read":
                                // With no arguments the map is empty, so the owner filter below is
                                // skipped and only the stored record's own owner is checked.
                                Map<String, Object> args = call.owner == null
                                        ? new LinkedHashMap<>()
                                        : PairingNetwork.payloadMap(call);
                                // A supplied owner must be a String that matches the active
                                // credential. Otherwise the call succeeds with null rather than an
                                // error; for example, owner "A" while "B" is active gives null.
                                if (args.containsKey("owner")
                                        && (!(args.get("owner") instanceof String)
                                        || !network.matchesActiveCredential((String) args.get("owner")))) {
                                    result.success(null);
                                } else {
                                    byte[] cached = ((CredentialStore) network.credentialStore).readRecord(
                                            "attendance_cache_v1");
                                    // The stored bytes are returned only if their JSON owner is
                                    // the active credential, so a record left by another
                                    // credential reads as null. Unparseable JSON throws into the
                                    // catch below.
                                    result.success(cached == null
                                            || !network.matchesActiveCredential(new JSONObject(
                                                    new String(cached, StandardCharsets.UTF_8)).getString("owner"))
                                            ? null : cached);
                                }
                                break;
                            case "write":
                                byte[] payload = PairingNetwork.requireBytes(call.owner);
                                // Payloads over 524288 bytes (512 KiB) are rejected before
                                // parsing. Like the schema and owner checks, this exception ends
                                // in the ATTENDANCE_CACHE_UNAVAILABLE error.
                                if (payload.length > 524288) throw new IllegalArgumentException();
                                JSONObject cache = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                                if (cache.getInt("schemaVersion") != 1 || !network.matchesActiveCredential(cache.getString("owner"))) {
                                    throw new IllegalStateException();
                                }
                                ((CredentialStore) network.credentialStore).writeRecord("attendance_cache_v1", payload);
                                result.success(null);
                                break;
                            case "clear":
                                // Without arguments the record is deleted unconditionally.
                                if (call.owner == null) {
                                    ((CredentialStore) network.credentialStore).deleteRecord("attendance_cache_v1");
                                    result.success(null);
                                    break;
                                }
                                args = PairingNetwork.payloadMap(call);
                                // With arguments this is a compare-and-delete: the record is
                                // removed only if the owner matches and expectedPayload equals the
                                // stored bytes exactly. A mismatch still reports success, so
                                // callers cannot tell whether anything was deleted.
                                if (!(args.get("owner") instanceof String)
                                        || !network.matchesActiveCredential((String) args.get("owner"))
                                        || !Arrays.equals(PairingNetwork.requireBytes(args.get("expectedPayload")),
                                        ((CredentialStore) network.credentialStore).readRecord("attendance_cache_v1"))) {
                                    result.success(null);
                                } else {
                                    ((CredentialStore) network.credentialStore).deleteRecord("attendance_cache_v1");
                                    result.success(null);
                                }
                                break;
                            default:
                                result.notImplemented();
                                break;
                        }
                    } catch (Exception exception) {
                        result.error("ATTENDANCE_CACHE_UNAVAILABLE", "Attendance cache is unavailable.", null);
                    }
                }
                break;
            }
            default:{
                synchronized (CredentialStore.LOCK) {
                    try {
                        // commitPrimaryRecoveryBinding gets the first chance at every call. When
                        // it returns true it has already answered result, and the switch is
                        // skipped.
                        if (!((KeyConfig) network.handler).commitPrimaryRecoveryBinding(call, result)) {
                            switch ((String) call.state) {
                                case "loadActiveBinding":
                                    result.success(((CredentialStore) network.credentialStore).loadBinding());
                                    break;
                                case "clearActiveBinding":
                                    ((CredentialStore) network.credentialStore).deleteRecord("binding");
                                    CredentialStore.recordValid();
                                    result.success(null);
                                    break;
                                case "commitActiveBinding":
                                    Map<String, Object> args = PairingNetwork.payloadMap(call);
                                    // Repair flags are checked before anything is parsed or
                                    // loaded.
                                    PairingNetwork.checkRepairFlags(args);
                                    LinkedHashMap<String, Object> requested =
                                            CredentialStore.parseBinding(args);
                                    // When an expected pending pairing is given, it must still be
                                    // the current pending one. It must also agree with the
                                    // requested binding on door, member, certificate pin and
                                    // credential id, where the credential id is compared with
                                    // pendingCredentialId. Any difference aborts before the
                                    // current binding is read.
                                    if (args.get("expectedMemberPairing") != null) {
                                        LinkedHashMap<String, Object> expected =
                                                PairingNetwork.normalizePendingMemberPairing(
                                                        (Map) args.get("expectedMemberPairing"));
                                        network.checkExpectedPending(expected);
                                        if (!Arrays.equals((byte[]) requested.get("doorUuid"),
                                                (byte[]) expected.get("doorUuid"))
                                                || !Arrays.equals((byte[]) requested.get("memberId"),
                                                (byte[]) expected.get("memberId"))
                                                || !Arrays.equals((byte[]) requested.get("certificatePin"),
                                                (byte[]) expected.get("certificatePin"))
                                                || !Arrays.equals((byte[]) requested.get("credentialId"),
                                                (byte[]) expected.get("pendingCredentialId"))) {
                                            PairingNetwork.throwStateMismatch();
                                        }
                                    }
                                    LinkedHashMap<String, Object> current = ((CredentialStore) network.credentialStore).loadBinding();
                                    // repairInvalid cannot be combined with expectedBinding or
                                    // expectedMissing. If the stored binding is already valid, the
                                    // request must name the same credential and then succeeds
                                    // without saving; otherwise the requested binding is saved.
                                    if (PairingNetwork.readBoolean("repairInvalid", args)) {
                                        if (args.containsKey("expectedBinding") || args.containsKey("expectedMissing")) {
                                            throw new BindingMismatchException();
                                        }
                                        if ("valid".equals(current.get("status"))) {
                                            if (!PairingNetwork.sameCredential(current, requested)) throw new BindingMismatchException();
                                            result.success(null);
                                            break;
                                        }
                                    } else if ((args.get("expectedBinding") != null
                                            && !CredentialStore.bindingMatches(current,
                                            CredentialStore.parseBinding((Map) args.get("expectedBinding"))))
                                            || (PairingNetwork.readBoolean("expectedMissing", args)
                                            && (args.get("expectedBinding") != null || !"missing".equals(current.get("status"))))) {
                                        // This is reached when expectedBinding is given but
                                        // differs from the stored binding, or when expectedMissing
                                        // is set while expectedBinding is also given or the stored
                                        // status is not "missing". With neither expectation given,
                                        // the save goes ahead unconditionally.
                                        throw new BindingMismatchException();
                                    }
                                    ((CredentialStore) network.credentialStore).saveBinding(requested);
                                    result.success(null);
                                    break;
                                default:
                                    // Unrecognised binding methods report an error, whereas the
                                    // cache mode answers notImplemented.
                                    result.error("PLATFORM_CAPABILITY_UNAVAILABLE",
                                            "This binding transaction is not available on Android.", null);
                                    break;
                            }
                        }
                    } catch (BindingMismatchException exception) {
                        // Binding and pairing mismatches get their own codes, so callers can tell
                        // a changed scope from a store failure. Every other exception maps to
                        // CONTROLLER_BINDING_UNAVAILABLE.
                        result.error("CONTROLLER_BINDING_SCOPE_CHANGED", "Controller binding changed.", null);
                    } catch (PairingStateMismatchException exception) {
                        result.error("MEMBER_PAIRING_PENDING_SCOPE_CHANGED", "Pairing owner changed.", null);
                    } catch (Exception exception) {
                        result.error("CONTROLLER_BINDING_UNAVAILABLE", "Controller binding is unavailable.", null);
                    }
                }
                break;
            }
        }
    }
}
