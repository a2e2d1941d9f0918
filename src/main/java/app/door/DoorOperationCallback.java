/*
 * Receives the outcome and progress events of one BLE door operation and forwards them to the
 * ManualDoorController held in session. Every callback first runs isCurrent, so events for an
 * operation id (kept in timeoutMs) that is no longer current, or from another connection, are
 * dropped. Terminal events call finish with a result kind, a status code and a user message.
 * Progress events restart the controller's timeout task on its handler and publish a status name.
 * Attendance notifications appear only for check-in while the controller's generation still equals
 * CredentialStore.validCount.
 */
package app.door;

import android.content.Context;
import android.os.Handler;

import com.refu.door.fluttertest.R;

public final class DoorOperationCallback implements PluginResultSink {
    public final Object handler;
    public final long timeoutMs;
    public Object session;

    public DoorOperationCallback(Object owner, long operationId, Object target) {
        this.session = owner;
        this.timeoutMs = operationId;
        this.handler = target;
    }

    /**
     * A callback counts as current only when three things hold: the operation id is still current,
     * the connection is the controller's session by identity, and, for a controller restored from
     * cache with a recorded last state, the given session passes OperationState.sameSession
     * against that state.
     */
    public boolean isCurrent(BleConnectionState session) {
        ManualDoorController controller = (ManualDoorController) this.session;
        boolean current = controller.isCurrentOperation(timeoutMs);
        if (!current || controller.session != (BleConnection) handler) {
            return false;
        }
        if (controller.fromCache
                && controller.lastState != null
                && !OperationState.sameSession(controller.lastState, session)) {
            return false;
        }
        return true;
    }

    @Override
    public void onAccepted(BleConnectionState session, UnlockMetrics response) {
        ManualDoorController controller = (ManualDoorController) this.session;
        boolean current = isCurrent(session);
        if (!current) {
            return;
        }
        // The notification needs check-in mode and an unchanged credential generation; the
        // operation is finished as accepted either way.
        if (controller.checkIn
                && controller.generation
                == CredentialStore.validCount.get()) {
            PairingSupport.showAttendanceNotification(
                    controller.context,
                    true,
                    R.string.attendance_checkin_failed);
        }
        boolean checkIn = controller.checkIn;
        String eventStatus = checkIn ? "ATTENDANCE_ACCEPTED" : "UNLOCK_ACCEPTED";
        String message = checkIn ? "签到成功" : "开门成功";
        // Reports the operation as accepted, using wording for either check-in or unlock.
        controller.finish(timeoutMs, "success", eventStatus, message);
    }

    @Override
    public void onUnconfirmed(BleConnectionState session) {
        // Finishes with result kind "unconfirmed" and status BLE_RESULT_UNKNOWN, not failure, and
        // the message asks the user not to submit again.
        boolean current = isCurrent(session);
        if (current) {
            ((ManualDoorController) this.session).finish(timeoutMs,
                    "unconfirmed",
                    "BLE_RESULT_UNKNOWN",
                    "操作结果尚未确认，请勿重复提交");
        }
    }

    @Override
    public void onFailure(int response, BleConnectionState session) {
        ManualDoorController controller = (ManualDoorController) this.session;
        Context context = controller.context;
        boolean current = isCurrent(session);
        if (!current) {
            return;
        }
        if (controller.checkIn
                && controller.generation
                == CredentialStore.validCount.get()) {
            PairingSupport.showAttendanceNotification(
                    context,
                    false,
                    DoorUtils.errorMessageRes(response));
        }
        // Both the status code and the user message are derived from the same response code.
        String eventStatus = app.text.ErrorText.codeFor(response);
        String message = context.getString(
                DoorUtils.errorMessageRes(response));
        controller.finish(timeoutMs, "failure", eventStatus, message);
    }

    @Override
    public void onProgress(int phase, BleConnectionState session) {
        ManualDoorController controller = (ManualDoorController) this.session;
        StatusCheckTask timeoutTask = controller.timeoutTask;
        Handler handler = controller.handler;
        boolean stillCurrent = isCurrent(session);
        if (!stillCurrent) {
            return;
        }
        // If the credential generation has moved on, the operation is cancelled unless the session
        // has already completed, and no status is published.
        if (controller.generation
                != CredentialStore.validCount.get()) {
            if (!session.completed) {
                controller.cancelOperation();
            }
            return;
        }
        int phaseCode = progress.DoorProgressType.ordinalOf(phase);
        // Example: a phase whose ordinal is 6, 7 or 8 (challenge read, authentication, write) gets
        // 16000 ms; scanning at 0 and every other phase get 46000 ms.
        long deadlineMs = phaseCode == 6
                || phaseCode == 7
                || phaseCode == 8
                ? 16000
                : 46000;
        // Removing before posting leaves one pending timeout, so each progress event restarts the
        // deadline instead of adding a second one.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, deadlineMs);
        String eventStatus;
        int progressCode = progress.DoorProgressType.ordinalOf(phase);
        // Ordinals 1, 2, 3 and any value above 8 fall through to "connecting".
        switch (progressCode) {
            case 0:
                eventStatus = "scanning";
                break;
            case 6:
                eventStatus = "readingChallenge";
                break;
            case 7:
                eventStatus = "authenticating";
                break;
            case 8:
                eventStatus = "writing";
                break;
            case 4:
            case 5:
                eventStatus = "syncing";
                break;
            default:
                eventStatus = "connecting";
        }
        controller.publishStatus(eventStatus, null, "正在执行门禁操作");
    }

    /**
     * This constructor sets timeoutMs to 2000 and leaves session at null.
     */
    public DoorOperationCallback(MainHandler handler) {
        this.handler = handler;
        timeoutMs = Math.max(0L, 2000L);
    }
}
