package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Door discovery over DNS-SD on refu.door/bonjour, plain and LAN-PAKE-capable. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {
    @After
    public void stopDoor() {
        LanDoor.stop();
    }

    /**
     * Settles so LanDoor can answer the DNS-SD listeners, then asserts there is no reply yet. It
     * then advances the clock by ms and returns whatever reply has arrived.
     */
    static DoorTestHost.Reply discover(DoorTestHost host, boolean lanPake, long ms) {
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        host.invoke("refu.door/bonjour", "startDiscovery", Collections.singletonMap("requireLanPake", lanPake),
                reply -> answer[0] = reply);
        host.settle();
        assertNull(answer[0]);
        host.advance(ms);
        return answer[0];
    }

    @Test
    public void findsTheAdvertisedDoor() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        LanDoor.start(new JSONObject().put("name", "Front door").put("address", "10.77.0.2"));

        List<?> plain = (List<?>) discover(host, false, 8_000).value;
        assertEquals(1, plain.size());
        assertEquals("https://10.77.0.2:443", ((Map<?, ?>) plain.get(0)).get("baseUrl"));
        assertEquals("Front door", ((Map<?, ?>) plain.get(0)).get("serviceName"));

        // Each discovery starts afresh; the TXT values checked here are LanDoor's defaults.
        Map<?, ?> lanPake = (Map<?, ?>) ((List<?>) discover(host, true, 1_500).value).get(0);
        assertEquals("00112233445566778899aabbccddeeff", lanPake.get("doorUuid"));
        assertEquals("2", lanPake.get("lanPakeVersion"));
        assertEquals("lan-pake", lanPake.get("capabilities"));
    }

    @Test
    public void noDoorIsNotFound() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        // No door is started, so discovery ends without a result: after 8 s plain, after 10 s for
        // LAN-PAKE, each with its own code.
        assertEquals("DOOR_ENDPOINT_NOT_FOUND", discover(host, false, 8_000).code);
        assertEquals("LAN_PAIRING_NOT_FOUND", discover(host, true, 10_000).code);
        // A door without the LAN-PAKE TXT records is found plainly, but not for LAN-PAKE.
        LanDoor.start(new JSONObject().put("lanPake", false));
        assertEquals(1, ((List<?>) discover(host, false, 8_000).value).size());
        assertEquals("LAN_PAIRING_NOT_FOUND", discover(host, true, 10_000).code);
    }
}
