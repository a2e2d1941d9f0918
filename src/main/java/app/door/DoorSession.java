package app.door;

/**
 * One accepted HTTPS bridge configuration: where requests go, which certificate pins are trusted,
 * the stored credential and credential generation it was made under, and the optional SoftAP
 * route. Immutable; a new configure replaces it.
 */
public final class DoorSession {
    public final String baseUrl;
    public final String[] pins;
    /** Stored credential snapshot, or null when none was stored at configure time. */
    public final StoredCredentials credentials;
    /** CredentialStore.validCount when the session was made. */
    public final long generation;
    /** SoftAP route for maintenance-https, or null to use the Wi-Fi network. */
    public final SoftApNetworkSession network;

    /**
     * pins must not be null, since clone on null throws NullPointerException.
     */
    public DoorSession(String baseUrl, String[] pins, StoredCredentials credentials, long generation,
            SoftApNetworkSession network) {
        this.baseUrl = baseUrl;
        // The array is cloned, so later changes to the caller's array do not reach the session.
        this.pins = pins.clone();
        this.credentials = credentials;
        this.generation = generation;
        this.network = network;
    }
}
