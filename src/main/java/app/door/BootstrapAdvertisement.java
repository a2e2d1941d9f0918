package app.door;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Service data a door advertises under 0000fff0 while it offers its root/bootstrap service:
 * 22 bytes starting with 0x03. A door that reports its factory-reset status also puts the first
 * 8 bytes of SHA-256(hashPrefix || door UUID) in its 0xFFFF manufacturer data.
 */
public final class BootstrapAdvertisement {
    public static final int SERVICE_DATA_LENGTH = 22;
    public static final byte[] hashPrefix = "REFU-ROOT-ADVERTISEMENT-V1".getBytes(StandardCharsets.US_ASCII);

    public final byte[] serviceData;

    public BootstrapAdvertisement(byte[] serviceData) {
        // Copied so later writes to the caller's array leave this one unchanged.
        this.serviceData = Arrays.copyOf(serviceData, serviceData.length);
    }

    /** Returns null for anything that is not a bootstrap advertisement. */
    public static BootstrapAdvertisement parse(byte[] serviceData) {
        // The null check comes first so the length read cannot throw, and the mask reads the first
        // byte as unsigned.
        if (serviceData == null || serviceData.length != SERVICE_DATA_LENGTH || (serviceData[0] & 0xff) != 3) {
            return null;
        }
        return new BootstrapAdvertisement(serviceData);
    }
}
