package app.door;

/**
 * The recovery window of an unlock whose result was not confirmed: the cycle and context it
 * belongs to and the presentation generation it was shown under. -1 marks an unset id.
 */
public final class ScanWindow {
    private static final ScanWindow EMPTY = new ScanWindow(false, -1L, -1L, 0L);

    public final boolean usable;
    /** Cycle id. */
    public final long startTime;
    /** Context id. */
    public final long endTime;
    /** Presentation generation. */
    public final long interval;

    public ScanWindow(boolean usable, long cycleId, long contextId, long presentationGeneration) {
        this.usable = usable;
        this.startTime = cycleId;
        this.endTime = contextId;
        this.interval = presentationGeneration;
    }

    public static ScanWindow empty() {
        return EMPTY;
    }

    /** Usable only when flagged so and tied to a known cycle. */
    public boolean isUsable() {
        return usable && startTime != -1L;
    }
}
