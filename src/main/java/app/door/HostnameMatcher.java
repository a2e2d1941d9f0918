package app.door;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class HostnameMatcher implements HostnameVerifier {
    public final String expectedHost;

    public HostnameMatcher(String expectedHost) {
        this.expectedHost = expectedHost;
    }

    /**
     * The session is never consulted. A host passes if its normalized form equals expectedHost, or
     * if the raw hostname counts as a LAN target.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return expectedHost.equals(DoorUtils.normalizeHost(hostname)) || LocalHttpsClient.isLanTarget(hostname);
    }
}
