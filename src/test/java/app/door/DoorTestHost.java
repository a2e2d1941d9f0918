package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContentProviderClient;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import app.channels.MethodResult;
import app.door.embedding.LocalBinaryMessenger;
import app.door.standin.KeystoreStandIn;
import app.door.transaction.KeyConfig;
import app.messaging.CodecException;
import app.messaging.StandardCallCodec;

import com.example.myapplication.FlutterDoorActivity;
import com.example.myapplication.RefuApplication;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shared setup of the tests and the example run. Robolectric creates the application and the
 * providers from the manifest; this starts FlutterDoorActivity as Android would, plays the Dart
 * UI's side of the channels, and does what Robolectric leaves to Android: it hands started and
 * stopped service intents to their services.
 */
public final class DoorTestHost {
    /** The LAN target while no door stand-in runs. */
    static final String NO_DOOR = "127.0.0.1:1";

    static {
        // Robolectric has no Android Keystore: the stand-in provider, once per class loader.
        KeystoreStandIn.install();
        // No run or test dials a door's own (private) address: without a door stand-in, the LAN and
        // SoftAP sockets go to a closed port of this machine.
        System.setProperty(LocalHttpsClient.LAN_TARGET_PROPERTY, NO_DOOR);
        // Only the SoftAP host is set, so any SoftAP socket reaches loopback on whatever port the
        // app dials.
        System.setProperty("refu.door.softap.host", "127.0.0.1");
    }

    /** An answer to a Dart call, or a platform-to-Dart message, as Dart sees it. */
    public static final class Reply {
        /**
         * Exactly one of three kinds. value is set only for "success"; code, message and details
         * only for "error". Every other field is null.
         */
        public final String kind; // "success", "error" or "notImplemented"
        public final Object value;
        public final String code;
        public final String message;
        public final Object details;

