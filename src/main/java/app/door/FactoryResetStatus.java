/*
 * Holds a validated factory-reset status report. The constructor checks the state name against the
 * four flags. Any mismatch or unknown state throws IllegalArgumentException with
 * FACTORY_RESET_STATUS_RESPONSE_INVALID, so any constructed object holds a consistent combination.
 */
package app.door;

public final class FactoryResetStatus {
    public final String state;
    public final boolean terminalPresent;
    public final boolean waitingForAck;
    public final boolean eraseActive;
    public final boolean repairNeeded;
    public final boolean strictValidation;

    public FactoryResetStatus(
        String state,
        boolean terminalPresent,
        boolean waitingForAck,
        boolean eraseActive,
        boolean repairNeeded,
        boolean strictValidation
    ) {
        boolean valid;
        // Switching on a null state throws NullPointerException before any check runs.
        switch (state) {
            case "IDLE":
                // IDLE accepts terminalPresent either way but no other flag set.
                valid = !waitingForAck && !eraseActive && !repairNeeded;
                break;
            case "TERMINAL_WIPE_DISPATCHED":
            case "TERMINAL_CLEANUP_PENDING":
            case "TERMINAL_WIPE_COMPLETION_RECEIVED_WAITING_ACK":
                // The wipe-dispatch and cleanup-pending phases require a terminal and an
                // outstanding acknowledgement.
                valid = terminalPresent && waitingForAck && !eraseActive && !repairNeeded;
                break;
            case "TERMINAL_WIPE_FAILED":
                valid = terminalPresent && !waitingForAck && !eraseActive && !repairNeeded;
                break;
            case "TERMINAL_CLEANUP_CONFIRMED":
            case "CONTROLLER_ERASING":
            case "CONTROLLER_ERASE_RETRYING":
                // The erase phases need eraseActive, with no acknowledgement pending.
                valid = terminalPresent && !waitingForAck && eraseActive && !repairNeeded;
                break;
            case "CONTROLLER_ERASED_RESTARTING":
                // A terminal must be present exactly when repair is needed: true/true and
                // false/false pass, while true/false and false/true fail.
                valid = terminalPresent == repairNeeded && !waitingForAck && !eraseActive;
                break;
            case "FACTORY_RESET_REPAIR_REQUIRED":
                valid = terminalPresent && !waitingForAck && !eraseActive && repairNeeded;
                break;
            default:
                valid = false;
        }
        // Strict validation also rejects IDLE, TERMINAL_WIPE_FAILED and
        // FACTORY_RESET_REPAIR_REQUIRED, even when their flags are consistent.
        if (!valid
            || (strictValidation && (
            "IDLE".equals(state)
                || "TERMINAL_WIPE_FAILED".equals(state)
                || "FACTORY_RESET_REPAIR_REQUIRED".equals(state)
        ))) {
            throw new IllegalArgumentException("FACTORY_RESET_STATUS_RESPONSE_INVALID");
        }
        this.state = state;
        this.terminalPresent = terminalPresent;
        this.waitingForAck = waitingForAck;
        this.eraseActive = eraseActive;
        this.repairNeeded = repairNeeded;
        this.strictValidation = strictValidation;
    }
}
