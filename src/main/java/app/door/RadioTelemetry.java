package app.door;

/**
 * Diagnostic record of radio use: the last Wi-Fi state seen by local HTTPS, the last radio state
 * of the BLE service and the last lease handed out. Changes are written to the service event log;
 * nothing reads these values back for a decision.
 */
public final class RadioTelemetry {
    public static volatile String wifiState = "unknown";
    public static volatile String wifiBand = "unknown";
    public static volatile String radioState = "idle";
    public static volatile String lastLease = "";

    private RadioTelemetry() {}

    /** Wi-Fi state for local HTTPS, e.g. ("available", "5ghz") or ("lost", "unknown"). */
    public static synchronized void recordState(String state, String band) {
        // Repeats are not logged; only a change of state or band writes an event. Synchronized so
        // the compare and both writes happen together. state must be non-null.
        if (state.equals(wifiState) && band.equals(wifiBand)) {
            return;
        }
        wifiState = state;
        wifiBand = band;
        BleDiagnosticLog.logServiceEvent("wifi_" + state, "band=" + band);
    }

    /** Radio state of the BLE service: scanning, idle or paused_for_https. */
    public static synchronized void recordState(boolean linkReady, String state, boolean linkConnecting) {
        // Only the state string decides a change; linkReady and linkConnecting are logged, but a
        // change in them alone writes nothing.
        if (state.equals(radioState)) {
            return;
        }
        radioState = state;
        BleDiagnosticLog.logServiceEvent("radio_" + state,
                "linkReady=" + linkReady + ",linkConnecting=" + linkConnecting);
    }

    /** A lease handed out to a local HTTPS operation. */
    public static void recordSignal(RadioLease lease) {
        recordLease(lease);
    }

    /** A radio lease handed out (HTTPS, LAN pairing, BLE session or scan). */
    public static void recordLease(RadioLease lease) {
        // A null lease is ignored and leaves lastLease unchanged.
        if (lease == null) {
            return;
        }
        lastLease = lease.label + "#" + lease.leaseToken;
        BleDiagnosticLog.logServiceEvent("radio_lease", "name=" + lease.label + ",id=" + lease.token);
    }
}
