package app.door;

/** Radio state captured for a {@link ConfigSnapshot}: scan and link state, network change and band. */
public final class RadioStatus {
    public final String scanState;
    public final String linkState;
    public final int retryCount;
    public final String networkChange;
    public final String band;
    public final String ssid;
    public final long elapsedMillis;
    public final long delayMillis;

    /**
     * Values are stored exactly as given, with no null or range checks, so any string field may be
     * null.
     */
    public RadioStatus(String scanState, String linkState, int retryCount, String networkChange,
            String band, String ssid, long elapsedMillis, long delayMillis) {
        this.scanState = scanState;
        this.linkState = linkState;
        this.retryCount = retryCount;
        this.networkChange = networkChange;
        this.band = band;
        this.ssid = ssid;
        this.elapsedMillis = elapsedMillis;
        this.delayMillis = delayMillis;
    }
}
