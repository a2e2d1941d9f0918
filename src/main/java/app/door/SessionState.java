package app.door;

import java.util.concurrent.atomic.AtomicLong;

public final class SessionState {
    /**
     * Ids start from the current time shifted left 8 bits and leave 256 values per millisecond.
     */
    public static final AtomicLong idSource = new AtomicLong(System.currentTimeMillis() << 8);
    public long sessionGeneration;
    public long operationGeneration;
    public BleConnectionState current;

    public boolean matches(long sessionGeneration, long operationGeneration) {
        return this.sessionGeneration == sessionGeneration && this.operationGeneration == operationGeneration;
    }

    public void setStage(int stage) {
        // A finished state never changes; later calls are ignored.
        if (!this.current.isFinished()) {
            BleConnectionState current = this.current;
            this.current = newState(stage, current.timestamp, current.detail, current.active, current.confirmed, false);
        }
    }

    public BleConnectionState finish(int stage) {
        // Only 7, 8 and 9 are terminal; any other stage throws. A state that is already finished
        // is returned unchanged.
        if (stage == 7 || stage == 8 || stage == 9) {
            if (!this.current.isFinished()) {
                BleConnectionState current = this.current;
                this.current = newState(stage, current.timestamp, current.detail, current.active, current.confirmed, true);
            }
            return this.current;
        }
        throw new IllegalArgumentException("Terminal stage required");
    }

    public BleConnectionState newState(int stage, long cycleId, String attemptId, boolean anyFrameSubmitted, boolean finalWriteAcknowledged, boolean terminalDelivered) {
        return new BleConnectionState(this.sessionGeneration, this.operationGeneration, this.current.mode, cycleId, attemptId, anyFrameSubmitted, finalWriteAcknowledged, terminalDelivered, stage);
    }
}
