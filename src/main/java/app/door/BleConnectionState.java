package app.door;

/**
 * Immutable snapshot of one door operation on a BLE link: which session and operation it belongs
 * to, what kind of operation it is, how far it got (stage), and whether a frame was submitted, the
 * final write acknowledged and the terminal result delivered. Stage 1 is idle; 7, 8 and 9 are
 * terminal (success, failure, result unconfirmed). Older callers read the same slots under the
 * alias names below; each alias is final and always equals its canonical slot.
 */
public final class BleConnectionState {
    public static final int STAGE_IDLE = 1;

    // Canonical slots (the names the persisted status uses).
    public final long sessionGeneration;
    public final long operationGeneration;
    public final int operationType;
    public final long cycleId;
    public final String attemptId;
    public final boolean anyFrameSubmitted;
    public final boolean finalWriteAcknowledged;
    public final boolean terminalDelivered;
    public final int stage;

    // Aliases of sessionGeneration.
    public final long sessionId;
    public final long sequence;
    public final long stateCode;
    // Aliases of operationGeneration.
    public final long generation;
    public final long stateToken;
    // Aliases of operationType.
    public final int mode;
    public final int state;
    public final int resultCode;
    public final int operationContext;
    // Aliases of cycleId.
    public final long timestamp;
    public final long target;
    // Aliases of attemptId.
    public final String detail;
    public final String reason;
    // Aliases of anyFrameSubmitted.
    public final boolean active;
    public final boolean submitted;
    public final boolean autoConnect;
    // Aliases of finalWriteAcknowledged.
    public final boolean confirmed;
    public final boolean persistent;
    // Aliases of terminalDelivered.
    public final boolean completed;
    // Aliases of stage.
    public final int phase;
    public final int operationStage;
    public final int rank;
    /** A result may still arrive: a frame went out and no terminal result was delivered yet. */
    public final boolean closing;

    public BleConnectionState(long sessionGeneration, long operationGeneration, int operationType,
            long cycleId, String attemptId, boolean anyFrameSubmitted,
            boolean finalWriteAcknowledged, boolean terminalDelivered, int stage) {
        // Each alias takes its canonical slot's value here. A new alias must join the matching
        // chain, since every final field is set exactly once.
        this.sessionGeneration = sessionId = sequence = stateCode = sessionGeneration;
        this.operationGeneration = generation = stateToken = operationGeneration;
        this.operationType = mode = state = resultCode = operationContext = operationType;
        this.cycleId = timestamp = target = cycleId;
        this.attemptId = detail = reason = attemptId;
        this.anyFrameSubmitted = active = submitted = autoConnect = anyFrameSubmitted;
        this.finalWriteAcknowledged = confirmed = persistent = finalWriteAcknowledged;
        this.terminalDelivered = completed = terminalDelivered;
        this.stage = phase = operationStage = rank = stage;
        // This is fixed at construction: a submitted frame without delivery gives true, and once
        // the result is delivered it is false at any stage.
        this.closing = anyFrameSubmitted && !terminalDelivered;
    }

    public static BleConnectionState empty() {
        // A cycleId of -1 and a null attemptId mean no operation, so isPending, hasRank and
        // closing are all false.
        return new BleConnectionState(0L, 0L, 0, -1L, null, false, false, false, STAGE_IDLE);
    }

    public static BleConnectionState defaultState() {
        // Returns a new instance equal to empty().
        return empty();
    }

    /**
     * Reads only the delivery flag, so stage 7 without delivery is not finished.
     */
    public boolean isFinished() {
        return terminalDelivered;
    }

    /** An operation was started on this snapshot and has not reached a terminal stage yet. */
    public boolean isPending() {
        // Delivery alone ends pending, even at a non-terminal stage.
        return stage != STAGE_IDLE && stage != 7 && stage != 8 && stage != 9 && !terminalDelivered;
    }

    /** Frames carry a rank once their operation reached a terminal stage. */
    public boolean hasRank() {
        // Stage alone decides, so a terminal snapshot has a rank before its result is delivered.
        return stage == 7 || stage == 8 || stage == 9;
    }
}
