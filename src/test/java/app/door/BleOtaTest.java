package app.door;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import door.BleDoor;
import door.OtaDoorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLE OTA through the started app against the door stand-in's OTA service. */
@RunWith(RobolectricTestRunner.class)
public class BleOtaTest {
    /**
     * Both before and after, so each test starts, and leaves, with no background state from
     * another test.
     */
    @Before
    @After
    public void reset() {
        SystemEvents.resetBackgroundState();
    }

    /** A firmware image: header magic 0xE9, app descriptor magic, secure version, version text. */
    static byte[] image(int size, String version, long secureVersion) {
        byte[] image = new byte[size];
        // Varied filler, so the hash depends on every byte.
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 7);
        ByteBuffer buffer = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields: 0xE9 at 0, 4 at 1, the descriptor magic at 32, secureVersion at
        // 36. mismatchedImageRefusedBeforeAnyTraffic zeroes byte 32 to break the magic.
        buffer.put(0, (byte) 0xE9).put(1, (byte) 4).putInt(32, 0xABCD5432).putInt(36, (int) secureVersion);
        byte[] text = new byte[32];
        // The version text is at most 32 bytes at offset 48; the rest stays zero.
        System.arraycopy(version.getBytes(), 0, text, 0, version.length());
        buffer.position(48);
        buffer.put(text);
        return image;
    }

    static Map<String, Object> args(byte[] image, String version, long secureVersion) throws Exception {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("image", image);
        // Lowercase-hex SHA-256 of the whole image.
        args.put("sha256", DoorTestHost.hex(MessageDigest.getInstance("SHA-256").digest(image)));
        args.put("version", version);
        args.put("secureVersion", secureVersion);
        return args;
    }

    /** The auto-unlock service holds its bonded link to the door, as OTA needs (BLE_AUTH_REQUIRED otherwise). */
    static BleDoor linkedDoor(DoorTestHost host) {
        host.promoteCredential(DoorTestHost.unhex("0123456789abcdef0123456789abcdef"),
                DoorTestHost.unhex("11111111111111111111111111111111"),
                DoorTestHost.unhex("22222222222222222222222222222222"),
                DoorTestHost.unhex("33333333333333333333333333333333"), "https://10.77.0.2", new byte[32]);
        BleDoorSetup.grantBluetooth();
        BleDoor door = RootDoorSetup.door(host, new LinkedHashMap<>());
        // The link must be bonded; OTA answers BLE_AUTH_REQUIRED otherwise.
        shadowOf(door.device).setBondState(BluetoothDevice.BOND_BONDED);
        DoorTestHost.Reply started = host.call("refu.door/ble", "startAutoUnlock", null);
        assertEquals(String.valueOf(started), "success", started.kind);
        // 5000 ms lets the auto-unlock service scan and connect before OTA starts.
        host.advance(5000);
        return door;
    }

    @Test
    public void imageSentWholeToTheDoor() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoor door = linkedDoor(host);
        List<String> events = new ArrayList<>();
        host.messenger.setListener((channel, message) -> {
            if ("refu.door/ble-ota".equals(channel)) events.add(DoorTestHost.describe(message.duplicate(), false));
        });
        byte[] image = image(1000, "1.2.3", 7);
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        host.invoke("refu.door/ble", "startBleOta", args(image, "1.2.3", 7), reply -> answer[0] = reply);
        // Polls up to 100 times in 250 ms steps, 25 s of looper time, until the phase is complete.
        for (int i = 0; i < 100 && !"complete".equals(((Map<?, ?>) host.call("refu.door/ble", "getBleOtaStatus", null).value).get("phase")); i++) {
            host.advance(250);
        }
        assertEquals(answer[0] + " " + door.log, "success", answer[0].kind);
        assertArrayEquals(image, door.service(OtaDoorService.class).installed);
        assertTrue(events.toString(), events.get(events.size() - 1).contains("\"phase\": \"complete\""));
    }

    /** An image whose header or hash does not match is refused before any BLE traffic. */
    @Test
    public void mismatchedImageRefusedBeforeAnyTraffic() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoor door = linkedDoor(host);
        int lines = door.log.size();
        byte[] image = image(1000, "1.2.3", 7);
        Map<String, Object> wrongHash = args(image, "1.2.3", 7);
        // A hash that does not match the image.
        wrongHash.put("sha256", DoorTestHost.hex(new byte[32]));
        assertEquals("BLE_OTA_INVALID_IMAGE", host.call("refu.door/ble", "startBleOta", wrongHash).code);
        byte[] badHeader = image.clone();
        // Breaks the app descriptor magic at offset 32.
        badHeader[32] = 0;
        assertEquals("BLE_OTA_INVALID_IMAGE", host.call("refu.door/ble", "startBleOta", args(badHeader, "1.2.3", 7)).code);
        // The version argument differs from the text inside the image.
        assertEquals("BLE_OTA_INVALID_IMAGE", host.call("refu.door/ble", "startBleOta", args(image, "1.2.4", 7)).code);
        host.advance(1000);
        // No new log lines: none of the three refusals reached the door.
        assertEquals(door.log.subList(lines, door.log.size()).toString(), lines, door.log.size());
        assertEquals("idle", ((Map<?, ?>) host.call("refu.door/ble", "getBleOtaStatus", null).value).get("phase"));
    }

    /**
     * A cancel mid-operation answers BLE_OTA_CANCELLED, publishes it and frees the OTA session; the
     * auto-unlock service then links to the door again.
     */
    @Test
    public void cancelFreesTheSession() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoor door = linkedDoor(host);
        byte[] image = image(1000, "1.2.3", 7);
        DoorTestHost.Reply[] first = new DoorTestHost.Reply[1];
        host.invoke("refu.door/ble", "startBleOta", args(image, "1.2.3", 7), reply -> first[0] = reply);
        // Cancelled before the looper runs, while the start is still in progress.
        assertEquals("success", host.call("refu.door/ble", "cancelBleOta", null).kind);
        assertEquals("BLE_OTA_CANCELLED", first[0].code);
        assertEquals("cancelled", ((Map<?, ?>) host.call("refu.door/ble", "getBleOtaStatus", null).value).get("phase"));
        assertEquals(null, host.activity.otaSession.mode);
        assertTrue(door.service(OtaDoorService.class).installed == null);
        // Once maintenance ends the auto-unlock service links to the door again. Its 5 s throttle
        // since the last connect attempt is on the wall clock, which Robolectric does not move.
        SharedPreferences throttle = DoorUtils.throttlePrefs(host.activity);
        // Moves the last attempt 6000 ms back, past the 5 s throttle.
        throttle.edit().putLong("last_attempt_at", throttle.getLong("last_attempt_at", 0L) - 6000L).commit();
        host.advance(12_000);
        // Two connections: the one from linkedDoor and the one after maintenance.
        assertEquals(door.log.toString(), 2, Collections.frequency(door.log, "connected"));
    }
}
