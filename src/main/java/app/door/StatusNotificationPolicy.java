package app.door;

/**
 * Status notification policy of a door link: requestedMode is the mode asked for by the next
 * connection, activeMode the one in force once the status characteristic was set up. Mode 1
 * takes door results from status notifications; mode 0 confirms them by reading the status.
 */
public final class StatusNotificationPolicy {
    public int requestedMode = 1;
    /**
     * Starts at 0, so results are confirmed by status reads until setup sets mode 1.
     */
    public int activeMode;

    public boolean isNotificationEnabled() {
        return activeMode == 1;
    }

    public String describe() {
        return "requested=" + requestedMode + ",active=" + activeMode;
    }
}
