package door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import app.door.AutoDoorUnlockSettings;
import app.door.BleConnection;
import app.door.BootstrapBleClient;
import app.door.BootstrapProof;
import app.door.ChallengeParser;
import app.door.FactoryResetProofs;
import app.door.RootCredentialQr;
import app.door.RootTlsContext;
import app.door.TimedPayload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The door's service 0xFFF0 with its root exchanges (stand-in, see {@link BleDoor}): besides the
 * access exchange of {@link DoorAccessService} (FFF1 challenge, FFF2 write, FFF4 status) it has
 * FFF3 (root status) and FFF5 (TLS response). It owns the root credential that it prints as its
 * REFU-ROOT-V1 QR, and answers the selectors 7 (bootstrap status / signed takeover), 8 (pairing
 * info), 12 (factory reset), 13 (factory-reset status) and 14 (root TLS), and the bootstrap arm
 * (10) and primary recovery (11) proofs, from what the app wrote, checking each challenge, HMAC and
 * proof with the app's own codec classes. A wrong proof is answered ROOT_PROOF_INVALID, which the
 * app reads as a protocol error. The status receipt (op 13) is answered on FFF4 with the 6-byte
 * factory-reset status record.
 */
public class RootDoorService extends DoorAccessService {
    public static final UUID SERVICE = BootstrapBleClient.serviceUuid;
    public static final UUID CHALLENGE = BootstrapBleClient.challengeCharacteristicUuid;
    public static final UUID WRITE = BootstrapBleClient.writeCharacteristicUuid;
    public static final UUID STATUS = BootstrapBleClient.statusCharacteristicUuid;
    public static final UUID STATUS_RECORD = BleConnection.statusCharacteristicUuid;
    public static final UUID TLS_RESPONSE = BootstrapBleClient.tlsResponseCharacteristicUuid;
    public static final byte[] REJECTED = "ROOT_PROOF_INVALID".getBytes(StandardCharsets.US_ASCII);

    private final SecureRandom random = new SecureRandom();
    // The door's identity and the root credential it prints.
    public byte[] rootAccount = new byte[12];
    public byte[] sessionKey = randomBytes(32);
    public byte[] macKey = randomBytes(32);
    public final byte[] certificateSha256 = randomBytes(32);
    public final byte[] takeoverId = randomBytes(16);
    public final byte[] statusReceipt = randomBytes(32);
    public String https = "https://10.77.0.2";
    public long generation = 1;
    // The primary member (16 bytes), as the factory-reset proof names it.
    public byte[] primaryMemberId = randomBytes(16);
    public boolean pairingMode = true;
    public boolean takeoverOffered = true;
    // Factory-reset phase and flags as the status record reports them ('R','F',2,phase,flags,0).
    public int resetPhase;
    public int resetFlags;
    // Per connection.
    private int selector = -1;
    private byte[] challenge;
    private long challengeTime;
    private int tlsVersion;
    private boolean armed;
    public byte[] armedNonce;
    public byte[] armedKeyHash;
    /** The Wi-Fi network the door joined from the app's offer (null: none yet). */
    public String wifiSsid;
    private final byte[][] values = new byte[6][];
    private BleDoor.Link link;

