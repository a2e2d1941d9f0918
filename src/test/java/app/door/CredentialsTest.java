package app.door;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** refu.door/credentials makes, uses and clears the active credential (Keystore stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    static final byte[] DOOR = DoorTestHost.unhex("00112233445566778899aabbccddeeff");
    static final byte[] MEMBER = DoorTestHost.unhex("0102030405060708090a0b0c0d0e0f10");
    static final byte[] CREDENTIAL = DoorTestHost.unhex("a0d2eebaa5bcf54bff675019b79e54f3");
    static final byte[] PAIRING = DoorTestHost.unhex("505152535455565758595a5b5c5d5e5f");

    /** An "RFACC-V3" access transcript naming the given credential. */
    static byte[] accessTranscript(byte[] credentialId) {
        // 77 bytes: the 8-byte ASCII tag, 1 at byte 8, door at 9-24, member at 25-40, the
        // credential at 41-56, and zeros through 76.
        byte[] transcript = Arrays.copyOf("RFACC-V3".getBytes(StandardCharsets.US_ASCII), 77);
        transcript[8] = 1;
        System.arraycopy(DOOR, 0, transcript, 9, 16);
        System.arraycopy(MEMBER, 0, transcript, 25, 16);
        System.arraycopy(credentialId, 0, transcript, 41, 16);
        return transcript;
    }

    static boolean verifies(byte[] publicKey, byte[] data, byte[] signature) throws Exception {
        // P1363 format: a fixed-length r||s signature instead of DER.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(MessageCodec.decodePublicKey(publicKey));
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void promotedCredentialSignsTranscriptsBoundToIt() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        assertEquals(false, host.call("refu.door/credentials", "hasActiveCredential", null).value);
        assertEquals("KEY_UNAVAILABLE",
                ((Map<?, ?>) host.call("refu.door/credentials", "probeSigningKey", null).value).get("status"));

        // Returns the public key of the staged key, which must match activePublicKey.
        byte[] staged = host.promoteCredential(DOOR, MEMBER, CREDENTIAL, PAIRING, "https://10.77.0.2", new byte[32]);

        assertEquals(true, host.call("refu.door/credentials", "hasActiveCredential", null).value);
        assertEquals("SIGN_OK",
                ((Map<?, ?>) host.call("refu.door/credentials", "probeSigningKey", null).value).get("status"));
        byte[] publicKey = (byte[]) host.call("refu.door/credentials", "activePublicKey", null).value;
        assertArrayEquals(staged, publicKey);
        byte[] transcript = accessTranscript(CREDENTIAL);
        byte[] signature = (byte[]) host.call("refu.door/credentials", "sign", transcript).value;
        assertTrue(verifies(publicKey, transcript, signature));
        byte[] other = transcript.clone();
        // A change in the last byte alone makes the signature fail.
        other[76] = 1;
        assertFalse(verifies(publicKey, other, signature));
        assertEquals("INVALID_CREDENTIAL_ARGUMENTS",
                host.call("refu.door/credentials", "sign", accessTranscript(new byte[16])).code);

        host.call("refu.door/credentials", "clearCredential", null);
        assertEquals(false, host.call("refu.door/credentials", "hasActiveCredential", null).value);
        // After clearCredential, signing reports the credential as missing rather than the key.
        assertEquals("CREDENTIAL_UNAVAILABLE", host.call("refu.door/credentials", "sign", transcript).code);
    }
}
