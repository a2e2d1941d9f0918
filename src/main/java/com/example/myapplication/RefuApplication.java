/*
 * Runs once per process at startup. It restores the BLE diagnostic log from a device-protected
 * no-backup file, merging saved lines with events logged earlier in this process, then migrates
 * settings. When the user is unlocked it installs a crash handler and records the process start,
 * any crash saved by the previous run and, from Android R on, exit reasons newer than the last one
 * seen; while locked it records only a locked start. It ends by signalling a wake event and
 * registering activity tracking.
 */
package com.example.myapplication;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

import app.door.ActivityTracker;
import app.door.AutoDoorUnlockSettings;
import app.door.BackgroundJobRunnable;
import app.door.BleDiagnosticLog;
import app.door.CrashLogHandler;
import app.door.PairingSupport;
import app.door.WakeScanScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Process-wide crash capture and diagnostic logging. */
public class RefuApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Breaking out of this block skips only the log restore; the rest of onCreate still runs.
        restoreLog:
        {
            File noBackupFilesDir;
            try {
                // Device-protected storage is used so the log file can be read before the user
                // unlocks the device.
                noBackupFilesDir = createDeviceProtectedStorageContext().getNoBackupFilesDir();
            } catch (RuntimeException e) {
                break restoreLog;
            }
            File file = new File(noBackupFilesDir, "ble_diagnostic_events.log");
            ArrayList<String> lines = new ArrayList<>();
            if (file.isFile()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        StandardCharsets.UTF_8))) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        lines.add(line);
                    }
                } catch (IOException | RuntimeException e) {
                    // A partial read is dropped entirely, so the restore starts from an empty
                    // history instead of a truncated one.
                    lines.clear();
                }
            }
            synchronized (BleDiagnosticLog.class) {
                if (BleDiagnosticLog.logFile != null) {
                    // A log file already being set means the restore has happened; nothing in
                    // memory is replaced.
                    break restoreLog;
                }
                BleDiagnosticLog.logFile = file;
                ArrayDeque queued = BleDiagnosticLog.eventLog;
                // Events logged before the file was known are set aside and replayed after the
                // restored ones, so saved events come first.
                ArrayList earlier = new ArrayList<>(queued);
                queued.clear();
                // The count is reset because appendEvent rebuilds it from the restored and replayed
                // events.
                BleDiagnosticLog.serviceEventCount = 0;
                // 文件中 "E " 为事件记录，"P " 为进程记录（最多保留 16 条）。
                ArrayDeque<String> restoredProcessEvents = new ArrayDeque<>();
                for (String line : lines) {
                    if (line.startsWith("E ")) {
                        BleDiagnosticLog.appendEvent(line.substring(2));
                        continue;
                    }
                    if (line.startsWith("P ")) {
                        // Only the last 16 process lines survive; with 20 such lines in the file,
                        // the first 4 are dropped.
                        if (restoredProcessEvents.size() == 16) {
                            restoredProcessEvents.removeFirst();
                        }
                        restoredProcessEvents.addLast(line.substring(2));
                    }
                }
                for (Object event : earlier) {
                    BleDiagnosticLog.appendEvent((String) event);
                }
                ArrayDeque processEvents = BleDiagnosticLog.processHistory;
                ArrayDeque merged = new ArrayDeque<>(restoredProcessEvents);
                // Restored process records go before the in-memory ones and the merge is trimmed
                // from the front; 10 restored plus 8 live gives 18, so the two oldest restored are
                // dropped.
                merged.addAll(processEvents);
                while (merged.size() > 16) {
                    merged.removeFirst();
                }
                processEvents.clear();
                processEvents.addAll(merged);
            }
            BleDiagnosticLog.ioExecutor.execute(new BackgroundJobRunnable(2));
        }
        AutoDoorUnlockSettings.migrateLegacySettings(this);
        UserManager userManager = getSystemService(UserManager.class);
        // Before unlock, credential-protected preferences cannot be read, so the crash recorder
        // and exit history are skipped.
        if (userManager != null && !userManager.isUserUnlocked()) {
            BleDiagnosticLog.logProcessEvent("process_start_locked:1.0.0,sdk=" + Build.VERSION.SDK_INT);
        } else {
            SharedPreferences recorder = getSharedPreferences("process_exit_recorder", MODE_PRIVATE);
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // The previous handler is passed along so the new handler can hand crashes on to it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(recorder, previous));
            int sdk = Build.VERSION.SDK_INT;
            BleDiagnosticLog.logProcessEvent(
                    "process_start:1.0.0,sdk=" + sdk + ",device=" + Build.MANUFACTURER + " " + Build.MODEL);
            String previousCrash = recorder.getString("last_crash", null);
            if (previousCrash != null) {
                BleDiagnosticLog.logProcessEvent("previous_crash:".concat(previousCrash));
                // Removing the saved crash means it is logged only on the first start after it
                // happened.
                recorder.edit().remove("last_crash").apply();
            }
            if (sdk >= Build.VERSION_CODES.R) {
                try {
                    ActivityManager activityManager = getSystemService(ActivityManager.class);
                    if (activityManager != null) {
                        // Passing 0 for both pid and count asks for all recorded exits; the list
                        // comes newest first, so the loop walks it from the end to log oldest
                        // first.
                        List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 0);
                        long lastSeen = recorder.getLong("last_exit_at", 0L);
                        long newest = lastSeen;
                        for (int i = exits.size() - 1; i >= 0; i--) {
                            ApplicationExitInfo exit = exits.get(i);
                            // Only exits after last_exit_at are logged; with lastSeen 1000 and
                            // exits at 900, 1200 and 1500, the last two are logged and 1500 is
                            // stored.
                            if (exit.getTimestamp() > lastSeen) {
                                long timestamp = exit.getTimestamp();
                                BleDiagnosticLog.logProcessEvent(PairingSupport.formatPreviousExit(
                                        exit.getReason(),
                                        exit.getImportance(),
                                        timestamp,
                                        exit.getDescription()));
                                newest = Math.max(newest, exit.getTimestamp());
                            }
                        }
                        // The preference is written only when a newer exit was seen.
                        if (newest != lastSeen) {
                            recorder.edit().putLong("last_exit_at", newest).apply();
                        }
                    }
                } catch (RuntimeException ignored) {
                    // 历史退出查询失败时不影响启动。
                }
            }
        }
        WakeScanScheduler.onWakeEvent(this, "process_start");
        // Registered last, after the log and crash handling are in place.
        registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
    }
}
