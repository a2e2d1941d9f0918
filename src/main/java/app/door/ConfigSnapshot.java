package app.door;

// 只保存创建时间；其余字段只被读取和比较，结果不保留。
public final class ConfigSnapshot {
    public final long createdAtMillis;

    /**
     * Only createdAtMillis is stored. config and its ssid must be non-null, because ssid.matches
     * is called on it. source may be null, since every comparison calls equals on the literal.
     */
    public ConfigSnapshot(long createdAtMillis, String source, RadioStatus config) {
        String scanning = config.scanState;
        String link = config.linkState;
        int retries = config.retryCount;
        String change = config.networkChange;
        String band = config.band;
        String ssid = config.ssid;
        long elapsed = config.elapsedMillis;
        long delay = config.delayMillis;
        this.createdAtMillis = createdAtMillis;
        if (!"https".equals(source) && !"ble_scan".equals(source) && !"recovery".equals(source) && !"network".equals(source)) {
            "radio_operation".equals(source);
        }
        if (!"scanning".equals(scanning)) {
            "paused_for_https".equals(scanning);
        }
        if (!"ready".equals(link)) {
            "connecting".equals(link);
        }
        Math.max(0, Math.min(16, retries));
        Math.max(0L, Math.min(30000L, 0L));
        if (!"lost".equals(change)) {
            "changed".equals(change);
        }
        if (!"2.4ghz".equals(band)) {
            "5ghz".equals(band);
        }
        ssid.matches("[a-z0-9_-]{1,48}");
        Math.max(0L, elapsed);
        Math.max(0L, Math.min(30000L, delay));
    }
}
