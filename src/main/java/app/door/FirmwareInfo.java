package app.door;

/**
 * A firmware image as DoorUtils.parseFirmwareImage reads it: the whole image's size and SHA-256
 * (lower-case hex), the version string and the secure (anti-rollback) version from the app
 * descriptor.
 */
public final class FirmwareInfo {
    /**
     * Fields are mutable and stay zero or null until they are filled in.
     */
    public long sizeBytes;
    public String sha256;
    public String version;
    public long secureVersion;
}
