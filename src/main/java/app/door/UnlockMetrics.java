package app.door;

/**
 * Metrics of a door operation whose result the door confirmed: time from the last written frame
 * to the confirmation, the negotiated ATT MTU, how many frames the signed request took, and how
 * the confirmation arrived (1 status notification, 2 status read).
 */
public final class UnlockMetrics {
    public final long confirmationTimeMs;
    public final int negotiatedMtu;
    public final int frameCount;
    public final int successSource;

    /**
     * Values are stored unchecked, so keeping successSource at 1 or 2 is up to the caller.
     */
    public UnlockMetrics(long confirmationTimeMs, int negotiatedMtu, int frameCount, int successSource) {
        this.confirmationTimeMs = confirmationTimeMs;
        this.negotiatedMtu = negotiatedMtu;
        this.frameCount = frameCount;
        this.successSource = successSource;
    }
}
