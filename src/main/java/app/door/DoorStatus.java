package app.door;

import com.example.myapplication.AutoDoorUnlockService;

/**
 * The auto-unlock status as persisted in door_prefs by AutoDoorUnlockService (see loadStatus and
 * currentStatus).
 */
public final class DoorStatus {
    /**
     * Persisted phase name; operationActive below is derived by matching it against the
     * in-progress phase names.
     */
    public final String phase;
    public final String message;
    /** auto_unlock_last_status_at. */
    public final long lastStatusAt;
    public final long statusRevision;
    /** auto_unlock_waiting_for_departure_started_at. */
    public final long departureWaitStartedAt;
    public final long waitingCycleId;
    public final long lastCompletedCycleId;
    public final long lastConfirmationMs;
    public final int lastNegotiatedMtu;
    public final int lastFrameCount;
    public final String lastSuccessSource;
    public final BleConnectionState operation;
    public final boolean recoveryActive;
    public final RecoveryWindow recoveryWindow;
    /** An unlock write whose result is unknown: a usable recovery window is in force. */
    public final boolean unconfirmed;
    /** A running service is working on a door operation (a stale persisted phase does not count). */
    public final boolean operationActive;

    public DoorStatus(String phase, String message, long lastStatusAt, long statusRevision,
                      long departureWaitStartedAt, long waitingCycleId, long lastCompletedCycleId,
                      long lastConfirmationMs, int lastNegotiatedMtu, int lastFrameCount,
                      String lastSuccessSource, BleConnectionState operation,
                      boolean recoveryActive, RecoveryWindow recoveryWindow) {
        this.phase = phase;
        this.message = message;
        this.lastStatusAt = lastStatusAt;
        this.statusRevision = statusRevision;
        this.departureWaitStartedAt = departureWaitStartedAt;
        this.waitingCycleId = waitingCycleId;
        this.lastCompletedCycleId = lastCompletedCycleId;
        this.lastConfirmationMs = lastConfirmationMs;
        this.lastNegotiatedMtu = lastNegotiatedMtu;
        this.lastFrameCount = lastFrameCount;
        this.lastSuccessSource = lastSuccessSource;
        this.operation = operation;
        this.recoveryActive = recoveryActive;
        // A null window becomes the empty window, so the field is never null.
        this.recoveryWindow = recoveryWindow == null ? RecoveryWindow.empty() : recoveryWindow;
        // Requires both the persisted recovery flag and a usable window; either one alone leaves
        // this false.
        this.unconfirmed = recoveryActive && this.recoveryWindow.isUsable();
        // Read once at construction, so a status built while the service runs keeps true after the
        // service stops.
        this.operationActive = AutoDoorUnlockService.instance != null
                && ("connecting".equals(phase) || "reading_challenge".equals(phase)
                || "authenticating".equals(phase) || "writing".equals(phase)
                || "syncing".equals(phase));
    }
}
