/*
 * Answers native credential and member-pairing calls. onMethodCall takes each call under
 * CredentialStore.LOCK, offers it first to the KeyConfig handler, then switches on call.state and
 * replies through MethodResult, turning exceptions into fixed error codes. Pairing moves through
 * three stores: a pending member-pairing record kept as JSON under "member_pairing_v1", a staged
 * pairing id under "staged_pairing_v1" whose keystore key signs RFPAIR-V1 transcripts, and
 * promotion of that stage to the active credential. Guards compare stored state with the caller's
 * expected state and throw before anything is written. The three fields hold different types
 * depending on which constructor ran, so each method works only on an instance built by the
 * matching constructor.
 */
package app.door;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.util.Base64;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import com.example.myapplication.FlutterDoorActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PairingNetwork implements CommandHandler {
    // Byte fields of the pending member pairing record, stored as Base64 text.
    public static final String[] BINARY_FIELDS = {"certificatePin", "doorUuid", "pairingId", "pairingSecret",
            "serverNonce", "memberId", "exchangeClientRequestId", "pendingCredentialId", "discoveryToken",
            "claimCredentialId"};
    /**
     * Holds an application Context when built by the FlutterDoorActivity or ConnectivityManager
     * constructors. The other constructors store a String, an AtomicBoolean set to true, or a
     * cloned byte array here, and methods cast it without checking.
     */
    public final Object context;
    /**
     * Holds a CredentialStore for the credential and pairing methods. Depending on the constructor
     * it may instead hold an NsdManager, a ConnectivityManager (read by requireLocalWifi), a
     * cloned byte array or a String.
     */
    public final Object credentialStore;
    /**
     * Not final because its type and value come from the constructor: a KeyConfig that receives
     * transactions first, an NSD callback, or the Network that requireLocalWifi checks.
     */
    public Object handler;

    public PairingNetwork(String first, String second) {
        this.context = first;
        this.credentialStore = second;
    }

    /**
     * Every call whose payload is read through here must carry a Map in call.owner. Anything else,
     * including null, throws IllegalArgumentException, which onMethodCall reports as
     * INVALID_CREDENTIAL_ARGUMENTS.
     */
    public static Map payloadMap(KeyConfig call) {
        Object payload = call.owner;
        if (!(payload instanceof Map)) {
            throw new IllegalArgumentException();
        }
        return (Map) payload;
    }

    /**
     * A missing key and an explicit null both read as false, so optional flags may be left out. A
     * present non-Boolean value such as the string "true" is rejected rather than coerced.
     */
    public static boolean readBoolean(String key, Map arguments) {
        if (arguments.get(key) == null) {
            return false;
        }
        if (!(arguments.get(key) instanceof Boolean)) {
            throw new IllegalArgumentException();
        }
        return (Boolean) arguments.get(key);
    }

    /**
     * Builds a fresh map that always has the same keys in the same insertion order, with nullable
     * fields present as explicit nulls. Two normalized records therefore always have equal key
     * sets, and savePendingMemberPairing writes them in a stable order. Any invalid field throws
     * IllegalArgumentException, so no partial record is returned.
     */
    public static LinkedHashMap<String, Object> normalizePendingMemberPairing(Map arguments) {
        LinkedHashMap<String, Object> normalized = new LinkedHashMap<>();
        Object phase = arguments.get("phase");
        if (phase instanceof String) {
            String phaseText = (String) phase;
            // The phase must be a String of 1 to 128 characters. A missing, empty or longer phase
            // skips the whole body and reaches the throw at the end of the method.
            if (!phaseText.isEmpty() && phaseText.length() <= 128) {
                normalized.put("phase", phase);
                normalized.put("baseUrl", CredentialStore.normalizeEndpoint(arguments.get("baseUrl")));
                // The generation is bounded to 1 through 4294967295, which is 2^32 − 1, so 0 and
                // negative values are rejected.
                normalized.put("generation",
                        CredentialStore.requireNumber(arguments.get("generation"), 1L, 4294967295L));
                // Byte lengths of BINARY_FIELDS in order; the last three may be null.
                int[] lengths = {32, 16, 16, 32, 16, 16, 16, 16, 32, 16};
                for (int i = 0; i < 10; i++) {
                    String key = BINARY_FIELDS[i];
                    Object value = arguments.get(key);
                    // Indexes 7 to 9 are pendingCredentialId, discoveryToken and
                    // claimCredentialId. Each of the first seven fields is required, so a null
                    // pairingId is passed to CredentialStore.requireBytes rather than stored.
                    if (i >= 7 && value == null) {
                        normalized.put(key, null);
                    } else {
                        // memberId goes through CredentialStore.toMemberId, so the 16 at its
                        // position in lengths is never used. Every other field is checked against
                        // its fixed byte length.
                        normalized.put(key, "memberId".equals(key)
                                ? CredentialStore.toMemberId(value)
                                : CredentialStore.requireBytes(lengths[i], value));
                    }
                }
                String[] codeKeys = {"exchangeCode", "sas"};
                for (int i = 0; i < 2; i++) {
                    String key = codeKeys[i];
                    Object value = arguments.get(key);
                    if ("sas".equals(key) && value == null) {
                        normalized.put(key, null);
                    } else {
                        // exchangeCode is always required, and sas only when it is non-null. Each
                        // must be exactly six ASCII digits: "012345" passes, while "12345" or
                        // "01234a" throws.
                        if (!(value instanceof String) || !((String) value).matches("[0-9]{6}")) {
                            throw new IllegalArgumentException();
                        }
                        normalized.put(key, value);
                    }
                }
                String[] requiredFlags = {"claimStarted", "claimTransportUnknown", "claimProbeRequired",
                        "approvalConfirmed", "completeTransportUnknown"};
                // These five flags must be present as real Booleans. Unlike the optional flags
                // below, a missing flag here is an error.
                for (int i = 0; i < 5; i++) {
                    String key = requiredFlags[i];
                    if (!(arguments.get(key) instanceof Boolean)) {
                        throw new IllegalArgumentException();
                    }
                    normalized.put(key, arguments.get(key));
                }
                String[] optionalFlags = {"stagingCredentialRetryRequired", "sasConfirmedByUser"};
                for (int i = 0; i < 2; i++) {
                    String key = optionalFlags[i];
                    // Missing optional flags are stored as false, so a caller that omits
                    // sasConfirmedByUser gets a record with that key set to false.
                    normalized.put(key, readBoolean(key, arguments));
                }
                normalized.put("expiresAtMs",
                        CredentialStore.requireNumber(arguments.get("expiresAtMs"), 0L, 8640000000000000L));
                String[] optionalTimes = {"invitationExpiresAtMs", "transactionExpiresAtMs"};
                for (int i = 0; i < 2; i++) {
                    String key = optionalTimes[i];
                    // Both optional deadlines keep an explicit null when absent. Otherwise they
                    // use the same 0 to 8640000000000000 bounds as expiresAtMs and are boxed as
                    // Long.
                    normalized.put(key, arguments.get(key) == null
                            ? null
                            : Long.valueOf(CredentialStore.requireNumber(arguments.get(key), 0L, 8640000000000000L)));
                }
                return normalized;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both checks must hold: the array must have exactly expectedLength bytes and begin with the
     * ASCII bytes of magic. For example, "RFPAIR-V1" with 105 needs a 105-byte array whose first
     * nine bytes spell that tag; a 106-byte array fails even with the right prefix.
     */
    public static boolean hasMagicPrefix(int expectedLength, String magic, byte[] bytes) {
        byte[] expected = magic.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length != expectedLength || expected.length > bytes.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each listed key may be absent, but if present it must map to Boolean.TRUE. A false or null
     * value throws BindingMismatchException.
     */
    public static void checkRepairFlags(Map<?, ?> arguments) {
        for (String key : new String[] {"repairInvalid", "expectedMissing"}) {
            if (arguments.containsKey(key) && !Boolean.TRUE.equals(arguments.get(key))) {
                throw new BindingMismatchException();
            }
        }
    }

    /**
     * Nothing is checked when the private key exists. Without the key, the call passes only if the
     * stage does not already hold this pairing id and either no pending record exists or the
     * record shows no progress: none of the four flags is true and pendingCredentialId is null.
     * For example, a missing key with a pending record whose claimStarted is true throws
     * CREDENTIAL_UNAVAILABLE.
     */
    public static void checkCredentialAvailable(boolean stageMatches, boolean hasKey, LinkedHashMap pending) {
        if (!hasKey) {
            if (!stageMatches) {
                if (pending == null) {
                    return;
                }
                Boolean yes = Boolean.TRUE;
                if (!yes.equals(pending.get("claimStarted")) && !yes.equals(pending.get("claimTransportUnknown"))
                        && !yes.equals(pending.get("completeTransportUnknown"))
                        && !yes.equals(pending.get("approvalConfirmed"))
                        && pending.get("pendingCredentialId") == null) {
                    return;
                }
            }
            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        }
    }

    /**
     * Compares the door, member and credential ids by content. Two nulls for a key count as equal,
     * and a non-byte[] value throws ClassCastException.
     */
    public static boolean sameCredential(LinkedHashMap first, LinkedHashMap second) {
        String[] keys = {"doorUuid", "memberId", "credentialId"};
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            if (!Arrays.equals((byte[]) first.get(key), (byte[]) second.get(key))) {
                return false;
            }
        }
        return true;
    }

    public static void throwStateMismatch() {
        throw new PairingStateMismatchException();
    }

    /**
     * Accepts a transcript only when its exact length and tag match a known format and the door,
     * member and credential ids embedded in it match the given credential. The result gates the
     * "sign" call.
     */
    public static boolean verifyProofAgainstCredential(byte[] transcript, LinkedHashMap<String, Object> credential) {
        if (credential == null) {
            return false;
        }
        // Offset of the door, member and credential ids inside the transcript.
        int offset;
        // For the three-id layout used after this chain, each id takes 16 bytes starting at
        // offset. With offset 9, the door id is bytes 9–24, the member id 25–40 and the credential
        // id 41–56, which fits inside the 77-byte RFACC-V3 transcript. Here byte 8 must lie in 1
        // to 16.
        if (hasMagicPrefix(77, "RFACC-V3", transcript)
                && (transcript[8] & 0xff) >= 1
                && (transcript[8] & 0xff) <= 16) {
            offset = 9;
        } else if (hasMagicPrefix(83, "RFAPP-ATTEND-V1", transcript)) {
            offset = 15;
        } else if (hasMagicPrefix(86, "RFAPP-ADMIN-V1", transcript)) {
            offset = 14;
        } else if (hasMagicPrefix(81, "RFWEB-V1", transcript)
                && (transcript[8] & 0xff) <= 2) {
            offset = 9;
        } else if (hasMagicPrefix(116, "RFAPP-TLS-ACK-V1", transcript)) {
            // Bytes 64–67 must not all be zero, or the transcript is refused before any id
            // comparison.
            if (Arrays.equals(
                    Arrays.copyOfRange(transcript, 64, 68),
                    new byte[] {0, 0, 0, 0})) {
                return false;
            }
            offset = 16;
        } else if (hasMagicPrefix(173, "REFU-C6-PRIMARY-CLAIM-V1", transcript)
                && transcript[24] == 1) {
            return (transcript[169] != 0
                    || transcript[170] != 0
                    || transcript[171] != 0
                    || transcript[172] != 0)
                    && Arrays.equals(Arrays.copyOfRange(transcript, 25, 41),
                    (byte[]) credential.get("doorUuid"))
                    && Arrays.equals(Arrays.copyOfRange(transcript, 105, 121),
                    (byte[]) credential.get("memberId"))
                    && Arrays.equals(Arrays.copyOfRange(transcript, 121, 137),
                    (byte[]) credential.get("credentialId"));
        } else if (hasMagicPrefix(179, "REFU-C6-ADMIN-TAKEOVER-PROOF-V1", transcript)) {
            // This layout places the door id at 31–46, right after the 31-character tag, the
            // member id at 67–82 and the credential id at 83–98.
            return Arrays.equals(Arrays.copyOfRange(transcript, 31, 47),
                    (byte[]) credential.get("doorUuid"))
                    && Arrays.equals(Arrays.copyOfRange(transcript, 67, 83),
                    (byte[]) credential.get("memberId"))
                    && Arrays.equals(Arrays.copyOfRange(transcript, 83, 99),
                    (byte[]) credential.get("credentialId"));
        } else {
            return false;
        }
        return Arrays.equals(Arrays.copyOfRange(transcript, offset, offset + 16),
                (byte[]) credential.get("doorUuid"))
                && Arrays.equals(Arrays.copyOfRange(transcript, offset + 16, offset + 32),
                (byte[]) credential.get("memberId"))
                && Arrays.equals(Arrays.copyOfRange(transcript, offset + 32, offset + 48),
                (byte[]) credential.get("credentialId"));
    }

    /**
     * Rejects non-byte[] values, empty arrays and arrays longer than 524288 bytes (512 KiB). It
     * returns a copy, so later changes to the caller's array do not reach the signed data.
     */
    public static byte[] requireBytes(Object value) {
        if (!(value instanceof byte[])) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = (byte[]) value;
        if (bytes.length == 0 || bytes.length > 512 * 1024) {
            throw new IllegalArgumentException();
        }
        return Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Every path that ends here is reported by onMethodCall as PLATFORM_CAPABILITY_UNAVAILABLE.
     */
    public static void unsupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws PairingStateMismatchException unless the stored pending record equals the expected one after both
     * are normalized. Two nulls count as equal, while one null and one record do not. Key sets
     * must match exactly.
     */
    public void checkExpectedPending(Object expected) {
        Map expectedPending;
        if (expected == null) {
            expectedPending = null;
        } else {
            // The expected record is normalized first, so invalid expected data throws
            // IllegalArgumentException before the stored record is read.
            expectedPending = normalizePendingMemberPairing((Map) expected);
        }
        LinkedHashMap<String, Object> current = loadPendingMemberPairing();
        // When either side is null, the call passes only if both are null. A caller that passes
        // null as expected thus asserts that no pending record exists.
        if (current == null || expectedPending == null) {
            if (current == expectedPending) {
                return;
            }
        } else if (current.keySet().equals(expectedPending.keySet())) {
            for (String key : current.keySet()) {
                Object currentValue = current.get(key);
                Object expectedValue = expectedPending.get(key);
                boolean mismatch;
                if (currentValue instanceof byte[] || expectedValue instanceof byte[]) {
                    // Byte arrays match only by content, and a byte[] never matches a value of
                    // another type.
                    mismatch = !(currentValue instanceof byte[]) || !(expectedValue instanceof byte[])
                            || !Arrays.equals((byte[]) currentValue, (byte[]) expectedValue);
                } else if (currentValue instanceof Number && expectedValue instanceof Number) {
                    // Numbers are compared as long values, so an Integer 5 read back from JSON
                    // equals a Long 5 from the caller.
                    mismatch = ((Number) currentValue).longValue() != ((Number) expectedValue).longValue();
                } else {
                    mismatch = currentValue == null ? expectedValue != null : !currentValue.equals(expectedValue);
                }
                if (mismatch) {
                    throwStateMismatch();
                }
            }
            return;
        }
        throwStateMismatch();
    }

    public void verifyKeyDeletion(byte[] pairingId) {
        // The keystore alias comes from the hex form of the pairing id. If it is the active key's
        // alias, nothing is deleted and the call returns normally, which keeps the active
        // credential's key intact.
        String alias = PairingSupport.toKeyAlias(AutoDoorUnlockSettings.toHex(pairingId));
        if (!alias.equals(AutoDoorUnlockSettings.getActiveKeyAlias((Context) context))
                && !PairingSupport.deleteKeystoreAlias(alias)) {
            throw new IllegalStateException("KEY_DELETE_UNAVAILABLE");
        }
    }

    /**
     * Removes the staged pairing id and its key if one is staged. A non-null expectedPairingId
     * must equal the staged id, or nothing is removed and PairingStateMismatchException is thrown.
     */
    public void clearStagedPairing(byte[] expectedPairingId) {
        CredentialStore store = (CredentialStore) this.credentialStore;
        byte[] staged = store.readRecord("staged_pairing_v1");
        if (staged != null) {
            if (expectedPairingId != null && !Arrays.equals(staged, expectedPairingId)) {
                throwStateMismatch();
            }
            // The key is removed before the record. If the keystore deletion fails,
            // KEY_DELETE_UNAVAILABLE is thrown and the staged record stays, so a later call can
            // retry.
            verifyKeyDeletion(staged);
            store.deleteRecord("staged_pairing_v1");
            CredentialStore.recordInvalid();
        }
    }

    public LinkedHashMap activeCredentialMetadata() {
        return CredentialStore.readCredentials((Context) context);
    }

    // Checks a "doorUuidHex:memberId:credentialIdHex" value against the stored credential.
    public boolean matchesActiveCredential(String value) {
        Context appContext = (Context) this.context;
        if (value != null && AutoDoorUnlockSettings.hasCompleteCredentials(appContext)) {
            // The -1 limit keeps trailing empty parts. "aa:bb:" splits into three parts with an
            // empty third part, which then fails the hex-length check instead of being dropped.
            String[] parts = value.split(":", -1);
            if (parts.length == 3 && AutoDoorUnlockSettings.isHexOfLength(parts[0], 16)
                    && AutoDoorUnlockSettings.isMemberIdHex(parts[1])
                    && AutoDoorUnlockSettings.isHexOfLength(parts[2], 16)
                    && Arrays.equals(AutoDoorUnlockSettings.fromHex(parts[0]),
                    AutoDoorUnlockSettings.getHexPrefBytes(appContext, "door_uuid"))
                    && Arrays.equals(CredentialStore.toMemberId(AutoDoorUnlockSettings.parseMemberId(parts[1])),
                    CredentialStore.toMemberId(AutoDoorUnlockSettings.getMemberIdBytes(appContext)))
                    && Arrays.equals(AutoDoorUnlockSettings.fromHex(parts[2]),
                    AutoDoorUnlockSettings.getHexPrefBytes(appContext, "credential_id"))) {
                return true;
            }
        }
        return false;
    }

    public LinkedHashMap<String, Object> loadPendingMemberPairing() {
        try {
            byte[] record = ((CredentialStore) credentialStore).readRecord("member_pairing_v1");
            if (record == null) {
                return null;
            }
            JSONObject object = new JSONObject(new String(record, StandardCharsets.UTF_8));
            // A stored record without a readable recordVersion throws JSONException. A record with
            // any version other than 1 throws MEMBER_PAIRING_PENDING_UNAVAILABLE. onMethodCall
            // reports both as CREDENTIAL_UNAVAILABLE.
            if (object.getInt("recordVersion") != 1) {
                throw new IllegalStateException("MEMBER_PAIRING_PENDING_UNAVAILABLE");
            }
            LinkedHashMap<String, Object> stored = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("recordVersion".equals(key)) {
                    continue;
                }
                Object value = object.get(key);
                // JSON nulls become Java nulls so the nullable-field checks in
                // normalizePendingMemberPairing treat them as absent.
                if (value == JSONObject.NULL) {
                    value = null;
                }
                stored.put(key, value);
            }
            for (int i = 0; i < 10; i++) {
                String key = BINARY_FIELDS[i];
                if (stored.get(key) != null) {
                    // Binary fields are kept as Base64 text without line breaks and are decoded
                    // back to bytes here. The full record is then normalized again, so a stored
                    // record is held to the same rules as caller input.
                    stored.put(key, Base64.decode((String) stored.get(key), Base64.NO_WRAP));
                }
            }
            return normalizePendingMemberPairing(stored);
        } catch (Throwable thrown) {
            // Checked exceptions from JSON parsing leave the method unchanged in type, without
            // being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    public void requireLocalWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.credentialStore;
        Network network = (Network) this.handler;
        if (network != null) {
            // Wi-Fi counts only when this Network reports Wi-Fi transport and equals the network
            // returned by LocalHttpsClient.findWifiNetwork. Each outcome records a RadioTelemetry
            // state before returning or throwing.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && network.equals(LocalHttpsClient.findWifiNetwork(connectivityManager))) {
                RadioTelemetry.recordState("available",
                        LocalHttpsClient.wifiBand(connectivityManager, network));
                return;
            }
        }
        RadioTelemetry.recordState("lost", "unknown");
        throw new IllegalStateException("LOCAL_WIFI_REQUIRED");
    }

    /**
     * Any leftover bootstrap, primary recovery, staged recovery alias or self-revocation state
     * blocks the call as unsupported. requireNoPendingAny runs first so a busy handler fails before these
     * checks.
     */
    public void requireNoResidualState() {
        ((KeyConfig) handler).requireNoPendingAny();
        Context appContext = (Context) this.context;
        if (AutoDoorUnlockSettings.isBootstrapPending(appContext)
                || !AutoDoorUnlockSettings.getPrimaryRecoveryPublicContext(appContext).isEmpty()
                || appContext.getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE)
                .contains("staged_recovery_alias")
                || !appContext.getSharedPreferences("door_self_revocation", Context.MODE_PRIVATE)
                .getAll().isEmpty()) {
            unsupported();
        }
    }

    /**
     * The id must equal the staged record and its private key must exist. Otherwise PairingStateMismatchException
     * is thrown.
     */
    public void checkStagedPairing(byte[] pairingId) {
        // Arrays.equals returns false when no stage is stored, so an absent stage fails the same
        // way as a different id. The key check uses the alias derived from the hex pairing id.
        if (!Arrays.equals(pairingId, ((CredentialStore) credentialStore).readRecord("staged_pairing_v1"))
                || !PairingSupport.hasPrivateKey(
                PairingSupport.toKeyAlias(AutoDoorUnlockSettings.toHex(pairingId)))) {
            throwStateMismatch();
        }
    }

    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        // All calls on this handler, including those passed to the KeyConfig handler, run while
        // holding CredentialStore.LOCK. This keeps the read–check–write sequences below from
        // interleaving with each other.
        synchronized (CredentialStore.LOCK) {
            try {
                // The KeyConfig handler sees every call first. Only calls it declines fall through
                // to the switch.
                if (((KeyConfig) handler).dispatchTransaction(call, result)) {
                    return;
                }
                // A null call.state makes the String switch throw NullPointerException, and a
                // non-String throws ClassCastException. Both are reported as
                // CREDENTIAL_UNAVAILABLE.
                switch ((String) call.state) {
                    // Each "pending…" query returns null when nothing is pending and refuses with
                    // PLATFORM_CAPABILITY_UNAVAILABLE when that kind of state exists.
                    case "pendingBootstrapCommit":
                        if (AutoDoorUnlockSettings.isBootstrapPending((Context) context)) {
                            unsupported();
                        }
                        result.success(null);
                        return;
                    case "pendingSelfRevocation":
                        if (!((Context) context)
                                .getSharedPreferences("door_self_revocation", Context.MODE_PRIVATE)
                                .getAll()
                                .isEmpty()) {
                            unsupported();
                        }
                        result.success(null);
                        return;
                    case "pendingPrimaryRecovery":
                        if (!AutoDoorUnlockSettings.getPrimaryRecoveryPublicContext((Context) context).isEmpty()) {
                            unsupported();
                        }
                        result.success(null);
                        return;
                    case "pendingFirmwareUpdate":
                        result.success(null);
                        return;
                    case "pendingFactoryReset":
                        result.success(null);
                        return;
                    case "pendingAdminTakeover":
                        result.success(null);
                        return;
                    case "loadStagedTlsRotation":
                        if (!AutoDoorUnlockSettings.getHttpsRotationId((Context) context).isEmpty()
                                || !LanPairingHelper.normalizeKey(
                                AutoDoorUnlockSettings.getCredentialPrefs((Context) context)
                                        .getString("https_staged_certificate_sha256", ""))
                                .isEmpty()) {
                            unsupported();
                        }
                        result.success(null);
                        return;
                    case "getBackgroundKeyRepair":
                        result.success(null);
                        return;
                    case "probeSigningKey":
                        // The report is always returned through success. Without active metadata
                        // it reports KEY_UNAVAILABLE and makes no signing attempt.
                        LinkedHashMap<String, Object> status = new LinkedHashMap<>();
                        boolean hasMetadata = activeCredentialMetadata() != null;
                        status.put("has_active_metadata", hasMetadata);
                        // has_active_flag always takes the same value as has_active_metadata.
                        status.put("has_active_flag", hasMetadata);
                        status.put(
                                "staged_pairing_present",
                                ((CredentialStore) credentialStore).readRecord("staged_pairing_v1") != null);
                        status.put("key_protection", "android_keystore");
                        if (!hasMetadata) {
                            status.put("status", "KEY_UNAVAILABLE");
                            status.put("keyStatus", "KEY_UNAVAILABLE");
                            result.success(status);
                            return;
                        }
                        try {
                            // A real signature over the fixed ASCII bytes "RFAPP-PROBE-V1" proves
                            // the active key can sign. Any exception is turned into a SIGN_FAILED
                            // report, not an error.
                            AutoDoorUnlockSettings.signWithActiveKey(
                                    (Context) context, "RFAPP-PROBE-V1".getBytes(StandardCharsets.UTF_8));
                            status.put("status", "SIGN_OK");
                            status.put("keyStatus", "KEY_FOUND");
                        } catch (Exception unavailable) {
                            status.put("status", "SIGN_FAILED");
                            status.put("keyStatus", "KEY_UNAVAILABLE");
                        }
                        result.success(status);
                        return;
                    case "hasActiveCredential":
                        result.success(activeCredentialMetadata() != null);
                        return;
                    case "activeCredentialMetadata":
                        result.success(activeCredentialMetadata());
                        return;
                    case "activePublicKey":
                        if (!AutoDoorUnlockSettings.hasCompleteCredentials((Context) context)) {
                            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
                        }
                        byte[] publicKey =
                                (byte[]) AutoDoorUnlockSettings.loadCredentialBundle((Context) context).owner;
                        // A copy of the key bytes is returned so the receiver does not share the
                        // bundle's array.
                        result.success(Arrays.copyOf(publicKey, publicKey.length));
                        return;
                    case "sign":
                        if (!AutoDoorUnlockSettings.hasCompleteCredentials((Context) context)) {
                            throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
                        }
                        // Only transcripts that verifyProofAgainstCredential ties to the active
                        // credential's ids are signed. Any other transcript is refused as
                        // INVALID_CREDENTIAL_ARGUMENTS before the key is used.
                        byte[] transcript = requireBytes(call.owner);
                        if (!verifyProofAgainstCredential(transcript, activeCredentialMetadata())) {
                            throw new IllegalArgumentException();
                        }
                        result.success(AutoDoorUnlockSettings.signWithActiveKey(
                                (Context) context, transcript));
                        return;
                    // Refused while a member pairing is pending. requireNoPendingAny and ensureNotBusy run
                    // before any deletion, so a busy state leaves the credential untouched.
                    case "clearCredential":
                        if (loadPendingMemberPairing() != null) {
                            throwStateMismatch();
                        }
                        ((KeyConfig) handler).requireNoPendingAny();
                        DoorScanCoordinator.ensureNotBusy((Context) context);
                        AutoDoorUnlockSettings.clearCredentials((Context) context);
                        ((CredentialStore) credentialStore).deleteRecord("binding");
                        ((CredentialStore) credentialStore).deleteRecord("attendance_cache_v1");
                        CredentialStore.recordValid();
                        result.success(null);
                        return;
                    case "clearCredentialIfCurrent":
                        @SuppressWarnings("unchecked")
                        LinkedHashMap<String, Object> expected =
                                CredentialStore.parseBinding(
                                        (Map<String, Object>)
                                                payloadMap(call).get("expectedBinding"));
                        // A binding that does not match is answered with false, not an error, and
                        // is checked before the pending-pairing and busy checks, so a stale caller
                        // learns of it without side effects.
                        if (!CredentialStore.bindingMatches(
                                ((CredentialStore) credentialStore).loadBinding(), expected)) {
                            result.success(Boolean.FALSE);
                            return;
                        }
                        if (loadPendingMemberPairing() != null) {
                            throwStateMismatch();
                        }
                        ((KeyConfig) handler).requireNoPendingAny();
                        DoorScanCoordinator.ensureNotBusy((Context) context);
                        AutoDoorUnlockSettings.clearCredentials((Context) context);
                        ((CredentialStore) credentialStore).deleteRecord("binding");
                        ((CredentialStore) credentialStore).deleteRecord("attendance_cache_v1");
                        CredentialStore.recordValid();
                        result.success(Boolean.TRUE);
                        return;
                    case "pendingMemberPairing":
                        result.success(loadPendingMemberPairing());
                        return;
                    case "clearPendingMemberPairing":
                        Map<?, ?> clearArguments =
                                call.owner == null ? new LinkedHashMap<>() : payloadMap(call);
                        if (readBoolean("conditional", clearArguments)) {
                            // A conditional clear must supply expectedPending as a Map. A missing
                            // or null value counts as a state mismatch, not as "expect nothing
                            // pending".
                            if (!(clearArguments.get("expectedPending") instanceof Map)) {
                                throwStateMismatch();
                            }
                            checkExpectedPending(clearArguments.get("expectedPending"));
                        }
                        ((CredentialStore) credentialStore).deleteRecord("member_pairing_v1");
                        byte[] stagedToRemove =
                                ((CredentialStore) credentialStore).readRecord("staged_pairing_v1");
                        // The staged record is dropped only when its alias is the active key's
                        // alias, and its key is kept because it now serves the active credential.
                        // Any other stage stays for discardStagedPairing.
                        if (stagedToRemove != null
                                && PairingSupport.toKeyAlias(AutoDoorUnlockSettings.toHex(stagedToRemove))
                                .equals(
                                        AutoDoorUnlockSettings.getActiveKeyAlias((Context) context))) {
                            ((CredentialStore) credentialStore).deleteRecord("staged_pairing_v1");
                            CredentialStore.recordInvalid();
                        }
                        result.success(null);
                        return;
                    case "retainPendingMemberPairing":
                        requireNoResidualState();
                        Map<?, ?> retainArguments = payloadMap(call);
                        // The new record is normalized before the conditional check, so bad input
                        // fails as INVALID_CREDENTIAL_ARGUMENTS without touching storage.
                        LinkedHashMap<String, Object> retained =
                                normalizePendingMemberPairing(retainArguments);
                        if (readBoolean("conditional", retainArguments)) {
                            // A conditional retain with expectedPending null succeeds only when no
                            // record exists, so the first write cannot overwrite a record saved
                            // concurrently by another caller.
                            checkExpectedPending(retainArguments.get("expectedPending"));
                        }
                        savePendingMemberPairing(retained);
                        result.success(null);
                        return;
                    case "stagePairingKey":
                        requireNoResidualState();
                        Map<?, ?> stageArguments = payloadMap(call);
                        byte[] pairingId =
                                CredentialStore.requireBytes(16, stageArguments.get("pairingId"));
                        LinkedHashMap<String, Object> pending = loadPendingMemberPairing();
                        // When a pending record exists, the pairing id being staged must be the
                        // one it names.
                        if (pending != null && !Arrays.equals((byte[]) pending.get("pairingId"), pairingId)) {
                            throwStateMismatch();
                        }
                        byte[] existingStage = ((CredentialStore) credentialStore).readRecord("staged_pairing_v1");
                        // Replacing a different stage is allowed only when no pending record
                        // exists. The old stage's key is deleted before the new id is written.
                        if (existingStage != null && !Arrays.equals(existingStage, pairingId)) {
                            if (pending != null) {
                                throwStateMismatch();
                            }
                            verifyKeyDeletion(existingStage);
                        }
                        String pairingHex = AutoDoorUnlockSettings.toHex(pairingId);
                        byte[] pairingPublicKey;
                        // When the pairing alias is already the active key's alias, the existing
                        // active key is reused, but only if the pending record's door, member and
                        // pending credential ids match the active credential. Its public key is
                        // then returned as a copy.
                        if (PairingSupport.toKeyAlias(pairingHex)
                                .equals(AutoDoorUnlockSettings.getActiveKeyAlias((Context) context))) {
                            LinkedHashMap<String, Object> active = activeCredentialMetadata();
                            if (pending == null
                                    || active == null
                                    || !Arrays.equals((byte[]) pending.get("doorUuid"), (byte[]) active.get("doorUuid"))
                                    || !Arrays.equals(
                                    (byte[]) pending.get("memberId"), (byte[]) active.get("memberId"))
                                    || !Arrays.equals(
                                    (byte[]) pending.get("pendingCredentialId"),
                                    (byte[]) active.get("credentialId"))) {
                                throwStateMismatch();
                            }
                            byte[] stagedPublicKey =
                                    (byte[]) AutoDoorUnlockSettings.loadCredentialBundle((Context) context).owner;
                            pairingPublicKey = Arrays.copyOf(stagedPublicKey, stagedPublicKey.length);
                        } else {
                            // For a fresh alias, checkCredentialAvailable throws when a missing
                            // private key would break an already staged id or a pairing that has
                            // already progressed.
                            checkCredentialAvailable(
                                    Arrays.equals(existingStage, pairingId),
                                    PairingSupport.hasPrivateKey(PairingSupport.toKeyAlias(pairingHex)),
                                    pending);
                            pairingPublicKey = AutoDoorUnlockSettings.getPairingKeyBytes(pairingHex);
                        }
                        ((CredentialStore) credentialStore).writeRecord("staged_pairing_v1", pairingId);
                        // The staged record is rewritten even when unchanged, but
                        // CredentialStore.recordInvalid runs only when the stage actually changes.
                        if (!Arrays.equals(existingStage, pairingId)) {
                            CredentialStore.recordInvalid();
                        }
                        result.success(pairingPublicKey);
                        return;
                    case "promoteStagedPairing":
                        requireNoResidualState();
                        Map<?, ?> commitArguments = payloadMap(call);
                        // The payload is validated before any state is read, so a wrong-length id
                        // fails as INVALID_CREDENTIAL_ARGUMENTS.
                        byte[] commitPairingId = CredentialStore.requireBytes(16, commitArguments.get("pairingId"));
                        byte[] doorUuid = CredentialStore.requireBytes(16, commitArguments.get("doorUuid"));
                        byte[] memberId = CredentialStore.toMemberId(commitArguments.get("memberId"));
                        byte[] credentialId =
                                CredentialStore.requireBytes(16, commitArguments.get("credentialId"));
                        // The id must be the current stage with an existing key, and the pending
                        // record must name the same pairing, door, member and pending credential
                        // ids.
                        checkStagedPairing(commitPairingId);
                        LinkedHashMap<String, Object> intent = loadPendingMemberPairing();
                        if (intent == null
                                || !Arrays.equals(commitPairingId, (byte[]) intent.get("pairingId"))
                                || !Arrays.equals(doorUuid, (byte[]) intent.get("doorUuid"))
                                || !Arrays.equals(memberId, (byte[]) intent.get("memberId"))
                                || !Arrays.equals(
                                credentialId, (byte[]) intent.get("pendingCredentialId"))) {
                            throwStateMismatch();
                        }
                        LinkedHashMap<String, Object> current = activeCredentialMetadata();
                        // If an active credential already exists, it must carry exactly these ids,
                        // so repeating a promotion succeeds while promoting over a different
                        // credential is refused.
                        if (current != null
                                && (!Arrays.equals(doorUuid, (byte[]) current.get("doorUuid"))
                                || !Arrays.equals(memberId, (byte[]) current.get("memberId"))
                                || !Arrays.equals(credentialId, (byte[]) current.get("credentialId")))) {
                            throwStateMismatch();
                        }
                        DoorScanCoordinator.ensureNotBusy((Context) context);
                        // The pending record supplies the base URL and certificate pin. The
                        // pending and staged records are left in place.
                        AutoDoorUnlockSettings.storeLocalCredentials(
                                (Context) context,
                                AutoDoorUnlockSettings.toHex(doorUuid),
                                AutoDoorUnlockSettings.toHex(memberId),
                                AutoDoorUnlockSettings.toHex(credentialId),
                                AutoDoorUnlockSettings.toHex(commitPairingId),
                                (String) intent.get("baseUrl"),
                                AutoDoorUnlockSettings.toHex((byte[]) intent.get("certificatePin")));
                        CredentialStore.recordValid();
                        result.success(null);
                        return;
                    case "signStagedPairing":
                        Map<?, ?> signArguments = payloadMap(call);
                        byte[] signingPairingId =
                                CredentialStore.requireBytes(16, signArguments.get("pairingId"));
                        checkStagedPairing(signingPairingId);
                        byte[] pairingTranscript = requireBytes(signArguments.get("transcript"));
                        // The transcript must be exactly 105 bytes, start with "RFPAIR-V1", and
                        // carry the staged pairing id at bytes 9–24, directly after the tag.
                        if (!hasMagicPrefix(105, "RFPAIR-V1", pairingTranscript)
                                || !Arrays.equals(
                                Arrays.copyOfRange(pairingTranscript, 9, 25), signingPairingId)) {
                            throw new IllegalArgumentException();
                        }
                        result.success(AutoDoorUnlockSettings.signWithPairingKey(
                                AutoDoorUnlockSettings.toHex(signingPairingId), pairingTranscript));
                        return;
                    case "discardStagedPairing":
                        // An unconditional discard is refused while any pending record exists.
                        // clearStagedPairing then removes whatever is staged, without an id check.
                        if (loadPendingMemberPairing() != null) {
                            throwStateMismatch();
                        }
                        clearStagedPairing(null);
                        result.success(null);
                        return;
                    case "discardStagedPairingIfCurrent":
                        LinkedHashMap<String, Object> discardExpected =
                                normalizePendingMemberPairing(payloadMap(call));
                        // The payload itself is the caller's expected pending record and must
                        // equal the stored one, nulls included.
                        checkExpectedPending(discardExpected);
                        // The stage may be discarded only while the pairing has not progressed: no
                        // unknown transport outcome, no approval, no pending credential id, and
                        // either the claim has not started or sas is already set. The stored
                        // pending record itself is not removed.
                        if (!Boolean.TRUE.equals(discardExpected.get("claimTransportUnknown"))
                                && !Boolean.TRUE.equals(discardExpected.get("completeTransportUnknown"))
                                && !Boolean.TRUE.equals(discardExpected.get("approvalConfirmed"))
                                && discardExpected.get("pendingCredentialId") == null
                                && (!Boolean.TRUE.equals(discardExpected.get("claimStarted"))
                                || discardExpected.get("sas") != null)) {
                            clearStagedPairing((byte[]) discardExpected.get("pairingId"));
                            result.success(null);
                            return;
                        }
                        // throwStateMismatch always throws, so control never falls through into
                        // default.
                        throwStateMismatch();
                    default:
                        unsupported();
                }
            } catch (UnsupportedOperationException unsupported) {
                result.error(
                        "PLATFORM_CAPABILITY_UNAVAILABLE",
                        "This native transaction is not available on the Android test host.",
                        null);
            } catch (PairingStateMismatchException stateChanged) {
                result.error(
                        "MEMBER_PAIRING_PENDING_SCOPE_CHANGED",
                        "The native operation owner changed.",
                        null);
            } catch (IllegalArgumentException invalidArguments) {
                result.error(
                        "INVALID_CREDENTIAL_ARGUMENTS",
                        "Invalid native credential arguments.",
                        null);
            } catch (Exception failure) {
                // Only an exception whose message is exactly "WIRELESS_OPERATION_BUSY" gets its
                // own code. Every other failure, including IllegalStateException codes such as
                // KEY_DELETE_UNAVAILABLE, is reported as CREDENTIAL_UNAVAILABLE.
                if ("WIRELESS_OPERATION_BUSY".equals(failure.getMessage())) {
                    result.error("WIRELESS_OPERATION_BUSY", "A native access operation is active.", null);
                } else {
                    result.error(
                            "CREDENTIAL_UNAVAILABLE", "Native credential storage or signing is unavailable.", null);
                }
            }
        }
    }

    public void savePendingMemberPairing(LinkedHashMap pending) {
        try {
            JSONObject object = CredentialStore.toJson(pending);
            // recordVersion 1 is added here and stripped again by loadPendingMemberPairing, which
            // refuses any other version and expects the binary fields as Base64 text.
            object.put("recordVersion", 1);
            ((CredentialStore) credentialStore).writeRecord("member_pairing_v1",
                    object.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public PairingNetwork(FlutterDoorActivity activity) {
        // The application context is stored rather than the activity, and the CredentialStore and
        // KeyConfig built on it are shared by all calls on this handler.
        context = activity.getApplicationContext();
        credentialStore = new CredentialStore((Context) context);
        handler = new KeyConfig((Context) context, (CredentialStore) credentialStore);
    }

    public PairingNetwork(NsdManager nsdManager, DiscoveryCallback callback) {
        // In the NSD constructors, context holds an AtomicBoolean that starts as true instead of a
        // Context.
        context = new AtomicBoolean(true);
        this.credentialStore = nsdManager;
        this.handler = callback;
    }

    public PairingNetwork(NsdManager nsdManager, NsdDiscoveryListener callback) {
        context = new AtomicBoolean(true);
        this.credentialStore = nsdManager;
        this.handler = callback;
    }

    public PairingNetwork(byte[] first, byte[] second, KeyConfig config) {
        // Both arrays are cloned, so later changes to the caller's arrays do not reach this
        // instance.
        context = first.clone();
        credentialStore = second.clone();
        this.handler = config;
    }

    public PairingNetwork(Context context, ConnectivityManager connectivityManager, Network network) {
        // A null context is kept as null, and requireLocalWifi uses only the connectivity manager
        // and network.
        this.context = context == null ? null : context.getApplicationContext();
        this.credentialStore = connectivityManager;
        this.handler = network;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to the type variable is erased, so the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write "throw
        // rethrowUnchecked(x)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
