package app.door;

/**
 * The recovery window of an unlock whose result was not confirmed: the cycle and context it
 * belongs to and the presentation generation it was shown under. -1 marks an unset id.
 */
public final class RecoveryWindow {
    /**
     * Shared empty window: not usable, with both ids -1.
     */
    private static final RecoveryWindow EMPTY = new RecoveryWindow(false, -1L, -1L, 0L);

    public final boolean usable;
    public final long cycleId;
    public final long contextId;
    public final long presentationGeneration;

    public RecoveryWindow(boolean usable, long cycleId, long contextId, long presentationGeneration) {
        this.usable = usable;
        this.cycleId = cycleId;
        this.contextId = contextId;
        this.presentationGeneration = presentationGeneration;
    }

    public static RecoveryWindow empty() {
        return EMPTY;
    }

    /** Usable only when flagged so and tied to a known cycle. */
    public boolean isUsable() {
        // A flagged window without a cycle (cycleId -1) is still unusable; contextId is not
        // checked.
        return usable && cycleId != -1L;
    }
}
