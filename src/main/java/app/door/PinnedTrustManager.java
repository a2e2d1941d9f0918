/*
 * PinnedTrustManager checks a TLS server by pinning: a single-certificate chain is hashed with
 * SHA-256, turned into hex and matched against the configured pins. A mismatch raises
 * TLS_PIN_MISMATCH. Client checks are not supported.
 */
package app.door;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    public final String[] pins;

    public PinnedTrustManager(String[] pins) {
        this.pins = pins;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            String pin = "";
            // Only a chain of exactly one certificate is hashed.
            if (chain != null && chain.length == 1) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                pin = AutoDoorUnlockSettings.toHex(
                        digest.digest(chain[0].getEncoded()));
            }
            if (!LanPairingHelper.matchesAnyKey(pin, pins)) {
                throw new CertificateException("TLS_PIN_MISMATCH");
            }
        } catch (CertificateException error) {
            throw error;
        } catch (Exception error) {
            throw new CertificateException(error);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array means no certificate authorities are advertised.
        return new X509Certificate[0];
    }
}
