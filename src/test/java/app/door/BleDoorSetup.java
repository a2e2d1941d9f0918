package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import door.BleDoor;
import door.DoorAccessService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Sets up the BLE door stand-in ({@code {"door": {...}}} lines and tests) and plays the user's
 * answer to a permission prompt ({@code {"permissions": "grant"|"deny"}}).
 */
public final class BleDoorSetup {
    /**
     * The prompt answered last; getLastRequestedPermission keeps returning it afterwards, so this
     * stops the same request from being answered twice.
     */
    private static ShadowActivity.PermissionsRequest answered;

    private BleDoorSetup() {
    }

    /**
     * Fields: present (true), advertising (true), paired (true: the door trusts the app's active
     * credential, read through refu.door/credentials as pairing handed it over), publicKey (hex:
     * trust this key instead), refusal (failure code answered to a valid proof), flags, mtu (the largest MTU the door grants), address.
     */
    public static BleDoor door(DoorTestHost host, Map<String, Object> spec) {
        // One door at a time: the earlier one goes out of range, as Android sees it.
        if (BleDoor.current != null && BleDoor.current.context == RuntimeEnvironment.getApplication()) {
            BleDoor.current.leave();
        }
        BleDoor door = new BleDoor(host.activity, (String) spec.getOrDefault("address", BleDoor.DEFAULT_ADDRESS));
        DoorAccessService access = new DoorAccessService();
        door.add(access);
        // Pairing is on unless "paired" is exactly Boolean.FALSE; a missing key or any other value
        // pairs the door.
        if (!Boolean.FALSE.equals(spec.get("paired"))) {
            DoorTestHost.Reply metadata = host.call("refu.door/credentials", "activeCredentialMetadata", null);
            DoorTestHost.Reply key = host.call("refu.door/credentials", "activePublicKey", null);
            // Without an active credential the replies lack a Map or a byte[], and the door then
            // stays unpaired and only logs it, so setup still succeeds.
            if (metadata != null && metadata.value instanceof Map && key != null && key.value instanceof byte[]) {
                Map<?, ?> credential = (Map<?, ?>) metadata.value;
                access.pair((byte[]) credential.get("doorUuid"), (byte[]) credential.get("memberId"),
                        (byte[]) credential.get("credentialId"), (byte[]) key.value);
                door.log("paired with credential " + DoorTestHost.hex(access.credentialId));
            } else {
                door.log("no active credential to pair with");
            }
        }
        // Applied after pairing, so a given publicKey replaces the paired credential's key and the
        // door refuses the app's proof.
        if (spec.get("publicKey") instanceof String) {
            access.publicKey = DoorTestHost.unhex((String) spec.get("publicKey"));
        }
        if (spec.get("refusal") instanceof Number) access.refusal = ((Number) spec.get("refusal")).intValue();
        if (spec.get("flags") instanceof Number) access.flags = ((Number) spec.get("flags")).intValue();
        // The cap on the MTU the door grants; 23 makes the signed check-in request go out in 6
        // frames in BleDoorTest.
        if (spec.get("mtu") instanceof Number) door.maxMtu = ((Number) spec.get("mtu")).intValue();
        // Present unless explicitly false; an absent door still gets its service data but never
        // advertises, so a scan finds nothing.
        door.present = !Boolean.FALSE.equals(spec.get("present"));
        // Taken after every access field above is set.
        door.serviceData.put(BleConnection.serviceUuid, access.advertisement());
        if (door.present && !Boolean.FALSE.equals(spec.get("advertising"))) door.advertise();
        return door;
    }

    /**
     * Waits until the door links' background work (the proof signed on BleConnection's executor)
     * is done; true when that posted work to the main looper.
     */
    public static boolean drainBleWork() {
        // The manual controller's session and the shared connection each have an executor; both
        // are drained, and a null one is skipped.
        ManualDoorController manual = ManualDoorController.instance;
        boolean posted = false;
        for (BleConnection connection : new BleConnection[] {manual == null ? null : manual.session, BleConnection.instance}) {
            if (connection == null) continue;
            try {
                // An empty task queued after the earlier work; get returns once the executor
                // reaches it, within 5 s. A stopped executor or a timeout skips this connection
                // instead of failing the caller.
                connection.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            } catch (Exception stopped) {
                continue;
            }
            // A main looper that is no longer idle means the finished work posted a callback,
            // which the caller still has to run.
            posted |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
        return posted;
    }

    /** Grants the Bluetooth permissions without a prompt (the user allowed them earlier). */
    public static void grantBluetooth() {
        // Granted on the application, so the app's permission checks pass and no prompt is
        // recorded on the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The user answers the activity's last permission prompt; false when none is open. */
    public static boolean answerPermissions(DoorTestHost host, boolean grant) {
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Null means no prompt was ever opened; the already answered request means the open prompt
        // has had its answer, and a second dispatch would deliver a second result.
        if (request == null || request == answered) return false;
        answered = request;
        Application application = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // The grant state changes before the result is dispatched, so checks made while
            // handling the result see the user's answer.
            if (grant) shadowOf(application).grantPermissions(request.requestedPermissions[i]);
            else shadowOf(application).denyPermissions(request.requestedPermissions[i]);
            if (Manifest.permission.POST_NOTIFICATIONS.equals(request.requestedPermissions[i])) {
                // Android 13 and later: the app's notifications are on exactly while this is granted.
                shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
            }
            // One result per requested name, in the same order.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As Android answers: through the activity's result dispatch, which also ends the request in progress.
        Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchActivityResult is not public API, so it is called through reflection; the
        // "@android:requestPermissions:" who string marks the result as a permission answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, host.activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // Runs the main looper so the replies that waited on the prompt are delivered before this
        // returns.
        host.settle();
        return true;
    }
}
