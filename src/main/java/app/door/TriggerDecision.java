package app.door;

/** Whether a door advertisement may start a connection. */
public final class TriggerDecision {
    public final boolean accepted;

    /**
     * Immutable: create a new decision rather than changing one.
     */
    public TriggerDecision(boolean accepted) {
        this.accepted = accepted;
    }
}
