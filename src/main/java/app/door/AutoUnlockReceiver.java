/*
 * Turns two kinds of broadcasts into work on their owners. Screen off and screen on become
 * foreground-lost and foreground-regained tasks posted to the unlock service's handler. The
 * auto-unlock status broadcast refreshes the manual door controller's busy and maintenance state,
 * and then the plugin sends a new status event to its channel.
 */
package app.door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.example.myapplication.AutoDoorUnlockService;

/**
 * One receiver class serves two registrations, chosen by mode; target is cast to a different
 * owner type in each branch: mode 0 the auto-unlock service's screen on/off receiver, mode 1 the
 * BLE door plugin's auto-unlock status receiver.
 */
public final class AutoUnlockReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public AutoUnlockReceiver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0 -> {
                AutoDoorUnlockService autoDoorUnlockService = (AutoDoorUnlockService) target;
                // A null intent yields a null action, which matches neither screen action, so
                // nothing is posted.
                String action = intent == null ? null : intent.getAction();
                Handler handler = autoDoorUnlockService.handler;
                // The work is posted to the handler rather than run inline, so it runs on the
                // handler's thread in posting order.
                if (Intent.ACTION_SCREEN_OFF.equals(action))
                    handler.post(new AutoDoorTask(autoDoorUnlockService, AutoDoorTask.TASK_FOREGROUND_LOST));
                else if (Intent.ACTION_SCREEN_ON.equals(action))
                    handler.post(new AutoDoorTask(autoDoorUnlockService, AutoDoorTask.TASK_FOREGROUND_REGAINED));
            }
            case 1 -> {
                BleDoorPlugin bleDoorPlugin = (BleDoorPlugin) target;
                if (!bleDoorPlugin.closed
                        && "com.example.myapplication.action.AUTO_UNLOCK_STATUS".equals(intent.getAction())) {
                    // Every accepted status broadcast clears the plugin's message override before
                    // the status is rebuilt.
                    bleDoorPlugin.messageOverride = null;
                    ManualDoorController bleController = bleDoorPlugin.bleController;
                    Context controllerContext = bleController.context;
                    DoorStatus status;
                    BleConnectionState connectionState;
                    // A manual operation that is current but has no session yet is failed as busy
                    // when the auto service reports a newer status revision whose operation is
                    // active in mode 1.
                    if (bleController.isCurrentOperation(bleController.operationId)
                            && bleController.session == null
                            && (status = AutoDoorUnlockService.currentStatus(controllerContext)).statusRevision > bleController.startRevision
                            && (connectionState = status.operation).active
                            && connectionState.mode == 1) {
                        bleController.finish(
                                bleController.operationId,
                                "failure",
                                "WIRELESS_OPERATION_BUSY",
                                "自动门禁操作正在执行，请稍后重试");
                    } else if (!bleController.state.isNotIdle()
                            && AutoDoorUnlockService.currentStatus(controllerContext).statusRevision > bleController.maintenanceEndRevision) {
                        bleController.statusDetails = null;
                        bleController.maintenanceEndRevision = -1L;
                    }
                    // The event is sent in every accepted case, including when neither branch
                    // above changed any state.
                    bleDoorPlugin.channel.send("event",
                            bleDoorPlugin.buildStatus(), null);
                }
            }
        }
    }
}
