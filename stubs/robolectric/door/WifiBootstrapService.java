package door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.door.BleBootstrapClient;
import app.door.BootstrapCrypto;
import app.door.MessageCodec;
import app.door.StatusRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The door's Wi-Fi bootstrap service 71b90030 (stand-in, see {@link BleDoor}): status record on
 * ...31 ([1][door UUID][epoch u32LE][device nonce 16][device P-256 key 65], a fresh key per
 * connection), fragments [type, seq, total u16LE, offset u16LE, data] on ...32, the ack on ...33.
 * The 0xA1 fragments (ephemeral key, app key, signature) must carry the app key armed by the root
 * arm proof on FFF2 and its signature over the app's {@link BootstrapCrypto#transcript}; the 0xA2
 * offer is opened with the key {@link MessageCodec#offerKey} derives from ECDH. The door then
 * joins that network (ack CONNECTING); anything else is answered ROOT_PROOF_INVALID.
 */
public class WifiBootstrapService extends BleDoor.Service {
    public static final UUID SERVICE = BleBootstrapClient.bootstrapServiceUuid;
    public static final UUID STATUS = BleBootstrapClient.statusUuid;
    public static final UUID FRAGMENT = BleBootstrapClient.fragmentUuid;
    public static final UUID ACK = BleBootstrapClient.ackUuid;

    public final RootDoorService root;
    private KeyPair deviceKey;
    private StatusRecord record;
    private byte[] ephemeralPublic;
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private byte[] ack;

    public WifiBootstrapService(RootDoorService root) {
        this.root = root;
    }

    @Override
    public UUID uuid() {
        return SERVICE;
    }

    @Override
    public BluetoothGattService build() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, STATUS, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        characteristic(service, FRAGMENT, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        characteristic(service, ACK, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        return service;
    }

    @Override
    public void onConnected(BleDoor.Link link) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            deviceKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        record = new StatusRecord(root.doorUuid.clone(), 1 + (new SecureRandom().nextInt() & 0xffff), nonce,
                BootstrapCrypto.encodePublicKey(deviceKey.getPublic()));
        ephemeralPublic = null;
        fragments.reset();
        ack = null;
    }

    @Override
    public byte[] onRead(BleDoor.Link link, BluetoothGattCharacteristic characteristic) {
        if (STATUS.equals(characteristic.getUuid())) {
            return ByteBuffer.allocate(BootstrapCrypto.STATUS_LENGTH).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
                    .put((byte[]) record.deviceId).putInt((int) record.epoch).put(record.deviceNonce)
                    .put(record.devicePublic).array();
        }
        return ACK.equals(characteristic.getUuid()) ? ack : null;
    }

    @Override
    public int onWrite(BleDoor.Link link, BluetoothGattCharacteristic characteristic, byte[] frame) {
        if (!FRAGMENT.equals(characteristic.getUuid()) || frame.length < 7) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int type = frame[0] & 0xff;
        int total = header.getShort(2) & 0xffff;
        int offset = header.getShort(4) & 0xffff;
        if (offset != fragments.size()) {
            refuse(link, "fragment out of order");
            return BluetoothGatt.GATT_SUCCESS;
        }
        fragments.write(frame, 6, frame.length - 6);
        if (fragments.size() < total) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        byte[] payload = fragments.toByteArray();
        fragments.reset();
        try {
            if (type == 0xA1) {
                session(link, payload);
            } else if (type == 0xA2 && ephemeralPublic != null) {
                offer(link, payload);
            } else {
                refuse(link, "unexpected fragments");
            }
        } catch (Exception e) {
            refuse(link, e.getMessage());
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** ephemeral 65 || app key 65 || signature 64 over the transcript, by the armed app key. */
    private void session(BleDoor.Link link, byte[] payload) throws Exception {
        byte[] ephemeral = Arrays.copyOfRange(payload, 0, 65);
        byte[] app = Arrays.copyOfRange(payload, 65, 130);
        if (payload.length != 194 || root.armedKeyHash == null
                || !MessageDigest.isEqual(root.armedKeyHash, MessageDigest.getInstance("SHA-256").digest(app))) {
            throw new IllegalArgumentException("app key not armed");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(MessageCodec.decodePublicKey(app));
        verifier.update(BootstrapCrypto.transcript(record, root.armedNonce, app, ephemeral));
        if (!verifier.verify(Arrays.copyOfRange(payload, 130, 194))) {
            throw new IllegalArgumentException("session signature does not verify");
        }
        ephemeralPublic = ephemeral;
        root.event("Wi-Fi bootstrap session accepted");
    }

    /** nonce 12 || AES-256-GCM(ssidLen, ssid, passLen, pass), AAD door UUID || ephemeral key. */
    private void offer(BleDoor.Link link, byte[] payload) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(deviceKey.getPrivate());
        agreement.doPhase(MessageCodec.decodePublicKey(ephemeralPublic), true);
        byte[] key = MessageCodec.offerKey(agreement.generateSecret(), record.deviceNonce, root.armedNonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(payload, 12)));
        cipher.updateAAD((byte[]) record.deviceId);
        cipher.updateAAD(ephemeralPublic);
        byte[] plain = cipher.doFinal(payload, 12, payload.length - 12);
        int ssidLength = plain[0] & 0xff;
        String ssid = new String(plain, 1, ssidLength, StandardCharsets.UTF_8);
        int passLength = plain[1 + ssidLength] & 0xff;
        MessageCodec.validateWifiCredentials(Arrays.copyOfRange(plain, 1, 1 + ssidLength),
                Arrays.copyOfRange(plain, 2 + ssidLength, 2 + ssidLength + passLength));
        root.wifiSsid = ssid;
        ack = "CONNECTING".getBytes(StandardCharsets.US_ASCII);
        root.event("Wi-Fi offer opened: joining " + ssid);
    }

    private void refuse(BleDoor.Link link, String why) {
        ack = RootDoorService.REJECTED;
        fragments.reset();
        root.event("Wi-Fi bootstrap refused (" + why + ")");
    }
}
