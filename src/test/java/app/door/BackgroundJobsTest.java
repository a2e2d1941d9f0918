package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.myapplication.AutoDoorUnlockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J31 to J35: the background service, the system scan hand-off, the manual intents, the companion service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        SystemEvents.resetBackgroundState();
    }

    @Test
    public void screenAndForegroundSuspendAndResumeTheScan() {
        SystemEvents.bluetoothReady(true);
        DoorTestHost host = DoorTestHost.start();
        host.call("refu.door/ble", "startAutoUnlock", null);
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.scanning);

        SystemEvents.broadcast(Intent.ACTION_SCREEN_OFF, null);
        host.settle();
        assertFalse(service.scanning);
        // The system's PendingIntent scan takes over while the user is away.
        assertEquals(2, DoorScanCoordinator.getScanSnapshot(application).state);
        SystemEvents.broadcast(Intent.ACTION_SCREEN_ON, null);
        host.settle();
        assertTrue(service.scanning);
        assertEquals(3, DoorScanCoordinator.getScanSnapshot(application).state);

        host.controller.pause().stop();
        host.settle();
        assertFalse(service.scanning);
        assertEquals(2, DoorScanCoordinator.getScanSnapshot(application).state);
        host.controller.restart().resume();
        host.settle();
        assertTrue(service.scanning);
    }

    @Test
    public void savedDoorAppearingStartsAutoUnlock() {
        SystemEvents.bluetoothReady(true);
        AutoDoorUnlockSettings.enableAutoUnlock(application);
        application.getSharedPreferences("auto_door_known_door", 0).edit()
                .putString("address", "D0:0D:00:00:00:01").commit();

        SystemEvents.companionAppeared("D0:0D:00:00:00:02");
        assertNull(shadowOf(application).getNextStartedService());
        SystemEvents.companionAppeared("d0:0d:00:00:00:01");
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AutoDoorUnlockService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.myapplication.action.START_AUTO_UNLOCK", started.getAction());
    }
}
