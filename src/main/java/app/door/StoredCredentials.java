package app.door;

import java.util.Arrays;
import java.util.Objects;

/**
 * Snapshot of the stored door credential taken when an HTTPS session is configured; the session
 * stays valid only while the stored values still match it.
 */
public final class StoredCredentials {
    public final String doorUuidHex;
    public final String credentialIdHex;
    public final String activeKeyAlias;
    public final String httpsBaseUrl;
    public final String[] pinnedHashes;
    public final String rotationId;

    public StoredCredentials(String doorUuidHex, String credentialIdHex, String activeKeyAlias,
            String httpsBaseUrl, String[] pinnedHashes, String rotationId) {
        this.doorUuidHex = doorUuidHex;
        this.credentialIdHex = credentialIdHex;
        this.activeKeyAlias = activeKeyAlias;
        this.httpsBaseUrl = httpsBaseUrl;
        // A null list is stored as empty. The array is copied, so later changes to the caller's
        // array cannot alter the snapshot.
        this.pinnedHashes = pinnedHashes == null ? new String[0] : pinnedHashes.clone();
        this.rotationId = rotationId;
    }

    /**
     * Null and empty pin lists compare equal. Pins are compared in order, so the same hashes in
     * another order do not match.
     */
    public boolean matches(String doorUuidHex, String credentialIdHex, String activeKeyAlias,
            String httpsBaseUrl, String[] pinnedHashes, String rotationId) {
        return Objects.equals(this.doorUuidHex, doorUuidHex)
                && Objects.equals(this.credentialIdHex, credentialIdHex)
                && Objects.equals(this.activeKeyAlias, activeKeyAlias)
                && Objects.equals(this.httpsBaseUrl, httpsBaseUrl)
                && Arrays.equals(this.pinnedHashes, pinnedHashes == null ? new String[0] : pinnedHashes)
                && Objects.equals(this.rotationId, rotationId);
    }
}
