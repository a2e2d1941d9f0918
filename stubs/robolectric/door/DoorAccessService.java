package door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.door.BleConnection;
import app.door.FrameCodec;
import app.door.MessageCodec;
import app.door.PairingStatusFlags;
import app.text.ErrorText;

/**
 * The door's access service 0xFFF0 (stand-in, see {@link BleDoor}), speaking the app's frames
 * through the app's own codec ({@link FrameCodec}, {@link ErrorText}): the app writes a selector
 * {@code [0xA5, op]} to FFF2 and the door puts a fresh challenge {@code [0xA5, op, time u32LE,
 * challenge 16]} on FFF1; the app writes the envelope {@code [time, credentialId, challenge,
 * signature]} to FFF2 in frames {@code [index, count, data]}; the door rebuilds the signed request
 * ({@link FrameCodec#encodeRequest}) from what it sent and the credential it was paired with,
 * checks the P-256 signature against that credential's public key and answers on FFF4 (notified,
 * and readable): {@code ACCEPTED}, {@code DOOR_AUTH_FAILED} for a wrong proof, or the failure
 * {@link #refusal} names. Ops: 0 and 2 unlock, 9 check-in.
 */
public class DoorAccessService extends BleDoor.Service {
    public static final String STATE = "access";

    /** What one connection has in flight: the last challenge and the frames received. */
    public static final class Exchange {
        public int op = -1;
        public long time;
        public byte[] challenge;
        public BluetoothGattCharacteristic challengeCharacteristic;
        public BluetoothGattCharacteristic statusCharacteristic;
        public final List<byte[]> frames = new ArrayList<>();
    }

    // The credential the door was paired with.
    public byte[] doorUuid = new byte[16];
    public byte[] memberId;
    public byte[] credentialId;
    public byte[] publicKey;
    /** Advertised flags: bit 0 allows unlock, bit 1 pairing mode, bit 2 door flag. */
    public int flags = 1;
    /** Failure code (1..16) the door answers a valid proof with; 0 accepts it. */
    public int refusal;
    /** Ops the door carried out (0/2 unlock, 9 check-in), in order. */
    public final List<Integer> accepted = new ArrayList<>();
    public final List<String> refused = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public UUID uuid() {
        return BleConnection.serviceUuid;
    }

    /** Trusts a credential: the door checks proofs against this public key (65-byte point). */
    public DoorAccessService pair(byte[] doorUuid, byte[] memberId, byte[] credentialId, byte[] publicKey) {
        this.doorUuid = doorUuid.clone();
        this.memberId = memberId.clone();
        this.credentialId = credentialId.clone();
        this.publicKey = publicKey.clone();
        return this;
    }

    /** The service data the app's scan filters for: {@code [3, flags, doorUuid 16, 0 0 0 0]}. */
    public byte[] advertisement() {
        byte[] data = new byte[FrameCodec.ADVERTISEMENT_LENGTH];
        data[0] = 3;
        data[1] = (byte) flags;
        System.arraycopy(doorUuid, 0, data, 2, 16);
        PairingStatusFlags parsed = FrameCodec.parseAdvertisement(data);
        if (parsed == null) throw new IllegalStateException("advertisement");
        return data;
    }

    @Override
    public BluetoothGattService build() {
        BluetoothGattService service = new BluetoothGattService(uuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, BleConnection.challengeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        characteristic(service, BleConnection.responseCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        characteristic(service, BleConnection.statusCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "READY".getBytes(StandardCharsets.UTF_8));
        return service;
    }

    /** This connection's exchange, made on its first write. */
    static Exchange exchange(BleDoor.Link link, BluetoothGattService service) {
        Exchange exchange = (Exchange) link.state.get(STATE);
        if (exchange == null) {
            exchange = new Exchange();
            exchange.challengeCharacteristic = service.getCharacteristic(BleConnection.challengeCharacteristicUuid);
            exchange.statusCharacteristic = service.getCharacteristic(BleConnection.statusCharacteristicUuid);
            link.state.put(STATE, exchange);
        }
        return exchange;
    }

    @Override
    public int onWrite(BleDoor.Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!BleConnection.responseCharacteristicUuid.equals(characteristic.getUuid())) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        Exchange exchange = exchange(link, characteristic.getService());
        if (value.length == 2 && Arrays.equals(value, FrameCodec.encode(value[1] & 0xff))) {
            int op = value[1] & 0xff;
            if (op != 0 && op != 2 && op != 9) {
                link.door().log("selector op=" + op + " not supported");
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            }
            exchange.op = op;
            exchange.time = System.currentTimeMillis() / 1000L;
            exchange.challenge = new byte[16];
            random.nextBytes(exchange.challenge);
            exchange.frames.clear();
            exchange.challengeCharacteristic.setValue(ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0xA5).put((byte) op).putInt((int) exchange.time).put(exchange.challenge).array());
            link.door().log("selector op=" + op + ", challenge issued");
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (value.length < 3 || (value[0] & 0xff) != exchange.frames.size() || exchange.challenge == null) {
            answer(link, exchange, 6, "frame out of order");
            return BluetoothGatt.GATT_SUCCESS;
        }
        exchange.frames.add(value);
        if (exchange.frames.size() == (value[1] & 0xff)) {
            byte[] envelope = join(exchange.frames);
            int frames = exchange.frames.size();
            exchange.frames.clear();
            String problem = check(exchange, envelope);
            // A challenge is good for one proof only.
            exchange.challenge = null;
            answer(link, exchange, problem == null ? refusal : 8,
                    frames + (frames == 1 ? " frame" : " frames") + (problem == null ? "" : ", " + problem));
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Null when the envelope proves the paired credential answered this door's challenge. */
    String check(Exchange exchange, byte[] envelope) {
        if (publicKey == null || credentialId == null) return "not paired";
        if (envelope.length <= 36) return "envelope too short";
        ByteBuffer buffer = ByteBuffer.wrap(envelope).order(ByteOrder.LITTLE_ENDIAN);
        long time = buffer.getInt() & 0xffffffffL;
        byte[] credential = new byte[16];
        byte[] challenge = new byte[16];
        buffer.get(credential).get(challenge);
        byte[] signature = new byte[buffer.remaining()];
        buffer.get(signature);
        if (time != exchange.time || !Arrays.equals(challenge, exchange.challenge)) return "not this door's challenge";
        if (!Arrays.equals(credential, credentialId)) return "unknown credential";
        try {
            byte[] request = FrameCodec.encodeRequest(exchange.op, doorUuid, memberId, credentialId, challenge, time);
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(MessageCodec.decodePublicKey(publicKey));
            verifier.update(request);
            return verifier.verify(signature) ? null : "signature does not verify";
        } catch (Exception malformed) {
            return "signature does not verify: " + malformed;
        }
    }

    void answer(BleDoor.Link link, Exchange exchange, int code, String detail) {
        String status = code == 0 ? BleConnection.STATUS_ACCEPTED : ErrorText.codeFor(code);
        if (code == 0) accepted.add(exchange.op);
        else refused.add(status);
        link.door().log((exchange.op == 9 ? "check-in " : "unlock ") + status + " (" + detail + ")");
        link.notify(exchange.statusCharacteristic, status.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] join(List<byte[]> frames) {
        int length = 0;
        for (byte[] frame : frames) length += frame.length - 2;
        ByteBuffer out = ByteBuffer.allocate(length);
        for (byte[] frame : frames) out.put(frame, 2, frame.length - 2);
        return out.array();
    }
}
