/*
 * Runs an action for a ManualDoorController chosen by taskKind. Kind 0 starts an open attempt. Any
 * other kind ends the controller's operation if it is still current.
 */
package app.door;

public final class StatusCheckTask implements Runnable {
    public final int taskKind;
    public final ManualDoorController controller;

    public StatusCheckTask(ManualDoorController controller, int kind) {
        this.taskKind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                controller.attemptOpen();
                return;
            default:
                if (controller.isCurrentOperation(controller.operationId)) {
                    BleConnection connection = controller.session;
                    BleConnectionState state = connection == null ? null : connection.sessionState.current;
                    // The outcome is unconfirmed with BLE_RESULT_UNKNOWN once any frame was
                    // submitted, since the door may have acted, and otherwise a failure with
                    // BLE_TIMEOUT. A missing connection or state counts as nothing submitted.
                    boolean unconfirmed = state != null && state.anyFrameSubmitted;
                    controller.finish(controller.operationId, unconfirmed ? "unconfirmed" : "failure", unconfirmed ? "BLE_RESULT_UNKNOWN" : "BLE_TIMEOUT", unconfirmed
                        ? "\u64cd\u4f5c\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u52ff\u91cd\u590d\u63d0\u4ea4"
                        : "\u95e8\u7981\u64cd\u4f5c\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                return;
        }
    }
}
