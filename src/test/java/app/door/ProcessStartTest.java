package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

/** What RefuApplication does at process start (Robolectric has started it from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {
    /** What a new process would not have: the diagnostic log's in-memory state. */
    private static void newProcessState() throws Exception {
        BleDiagnosticLog.ioExecutor.submit(() -> { }).get();
        synchronized (BleDiagnosticLog.class) {
            BleDiagnosticLog.logFile = null;
            BleDiagnosticLog.eventLog.clear();
            BleDiagnosticLog.processHistory.clear();
            BleDiagnosticLog.serviceEventCount = 0;
        }
    }

    @After
    public void uninstallCrashHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashLogHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashLogHandler) handler).previousHandler);
        }
    }

    @Test
    public void crashIsStoredAndLoggedAtNextStart() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogHandler);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("door link lost");
        }, "door-worker");
        worker.start();
        worker.join();
        SharedPreferences recorder = RuntimeEnvironment.getApplication()
                .getSharedPreferences("process_exit_recorder", Context.MODE_PRIVATE);
        String stored = recorder.getString("last_crash", "");
        assertTrue(stored, stored.contains("thread=door-worker,type=java.lang.IllegalStateException"));

        uninstallCrashHandler();
        newProcessState();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                        .setTimestamp(System.currentTimeMillis()).setDescription("Input dispatching timed out\r\n").build());
        DoorTestHost.startNextProcess();
        // The exit's line break is escaped in the diagnostic dump, which stays valid JSON.
        String dump = (String) DoorTestHost.start().call("refu.door/ble", "getServiceDiagnosticLog", null).value;
        assertTrue(dump, dump.contains("timed out\\u000d") && !dump.contains("\r"));

        String history = String.join("\n", BleDiagnosticLog.processHistory);
        assertTrue(history, history.contains("previous_crash:" + stored));
        assertNull(recorder.getString("last_crash", null));
    }

    @Test
    public void diagnosticLogIsRestoredInOrder() throws Exception {
        newProcessState();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.createDeviceProtectedStorageContext().getNoBackupFilesDir(),
                "ble_diagnostic_events.log");
        Files.write(file.toPath(), Arrays.asList(
                "P {\"text\":\"first start\"}",
                "E {\"event\":\"one\"}",
                "E {\"event\":\"two\",\"stage\":\"service\"}",
                "P {\"text\":\"second start\"}",
                "E {\"event\":\"three\"}"), StandardCharsets.UTF_8);
        // Logged before the restore: replayed after the file's events.
        BleDiagnosticLog.logServiceEvent("before_restore", null);

        DoorTestHost.startNextProcess();

        List<String> events = new ArrayList<>(BleDiagnosticLog.eventLog);
        assertEquals("{\"event\":\"one\"}", events.get(0));
        assertEquals("{\"event\":\"two\",\"stage\":\"service\"}", events.get(1));
        assertEquals("{\"event\":\"three\"}", events.get(2));
        assertTrue(events.get(3), events.get(3).contains("\"event\":\"before_restore\""));
        List<String> processes = new ArrayList<>(BleDiagnosticLog.processHistory);
        assertEquals("{\"text\":\"first start\"}", processes.get(0));
        assertEquals("{\"text\":\"second start\"}", processes.get(1));
        assertTrue(processes.get(2), processes.get(2).contains("process_start:1.0.0"));
        assertEquals(file, BleDiagnosticLog.logFile);

        // The merged log is written back, process records first.
        BleDiagnosticLog.ioExecutor.submit(() -> { }).get();
        List<String> written = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("P {\"text\":\"first start\"}", written.get(0));
        int one = written.indexOf("E {\"event\":\"one\"}");
        assertTrue(written.toString(), one > 0 && one < written.indexOf("E {\"event\":\"three\"}"));
    }
}
