/*
 * Validates and describes a LAN pairing candidate. create accepts only a non-wildcard,
 * non-loopback, non-multicast address in a private range on port 443. It checks the name and label
 * with sanitizeText and unwraps an IPv4-mapped IPv6 address to plain IPv4. Any rejection throws
 * IllegalArgumentException with LAN_PAIRING_CANDIDATE_INVALID. The static helpers classify
 * addresses as a scope, a private IPv4 check and a text key, and buildUrl turns an accepted
 * endpoint into an https URL.
 */
package app.door;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class PairingEndpoint {
    public final String name;
    public final String label;
    public final InetAddress address;
    public final int port;

    public PairingEndpoint(String name, String label, InetAddress address, int port) {
        this.name = name; this.label = label; this.address = address; this.port = port;
    }
    public static PairingEndpoint create(String name, String label, InetAddress address, int port) {
        if (address != null) {
            boolean privateAddress = false;
            if (!address.isAnyLocalAddress()
                    && !address.isLoopbackAddress() && !address.isMulticastAddress()) {
                if (address instanceof Inet4Address) {
                    privateAddress = isPrivateIpv4(address.getAddress());
                } else if (address instanceof Inet6Address) {
                    if (isIpv4Mapped(address)) {
                        privateAddress = isPrivateIpv4(ipv4Bytes(address));
                    } else {
                        byte[] bytes = address.getAddress();
                        // unique local (fc00::/7), site-local or scoped link-local
                        if (bytes.length == 16 && (bytes[0] & 254) == 252 || address.isSiteLocalAddress()
                                || address.isLinkLocalAddress()
                                && ((Inet6Address) address)
                                .getScopeId() > 0) {
                            privateAddress = true;
                        }
                    }
                }
            }
            if (privateAddress && port == 443) {
                // A null or blank name throws, since sanitizeText rejects empty text.
                String safeName = sanitizeText(name, 96);
                // A missing or blank label becomes empty instead of failing. A non-blank label
                // must pass the 64-character check.
                String safeLabel = label != null && !label.trim().isEmpty() ? sanitizeText(label, 64) : "";
                if (isIpv4Mapped(address)) {
                    try {
                        address = InetAddress.getByAddress(ipv4Bytes(address));
                    } catch (Exception e) {
                        throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
                    }
                }
                return new PairingEndpoint(safeName, safeLabel, address, port);
            }
        }
        throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
    }

    public static String sanitizeText(String value, int limit) {
        String trimmed = Objects.toString(value, "").trim();
        // Trimmed text must be 1 to limit characters drawn from letters, digits, space, dot,
        // underscore, at sign and hyphen. For example, "Door 1" passes and "door#1" throws.
        if (trimmed.isEmpty() || trimmed.length() > limit
                || !trimmed.matches("[\\p{L}\\p{N} ._@-]+"))
            throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
        return trimmed;
    }

    public static int addressScope(InetAddress address) {
        // Scope 0 is IPv4, plain or mapped. Scope 1 is unique-local or site-local IPv6. Scope 2 is
        // any other IPv6 address or null.
        if (address instanceof Inet4Address || isIpv4Mapped(address))
            return 0;
        if (address != null) {
            byte[] bytes = address.getAddress();
            if (bytes.length == 16 && (bytes[0] & 254) == 252)
                return 1;
        }
        return address != null && address.isSiteLocalAddress() ? 1 : 2;
    }

    public static boolean isPrivateIpv4(byte[] bytes) {
        if (bytes == null || bytes.length != 4)
            return false;
        int first = bytes[0] & 255;
        int second = (bytes[1] & 255);
        return first == 10
                || first == 172 && second >= 16 && second <= 31
                || (first == 192) && second == 168;
    }

    public static String addressKey(InetAddress address) {
        if (isIpv4Mapped(address)) {
            byte[] bytes = ipv4Bytes(address);
            return "v4:" + (bytes[0] & 255) + "." + (bytes[1] & 255) + "." + (bytes[2] & 255) + "." + (bytes[3] & 255);
        }
        return address instanceof Inet4Address
                ? "v4:" + address.getHostAddress()
                : "v6:" + Objects.toString(address == null ? "" : address.getHostAddress(), "")
                .toLowerCase(Locale.ROOT);
    }

    // IPv4-mapped IPv6 address (::ffff:a.b.c.d)
    public static boolean isIpv4Mapped(InetAddress address) {
        if (!(address instanceof Inet6Address))
            return false;
        byte[] bytes = address.getAddress();
        if (bytes.length != 16)
            return false;
        for (int index = 0; index < 10; index++)
            if (bytes[index] != 0)
                return false;
        // Bytes 10 and 11 must both be 0xff, which reads as -1 in a signed byte.
        return bytes[10] == -1 && bytes[11] == -1;
    }

    public static byte[] ipv4Bytes(InetAddress address) {
        byte[] bytes = address == null ? new byte[0] : address.getAddress();
        if (bytes.length == 16)
            return Arrays.copyOfRange(bytes, 12, 16);
        // Any address that is not 16 bytes gives an empty array, which isPrivateIpv4 rejects by
        // its length.
        return new byte[0];
    }

    public final String buildUrl() {
        String host = this.address.getHostAddress();
        if (host.indexOf(':') >= 0)
            host = "[" + host.replace("%", "%25") + "]";
        return "https://" + host + ":" + this.port;
    }
}
