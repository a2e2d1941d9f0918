/*
 * Serves several roles from one class, chosen by the kind field and the constructor used, with the
 * untyped slots state and owner holding what each role needs. In the transaction role (a Context
 * in state and a CredentialStore in owner), dispatchTransaction routes channel method calls that
 * validate, store, promote or discard pending door-credential transactions. Each transaction is
 * kept as a versioned JSON envelope under a per-kind key, beside a stage record that names the
 * KeyStore key used for signing, and a stage must exist before its key can sign or be promoted
 * into live credentials. The signing, release, dispatch-marking and key-verification steps lock
 * CredentialStore.LOCK. Other roles adapt Flutter channels (key events, platform-view calls,
 * binary message decoding, keyboard state) or support barcode detection: module-size estimates and
 * alignment-pattern search over a BitMatrix, polynomial arithmetic modulo 929, and a per-row
 * codeword table.
 */
package app.door.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.binary.ByteReply;
import app.cache.CacheSource;
import app.cache.CacheStore;
import app.channels.ChannelCallback;
import app.channels.ConfigurationEntry;
import app.channels.KeyEventSender;
import app.channels.MethodResult;
import app.channels.SystemOverlay;
import app.channels.ViewHandler;
import app.channels.ViewResizeRequest;
import app.channels.ViewTouch;
import app.common.ChromeStyle;
import app.config.LoaderConfig;
import app.door.AutoDoorUnlockSettings;
import app.door.DoorChannelHandler;
import app.door.CredentialStore;
import app.door.DeadKeyState;
import app.door.DoorScanCoordinator;
import app.door.ScopeChangedException;
import app.door.InputCompat;
import app.door.KeyEventCallback;
import app.door.LanPairingHelper;
import app.door.PairingNetwork;
import app.door.PairingSupport;
import app.door.PrefsCommitTask;
import app.door.RecoveryPromotion;
import app.door.ResizeCallback;
import app.embedding.ChannelState;
import app.enums.EnumCodes;
import app.input.InputTarget;
import app.keyboard.ChannelWrapper;
import app.keyboard.EmbedderKeyResponder;
import app.keyboard.KeyResponder;
import app.loader.EngineLoader;
import app.messaging.BinaryHandler;
import app.messaging.CallCodec;
import app.messaging.CommandHandler;
import app.messaging.JsonCallCodec;
import app.messaging.MessageChannel;
import app.messaging.PayloadCodec;
import app.messaging.ReplyCallback;
import app.messaging.StandardCallCodec;
import app.pdf.CodewordEntry;
import app.pdf.RowBounds;
import app.platformview.ViewCreationRequest;
import app.text.ErrorText;
import app.threads.LoaderThreadFactory;

import app.door.embedding.FlutterBinaryMessenger;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.qrcode.detector.FinderPattern;

