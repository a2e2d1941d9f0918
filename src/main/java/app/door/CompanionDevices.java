/*
 * Links the saved door's Bluetooth LE address to the platform companion device manager on Android
 * 12 and later. associateDevice asks the system to associate exactly that address. syncObservation
 * starts or stops presence observation of the matching association, depending on the diagnostic
 * scan switch and the auto unlock setting. isAssociated reports whether such an association
 * exists. Each entry point reloads the saved door from KnownDoorStore and matches associations by
 * address with LanPairingHelper.isSameAddress, so nothing is cached between calls.
 */
package app.door;

import android.bluetooth.le.ScanFilter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.example.myapplication.AutoDoorUnlockService;

public abstract class CompanionDevices {

    /**
     * Returns true once the request is handed to the system; the outcome arrives later through
     * callback on the main looper, not through this value. False means no request was sent: older
     * platform, null context, no saved door or no manager.
     */
    public static boolean associateDevice(Context context, CompanionAssociationCallback callback) {
        if (!LanPairingHelper.isAndroid12OrLater(Build.VERSION.SDK_INT) || context == null) {
            return false;
        }
        KnownDoor savedDoor = KnownDoorStore.loadKnownDoor(context);
        CompanionDeviceManager manager = context.getSystemService(CompanionDeviceManager.class);
        if (savedDoor == null || manager == null) {
            return false;
        }
        // The filter pins the match to the saved address, and setSingleDevice(true) makes the
        // request target that one device.
        ScanFilter precise = new ScanFilter.Builder()
                .setDeviceAddress(savedDoor.address)
                .build();
        AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(new BluetoothLeDeviceFilter.Builder()
                        .setScanFilter(precise)
                        .build())
                .setSingleDevice(true)
                .build();
        manager.associate(request, callback,
                new Handler(Looper.getMainLooper()));
        return true;
    }

    /**
     * When the diagnostic switch or auto unlock is off, observation of the saved door is stopped.
     * Otherwise it starts only if the address resolves.
     */
    public static void syncObservation(Context context) {
        if (context == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (!LanPairingHelper.isAndroid12OrLater(sdk)) {
            return;
        }
        // Falls back to the given context when it has no application context, so the lookups below
        // use the long-lived context where one exists.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        KnownDoor savedDoor = KnownDoorStore.loadKnownDoor(appContext);
        boolean enabled = AutoDoorUnlockSettings.isAutoUnlockEnabled(appContext);
        // If either the companionObserving diagnostic switch or auto unlock is off, observation
        // stops; the logged reason is diag_switch_off when auto unlock is still on, otherwise
        // auto_unlock_off.
        if (!DoorScanCoordinator.isScanSwitchOn(appContext, "companionObserving") || !enabled) {
            if (savedDoor == null) {
                return;
            }
            CompanionDeviceManager manager = appContext.getSystemService(CompanionDeviceManager.class);
            if (manager == null) {
                return;
            }
            try {
                // Only the first matching association is stopped, and runtime errors from the
                // manager are logged rather than thrown.
                for (String association : manager.getAssociations()) {
                    if (LanPairingHelper.isSameAddress(association, savedDoor.address)) {
                        manager.stopObservingDevicePresence(association);
                        BleDiagnosticLog.logServiceEvent("companion_observing_stopped", enabled ? "diag_switch_off" : "auto_unlock_off");
                        return;
                    }
                }
            } catch (RuntimeException error) {
                BleDiagnosticLog.logServiceEvent("companion_stop_failed", error.getClass().getSimpleName());
            }
            return;
        }
        String address = savedDoor == null ? null : savedDoor.address;
        // Observation starts only when auto unlock is on and the saved address normalizes to a
        // non-null value; if no association matches, nothing is started or logged.
        if (LanPairingHelper.isAndroid12OrLater(sdk) && enabled && KnownDoorStore.normalizeAddress(address) != null) {
            CompanionDeviceManager manager = appContext.getSystemService(CompanionDeviceManager.class);
            if (manager == null) {
                return;
            }
            try {
                for (String association : manager.getAssociations()) {
                    if (LanPairingHelper.isSameAddress(association, savedDoor.address)) {
                        manager.startObservingDevicePresence(association);
                        BleDiagnosticLog.logServiceEvent("companion_observing", "ok");
                        return;
                    }
                }
            } catch (RuntimeException error) {
                BleDiagnosticLog.logServiceEvent("companion_observe_failed", error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Any runtime error from the manager yields false, so a failed lookup reads as not associated.
     */
    public static boolean isAssociated(Context context) {
        if (context == null || !LanPairingHelper.isAndroid12OrLater(Build.VERSION.SDK_INT)) {
            return false;
        }
        KnownDoor savedDoor = KnownDoorStore.loadKnownDoor(context);
        CompanionDeviceManager manager = context.getSystemService(CompanionDeviceManager.class);
        if (savedDoor == null || manager == null) {
            return false;
        }
        try {
            for (String association : manager.getAssociations()) {
                if (LanPairingHelper.isSameAddress(association, savedDoor.address)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }
}
