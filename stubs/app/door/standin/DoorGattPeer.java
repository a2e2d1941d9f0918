package app.door.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.door.BootstrapAdvertisement;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Door stand-in (stubs/): the door's end of one GATT connection. The host hands it the app's
 * callback and puts it in that callback's place; it passes each write of the app to the door's
 * services, sets what the door now answers on its readable characteristics, and calls the app
 * back on the main looper, as Android does from its binder thread. Also builds the door's
 * advertisement: service data [3, flags, 20 bytes] under 0000fff0 and the first 8 bytes of
 * SHA-256(REFU-ROOT-ADVERTISEMENT-V1 || door UUID) as 0xFFFF manufacturer data.
 */
public final class DoorGattPeer extends BluetoothGattCallback {
    public static final int MAX_MTU = 517;

    public final BluetoothGattCallback app;
    public final RootDoorService root;
    public final OtaDoorService ota;
    public final List<BluetoothGattService> services;
    private final Handler main = new Handler(Looper.getMainLooper());

    public DoorGattPeer(BluetoothGattCallback app, RootDoorService root, OtaDoorService ota) {
        this.app = app;
        this.root = root;
        this.ota = ota;
        services = Arrays.asList(
                service(RootDoorService.SERVICE, RootDoorService.CHALLENGE, RootDoorService.WRITE,
                        RootDoorService.STATUS, RootDoorService.STATUS_RECORD, RootDoorService.TLS_RESPONSE),
                service(OtaDoorService.SERVICE, OtaDoorService.CONTROL, OtaDoorService.DATA, OtaDoorService.STATUS));
    }

    /** The link is up: the door starts a fresh session and the app hears it connected. */
    public void connect(BluetoothGatt gatt) {
        root.connected();
        refresh();
        main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        main.post(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        main.post(() -> app.onMtuChanged(gatt, Math.min(mtu, MAX_MTU), status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] frame = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        UUID uuid = characteristic.getUuid();
        if (!root.write(uuid, frame)) {
            ota.write(uuid, frame);
        }
        refresh();
        main.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                     int status) {
        byte[] copy = value.clone();
        main.post(() -> {
            characteristic.setValue(copy);
            app.onCharacteristicRead(gatt, characteristic, copy, status);
        });
    }

    /** Puts what the door answers now on each readable characteristic. */
    private void refresh() {
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                byte[] value = root.read(characteristic.getUuid());
                if (value == null) value = ota.read(characteristic.getUuid());
                characteristic.setValue(value);
            }
        }
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            service.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /** The door's advertisement as a scan of it reports it. */
    public static ScanResult advertisement(RootDoorService door, BluetoothDevice device) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        byte[] serviceData = new byte[BootstrapAdvertisement.SERVICE_DATA_LENGTH];
        serviceData[0] = 3;
        serviceData[1] = (byte) (1 | (door.pairingMode ? 2 : 0));
        System.arraycopy(door.doorUuid, 0, serviceData, 2, 16);
        record.write(new byte[] {(byte) (3 + serviceData.length), 0x16, (byte) 0xF0, (byte) 0xFF}, 0, 4);
        record.write(serviceData, 0, serviceData.length);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(BootstrapAdvertisement.hashPrefix);
            byte[] tag = Arrays.copyOf(digest.digest(door.doorUuid), 8);
            record.write(new byte[] {11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, 4);
            record.write(tag, 0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
    }
}
