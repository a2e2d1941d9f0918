package app.door;

/**
 * The door's Wi-Fi bootstrap status record, read from 71b90031:
 * {@code [version 1][deviceId 16][epoch u32LE][deviceNonce 16][devicePublic 65]}, 102 bytes.
 * deviceId is the door UUID; devicePublic its ephemeral uncompressed P-256 key for this offer.
 */
public final class StatusRecord {
    public final Object deviceId;
    public final long epoch;
    public final byte[] deviceNonce;
    public final byte[] devicePublic;

    /**
     * The arrays are stored as passed, not copied, so a caller that changes them changes this
     * record.
     */
    public StatusRecord(byte[] deviceId, long epoch, byte[] deviceNonce, byte[] devicePublic) {
        this.deviceId = deviceId;
        this.epoch = epoch;
        this.deviceNonce = deviceNonce;
        this.devicePublic = devicePublic;
    }
}