        Reply(String kind, Object value, String code, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success " + format(value);
                case "error":
                    return "error " + code + " " + format(message) + " " + format(details);
                default:
                    return kind;
            }
        }
    }

    /**
     * The host drives one activity; a second start() builds another activity and a separate host.
     */
    public final ActivityController<FlutterDoorActivity> controller;
    public final FlutterDoorActivity activity;
    public final LocalBinaryMessenger messenger;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every service start handed to a service, in order (the example run prints the app's own). */
    public final List<Intent> startedServices = new ArrayList<>();
    /**
     * One counter for all services: ids start at 1 and grow with every delivered start. A host
     * never resets it.
     */
    private int startId;

    private DoorTestHost(ActivityController<FlutterDoorActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Holds only while the activity's messenger is a LocalBinaryMessenger; any other messenger
        // fails here with ClassCastException.
        this.messenger = (LocalBinaryMessenger) activity.getBinaryMessenger();
    }

    /**
     * Starts the app: the manifest's content providers (Android creates them at process start;
     * Robolectric only on first use), then the launcher activity (created, started, resumed).
     */
    public static DoorTestHost start() {
        // Providers come first, so the activity's startup finds them already created, as after a
        // real process start.
        startProviders();
        // setup() creates, starts and resumes the activity. The settle after it runs work posted
        // during startup before the first call.
        DoorTestHost host = new DoorTestHost(Robolectric.buildActivity(FlutterDoorActivity.class).setup());
        host.settle();
        return host;
    }

    /** Creates every content provider the manifest declares, through the content resolver. */
    public static void startProviders() {
        Application application = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers;
        try {
            providers = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package means the test manifest does not describe this app. Setup cannot
            // go on.
            throw new IllegalStateException(e);
        }
        for (ProviderInfo provider : providers) {
            ContentProviderClient client =
                    application.getContentResolver().acquireContentProviderClient(provider.authority);
            // Acquiring a client is enough to create the provider, so the client is closed at
            // once. It is null when nothing serves the authority.
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * The next process start on the same storage: a fresh RefuApplication, created as Android
     * creates one (base context attached, then onCreate). Static state that a new process would
     * not have must be reset by the caller first.
     */
    public static RefuApplication startNextProcess() {
        Application current = RuntimeEnvironment.getApplication();
        RefuApplication next = new RefuApplication();
        // attachBaseContext is protected, hence reflection. Sharing the current base context gives
        // the new application the same files and preferences. It is not installed as the runtime's
        // application.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ClassParameter.from(Context.class, current.getBaseContext()));
        next.onCreate();
        return next;
    }

    /** Calls a method as the Dart UI does and settles; null while the answer is still pending. */
    public Reply call(String channel, String method, Object arguments) {
        // The one-element array lets the listener store the answer. It stays null when the answer
        // comes after settle, for example from a background thread.
        Reply[] answer = new Reply[1];
        invoke(channel, method, arguments, reply -> answer[0] = reply);
        settle();
        return answer[0];
    }

    /** Settles repeatedly (real time passing for background threads) until done or timeoutMs. */
    public boolean await(BooleanSupplier done, long timeoutMs) {
        // The deadline is on the wall clock: background threads run in real time, and settle only
        // drives the main looper and the hooks.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Settles before checking, so an already true condition returns true even with a
            // timeout of 0.
            settle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the condition as not
                // reached.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public interface ReplyListener {
        void onReply(Reply reply);
    }

    /** Sends a Dart method call; listener gets the answer whenever it arrives. */
    public void invoke(String channel, String method, Object arguments, ReplyListener listener) {
        invoke(messenger, channel, method, arguments, listener);
    }

    public static void invoke(LocalBinaryMessenger messenger, String channel, String method, Object arguments,
                              ReplyListener listener) {
        messenger.invokeFromDart(channel, method, arguments, new MethodResult() {
            @Override
            public void success(Object result) {
                listener.onReply(new Reply("success", result, null, null, null));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                listener.onReply(new Reply("error", null, errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                listener.onReply(new Reply("notImplemented", null, null, null, null));
            }
        });
    }

    /** Decodes a platform-to-Dart message: a method call, or (eventChannel) an event envelope. */
    public static String describe(ByteBuffer message, boolean eventChannel) {
        StandardCallCodec codec = StandardCallCodec.INSTANCE;
        // A null message stands for the end of an event stream, not a decoding failure.
        if (message == null) {
            return "endOfStream";
        }
        if (eventChannel) {
            try {
                return "event " + format(codec.decodeEnvelope(message));
            } catch (CodecException e) {
                return "event error " + e.code + " " + format(e.getMessage()) + " " + format(e.details);
            }
        }
        KeyConfig call = codec.decodeCall(message);
        return call.state + " " + format(call.owner);
    }

    /** Runs the main looper's due tasks and delivers service intents, until nothing is left. */
    public void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Loops until a whole round changes nothing. Each step can post looper tasks, queue
        // service intents or create BLE, companion or LAN work for the others.
        boolean progressed = true;
        while (progressed) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each hook reports whether it did anything. |= keeps progress already seen in this
            // round.
            progressed = BleDoorSetup.drainBleWork();
            // Android's part: a companion association the app asked for gets its chooser.
            progressed |= AndroidPart.offerCompanionChooser();
            progressed |= LanDoor.answerDiscovery();
            Intent started;
            // Starts are delivered in the order they were issued. A start may queue further starts
            // or stops, which the next round handles.
            while ((started = application.getNextStartedService()) != null) {
                deliverStart(started);
                progressed = true;
            }
            Intent stopped;
            while ((stopped = application.getNextStoppedService()) != null) {
                // A stop for a service that is not running does nothing.
                destroy(className(stopped));
                progressed = true;
            }
            // Iterates over a copy because destroy removes entries from the map.
            for (String name : new ArrayList<>(services.keySet())) {
                // A service that stopped itself is destroyed as Android would destroy it.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroy(name);
                    progressed = true;
                }
            }
        }
    }

    /** Lets ms of the main looper's clock pass, running what falls due, then settles. */
    public void advance(long ms) {
        // Moves only the looper's clock, not the wall clock, so delayed main-thread tasks fall due
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    @SuppressWarnings("unchecked")
    private void deliverStart(Intent intent) {
        // Recorded before delivery, so the start is listed even when the service class cannot be
        // found.
        startedServices.add(intent);
        String name = className(intent);
        ServiceController<? extends Service> running = services.get(name);
        // One controller per class name. The first start creates the service, later starts reuse
        // it, and after a destroy the next start creates a fresh one.
        if (running == null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service " + name, e);
            }
            running = Robolectric.buildService(type, intent).create();
            services.put(name, running);
        }
        // Flags 0. Each start gets the next id, so a service sees ids rising across starts.
        running.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroy(String name) {
        // Removed before destroying, so a start queued meanwhile builds a new instance.
        ServiceController<? extends Service> running = services.remove(name);
        if (running != null) {
            running.destroy();
        }
    }

    private static String className(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        // An intent without a component is resolved to the service the manifest matches to it.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0).serviceInfo.name;
    }

    /**
     * Makes and promotes an active credential as the Dart UI does after a member pairing, through
     * refu.door/credentials: the pending pairing kept, its key staged, the pairing transcript
     * signed, the pairing approved (conditional on the first record), the credential promoted, the
     * pending record cleared. Returns the active public key (65-byte uncompressed P-256 point).
     */
    public byte[] promoteCredential(byte[] doorUuid, byte[] memberId, byte[] credentialId, byte[] pairingId,
                                    String baseUrl, byte[] certificatePin) {
        Map<String, Object> pending = new HashMap<>();
        pending.put("phase", "exchanged");
        pending.put("baseUrl", baseUrl);
        pending.put("generation", 1);
        pending.put("certificatePin", certificatePin);
        pending.put("doorUuid", doorUuid);
        pending.put("pairingId", pairingId);
        pending.put("pairingSecret", new byte[32]);
        pending.put("serverNonce", new byte[16]);
        pending.put("memberId", memberId);
        pending.put("exchangeClientRequestId", new byte[16]);
        pending.put("exchangeCode", "123456");
        for (String flag : new String[] {"claimStarted", "claimTransportUnknown", "claimProbeRequired",
                "approvalConfirmed", "completeTransportUnknown"}) {
            pending.put(flag, false);
        }
        pending.put("expiresAtMs", 4102444800000L);
        // First retain stores the record in its "exchanged" phase; the approved record later
        // replaces it.
        expectSuccess(call("refu.door/credentials", "retainPendingMemberPairing", pending));
        Map<String, Object> pairing = new HashMap<>();
        pairing.put("pairingId", pairingId);
        byte[] publicKey = (byte[]) expectSuccess(call("refu.door/credentials", "stagePairingKey", pairing));
        // 105-byte transcript: the 9 ASCII bytes "RFPAIR-V1" at 0 to 8, then the first 16 bytes of
        // pairingId at 9 to 24, and 80 zero bytes. pairingId needs at least 16 bytes, or arraycopy
        // throws.
        byte[] transcript = Arrays.copyOf("RFPAIR-V1".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 105);
        System.arraycopy(pairingId, 0, transcript, 9, 16);
        pairing.put("transcript", transcript);
        expectSuccess(call("refu.door/credentials", "signStagedPairing", pairing));
        // The approved record repeats every pending field and changes only those set below.
        Map<String, Object> approved = new HashMap<>(pending);
        approved.put("phase", "approved");
        approved.put("pendingCredentialId", credentialId);
        approved.put("claimStarted", true);
        approved.put("approvalConfirmed", true);
        approved.put("conditional", true);
        // The second retain names the stored record it expects to replace, as the conditional
        // approval requires.
        approved.put("expectedPending", pending);
        expectSuccess(call("refu.door/credentials", "retainPendingMemberPairing", approved));
        Map<String, Object> promote = new HashMap<>();
        promote.put("pairingId", pairingId);
        promote.put("doorUuid", doorUuid);
        promote.put("memberId", memberId);
        promote.put("credentialId", credentialId);
        expectSuccess(call("refu.door/credentials", "promoteStagedPairing", promote));
        // Cleared last, once the credential is promoted.
        expectSuccess(call("refu.door/credentials", "clearPendingMemberPairing", null));
        return publicKey;
    }

    private static Object expectSuccess(Reply reply) {
        // A null reply, meaning still pending after settle, fails like an error.
        if (reply == null || !"success".equals(reply.kind)) {
            throw new AssertionError("credential call answered " + reply);
        }
        return reply.value;
    }

    /** JSON-like text of a decoded value; byte arrays as <hex> (long ones cut). */
    public static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled.
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n") + '"';
        }
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // Long arrays (images, files) show their first 32 bytes and their length.
            return bytes.length <= 64 ? "<" + hex(bytes) + ">"
                    : "<" + hex(Arrays.copyOf(bytes, 32)) + "... " + bytes.length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) {
                    out.append(", ");
                }
                // Keys print as quoted strings, so an integer key 1 and a string key "1" look
                // alike.
                out.append(format(String.valueOf(entry.getKey()))).append(": ").append(format(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) {
                    out.append(", ");
                }
                out.append(format(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        }
        if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        }
        if (value instanceof float[]) {
            return Arrays.toString((float[]) value);
        }
        return String.valueOf(value);
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lowercase, high nibble first; & 0xf drops sign extension, so (byte) 0xE9 gives "e9".
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    public static byte[] unhex(String hex) {
        // Two hex digits per byte. An odd trailing digit is ignored, and a non-hex digit throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values above 127 wrap in the cast: "e9" parses to 233 and is stored as -23.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
