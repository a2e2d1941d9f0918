/*
 * Builds the authenticated factory-reset status request and decodes the device's status reply.
 * computeStatusProof keys HMAC-SHA256 with the SHA-256 of a 32-byte secret and MACs the status
 * label, credential id, request and little-endian epoch, wiping its intermediate buffers
 * afterwards. parseStatusResponse checks a fixed 6-byte frame and maps its phase byte and five
 * flag bits.
 */
package app.door;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class FactoryResetProofs {
  public static byte[] computeStatusProof(
      long epoch, byte[] credentialId, byte[] secret, byte[] request) {
    // Inputs outside these exact sizes, and any epoch that does not fit in 32 unsigned bits, are
    // rejected before any hashing.
    if (credentialId == null
        || credentialId.length != 16
        || secret == null
        || secret.length != 32
        || request == null
        || request.length != 16
        || epoch < 0
        || epoch > 0xffff_ffffL) {
      throw new IllegalArgumentException("FACTORY_RESET_STATUS_PROOF_INPUT_INVALID");
    }
    byte[] key = null;
    byte[] input = new byte[STATUS_LABEL.length + 16 + 16 + 4];
    byte[] digest = null;
    try {
      key = MessageDigest.getInstance("SHA-256").digest(secret);
      // Epochs above Integer.MAX_VALUE survive the int cast as the same four bytes, so 0xffffffff
      // is written as ff ff ff ff.
      ByteBuffer.wrap(input)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put(STATUS_LABEL)
          .put(credentialId)
          .put(request)
          .putInt((int) epoch);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      digest = mac.doFinal(input);
      if (digest.length != 32) {
        throw new IllegalStateException("FACTORY_RESET_STATUS_PROOF_INVALID");
      }
      // Output is 54 bytes: two fixed prefix bytes, the 16-byte request, the 4-byte epoch and the
      // 32-byte MAC. The MAC is copied here before the finally block zeroes digest.
      byte[] result = new byte[54];
      ByteBuffer.wrap(result)
          .order(ByteOrder.LITTLE_ENDIAN)
          .put((byte) 0xa5)
          .put((byte) 0x0d)
          .put(request)
          .putInt((int) epoch)
          .put(digest);
      return result;
    } catch (Exception exception) {
      throw new IllegalStateException("FACTORY_RESET_STATUS_PROOF_UNAVAILABLE", exception);
    } finally {
      if (key != null) {
        Arrays.fill(key, (byte) 0);
      }
      Arrays.fill(input, (byte) 0);
      if (digest != null) {
        Arrays.fill(digest, (byte) 0);
      }
    }
  }

  public static FactoryResetStatus parseStatusResponse(byte[] raw) {
    // Accepted frames are 'R', 'F', version 2, a phase byte, a flag byte and a trailing 0.
    if (raw == null
        || raw.length != 6
        || (raw[0] & 0xff) != 'R'
        || (raw[1] & 0xff) != 'F'
        || raw[2] != 2
        || raw[5] != 0) {
      throw new IllegalArgumentException("FACTORY_RESET_STATUS_RESPONSE_INVALID");
    }
    // Phase 9, and any phase above 10, is rejected like a malformed frame.
    String phase =
        switch (raw[3] & 0xff) {
          case 0 -> "IDLE";
          case 1 -> "TERMINAL_WIPE_DISPATCHED";
          case 2 -> "TERMINAL_WIPE_COMPLETION_RECEIVED_WAITING_ACK";
          case 3 -> "TERMINAL_CLEANUP_CONFIRMED";
          case 4 -> "CONTROLLER_ERASING";
          case 5 -> "CONTROLLER_ERASED_RESTARTING";
          case 6 -> "TERMINAL_WIPE_FAILED";
          case 7 -> "CONTROLLER_ERASE_RETRYING";
          case 8 -> "TERMINAL_CLEANUP_PENDING";
          case 10 -> "FACTORY_RESET_REPAIR_REQUIRED";
          default -> throw new IllegalArgumentException("FACTORY_RESET_STATUS_RESPONSE_INVALID");
        };
    int flags = raw[4] & 0xff;
    // Only the low five flag bits may be set. For example, 0x05 sets the first and third booleans,
    // while 0x21 is rejected.
    if ((flags & ~0b0001_1111) != 0) {
      throw new IllegalArgumentException("FACTORY_RESET_STATUS_RESPONSE_INVALID");
    }
    return new FactoryResetStatus(
        phase,
        (flags & 1) != 0,
        (flags & 2) != 0,
        (flags & 4) != 0,
        (flags & 8) != 0,
        (flags & 16) != 0);
  }

  public static final byte[] ROOT_RESET_LABEL =
      "REFU-ROOT-FACTORY-RESET-V1".getBytes(StandardCharsets.US_ASCII);
  public static final byte[] STATUS_LABEL =
      "REFU-FACTORY-RESET-STATUS-V1".getBytes(StandardCharsets.US_ASCII);
}
