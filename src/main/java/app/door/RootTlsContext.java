/*
 * Runs one challenge-response exchange whose reply is authenticated with HMAC-SHA256 under the
 * root MAC key. buildRequest must come first: it records the nonce, challenge id and deadline that
 * computeProof and verifyResponse read. verifyResponse accepts a single reply before the deadline
 * and yields its 32-byte sigma as a TakeoverKey. close wipes the held secrets and blocks both
 * calls.
 */
package app.door;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RootTlsContext implements AutoCloseable {
  public final RootCredentialQr rootKeys;
  public final int protocolVersion;
  public final byte[] clientId;
  public final byte[] sharedKey;
  public final byte[] doorUuid;
  public byte[] nonce;
  public long challengeId;
  public long expiresAt;
  public boolean responded;
  public boolean closed;

  public RootTlsContext(RootCredentialQr rootKeys, int protocolVersion, byte[] clientId, byte[] sharedKey) {
    // Client id and shared key are cloned, so the caller's arrays are not wiped by close.
    if (rootKeys == null || protocolVersion < 10 || protocolVersion > 12 || clientId.length != 16 || sharedKey.length != 32) {
      throw new IllegalArgumentException("ROOT_TLS_CONTEXT_INVALID");
    }
    this.rootKeys = rootKeys;
    this.protocolVersion = protocolVersion;
    this.clientId = clientId.clone();
    this.sharedKey = sharedKey.clone();
    this.doorUuid = rootKeys.getDoorUuid();
  }

  /**
   * Allowed once: the nonce must be unset, challenge id 1..4294967295, flags 14 and the challenge
   * 16 bytes. The reply deadline is now plus 15000 in the caller's time unit. The frame is 103
   * bytes: 3 header bytes plus 16, 4, 16, 32 and 32.
   */
  public byte[] buildRequest(TimedPayload request, long now) {
    if (closed || nonce != null || request.time <= 0L || request.time > 0xFFFFFFFFL || request.flags != 14) {
      throw new IllegalArgumentException("ROOT_TLS_CHALLENGE_INVALID");
    }
    byte[] challenge = request.bytes.clone();
    if (challenge.length != 16) {
      throw new IllegalArgumentException("ROOT_TLS_CHALLENGE_INVALID");
    }
    nonce = challenge;
    challengeId = request.time;
    expiresAt = now + 15000L;
    byte[] proof = computeProof("REFU-ROOT-TLS-REQUEST-V1", null);
    try {
      // Request frame: marker, type, version, client id, challenge id, nonce, shared key, proof.
      return ByteBuffer.allocate(103).order(ByteOrder.LITTLE_ENDIAN)
          .put((byte) 0xa5)
          .put((byte) 14)
          .put((byte) protocolVersion)
          .put(clientId)
          .putInt((int) challengeId)
          .put(nonce)
          .put(sharedKey)
          .put(proof)
          .array();
    } finally {
      // The proof is already in the frame, so the local copy is wiped.
      Arrays.fill(proof, (byte) 0);
    }
  }

  /**
   * Input is the label plus 85 bytes (16+1+16+4+16+32), plus 32 when sigma fills the tail. It
   * needs the nonce from buildRequest. The key is the first 32 bytes of macKey.
   */
  public byte[] computeProof(String label, byte[] stsSigma) {
    int stsLength = stsSigma == null ? 0 : 32;
    byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
    // MAC input: label, door UUID, version, client id, challenge id, nonce, shared key and the optional sigma.
    byte[] input = ByteBuffer.allocate(labelBytes.length + 85 + stsLength)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put(labelBytes)
        .put(doorUuid)
        .put((byte) protocolVersion)
        .put(clientId)
        .putInt((int) challengeId)
        .put(nonce)
        .put(sharedKey)
        .array();
    if (stsSigma != null) {
      System.arraycopy(stsSigma, 0, input, input.length - 32, 32);
    }
    rootKeys.checkOpen();
    byte[] stsKey = Arrays.copyOf(rootKeys.macKey, 32);
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(stsKey, "HmacSHA256"));
      return mac.doFinal(input);
    } catch (Exception error) {
      throw new IllegalStateException("ROOT_TLS_CRYPTO_UNAVAILABLE", error);
    } finally {
      Arrays.fill(stsKey, (byte) 0);
      Arrays.fill(input, (byte) 0);
    }
  }

  public TakeoverKey verifyResponse(byte[] frame, long now) {
    if (closed || responded || nonce == null || now >= expiresAt) {
      throw new IllegalArgumentException("ROOT_TLS_PROOF_EXPIRED");
    }
    // Set before any check, so a malformed reply still uses the single attempt.
    responded = true;
    // Reply layout: 0xa5, type 1, version, client id 3..18, challenge id 19..22 little-endian
    // unsigned, nonce 23..38, sigma 39..70, proof 71..102.
    if (frame == null || frame.length != 103 || (frame[0] & 0xFF) != 0xa5 || frame[1] != 1 || (frame[2] & 0xFF) != protocolVersion) {
      throw new IllegalArgumentException("ROOT_TLS_RESPONSE_CONTEXT_INVALID");
    }
    byte[] responseClient = Arrays.copyOfRange(frame, 3, 19);
    long responseChallenge = ByteBuffer.wrap(frame, 19, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFF_FFFFL;
    byte[] responseNonce = Arrays.copyOfRange(frame, 23, 39);
    if (!MessageDigest.isEqual(clientId, responseClient)
        || responseChallenge != challengeId
        || !MessageDigest.isEqual(nonce, responseNonce)) {
      throw new IllegalArgumentException("ROOT_TLS_RESPONSE_CONTEXT_INVALID");
    }
    byte[] canonicalSigma = Arrays.copyOfRange(frame, 39, 71);
    byte[] expectedProof = computeProof("REFU-ROOT-TLS-RESPONSE-V1", canonicalSigma);
    try {
      byte[] receivedProof = Arrays.copyOfRange(frame, 71, 103);
      if (!MessageDigest.isEqual(expectedProof, receivedProof)) {
        throw new IllegalArgumentException("ROOT_TLS_RESPONSE_PROOF_INVALID");
      }
      // The key gets a clone because the local sigma is wiped in finally.
      return new TakeoverKey(canonicalSigma.clone());
    } finally {
      Arrays.fill(canonicalSigma, (byte) 0);
      Arrays.fill(expectedProof, (byte) 0);
    }
  }

  @Override
  public void close() {
    // Later buildRequest and verifyResponse calls fail on this flag.
    closed = true;
    Arrays.fill(clientId, (byte) 0);
    Arrays.fill(sharedKey, (byte) 0);
    Arrays.fill(doorUuid, (byte) 0);
    if (nonce != null) {
      Arrays.fill(nonce, (byte) 0);
    }
  }
}
