package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.door.standin.DoorHttpsStandIn;

import com.example.myapplication.AutoDoorBleScanReceiver;
import com.example.myapplication.AutoDoorUnlockService;

import door.BleDoor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the background jobs rest on: scan rate limit, status expiry, generations, holds and pauses. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private DoorTestHost host;

    /**
     * The reset comes first so that no service from an earlier test is reused; every test then
     * begins with a running, scanning service.
     */
    @Before
    public void autoUnlockRunning() {
        SystemEvents.resetBackgroundState();
        SystemEvents.bluetoothReady(true);
        host = DoorTestHost.start();
        assertEquals("success", host.call("refu.door/ble", "startAutoUnlock", null).kind);
    }

    @After
    public void reset() {
        LanDoor.stop();
        SystemEvents.resetBackgroundState();
    }

    private static void screen(boolean on) {
        SystemEvents.broadcast(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, null);
    }

    @Test
    public void fifthScanStartWithinThirtySecondsWaitsForTheOldestToAge() {
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.scanning);
        // Screen off hands scanning to the system; screen on starts the service's own scan again:
        // starts at 0, 1, 3 and 5 s; the fifth at 7 s waits until the first is 30.25 s old.
        for (int start = 2; start <= 4; start++) {
            screen(false);
            host.advance(1000);
            screen(true);
            host.advance(1000);
            assertTrue("start " + start, service.scanning);
        }
        screen(false);
        host.advance(1000);
        screen(true);
        host.advance(1000);
        assertFalse(service.scanning);
        // Worked number: the first start at 0 s plus 30.25 s gives 30.25 s, minus the fifth
        // request at 7 s, leaves 23.25 s, which is 23250 ms.
        assertTrue(SystemEvents.serviceEvents().contains("scan_start_deferred_rate_limit:23250"));
        // Advancing by exactly the deferral brings the scan back, so the fifth start is postponed
        // rather than dropped.
        host.advance(23250);
        assertTrue(service.scanning);
    }

    @Test
    public void statusPhasesExpireIntoScanning() {
        long now = System.currentTimeMillis();
        String[][] cases = {
            // phase, age of the status in ms, phase shown
            {"failure", "11000", "failure"}, {"failure", "12000", "scanning"},
            {"success", "2000", "success"}, {"success", "3000", "scanning"},
            {"waiting_for_departure", "11000", "waiting_for_departure"},
            {"waiting_for_departure", "12000", "scanning"},
        };
        // Each pair brackets a limit: failure and waiting_for_departure expire between 11 and 12
        // s, and success between 2 and 3 s.
        for (String[] each : cases) {
            long at = now - Long.parseLong(each[1]);
            // Clearing first keeps stamps from an earlier case out; all three stamps take the same
            // time, so whichever one a phase is aged by, its age is the case's.
            application.getSharedPreferences("door_prefs", 0).edit().clear()
                    .putString("auto_unlock_last_phase", each[0])
                    .putLong("auto_unlock_last_status_at", at)
                    .putLong("auto_unlock_last_success_at", at)
                    .putLong("auto_unlock_waiting_for_departure_started_at", at).commit();
            assertEquals(each[0] + " after " + each[1] + " ms", each[2], AutoDoorUnlockService.currentStatus(application).phase);
        }
        // An unlock write whose outcome is not known yet shows as syncing, whatever the phase.
        application.getSharedPreferences("door_prefs", 0).edit()
                .putString("auto_unlock_last_phase", "writing")
                .putBoolean("auto_unlock_submitted_recovery", true)
                .putLong("auto_unlock_recovery_cycle_id", 7L).commit();
        assertEquals("syncing", AutoDoorUnlockService.currentStatus(application).phase);
        // Disabling auto-unlock wins over any stored phase, the pending write included.
        AutoDoorUnlockSettings.disableAutoUnlock(application);
        assertEquals("off", AutoDoorUnlockService.currentStatus(application).phase);
    }

    @Test
    public void staleScanGenerationsAreIgnored() {
        screen(false);
        host.settle();
        DoorScanSnapshot registered = DoorScanCoordinator.getScanSnapshot(application);
        assertEquals(2, registered.state);
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;

        // A delivery of an earlier registration: no trigger, the registration stays.
        application.sendBroadcast(new Intent("com.example.myapplication.action.AUTO_DOOR_SCAN")
                .setClass(application, AutoDoorBleScanReceiver.class)
                .putExtra("com.example.myapplication.extra.AUTO_DOOR_SCAN_GENERATION", registered.generation - 1));
        host.settle();
        // No service start may follow the stale delivery.
        assertNull(shadowOf(application).peekNextStartedService());

        // A trigger for a generation the receiver did not hand out is not claimed.
        Map<String, Object> extras = new LinkedHashMap<>();
        // Five above the current generation is one the receiver never handed out, so the service
        // leaves no pending trigger or generation and the registration stays as it was.
        extras.put("scan_generation", registered.generation + 5);
        extras.put("service_data", advertisement());
        SystemEvents.startService("AutoDoorUnlockService", "SYSTEM_SCAN_TRIGGER", extras);
        host.settle();
        assertFalse(service.systemTriggerPending);
        assertEquals(0L, service.pendingScanGeneration);
        DoorScanSnapshot after = DoorScanCoordinator.getScanSnapshot(application);
        assertEquals(2, after.state);
        assertEquals(registered.generation, after.generation);
    }

    @Test
    public void networkPauseAndHoldsKeepTheScanOff() throws Exception {
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.scanning);
        // An HTTPS request to the door takes a network lease: the scan pauses, and resumes after it.
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        host.call("refu.door/https", "configure", HttpsBridgeTest.configure("10.77.0.2", door.certificatePin));
        assertEquals("success", LanDoor.answer(host, "refu.door/https", "request",
                HttpsBridgeTest.request("op-1", "GET", "/api/v1/status")).kind);
        assertFalse(service.scanning);
        assertTrue(SystemEvents.serviceEvents().contains("scan_paused_for_https"));
        // The request's worker thread releases its network lease just after the reply.
        host.await(() -> AutoDoorUnlockService.backgroundTagRegistry.entries.isEmpty(), 15_000);
        host.advance(3000);
        assertTrue(service.scanning);

        // The first hold stops the service; releasing the last one starts it again.
        ScanSession hold = AutoDoorUnlockService.acquireHold(application, "flutter_manual");
        host.settle();
        assertNull(AutoDoorUnlockService.instance);
        hold.close();
        // The service comes back only after the last hold is closed and 2 s have passed.
        host.advance(2000);
        assertTrue(AutoDoorUnlockService.instance.scanning);
    }

    @Test
    public void doorReleasingTheLinkHoldsOffThePreconnectThatFollows() throws Exception {
        screen(false);
        host.settle();
        // The door advertises without allowing an unlock: the system scan asks for a preconnect.
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("flags", 0);
        BleDoor door = BleDoorSetup.door(host, spec);
        SystemEvents.deliverSystemScan("AUTO_DOOR_SCAN", 0);
        host.settle();
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        assertTrue(service.linkReady);

        // Status 20: the door releases the link.
        door.links.get(0).drop(20);
        host.settle();
        assertFalse(service.linkReady);
        assertTrue(SystemEvents.serviceEvents().contains("callback_link_released_by_door"));
        // Past the receiver's own preconnect spacing (30 s after a ready preconnect) the service
        // takes the trigger, but within 60 s of the release it does not connect.
        later(31_000);
        assertEquals(1, SystemEvents.deliverSystemScan("AUTO_DOOR_SCAN", 0));
        host.advance(1000);
        assertTrue(SystemEvents.serviceEvents().contains("system_scan_preconnect"));
        assertTrue(door.links.isEmpty());
        // That window ended the service; the wake scan it left behind brings the next, which
        // connects.
        later(31_000);
        // Together the two waits make 62 s, past the 60 s after the release, so this wake delivery
        // is allowed to connect.
        assertNull(AutoDoorUnlockService.instance);
        assertEquals(1, SystemEvents.deliverSystemScan("AUTO_DOOR_WAKE", 0));
        host.advance(1000);
        assertEquals(1, door.links.size());
    }

    /**
     * Lets ms pass: the main looper's clock, and the wall-clock stamps the scan throttle keeps
     * (Robolectric moves only the former).
     */
    private void later(long ms) {
        // Every throttle stamp ending in _at is moved back by ms, so the throttle sees the same
        // elapsed time as the looper; other keys stay as they are, and each _at value must be a
        // long.
        host.advance(ms);
        android.content.SharedPreferences throttle = DoorUtils.throttlePrefs(application);
        android.content.SharedPreferences.Editor editor = throttle.edit();
        for (Map.Entry<String, ?> stamp : throttle.getAll().entrySet()) {
            if (stamp.getKey().endsWith("_at")) editor.putLong(stamp.getKey(), (Long) stamp.getValue() - ms);
        }
        editor.commit();
    }

    /** A door advertisement that allows an unlock (FrameCodec's layout: 3, flags, 20 bytes). */
    static byte[] advertisement() {
        // 22 bytes is 1 + 1 + 20 for that layout; the last 20 bytes stay zero.
        byte[] data = new byte[22];
        data[0] = 3;
        data[1] = 1;
        return data;
    }
}
