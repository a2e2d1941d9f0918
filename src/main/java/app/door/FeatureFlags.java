package app.door;

/**
 * Process-wide switches of the background auto-unlock: whether a UI activity of the app is
 * started (fed by ActivityTracker), and the channel handler of the running service.
 */
public final class FeatureFlags {
    /** Set by the running AutoDoorUnlockService in onCreate and cleared in onDestroy. */
    public static volatile DoorChannelHandler doorChannelHandler;
    /** Activities between onStart and onStop. */
    public static int visibleActivities;

    private FeatureFlags() {
    }

    /** ActivityTracker calls this with true from onActivityStarted and false from onActivityStopped. */
    public static synchronized void setAppVisible(boolean started) {
        // Clamped at zero so an extra stop cannot go negative; for example 0 plus a stop stays 0,
        // and a later start gives 1.
        visibleActivities = Math.max(0, visibleActivities + (started ? 1 : -1));
    }

    public static synchronized boolean isAppVisible() {
        return visibleActivities > 0;
    }

    /** Auto unlock may be resumed from the UI side only while the app is in the foreground. */
    public static boolean isEnabled() {
        return isAppVisible();
    }
}
