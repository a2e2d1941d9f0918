package app.door;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

/**
 * Session phase of the Wi-Fi bootstrap. The app signs, with its staged bootstrap key, the
 * 196-byte transcript {@code "RF-WIFI-BLE-V1" || deviceId 16 || deviceNonce 16 || clientNonce 16 ||
 * ephemeralPublic 65 || appPublic 65 || epoch u32LE} and sends
 * {@code ephemeralPublic 65 || appPublic 65 || signature 64} as the 0xA1 fragments. The door
 * knows SHA-256(appPublic) from the arm proof.
 */
public final class BootstrapCrypto {
    public static final byte[] TRANSCRIPT_TAG = "RF-WIFI-BLE-V1".getBytes(StandardCharsets.US_ASCII);
    public static final int STATUS_LENGTH = 102;
    public static final int TRANSCRIPT_LENGTH = 196;
    public static final SecureRandom secureRandom = new SecureRandom();

    private BootstrapCrypto() {
    }

    /**
     * A status is exactly 102 bytes: version 1 (1) || deviceId (16) || epoch u32LE (4) ||
     * deviceNonce (16) || devicePublic (65), so 1 + 16 + 4 + 16 + 65 = 102. Index 37 is the first
     * byte of devicePublic, which must be the uncompressed-point prefix 4.
     */
    public static StatusRecord parseStatus(byte[] data) {
        if (data == null || data.length != STATUS_LENGTH || data[0] != 1 || data[37] != 4) {
            throw new IllegalArgumentException("WIFI_BOOTSTRAP_STATUS_INVALID");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.get();
        byte[] deviceId = new byte[16];
        buffer.get(deviceId);
        // The epoch is read unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
        long epoch = buffer.getInt() & 0xffffffffL;
        byte[] deviceNonce = new byte[16];
        buffer.get(deviceNonce);
        byte[] devicePublic = new byte[65];
        buffer.get(devicePublic);
        // The device key is validated before the record is built, so no record ever holds a
        // rejected point.
        P256PublicKeyValidator.validatePublicKey(devicePublic);
        return new StatusRecord(deviceId, epoch, deviceNonce, devicePublic);
    }

    /** 65-byte uncompressed P-256 point. */
    public static byte[] encodePublicKey(PublicKey key) {
        return PairingSupport.encodeUncompressedPoint((ECPublicKey) key);
    }

    /**
     * The size adds up as 14 tag bytes + 16 + 16 + 16 + 65 + 65 + 4 = 196. The order is fixed by
     * the signed format, with the ephemeral key before the app key.
     */
    public static byte[] transcript(StatusRecord record, byte[] clientNonce, byte[] appPublic, byte[] ephemeralPublic) {
        if (clientNonce == null || clientNonce.length != 16 || appPublic == null || appPublic.length != 65
                || ephemeralPublic == null || ephemeralPublic.length != 65) {
            throw new IllegalArgumentException("WIFI_BOOTSTRAP_SESSION_INVALID");
        }
        return ByteBuffer.allocate(TRANSCRIPT_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                .put(TRANSCRIPT_TAG)
                .put((byte[]) record.deviceId)
                .put(record.deviceNonce)
                .put(clientNonce)
                .put(ephemeralPublic)
                .put(appPublic)
                .putInt((int) record.epoch)
                .array();
    }

    /** Builds the session fragments payload: ephemeral key, app key and the transcript signature. */
    public static byte[] deriveSession(
            StatusRecord record, byte[] clientNonce, byte[] appPublic, byte[] ephemeralPublic, KeyProvider signer) {
        byte[] message = transcript(record, clientNonce, appPublic, ephemeralPublic);
        byte[] signature = null;
        try {
            signature = signer.sign(message);
            if (signature.length != 64) {
                throw new IllegalStateException("WIFI_BOOTSTRAP_SIGNATURE_INVALID");
            }
            // The payload is 65 + 65 + 64 = 194 bytes. put copies the signature bytes, so wiping
            // the signature in finally leaves the returned array intact.
            return ByteBuffer.allocate(65 + 65 + 64).put(ephemeralPublic).put(appPublic).put(signature).array();
        } finally {
            // The transcript and signature are wiped on every exit, including a wrong-length
            // signature or a signer exception.
            Arrays.fill(message, (byte) 0);
            if (signature != null) {
                Arrays.fill(signature, (byte) 0);
            }
        }
    }
}
