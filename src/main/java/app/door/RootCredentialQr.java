/*
 * Holds root credential byte arrays, hands out copies while open, and zeroes every buffer on
 * close. Both getters throw ROOT_QR_CLOSED after close.
 */
package app.door;

import java.util.Arrays;

/** Root credential material whose buffers are wiped on close. */
public final class RootCredentialQr implements AutoCloseable {
  public final byte[] doorUuid;
  public final byte[] rootAccount;
  public final byte[] sessionKey;
  public final byte[] macKey;
  public byte[] tlsProof;
  public boolean closed;

  public RootCredentialQr(
      byte[] doorUuid, byte[] rootAccount, byte[] sessionKey, byte[] macKey) {
    // The arrays are stored without copying, so close also zeroes the caller's arrays.
    this.doorUuid = doorUuid;
    this.rootAccount = rootAccount;
    this.sessionKey = sessionKey;
    this.macKey = macKey;
  }

  public final byte[] getTlsProof() {
    checkOpen();
    if (tlsProof == null) throw new IllegalStateException("ROOT_TLS_PROOF_REQUIRED");
    // A clone is returned so callers cannot alter the stored proof; wiping on close leaves copies
    // handed out earlier untouched.
    return tlsProof.clone();
  }

  public final byte[] getDoorUuid() {
    checkOpen();
    return Arrays.copyOf(doorUuid, doorUuid.length);
  }

  public final void checkOpen() {
    if (closed) throw new IllegalStateException("ROOT_QR_CLOSED");
  }

  @Override
  public final String toString() {
    return "DoorRootCredentialQr{account=<redacted>, credential=<redacted>}";
  }

  @Override
  public final void close() {
    // Repeated close calls do nothing; the flag is set only after all buffers are zeroed.
    if (closed) return;
    Arrays.fill(doorUuid, (byte) 0);
    Arrays.fill(rootAccount, (byte) 0);
    Arrays.fill(sessionKey, (byte) 0);
    Arrays.fill(macKey, (byte) 0);
    if (tlsProof != null) Arrays.fill(tlsProof, (byte) 0);
    closed = true;
  }
}
