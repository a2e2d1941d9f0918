package app.door;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's Wi-Fi bootstrap offer. Credentials are a WPA2 SSID of 1-32 bytes and a passphrase of
 * 8-63 bytes. The offer (0xA2 fragments) is {@code nonce 12 || AES-256-GCM(ssidLen u8 || ssid ||
 * passLen u8 || pass)} with the door UUID and the ephemeral public key as associated data; the key is
 * HMAC-SHA256(ECDH(ephemeral, devicePublic), "RF-WIFI-BLE-V1-KEY" || deviceNonce || clientNonce).
 */
public final class MessageCodec {
    /**
     * The label is the first input to the key HMAC; the door must use the same bytes to derive the
     * same key.
     */
    public static final byte[] KEY_LABEL = "RF-WIFI-BLE-V1-KEY".getBytes(StandardCharsets.US_ASCII);

    private MessageCodec() {
    }

    /**
     * Limits are in bytes, not characters, and null is rejected. An 8-byte passphrase passes and a
     * 7-byte one throws.
     */
    public static void validateWifiCredentials(byte[] ssid, byte[] password) {
        if (ssid == null || ssid.length < 1 || ssid.length > 32
                || password == null || password.length < 8 || password.length > 63) {
            throw new IllegalArgumentException("WIFI_BOOTSTRAP_CONFIG_INVALID");
        }
    }

    /** Checks the pair the offer will carry; same rules as {@link #validateWifiCredentials}. */
    public static void bindPair(byte[] ssid, byte[] password) {
        validateWifiCredentials(ssid, password);
    }

    /**
     * HMAC-SHA256 yields 32 bytes, exactly an AES-256 key. The input order is label, device nonce,
     * then client nonce.
     */
    public static byte[] offerKey(byte[] sharedSecret, byte[] deviceNonce, byte[] clientNonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
        mac.update(KEY_LABEL);
        mac.update(deviceNonce);
        return mac.doFinal(clientNonce);
    }

    /**
     * Expects a 65-byte uncompressed point: byte 0 is the prefix, bytes 1-32 are x and bytes 33-64
     * are y. It is validated before the slices are read.
     */
    public static PublicKey decodePublicKey(byte[] point) throws Exception {
        P256PublicKeyValidator.validatePublicKey(point);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        ECPoint w = new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
    }

    public static byte[] encodeFragments(
            StatusRecord offer,
            byte[] clientNonce,
            PrivateKey ephemeralPrivate,
            PublicKey ephemeralPublic,
            byte[] ssid,
            byte[] password,
            byte[] nonce) throws Exception {
        validateWifiCredentials(ssid, password);
        // GCM uses a 12-byte nonce here, and the client nonce must be exactly 16 bytes.
        if (nonce == null || nonce.length != 12 || clientNonce == null || clientNonce.length != 16) {
            throw new IllegalArgumentException("WIFI_BOOTSTRAP_OFFER_INVALID");
        }
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeralPrivate);
        agreement.doPhase(decodePublicKey(offer.devicePublic), true);
        byte[] shared = agreement.generateSecret();
        byte[] key = offerKey(shared, offer.deviceNonce, clientNonce);
        // Both lengths fit one unsigned byte because of the 32 and 63 limits. A 4-byte SSID and a
        // 10-byte passphrase give 16 plaintext bytes.
        byte[] plain = ByteBuffer.allocate(2 + ssid.length + password.length)
                .put((byte) ssid.length).put(ssid).put((byte) password.length).put(password).array();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag adds 16 bytes, so 16 plaintext bytes become a 44-byte offer (12 + 16
            // + 16).
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // The receiver must supply the same associated data in the same order, device id then
            // ephemeral key, or decryption fails.
            cipher.updateAAD((byte[]) offer.deviceId);
            cipher.updateAAD(BootstrapCrypto.encodePublicKey(ephemeralPublic));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
            Arrays.fill(sealed, (byte) 0);
            return out;
        } finally {
            // The shared secret, key and plaintext are wiped on every path, including a failed
            // encryption.
            Arrays.fill(shared, (byte) 0);
            Arrays.fill(key, (byte) 0);
            Arrays.fill(plain, (byte) 0);
        }
    }
}