import e1.AlignmentPattern;
import e1.AlignmentPatternFinder;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformViewsAccessibilityDelegate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyConfig implements PlatformViewsAccessibilityDelegate, ViewHandler, KeyResponder, CommandHandler, BinaryHandler, ReplyCallback, CacheStore {
    public static KeyConfig pairingInstance;
    /**
     * Created lazily by getInstance; later calls return this same object.
     */
    public static KeyConfig instance;
    public static ChannelWrapper channelWrapper;
    /**
     * Chooses the role of this instance. onBinaryMessage, onReply and toString switch on it, and
     * each specialised constructor sets its own value, for example 2 for the transaction role, 0
     * for a polynomial and 27 for a codeword table.
     */
    public final int kind;
    /**
     * Role-dependent slot: the application Context in the transaction role, a BitMatrix for image
     * scans, a PrimeField for polynomials, the method name for a call, a ByteReply for a reply
     * wrapper. Each method casts it to the type its role expects, so calling a method on an
     * instance of another role fails with ClassCastException.
     */
    public Object state;
    /**
     * Second role-dependent slot: the CredentialStore, the coefficient array, the call arguments,
     * a codeword array or a parent instance, depending on which constructor filled it.
     */
    public Object owner;

    /**
     * Plain three-slot constructor. onBinaryMessage uses it as new KeyConfig(20, this, reply) to
     * pair a reply sink (state) with the channel instance (owner) from which onReply later takes
     * the codec.
     */
    public KeyConfig(int kind, Object owner, Object state) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    /**
     * Always throws. Callers rely on this and carry on as if the check passed, for example reading
     * pending right after testing it for null. The scope names the record in the
     * *_SCOPE_CHANGED error code.
     */
    public static void fail(String scope) {
        // dispatchTransaction catches this type before other exceptions and turns its scope into a
        // code through errorCodeFor with changed true; for example, fail("reset") is answered as
        // FACTORY_RESET_PENDING_SCOPE_CHANGED.
        throw new ScopeChangedException(scope);
    }

    /**
     * Rejects null and any non-Map with IllegalArgumentException, which dispatchTransaction
     * reports as the *_UNAVAILABLE code of the current scope. The cast does not check that the
     * keys are Strings.
     */
    public static Map asMap(Object value) {
        if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException();
        return (Map<String, Object>) value;
    }

    /**
     * Packs the text and the selection and composing ranges into a fresh map under five fixed
     * keys. The indices are stored as given with no range check, so a caller's -1 stays -1.
     */
    public static HashMap createTextEditingState(String text, int selectionBase, int selectionExtent, int composingBase, int composingExtent) {
        HashMap state = new HashMap();
        state.put("text", text);
        state.put("selectionBase", selectionBase);
        state.put("selectionExtent", selectionExtent);
        state.put("composingBase", composingBase);
        state.put("composingExtent", composingExtent);
        return state;
    }

    /**
     * Compares the name with the four SystemUiMode strings in the order EnumCodes.values(4) yields
     * them, then returns 1, 2 or 3 for ordinals 0 to 2 and 4 for any other ordinal. An unknown
     * name, null included, ends in NoSuchFieldException, which sneakyThrow rethrows unchecked so
     * no throws clause is needed.
     */
    public static int parseSystemUiMode(KeyConfig call, String mode) {
        try {
            for (int modeCode : EnumCodes.values(4)) {
                String modeName;
                switch (modeCode) {
                    case 1:
                        modeName = "SystemUiMode.leanBack";
                        break;
                    case 2:
                        modeName = "SystemUiMode.immersive";
                        break;
                    case 3:
                        modeName = "SystemUiMode.immersiveSticky";
                        break;
                    case 4:
                        modeName = "SystemUiMode.edgeToEdge";
                        break;
                    default:
                        throw null;
                }
                if (modeName.equals(mode)) {
                    switch (EnumCodes.ordinal(modeCode)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        case 2:
                            return 3;
                        default:
                            return 4;
                    }
                }
            }
            throw new NoSuchFieldException("No such SystemUiMode: " + mode);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Each array entry must equal the encodedName of some SystemOverlay, or the whole call fails
     * with NoSuchFieldException. Entries keep their input order and duplicates are not removed, so
     * the same name given twice yields two entries. An empty array yields an empty list.
     */
    public static ArrayList parseSystemUiOverlays(KeyConfig call, JSONArray encodedOverlays) throws NoSuchFieldException, JSONException {
        ArrayList overlays = new ArrayList();
        for (int i = 0; i < encodedOverlays.length(); i++) {
            String encodedOverlay = encodedOverlays.getString(i);
            SystemOverlay matchedOverlay = null;
            for (SystemOverlay overlay : SystemOverlay.values()) {
                if (overlay.encodedName.equals(encodedOverlay)) {
                    matchedOverlay = overlay;
                    break;
                }
            }
            if (matchedOverlay != null) {
                switch (matchedOverlay) {
                    case TOP_OVERLAYS:
                        overlays.add(SystemOverlay.TOP_OVERLAYS);
                        break;
                    case BOTTOM_OVERLAYS:
                        overlays.add(SystemOverlay.BOTTOM_OVERLAYS);
                        break;
                }
            } else {
                throw new NoSuchFieldException("No such SystemUiOverlay: " + encodedOverlay);
            }
        }
        return overlays;
    }

    /**
     * Each key is optional. JSONObject.isNull is true both for a missing key and for an explicit
     * null; in either case the colours and contrast flags stay null and the two brightness values
     * stay 0. A present value of the wrong type makes getInt, getBoolean or getString throw
     * JSONException, which the method declares.
     */
    public static ChromeStyle parseSystemChromeStyle(KeyConfig call, JSONObject style) throws JSONException {
        Integer statusBarColor = null;
        int statusBarIconBrightness = 0;
        Boolean systemStatusBarContrastEnforced = null;
        Integer systemNavigationBarColor = null;
        int systemNavigationBarIconBrightness = 0;
        Integer systemNavigationBarDividerColor = null;
        Boolean systemNavigationBarContrastEnforced = null;
        if (!style.isNull("statusBarColor")) {
            statusBarColor = style.getInt("statusBarColor");
        }
        if (!style.isNull("statusBarIconBrightness")) {
            statusBarIconBrightness = ErrorText.parseBrightness(style.getString("statusBarIconBrightness"));
        }
        if (!style.isNull("systemStatusBarContrastEnforced")) {
            systemStatusBarContrastEnforced = style.getBoolean("systemStatusBarContrastEnforced");
        }
        if (!style.isNull("systemNavigationBarColor")) {
            systemNavigationBarColor = style.getInt("systemNavigationBarColor");
        }
        if (!style.isNull("systemNavigationBarIconBrightness")) {
            systemNavigationBarIconBrightness = ErrorText.parseBrightness(style.getString("systemNavigationBarIconBrightness"));
        }
        if (!style.isNull("systemNavigationBarDividerColor")) {
            systemNavigationBarDividerColor = style.getInt("systemNavigationBarDividerColor");
        }
        if (!style.isNull("systemNavigationBarContrastEnforced")) {
            systemNavigationBarContrastEnforced = style.getBoolean("systemNavigationBarContrastEnforced");
        }
        return new ChromeStyle(statusBarColor, statusBarIconBrightness, systemStatusBarContrastEnforced, systemNavigationBarColor, systemNavigationBarIconBrightness, systemNavigationBarDividerColor, systemNavigationBarContrastEnforced);
    }

    /**
     * Builds a mask with one bit per requested orientation (ordinals 0, 1, 2, 3 set bits 1, 4, 2,
     * 8) and maps it to one screen orientation. An empty list returns UNSPECIFIED; an unknown
     * name throws NoSuchFieldException unchecked.
     */
    public static int parseDeviceOrientations(KeyConfig call, JSONArray encodedOrientations) {
        try {
            int index = 0;
            int resolvedOrientations = 0;
            int initialRequestedOrientation = 0;
            // The label lets a match jump straight to the next array entry. Falling out of the
            // inner for loop therefore means that no name matched, and that is the only way to
            // reach the NoSuchFieldException below.
            outer:
            while (index < encodedOrientations.length()) {
                String orientation = encodedOrientations.getString(index);
                for (int orientationCode : EnumCodes.values(4)) {
                    String orientationName;
                    switch (orientationCode) {
                        case 1:
                            orientationName = "DeviceOrientation.portraitUp";
                            break;
                        case 2:
                            orientationName = "DeviceOrientation.portraitDown";
                            break;
                        case 3:
                            orientationName = "DeviceOrientation.landscapeLeft";
                            break;
                        case 4:
                            orientationName = "DeviceOrientation.landscapeRight";
                            break;
                        default:
                            throw null;
                    }

                    if (orientationName.equals(orientation)) {
                        switch (EnumCodes.ordinal(orientationCode)) {
                            case 0:
                                resolvedOrientations |= 1;
                                break;
                            case 1:
                                resolvedOrientations |= 4;
                                break;
                            case 2:
                                resolvedOrientations |= 2;
                                break;
                            case 3:
                                resolvedOrientations |= 8;
                        }

                        // Captured once, right after the first matched entry, so it holds that
                        // entry's single bit; repeated names only OR in a bit that is already set.
                        // Example: a first entry setting bit 2 and a second setting bit 1 give
                        // mask 3 and initial 2, which the mixed-mask branch turns into landscape.
                        if (initialRequestedOrientation == 0) {
                            initialRequestedOrientation = resolvedOrientations;
                        }
                        ++index;
                        continue outer;
                    }
                }
                throw new NoSuchFieldException("No such DeviceOrientation: " + orientation);
            }

            // Only an empty array leaves the mask at 0, because every entry either sets a bit or
            // throws.
            if (resolvedOrientations == 0) {
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            // Single-bit masks and the listed pairs map directly. Mask 1 has no case of its own
            // and reaches default, giving portrait. Masks 10 and 11 give user landscape and user
            // orientation whatever order the names came in.
            switch (resolvedOrientations) {
                case 2:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                case 13:
                case 14:
                    // For these mixes the first requested orientation decides: bit 2 gives
                    // landscape, 4 reverse portrait, 8 reverse landscape and 1 portrait. Example:
                    // mask 5 gives user portrait and all four bits give full user.
                    switch (initialRequestedOrientation) {
                        case 2:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        case 4:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        case 8:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                case 4:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case 5:
                    return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                case 8:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case 10:
                    return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                case 11:
                    return ActivityInfo.SCREEN_ORIENTATION_USER;
                case 15:
                    return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Key of the per-kind transaction envelope {state, meta}, for example
     * "flutter_transaction_reset_v1". storePending writes it, loadPendingState and loadMeta read
     * it, and deleting it drops the record and its meta together.
     */
    public static String transactionKey(String kind) {
        return "flutter_transaction_" + kind + "_v1";
    }

    /**
     * Key of the stage record, for example "flutter_stage_bootstrap_v1"; the stage's KeyStore
     * alias comes from loadPendingAlias.
     */
    public static String stageRecordKey(String kind) {
        // Kept apart from transactionKey, so deleting one record leaves the other in place. The
        // clear branch of dispatchTransaction deletes the transaction record and removes the stage
        // record only in one narrow case.
        return "flutter_stage_" + kind + "_v1";
    }

    /**
     * Fallback scope, used only for error codes, when kindForMethod has no family for the method.
     * The checks run in order, so the first matching substring wins. Example:
     * "signRecoveryCandidate" gives recovery and "prepareSelfRevocation" gives self; an unmatched
     * name gives credential, which errorCodeFor turns into CREDENTIAL_UNAVAILABLE.
     */
    public static String kindFromName(String method) {
        if (method.contains("Bootstrap")) return "bootstrap";
        if (method.contains("Recovery")) return "recovery";
        if (method.contains("FactoryReset")) return "reset";
        if (method.contains("SelfRevocation")) return "self";
        return "credential";
    }

    /**
     * changed is true only for a ScopeChangedException in dispatchTransaction and false for any
     * other failure. Kinds without a case, credential included, get CREDENTIAL_UNAVAILABLE either
     * way.
     */
    public static String errorCodeFor(String kind, boolean changed) {
        switch (kind) {
            case "bootstrap":
                return changed
                        ? "BOOTSTRAP_PENDING_SCOPE_CHANGED"
                        : "BOOTSTRAP_COMMIT_UNAVAILABLE";
            case "recovery":
                return changed
                        ? "PRIMARY_RECOVERY_SCOPE_CHANGED"
                        : "PRIMARY_RECOVERY_PENDING_UNAVAILABLE";
            case "reset":
                return changed
                        ? "FACTORY_RESET_PENDING_SCOPE_CHANGED"
                        : "FACTORY_RESET_PENDING_UNAVAILABLE";
            case "self":
                return changed
                        ? "SELF_REVOKE_SCOPE_CHANGED"
                        : "SELF_REVOKE_STATE_UNAVAILABLE";
            case "firmware":
                return changed
                        ? "PENDING_FIRMWARE_UPDATE_SCOPE_CHANGED"
                        : "FIRMWARE_UPDATE_PENDING_UNAVAILABLE";
            case "takeover":
                return changed
                        ? "PENDING_ADMIN_TAKEOVER_SCOPE_CHANGED"
                        : "ADMIN_TAKEOVER_PENDING_UNAVAILABLE";
            case "tls":
                return changed
                        ? "TLS_ROTATION_PENDING_SCOPE_CHANGED"
                        : "TLS_ROTATION_STATE_UNAVAILABLE";
            default:
                return "CREDENTIAL_UNAVAILABLE";
        }
    }

    /**
     * Groups read, write and clear methods that share one generic path in dispatchTransaction,
     * which runs before its named-method switch whenever this returns non-null. Within that path,
     * names starting with pending and loadStagedTlsRotation read, names starting with clear
     * delete, and the rest (retain* and stageTlsRotation) write.
     */
    public static String kindForMethod(String method) {
        switch (method) {
            case "pendingBootstrapCommit":
            case "retainPendingBootstrapCommit":
            case "clearPendingBootstrapCommit":
                return "bootstrap";
            case "pendingPrimaryRecovery":
            case "retainPendingPrimaryRecovery":
            case "clearPendingPrimaryRecovery":
                return "recovery";
            case "pendingFactoryReset":
            case "retainPendingFactoryReset":
            case "clearPendingFactoryReset":
                return "reset";
            case "pendingFirmwareUpdate":
            case "retainPendingFirmwareUpdate":
            case "clearPendingFirmwareUpdate":
                return "firmware";
            case "pendingAdminTakeover":
            case "retainPendingAdminTakeover":
            case "clearPendingAdminTakeover":
                return "takeover";
            case "loadStagedTlsRotation":
            case "stageTlsRotation":
            case "clearStagedTlsRotation":
                return "tls";
            default:
                return null;
        }
    }

    /**
     * Inverse of toJsonValue. depth counts object nesting from 0, so an object nested more than
     * eight levels below the root throws IllegalArgumentException. A JSONObject whose only key is
     * bytes comes back as a byte[] decoded from Base64, so a map holding just that key cannot be
     * stored as a map. Arrays and any type other than String, Number, Boolean or null are
     * rejected.
     */
    public static Object fromJsonValue(int depth, Object value) throws JSONException {
        if (depth > 8) throw new IllegalArgumentException();
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject json) {
            if (json.length() == 1 && json.has("bytes")) {
                return Base64.decode(json.getString("bytes"), Base64.NO_WRAP);
            }
            Map map = new LinkedHashMap();
            java.util.Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                map.put(key, fromJsonValue(depth + 1, json.get(key)));
            }
            return map;
        }
        // Numbers keep whatever class org.json parsed them into, such as Integer or Long.
        // valuesEqual compares them by longValue, so a reloaded record still equals a freshly
        // normalised one.
        if (value instanceof String || value instanceof Number) return value;
        if (value instanceof Boolean) return value;
        throw new IllegalArgumentException();
    }

    /**
     * Writes byte arrays as {"bytes": Base64 without line wraps} and recurses into maps under the
     * same eight-level limit as fromJsonValue. Each map key is cast to String, so a non-String key
     * fails with ClassCastException; lists and other types are rejected with
     * IllegalArgumentException.
     */
    public static Object toJsonValue(int depth, Object value) throws JSONException {
        if (depth > 8) throw new IllegalArgumentException();
        if (value == null) return JSONObject.NULL;
        if (value instanceof byte[] bytes) {
            JSONObject json = new JSONObject();
            json.put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP));
            return json;
        }
        if (value instanceof Map map) {
            JSONObject json = new JSONObject();
            for (Map.Entry entry : ((Map<String, Object>) map).entrySet()) {
                json.put((String) entry.getKey(), toJsonValue(depth + 1, entry.getValue()));
            }
            return json;
        }
        if (value instanceof String || value instanceof Number) return value;
        if (value instanceof Boolean) return value;
        throw new IllegalArgumentException();
    }

    /**
     * The value must be a 16-byte id; it is stored as byte[].
     */
    public static void putRequiredId(String key, LinkedHashMap target, Map source) {
        target.put(key, requireBytes(source, key, 16));
    }

    /**
     * Stores an explicit null when the source value is absent or null, so the key is still
     * present. valuesEqual compares key sets, and this keeps every normalised record of one kind
     * on the same set of keys.
     */
    public static void putOptionalId(String key, LinkedHashMap target, Map source) {
        target.put(key, source.get(key) == null ? null : CredentialStore.requireBytes(16, source.get(key)));
    }

    /**
     * The bounds passed to requireNumber run from minimum up to 4294967295, the largest unsigned
     * 32-bit value. Generations use minimum 1, except the tls generation, which allows 0.
     */
    public static void putUnsignedLong(LinkedHashMap target, Map source, String key, long minimum) {
        target.put(key, CredentialStore.requireNumber(
                source.get(key),
                minimum,
                4294967295L
        ));
    }

    /**
     * The bounds passed to requireNumber run from 1 to 8640000000000000, so 0 and negative times
     * fall outside them.
     */
    public static void putTimestampMs(String key, LinkedHashMap target, Map source) {
        target.put(key, CredentialStore.requireNumber(
                source.get(key),
                1L,
                8640000000000000L
        ));
    }

    /**
     * Accepts only a non-empty String of at most limit UTF-16 chars; a missing key, a non-String
     * or an empty string throws. Example: a limit of 128 rejects a 129-char phase.
     */
    public static void putBoundedString(LinkedHashMap target, Map source, String key, int limit) {
        Object value = source.get(key);
        if (!(value instanceof String s) || s.isEmpty() || s.length() > limit) throw new IllegalArgumentException();
        target.put(key, value);
    }

    /**
     * Unlike optionalBoolean, a missing or null value throws here instead of reading as false.
     */
    public static void putRequiredBoolean(String key, LinkedHashMap target, Map source) {
        if (!(source.get(key) instanceof Boolean)) throw new IllegalArgumentException();
        target.put(key, source.get(key));
    }

    /** Validates one transaction record of the given kind and copies it into normalized form. */
    public static LinkedHashMap normalizePending(String kind, Map source) {
        // Only the keys copied below reach target. Unknown fields in source are dropped, and every
        // stored record carries exactly the keys its kind writes.
        LinkedHashMap target = new LinkedHashMap();
        switch (kind) {
            case "bootstrap" -> {
                putRequiredId("transactionId", target, source);
                target.put("doorUuid", requireBytes(source, "doorUuid", 16));
                target.put("memberId", CredentialStore.toMemberId(source.get("memberId")));
                putOptionalId("expectedCredentialId", target, source);
                target.put("baseUrl", CredentialStore.normalizeEndpoint(source.get("baseUrl")));
                target.put("certificatePin", requireBytes(source, "certificatePin", 32));
                putUnsignedLong(target, source, "generation", 1);
                putBoundedString(target, source, "phase", 128);
                // A bootstrap record may omit expectedCredentialId only while its phase is
                // claimMayHaveCommitted; any other phase with a null id throws.
                if (target.get("expectedCredentialId") == null
                        && !"claimMayHaveCommitted".equals(target.get("phase"))) {
                    throw new IllegalArgumentException();
                }
            }
            case "recovery" -> {
                putRequiredId("requestId", target, source);
                target.put("doorUuid", requireBytes(source, "doorUuid", 16));
                target.put("baseUrl", CredentialStore.normalizeEndpoint(source.get("baseUrl")));
                target.put("certificatePin", requireBytes(source, "certificatePin", 32));
                target.put("publicKey", requireBytes(source, "publicKey", 65));
                // The 65-byte key must begin with 0x04, the SEC 1 prefix of an uncompressed EC
                // point, so only uncompressed points are accepted.
                if (((byte[]) target.get("publicKey"))[0] != 0x04) throw new IllegalArgumentException();
                putUnsignedLong(target, source, "bindingGeneration", 1);
                putBoundedString(target, source, "phase", 128);
                putOptionalId("targetMemberId", target, source);
                putOptionalId("expectedCredentialId", target, source);
                // dispatchMayHaveStarted has three values: absent or null is kept as null, and
                // anything else must be a Boolean. discardRecovery accepts only an explicit FALSE,
                // so it treats null like TRUE.
                if (source.get("dispatchMayHaveStarted") != null
                        && !(source.get("dispatchMayHaveStarted") instanceof Boolean)) {
                    throw new IllegalArgumentException();
                }
                target.put("dispatchMayHaveStarted", source.get("dispatchMayHaveStarted"));
            }
            case "reset" -> {
                putRequiredId("requestId", target, source);
                target.put("statusReceipt", requireBytes(source, "statusReceipt", 32));
                target.put("doorUuid", requireBytes(source, "doorUuid", 16));
                putBoundedString(target, source, "phase", 128);
                putTimestampMs("expiresAtMs", target, source);
                putRequiredBoolean("dispatchMayHaveStarted", target, source);
                // ownerBinding is optional. When it is present it is parsed, and the check below
                // requires the parsed form to be a Map whose doorUuid equals the record's
                // doorUuid.
                target.put("ownerBinding", source.get("ownerBinding") == null
                        ? null : CredentialStore.parseBinding(asMap(source.get("ownerBinding"))));
                // optionalBoolean turns a missing flag into false, so terminalConfirmed is never
                // null in a normalised reset record.
                target.put("terminalConfirmed", optionalBoolean("terminalConfirmed", source));
                if (target.get("ownerBinding") != null
                        && !valuesEqual(
                                target.get("doorUuid"),
                                asMap(target.get("ownerBinding")).get("doorUuid")
                        )) {
                    throw new IllegalArgumentException();
                }
                // A terminal-confirmed record needs an owner binding, phase terminalConfirmed and
                // dispatchMayHaveStarted TRUE together. These are the values that
                // markFactoryResetTerminalConfirmedIfCurrent checks or sets before saving.
                if (Boolean.TRUE.equals(target.get("terminalConfirmed"))
                        && (target.get("ownerBinding") == null
                        || !"terminalConfirmed".equals(target.get("phase"))
                        || !Boolean.TRUE.equals(target.get("dispatchMayHaveStarted")))) {
                    throw new IllegalArgumentException();
                }
            }
            case "firmware" -> {
                putRequiredId("doorUuid", target, source);
                putBoundedString(target, source, "targetVersion", 31);
                // The version text must be 1 to 31 characters, each in the printable ASCII range
                // from space to tilde.
                if (!((String) target.get("targetVersion")).matches("[ -~]+")) {
                    throw new IllegalArgumentException();
                }
                putUnsignedLong(target, source, "targetSequence", 1);
                putBoundedString(target, source, "imageSha256", 64);
                // Together with the 64-char limit above, this pattern makes the digest text
                // exactly 64 lowercase hex digits; uppercase is rejected.
                if (!((String) target.get("imageSha256")).matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException();
                }
                // imageSize may take any value from 1 up to Long.MAX_VALUE, unlike the 32-bit
                // fields.
                target.put("imageSize", CredentialStore.requireNumber(
                        source.get("imageSize"),
                        1,
                        Long.MAX_VALUE
                ));
                putBoundedString(target, source, "transport", 128);
                putBoundedString(target, source, "phase", 128);
                putTimestampMs("createdAtMs", target, source);
                putRequiredBoolean("uploadMayHaveCompleted", target, source);
                putRequiredBoolean("rebootExpected", target, source);
                putOptionalId("transactionId", target, source);
                putOptionalId("credentialId", target, source);
                target.put("memberId", source.get("memberId") == null
                        ? null : CredentialStore.toMemberId(source.get("memberId")));
                if (source.get("dispatchMayHaveStarted") != null
                        && !(source.get("dispatchMayHaveStarted") instanceof Boolean)) {
                    throw new IllegalArgumentException();
                }
                target.put("dispatchMayHaveStarted", source.get("dispatchMayHaveStarted"));
                // Both identifiers are optional. When present, each must be exactly 32 lowercase
                // hex characters; null is stored as an explicit null.
                for (String key : new String[] {"clientRequestId", "operationId"}) {
                    Object value = source.get(key);
                    if (value != null && (!(value instanceof String s)
                            || !s.matches("[0-9a-f]{32}"))) {
                        throw new IllegalArgumentException();
                    }
                    target.put(key, value);
                }
                // Once dispatchMayHaveStarted is set, to TRUE or to FALSE, the record must also
                // carry a transactionId.
                if (target.get("dispatchMayHaveStarted") != null
                        && target.get("transactionId") == null) {
                    throw new IllegalArgumentException();
                }
            }
            case "takeover" -> {
                putRequiredId("intentId", target, source);
                target.put("expectedBinding", CredentialStore.parseBinding(asMap(source.get("expectedBinding"))));
                target.put("targetBinding", CredentialStore.parseBinding(asMap(source.get("targetBinding"))));
                target.put("takeoverId", requireBytes(source, "takeoverId", 16));
                putUnsignedLong(target, source, "takeoverGeneration", 1);
                target.put("publicKeySha256", requireBytes(source, "publicKeySha256", 32));
                // The phase is capped at 16 chars and then limited to prepared, dispatching or
                // confirmed.
                putBoundedString(target, source, "phase", 16);
                putTimestampMs("createdAtMs", target, source);
                if (!Arrays.asList("prepared", "dispatching", "confirmed")
                        .contains(target.get("phase"))) {
                    throw new IllegalArgumentException();
                }
                Map expected = asMap(target.get("expectedBinding"));
                Map replacement = asMap(target.get("targetBinding"));
                // The expected and target bindings must agree on these four identity fields, so
                // the two can differ only in their other fields.
                for (String key : new String[] {"doorUuid", "memberId", "credentialId", "certificatePin"}) {
                    if (!valuesEqual(expected.get(key), replacement.get(key))) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            case "tls" -> {
                putRequiredId("rotationId", target, source);
                target.put("pin", requireBytes(source, "pin", 32));
                target.put("doorUuid", requireBytes(source, "doorUuid", 16));
                target.put("credentialId", requireBytes(source, "credentialId", 16));
                // The tls generation may start at 0, unlike the generation fields of the other
                // kinds.
                putUnsignedLong(target, source, "generation", 0);
            }
            // These are the fields prepareSelfRevocation writes; confirmed must be a Boolean even
            // when it is false.
            case "self" -> {
                putRequiredId("credentialId", target, source);
                target.put("requestId", requireBytes(source, "requestId", 16));
                putRequiredBoolean("confirmed", target, source);
            }
            default -> throw new IllegalArgumentException();
        }
        return target;
    }

    /**
     * A missing or null value reads as false. Anything other than a Boolean throws
     * IllegalArgumentException, so the text "true" is rejected.
     */
    public static boolean optionalBoolean(String key, Map source) {
        Object value = source.get(key);
        if (value == null) {
            return false;
        }
        if (!(value instanceof Boolean b)) {
            throw new IllegalArgumentException();
        }
        return b;
    }

    /**
     * Argument-order adapter: passes the value under key and the expected length to
     * CredentialStore.requireBytes and returns its result.
     */
    public static byte[] requireBytes(Map source, String key, int length) {
        return CredentialStore.requireBytes(length, source.get(key));
    }

    /** Reconciles the recorded original binding with the binding that is stored now. */
    public void resolveOriginalBinding(
            LinkedHashMap meta,
            Map requestedPending
    ) {
        CredentialStore store = (CredentialStore) this.owner;
        Context context = (Context) this.state;
        // Records staged without an originalBinding skip reconciliation entirely. meta is changed
        // in place and is persisted only by the caller's following storePending.
        if (meta.get("originalBinding") == null) return;
        Map original = asMap(meta.get("originalBinding"));
        LinkedHashMap current = store.parseStoredBinding();
        // The stored binding must still parse as valid; otherwise the recovery scope has changed.
        if (!"valid".equals(current.get("status"))) fail("recovery");
        // When the local credentials no longer match the original binding, they must already be
        // the recovery target: the same door, target member and expected credential id as the
        // request, and a public key equal to the requested one.
        if (!store.matchesCredentials(original)) {
            if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                    || !valuesEqual(
                            AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid"),
                            requestedPending.get("doorUuid")
                    )
                    || !valuesEqual(
                            CredentialStore.toMemberId(AutoDoorUnlockSettings.getMemberIdBytes(context)),
                            requestedPending.get("targetMemberId")
                    )
                    || !valuesEqual(
                            AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id"),
                            requestedPending.get("expectedCredentialId")
                    )) {
                fail("recovery");
            }
            byte[] publicKey = (byte[]) AutoDoorUnlockSettings.loadCredentialBundle(context).owner;
            if (!valuesEqual(
                    java.util.Arrays.copyOf(publicKey, publicKey.length),
                    requestedPending.get("publicKey")
            )) {
                fail("recovery");
            }
        }
        // The stored binding still names the original door, member and credential. Its pin must be
        // unchanged, a moved baseUrl sets preferOriginalRoute, and originalBinding is refreshed to
        // the stored form.
        if (sameBindingIdentity(current, original)) {
            if (!valuesEqual(current.get("certificatePin"), original.get("certificatePin"))) {
                fail("recovery");
            }
            if (!valuesEqual(current.get("baseUrl"), original.get("baseUrl"))) {
                meta.put("preferOriginalRoute", Boolean.TRUE);
            }
            meta.put("originalBinding", current);
        } else if (!valuesEqual(current.get("doorUuid"), requestedPending.get("doorUuid"))
                || !valuesEqual(current.get("memberId"), requestedPending.get("targetMemberId"))
                || !valuesEqual(current.get("credentialId"),
                        requestedPending.get("expectedCredentialId"))
                || !valuesEqual(current.get("certificatePin"), requestedPending.get("certificatePin"))) {
            // Otherwise the stored binding must already be the recovery target, matching the
            // request on door, member, credential id and pin.
            fail("recovery");
        }
    }

    /**
     * Compares only the three identity keys; pin, baseUrl and any other fields may differ and the
     * bindings still count as the same.
     */
    public static boolean sameBindingIdentity(LinkedHashMap left, Map right) {
        for (String key : new String[] {"doorUuid", "memberId", "credentialId"}) {
            if (!valuesEqual(left.get(key), right.get(key))) return false;
        }
        return true;
    }

    /**
     * valuesEqual treats two nulls as equal. An expected null therefore passes only when nothing
     * is stored, and a stored record fails against a null expectation.
     */
    public static void requireSamePending(
            String kind,
            LinkedHashMap expected,
            Map actual
    ) {
        if (!valuesEqual(actual, expected)) fail(kind);
    }

    /**
     * Structural equality for normalised records. Byte arrays compare by content and never equal a
     * non-array. Maps must have the same key set and equal values per key, checked recursively.
     * Numbers compare by longValue, so Integer 5 read back from JSON equals Long 5L. Anything else
     * falls to equals, with null equal only to null.
     */
    public static boolean valuesEqual(Object left, Object right) {
        if (left instanceof byte[] || right instanceof byte[]) {
            return left instanceof byte[] leftBytes && right instanceof byte[] rightBytes
                    && java.util.Arrays.equals(leftBytes, rightBytes);
        }
        if (left instanceof Map<?, ?> leftMap && right instanceof Map<?, ?> rightMap) {
            if (!leftMap.keySet().equals(rightMap.keySet())) return false;
            for (Object key : leftMap.keySet()) {
                if (!valuesEqual(leftMap.get(key), rightMap.get(key))) return false;
            }
            return true;
        }
        if (left instanceof Number a && right instanceof Number b) {
            return a.longValue() == b.longValue();
        }
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Resolves the stage alias for kind, which throws IllegalStateException when no stage exists,
     * and requires its private key. It then reads the public key from the AndroidKeyStore
     * certificate and encodes it as an uncompressed point. Any failure, checked or not, leaves
     * through sneakyThrow.
     */
    public byte[] publicKeyOf(String kind) {
        try {
            String alias = loadPendingAlias(kind);
            if (!PairingSupport.hasPrivateKey(alias)) throw new IllegalStateException();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return PairingSupport.encodeUncompressedPoint(
                    (ECPublicKey) keyStore.getCertificate(alias).getPublicKey()
            );
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Runs under CredentialStore.LOCK so the stage cannot change between the checks and the
     * signature.
     */
    public byte[] signStagedBootstrap(byte[] message) {
        synchronized (CredentialStore.LOCK) {
            Map pending = loadPendingMap("bootstrap");
            if (pending == null) {
                fail("bootstrap");
            }
            // startsWithTag also checks the exact length, and the three tagged formats have
            // different lengths (196, 105 and 83 bytes), so at most one of these checks can pass
            // for a given message.
            boolean valid = startsWithTag(196, "RF-WIFI-BLE-V1", message);
            // For RFPAIR-V1, the 16 bytes right after the 9-char tag, indices 9 to 24, must equal
            // the stage's pairingId. Until bindStagedBootstrapPairing has set that id,
            // Arrays.equals against null is false and the message is rejected.
            if (startsWithTag(105, "RFPAIR-V1", message)) {
                valid = java.util.Arrays.equals(
                        java.util.Arrays.copyOfRange(message, 9, 25),
                        (byte[]) pending.get("pairingId")
                );
            }
            // The 15-char tag is followed by three 16-byte fields, at indices 15-30, 31-46 and
            // 47-62. They must equal the pending record's doorUuid, memberId and
            // expectedCredentialId, and a record without expectedCredentialId rejects the message.
            if (startsWithTag(83, "RFAPP-ATTEND-V1", message)) {
                LinkedHashMap binding = loadPendingState("bootstrap");
                valid = binding != null
                        && binding.get("expectedCredentialId") != null
                        && java.util.Arrays.equals(
                                java.util.Arrays.copyOfRange(message, 15, 31),
                                (byte[]) binding.get("doorUuid")
                        )
                        && java.util.Arrays.equals(
                                java.util.Arrays.copyOfRange(message, 31, 47),
                                (byte[]) binding.get("memberId")
                        )
                        && java.util.Arrays.equals(
                                java.util.Arrays.copyOfRange(message, 47, 63),
                                (byte[]) binding.get("expectedCredentialId")
                        );
            }
            // Messages of any other length or tag leave valid false and throw. Signing happens
            // only after the stage key is confirmed present.
            if (!valid) throw new IllegalArgumentException();
            if (!PairingSupport.hasPrivateKey(loadPendingAlias("bootstrap"))) {
                throw new IllegalStateException();
            }
            return PairingSupport.signWithKeystoreKey(loadPendingAlias("bootstrap"), message);
        }
    }

    /**
     * Non-throwing test that the stage was created natively for this request: no pairingId bound
     * yet, and both the 16-byte id and nativeDoorUuid equal the request's values. A null stage
     * gives false.
     */
    public static boolean matchesNativeBootstrap(Map pending, byte[] id, byte[] doorUuid) {
        return pending != null
                && Boolean.TRUE.equals(pending.get("nativeBootstrap"))
                && pending.get("pairingId") == null
                && pending.get("id") instanceof byte[] pendingId
                && java.util.Arrays.equals(pendingId, id)
                && pending.get("nativeDoorUuid") instanceof byte[] pendingDoorUuid
                && java.util.Arrays.equals(pendingDoorUuid, doorUuid);
    }

    /**
     * Throwing counterpart of matchesNativeBootstrap. It also requires
     * configurationMayHaveDispatched to be a Boolean and returns that value;
     * releaseNativeBootstrap discards the stage only when the value is false.
     */
    public static boolean checkNativeBootstrap(Map pending, byte[] doorUuid) {
        if (pending == null
                || !Boolean.TRUE.equals(pending.get("nativeBootstrap"))
                || !Arrays.equals(
                        CredentialStore.requireBytes(16, pending.get("nativeDoorUuid")),
                        doorUuid
                )
                || pending.get("pairingId") != null
                || !(pending.get("configurationMayHaveDispatched") instanceof Boolean)) {
            fail("bootstrap");
        }
        CredentialStore.requireBytes(16, pending.get("id"));
        return (Boolean) pending.get("configurationMayHaveDispatched");
    }

    /**
     * Each tagged transcript is tag length + 97 bytes long and carries the request id at bytes 16
     * + tag length through 31 + tag length. Example: RFPRIMARY-BEGIN-V1 has 18 chars, so its
     * transcript is 115 bytes with the id at indices 34 to 49.
     */
    public static boolean matchesPrimaryPhase(byte[] transcript, byte[] requestId) {
        for (String tag : new String[] {
                "RFPRIMARY-BEGIN-V1",
                "RFPRIMARY-RESUME-V1",
                "RFPRIMARY-COMPLETE-V1"
        }) {
            if (startsWithTag(tag.length() + 97, tag, transcript)
                    && java.util.Arrays.equals(
                            java.util.Arrays.copyOfRange(
                                    transcript,
                                    16 + tag.length(),
                                    16 + tag.length() + 16
                            ),
                            requestId
                    )) return true;
        }
        return false;
    }

    /**
     * Requires the exact total length before comparing the ASCII tag bytes, so a longer or shorter
     * message with the right tag returns false.
     */
    public static boolean startsWithTag(int length, String tag, byte[] message) {
        byte[] prefix = tag.getBytes(StandardCharsets.US_ASCII);
        if (message.length != length || message.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (message[i] != prefix[i]) return false;
        }
        return true;
    }

    /**
     * Returns false only for a method name it does not know, so the caller can offer the call
     * elsewhere. For each known name it answers result once, with success or an error, and returns
     * true; exceptions are turned into error replies rather than thrown.
     */
    public boolean dispatchTransaction(
            KeyConfig call,
            MethodResult result
    ) {
        Context context = (Context) this.state;
        CredentialStore store = (CredentialStore) this.owner;
        // call comes from the (arguments, method) constructor: state holds the method name and
        // owner the raw arguments.
        String method = (String) call.state;
        Object rawArguments = call.owner;
        String singleKind = kindForMethod(method);
        try {
            // Non-map arguments (null, or the byte[] some methods take) become an empty map, so
            // optionalBoolean and get read every key as absent. The methods that take a byte[]
            // read rawArguments directly.
            Map arguments = rawArguments instanceof Map
                    ? (Map) rawArguments
                    : new LinkedHashMap();
            if (singleKind != null) {
                // The preference-backed state for this kind must be empty before its transaction
                // record is touched. A leftover value throws IllegalStateException and is reported
                // as the kind's *_UNAVAILABLE code.
                requireNoPendingState(singleKind);
                if (method.startsWith("pending") || method.equals("loadStagedTlsRotation")) {
                    requireNoPendingState(singleKind);
                    result.success(loadPendingState(singleKind));
                    return true;
                }
                boolean clear = method.startsWith("clear");
                // A conditional call compares against expected even when no expected record was
                // sent, so a conditional call with nothing expected succeeds only while nothing is
                // stored.
                boolean conditional = optionalBoolean("conditional", arguments);
                // The tls family sends its expectation as expectedStage and all others as
                // expectedPending. Both are normalised so they compare key for key with the stored
                // record.
                Object expectedRaw = singleKind.equals("tls")
                        ? arguments.get("expectedStage") : arguments.get("expectedPending");
                LinkedHashMap expected = expectedRaw == null
                        ? null : normalizePending(singleKind, asMap(expectedRaw));
                LinkedHashMap current = loadPendingState(singleKind);
                if (conditional || expected != null) {
                    requireSamePending(singleKind, expected, current);
                }
                // Clear path: every check below must pass before the record is deleted, so a
                // refused clear leaves the record untouched.
                if (clear) {
                    // Conditional clears of reset, firmware and takeover need an explicit expected
                    // record; without one they fail.
                    if (conditional && expected == null
                            && (singleKind.equals("reset")
                            || singleKind.equals("firmware") || singleKind.equals("takeover"))) {
                        fail(singleKind);
                    }
                    // Firmware and takeover records are checked again against the live credentials
                    // and binding before a conditional clear, so a clear made after the
                    // credentials moved fails as SCOPE_CHANGED.
                    if (conditional && current != null
                            && (singleKind.equals("firmware") || singleKind.equals("takeover"))) {
                        validatePending(
                                singleKind,
                                current,
                                current,
                                loadMeta(singleKind),
                                arguments
                        );
                    }
                    // A reset record that has reached terminalConfirmed cannot be cleared here;
                    // completeFactoryResetIfCurrent is the path that removes it.
                    if (singleKind.equals("reset") && current != null
                            && Boolean.TRUE.equals(current.get("terminalConfirmed"))) {
                        fail(singleKind);
                    }
                    store.deleteRecord(transactionKey(singleKind));
                    // If the bootstrap or recovery stage key has become the active credential key,
                    // its stage record is dropped after the transaction record while the key
                    // itself stays. discardPending would refuse this case.
                    if ((singleKind.equals("bootstrap") || singleKind.equals("recovery"))
                            && loadPendingMap(singleKind) != null
                            && loadPendingAlias(singleKind)
                            .equals(AutoDoorUnlockSettings.getActiveKeyAlias(context))) {
                        store.deleteRecord(stageRecordKey(singleKind));
                        CredentialStore.recordInvalid();
                    }
                    result.success(null);
                    return true;
                }
                // Write path: the arguments themselves are normalised into the new record.
                // validatePending may add originalBinding, preferOriginalRoute, ownerBinding or
                // keyAlias to meta, and storePending then writes the record and its meta together.
                LinkedHashMap requested = normalizePending(singleKind, arguments);
                requireNoPendingState(singleKind);
                LinkedHashMap meta = loadMeta(singleKind);
                validatePending(
                        singleKind,
                        requested,
                        current,
                        meta,
                        arguments
                );
                storePending(singleKind, meta, requested);
                result.success(null);
                return true;
            }
            switch (method) {
                // Takes a raw byte[] argument of 1 to 524288 bytes. It is copied before signing,
                // so the bytes that are checked and signed are this method's own copy.
                case "signStagedBootstrap" -> {
                    if (!(rawArguments instanceof byte[] raw) || raw.length == 0
                            || raw.length > 512 * 1024) {
                        throw new IllegalArgumentException();
                    }
                    result.success(signStagedBootstrap(
                            java.util.Arrays.copyOf(raw, raw.length)
                    ));
                }
                // Order of checks: the size, then requireRecoveryId to confirm a recovery stage
                // with this id and a live key, then the transcript shape, then signing with the
                // stage key.
                case "signRecoveryCandidate" -> {
                    byte[] requestId = requireBytes(arguments, "requestId", 16);
                    Object rawTranscript = arguments.get("transcript");
                    if (!(rawTranscript instanceof byte[] raw) || raw.length == 0
                            || raw.length > 512 * 1024) {
                        throw new IllegalArgumentException();
                    }
                    byte[] transcript = java.util.Arrays.copyOf(raw, raw.length);
                    requireRecoveryId(requestId);
                    if (!matchesPrimaryPhase(transcript, requestId)) {
                        throw new IllegalArgumentException();
                    }
                    if (!PairingSupport.hasPrivateKey(loadPendingAlias("recovery"))) {
                        throw new IllegalStateException();
                    }
                    result.success(PairingSupport.signWithKeystoreKey(loadPendingAlias("recovery"), transcript));
                }
                // Moves a reset to its terminal state. The stored record must equal
                // expectedPending, the status must show an erased controller, and the record must
                // hold an owner binding and a started dispatch. No other transaction or
                // member_pairing_v1 record may exist, and the local credentials, stored binding
                // and active key alias must still be those captured when the reset was prepared.
                case "markFactoryResetTerminalConfirmedIfCurrent" -> {
                    LinkedHashMap expected = normalizePending("reset", asMap(arguments.get("expectedPending")));
                    requireSamePending("reset", expected, loadPendingState("reset"));
                    if (!isControllerErasedState(asMap(arguments.get("status")))
                            || expected.get("ownerBinding") == null
                            || !Boolean.TRUE.equals(expected.get("dispatchMayHaveStarted"))) {
                        fail("reset");
                    }
                    for (String otherKind : new String[] {
                        "bootstrap", "recovery", "firmware", "takeover", "self", "tls"
                    }) {
                        if (loadPendingState(otherKind) != null) fail("reset");
                    }
                    if (store.readRecord("member_pairing_v1") != null) fail("reset");
                    Map ownerBinding = asMap(expected.get("ownerBinding"));
                    LinkedHashMap meta = loadMeta("reset");
                    if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                            || !store.matchesCredentials(ownerBinding)
                            || !CredentialStore.bindingMatches(
                                    store.loadBinding(),
                                    ownerBinding
                            )
                            || !AutoDoorUnlockSettings.getActiveKeyAlias(context)
                            .equals(meta.get("keyAlias"))) {
                        fail("reset");
                    }
                    // Only the flag and the phase change. The updated record is saved with the
                    // existing meta and returned, so the caller can pass it as expectedPending to
                    // completeFactoryResetIfCurrent.
                    expected.put("terminalConfirmed", Boolean.TRUE);
                    expected.put("phase", "terminalConfirmed");
                    storePending("reset", loadMeta("reset"), expected);
                    result.success(expected);
                }
                // Binds a 16-byte pairing id onto the existing bootstrap stage, replacing any
                // earlier one. RFPAIR-V1 signing and promoteBootstrap both depend on this id.
                case "bindStagedBootstrapPairing" -> {
                    Map pending = loadPendingMap("bootstrap");
                    if (pending == null) fail("bootstrap");
                    pending.put("pairingId", CredentialStore.requireBytes(16, rawArguments));
                    storeJsonState(stageRecordKey("bootstrap"), pending);
                    CredentialStore.recordInvalid();
                    result.success(null);
                }
                // Discarding the recovery stage requires proof that no dispatch began. With
                // conditional, the expected record must match the stored one and show
                // dispatchMayHaveStarted FALSE, and the request id must match the stage. Without
                // conditional, a stored record must show FALSE. Example: a stored record with
                // dispatchMayHaveStarted null blocks the unconditional discard, because null is
                // not FALSE.
                case "discardRecovery" -> {
                    requireNoPendingState("recovery");
                    LinkedHashMap pending = loadPendingState("recovery");
                    if (optionalBoolean("conditional", arguments)) {
                        LinkedHashMap expected = arguments.get("expectedPending") == null
                                ? null
                                : normalizePending("recovery", asMap(arguments.get("expectedPending")));
                        requireSamePending("recovery", expected, pending);
                        if (expected != null && !Boolean.FALSE.equals(expected.get("dispatchMayHaveStarted"))) {
                            fail("recovery");
                        }
                        requireRecoveryId(requireBytes(arguments, "requestId", 16));
                    } else if (pending != null && !Boolean.FALSE.equals(pending.get("dispatchMayHaveStarted"))) {
                        fail("recovery");
                    }
                    discardPending("recovery");
                    result.success(null);
                }
                // Returns the uncompressed public key of the bootstrap stage key.
                case "stagedBootstrapPublicKey" -> result.success(publicKeyOf("bootstrap"));
                // Final step of a factory reset: only a terminal-confirmed record is accepted, and
                // only while no other transaction is open. clearFactoryState wipes the credentials
                // before the record is deleted, so a failure there leaves the record in place for
                // a retry.
                case "completeFactoryResetIfCurrent" -> {
                    LinkedHashMap expected = normalizePending("reset", asMap(arguments.get("expectedPending")));
                    requireSamePending("reset", expected, loadPendingState("reset"));
                    if (!Boolean.TRUE.equals(expected.get("terminalConfirmed"))) fail("reset");
                    for (String otherKind : new String[] {
                        "bootstrap", "recovery", "firmware", "takeover", "self", "tls"
                    }) {
                        if (loadPendingState(otherKind) != null) fail("reset");
                    }
                    if (store.readRecord("member_pairing_v1") != null) fail("reset");
                    clearFactoryState("reset", loadMeta("reset"));
                    store.deleteRecord(transactionKey("reset"));
                    result.success(null);
                }
                // With expectedPending, the stored record must match, and any stage must carry a
                // pairingId equal to the record's transactionId; a stage without a pairingId
                // fails. Without expectedPending, any stored bootstrap record blocks the discard.
                case "discardStagedBootstrap" -> {
                    requireNoPendingState("bootstrap");
                    LinkedHashMap current = loadPendingState("bootstrap");
                    if (arguments.get("expectedPending") != null) {
                        LinkedHashMap expected = normalizePending(
                                "bootstrap",
                                asMap(arguments.get("expectedPending"))
                        );
                        requireSamePending("bootstrap", expected, current);
                        Map staged = loadPendingMap("bootstrap");
                        if (staged != null && !java.util.Arrays.equals(
                                (byte[]) expected.get("transactionId"),
                                (byte[]) staged.get("pairingId")
                        )) fail("bootstrap");
                    } else if (current != null) fail("bootstrap");
                    discardPending("bootstrap");
                    result.success(null);
                }
                // Returns the stage public key for the given 16-byte request id, creating the
                // stage and its key when needed.
                case "stageRecoveryKey" -> result.success(stageRecoveryKey(
                        requireBytes(arguments, "requestId", 16)
                ));
                // The arguments must name the request id, door, target member and expected
                // credential id of the stored record. expectedPending is required whenever
                // conditional is true, because asMap rejects null.
                case "promoteRecovery" -> {
                    byte[] requestId = requireBytes(arguments, "requestId", 16);
                    LinkedHashMap pending = loadPendingState("recovery");
                    if (optionalBoolean("conditional", arguments)) {
                        requireSamePending(
                                "recovery",
                                normalizePending("recovery", asMap(arguments.get("expectedPending"))),
                                pending
                        );
                    }
                    if (pending == null
                            || !java.util.Arrays.equals(requestId, (byte[]) pending.get("requestId"))
                            || !java.util.Arrays.equals(
                                    requireBytes(arguments, "doorUuid", 16),
                                    (byte[]) pending.get("doorUuid")
                            )
                            || !java.util.Arrays.equals(
                                    CredentialStore.toMemberId(arguments.get("memberId")),
                                    (byte[]) pending.get("targetMemberId")
                            )
                            || !java.util.Arrays.equals(
                                    requireBytes(arguments, "credentialId", 16),
                                    (byte[]) pending.get("expectedCredentialId")
                            )) {
                        fail("recovery");
                    }
                    requireRecoveryId(requestId);
                    promotePending("recovery", pending, arguments);
                    result.success(null);
                }
                // Read-only; the preference-backed self-revocation state must be empty first.
                case "pendingSelfRevocation" -> {
                    requireNoPendingState("self");
                    result.success(loadPendingState("self"));
                }
                // Promotion needs a pairing id bound and equal to the record's transactionId,
                // arguments matching the record, no local credentials and a missing stored
                // binding, so a bootstrap installs only onto a device with no credentials.
                case "promoteBootstrap" -> {
                    LinkedHashMap pending = loadPendingState("bootstrap");
                    Map staged = loadPendingMap("bootstrap");
                    if (pending == null || staged == null
                            || !java.util.Arrays.equals(
                                    (byte[]) pending.get("transactionId"),
                                    (byte[]) staged.get("pairingId")
                            )
                            || !java.util.Arrays.equals(
                                    requireBytes(arguments, "doorUuid", 16),
                                    (byte[]) pending.get("doorUuid")
                            )
                            || !java.util.Arrays.equals(
                                    CredentialStore.toMemberId(arguments.get("memberId")),
                                    (byte[]) pending.get("memberId")
                            )
                            || !java.util.Arrays.equals(
                                    requireBytes(arguments, "credentialId", 16),
                                    (byte[]) pending.get("expectedCredentialId")
                            )) {
                        fail("bootstrap");
                    }
                    if (CredentialStore.readCredentials(context) != null
                            || !"missing".equals(store.parseStoredBinding().get("status"))) {
                        fail("bootstrap");
                    }
                    promotePending("bootstrap", pending, arguments);
                    result.success(null);
                }
                // Idempotent for the same credential: an existing record is returned unchanged,
                // while a record for another credential fails. A new record gets a random 16-byte
                // requestId and confirmed FALSE, and its meta keeps the owner binding and the
                // active key alias that clearFactoryState checks later.
                case "prepareSelfRevocation" -> {
                    requireNoPendingState("self");
                    byte[] credentialId = requireBytes(arguments, "credentialId", 16);
                    if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                            || !java.util.Arrays.equals(
                                    credentialId,
                                    AutoDoorUnlockSettings.getCredentialIdBytes(context)
                            )) {
                        fail("self");
                    }
                    LinkedHashMap existing = loadPendingState("self");
                    if (existing != null) {
                        if (!java.util.Arrays.equals(credentialId, (byte[]) existing.get("credentialId"))) {
                            fail("self");
                        }
                        result.success(existing);
                        return true;
                    }
                    LinkedHashMap binding = store.loadBinding();
                    if (!"valid".equals(binding.get("status"))) fail("self");
                    Map state = new LinkedHashMap();
                    state.put("credentialId", credentialId);
                    byte[] requestId = new byte[16];
                    new java.security.SecureRandom().nextBytes(requestId);
                    state.put("requestId", requestId);
                    state.put("confirmed", Boolean.FALSE);
                    LinkedHashMap meta = new LinkedHashMap();
                    meta.put("ownerBinding", binding);
                    meta.put("keyAlias", AutoDoorUnlockSettings.getActiveKeyAlias(context));
                    storePending("self", meta, state);
                    result.success(state);
                }
                // Shared entry for three self-revocation steps. clearSelfRevocation deletes the
                // record whether or not one exists. mark requires the stored requestId and then
                // sets confirmed. complete requires an expectedState, a confirmed record and no
                // other transaction or member pairing, then wipes the credentials and removes the
                // record.
                case "markSelfRevocationConfirmed", "clearSelfRevocation", "completeSelfRevocationIfCurrent" -> {
                    requireNoPendingState("self");
                    LinkedHashMap current = loadPendingState("self");
                    if (arguments.get("expectedState") != null) {
                        requireSamePending(
                                "self",
                                normalizePending("self", asMap(arguments.get("expectedState"))),
                                current
                        );
                    }
                    if (method.equals("clearSelfRevocation")) {
                        store.deleteRecord(transactionKey("self"));
                        result.success(null);
                        return true;
                    }
                    if (current == null) fail("self");
                    if (method.equals("markSelfRevocationConfirmed")) {
                        if (!java.util.Arrays.equals(
                                requireBytes(arguments, "requestId", 16),
                                (byte[]) current.get("requestId")
                        )) fail("self");
                        current.put("confirmed", Boolean.TRUE);
                        storePending("self", loadMeta("self"), current);
                    } else {
                        if (arguments.get("expectedState") == null || !Boolean.TRUE.equals(
                                current.get("confirmed")
                        )) fail("self");
                        for (String otherKind : new String[] {
                            "bootstrap", "recovery", "reset", "firmware", "takeover", "tls"
                        }) {
                            if (loadPendingState(otherKind) != null) fail("self");
                        }
                        if (store.readRecord("member_pairing_v1") != null) fail("self");
                        clearFactoryState("self", loadMeta("self"));
                        store.deleteRecord(transactionKey("self"));
                    }
                    result.success(null);
                }
                default -> {
                    return false;
                }
            }
            return true;
        } catch (ScopeChangedException exception) {
            result.error(
                    errorCodeFor(exception.scope, true),
                    "Native transaction ownership changed.",
                    null
            );
            return true;
        } catch (Exception exception) {
            // An exception whose message is WIRELESS_OPERATION_BUSY is passed through under that
            // same code.
            if ("WIRELESS_OPERATION_BUSY".equals(exception.getMessage())) {
                result.error("WIRELESS_OPERATION_BUSY", "A native access operation is active.", null);
                return true;
            }
            // Other failures use the family kind or, for named methods, kindFromName. Example:
            // promoteBootstrap failing with an IllegalArgumentException gives bootstrap and
            // BOOTSTRAP_COMMIT_UNAVAILABLE.
            String scope = singleKind == null ? kindFromName(method) : singleKind;
            result.error(
                    errorCodeFor(scope, false),
                    "Native transaction is unavailable or invalid.",
                    null
            );
            return true;
        }
    }

    /**
     * Stops at the first kind, in this order, that has a stored record, and fails with that kind's
     * scope.
     */
    public void requireNoPendingAny() {
        for (String kind : new String[] {
            "bootstrap", "recovery", "reset", "firmware", "takeover", "self", "tls"
        }) {
            if (loadPendingState(kind) != null) fail(kind);
        }
    }

    /**
     * Each kind is paired with its own preference check, since && binds tighter than ||. reset,
     * firmware and takeover have no check here, so for them this never throws.
     */
    public void requireNoPendingState(String kind) {
        Context context = (Context) this.state;
        if (kind.equals("bootstrap")
                && AutoDoorUnlockSettings.isBootstrapPending(context)
                || kind.equals("recovery")
                && !AutoDoorUnlockSettings.getPrimaryRecoveryPublicContext(context).isEmpty()
                || kind.equals("self")
                && !context.getSharedPreferences("door_self_revocation", Context.MODE_PRIVATE)
                        .getAll().isEmpty()
                || kind.equals("tls")
                && (!AutoDoorUnlockSettings.getHttpsRotationId(context).isEmpty()
                || !LanPairingHelper.normalizeKey(
                        AutoDoorUnlockSettings.getCredentialPrefs(context).getString(
                                "https_staged_certificate_sha256",
                                ""
                        )
                ).isEmpty())) {
            throw new IllegalStateException();
        }
    }

    /**
     * Normalises again on every load, so a stored record that fails the current rules throws
     * instead of being returned. A missing record gives null.
     */
    public LinkedHashMap loadPendingState(String kind) {
        Map envelope = loadJsonState(transactionKey(kind));
        if (envelope == null) return null;
        return normalizePending(kind, asMap(envelope.get("state")));
    }

    /**
     * Returns a copy of the stored meta, or an empty map when no record exists. Changes reach
     * storage only through a later storePending.
     */
    public LinkedHashMap loadMeta(String kind) {
        Map envelope = loadJsonState(transactionKey(kind));
        return envelope == null
                ? new LinkedHashMap()
                : new LinkedHashMap(asMap(envelope.get("meta")));
    }

    public void storePending(
            String kind,
            LinkedHashMap meta,
            Map pending
    ) {
        // The record is normalised again before writing, so an invalid record is never persisted;
        // meta is written without checks.
        Map envelope = new LinkedHashMap();
        envelope.put("state", normalizePending(kind, pending));
        envelope.put("meta", meta);
        storeJsonState(transactionKey(kind), envelope);
    }

    /**
     * Wraps every record, transaction and stage alike, as {version: 1, payload} and writes it as
     * UTF-8 JSON through CredentialStore.writeRecord. Failures leave through sneakyThrow.
     */
    public void storeJsonState(String key, Map value) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("version", 1);
            envelope.put("payload", toJsonValue(0, value));
            ((CredentialStore) this.owner).writeRecord(key, envelope.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public Map loadJsonState(String key) {
        try {
            byte[] bytes = ((CredentialStore) this.owner).readRecord(key);
            if (bytes == null) return null;
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Only version 1 is read; any other version, or a payload that is not an object,
            // throws.
            if (envelope.getInt("version") != 1) throw new IllegalStateException();
            return asMap(fromJsonValue(0, envelope.get("payload")));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Creates or reuses the recovery key stage. Nothing else may be in progress: no preference
     * recovery state, no stored transaction of any kind, no bootstrap stage and no
     * staged_pairing_v1 record.
     */
    public byte[] stageRecoveryKey(byte[] requestId) {
        requireNoPendingState("recovery");
        requireNoPendingAny();
        if (loadPendingState("recovery") != null) fail("recovery");
        for (String otherKind : new String[] {"bootstrap", "recovery"}) {
            if (!"recovery".equals(otherKind) && loadPendingMap(otherKind) != null) fail("recovery");
        }
        if (((CredentialStore) this.owner).readRecord("staged_pairing_v1") != null) fail("recovery");
        // A stage for a different request id is discarded first. A stage for the same id is
        // reused, and its key must then still exist.
        Map pending = loadPendingMap("recovery");
        if (pending != null && !java.util.Arrays.equals((byte[]) pending.get("id"), requestId)) {
            discardPending("recovery");
            pending = null;
        }
        boolean reuse = pending != null;
        // A new stage gets a random 16-byte keyId. loadPendingAlias derives the KeyStore alias
        // from it through PairingSupport.toKeyAlias, and getOrCreateEcPublicKey below creates the
        // key under that alias.
        if (pending == null) {
            pending = new LinkedHashMap();
            pending.put("id", requestId);
            byte[] keyId = new byte[16];
            new java.security.SecureRandom().nextBytes(keyId);
            pending.put("keyId", keyId);
            storeJsonState(stageRecordKey("recovery"), pending);
            CredentialStore.recordInvalid();
        }
        String alias = loadPendingAlias("recovery");
        // The stage alias may not equal the active credential key's alias; that case fails as a
        // recovery scope change.
        if (alias.equals(AutoDoorUnlockSettings.getActiveKeyAlias((Context) this.state))) {
            fail("recovery");
        }
        if (reuse && !PairingSupport.hasPrivateKey(alias)) throw new IllegalStateException("CREDENTIAL_UNAVAILABLE");
        return PairingSupport.getOrCreateEcPublicKey(alias);
    }

    /**
     * Passes only when a recovery stage exists, its id equals requestId and its private key is
     * present; otherwise it fails with the recovery scope.
     */
    public void requireRecoveryId(byte[] requestId) {
        Map pending = loadPendingMap("recovery");
        if (pending == null
                || !java.util.Arrays.equals(requestId, (byte[]) pending.get("id"))
                || !PairingSupport.hasPrivateKey(loadPendingAlias("recovery"))) fail("recovery");
    }

    /**
     * Turns a stage into live credentials. It requires a stage for kind and, for recovery, a stage
     * key equal to the record's publicKey. For bootstrap both sides of the comparison come from
     * publicKeyOf, so there the check needs only a readable stage key.
     */
    public void promotePending(
            String kind,
            LinkedHashMap current,
            Map args
    ) {
        Context context = (Context) this.state;
        Map pending = loadPendingMap(kind);
        if (pending == null || !java.util.Arrays.equals(
                publicKeyOf(kind),
                kind.equals("recovery") ? (byte[]) current.get("publicKey") : publicKeyOf(kind)
        )) fail(kind);
        // No credential change is made while a scan is busy.
        DoorScanCoordinator.ensureNotBusy(context);
        // For recovery, the original binding is reconciled and the record is saved again with its
        // meta before any credential is written.
        if (kind.equals("recovery")) {
            LinkedHashMap meta = loadMeta(kind);
            resolveOriginalBinding(meta, current);
            storePending(kind, meta, current);
        }
        // Native bootstrap path: the staged recovery key pair from AutoDoorUnlockSettings, with
        // its alias in state and public key in owner, must hold the same key as the stage. Every
        // field is converted to hex and checked before any state changes.
        if (kind.equals("bootstrap")
                && Boolean.TRUE.equals(pending.get("nativeBootstrap"))) {
            KeyConfig stagedPairing = AutoDoorUnlockSettings.getStagedRecoveryKeyPair(context);
            byte[] stagedPublicKey = (byte[]) stagedPairing.owner;
            if (!java.util.Arrays.equals(
                    publicKeyOf(kind),
                    java.util.Arrays.copyOf(stagedPublicKey, stagedPublicKey.length)
            )) {
                fail(kind);
            }
            String doorUuid = AutoDoorUnlockSettings.toHex(requireBytes(args, "doorUuid", 16));
            String memberId = AutoDoorUnlockSettings.toHex(CredentialStore.toMemberId(args.get("memberId")));
            String transactionId = AutoDoorUnlockSettings.toHex((byte[]) current.get("transactionId"));
            String baseUrl = (String) current.get("baseUrl");
            String certificatePin = AutoDoorUnlockSettings.toHex((byte[]) current.get("certificatePin"));
            long generation = ((Number) current.get("generation")).longValue();
            String stagedAlias;
            if (!AutoDoorUnlockSettings.isHexOfLength(doorUuid, 16)
                    || !AutoDoorUnlockSettings.isMemberIdHex(memberId)
                    || !AutoDoorUnlockSettings.isHexOfLength(transactionId, 16)
                    || !AutoDoorUnlockSettings.isValidEndpoint(baseUrl, certificatePin)
                    || generation <= 0L
                    || !(stagedAlias = (String) stagedPairing.state).equals(
                            AutoDoorUnlockSettings.getCredentialPrefs(context).getString("staged_recovery_alias", ""))
                    || !PairingSupport.hasPrivateKey(stagedAlias)) {
                throw new IllegalArgumentException("BOOTSTRAP_RECOVERY_CREDENTIAL_INVALID");
            }
            // Door, member and pin are passed in upper case, with colons removed from the pin.
            String upperMemberId = memberId.toUpperCase();
            RecoveryPromotion promotion = new RecoveryPromotion(
                    doorUuid.toUpperCase(),
                    upperMemberId,
                    baseUrl,
                    certificatePin.replace(":", "").toUpperCase(),
                    stagedAlias,
                    (byte[]) stagedPairing.owner
            );
            // The promotion's DeadKeyState moves 1 to 2 to 3 to 4. Each step runs under that
            // object's monitor and refuses any other starting value, and the step from 2 to 3 is
            // skipped when the state is already 3.
            DeadKeyState signatureState = promotion.state;
            synchronized (signatureState) {
                if (signatureState.state != 1) {
                    throw new IllegalStateException("RECOVERY_SIGNATURE_STATE_INVALID");
                }
                signatureState.state = 2;
            }
            String approvedMemberId = AutoDoorUnlockSettings.toHex(CredentialStore.toMemberId(args.get("memberId")));
            String credentialId = AutoDoorUnlockSettings.toHex(
                    CredentialStore.requireBytes(16, args.get("credentialId"))
            );
            // The member id from the arguments, converted to hex again, must equal the upper-cased
            // member id, and the credential id must be 16 bytes of hex.
            if (!upperMemberId.equals(approvedMemberId) || !AutoDoorUnlockSettings.isHexOfLength(credentialId, 16)) {
                throw new IllegalStateException("RECOVERY_APPROVAL_INVALID");
            }
            if (promotion.state.currentState() != 3) {
                DeadKeyState approvalState = promotion.state;
                synchronized (approvalState) {
                    if (approvalState.state != 2) {
                        throw new IllegalStateException("RECOVERY_APPROVAL_STATE_INVALID");
                    }
                    approvalState.state = 3;
                }
            }
            DeadKeyState readyState = promotion.state;
            boolean ready;
            synchronized (readyState) {
                ready = readyState.state == 3;
            }
            if (!ready || !PairingSupport.hasPrivateKey(stagedAlias)) {
                throw new IllegalStateException("RECOVERY_KEY_UNAVAILABLE");
            }
            AutoDoorUnlockSettings.ensureCredentialPrefs(context);
            SharedPreferences preferences = AutoDoorUnlockSettings.getCredentialPrefs(context);
            String previousAlias = preferences.getString("key_alias", "");
            // All credential preferences are written in one atomic commit. A failed commit throws
            // before the state reaches 4 and before the old key is touched.
            if (!AutoDoorUnlockSettings.commitAtomically(
                    new PrefsCommitTask(promotion, preferences, credentialId, context, 1))) {
                throw new IllegalStateException("RECOVERY_CREDENTIAL_STORE_FAILED");
            }
            AutoDoorUnlockSettings.onCredentialsStored(context);
            DeadKeyState promotedState = promotion.state;
            synchronized (promotedState) {
                if (promotedState.state != 3) {
                    throw new IllegalStateException("RECOVERY_PROMOTION_STATE_INVALID");
                }
                promotedState.state = 4;
            }
            // The previous key alias is deleted only after a successful commit, and only when it
            // differs from the staged alias.
            if (!previousAlias.isEmpty() && !previousAlias.equals(stagedAlias)) {
                PairingSupport.deleteKeystoreAlias(previousAlias);
            }
        } else {
            // Non-native path: the stage's keyId hex is saved with the promoted door, member,
            // credential id, endpoint and pin.
            String keyId = AutoDoorUnlockSettings.toHex((byte[]) pending.get("keyId"));
            AutoDoorUnlockSettings.storeLocalCredentials(
                    context,
                    AutoDoorUnlockSettings.toHex(requireBytes(args, "doorUuid", 16)),
                    AutoDoorUnlockSettings.toHex(CredentialStore.toMemberId(args.get("memberId"))),
                    AutoDoorUnlockSettings.toHex(
                            CredentialStore.requireBytes(16, args.get("credentialId"))
                    ),
                    keyId,
                    (String) current.get("baseUrl"),
                    AutoDoorUnlockSettings.toHex((byte[]) current.get("certificatePin"))
            );
        }
        CredentialStore.recordValid();
    }

    /**
     * Removes a stage and its key, returning at once when there is no stage. A stage whose alias
     * is the active credential key fails instead of being removed.
     */
    public void discardPending(String kind) {
        Context context = (Context) this.state;
        Map pending = loadPendingMap(kind);
        if (pending == null) return;
        String alias = loadPendingAlias(kind);
        if (alias.equals(AutoDoorUnlockSettings.getActiveKeyAlias(context))) fail(kind);
        // Native stages release their key through AutoDoorUnlockSettings, after which
        // staged_recovery_alias must no longer name the alias. Other stages delete the KeyStore
        // alias directly, and a failed delete throws before the stage record is touched.
        if (Boolean.TRUE.equals(pending.get("nativeBootstrap"))) {
            AutoDoorUnlockSettings.discardStagedRecovery(
                    context,
                    AutoDoorUnlockSettings.getStagedRecoveryKeyPair(context)
            );
            if (alias.equals(context.getSharedPreferences(
                    "local_door_credentials",
                    Context.MODE_PRIVATE
            ).getString("staged_recovery_alias", ""))) {
                throw new IllegalStateException();
            }
        } else if (!PairingSupport.deleteKeystoreAlias(alias)) {
            throw new IllegalStateException();
        }
        ((CredentialStore) this.owner).deleteRecord(stageRecordKey(kind));
        CredentialStore.recordInvalid();
    }

    /**
     * Writes the recovered binding. It returns false for any other method; otherwise it answers
     * result once and returns true. The binding must match the expected record on door, target
     * member, expected credential id and pin, and must also match the local credentials.
     */
    public boolean commitPrimaryRecoveryBinding(
            KeyConfig call,
            MethodResult result
    ) {
        CredentialStore store = (CredentialStore) this.owner;
        if (!((String) call.state).equals("commitPrimaryRecoveryBinding")) return false;
        try {
            Map args = asMap(call.owner);
            LinkedHashMap expected = normalizePending(
                    "recovery",
                    asMap(args.get("expectedPending"))
            );
            requireSamePending("recovery", expected, loadPendingState("recovery"));
            LinkedHashMap binding = CredentialStore.parseBinding(asMap(args.get("binding")));
            if (!java.util.Arrays.equals((byte[]) binding.get("doorUuid"), (byte[]) expected.get("doorUuid"))
                    || !java.util.Arrays.equals((byte[]) binding.get("memberId"), (byte[]) expected.get("targetMemberId"))
                    || !java.util.Arrays.equals((byte[]) binding.get("credentialId"), (byte[]) expected.get("expectedCredentialId"))
                    || !java.util.Arrays.equals((byte[]) binding.get("certificatePin"), (byte[]) expected.get("certificatePin"))) {
                fail("recovery");
            }
            if (!store.matchesCredentials(binding)) fail("recovery");
            LinkedHashMap stored = store.parseStoredBinding();
            LinkedHashMap meta = loadMeta("recovery");
            // Idempotent: when the stored binding is already valid with the same identity and pin,
            // nothing is written.
            if ("valid".equals(stored.get("status")) && sameBindingIdentity(stored, binding)) {
                if (!java.util.Arrays.equals((byte[]) stored.get("certificatePin"), (byte[]) binding.get("certificatePin"))) fail("recovery");
                result.success(null);
                return true;
            }
            Object originalRaw = meta.get("originalBinding");
            // Without an original binding the store must be empty. With one, the stored binding
            // must still equal it, and the new binding takes the original's generation. When
            // preferOriginalRoute is set and the request kept its own baseUrl, it also takes the
            // original's baseUrl.
            if (originalRaw == null) {
                if (!"missing".equals(stored.get("status"))) fail("recovery");
            } else {
                LinkedHashMap original = CredentialStore.parseBinding(asMap(originalRaw));
                if (!CredentialStore.bindingMatches(stored, original)) fail("recovery");
                if (Boolean.TRUE.equals(meta.get("preferOriginalRoute"))
                        && binding.get("baseUrl").equals(expected.get("baseUrl"))) {
                    binding.put("baseUrl", original.get("baseUrl"));
                }
                binding.put("generation", original.get("generation"));
            }
            store.saveBinding(binding);
            result.success(null);
            return true;
        } catch (ScopeChangedException exception) {
            result.error("PRIMARY_RECOVERY_SCOPE_CHANGED", "Recovery binding owner changed.", null);
        } catch (Exception exception) {
            result.error("CONTROLLER_BINDING_UNAVAILABLE", "Recovery binding is unavailable.", null);
        }
        return true;
    }

    /**
     * Fails the bootstrap scope when credentials exist, when the binding status is not missing, or
     * when reject is true.
     */
    public static void requireMissingBinding(
            LinkedHashMap credentials,
            LinkedHashMap binding,
            boolean reject
    ) {
        if (credentials != null
                || !"missing".equals(binding.get("status"))
                || reject) {
            fail("bootstrap");
        }
    }

    /**
     * Reads and checks a stage record. Every stage needs a 16-byte id. A native stage is allowed
     * only for bootstrap, and its alias must match the rfacc_v3_recovery_ pattern and be either
     * the active alias or staged_recovery_alias. Other stages need a 16-byte keyId. A pairingId,
     * when present, must be 16 bytes.
     */
    public Map loadPendingMap(String kind) {
        Context context = (Context) this.state;
        Map pending = loadJsonState(stageRecordKey(kind));
        if (pending == null) return null;
        CredentialStore.requireBytes(16, pending.get("id"));
        if (Boolean.TRUE.equals(pending.get("nativeBootstrap"))) {
            if (!kind.equals("bootstrap")
                    || !(pending.get("nativeAlias") instanceof String nativeAlias)
                    || !nativeAlias.matches("rfacc_v3_recovery_[0-9A-Fa-f]{32}_[0-9a-f]+")
                    || (!nativeAlias.equals(AutoDoorUnlockSettings.getActiveKeyAlias(context))
                    && !nativeAlias.equals(context.getSharedPreferences(
                            "local_door_credentials",
                            Context.MODE_PRIVATE
                    ).getString("staged_recovery_alias", "")))) {
                throw new IllegalStateException();
            }
        } else {
            CredentialStore.requireBytes(16, pending.get("keyId"));
        }
        if (pending.get("pairingId") != null) {
            CredentialStore.requireBytes(16, pending.get("pairingId"));
        }
        return pending;
    }

    /**
     * Native stages name their alias directly; the others derive it from the keyId hex. Without a
     * stage this throws IllegalStateException.
     */
    public String loadPendingAlias(String kind) {
        Map pending = loadPendingMap(kind);
        if (pending == null) throw new IllegalStateException();
        return Boolean.TRUE.equals(pending.get("nativeBootstrap"))
                ? (String) pending.get("nativeAlias")
                : PairingSupport.toKeyAlias(
                        AutoDoorUnlockSettings.toHex((byte[]) pending.get("keyId"))
                );
    }

    /**
     * Wipes the local credentials, the binding and attendance_cache_v1 after checking that meta
     * still describes the device: ownerBinding and keyAlias must be present, and the stored
     * binding must be missing or match the owner.
     */
    public void clearFactoryState(String kind, LinkedHashMap meta) {
        CredentialStore store = (CredentialStore) this.owner;
        Context context = (Context) this.state;
        if (meta.get("ownerBinding") == null
                || !(meta.get("keyAlias") instanceof String)) fail(kind);
        Map owner = asMap(meta.get("ownerBinding"));
        LinkedHashMap binding = store.parseStoredBinding();
        // Local credentials, when present, must match the owner and use the recorded alias. With
        // none, a non-empty active alias must still equal the recorded one, while an empty alias
        // passes.
        if (CredentialStore.readCredentials(context) != null) {
            if (!store.matchesCredentials(owner) || !meta.get("keyAlias").equals(AutoDoorUnlockSettings.getActiveKeyAlias(context))) fail(kind);
        } else if (!AutoDoorUnlockSettings.getActiveKeyAlias(context).isEmpty()
                && !meta.get("keyAlias").equals(AutoDoorUnlockSettings.getActiveKeyAlias(context))) fail(kind);
        if (!"missing".equals(binding.get("status")) && !CredentialStore.bindingMatches(binding, owner)) fail(kind);
        DoorScanCoordinator.ensureNotBusy(context);
        AutoDoorUnlockSettings.clearCredentials(context);
        store.deleteRecord("binding");
        store.deleteRecord("attendance_cache_v1");
        CredentialStore.recordValid();
    }

    /**
     * True only for state CONTROLLER_ERASED_RESTARTING with receiptResolution CURRENT and each of
     * the five pending or blocked flags exactly FALSE; a missing flag counts as not erased.
     */
    public static boolean isControllerErasedState(Map status) {
        if (!"CONTROLLER_ERASED_RESTARTING".equals(status.get("state"))
                || !"CURRENT".equals(status.get("receiptResolution"))) return false;
        for (String field : new String[] {
                "accessBlocked", "terminalWipePending", "controllerErasePending",
                "restartPending", "terminalConsumptionPending"
        }) {
            if (!Boolean.FALSE.equals(status.get(field))) return false;
        }
        return true;
    }

    /**
     * Builds the shared instance on the first call and returns the same object afterwards: kind 8
     * from the (int, boolean) constructor, with an EngineLoader (a new FlutterJNI and a cached
     * thread pool) in state and a LoaderConfig in owner.
     */
    public static KeyConfig getInstance() {
        if (instance == null) {
            LoaderConfig config = new LoaderConfig(2);
            LoaderThreadFactory threadFactory = new LoaderThreadFactory();
            threadFactory.threadCount = 0;
            ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
            FlutterJNI jni = new FlutterJNI();
            EngineLoader loader = new EngineLoader();
            loader.initialized = false;
            loader.jni = jni;
            loader.executor = executor;
            KeyConfig keyConfig = new KeyConfig(8, false);
            keyConfig.state = loader;
            keyConfig.owner = config;
            instance = keyConfig;
        }
        return instance;
    }

    /**
     * Counts colour changes along the line: state_count is 0 while in the first black run, 1 in
     * the white run and 2 in the second black run. It returns the distance to the first white
     * pixel after the second black run, or NaN when the line ends first.
     */
    public float sizeOfBlackWhiteBlackRun(
            int x,
            int y,
            int next_x,
            int next_y
    ) {
        // Bresenham walk that stops once a black-white-black run has been crossed.
        boolean steep = Math.abs(next_y - y) > Math.abs(next_x - x);
        // Swapping the axes makes x the longer axis, so each loop step advances exactly one pixel
        // in x and at most one in y; realX and realY undo the swap for pixel lookups.
        if (steep) {
            int temp;
            temp = x;
            x = y;
            y = temp;
            temp = next_x;
            next_x = next_y;
            next_y = temp;
        }

        int dx = Math.abs(next_x - x);
        int dy = Math.abs(next_y - y);
        int error = -(dx / 2);
        int ystep = y < next_y ? 1 : -1;
        int xstep = x < next_x ? 1 : -1;
        int x_limit = next_x + xstep;
        int state_count = 0;

        BitMatrix grid = (BitMatrix) this.state;
        for (int curr_x = x, curr_y = y; curr_x != x_limit; curr_x += xstep) {
            int realX;
            int realY;
            if (steep) {
                realX = curr_y;
                realY = curr_x;
            } else {
                realX = curr_x;
                realY = curr_y;
            }

            // Does current pixel mean we have moved white to black or vice versa?
            if ((state_count == 1) == grid.get(realX, realY)) {
                // Example: the pixels B B W W B B W from the start move to state 1 at step 2 and
                // to state 2 at step 4, and return distance 6 at step 6.
                if (state_count == 2) {
                    return MathUtils.distance(curr_x, curr_y, x, y);
                }

                ++state_count;
            }

            error += dy;
            if (error > 0) {
                // When y reaches the end row the walk stops early, so a line can end before x
                // reaches x_limit.
                if (curr_y == next_y) {
                    break;
                }

                curr_y += ystep;
                error -= dx;
            }
        }

        // Found black-white-black; give the sides a bit extra weight as they tend to be noisy.
        if (state_count == 2) {
            return MathUtils.distance(x_limit, next_y, x, y);
        }

        return Float.NaN;
    }

    /**
     * Measures from the start toward the target, and again along the mirror-image line away from
     * it, clipping the mirror end to the image and scaling the other axis to match. The start
     * pixel is counted by both runs, hence the final -1.
     */
    public float sizeOfBlackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
        BitMatrix grid = (BitMatrix) this.state;
        float score = this.sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY);

        // Get another sample length in the other direction
        int otherX = fromX - (toX - fromX);
        int otherY = 0;
        float scale;
        // Example: from (10,10) toward (30,20) the mirror x is -10, so scale is 10/20 = 0.5, x is
        // clipped to 0, the y projection is 10 - 10*0.5 = 5, and the second run goes to (0,5).
        if (otherX < 0) {
            scale = (float) fromX / (fromX - otherX);
            otherX = 0;
        } else if (otherX >= grid.getWidth()) {
            scale = (float) (grid.getWidth() - 1 - fromX) / (otherX - fromX);
            otherX = grid.getWidth() - 1;
        } else {
            scale = 1.0F;
        }
        int projectedY = (int) (fromY - (toY - fromY) * scale);
        float scaleY;
        if (projectedY < 0) {
            scaleY = (float) fromY / (fromY - projectedY);
        } else if (projectedY >= grid.getHeight()) {
            scaleY = (float) (grid.getHeight() - 1 - fromY) / (projectedY - fromY);
            otherY = grid.getHeight() - 1;
        } else {
            otherY = projectedY;
            scaleY = 1.0F;
        }

        otherX = (int) ((otherX - fromX) * scaleY + fromX);
        float extra_score = this.sizeOfBlackWhiteBlackRun(fromX, fromY, otherX, otherY);
        return extra_score + score - 1.0F;
    }

    /**
     * The measured run across a finder pattern covers seven modules, so each run length divided by
     * 7 is one module, and with both directions measured their sum is divided by 14. If only one
     * is NaN the other is used; if both are NaN the result is NaN.
     */
    public float calculateModuleSizeOneWay(
            FinderPattern pattern1,
            FinderPattern pattern2) {

        int x1 = (int) pattern1.getX();
        int y1 = (int) pattern1.getY();
        int x2 = (int) pattern2.getX();
        int y2 = (int) pattern2.getY();
        float score1 = this.sizeOfBlackWhiteBlackRunBothWays(x1, y1, x2, y2);
        float score2 = this.sizeOfBlackWhiteBlackRunBothWays((int) pattern2.getX(), y2, (int) pattern1.getX(), y1);
        if (Float.isNaN(score1)) {
            return score2 / 7.0F;
        } else {
            return Float.isNaN(score2) ? score1 / 7.0F : (score1 + score2) / 14.0F;
        }
    }

    public boolean isInsideBounds(ResultPoint p) {
        return p.getX() >= 0.0F
                && p.getX() < (float) ((BitMatrix) this.state).getWidth()
                && p.getY() > 0.0F
                && p.getY() < (float) ((BitMatrix) this.state).getHeight();
    }

    /**
     * Counts changes of pixel value along the line, stopping before the end point, unlike
     * sizeOfBlackWhiteBlackRun.
     */
    public int countTransitions(ResultPoint from, ResultPoint to) {
        BitMatrix grid = (BitMatrix) this.state;
        int x = (int) from.getX();
        int y = (int) from.getY();
        int next_x = (int) to.getX();
        int next_y = (int) to.getY();
        boolean steep = Math.abs(next_y - y) > Math.abs(next_x - x);
        if (steep) {
            int temp = x;
            x = y;
            y = temp;
            temp = next_x;
            next_x = next_y;
            next_y = temp;
        }

        int dx = Math.abs(next_x - x);
        int dy = Math.abs(next_y - y);
        int error = -(dx / 2);
        int ystep = y < next_y ? 1 : -1;
        int xstep = x < next_x ? 1 : -1;
        int state_count = 0;
        // The first pixel is compared with itself, so only changes after the start are counted.
        // Example: W W B B W before the end point gives 2.
        boolean previous_pixel_value = grid.get(steep ? y : x, steep ? x : y);

        for (int curr_x = x, curr_y = y; curr_x != next_x; curr_x += xstep) {
            int realX = steep ? curr_y : curr_x;
            int realY = steep ? curr_x : curr_y;
            boolean pixel_value = grid.get(realX, realY);
            if (pixel_value != previous_pixel_value) {
                ++state_count;
                previous_pixel_value = pixel_value;
            }

            error += dy;
            if (error > 0) {
                if (curr_y == next_y) {
                    break;
                }

                curr_y += ystep;
                error -= dx;
            }
        }

        return state_count;
    }

    /**
     * Returns the first of pieces evenly spaced interior points. Example: from (0,0) to (8,4) with
     * pieces 3 divides by 4 and gives (2,1).
     */
    public static ResultPoint interpolatePoint(ResultPoint from, ResultPoint to, int pieces) {
        float divisor = pieces + 1;
        return new ResultPoint(from.getX() + (to.getX() - from.getX()) / divisor, from.getY() + (to.getY() - from.getY()) / divisor);
    }

    /**
     * Moves the point one unit further from (fromX, fromY) on each axis. A coordinate equal to
     * fromX or fromY moves by +1.
     */
    public static ResultPoint nudgeAway(ResultPoint sliding, float fromX, float fromY) {
        float x = sliding.getX();
        float y = sliding.getY();
        x = x < fromX ? x - 1.0F : x + 1.0F;
        y = y < fromY ? y - 1.0F : y + 1.0F;
        return new ResultPoint(x, y);
    }

    /** Discards a native bootstrap stage whose configuration was never dispatched. */
    public void releaseNativeBootstrap(PairingNetwork request) {
        // Under CredentialStore.LOCK, a stage that is not this request's native bootstrap, or one
        // already backed by a transaction record, is left alone. request.context is compared with
        // the stage id and request.credentialStore with nativeDoorUuid.
        synchronized (CredentialStore.LOCK) {
            Map pending = loadPendingMap("bootstrap");
            if (!matchesNativeBootstrap(pending, (byte[]) request.context, (byte[]) request.credentialStore)
                    || loadPendingState("bootstrap") != null) {
                return;
            }
            // checkNativeBootstrap returns configurationMayHaveDispatched, and only FALSE discards
            // the stage. Once markBootstrapConfigurationDispatched has set it TRUE, the stage is
            // kept.
            if (!checkNativeBootstrap(pending, (byte[]) request.credentialStore)) {
                discardPending("bootstrap");
            }
        }
    }

    /**
     * Negates each coefficient of other modulo 929, then adds. (929 - 0) % 929 keeps zeros at 0,
     * and for example 5 becomes 924. The two fields must be equal, and subtracting zero returns
     * this itself.
     */
    public KeyConfig subtract(KeyConfig other) {
        if (!((PrimeField) this.state).equals((PrimeField) other.state)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        PrimeField field = (PrimeField) other.state;
        int[] coefficients = (int[]) other.owner;
        int length = coefficients.length;
        int[] negated = new int[length];
        for (int i = 0; i < length; i++) {
            negated[i] = (929 - coefficients[i]) % 929;
        }
        return add(new KeyConfig(field, negated));
    }

    /**
     * Coefficients run from the highest degree down to the constant, so Horner's rule applies. a =
     * 0 returns the constant term and a = 1 sums the coefficients. Example: [2, 3] at a = 4 gives
     * 2*4 + 3 = 11 in field arithmetic.
     */
    public int evaluateAt(int a) {
        PrimeField field = (PrimeField) this.state;
        int[] coefficients = (int[]) this.owner;
        if (a == 0) {
            return getCoefficient(0);
        }
        if (a == 1) {
            int result = 0;
            for (int coefficient : coefficients) {
                result = field.add(result, coefficient);
            }
            return result;
        }
        int result = coefficients[0];
        for (int i = 1; i < coefficients.length; i++) {
            result = field.add(field.multiply(a, result), coefficients[i]);
        }
        return result;
    }

    /**
     * Under CredentialStore.LOCK: the recovery stage must hold requestId and a live key whose
     * SHA-256 digest equals publicKeySha256. Any stored recovery record must carry the same
     * request id, door and public key.
     */
    public void verifyRecoveryKey(byte[] requestId, byte[] publicKeySha256, byte[] doorUuid) {
        try {
            synchronized (CredentialStore.LOCK) {
                requireRecoveryId(CredentialStore.requireBytes(16, requestId));
                byte[] publicKey = publicKeyOf("recovery");
                if (!Arrays.equals(MessageDigest.getInstance("SHA-256").digest(publicKey), publicKeySha256)) {
                    fail("recovery");
                }
                LinkedHashMap pending = loadPendingState("recovery");
                if (pending != null && (!valuesEqual(pending.get("requestId"), requestId)
                        || !valuesEqual(pending.get("doorUuid"), doorUuid)
                        || !valuesEqual(pending.get("publicKey"), publicKey))) {
                    fail("recovery");
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Clips a square of half-width allowanceFactor * moduleSize around the estimate and needs at
     * least three modules of room on each axis. Example: moduleSize 4 and factor 4 give allowance
     * 16, so a region narrower than 12 pixels after clipping throws NotFoundException.
     */
    public AlignmentPattern findAlignmentInRegion(float moduleSize, int estimatedX, int estimatedY, float allowanceFactor) throws NotFoundException {
        int allowance = (int) (allowanceFactor * moduleSize);
        int left = Math.max(0, estimatedX - allowance);
        BitMatrix grid = (BitMatrix) this.state;
        int regionWidth = Math.min(grid.getWidth() - 1, estimatedX + allowance) - left;
        float minimumSize = 3.0F * moduleSize;
        if (regionWidth < minimumSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        int top = Math.max(0, estimatedY - allowance);
        int regionHeight = Math.min(grid.getHeight() - 1, estimatedY + allowance) - top;
        if (regionHeight < minimumSize) {
            throw NotFoundException.getNotFoundInstance();
        }
        AlignmentPatternFinder search = new AlignmentPatternFinder(grid, left, top, regionWidth, regionHeight, moduleSize, (ResultPointCallback) this.owner);
        int startX = search.startX;
        int maxX = search.searchWidth + startX;
        int height = search.searchHeight;
        int middleY = height / 2 + search.startY;
        int[] stateCount = new int[3];
        // Rows are scanned outward from the middle, alternating below and above.
        for (int rowOffset = 0; rowOffset < height; rowOffset++) {
            // The offsets from middleY run 0, -1, +1, -2, +2 and so on.
            int row = ((rowOffset & 1) == 0 ? (rowOffset + 1) / 2 : -((rowOffset + 1) / 2)) + middleY;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int column;
            // Leading white pixels are skipped so that counting starts on black; stateCount holds
            // the black, white and black run lengths of a candidate.
            for (column = startX; column < maxX && !grid.get(column, row); column++) {}
            int currentState = 0;
            for (; column < maxX; column++) {
                if (grid.get(column, row)) {
                    if (currentState == 1) {
                        stateCount[1]++;
                    } else if (currentState == 2) {
                        if (search.isStateRatioValid(stateCount)) {
                            AlignmentPattern confirmed = search.crossCheckVertical(row, column, stateCount);
                            if (confirmed != null) {
                                return confirmed;
                            }
                        }
                        // When the ratio test or the cross-check fails, the window slides: the
                        // second black run becomes the first, and counting resumes in the white
                        // slot.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        currentState++;
                        stateCount[currentState]++;
                    }
                } else {
                    if (currentState == 1) {
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
            }
            // A pattern touching the right edge of the region is tested once more, with maxX as
            // its end column.
            if (search.isStateRatioValid(stateCount)) {
                AlignmentPattern confirmed = search.crossCheckVertical(row, maxX, stateCount);
                if (confirmed != null) {
                    return confirmed;
                }
            }
        }
        // With no confirmed pattern, the first entry of the finder's possibleCenters list is
        // returned; an empty list throws NotFoundException.
        ArrayList possibleCenters = search.possibleCenters;
        if (possibleCenters.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }
        return (AlignmentPattern) possibleCenters.get(0);
    }

    /**
     * Returns the codeword for the image row or, when that slot is empty, the nearest filled slot
     * within four rows, trying the lower index before the higher one at each distance. Example:
     * with minY 10 and row 20 empty, slots 9, 11, 8, 12 and so on are tried in that order.
     */
    public CodewordEntry getCodewordNearby(int imageRow) {
        CodewordEntry[] codewords = (CodewordEntry[]) this.owner;
        CodewordEntry codeword = codewords[imageRowToCodewordIndex(imageRow)];
        if (codeword != null) {
            return codeword;
        }
        for (int distance = 1; distance < 5; distance++) {
            int nearIndex = imageRowToCodewordIndex(imageRow) - distance;
            if (nearIndex >= 0) {
                CodewordEntry near = codewords[nearIndex];
                if (near != null) {
                    return near;
                }
            }
            nearIndex = imageRowToCodewordIndex(imageRow) + distance;
            if (nearIndex < codewords.length) {
                CodewordEntry near = codewords[nearIndex];
                if (near != null) {
                    return near;
                }
            }
        }
        return null;
    }

    /**
     * Coefficients are stored highest degree first, so degree 0 is the last element; for example
     * [3, 0, 1] gives 1 for degree 0 and 3 for degree 2.
     */
    public int getCoefficient(int degree) {
        int[] coefficients = (int[]) this.owner;
        return coefficients[coefficients.length - 1 - degree];
    }

    public int getDegree() {
        return ((int[]) this.owner).length - 1;
    }

    public int imageRowToCodewordIndex(int imageRow) {
        return imageRow - ((RowBounds) this.state).minY;
    }

    /**
     * The constructor trims leading zeros, so only the zero polynomial, stored as [0], starts with
     * 0.
     */
    public boolean isZero() {
        return ((int[]) this.owner)[0] == 0;
    }

    /**
     * Under CredentialStore.LOCK, records that a native bootstrap configuration may have been
     * sent. It requires no transaction record of any kind, no local credentials, a missing binding
     * and a stage matching the request. The flag is stored before returning, so
     * releaseNativeBootstrap keeps the stage afterwards.
     */
    public void markBootstrapConfigurationDispatched(PairingNetwork request) {
        synchronized (CredentialStore.LOCK) {
            requireNoPendingAny();
            requireMissingBinding(
                    CredentialStore.readCredentials((Context) this.state),
                    ((CredentialStore) this.owner).parseStoredBinding(),
                    false
            );
            Map pending = loadPendingMap("bootstrap");
            if (!matchesNativeBootstrap(pending, (byte[]) request.context, (byte[]) request.credentialStore)) {
                fail("bootstrap");
            }
            checkNativeBootstrap(pending, (byte[]) request.credentialStore);
            pending.put("configurationMayHaveDispatched", Boolean.TRUE);
            storeJsonState(stageRecordKey("bootstrap"), pending);
            CredentialStore.recordInvalid();
        }
    }

    /**
     * Checks a requested record against the local credentials, the stored binding and the current
     * record, and fills meta for later steps. Some accepted cases return early; any failed check
     * fails the kind's scope.
     */
    public void validatePending(
            String kind,
            LinkedHashMap requested,
            LinkedHashMap current,
            LinkedHashMap meta,
            Map arguments
    ) {
        try {
            CredentialStore store = (CredentialStore) this.owner;
            Context context = (Context) this.state;
            // A reset that is already terminal-confirmed can only be sent again unchanged. Any
            // other request may not claim the terminal state or change the owner binding.
            if (kind.equals("reset")) {
                if (current != null && Boolean.TRUE.equals(current.get("terminalConfirmed"))) {
                    requireSamePending(kind, requested, current);
                    return;
                }
                if (Boolean.TRUE.equals(requested.get("terminalConfirmed"))
                        || "terminalConfirmed".equals(requested.get("phase"))) {
                    fail(kind);
                }
                if (current != null && !valuesEqual(current.get("ownerBinding"), requested.get("ownerBinding"))) {
                    fail(kind);
                }
            }
            // The request id, door, public key and pin of a recovery record are fixed once it is
            // stored.
            if (kind.equals("recovery")) {
                if (current != null && (!valuesEqual(current.get("requestId"), requested.get("requestId"))
                        || !valuesEqual(current.get("doorUuid"), requested.get("doorUuid"))
                        || !valuesEqual(current.get("publicKey"), requested.get("publicKey"))
                        || !valuesEqual(current.get("certificatePin"), requested.get("certificatePin")))) {
                    fail(kind);
                }
                Map staged = loadPendingMap(kind);
                // Without a stage for this request id, the request must describe the current local
                // credentials and their own public key; with one, the requested key must be the
                // stage key.
                if (staged == null || !valuesEqual(staged.get("id"), requested.get("requestId"))) {
                    if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                            || !Arrays.equals(AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid"),
                                    (byte[]) requested.get("doorUuid"))
                            || !Arrays.equals(CredentialStore.toMemberId(AutoDoorUnlockSettings.getMemberIdBytes(context)),
                                    (byte[]) requested.get("targetMemberId"))
                            || !Arrays.equals(AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id"),
                                    (byte[]) requested.get("expectedCredentialId"))) {
                        fail(kind);
                    }
                    byte[] publicKey = (byte[]) AutoDoorUnlockSettings.loadCredentialBundle(context).owner;
                    if (!Arrays.equals(Arrays.copyOf(publicKey, publicKey.length), (byte[]) requested.get("publicKey"))) {
                        fail(kind);
                    }
                } else if (!Arrays.equals(publicKeyOf(kind), (byte[]) requested.get("publicKey"))) {
                    fail(kind);
                }
                // On the first write, a valid stored binding must share the door and pin; it is
                // kept as originalBinding, with preferOriginalRoute true when its baseUrl equals
                // the requested one. Otherwise the store must be empty and the device must have no
                // credentials.
                if (current == null) {
                    LinkedHashMap binding = store.loadBinding();
                    if ("valid".equals(binding.get("status"))) {
                        if (!valuesEqual(binding.get("doorUuid"), requested.get("doorUuid"))
                                || !valuesEqual(binding.get("certificatePin"), requested.get("certificatePin"))) {
                            fail(kind);
                        }
                        meta.put("originalBinding", binding);
                        meta.put("preferOriginalRoute", valuesEqual(binding.get("baseUrl"), requested.get("baseUrl")));
                    } else if (!"missing".equals(binding.get("status"))
                            || AutoDoorUnlockSettings.hasCompleteCredentials(context)) {
                        fail(kind);
                    }
                } else {
                    resolveOriginalBinding(meta, current);
                }
                // At most one kind of endpoint evidence may accompany a conditional request.
                int endpointEvidence = (arguments.get("verifiedEndpointSource") != null ? 1 : 0)
                        + (optionalBoolean("verifiedEndpointMissing", arguments) ? 1 : 0)
                        + (optionalBoolean("verifiedEndpointInvalid", arguments) ? 1 : 0);
                if (endpointEvidence > 1 || endpointEvidence > 0 && !optionalBoolean("conditional", arguments)) {
                    fail(kind);
                }
                // Each form of evidence pins the stored binding state. A source binding must match
                // it and sets preferOriginalRoute by baseUrl equality; missing requires status
                // missing and invalid requires status invalid, and both set preferOriginalRoute
                // FALSE.
                if (endpointEvidence > 0) {
                    LinkedHashMap binding = store.loadBinding();
                    if (arguments.get("verifiedEndpointSource") != null) {
                        LinkedHashMap source = CredentialStore.parseBinding(asMap(arguments.get("verifiedEndpointSource")));
                        if (!CredentialStore.bindingMatches(binding, source)) {
                            fail(kind);
                        }
                        meta.put("preferOriginalRoute", valuesEqual(requested.get("baseUrl"), source.get("baseUrl")));
                        return;
                    }
                    if (optionalBoolean("verifiedEndpointMissing", arguments)) {
                        if (!"missing".equals(binding.get("status"))) {
                            fail(kind);
                        }
                        meta.put("preferOriginalRoute", Boolean.FALSE);
                        return;
                    }
                    if (!"invalid".equals(binding.get("status"))) {
                        fail(kind);
                    }
                    meta.put("preferOriginalRoute", Boolean.FALSE);
                    return;
                }
            } else if (kind.equals("firmware")) {
                // Firmware needs complete local credentials for the same door; credentialId and
                // memberId are checked only when the request carries them.
                if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                        || !valuesEqual(requested.get("doorUuid"), AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid"))
                        || requested.get("credentialId") != null
                        && !valuesEqual(requested.get("credentialId"), AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id"))
                        || requested.get("memberId") != null
                        && !valuesEqual(CredentialStore.toMemberId(requested.get("memberId")),
                                CredentialStore.toMemberId(AutoDoorUnlockSettings.getMemberIdBytes(context)))) {
                    fail(kind);
                }
            } else if (kind.equals("takeover")) {
                // Takeover passes when the stored binding equals either side of the takeover, so
                // it passes both before and after the stored binding has moved to the target. The
                // key hash must match the local credential key.
                Map expectedBinding = asMap(requested.get("expectedBinding"));
                LinkedHashMap binding = store.loadBinding();
                if (!CredentialStore.bindingMatches(binding, expectedBinding)
                        && !CredentialStore.bindingMatches(binding, asMap(requested.get("targetBinding")))) {
                    fail(kind);
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] publicKey = (byte[]) AutoDoorUnlockSettings.loadCredentialBundle(context).owner;
                if (!valuesEqual(digest.digest(Arrays.copyOf(publicKey, publicKey.length)), requested.get("publicKeySha256"))) {
                    fail(kind);
                }
            } else if (kind.equals("reset") && requested.get("ownerBinding") != null) {
                // Reset with an owner binding: a new record must start in phase prepared with
                // dispatch not started, with no other transaction or member pairing and a stored
                // binding matching the owner. meta then captures the owner and the active key
                // alias, and later writes must keep the owner, the binding and the alias.
                Map ownerBinding = asMap(requested.get("ownerBinding"));
                if (current != null && Boolean.TRUE.equals(current.get("terminalConfirmed"))) {
                    requireSamePending(kind, requested, current);
                    return;
                }
                if (Boolean.TRUE.equals(requested.get("terminalConfirmed"))
                        || "terminalConfirmed".equals(requested.get("phase"))) {
                    fail(kind);
                }
                if (current == null) {
                    if (!"prepared".equals(requested.get("phase"))
                            || Boolean.TRUE.equals(requested.get("dispatchMayHaveStarted"))) {
                        fail(kind);
                    }
                    for (String otherKind : new String[] {
                        "bootstrap", "recovery", "firmware", "takeover", "self", "tls"
                    }) {
                        if (loadPendingState(otherKind) != null) fail(kind);
                    }
                    if (store.readRecord("member_pairing_v1") != null) {
                        fail(kind);
                    }
                    if (!CredentialStore.bindingMatches(store.loadBinding(), ownerBinding)) {
                        fail(kind);
                    }
                    meta.put("ownerBinding", ownerBinding);
                    meta.put("keyAlias", AutoDoorUnlockSettings.getActiveKeyAlias(context));
                    return;
                }
                if (!valuesEqual(current.get("ownerBinding"), requested.get("ownerBinding"))
                        || !CredentialStore.bindingMatches(store.loadBinding(), ownerBinding)
                        || !AutoDoorUnlockSettings.getActiveKeyAlias(context).equals(meta.get("keyAlias"))) {
                    fail(kind);
                }
            } else if (kind.equals("tls") && (!AutoDoorUnlockSettings.hasCompleteCredentials(context)
                    || !valuesEqual(requested.get("doorUuid"), AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid"))
                    || !valuesEqual(requested.get("credentialId"), AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id")))) {
                // A TLS rotation needs complete local credentials matching its door and credential
                // id.
                fail(kind);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public long createForTextureLayer(ViewCreationRequest request) {
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.createForTextureLayer(request);
        throw null;
    }

    @Override
    public void synchronizeToNativeViewHierarchy(boolean enabled) {
        ((io.flutter.plugin.platform.PlatformViewsController) ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.controller).synchronizeToNativeViewHierarchy = enabled;
    }

    /**
     * The bridge is set on both controllers' accessibility delegates, and
     * detachAccessibilityBridge detaches both as well.
     */
    @Override
    public void attachAccessibilityBridge(io.flutter.view.AccessibilityBridge bridge) {
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).accessibilityEventsDelegate.accessibilityBridge = bridge;
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).accessibilityEventsDelegate.accessibilityBridge = bridge;
    }

    /**
     * These per-view calls first pass the id to owner.h, then forward to the state controller's
     * channelHandler.
     */
    @Override
    public void offset(int viewId, double top, double left) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.offset(viewId, top, left);
    }

    @Override
    public void setDirection(int viewId, int direction) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.setDirection(viewId, direction);
    }

    @Override
    public boolean usesVirtualDisplay(int viewId) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        return ((io.flutter.plugin.platform.PlatformViewsController) this.state).usesVirtualDisplay(viewId);
    }

    @Override
    public void handleEvent(KeyEvent event, KeyEventCallback callback) {
        // Only ACTION_DOWN and ACTION_UP are forwarded. Other actions are reported
        // unhandled at once.
        int action = event.getAction();
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onHandled(false);
            return;
        }
        // processKey folds the code point through the dead-key state kept in owner, and its result
        // becomes the character field.
        Character character = ((DeadKeyState) this.owner).processKey(event.getUnicodeChar());
        boolean isKeyUp = action != KeyEvent.ACTION_DOWN;
        KeyEventSender sender = (KeyEventSender) this.state;
        DoorChannelHandler reply = new DoorChannelHandler(callback);
        ChannelState channel = sender.channel;
        HashMap message = new HashMap<>();
        message.put("type", isKeyUp ? "keyup" : "keydown");
        message.put("keymap", "android");
        message.put("flags", event.getFlags());
        // plainCodePoint is the character for meta state 0, ignoring modifiers, while codePoint
        // uses the event's own meta state.
        message.put("plainCodePoint", event.getUnicodeChar(0));
        message.put("codePoint", event.getUnicodeChar());
        message.put("keyCode", event.getKeyCode());
        message.put("scanCode", event.getScanCode());
        message.put("metaState", event.getMetaState());
        message.put("character", character.toString());
        message.put("source", event.getSource());
        message.put("deviceId", event.getDeviceId());
        message.put("repeatCount", event.getRepeatCount());
        // Sent through the sender's channel, with a handler built around callback for the reply.
        channel.send(message, new DoorChannelHandler(reply));
    }

    @Override
    public void h(int viewId) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).h(viewId);
    }

    /**
     * kind 21 serves a basic message channel: the payload is decoded and handed to the
     * HandlerBridge with a kind-20 reply wrapper, and a RuntimeException is logged and answered
     * with null. Other kinds serve a method channel; decodeCall runs before the try, so a decode
     * failure propagates, while a handler failure is logged and returned as an encoded error with
     * the message and stack trace.
     */
    @Override
    public void onBinaryMessage(ByteBuffer buffer, ByteReply reply) {
        switch (kind) {
            case 21: {
                ChannelState channel = (ChannelState) this.owner;
                try {
                    ((HandlerBridge) this.state).onMessage(((PayloadCodec) channel.codec).decode(buffer), new KeyConfig(20, this, reply));
                } catch (RuntimeException exception) {
                    Log.e("BasicMessageChannel#".concat((String) channel.name), "Failed to handle message", exception);
                    reply.send(null);
                }
                return;
            }
            default: {
                MessageChannel channel = (MessageChannel) this.owner;
                CallCodec codec = channel.codec;
                KeyConfig call = codec.decodeCall(buffer);
                try {
                    ((CommandHandler) this.state).onMethodCall(call, new MethodResult(1, this, reply));
                } catch (RuntimeException exception) {
                    Log.e("MethodChannel#" + channel.channelName, "Failed to handle method call", exception);
                    reply.send(codec.encodeError(exception.getMessage(), Log.getStackTraceString(exception)));
                }
                return;
            }
        }
    }

    @Override
    public void clearFocus(int viewId) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.clearFocus(viewId);
    }

    @Override
    public void onTouch(ViewTouch touch) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(touch.viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.onTouch(touch);
    }

    @Override
    public void detachAccessibilityBridge() {
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).detachAccessibilityBridge();
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).detachAccessibilityBridge();
    }

    @Override
    public void createForPlatformViewLayer(ViewCreationRequest request) {
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.createForPlatformViewLayer(request);
        throw null;
    }

    @Override
    public void resize(ViewResizeRequest request, ResizeCallback callback) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(request.viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.resize(request, callback);
    }

    @Override
    public void dispose(int viewId) {
        ((io.flutter.plugin.platform.PlatformViewsController2) this.owner).h(viewId);
        ((io.flutter.plugin.platform.PlatformViewsController) this.state).channelHandler.dispose(viewId);
    }

    /**
     * kind 18 removes the acknowledged configuration entry from the shared queue. Other kinds act
     * as the kind-20 wrapper made in onBinaryMessage: state is the ByteReply and owner the kind-21
     * instance, whose owner channel's codec encodes the reply.
     */
    @Override
    public void onReply(Object message) {
        switch (kind) {
            case 18: {
                ChannelState queue = (ChannelState) this.owner;
                ConcurrentLinkedQueue entries = (ConcurrentLinkedQueue) queue.entries;
                ConfigurationEntry configuration = (ConfigurationEntry) this.state;
                entries.remove(configuration);
                if (!((ConcurrentLinkedQueue) queue.entries).isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + configuration.generation);
                }
                return;
            }
            default:
                ((ByteReply) this.state).send(((PayloadCodec) ((ChannelState) ((KeyConfig) this.owner).owner).codec).encode(message));
                return;
        }
    }

    /**
     * Answers the keyboard-state channel. With no handler on the bridge it replies with the map in
     * state, an empty HashMap from the constructor. Otherwise only getKeyboardState is served,
     * with an unmodifiable view of the first responder's pressedKeys, and other names get
     * notImplemented.
     */
    @Override
    public void onMethodCall(KeyConfig call, MethodResult result) {
        ChannelState keyboard = (ChannelState) ((HandlerBridge) this.owner).handler;
        if (keyboard == null) {
            result.success((Map) this.state);
            return;
        }
        if (!((String) call.state).equals("getKeyboardState")) {
            result.notImplemented();
            return;
        }
        try {
            this.state = Collections.unmodifiableMap(((EmbedderKeyResponder) ((KeyResponder[]) keyboard.entries)[0]).pressedKeys);
        } catch (IllegalStateException exception) {
            result.error("error", exception.getMessage(), null);
        }
        result.success((Map) this.state);
    }

    /**
     * kind 0 prints a polynomial from the highest degree down, omitting zero terms and omitting a
     * coefficient of 1 except in the constant term. Example: [3, 0, 1] prints 3x^2 + 1. kind 27
     * prints one line per codeword slot, giving the index, then the row and value, blank when the
     * slot is empty.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                StringBuilder builder = new StringBuilder(getDegree() * 8);
                for (int degree = getDegree(); degree >= 0; degree--) {
                    int coefficient = getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            builder.append(" - ");
                            coefficient = -coefficient;
                        } else if (builder.length() > 0) {
                            builder.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            builder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x');
                            } else {
                                builder.append("x^");
                                builder.append(degree);
                            }
                        }
                    }
                }
                return builder.toString();
            }
            case 27: {
                try (Formatter formatter = new Formatter()) {
                    CodewordEntry[] codewords = (CodewordEntry[]) this.owner;
                    int row = 0;
                    for (CodewordEntry codeword : codewords) {
                        if (codeword == null) {
                            formatter.format("%3d:    |   %n", Integer.valueOf(row));
                        } else {
                            formatter.format("%3d: %3d|%3d%n", Integer.valueOf(row), Integer.valueOf(codeword.row),
                                    Integer.valueOf(codeword.value));
                        }
                        row++;
                    }
                    return formatter.toString();
                }
            }
            default:
                return super.toString();
        }
    }

    /**
     * Adds with the arrays aligned at the constant end: the longer array's extra leading
     * coefficients are copied, and the overlapping ones are summed in the field. Example: [1, 2,
     * 3] + [4, 5] gives [1, 6, 8]. A zero operand returns the other polynomial itself, not a copy.
     */
    public KeyConfig add(KeyConfig other) {
        PrimeField field = (PrimeField) this.state;
        if (!field.equals((PrimeField) other.state)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = (int[]) this.owner;
        int[] smaller = (int[]) other.owner;
        if (larger.length <= smaller.length) {
            int[] temp = larger;
            larger = smaller;
            smaller = temp;
        }
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int i = lengthDiff; i < larger.length; i++) {
            sum[i] = field.add(smaller[i - lengthDiff], larger[i]);
        }
        return new KeyConfig(field, sum);
    }

    /**
     * Scales each coefficient in the field; 0 returns the field's zero polynomial and 1 returns
     * this itself.
     */
    public KeyConfig multiply(int scalar) {
        int[] coefficients = (int[]) this.owner;
        PrimeField field = (PrimeField) this.state;
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int length = coefficients.length;
        int[] product = new int[length];
        for (int i = 0; i < length; i++) {
            product[i] = field.multiply(coefficients[i], scalar);
        }
        return new KeyConfig(field, product);
    }

    /**
     * Schoolbook product: coefficient i of this times coefficient j of other accumulates into
     * index i + j, giving length m + n - 1 before the constructor trims leading zeros. A zero
     * factor returns field.zero.
     */
    public KeyConfig multiply(KeyConfig other) {
        PrimeField field = (PrimeField) this.state;
        if (!field.equals((PrimeField) other.state)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (!isZero() && !other.isZero()) {
            int[] coefficients = (int[]) this.owner;
            int length = coefficients.length;
            int[] otherCoefficients = (int[]) other.owner;
            int otherLength = otherCoefficients.length;
            int[] product = new int[length + otherLength - 1];
            for (int i = 0; i < length; i++) {
                int coefficient = coefficients[i];
                for (int j = 0; j < otherLength; j++) {
                    int index = i + j;
                    product[index] = field.add(product[index], field.multiply(coefficient, otherCoefficients[j]));
                }
            }
            return new KeyConfig(field, product);
        }
        return field.zero;
    }

    /**
     * Argument lookup for a call. null arguments give null, a Map uses get, and a JSONObject uses
     * opt, which returns null for a missing key; any other argument type throws
     * ClassCastException.
     */
    public Object argument(String key) {
        Object arguments = this.owner;
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (!(arguments instanceof JSONObject)) {
            throw new ClassCastException();
        }
        return ((JSONObject) arguments).opt(key);
    }

    /**
     * Sets only kind and leaves state and owner null for the caller to fill, as getInstance does.
     */
    public KeyConfig(int kind, boolean marker) {
        this.kind = kind;
    }

    /**
     * Installs a ChannelCallback of kind 14 pointing at this instance as the bridge's handler,
     * replacing any handler already there.
     */
    public KeyConfig(InputTarget target, HandlerBridge bridge) {
        kind = 24;
        this.state = target;
        this.owner = bridge;
        bridge.handler = new ChannelCallback(14, this);
    }

    /**
     * Transaction role: keeps the application context rather than the one passed in, together with
     * the store through which every record is read and written.
     */
    public KeyConfig(Context context, CredentialStore store) {
        kind = 2;
        state = context.getApplicationContext();
        this.owner = store;
    }

    /**
     * Key-event role: a fresh DeadKeyState per instance carries dead-key state between handleEvent
     * calls.
     */
    public KeyConfig(KeyEventSender sender) {
        kind = 11;
        owner = new DeadKeyState();
        this.state = sender;
    }

    /**
     * Keyboard-state role: starts with an empty map, which onMethodCall returns while no handler
     * is attached.
     */
    public KeyConfig(HandlerBridge bridge) {
        kind = 14;
        this.owner = bridge;
        state = new HashMap<>();
    }

    /**
     * Polynomial role. An empty array throws. Leading zeros are dropped, an all-zero array becomes
     * [0], and an array with no leading zero is kept as is rather than copied. Example: [0, 0, 5,
     * 1] becomes [5, 1].
     */
    public KeyConfig(PrimeField field, int[] coefficients) {
        kind = 0;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.state = field;
        int length = coefficients.length;
        int firstNonZero = 1;
        if (length > 1 && coefficients[0] == 0) {
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.owner = new int[]{0};
            } else {
                int trimmedLength = length - firstNonZero;
                int[] trimmed = new int[trimmedLength];
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmedLength);
                this.owner = trimmed;
            }
        } else {
            this.owner = coefficients;
        }
    }

    /**
     * Codeword table for rows minY to maxY inclusive. Example: with minY 10 and maxY 19 it has 10
     * slots, and row 15 maps to index 5.
     */
    public KeyConfig(RowBounds bounds) {
        kind = 27;
        state = new RowBounds(bounds);
        owner = new CodewordEntry[bounds.maxY - bounds.minY + 1];
    }

    /**
     * Text-input role: on TIRAMISU and later the view is prepared first, and callback.target is
     * pointed at this instance.
     */
    public KeyConfig(View view, InputMethodManager inputMethodManager, ChannelCallback callback) {
        kind = 9;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            InputCompat.prepare(view);
        }
        this.owner = view;
        this.state = inputMethodManager;
        callback.target = this;
    }

    /**
     * Method-call role: state is the method name and owner the arguments, which is how
     * dispatchTransaction and argument read them.
     */
    public KeyConfig(Object arguments, String method) {
        kind = 22;
        this.state = method;
        this.owner = arguments;
    }

    /**
     * Cache role: owner is a kind-25 instance that holds a ReentrantLock and a LinkedHashMap.
     */
    public KeyConfig(CacheSource source) {
        kind = 26;
        KeyConfig cache = new KeyConfig(25);
        this.state = source;
        owner = cache;
    }

    /**
     * Image role: kind 13 also builds a WhiteRectangleDetector, whose constructor can throw
     * NotFoundException for the image; other kinds keep only the matrix.
     */
    public KeyConfig(BitMatrix image, int kind) throws NotFoundException {
        this.kind = kind;
        switch (kind) {
            case 13:
                this.state = image;
                owner = new WhiteRectangleDetector(image);
                return;
            default:
                this.state = image;
                return;
        }
    }

    /**
     * Kind 25 gets a lock and an insertion-ordered map; any other kind gets a LongSparseArray and
     * a PriorityQueue.
     */
    public KeyConfig(int kind) {
        this.kind = kind;
        switch (kind) {
            case 25:
                state = new ReentrantLock();
                owner = new LinkedHashMap<>();
                return;
            default:
                state = new LongSparseArray<>();
                owner = new PriorityQueue<>();
                return;
        }
    }

    /**
     * Opens one JSON method channel per kind: flutter/platform for 16, flutter/textinput for 19
     * and flutter/localization for any other kind. The channel is kept in state, and its handler
     * points back at this instance.
     */
    public KeyConfig(FlutterBinaryMessenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 16: {
                HandlerBridge handler = new HandlerBridge(29, this);
                MessageChannel channel = new MessageChannel(messenger, "flutter/platform", JsonCallCodec.INSTANCE);
                state = channel;
                channel.setMethodCallHandler(handler);
                return;
            }
            case 19: {
                ChannelCallback handler = new ChannelCallback(12, this);
                MessageChannel channel = new MessageChannel(messenger, "flutter/textinput", JsonCallCodec.INSTANCE);
                state = channel;
                channel.setMethodCallHandler(handler);
                return;
            }
            default: {
                HandlerBridge handler = new HandlerBridge(26, this);
                MessageChannel channel = new MessageChannel(messenger, "flutter/localization", JsonCallCodec.INSTANCE);
                state = channel;
                channel.setMethodCallHandler(handler);
                return;
            }
        }
    }

    /**
     * Registers a standard-codec handler on flutter/processtext that points back at this instance,
     * which keeps the PackageManager in state; the channel object itself is not stored.
     */
    public KeyConfig(FlutterBinaryMessenger messenger, PackageManager packageManager) {
        kind = 17;
        ChannelCallback handler = new ChannelCallback(4, this);
        this.state = packageManager;
        new MessageChannel(messenger, "flutter/processtext", StandardCallCodec.INSTANCE).setMethodCallHandler(handler);
    }

    /**
     * Key-pair holder: the alias in state and a copy of the public key in owner, matching how
     * promotePending reads the staged key pair.
     */
    public KeyConfig(String alias, byte[] publicKey) {
        kind = 1;
        this.state = alias;
        owner = Arrays.copyOf(publicKey, publicKey.length);
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping it. The cast to T is erased
     * at runtime, and the RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
