/*
 * OtaTransferTask carries one BLE GATT callback into an OTA session as a Runnable. Kind 0 handles
 * the MTU result and sends the begin frame; any other kind handles a connection-state change and
 * starts service discovery. Each branch first drops callbacks from a GATT that is no longer
 * current for the session, and the MTU branch also requires the session to be in the "mtu" step.
 * Failures go to the owning DoorOtaSession's fail method with the session token read at entry,
 * while an invalid image throws instead.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class OtaTransferTask implements Runnable {
    public final int kind;
    public final OtaSession ota;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public OtaTransferTask(OtaSession session, BluetoothGatt gatt, int status, int newState, int kind) {
        this.kind = kind;
        this.ota = session;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                OtaSession session = ota;
                long token = session.token;
                if (!session.isCurrent(gatt) || !"mtu".equals(session.step)) return;
                // In this branch newState is compared as the negotiated MTU, and a value below 115
                // fails the transfer.
                if (status != BluetoothGatt.GATT_SUCCESS || newState < 115) {
                    session.owner.fail(token, "BLE_OTA_MTU_UNAVAILABLE");
                    return;
                }
                session.image = new OtaImageTransfer(token, session.imageInfo, session.imageData);
                session.image.setPhase(1);
                session.image.phase = 2;
                FirmwareInfo info = session.image.info;
                if (info != null) {
                    String sha256 = info.sha256;
                    long size = info.sizeBytes;
                    // The image needs a size from 1 to 4294967295 bytes, a 64-character sha256
                    // string and a non-null version. Otherwise control falls through to
                    // BLE_OTA_INVALID_IMAGE.
                    if (size > 0L && size <= 4294967295L && sha256 != null && sha256.length() == 64) {
                        String version = info.version;
                        if (version != null) {
                            Charset charset = StandardCharsets.US_ASCII;
                            byte[] versionBytes = version.getBytes(charset);
                            // The version must fit in 32 ASCII bytes, which leaves at least one
                            // zero byte at the end of its 33-byte field. The 64-character hash
                            // likewise leaves one zero byte in its 65-byte field.
                            if (versionBytes.length >= 33) {
                                throw new IllegalArgumentException("BLE_OTA_FIELD_TOO_LONG");
                            }
                            byte[] versionField = new byte[33];
                            System.arraycopy(versionBytes, 0, versionField, 0, versionBytes.length);
                            // Begin frame: opcode, image size, hash, version, checksum; the last byte carries the resume flag.
                            ByteBuffer buffer = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
                            // Layout of the 112 bytes: opcode at 0, size as an 8-byte
                            // little-endian long at 1–8, hash at 9–73, version at 74–106,
                            // secureVersion as a 4-byte int at 107–110, and the flag byte at 111
                            // (1+8+65+33+4+1 = 112).
                            ByteBuffer header = buffer.put((byte) 1).putLong(size);
                            byte[] hashBytes = sha256.getBytes(charset);
                            if (hashBytes.length >= 65) {
                                throw new IllegalArgumentException("BLE_OTA_FIELD_TOO_LONG");
                            }
                            byte[] hashField = new byte[65];
                            System.arraycopy(hashBytes, 0, hashField, 0, hashBytes.length);
                            header.put(hashField).put(versionField).putInt((int) info.secureVersion).put((byte) 1);
                            byte[] frame = buffer.array();
                            frame[111] = (byte) (session.resume ? 1 : 0);
                            session.step = "begin_ack";
                            session.writeChunk(session.controlCharacteristic, frame);
                            return;
                        }
                    }
                }
                throw new IllegalArgumentException("BLE_OTA_INVALID_IMAGE");
            }
            default: {
                OtaSession session = ota;
                long token = session.token;
                DoorOtaSession owner = session.owner;
                BluetoothGatt callbackGatt = gatt;
                if (!session.isCurrent(callbackGatt)) return;
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    // Once a write has started, a dropped connection is reported as an unknown
                    // result rather than a lost connection.
                    owner.fail(token, session.writeStarted
                            ? "BLE_OTA_RESULT_UNKNOWN"
                            : "BLE_OTA_CONNECTION_LOST");
                    return;
                }
                // The timeout is armed and the step set to "discover" before discovery starts. If
                // discoverServices returns false, the session fails at once.
                session.armTimeout();
                session.step = "discover";
                if (!callbackGatt.discoverServices()) {
                    owner.fail(token, "BLE_OTA_SERVICE_DISCOVERY_FAILED");
                }
            }
        }
    }
}
