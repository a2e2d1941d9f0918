package door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.door.AutoDoorUnlockSettings;
import app.door.DoorOtaSession;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The door's BLE OTA service 0xFFE0 (stand-in, see {@link BleDoor}) (FFE1 control, FFE2 data, FFE3
 * status). It takes the 112-byte begin frame [01, size u64, sha256 hex NUL-padded 65, version 33,
 * secureVersion u32, flag], the data frames [offset u64, data] in order and the finish {03}, and
 * reports [state, size u64, offset u64, error u32, 3 unused]: 3 ready, 5 done once the SHA-256 of
 * what it received matches the begin frame; error 1 for a frame out of order or a hash mismatch.
 */
public class OtaDoorService extends BleDoor.Service {
    public static final UUID SERVICE = DoorOtaSession.toBleUuid(0xFFE0);
    public static final UUID CONTROL = DoorOtaSession.toBleUuid(0xFFE1);
    public static final UUID DATA = DoorOtaSession.toBleUuid(0xFFE2);
    public static final UUID STATUS = DoorOtaSession.toBleUuid(0xFFE3);

    public long size;
    public String sha256;
    public String version;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public int state;
    public int error;
    /** The image the door took whole, once the finish frame matched. */
    public byte[] installed;

    @Override
    public UUID uuid() {
        return SERVICE;
    }

    @Override
    public BluetoothGattService build() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        characteristic(service, DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        characteristic(service, STATUS, BluetoothGattCharacteristic.PROPERTY_READ, new byte[24]);
        return service;
    }

    @Override
    public byte[] onRead(BleDoor.Link link, BluetoothGattCharacteristic characteristic) {
        if (!STATUS.equals(characteristic.getUuid())) return null;
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put((byte) state).putLong(size)
                .putLong(received.size()).putInt(error).array();
    }

    @Override
    public int onWrite(BleDoor.Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        int before = state;
        if (!write(characteristic.getUuid(), value)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        if (state != before) link.door().log("OTA state " + state + (installed != null ? ", image of "
                + installed.length + " bytes installed, version " + version : ""));
        return BluetoothGatt.GATT_SUCCESS;
    }

    public boolean write(UUID characteristic, byte[] frame) {
        if (CONTROL.equals(characteristic) && frame.length == 112 && frame[0] == 1) {
            ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            size = buffer.getLong(1);
            sha256 = text(frame, 9, 65);
            version = text(frame, 74, 33);
            received.reset();
            installed = null;
            error = size > 0 && sha256.length() == 64 && !version.isEmpty() ? 0 : 1;
            state = error == 0 ? 3 : 0;
        } else if (DATA.equals(characteristic) && frame.length > 8 && state == 3) {
            long offset = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
            if (offset != received.size() || offset + frame.length - 8 > size) {
                error = 1;
            } else {
                received.write(frame, 8, frame.length - 8);
            }
        } else if (CONTROL.equals(characteristic) && frame.length == 1 && frame[0] == 3 && state == 3) {
            byte[] image = received.toByteArray();
            state = 4;
            try {
                if (image.length == size && AutoDoorUnlockSettings.toHex(MessageDigest.getInstance("SHA-256")
                        .digest(image)).equalsIgnoreCase(sha256)) {
                    installed = image;
                    state = 5;
                } else {
                    error = 1;
                }
            } catch (Exception e) {
                error = 1;
            }
        } else {
            return false;
        }
        return true;
    }

    private static String text(byte[] frame, int offset, int length) {
        int end = offset;
        while (end < offset + length && frame[end] != 0) end++;
        return new String(frame, offset, end - offset, StandardCharsets.US_ASCII);
    }
}
