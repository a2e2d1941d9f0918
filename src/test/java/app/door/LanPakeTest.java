package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import app.door.standin.DoorHttpsStandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LAN-PAKE exchange on refu.door/lan-pake with the door's HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanPakeTest {
    /**
     * A fixed 16-byte client nonce lets the test compute the proof and the key the door expects.
     */
    static final byte[] CLIENT_NONCE = DoorTestHost.unhex("0f0e0d0c0b0a09080706050403020100");

    @After
    public void stopDoor() {
        LanDoor.stop();
    }

    static Map<String, Object> pairing(String code) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("clientNonce", DoorTestHost.hex(CLIENT_NONCE));
        request.put("codeProof", DoorTestHost.hex(DoorHttpsStandIn.hmac(code, "RFLANPAKE-V2", CLIENT_NONCE, new byte[0])));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("baseUrl", "https://10.77.0.2:443");
        arguments.put("serviceName", "Front door");
        arguments.put("request", request);
        return arguments;
    }

    @Test
    public void rightCodeGivesThePairingAndItsSealedSecret() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject().put("pairingCode", "246810"));

        Map<?, ?> reply = (Map<?, ?>) LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", pairing("246810")).value;

        assertEquals(DoorTestHost.hex(door.certificatePin), reply.get("certificatePin"));
        Map<?, ?> sealed = (Map<?, ?>) reply.get("sealedSecret");
        Map<String, Object> open = new HashMap<>();
        // The key comes from the same code under "RFLANPAKE-KEY" with the client nonce and the
        // door's serverNonce. pairingId is the AAD. Decrypting must yield the door's pairingSecret
        // as hex.
        open.put("keyHex", DoorTestHost.hex(DoorHttpsStandIn.hmac("246810", "RFLANPAKE-KEY", CLIENT_NONCE,
                DoorTestHost.unhex((String) reply.get("serverNonce")))));
        open.put("ivHex", sealed.get("iv"));
        open.put("aadHex", reply.get("pairingId"));
        open.put("dataHex", sealed.get("data"));
        assertEquals(DoorTestHost.hex(door.pairingSecret), host.call("refu.door/lan-pake", "decryptToString", open).value);
    }

    @Test
    public void doorErrorRepliesMapToTheirCodes() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        LanDoor.start(new JSONObject().put("pairingCode", "246810"));
        DoorTestHost.Reply wrong = LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", pairing("111111"));
        assertEquals("PAIRING_CODE_INVALID", wrong.code);
        // A wrong code maps to PAIRING_CODE_INVALID and carries the door's HTTP 403.
        assertEquals(Collections.singletonMap("httpStatus", 403), wrong.details);
        // Two more wrong codes make three in all. After that even the right code is refused with
        // 429 and a retry after 30,000 ms.
        LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", pairing("222222"));
        LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", pairing("333333"));
        DoorTestHost.Reply locked = LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", pairing("246810"));
        assertEquals("PAIRING_CODE_LOCKED", locked.code);
        Map<String, Object> details = new HashMap<>();
        details.put("httpStatus", 429);
        details.put("retryAfterMs", 30_000L);
        assertEquals(details, locked.details);
        Map<String, Object> malformed = pairing("246810");
        // A one-byte nonce with no codeProof is passed along and rejected as INVALID_LAN_PAKE.
        malformed.put("request", Collections.singletonMap("clientNonce", "00"));
        assertEquals("INVALID_LAN_PAKE", LanDoor.answer(host, "refu.door/lan-pake", "performLanPairing", malformed).code);
        malformed.put("baseUrl", "https://8.8.8.8");
        // A public baseUrl is refused with its own code, checked with call rather than answer.
        assertEquals("LAN_PAIRING_REQUEST_INVALID", host.call("refu.door/lan-pake", "performLanPairing", malformed).code);
    }

    @Test
    public void waitsWhileTheRadioIsBusy() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        DoorHttpsStandIn door = LanDoor.start(new JSONObject());
        // While the scan lease holds the radio, the pairing waits. The door sees nothing and a
        // second pairing is refused as busy.
        RadioLease scan = RadioLeaseManager.INSTANCE.acquireScanLease("ble_scan_busy_test",
                SystemClock.elapsedRealtime() + 1, SystemClock.elapsedRealtime() + 60_000);
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        try {
            host.invoke("refu.door/lan-pake", "performLanPairing", pairing("123456"), reply -> answer[0] = reply);
            host.await(() -> answer[0] != null, 1_000);
            assertNull(answer[0]);
            assertEquals(Collections.emptyList(), door.requests);
            assertEquals("PAIRING_BUSY", host.call("refu.door/lan-pake", "performLanPairing", pairing("123456")).code);
        } finally {
            scan.close();
        }
        // Once the lease is closed, the waiting pairing goes ahead and reaches the door exactly
        // once.
        host.await(() -> answer[0] != null, 15_000);
        assertEquals("success", answer[0].kind);
        assertEquals(Collections.singletonList("POST /api/v1/pairing-codes/lan-pake"), door.requests);
    }
}