    /** Takes over the access service's pairing, if any; the root credential is made afresh. */
    public RootDoorService(DoorAccessService access) {
        // A door nobody is paired with yet (first activation) has a door UUID of its own.
        pair(access.credentialId == null ? randomBytes(16) : access.doorUuid,
                access.memberId == null ? new byte[16] : access.memberId,
                access.credentialId == null ? new byte[16] : access.credentialId,
                access.publicKey == null ? new byte[65] : access.publicKey);
        publicKey = access.publicKey;
        flags = access.flags;
        refusal = access.refusal;
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int index = 0; index < 12; index++) {
            rootAccount[index] = (byte) alphabet.charAt(random.nextInt(alphabet.length()));
        }
    }

    /** The QR the door shows: REFU-ROOT-V1: + base64url of RFRT 2, uuid, account, keys, CRC. */
    public String rootQr() {
        ByteBuffer frame = ByteBuffer.allocate(101).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {'R', 'F', 'R', 'T', 2}).put(doorUuid).put(rootAccount).put(sessionKey).put(macKey);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), 0, 97);
        frame.putInt((int) crc.getValue());
        return "REFU-ROOT-V1:" + Base64.encodeToString(frame.array(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String doorUuidHex() {
        return AutoDoorUnlockSettings.toHex(doorUuid).toUpperCase();
    }

    @Override
    public BluetoothGattService build() {
        BluetoothGattService service = super.build();
        characteristic(service, STATUS, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        characteristic(service, TLS_RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]);
        return service;
    }

    /** The first 8 bytes of SHA-256(REFU-ROOT-ADVERTISEMENT-V1 || door UUID): 0xFFFF manufacturer data. */
    public byte[] advertisementTag() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(app.door.BootstrapAdvertisement.hashPrefix);
            return Arrays.copyOf(digest.digest(doorUuid), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onConnected(BleDoor.Link link) {
        this.link = link;
        selector = -1;
        armedNonce = null;
        armedKeyHash = null;
        challenge = null;
        tlsVersion = 0;
        armed = false;
        Arrays.fill(values, null);
    }

    @Override
    public byte[] onRead(BleDoor.Link link, BluetoothGattCharacteristic characteristic) {
        int slot = slot(characteristic.getUuid());
        return slot < 0 || values[slot] == null ? super.onRead(link, characteristic) : values[slot];
    }

    @Override
    public int onWrite(BleDoor.Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (write(characteristic.getUuid(), value)) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        // The access exchange's challenge is its own again.
        values[1] = null;
        values[4] = null;
        return super.onWrite(link, characteristic, value);
    }

    /** Handles a root frame on FFF2; false for the access exchange's frames (unlock, check-in). */
    public boolean write(UUID characteristic, byte[] frame) {
        if (!WRITE.equals(characteristic) || frame == null || frame.length < 2 || frame[0] != (byte) 0xA5) {
            return false;
        }
        int op = frame[1] & 0xff;
        if (frame.length == 2) {
            return select(op);
        }
        if (frame.length == 103 && op == 14 && selector == 14) {
            answerTls(frame);
        } else if (frame.length == 54 && op == 12 && selector == 12) {
            answerFactoryReset(frame);
        } else if (frame.length == 54 && op == 13 && selector == 13) {
            answerResetStatus(frame);
        } else if (frame.length == 94 && (op == 10 && tlsVersion != 11 || op == 11 && tlsVersion == 11)) {
            answerRootProof(op, frame);
        } else {
            return false;
        }
        return true;
    }

    private boolean select(int op) {
        switch (op) {
            case 12:
            case 13:
            case 14:
                if (op == 12 && tlsVersion != 12) {
                    set(STATUS, REJECTED);
                    event("factory reset refused: no root TLS session");
                    return true;
                }
                selector = op;
                challenge = randomBytes(16);
                challengeTime = 1 + (random.nextInt() & 0x7fffffff);
                set(CHALLENGE, ByteBuffer.allocate(ChallengeParser.CHALLENGE_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 0xA5).put((byte) op).putInt((int) challengeTime).put(challenge).array());
                return true;
            case 7:
                selector = op;
                set(STATUS, bootstrapStatus());
                return true;
            case 8:
                selector = op;
                set(STATUS, (pairingMode ? pairingInfo() : "PAIRING_INFO_NOT_AVAILABLE").getBytes(StandardCharsets.UTF_8));
                event(pairingMode ? "pairing info sent" : "pairing info not available");
                return true;
            default:
                return false;
        }
    }

    /** Checks the TLS request against the app's own RootTlsContext and answers its response. */
    private void answerTls(byte[] request) {
        int version = request[2] & 0xff;
        RootTlsContext context = null;
        try {
            context = new RootTlsContext(credential(), version, Arrays.copyOfRange(request, 3, 19),
                    Arrays.copyOfRange(request, 39, 71));
            byte[] expected = context.buildRequest(new TimedPayload(challenge, challengeTime, 14), 0L);
            if (!MessageDigest.isEqual(expected, request)) {
                throw new IllegalArgumentException();
            }
            byte[] proof = context.computeProof("REFU-ROOT-TLS-RESPONSE-V1", certificateSha256);
            set(TLS_RESPONSE, ByteBuffer.allocate(103).put((byte) 0xA5).put((byte) 1).put((byte) version)
                    .put(request, 3, 36).put(certificateSha256).put(proof).array());
            tlsVersion = version;
            event("root TLS accepted (version " + version + ")");
        } catch (RuntimeException error) {
            set(TLS_RESPONSE, REJECTED);
            event("root TLS refused");
        } finally {
            challenge = null;
            selector = -1;
            if (context != null) {
                context.close();
            }
        }
    }

    /** [A5,0C,seed16,seq u32,HMAC(macKey, label, uuid, seed, seq, credentialId, memberId)]. */
    private void answerFactoryReset(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte[] seed = Arrays.copyOfRange(frame, 2, 18);
        long sequence = buffer.getInt(18) & 0xffffffffL;
        byte[] message = ByteBuffer.allocate(FactoryResetProofs.ROOT_RESET_LABEL.length + 16 + 16 + 4 + 32)
                .order(ByteOrder.LITTLE_ENDIAN).put(FactoryResetProofs.ROOT_RESET_LABEL).put(doorUuid).put(seed)
                .putInt((int) sequence).put(credentialId).put(primaryMemberId).array();
        boolean valid = sequence == challengeTime
                && MessageDigest.isEqual(hmac(macKey, message), Arrays.copyOfRange(frame, 22, 54));
        challenge = null;
        selector = -1;
        if (valid) {
            resetPhase = 1;
            resetFlags = 0b10011;
            set(STATUS, "FACTORY_RESET_QR_PROOF_ACCEPTED".getBytes(StandardCharsets.US_ASCII));
            event("factory reset accepted");
        } else {
            set(STATUS, REJECTED);
            event("factory reset refused");
        }
    }

    /** The status proof keyed by the door's status receipt; the 6-byte status record answers it. */
    private void answerResetStatus(byte[] frame) {
        byte[] expected = FactoryResetProofs.computeStatusProof(challengeTime, doorUuid, statusReceipt, challenge);
        boolean valid = MessageDigest.isEqual(expected, frame);
        challenge = null;
        selector = -1;
        set(STATUS_RECORD, valid ? new byte[] {'R', 'F', 2, (byte) resetPhase, (byte) resetFlags, 0} : REJECTED);
        event(valid ? "factory reset status sent" : "factory reset status refused");
    }

    /** Bootstrap arm (10) and primary recovery (11) proofs, as BootstrapProof builds them. */
    private void answerRootProof(int version, byte[] frame) {
        byte[] expected = BootstrapProof.buildProof(credential(), version, Arrays.copyOfRange(frame, 2, 18),
                Arrays.copyOfRange(frame, 18, 50));
        boolean valid = MessageDigest.isEqual(expected, frame);
        if (version == 10) {
            armed = valid;
            // The client nonce and SHA-256 of the app's bootstrap key, for the Wi-Fi offer.
            armedNonce = valid ? Arrays.copyOfRange(frame, 2, 18) : null;
            armedKeyHash = valid ? Arrays.copyOfRange(frame, 18, 50) : null;
            set(STATUS, valid ? "ROOT_QR_BOOTSTRAP_ARMED".getBytes(StandardCharsets.US_ASCII) : REJECTED);
            event(valid ? "bootstrap armed" : "bootstrap arm refused");
            return;
        }
        set(STATUS, valid ? "PRIMARY_RECOVERY_QR_PROOF_ACCEPTED".getBytes(StandardCharsets.US_ASCII) : REJECTED);
        event(valid ? "primary recovery accepted" : "primary recovery refused");
    }

    private byte[] bootstrapStatus() {
        String uuid = doorUuidHex();
        String certificate = AutoDoorUnlockSettings.toHex(certificateSha256);
        String grant = AutoDoorUnlockSettings.toHex(randomBytes(16));
        if (tlsVersion == 10) {
            armed &= wifiSsid != null;
            event(armed ? "bootstrap grant sent" : "bootstrap arm required");
            return (armed ? "{\"version\":1,\"doorUuid\":\"" + uuid + "\",\"https\":\"" + https
                    + "\",\"certificateSha256\":\"" + certificate + "\",\"bootstrapGrant\":\"" + grant
                    + "\",\"generation\":" + generation + "}" : "BOOTSTRAP_ARM_REQUIRED").getBytes(StandardCharsets.UTF_8);
        }
        if (!takeoverOffered) {
            event("takeover not available");
            return "BOOTSTRAP_NOT_AVAILABLE".getBytes(StandardCharsets.US_ASCII);
        }
        event("signed takeover sent");
        return ("{\"version\":2,\"mode\":\"signed_takeover\",\"doorUuid\":\"" + uuid + "\",\"takeoverId\":\""
                + AutoDoorUnlockSettings.toHex(takeoverId) + "\",\"generation\":" + generation
                + ",\"bootstrapGrant\":\"" + grant + "\",\"https\":\"" + https + "\",\"certificateSha256\":\""
                + certificate + "\",\"expiresInMs\":120000}").getBytes(StandardCharsets.UTF_8);
    }

    private String pairingInfo() {
        return "{\"version\":1,\"mode\":\"pairing_code\",\"doorUuid\":\"" + doorUuidHex() + "\",\"doorId\":\"door-"
                + doorUuidHex().substring(0, 8) + "\",\"https\":\"" + https + "\",\"certificateSha256\":\""
                + AutoDoorUnlockSettings.toHex(certificateSha256) + "\",\"generation\":" + generation
                + ",\"discoveryToken\":\"" + AutoDoorUnlockSettings.toHex(randomBytes(32))
                + "\",\"expiresInSeconds\":300}";
    }

    void event(String line) {
        if (link != null) link.door().log(line);
    }

    private RootCredentialQr credential() {
        return new RootCredentialQr(doorUuid.clone(), rootAccount.clone(), sessionKey.clone(), macKey.clone());
    }

    private void set(UUID characteristic, byte[] value) {
        values[slot(characteristic)] = value;
    }

    private static int slot(UUID characteristic) {
        if (CHALLENGE.equals(characteristic)) return 1;
        if (STATUS.equals(characteristic)) return 3;
        if (STATUS_RECORD.equals(characteristic)) return 4;
        if (TLS_RESPONSE.equals(characteristic)) return 5;
        return -1;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
