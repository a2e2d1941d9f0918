package app.door;

/**
 * A staged recovery key pair being promoted to the active door credential (KeyConfig.promotePending
 * for a native bootstrap stage). Hex values are upper case; certificatePin has no colons. state
 * moves 1 (created) → 2 (signature checked) → 3 (approved) → 4 (promoted); each step is taken
 * under the DeadKeyState's lock and checks the previous value.
 */
public final class RecoveryPromotion {
    public final String doorUuid;
    public final String memberId;
    public final String baseUrl;
    public final String certificatePin;
    public final String keyAlias;
    public final byte[] publicKey;
    public final DeadKeyState state;

    public RecoveryPromotion(
            String doorUuid,
            String memberId,
            String baseUrl,
            String certificatePin,
            String keyAlias,
            byte[] publicKey) {
        this.doorUuid = doorUuid;
        this.memberId = memberId;
        this.baseUrl = baseUrl;
        this.certificatePin = certificatePin;
        this.keyAlias = keyAlias;
        // Copied, so later changes to the caller's array do not reach the promotion.
        this.publicKey = publicKey.clone();
        this.state = new DeadKeyState(1);
        // Starts at 1 (created); each later step expects the previous value.
        this.state.state = 1;
    }
}
