package app.door;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.door.standin.DoorGattPeer;
import app.door.standin.OtaDoorService;
import app.door.standin.RootDoorService;

import com.google.zxing.client.android.Intents;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Puts the door stand-in's root and OTA services within the app's reach, as Robolectric's BLE
 * hooks allow: the door's advertisement is a scan result, and each GATT connection to it is
 * answered by a {@link DoorGattPeer}. Also plays the scanner screen's result.
 */
public final class RootDoorHost {
    public static final String ADDRESS = "02:00:00:00:D0:0D";
    public final RootDoorService root = new RootDoorService();
    public final OtaDoorService ota = new OtaDoorService();

    public static RootDoorHost install() {
        RootDoorHost door = new RootDoorHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            DoorGattPeer peer = new DoorGattPeer(shadowOf(gatt).getGattCallback(), door.root, door.ota);
            peer.services.forEach(shadowOf(gatt)::addDiscoverableService);
            shadowOf(gatt).setGattCallback(peer);
            peer.connect(gatt);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(DoorGattPeer.advertisement(door.root, device));
        return door;
    }

    /** The scanner screen the activity opened for a result answers with contents (null: cancelled). */
    public static void scanResult(Activity activity, String contents) {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(activity).receiveResult(opened.intent,
                contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, contents == null ? null : data);
    }
}
