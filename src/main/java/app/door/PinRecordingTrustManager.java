package app.door;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * For LAN pairing, before the door's pin is known: keeps the SHA-256 pin of the door's single
 * self-signed certificate, which the caller checks against the pin the door reports; client
 * authentication is not supported.
 */
public final class PinRecordingTrustManager implements X509TrustManager {
  /** Empty until a single-certificate chain is seen, so it matches no pin. */
  public volatile String pin = "";

  @Override public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    throw new UnsupportedOperationException();
  }

  @Override public final void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    // Only a single-certificate chain is pinned; a null, empty or longer chain fails the handshake
    // and leaves pin unchanged.
    if (chain == null || chain.length != 1) throw new CertificateException("TLS_PIN_MISMATCH");
    try {
      // The pin is lower-level hex of SHA-256 over the DER encoding, written during the handshake
      // for the caller to compare afterwards.
      pin = AutoDoorUnlockSettings.toHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
    } catch (NoSuchAlgorithmException error) {
      throw new CertificateException(error);
    }
  }

  @Override public final X509Certificate[] getAcceptedIssuers() {
    // No issuers are advertised; acceptance rests on the caller's pin comparison.
    return new X509Certificate[0];
  }
}
