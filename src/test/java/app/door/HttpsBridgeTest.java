package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.door.standin.DoorHttpsStandIn;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pinned HTTPS bridges against the door's HTTPS stand-in, and the rules they keep. */
@RunWith(RobolectricTestRunner.class)
public class HttpsBridgeTest {
    /**
     * LanDoor.stop points the LAN target back at NO_DOOR, so a test only reaches a door that it
     * starts itself.
     */
    @After
    public void stopDoor() {
        LanDoor.stop();
    }

    /**
     * Both allowedHosts and baseUrl name the same host, with one pin. Tests edit the returned map
     * to break exactly one rule.
     */
    static Map<String, Object> configure(String host, byte[] pin) {
        Map<String, Object> config = new HashMap<>();
        config.put("allowedHosts", Collections.singletonList(host));
        config.put("baseUrl", "https://" + host);
        config.put("pins", Collections.singletonList(pin));
        return config;
    }

    static Map<String, Object> request(String operationId, String method, String path) {
        Map<String, Object> request = new HashMap<>();
        request.put("operationId", operationId);
        request.put("method", method);
        request.put("path", path);
        return request;
    }

    @Test
    public void pinnedUploadReachesTheDoorWithProgress() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        List<String> events = new ArrayList<>();
        host.messenger.setListener((channel, message) -> events.add(channel + " " + DoorTestHost.describe(message, true)));
        // Listening starts before configure and upload, so every progress event of the upload
        // reaches the listener set above.
        host.call("refu.door/maintenance-https-progress", "listen", null);
        assertEquals("success", host.call("refu.door/maintenance-https", "configure",
                configure("10.77.0.2", door.certificatePin)).kind);
        Map<String, Object> upload = request("up-1", "PUT", "/api/v1/firmware");
        // 40,000 zero bytes. The door echoes the count it received and its SHA-256, which are
        // compared with the body that was sent.
        byte[] body = new byte[40_000];
        upload.put("body", body);

        // answer waits in real time for the background upload. A plain call would return before
        // the door replies.
        Map<?, ?> reply = (Map<?, ?>) LanDoor.answer(host, "refu.door/maintenance-https", "upload", upload).value;

        assertEquals(200, reply.get("_httpStatus"));
        assertEquals(40_000, reply.get("receivedBytes"));
        assertEquals(DoorTestHost.hex(MessageDigest.getInstance("SHA-256").digest(body)), reply.get("sha256"));
        assertEquals(Collections.singletonList("PUT /api/v1/firmware"), door.requests);
        // Only the last progress event is checked. It must report all 40000 bytes for operation
        // up-1.
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("refu.door/maintenance-https-progress event ")
                && last.contains("\"sentBytes\": 40000") && last.contains("\"operationId\": \"up-1\""));
    }

    @Test
    public void wrongPinAndNonPrivateAddressesAreRefused() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        // Not a private address: refused as an invalid request; a private host not allowed: invalid config.
        assertEquals("HTTPS_INVALID_REQUEST",
                host.call("refu.door/https", "configure", configure("8.8.8.8", door.certificatePin)).code);
        assertEquals("PAIRING_HTTPS_INVALID_REQUEST",
                host.call("refu.door/pairing-https", "configure", configure("127.0.0.1", door.certificatePin)).code);
        Map<String, Object> notAllowed = configure("10.77.0.2", door.certificatePin);
        notAllowed.put("allowedHosts", Collections.singletonList("10.77.0.3"));
        assertEquals("HTTPS_INVALID_CONFIG", host.call("refu.door/https", "configure", notAllowed).code);
        // The configure above failed, so nothing is configured and the request is refused.
        assertEquals("HTTPS_NOT_CONFIGURED",
                host.call("refu.door/https", "request", request("op-1", "GET", "/api/v1/status")).code);

        // Flipping the low bit of the first byte gives a pin one bit away from the door's. The
        // mismatch is reported on the request.
        byte[] otherPin = door.certificatePin.clone();
        otherPin[0] ^= 1;
        host.call("refu.door/https", "configure", configure("10.77.0.2", otherPin));
        assertEquals("HTTPS_TLS_PIN_MISMATCH",
                LanDoor.answer(host, "refu.door/https", "request", request("op-2", "GET", "/api/v1/status")).code);
        // None of the refused or mismatched attempts reached the door.
        assertEquals(Collections.emptyList(), door.requests);
    }

    @Test
    public void requestWaitsForABusyRadioAndCanBeCancelled() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        host.call("refu.door/https", "configure", configure("10.77.0.2", door.certificatePin));
        // A scan lease starting 1 ms from now and lasting 60 s holds the radio, so the HTTPS
        // request has to wait.
        RadioLease scan = RadioLeaseManager.INSTANCE.acquireScanLease("ble_scan_https_test",
                SystemClock.elapsedRealtime() + 1, SystemClock.elapsedRealtime() + 60_000);
        try {
            DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
            host.invoke("refu.door/https", "request", request("op-1", "GET", "/api/v1/status"), reply -> answer[0] = reply);
            // After 500 ms the request must still be pending, not failed.
            host.await(() -> answer[0] != null, 500);
            assertEquals(null, answer[0]);
            // A second request with the same operationId is refused while the first one waits.
            assertEquals("HTTPS_OPERATION_BUSY",
                    host.call("refu.door/https", "request", request("op-1", "GET", "/api/v1/status")).code);
            host.call("refu.door/https", "cancel", Collections.singletonMap("operationId", "op-1"));
            // Cancelling answers the pending request with HTTPS_CANCELLED.
            assertEquals("HTTPS_CANCELLED", answer[0].code);
        } finally {
            // Closing in finally frees the shared RadioLeaseManager lease even if an assertion
            // above fails.
            scan.close();
        }
        assertEquals(Collections.emptyList(), door.requests);
    }

    @Test
    public void staleSessionIsRefused() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        host.call("refu.door/https", "configure", configure("10.77.0.2", door.certificatePin));
        // A credential made after configure changes the credential generation: the session is stale.
        host.promoteCredential(CredentialsTest.DOOR, CredentialsTest.MEMBER, CredentialsTest.CREDENTIAL,
                CredentialsTest.PAIRING, "https://10.77.0.2", door.certificatePin);
        assertEquals("HTTPS_CANCELLED",
                LanDoor.answer(host, "refu.door/https", "request", request("op-1", "GET", "/api/v1/status")).code);
        assertEquals(Collections.emptyList(), door.requests);
    }
}
