package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.example.myapplication.AutoDoorUnlockService;

import door.BleDoor;
import door.DoorAccessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background service, the system scan hand-off, the manual intents, the companion service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after every test, because the background state is static
     * (AutoDoorUnlockService.instance among it) and would otherwise carry from one test into the
     * next.
     */
    @Before
    @After
    public void reset() {
        SystemEvents.resetBackgroundState();
    }

    private DoorTestHost host;
    private BleDoor bleDoor;
    private DoorAccessService door;
    private final List<String> dartCalls = new ArrayList<>();

    /** An active credential as a member pairing leaves it, and the door paired with it, advertising. */
    private void pairedDoor() {
        host = DoorTestHost.start();
        byte[] id = DoorTestHost.unhex("00112233445566778899aabbccddeeff");
        host.promoteCredential(id, id, DoorTestHost.unhex("a0d2eebaa5bcf54bff675019b79e54f3"),
                DoorTestHost.unhex("505152535455565758595a5b5c5d5e5f"), "https://10.77.0.2", new byte[32]);
        bleDoor = BleDoorSetup.door(host, new HashMap<>());
        door = bleDoor.service(DoorAccessService.class);
        BleDoorSetup.grantBluetooth();
        // Records every message sent towards Dart; describing a duplicate leaves the original
        // buffer's read position untouched.
        host.messenger.setListener((channel, message) -> dartCalls.add(channel + " "
                + DoorTestHost.describe(message == null ? null : message.duplicate(), false)));
    }

    /**
     * Returns the most recent broadcast with the given action, or null if none was sent; earlier
     * ones with the same action are passed over.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(application).getBroadcastIntents()) {
            if (("com.example.myapplication.action." + action).equals(sent.getAction())) last = sent;
        }
        return last;
    }

    @Test
    public void autoUnlockOpensTheDoorWhenTheUserAsks() {
        pairedDoor();
        assertEquals("success", host.call("refu.door/ble", "startAutoUnlock", null).kind);
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.linkReady);
        assertNotNull(shadowOf(SystemEvents.notificationManager()).getNotification(101));

        // One door status event must lead to exactly one accepted request, with the outcome stored
        // in prefs, broadcast, and sent to Dart.
        SystemEvents.doorStatus("INTENT");
        host.settle();
        assertEquals(Arrays.asList(2), door.accepted);
        assertEquals("success", application.getSharedPreferences("door_prefs", 0).getString("auto_unlock_last_phase", null));
        Intent status = lastBroadcast("AUTO_UNLOCK_STATUS");
        assertEquals("success", status.getStringExtra("phase"));
        assertTrue(status.getBooleanExtra("final_write_acknowledged", false));
        // The success event must be the last message sent to Dart, so nothing may follow it.
        assertTrue(dartCalls.toString(), dartCalls.get(dartCalls.size() - 1).startsWith("refu.door/ble event {\"phase\": \"success\""));

        // Stopping through the service intent clears the instance and its notification; a later
        // stopAutoUnlock call still succeeds and the status reads off.
        SystemEvents.startService("AutoDoorUnlockService", "STOP_AUTO_UNLOCK", null);
        host.settle();
        assertNull(AutoDoorUnlockService.instance);
        assertNull(shadowOf(SystemEvents.notificationManager()).getNotification(101));
        assertEquals("success", host.call("refu.door/ble", "stopAutoUnlock", null).kind);
        assertEquals("off", AutoDoorUnlockService.currentStatus(application).phase);
    }

    @Test
    public void systemScanDeliveryStartsTheServiceThatClaimsItAndConnects() throws Exception {
        pairedDoor();
        // Starting and stopping the service with the screen off leaves no service and no link, so
        // whatever connects afterwards comes from the system scan delivery alone.
        SystemEvents.broadcast(Intent.ACTION_SCREEN_OFF, null);
        host.call("refu.door/ble", "startAutoUnlock", null);
        SystemEvents.startService("AutoDoorUnlockService", "STOP_AUTO_UNLOCK", null);
        host.settle();
        assertNull(AutoDoorUnlockService.instance);
        assertTrue(bleDoor.links.isEmpty());

        assertEquals(1, SystemEvents.deliverSystemScan("AUTO_DOOR_SCAN", 0));
        host.settle();
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.linkReady);
        assertEquals(1, bleDoor.links.size());
        // The last started service intent has to be the trigger sent on behalf of the delivered
        // scan.
        Intent trigger = host.startedServices.get(host.startedServices.size() - 1);
        assertEquals("com.example.myapplication.action.SYSTEM_SCAN_TRIGGER", trigger.getAction());
        // Claimed, connected straight from the delivered result; the system scan is back as the
        // backup while the link is held.
        assertTrue(SystemEvents.serviceEvents().contains("delivered_door_connect"));
        assertEquals(2, DoorScanCoordinator.getScanSnapshot(application).state);
        assertEquals("D0:0D:00:00:00:01", KnownDoorStore.loadKnownDoor(application).address);
        SystemEvents.doorStatus("INTENT");
        host.settle();
        assertEquals(Arrays.asList(2), door.accepted);

        // The service gone, the restore bookkeeping keeps the wake scan registered for next time.
        SystemEvents.startService("AutoDoorUnlockService", "STOP_AUTO_UNLOCK", null);
        host.settle();
        assertEquals(1, SystemEvents.deliverSystemScan("AUTO_DOOR_WAKE", 0));
    }

    @Test
    public void manualIntentsUnlockAndCheckInOverTheServiceLink() {
        pairedDoor();
        SystemEvents.bluetoothReady(false);
        // Both the notification permission and the attendance-notification preference are set, so
        // the check-in can post the notification checked at the end.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        application.getSharedPreferences("flutter_attendance_notifications", 0).edit().putBoolean("enabled", true).commit();
        host.call("refu.door/ble", "startAutoUnlock", null);

        SystemEvents.startService("AutoDoorUnlockService", "REQUEST_MANUAL_UNLOCK", null);
        host.settle();
        assertTrue(lastBroadcast("MANUAL_UNLOCK_RESULT").getBooleanExtra("manual_unlock_succeeded", false));
        SystemEvents.startService("AutoDoorUnlockService", "REQUEST_MANUAL_CHECKIN", null);
        host.settle();
        assertTrue(lastBroadcast("MANUAL_CHECKIN_RESULT").getBooleanExtra("manual_checkin_succeeded", false));
        // Both manual requests reach the door, in the order they were sent.
        assertEquals(Arrays.asList(2, 9), door.accepted);
        assertNotNull(shadowOf(SystemEvents.notificationManager()).getNotification(102));
    }

    @Test
    public void screenAndForegroundSuspendAndResumeTheScan() {
        // Bluetooth is ready before the start, so the service begins scanning at once.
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

        // Stopping the activity turns the service's own scan off just as screen off does;
        // restarting and resuming it turns the scan back on.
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

        // The first appearance is a different address and starts nothing; the second differs from
        // the saved address only in letter case and still starts the service.
        SystemEvents.companionAppeared("D0:0D:00:00:00:02");
        assertNull(shadowOf(application).getNextStartedService());
        SystemEvents.companionAppeared("d0:0d:00:00:00:01");
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AutoDoorUnlockService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.myapplication.action.START_AUTO_UNLOCK", started.getAction());
    }

    @Test
    public void manualCheckInScansForTheDoorWithAutoUnlockOff() {
        // Auto-unlock is never started here, so the check-in has to find the door through a scan
        // of its own.
        pairedDoor();
        SystemEvents.startService("AutoDoorUnlockService", "REQUEST_MANUAL_CHECKIN", null);
        host.settle();
        assertTrue(lastBroadcast("MANUAL_CHECKIN_RESULT").getBooleanExtra("manual_checkin_succeeded", false));
        assertEquals(Arrays.asList(9), door.accepted);
    }
}
