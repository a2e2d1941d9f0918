/*
 * Computes an HMAC-SHA256 proof and packs it into a fixed 94-byte bootstrap frame. The HMAC covers
 * the label, door UUID, the 12-byte root account prefix, the client nonce and the mobile public
 * key, and is keyed with a 32-byte copy of the credential's MAC key. The door UUID and every
 * working buffer are zeroed in the finally block, whether the build succeeds or fails.
 */
package app.door;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the root bootstrap frame: an HMAC-SHA256 proof over label, door UUID, root account prefix,
 * client nonce and mobile public key.
 */
public abstract class BootstrapProof {
    public static final byte[] BOOTSTRAP_LABEL =
            "REFU-ROOT-BOOTSTRAP-V1".getBytes(StandardCharsets.US_ASCII);

    public static byte[] buildProof(
            RootCredentialQr qr,
            int paperProofVersion,
            byte[] clientNonce,
            byte[] mobilePublicKey) {
        // The nonce must be exactly 16 bytes and the key exactly 32, so that the frame offsets
        // below stay fixed. Bad input is rejected before any credential field is read.
        if (qr == null ||
                clientNonce == null ||
                clientNonce.length != 16 ||
                mobilePublicKey == null ||
                mobilePublicKey.length != 32) {
            throw new IllegalArgumentException("ROOT_BOOTSTRAP_ARM_INPUT_INVALID");
        }
        byte[] doorUuid = qr.getDoorUuid();
        // checkOpen runs again before each field of qr is read.
        qr.checkOpen();
        // copyOf pads with zero bytes when rootAccount is shorter than 12 and drops any bytes past
        // 12.
        byte[] accountPrefix = Arrays.copyOf(qr.rootAccount, 12);
        qr.checkOpen();
        // The key is padded with zeros or truncated to exactly 32 bytes in the same way.
        byte[] macKey = Arrays.copyOf(qr.macKey, 32);
        byte[] label = BOOTSTRAP_LABEL;
        // The fields are simply concatenated in this order, with no length prefixes or separators.
        byte[] message = ByteBuffer.allocate(
                        label.length +
                                doorUuid.length +
                                accountPrefix.length +
                                clientNonce.length +
                                mobilePublicKey.length)
                .put(label)
                .put(doorUuid)
                .put(accountPrefix)
                .put(clientNonce)
                .put(mobilePublicKey)
                .array();
        byte[] proof = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
            proof = mac.doFinal(message);
            // HmacSHA256 yields 32 bytes, and this guard keeps the proof slot in the frame exactly
            // that size.
            if (proof.length != 32) {
                throw new IllegalStateException("ROOT_BOOTSTRAP_PROOF_INVALID");
            }
            // frame: marker, version, nonce, public key, proof, credential prefix
            byte[] frame = new byte[2 + clientNonce.length + mobilePublicKey.length +
                    proof.length + accountPrefix.length];
            // The frame is 2+16+32+32+12 = 94 bytes. The nonce sits at 2..17, the key at 18..49,
            // the proof at 50..81 and the prefix at 82..93. The version keeps only its low 8 bits,
            // so 257 is stored as 1.
            frame[0] = (byte) 0xa5;
            frame[1] = (byte) paperProofVersion;
            int offset = 2;
            System.arraycopy(clientNonce, 0, frame, offset, clientNonce.length);
            offset += clientNonce.length;
            System.arraycopy(mobilePublicKey, 0, frame, offset, mobilePublicKey.length);
            offset += mobilePublicKey.length;
            System.arraycopy(proof, 0, frame, offset, proof.length);
            offset += proof.length;
            System.arraycopy(accountPrefix, 0, frame, offset, accountPrefix.length);
            return frame;
        } catch (Exception error) {
            throw new IllegalStateException("ROOT_BOOTSTRAP_PROOF_UNAVAILABLE", error);
        } finally {
            // This runs on success as well. The returned frame got its own copies of proof and
            // prefix through arraycopy, so zeroing them here leaves the frame intact.
            Arrays.fill(doorUuid, (byte) 0);
            Arrays.fill(accountPrefix, (byte) 0);
            Arrays.fill(macKey, (byte) 0);
            Arrays.fill(message, (byte) 0);
            // proof stays null when Mac setup fails before doFinal.
            if (proof != null) {
                Arrays.fill(proof, (byte) 0);
            }
        }
    }
}
