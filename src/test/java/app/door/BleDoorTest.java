package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import app.door.transaction.KeyConfig;
import app.messaging.StandardCallCodec;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterManualAccessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import door.BleDoor;
import door.DoorAccessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** refu.door/ble against the BLE door stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BleDoorTest {
    static final String BLE = "refu.door/ble";
    /** The P-256 generator point: a valid public key that is not the app's. */
    static final String OTHER_KEY = "046b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c2964fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5";

    DoorTestHost host;
    /**
     * The messenger listener may be called from background work, so the list is synchronized.
     */
    final List<Map<?, ?>> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs before every test, because Robolectric keeps statics between tests.
     */
    @Before
    public void resetProcessState() {
        // Statics a new process would not have (Robolectric keeps them between tests).
        SystemEvents.resetBackgroundState();
        // A new process starts with the service generation closed (no service running).
        AutoDoorUnlockService.generationCounter.closed = true;
        // An instance left by an earlier test would look like a running service to the asserts
        // that expect null.
        FlutterManualAccessService.instance = null;
        // Cleared so that door() does not call leave() on a door that belongs to an earlier test.
        BleDoor.current = null;
    }

    /** The app started, with the active credential of a pairing; events on refu.door/ble recorded. */
    void start(boolean credential) {
        host = DoorTestHost.start();
        if (credential) {
            // The credential door() later pairs the door with, read from refu.door/credentials.
            host.promoteCredential(CredentialsTest.DOOR, CredentialsTest.MEMBER, CredentialsTest.CREDENTIAL,
                    CredentialsTest.PAIRING, "https://10.77.0.2", new byte[32]);
        }
        host.messenger.setListener((channel, message) -> {
            // duplicate() so that decoding does not move the message buffer's position for other
            // readers.
            KeyConfig call = StandardCallCodec.INSTANCE.decodeCall(message.duplicate());
            // Only "event" calls on refu.door/ble are kept; other channels and other methods are
            // ignored.
            if (BLE.equals(channel) && "event".equals(call.state)) events.add((Map<?, ?>) call.owner);
        });
    }

    DoorAccessService door(Object... fields) {
        Map<String, Object> spec = new HashMap<>();
        // Name/value pairs: door("mtu", 23) gives {mtu=23}. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) spec.put((String) fields[i], fields[i + 1]);
        return BleDoorSetup.door(host, spec).service(DoorAccessService.class);
    }

    Map<?, ?> lastEvent() {
        // Throws IndexOutOfBoundsException when no event has arrived yet.
        return events.get(events.size() - 1);
    }

    DoorTestHost.Reply[] invoke(String method) {
        DoorTestHost.Reply[] reply = new DoorTestHost.Reply[1];
        // The reply arrives through the callback; the slot stays null while the call waits, for
        // example on a permission prompt.
        host.invoke(BLE, method, null, answer -> reply[0] = answer);
        host.settle();
        return reply;
    }

    static void assertSuccess(DoorTestHost.Reply reply) {
        assertNotNull(reply);
        // The reply's text is the failure message, so a failed call shows its code.
        assertEquals(reply.toString(), "success", reply.kind);
    }

    @Test
    public void configureAndStatus() {
        start(true);
        BleDoorSetup.grantBluetooth();
        assertSuccess(host.call(BLE, "configure", null));
        // Configure with auto unlock off starts no service.
        assertNull(AutoDoorUnlockService.instance);
        Map<?, ?> first = (Map<?, ?>) host.call(BLE, "getStatus", null).value;
        assertEquals("off", first.get("phase"));
        assertEquals(false, first.get("enabled"));
        Map<?, ?> second = (Map<?, ?>) host.call(BLE, "getStatus", null).value;
        // Two back-to-back getStatus calls differ by exactly one revision.
        assertEquals(((Number) first.get("revision")).longValue() + 1, ((Number) second.get("revision")).longValue());
        // With auto unlock on (and Bluetooth on), configure resumes it: the service runs and scans.
        shadowOf(BleDoor.adapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        assertTrue(AutoDoorUnlockSettings.enableAutoUnlock(RuntimeEnvironment.getApplication()));
        assertSuccess(host.call(BLE, "configure", null));
        assertNotNull(AutoDoorUnlockService.instance);
        Map<?, ?> status = (Map<?, ?>) host.call(BLE, "getStatus", null).value;
        assertEquals(true, status.get("enabled"));
        assertEquals(String.valueOf(status), "scanning", status.get("phase"));
    }

    @Test
    public void autoUnlockAsksForPermissionsThenStartsAndStopsTheService() {
        start(true);
        Context context = RuntimeEnvironment.getApplication();
        DoorTestHost.Reply[] reply = invoke("startAutoUnlock");
        // Still null: the call waits on the permission prompt that start opened.
        assertNull(reply[0]);
        assertTrue(BleDoorSetup.answerPermissions(host, true));
        assertSuccess(reply[0]);
        assertTrue(AutoDoorUnlockSettings.isAutoUnlockEnabled(context));
        assertNotNull(AutoDoorUnlockService.instance);
        assertEquals(true, ((Map<?, ?>) host.call(BLE, "getStatus", null).value).get("enabled"));

        assertSuccess(host.call(BLE, "stopAutoUnlock", null));
        assertFalse(AutoDoorUnlockSettings.isAutoUnlockEnabled(context));
        assertNull(AutoDoorUnlockService.instance);
    }

    @Test
    public void manualUnlockRunsInTheForegroundServiceAndTheDoorAccepts() {
        start(true);
        BleDoorSetup.grantBluetooth();
        DoorAccessService door = door();
        assertSuccess(host.call(BLE, "unlockManual", null));
        FlutterManualAccessService service = FlutterManualAccessService.instance;
        assertNotNull(service);
        // The manual service posts its foreground notification under id 104.
        assertEquals(104, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("scanning", lastEvent().get("phase"));

        // 1000 ms of looper time covers scan, connect, proof and the door's answer.
        host.advance(1000);
        assertEquals("success", lastEvent().get("phase"));
        assertEquals("UNLOCK_ACCEPTED", lastEvent().get("rawStatus"));
        assertEquals(Collections.singletonList(0), door.accepted);
        // The foreground service is gone once the operation has ended.
        assertNull(FlutterManualAccessService.instance);
        // A second operation after the first works too.
        assertSuccess(host.call(BLE, "unlockManual", null));
        host.advance(1000);
        assertEquals(List.of(0, 0), door.accepted);
        assertEquals("UNLOCK_ACCEPTED", lastEvent().get("rawStatus"));
    }

    @Test
    public void checkInReportsAttendanceAndNotifies() {
        start(true);
        BleDoorSetup.grantBluetooth();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, host.call(BLE, "requestAttendanceNotifications", null).value);
        // The door grants the minimum MTU: the signed request goes out in several frames.
        DoorAccessService door = door("mtu", 23);
        assertSuccess(host.call(BLE, "checkIn", null));
        host.advance(1000);
        assertEquals("ATTENDANCE_ACCEPTED", lastEvent().get("rawStatus"));
        assertEquals("签到成功", lastEvent().get("message"));
        assertEquals(Collections.singletonList(9), door.accepted);
        // The frame count depends on the 23-byte MTU; another mtu changes the expected text.
        assertTrue(BleDoor.current.log.toString(), BleDoor.current.log.contains("check-in ACCEPTED (6 frames)"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Attendance notifications use id 102, distinct from the manual service's 104.
        assertEquals("打卡成功", shadowOf(shadowOf(notifications).getNotification(102)).getContentText());
    }

    @Test
    public void cancelEndsTheOperationBeforeTheDoorIsReached() {
        start(true);
        BleDoorSetup.grantBluetooth();
        DoorAccessService door = door();
        assertSuccess(host.call(BLE, "unlockManual", null));
        assertSuccess(host.call(BLE, "cancelManualAccess", null));
        // Cancel publishes CANCELLED at once; the same status after advancing shows that no later
        // event replaced it.
        assertEquals("CANCELLED", lastEvent().get("rawStatus"));
        host.advance(1000);
        assertEquals("CANCELLED", lastEvent().get("rawStatus"));
        assertTrue(door.accepted.isEmpty());
        // The door's log never records a connection: the operation ended before the link.
        assertFalse(BleDoor.current.log.contains("connected"));
        assertNull(FlutterManualAccessService.instance);
    }

    @Test
    public void attendanceNotificationsPromptThenOff() {
        start(false);
        assertEquals(false, host.call(BLE, "getAttendanceNotificationsEnabled", null).value);
        // Denied at the prompt: notifications stay off.
        DoorTestHost.Reply[] denied = invoke("requestAttendanceNotifications");
        // A denied prompt answers false rather than failing the call.
        assertTrue(BleDoorSetup.answerPermissions(host, false));
        assertEquals(false, denied[0].value);
        // Asked again after a denial, a new prompt opens and the reply waits for it.
        DoorTestHost.Reply[] reply = invoke("requestAttendanceNotifications");
        assertNull(reply[0]);
        assertTrue(BleDoorSetup.answerPermissions(host, true));
        assertEquals(true, reply[0].value);
        assertEquals(true, host.call(BLE, "getAttendanceNotificationsEnabled", null).value);
        assertSuccess(host.call(BLE, "disableAttendanceNotifications", null));
        assertEquals(false, host.call(BLE, "getAttendanceNotificationsEnabled", null).value);
    }

    @Test
    public void diagnosticsAnswerFromTheirStores() {
        start(false);
        Map<String, Object> kind = new HashMap<>();
        kind.put("kind", "cold");
        // Returns the id of the new run, which the later calls name.
        String run = (String) host.call(BLE, "beginIdentityTimings", kind).value;
        Map<String, Object> entry = new HashMap<>();
        entry.put("run", run);
        entry.put("stage", "first_frame");
        entry.put("ms", 12);
        entry.put("span", 3);
        assertSuccess(host.call(BLE, "recordIdentityTiming", entry));
        Map<String, Object> freeze = new HashMap<>();
        freeze.put("run", run);
        assertSuccess(host.call(BLE, "freezeIdentityTimings", freeze));
        List<?> runs = (List<?>) host.call(BLE, "getIdentityTimings", null).value;
        Map<?, ?> last = (Map<?, ?>) runs.get(runs.size() - 1);
        assertEquals(run, last.get("id"));
        assertEquals(true, last.get("frozen"));
        assertTrue(String.valueOf(last.get("entries")), String.valueOf(last.get("entries")).contains("first_frame"));
        assertTrue(((String) host.call(BLE, "getServiceDiagnosticLog", null).value).contains("REFU_APP_BLE_DIAGNOSTIC_V1"));
        // The process started in the background; the activity's start froze that Bluetooth trace.
        List<?> history = (List<?>) host.call(BLE, "getBackgroundHistory", null).value;
        Map<?, ?> trace = (Map<?, ?>) history.get(history.size() - 1);
        assertEquals("background", trace.get("source"));
        assertEquals(true, trace.get("frozen"));
        assertTrue(String.valueOf(trace.get("stages")), String.valueOf(trace.get("stages")).contains("app_foreground"));
    }

    @Test
    public void wrongProofIsRefusedByTheDoorAndReportedAsItsFailure() {
        start(true);
        BleDoorSetup.grantBluetooth();
        DoorAccessService door = door("publicKey", OTHER_KEY);
        assertSuccess(host.call(BLE, "unlockManual", null));
        host.advance(1000);
        // The proof is signed with the app's key, which does not verify against OTHER_KEY, so the
        // door refuses it.
        assertEquals(Collections.singletonList("DOOR_AUTH_FAILED"), door.refused);
        assertEquals("failure", lastEvent().get("phase"));
        assertEquals("DOOR_AUTH_FAILED", lastEvent().get("rawStatus"));
    }

    @Test
    public void busyControllerAndMissingCredentialsAreRefused() {
        start(false);
        BleDoorSetup.grantBluetooth();
        // Without a credential both calls are refused before any prompt or scan.
        assertEquals("CREDENTIAL_UNAVAILABLE", host.call(BLE, "unlockManual", null).code);
        assertEquals("CREDENTIAL_UNAVAILABLE", host.call(BLE, "startAutoUnlock", null).code);
        host.promoteCredential(CredentialsTest.DOOR, CredentialsTest.MEMBER, CredentialsTest.CREDENTIAL,
                CredentialsTest.PAIRING, "https://10.77.0.2", new byte[32]);
        door();
        assertSuccess(host.call(BLE, "unlockManual", null));
        // While the unlock runs, every other wireless call is refused, including stopAutoUnlock.
        assertEquals("WIRELESS_OPERATION_BUSY", host.call(BLE, "checkIn", null).code);
        assertEquals("WIRELESS_OPERATION_BUSY", host.call(BLE, "stopAutoUnlock", null).code);
        // Once the operation is over, the status no longer shows the refused stop's busy message.
        host.advance(1000);
        // The status message comes from the finished unlock, not from the refused stop.
        assertEquals("开门成功", ((Map<?, ?>) host.call(BLE, "getStatus", null).value).get("message"));
    }

    @Test
    public void absentDoorEndsInTheTimeoutStatus() {
        start(true);
        BleDoorSetup.grantBluetooth();
        // Not seen at all: the scan times out.
        door("present", false);
        assertSuccess(host.call(BLE, "unlockManual", null));
        // 20 s of looper time, past the scan's limit.
        host.advance(20_000);
        assertEquals("failure", lastEvent().get("phase"));
        assertEquals("DOOR_NOT_FOUND", lastEvent().get("rawStatus"));
        // Seen, but gone before it answers the connection: the link times out.
        BleDoor.current.advertise();
        assertSuccess(host.call(BLE, "unlockManual", null));
        host.advance(20_000);
        assertEquals("BLE_TIMEOUT", lastEvent().get("rawStatus"));
        assertFalse(BleDoor.current.log.contains("connected"));
    }

    @Test
    public void deniedPermissionFailsTheCall() {
        start(true);
        // No grantBluetooth here, so the call opens a prompt and waits.
        DoorTestHost.Reply[] reply = invoke("unlockManual");
        assertNull(reply[0]);
        assertTrue(BleDoorSetup.answerPermissions(host, false));
        assertEquals("BLUETOOTH_UNAUTHORIZED", reply[0].code);
    }
}
