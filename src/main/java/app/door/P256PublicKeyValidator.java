/*
 * Checks that a byte array is an uncompressed point on the NIST P-256 curve and, if it is, returns
 * the SHA-256 digest of all 65 bytes. Every rejection throws IllegalArgumentException with the
 * same message.
 */
package app.door;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Validates an uncompressed P-256 public key and returns its SHA-256 digest. */
public abstract class P256PublicKeyValidator {
  public static final BigInteger curvePrime =
      new BigInteger(
          "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
  /**
   * The curve's a coefficient, p minus 3.
   */
  public static final BigInteger curveA = curvePrime.subtract(BigInteger.valueOf(3));
  public static final BigInteger curveB =
      new BigInteger(
          "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);

  public static byte[] validatePublicKey(byte[] publicKey) {
    // The uncompressed encoding is the byte 0x04 followed by a 32-byte X and a 32-byte Y, 65 bytes
    // in all.
    if (publicKey == null
        || publicKey.length != 65
        || publicKey[0] != 4) {
      throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
    }
    var x = new BigInteger(1, Arrays.copyOfRange(publicKey, 1, 33));
    var y = new BigInteger(1, Arrays.copyOfRange(publicKey, 33, 65));
    if (x.compareTo(curvePrime) >= 0 || y.compareTo(curvePrime) >= 0) {
      throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
    }
    // Both sides of y^2 = x^3 + a*x + b are reduced mod p and must be equal.
    var left = y.multiply(y).mod(curvePrime);
    var right = x.multiply(x).multiply(x).add(curveA.multiply(x)).add(curveB).mod(curvePrime);
    if (!left.equals(right)) throw new IllegalArgumentException("TAKEOVER_PUBLIC_KEY_INVALID");
    try {
      return MessageDigest.getInstance("SHA-256").digest(publicKey);
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA256_UNAVAILABLE", error);
    }
  }
}
