/*
 * Keeps the process in the foreground while ManualDoorController runs a manual door operation.
 * onStartCommand accepts a start only when the intent's owner and processSession match the
 * controller's current armed operation that holds a service hold; it then shows an ongoing
 * notification, enters the foreground and asks the controller to start the session. Whenever the
 * service ends while foregroundActive is set, the owner's operation is reported as unconfirmed.
 */
package com.example.myapplication;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.refu.door.fluttertest.R;

import app.door.BleHelper;
import app.door.ManualDoorController;

import androidx.core.app.NotificationCompat;

/** 承载手动门禁操作的前台服务。 */
public final class FlutterManualAccessService extends Service {
    /**
     * Set only after a start is accepted and cleared in onDestroy only if it still points at this
     * instance, so a newer service is not unset by an older one.
     */
    public static FlutterManualAccessService instance;

    public long ownerId;
    public boolean foregroundActive;
    public String processSession;
    public int startId;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int id) {
        startId = id;
        // With no intent the owner is 0 and the session null, and since sessionId.equals(null) is
        // false the start is rejected.
        long requestedOwner = intent == null ? 0L : intent.getLongExtra("owner", 0L);
        String requestedSession = intent == null ? null : intent.getStringExtra("processSession");
        ManualDoorController controller = ManualDoorController.getInstance(this);
        if (!controller.sessionId.equals(requestedSession)
                || !controller.armed
                || !controller.isCurrentOperation(requestedOwner)
                || controller.serviceHold == null) {
            // A rejected start does not stop a service already in the foreground for an earlier
            // owner that is still valid.
            rejectWithoutCommandStack();
            return START_NOT_STICKY;
        }
        ownerId = requestedOwner;
        processSession = requestedSession;
        foregroundActive = true;
        instance = this;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                BleHelper.init();
                notificationManager.createNotificationChannel(BleHelper.createManualAccessChannel());
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "flutter_manual_access");
            builder.setSmallIcon(R.drawable.ic_stat_door);
            builder.setColor(getColor(R.color.ic_launcher_background));
            builder.setContentTitle("正在执行门禁操作");
            builder.setContentText("正在连接或确认结果");
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            startForeground(104, builder.build());
            // If the controller refuses the session the service stops; foregroundActive is still
            // true, so onDestroy reports the owner as unconfirmed.
            if (!ManualDoorController.getInstance(this).tryStartSession(ownerId)) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        } catch (RuntimeException exception) {
            // Any runtime failure while entering the foreground is reported as unconfirmed for the
            // owner before stopping, and not again in onDestroy.
            foregroundActive = false;
            ManualDoorController.getInstance(this).reportUnconfirmed(ownerId);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }

    private void rejectWithoutCommandStack() {
        if (foregroundActive) {
            ManualDoorController controller = ManualDoorController.getInstance(this);
            if (controller.sessionId.equals(processSession)
                    && controller.armed
                    && controller.isCurrentOperation(ownerId)
                    && controller.serviceHold != null) {
                return;
            }
        }
        // stopSelf with the latest start id stops the service only if no newer start command has
        // arrived since.
        stopSelf(startId);
    }

    @Override
    public final void onDestroy() {
        // Covers every stop after a successful foreground entry.
        if (foregroundActive) {
            ManualDoorController.getInstance(this).reportUnconfirmed(ownerId);
        }
        if (instance == this) {
            instance = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
