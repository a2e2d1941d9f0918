package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's and the user's part where the activity asked the system for something:
 * activity results (scanner, document picker, companion chooser), the biometric prompt and the
 * companion chooser's offer. Used by the example run's line forms and by the tests.
 */
public final class AndroidPart {
    /**
     * The last intent-sender request already answered, so the same request is never answered
     * twice.
     */
    private static ShadowActivity.IntentSenderRequest answeredSender;
    /**
     * The last callback already offered a chooser, so each callback gets one offer.
     */
    private static CompanionDeviceManager.Callback offeredCallback;
    /**
     * The presence address last printed, so printScreens prints only changes.
     */
    private static String observedShown;
    private static final Map<String, Object> REPLIED = new ConcurrentHashMap<>();
    /**
     * Volatile, so a reader on another thread sees the latest answer written.
     */
    private static volatile Object latest;

    private AndroidPart() {
    }

    /**
     * Hands a result to the request that waits for one: an unanswered intent-sender request (the
     * companion chooser) first, else the activity started for a result last. Prints and returns
     * its request code, or -1 when nothing waits.
     */
    public static int deliverResult(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
        ShadowActivity.IntentForResult started = null;
        // A new intent-sender request takes priority. One already answered falls through to the
        // started activities.
        if (sender != null && sender != answeredSender) {
            answeredSender = sender;
        } else if ((started = shadow.getNextStartedActivityForResult()) == null) {
            return -1;
        }
        // The code comes from whichever request was picked.
        int requestCode = started == null ? sender.requestCode : started.requestCode;
        System.out.println(".. result " + resultCode + " to request " + requestCode);
        shadow.callOnActivityResult(requestCode, resultCode, data);
        return requestCode;
    }

    /**
     * The example run's activity-result line: {"resultCode": -1 (default) or 0, and one of
     * "scan": text, "document": {"$bytes": hex} (with "size": zero-padded to that length),
     * "association": a device address, or true for the one the chooser lists}. Prints where it
     * went; false when nothing waits.
     */
    public static boolean activityResult(Activity activity, JSONObject spec) throws Exception {
        int resultCode = spec.optInt("resultCode", Activity.RESULT_OK);
        Intent data = null;
        if (spec.has("scan")) {
            data = scanned(spec.getString("scan"));
        } else if (spec.has("document")) {
            byte[] bytes = (byte[]) DoorAppExample.toJava(spec.get("document"));
            // Pads with zeros up to size but never truncates. Three bytes with size 5 give five
            // bytes, and size 2 keeps three.
            data = document(Arrays.copyOf(bytes, Math.max(bytes.length, spec.optInt("size"))));
        } else if (spec.has("association")) {
            Object chosen = spec.get("association");
            // A non-string value such as true takes the address the app's request filtered for.
            data = associated(chosen instanceof String ? (String) chosen : listedDevice());
        }
        // With none of the three keys, data stays null and the result carries no intent.
        return deliverResult(activity, resultCode, data) >= 0;
    }

    /**
     * Prints each screen the app started (settings, share sheet, pickers) and a change of the
     * companion device the system observes for the app, as the example shows them.
     */
    public static void printScreens() {
        String observed = companionManager().getLastObservingDevicePresenceDeviceAddress();
        if (observed != null && !observed.equals(observedShown)) {
            System.out.println(".. companion presence observed: " + observed);
        }
        // Updated even to null, so an address that goes away and comes back prints again.
        observedShown = observed;
        Intent screen;
        // Started activities are taken off the queue, so each screen prints once.
        while ((screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String text = screen.getAction() + (screen.getData() == null ? "" : " " + screen.getData())
                    + (screen.getComponent() == null ? "" : " " + screen.getComponent().getClassName());
            // A share sheet wraps the shared intent in EXTRA_INTENT; its action, type and stream
            // are printed.
            Intent shared = screen.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (shared != null) {
                text += " [" + shared.getAction() + " " + shared.getType() + " "
                        + shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) + "]";
            }
            System.out.println(".. screen " + text);
        }
    }

    /** Keeps the latest answer with a value and the fields of each map answer, for "$reply" values. */
    public static void remember(Object answer) {
        // A null answer leaves the previous latest answer in place.
        if (answer != null) latest = answer;
        if (answer instanceof Map) {
            ((Map<?, ?>) answer).forEach((key, value) -> {
                // ConcurrentHashMap refuses null values, so null fields are skipped and earlier
                // values stay.
                if (value != null) REPLIED.put(String.valueOf(key), value);
            });
        }
    }

    /** "$reply": the latest answer with a value; "$reply.<field>": that field of the latest map answer that had it. */
    public static Object replied(String reference) {
        // The prefix is cut by length, so any reference other than "$reply" must start with
        // "$reply.".
        return reference.equals("$reply") ? latest : REPLIED.get(reference.substring("$reply.".length()));
    }

    /** The scanner screen's answer: the scanned text as the scanner library returns it. */
    public static Intent scanned(String text) {
        return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    /** The document picker's answer: a content URI whose stream holds the given bytes. */
    public static Intent document(byte[] bytes) {
        // nanoTime keeps each URI distinct, so a later document does not replace an earlier one's
        // stream.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked-"
                + System.nanoTime() + ".bin");
        // Each open gets a fresh stream over the same bytes, so the URI can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The companion chooser's answer: the system now holds an association with the address. */
    public static Intent associated(String address) {
        // The association is recorded before the result is delivered, so it already exists when
        // the app handles the result.
        companionManager().addAssociation(address);
        return new Intent();
    }

    /** The device the companion chooser lists: the address the app's request filters for. */
    public static String listedDevice() {
        AssociationRequest request = companionManager().getLastAssociationRequest();
        // Only the first filter is read, and it must be a BluetoothLeDeviceFilter or the cast
        // throws.
        return ((BluetoothLeDeviceFilter) request.getDeviceFilters().get(0)).getScanFilter().getDeviceAddress();
    }

    /**
     * Android's side of CompanionDeviceManager.associate: once the app asked, the system shows its
     * chooser, handing the app the IntentSender to launch. Returns true when it offered one.
     */
    public static boolean offerCompanionChooser() {
        CompanionDeviceManager.Callback callback = companionManager().getLastAssociationCallback();
        // Each association callback is offered a chooser only once.
        if (callback == null || callback == offeredCallback) {
            return false;
        }
        offeredCallback = callback;
        Context app = RuntimeEnvironment.getApplication();
        Intent chooser = new Intent("android.companion.DEVICE_CHOOSER").setPackage("com.android.companiondevicemanager");
        // The app gets the sender here and launches it. The launch becomes the intent-sender
        // request that deliverResult answers.
        callback.onAssociationPending(
                PendingIntent.getActivity(app, 0, chooser, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return true;
    }

    /**
     * The user's answer to the biometric prompt: "success" (a recognised finger), "cancel" (the
     * negative button) or "error" (the system's error, e.g. too many attempts). Returns false when
     * no prompt is showing.
     */
    public static boolean answerPrompt(String answer) {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt == null) {
            return false;
        }
        switch (answer) {
            case "success":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                return true;
            case "cancel": {
                // The prompt's negative button runs its listener on its executor and ends the session.
                Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                Executor executor = ReflectionHelpers.getField(button, "executor");
                DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                // The session is cleared before the listener runs, so no prompt is current when
                // the app reacts.
                ReflectionHelpers.setStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession", null);
                executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
                return true;
            }
            // Any answer other than success or cancel counts as error.
            default:
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
                return true;
        }
    }

    private static ShadowCompanionDeviceManager companionManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CompanionDeviceManager.class));
    }
}
