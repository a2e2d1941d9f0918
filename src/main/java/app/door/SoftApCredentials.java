package app.door;

/**
 * The door's SoftAP hand-off record (207 bytes, see DoorUtils.parseCredentials), parsed: device id,
 * network name and WPA2 passphrase, key digest, the HTTPS address on the access point and the
 * record's lifetime in seconds.
 */
public final class SoftApCredentials {
    public final String identifierHex;
    public final String ssid;
    public final String passphrase;
    public final String digestHex;
    public final String host;
    public final int port;
    public final long lifetimeSeconds;

    public SoftApCredentials(String identifierHex, String ssid, String passphrase, String digestHex,
                             String host, int port, long lifetimeSeconds) {
        this.identifierHex = identifierHex;
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.digestHex = digestHex;
        this.host = host;
        this.port = port;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /**
     * The door's access point address, 192.168.4.1. Runs and tests point it at this machine with
     * the system property refu.door.softap.host.
     */
    public static String accessPointHost() {
        // An unset property falls back to the default. The property is read on every call, so a
        // change applies at the next call.
        return System.getProperty("refu.door.softap.host", "192.168.4.1");
    }

    /** The HTTPS port on the access point, 443; the system property refu.door.softap.port moves it. */
    public static int accessPointPort() {
        // Integer.getInteger also returns 443 when the property is set but is not a parsable
        // integer.
        return Integer.getInteger("refu.door.softap.port", 443);
    }
}
