package door;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.door.BleConnection;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the door's Bluetooth LE side (a GATT peripheral; the device itself is not here),
 * built on Robolectric's Bluetooth shadows. It advertises service data through the LE scanner
 * shadow, accepts the app's GATT connections (ShadowBluetoothDevice's connection interceptor),
 * offers the GATT services added to it, and answers reads and writes from each service's own
 * logic. The door's access exchange (service 0xFFF0) is {@link DoorAccessService}; other services
 * (OTA, root, Wi-Fi bootstrap, SoftAP) are further {@link Service}s added with {@link #add}.
 *
 * <p>Replies reach the app as a radio would deliver them: after the call that caused them, posted
 * to the main looper. {@link #log} lists what the door saw and answered.
 */
public class BleDoor {
    public static final String DEFAULT_ADDRESS = "D0:0D:00:00:00:01";
    public static final UUID CLIENT_CONFIG = BleConnection.clientConfigDescriptorUuid;

    /** One GATT service of the door; a fresh BluetoothGattService is built for each connection. */
    public abstract static class Service {
        public abstract UUID uuid();

        /** Builds this service's characteristics for one connection. */
        public abstract BluetoothGattService build();

        /** A write from the app; returns the GATT status of the write. */
        public int onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
            return BluetoothGatt.GATT_SUCCESS;
        }

        /** A read from the app; returns the value to answer, or null for the stored one. */
        public byte[] onRead(Link link, BluetoothGattCharacteristic characteristic) {
            return null;
        }

        public void onConnected(Link link) {
        }

        /** A characteristic with the given properties, readable/writable as they say. */
        public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid,
                int properties, byte[] initial) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            characteristic.setValue(initial);
            service.addCharacteristic(characteristic);
            return characteristic;
        }
    }

    /** One GATT connection of the app to this door. */
    public final class Link extends BluetoothGattCallback {
        public final BluetoothGatt gatt;
        public final BluetoothGattCallback app;
        public final ShadowBluetoothGatt shadow;
        /** Per-connection state of the services, by name. */
        public final Map<String, Object> state = new HashMap<>();
        public boolean connected;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.app = shadow.getGattCallback();
        }

        public BleDoor door() {
            return BleDoor.this;
        }

        /** The door sends a notification of {@code characteristic} with {@code value}. */
        public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            byte[] copy = value.clone();
            // Delivered whether or not the app wrote the client config descriptor, unlike a
            // Bluetooth LE peripheral, which notifies only once the client has enabled it.
            handler.post(() -> {
                if (connected) app.onCharacteristicChanged(gatt, characteristic, copy);
            });
        }

        /** The door drops the link with {@code status}. */
        public void drop(int status) {
            if (!connected) return;
            connected = false;
            links.remove(this);
            log("disconnected status=" + status);
            handler.post(() -> {
                if (!shadow.isClosed()) app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            });
        }

        Service serviceOf(BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            for (Service service : services) {
                if (service.uuid().equals(uuid)) return service;
            }
            return null;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Service service = serviceOf(characteristic);
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            int answer = service == null ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED
                    : service.onWrite(this, characteristic, value);
            app.onCharacteristicWrite(gatt, characteristic, answer);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            Service service = serviceOf(characteristic);
            byte[] fresh = service == null ? null : service.onRead(this, characteristic);
            if (fresh != null) {
                characteristic.setValue(fresh);
                value = fresh.clone();
            }
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("services discovered");
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, Math.min(mtu, maxMtu), status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The app disconnected (BluetoothGatt.disconnect).
            if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false;
                links.remove(this);
                log("disconnected by app");
            }
            app.onConnectionStateChange(gatt, status, newState);
        }
    }

    /** The door last set up (tests and the example run read what it saw). */
    public static BleDoor current;

    public final Context context;
    public final String address;
    public final BluetoothDevice device;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<Service> services = new ArrayList<>();
    public final Map<UUID, byte[]> serviceData = new LinkedHashMap<>();
    public final Map<Integer, byte[]> manufacturerData = new LinkedHashMap<>();
    public final List<Link> links = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    /** In range: connections are accepted. */
    public boolean present = true;
    public int rssi = -55;
    public int maxMtu = 247;

    public BleDoor(Context context, String address) {
        this.context = context.getApplicationContext();
        this.address = address;
        BluetoothAdapter adapter = adapter(this.context);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        current = this;
    }

    public static BluetoothAdapter adapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public BleDoor add(Service service) {
        services.add(service);
        return this;
    }

    public <T extends Service> T service(Class<T> type) {
        for (Service service : services) {
            if (type.isInstance(service)) return type.cast(service);
        }
        return null;
    }

    public void log(String line) {
        log.add(line);
        System.out.println(".. door: " + line);
    }

    /**
     * Advertises the door's service and manufacturer data: scans started later find it, and
     * callback scans already running whose filters match get it now.
     */
    public void advertise() {
        ScanResult result = scanResult();
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            if (matches(scan.scanFilters(), result)) deliver(scan, result);
        }
        log("advertising " + address);
    }

    /** Hands a result to one running scan; a PendingIntent scan is left to subclasses. */
    protected void deliver(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        ScanCallback callback = scan.scanCallback();
        if (callback != null) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** The advertisement as the scanner reports it. */
    public ScanResult scanResult() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01); // flags
        record.write(0x06);
        for (Map.Entry<UUID, byte[]> entry : serviceData.entrySet()) {
            int uuid16 = (int) (entry.getKey().getMostSignificantBits() >>> 32) & 0xffff;
            record.write(3 + entry.getValue().length);
            record.write(0x16); // service data, 16-bit UUID
            record.write(uuid16 & 0xff);
            record.write(uuid16 >> 8);
            record.write(entry.getValue(), 0, entry.getValue().length);
        }
        for (Map.Entry<Integer, byte[]> entry : manufacturerData.entrySet()) {
            record.write(3 + entry.getValue().length);
            record.write(0xff); // manufacturer specific data
            record.write(entry.getKey() & 0xff);
            record.write((entry.getKey() >> 8) & 0xff);
            record.write(entry.getValue(), 0, entry.getValue().length);
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** ShadowBluetoothDevice hands over each new BluetoothGatt of the app to this door. */
    protected void onNewGattConnection(BluetoothGatt gatt) {
        if (!present) {
            log("connection attempt while absent");
            return;
        }
        Link link = new Link(gatt);
        for (Service service : services) {
            BluetoothGattService built = service.build();
            link.shadow.addDiscoverableService(built);
            for (BluetoothGattCharacteristic characteristic : built.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    link.shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        link.shadow.setGattCallback(link);
        links.add(link);
        handler.post(() -> {
            if (!present || link.shadow.isClosed()) return;
            link.connected = true;
            log("connected");
            for (Service service : services) service.onConnected(link);
            link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The door goes out of range: its advertisement is gone from the scanner and every link drops. */
    public void leave() {
        present = false;
        Collection<ScanResult> inRange =
                ReflectionHelpers.getField(shadowOf(adapter(context).getBluetoothLeScanner()), "scanResults");
        inRange.removeIf(result -> result.getDevice().getAddress().equals(address));
        log("out of range");
        for (Link link : new ArrayList<>(links)) link.drop(8);
    }
}
