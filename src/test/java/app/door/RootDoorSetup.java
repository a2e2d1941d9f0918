package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

import door.BleDoor;
import door.DoorAccessService;
import door.OtaDoorService;
import door.RootDoorService;
import door.WifiBootstrapService;

import org.robolectric.RuntimeEnvironment;

/**
 * The door stand-in with its root and OTA services ({@code {"door": {"root": true, ...}}}): the
 * BLE door of {@link BleDoorSetup} whose 0xFFF0 service also runs the root exchanges, plus the OTA
 * service 0xFFE0 and the Wi-Fi bootstrap service 71b90030, advertising the root tag as 0xFFFF manufacturer data. Fields besides those of
 * BleDoorSetup: doorUuid (hex, for a door nobody is paired with yet), rootAccount (12 characters), rootSessionKey, rootMacKey (hex, 32 bytes), pairingMode,
 * takeoverOffered, statusReceipt (hex, 32 bytes); any not given are made afresh; bonded (the phone is
 * bonded with the door, as the OTA over the auto-unlock link needs).
 */
public final class RootDoorSetup {
    private RootDoorSetup() {
    }

    public static BleDoor door(DoorTestHost host, Map<String, Object> spec) {
        // Marks BLE as supported before BleDoorSetup builds the door.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Map<String, Object> plain = new LinkedHashMap<>(spec);
        // The copy stops BleDoorSetup from advertising before the root services are in place.
        // Advertising happens at the end, from the caller's spec.
        plain.put("advertising", false);
        BleDoor door = BleDoorSetup.door(host, plain);
        DoorAccessService access = door.service(DoorAccessService.class);
        RootDoorService root = new RootDoorService(access);
        // RootDoorService wraps the access service and takes its place at the same index in the
        // list.
        door.services.set(door.services.indexOf(access), root);
        door.add(new OtaDoorService());
        door.add(new WifiBootstrapService(root));
        DoorTestHost.Reply metadata = host.call("refu.door/credentials", "activeCredentialMetadata", null);
        if (metadata != null && metadata.value instanceof Map) {
            // With an active credential, its member id becomes the root's primary member.
            root.primaryMemberId = (byte[]) ((Map<?, ?>) metadata.value).get("memberId");
        }
        if (spec.get("doorUuid") instanceof String) root.doorUuid = DoorTestHost.unhex((String) spec.get("doorUuid"));
        if (spec.get("rootAccount") instanceof String) root.rootAccount = ((String) spec.get("rootAccount")).getBytes();
        if (spec.get("rootSessionKey") instanceof String) root.sessionKey = DoorTestHost.unhex((String) spec.get("rootSessionKey"));
        if (spec.get("rootMacKey") instanceof String) root.macKey = DoorTestHost.unhex((String) spec.get("rootMacKey"));
        if (spec.get("statusReceipt") instanceof String) {
            // Copies 32 bytes into the existing array; hex shorter than 32 bytes throws.
            System.arraycopy(DoorTestHost.unhex((String) spec.get("statusReceipt")), 0, root.statusReceipt, 0, 32);
        }
        // Both default to true; only an explicit false turns them off.
        root.pairingMode = !Boolean.FALSE.equals(spec.get("pairingMode"));
        root.takeoverOffered = !Boolean.FALSE.equals(spec.get("takeoverOffered"));
        if (Boolean.TRUE.equals(spec.get("bonded"))) shadowOf(door.device).setBondState(BluetoothDevice.BOND_BONDED);
        door.serviceData.put(BleConnection.serviceUuid, root.advertisement());
        door.manufacturerData.put(0xFFFF, root.advertisementTag());
        door.log("root QR " + root.rootQr());
        // Advertises only a present door, and only if the caller's spec did not set advertising to
        // false.
        if (door.present && !Boolean.FALSE.equals(spec.get("advertising"))) door.advertise();
        return door;
    }
}
