package app.door;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Host check for pinned door requests: the URL host must be a private-network IP literal. The
 * door's identity itself is proven by the certificate pin.
 */
public final class HostnameVerifierImpl implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Either check is enough: a host DoorUtils accepts, or the configured LAN target; null is
        // refused.
        return hostname != null && (DoorUtils.isValidHost(hostname) || LocalHttpsClient.isLanTarget(hostname));
    }
}
