package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import door.BleDoor;
import door.RootDoorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12, J15, J23 against the door stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RootOperationsTest {
    private static final String BLE = "refu.door/ble";

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static DoorTestHost.Reply await(DoorTestHost host, String channel, String method, Object arguments) {
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        host.invoke(channel, method, arguments, reply -> answer[0] = reply);
        assertTrue(method + " unanswered", host.await(() -> answer[0] != null, 10_000));
        return answer[0];
    }

    @Test
    public void recoveryQrScannedThenRecoveryProofAccepted() {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        DoorTestHost.Reply[] scanned = new DoorTestHost.Reply[1];
        host.invoke(BLE, "scanRootRecoveryQr", args("purpose", "primaryRecovery"), reply -> scanned[0] = reply);
        host.settle();
        AndroidPart.deliverResult(host.activity, -1, AndroidPart.scanned(root.rootQr()));
        host.settle();
        assertEquals(String.valueOf(scanned[0]), "success", scanned[0].kind);
        DoorTestHost.Reply reply = await(host, BLE, "rootRecoveryProof",
                args("requestId", new byte[16], "appKeyHash", new byte[32]));
        assertEquals(reply + " " + BleDoor.current.log, "success", reply.kind);
        assertTrue(BleDoor.current.log.contains("primary recovery accepted"));
    }

    @Test
    public void pairingInfoDiscovered() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        DoorTestHost.Reply reply = await(host, "refu.door/pairing-info", "discoverPairingInfo", null);
        assertEquals(String.valueOf(reply), "success", reply.kind);
        assertEquals(root.doorUuidHex(), new JSONObject((String) reply.value).getString("doorUuid"));
    }
}
