/*
 * Handles the expiry of a BleConnection operation timer. It acts only when the connection still
 * runs the operation started at startedAt with the same generation. Otherwise a stale timer does
 * nothing. It logs when the timer fired three or more seconds late, clears the deadline, then
 * takes the first matching outcome. A submitted operation finishes as submitted, a manual pending
 * one fails with 16, and a pending phase-1 challenge is abandoned without ending the operation.
 * Anything else ends with error 16.
 */
package app.door;

import android.os.SystemClock;

public final class OperationTimeoutTask implements Runnable {
    public final BleConnection owner;
    public final long startedAt;
    public final long generation;
    public final long plannedDelay;
    public final long elapsedBase;
    public final long uptimeBase;

    public OperationTimeoutTask(
            BleConnection bleConnection,
            long startedAt,
            long generation,
            long plannedDelay,
            long elapsedBase,
            long uptimeBase) {
        this.owner = bleConnection;
        this.startedAt = startedAt;
        this.generation = generation;
        this.plannedDelay = plannedDelay;
        this.elapsedBase = elapsedBase;
        this.uptimeBase = uptimeBase;
    }

    @Override
    public final void run() {
        BleConnection connection = this.owner;
        SessionState state = connection.sessionState;
        if (connection.isCurrentOperation(this.startedAt) && connection.operationGeneration == generation) {
            // Elapsed time includes deep sleep and uptime does not. For example, planned 10000 and
            // elapsed 14500 give late 4500. Awake at 14000 is at least 11500, so the cause is
            // process_held; awake at 9000 would give cpu_asleep.
            long elapsed = SystemClock.elapsedRealtime() - this.elapsedBase;
            long awake = SystemClock.uptimeMillis() - this.uptimeBase;
            long late = elapsed - this.plannedDelay;
            String detail = null;
            if (late >= 3000) {
                detail = "planned="
                        + this.plannedDelay
                        + "ms,elapsed="
                        + elapsed
                        + "ms,awake="
                        + awake
                        + "ms,late="
                        + late
                        + "ms,cause="
                        + (awake >= elapsed - 3000 ? "process_held" : "cpu_asleep");
            }
            if (detail != null) {
                connection.recordEvent("timer_late", "operation_timer_late", 0, 0, detail);
            }
            // The deadline is cleared before any branch, so each outcome below starts with no
            // armed deadline.
            connection.deadline = 0L;
            if (state.current.submitted) {
                connection.recordOutcome("submitted_operation_timeout");
                connection.finishSubmitted();
                return;
            }
            if (connection.isManualPending()) {
                connection.recordOutcome("persistent_manual_timeout");
                connection.failWith(16);
                return;
            }
            // A challenge still awaiting its result in phase 1 does not end the operation. The
            // challenge is dropped, the phase moves to 3 and the timers are reset.
            if (connection.challengePending
                    && connection.linkOpen
                    && connection.phase == 1
                    && !connection.resultSent
                    && !connection.closing) {
                connection.recordOutcome("persistent_challenge_timeout");
                if (state.current.operationType == 1
                        && !state.current.submitted) {
                    connection.retryPending = false;
                }
                connection.clearChallenge();
                connection.abandonChallenge(connection.challengeId);
                connection.setPhase(3);
                connection.resetTimers();
                return;
            }
            // The ending depends on pending work. With no pending intent and no pending check-in,
            // the connection ends with finishWithError(16). Otherwise it goes through
            // finishOperation(-1, 16).
            if (connection.pendingIntent == null && !connection.pendingCheckin) {
                connection.finishWithError(16);
            } else {
                connection.finishOperation(-1, 16);
            }
        }
    }
}
