package app.door;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import door.BleDoor;
import door.RootDoorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The root operations and pairing info against the door stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RootOperationsTest {
    /**
     * Runs before and after every test, so static background state one test leaves behind cannot
     * reach the next test, whatever order they run in.
     */
    @Before
    @After
    public void reset() {
        SystemEvents.resetBackgroundState();
    }

    private static final String BLE = "refu.door/ble";

    /**
     * Builds an insertion-ordered map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * The one-element array lets the lambda store the reply, because a captured local must be
     * effectively final.
     */
    private static DoorTestHost.Reply await(DoorTestHost host, String channel, String method, Object arguments) {
        DoorTestHost.Reply[] answer = new DoorTestHost.Reply[1];
        host.invoke(channel, method, arguments, reply -> answer[0] = reply);
        // Fails the test, naming the method, if no reply arrives within the 10_000 limit.
        assertTrue(method + " unanswered", host.await(() -> answer[0] != null, 10_000));
        return answer[0];
    }

    @Test
    public void recoveryQrScannedThenRecoveryProofAccepted() {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        DoorTestHost.Reply[] scanned = new DoorTestHost.Reply[1];
        // The scan call only opens the scanner, and its reply waits for the activity result.
        // Settling before and after deliverResult lets both steps run.
        host.invoke(BLE, "scanRootRecoveryQr", args("purpose", "primaryRecovery"), reply -> scanned[0] = reply);
        host.settle();
        // -1 is Activity.RESULT_OK. The scanner screen answers with the door's own root QR.
        AndroidPart.deliverResult(host.activity, -1, AndroidPart.scanned(root.rootQr()));
        host.settle();
        assertEquals(String.valueOf(scanned[0]), "success", scanned[0].kind);
        DoorTestHost.Reply reply = await(host, BLE, "rootRecoveryProof",
                args("requestId", new byte[16], "appKeyHash", new byte[32]));
        // Putting the door's log in the message shows the door's side of a failed proof.
        assertEquals(reply + " " + BleDoor.current.log, "success", reply.kind);
        assertTrue(BleDoor.current.log.contains("primary recovery accepted"));
    }

    @Test
    public void pairingInfoDiscovered() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        // discoverPairingInfo takes no arguments.
        DoorTestHost.Reply reply = await(host, "refu.door/pairing-info", "discoverPairingInfo", null);
        assertEquals(String.valueOf(reply), "success", reply.kind);
        // The reply value is JSON text, and its doorUuid must equal the service's UUID in hex.
        assertEquals(root.doorUuidHex(), new JSONObject((String) reply.value).getString("doorUuid"));
        // Other methods fall through to the QR handler, then notImplemented.
        assertEquals("PAIRING_QR_RENDER_INVALID",
                host.call("refu.door/pairing-info", "renderPairingQr", args("invitation", "x")).code);
        assertEquals("notImplemented", host.call("refu.door/pairing-info", "listDoors", null).kind);
    }

    /** Scans the QR for the given scan method (the scanner screen answers with qr). */
    private static void scan(DoorTestHost host, String method, Object arguments, String qr) {
        DoorTestHost.Reply[] scanned = new DoorTestHost.Reply[1];
        host.invoke(BLE, method, arguments, reply -> scanned[0] = reply);
        host.settle();
        AndroidPart.deliverResult(host.activity, -1, AndroidPart.scanned(qr));
        host.settle();
        assertEquals(String.valueOf(scanned[0]), "success", scanned[0].kind);
    }

    /**
     * Fixed 16-byte ids, so the promoted credential and the proof arguments below name the same
     * door, member and credential.
     */
    private static final byte[] DOOR = DoorTestHost.unhex("0123456789abcdef0123456789abcdef");
    private static final byte[] MEMBER = DoorTestHost.unhex("11111111111111111111111111111111");
    private static final byte[] CREDENTIAL = DoorTestHost.unhex("22222222222222222222222222222222");

    /**
     * The credential is promoted before the door service is built. The factory reset proofs then
     * name its CREDENTIAL and MEMBER.
     */
    private static RootDoorService pairedDoor(DoorTestHost host) {
        host.promoteCredential(DOOR, MEMBER, CREDENTIAL, DoorTestHost.unhex("33333333333333333333333333333333"),
                "https://10.77.0.2", new byte[32]);
        BleDoorSetup.grantBluetooth();
        return RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
    }

    @Test
    public void factoryResetProofAcceptedThenItsStatusReceiptRead() {
        DoorTestHost host = DoorTestHost.start();
        RootDoorService root = pairedDoor(host);
        scan(host, "scanRootRecoveryQr", args("purpose", "factoryReset"), root.rootQr());
        DoorTestHost.Reply reset = await(host, BLE, "factoryResetRootProof",
                args("requestId", new byte[16], "credentialId", CREDENTIAL, "primaryMemberId", MEMBER));
        assertEquals(reset + " " + BleDoor.current.log, "success", reset.kind);
        assertTrue(BleDoor.current.log.contains("factory reset accepted"));

        // Reads back the receipt of the reset just accepted, under the same door UUID.
        DoorTestHost.Reply status = await(host, BLE, "factoryResetStatusReceiptProof",
                args("doorUuid", DOOR, "statusReceipt", root.statusReceipt, "remainingMs", 60_000));
        assertEquals(status + " " + BleDoor.current.log, "success", status.kind);
        assertEquals("5246020113" + "00", DoorTestHost.hex((byte[]) status.value));
        // Repair required, with the terminal still present and its repair flag set.
        root.resetPhase = 10;
        root.resetFlags = 0x09;
        status = await(host, BLE, "factoryResetStatusReceiptProof",
                args("doorUuid", DOOR, "statusReceipt", root.statusReceipt, "remainingMs", 60_000));
        assertEquals(String.valueOf(status), "success", status.kind);
        assertEquals("5246020a0900", DoorTestHost.hex((byte[]) status.value));
    }

    @Test
    public void adminTakeoverInfoDiscovered() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        DoorTestHost.Reply reply = await(host, "refu.door/pairing-info", "discoverAdminTakeoverInfo", null);
        assertEquals(String.valueOf(reply), "success", reply.kind);
        JSONObject takeover = new JSONObject((String) reply.value);
        assertEquals("signed_takeover", takeover.getString("mode"));
        assertEquals(root.doorUuidHex(), takeover.getString("doorUuid"));
    }

    /** Rules: a proof under another key is refused; so are a wrong receipt and an expired grant. */
    @Test
    public void wrongKeysAndExpiredGrantsAreRefused() {
        DoorTestHost host = DoorTestHost.start();
        RootDoorService root = pairedDoor(host);
        String qr = root.rootQr();
        // The MAC key is replaced after the QR was taken, so the scanned QR no longer matches the
        // door's key.
        root.macKey = new byte[32];
        scan(host, "scanRootRecoveryQr", args("purpose", "factoryReset"), qr);
        DoorTestHost.Reply reset = await(host, BLE, "factoryResetRootProof",
                args("requestId", new byte[16], "credentialId", CREDENTIAL, "primaryMemberId", MEMBER));
        assertEquals("FACTORY_RESET_PROTOCOL_ERROR", reset.code);
        assertTrue(BleDoor.current.log.contains("root TLS refused"));

        // A receipt the door never issued is refused. The error shows only in the reply kind and
        // the door's log.
        DoorTestHost.Reply status = await(host, BLE, "factoryResetStatusReceiptProof",
                args("doorUuid", DOOR, "statusReceipt", new byte[32], "remainingMs", 60_000));
        assertEquals("error", status.kind);
        assertTrue(BleDoor.current.log.contains("factory reset status refused"));
        // A record whose flags contradict its phase (erasing, yet waiting for an ack) is refused.
        root.resetPhase = 4;
        root.resetFlags = 0x03;
        DoorTestHost.Reply contradicting = await(host, BLE, "factoryResetStatusReceiptProof",
                args("doorUuid", DOOR, "statusReceipt", root.statusReceipt, "remainingMs", 60_000));
        assertEquals(contradicting + " " + BleDoor.current.log, "FACTORY_RESET_STATUS_PROTOCOL_ERROR", contradicting.code);

        // The grant from this scan is used only after the clock moves 180_000 on, and by then it
        // no longer holds.
        scan(host, "scanRootRecoveryQr", null, qr);
        host.advance(180_000);
        DoorTestHost.Reply late = host.call(BLE, "rootRecoveryProof", args("requestId", new byte[16], "appKeyHash", new byte[32]));
        assertEquals("ROOT_CONTEXT_UNAVAILABLE", late.code);
    }

    /** A cancel mid-operation answers the operation with its cancel code and frees the session. */
    @Test
    public void cancelAnswersTheRunningOperationAndFreesTheSession() {
        DoorTestHost host = DoorTestHost.start();
        RootDoorService root = pairedDoor(host);
        scan(host, "scanRootRecoveryQr", null, root.rootQr());
        DoorTestHost.Reply[] recovery = new DoorTestHost.Reply[1];
        // Not awaited, so the recovery is still running when the cancel arrives.
        host.invoke(BLE, "rootRecoveryProof", args("requestId", new byte[16], "appKeyHash", new byte[32]),
                reply -> recovery[0] = reply);
        assertEquals("success", host.call(BLE, "cancelRootRecoveryProof", null).kind);
        // The cancel answers the pending recovery itself, so no wait is needed here.
        assertEquals("ROOT_RECOVERY_CANCELLED", recovery[0].code);
        // A null operation name means the session is free for the next operation.
        assertEquals(null, host.activity.rootSession.operationName);
        DoorTestHost.Reply[] discovery = new DoorTestHost.Reply[1];
        host.invoke("refu.door/pairing-info", "discoverPairingInfo", null, reply -> discovery[0] = reply);
        assertEquals("success", host.call("refu.door/pairing-info", "cancelPairingInfoDiscovery", null).kind);
        assertEquals("PAIRING_DISCOVERY_CANCELLED", discovery[0].code);
        // After both cancels a new operation still succeeds, which shows that neither cancel left
        // the session held.
        DoorTestHost.Reply status = await(host, BLE, "factoryResetStatusReceiptProof",
                args("doorUuid", DOOR, "statusReceipt", root.statusReceipt, "remainingMs", 60_000));
        assertEquals(String.valueOf(status), "success", status.kind);
    }

    /** The scanner's result grants, clears and cancels as RootSession says. */
    @Test
    public void rootQrScansGrantAndClear() {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        Map<String, Object> wifi = args("ssid", "door-lan", "password", "door-pass-1");
        scan(host, "scanFirstActivationQr", null, root.rootQr());
        // Clearing drops the grant from the scan above, so the bootstrap that follows finds no
        // root context.
        assertEquals("success", host.call(BLE, "clearFirstActivationQr", null).kind);
        assertEquals("ROOT_CONTEXT_UNAVAILABLE", host.call(BLE, "startFirstWifiBootstrap", wifi).code);

        DoorTestHost.Reply[] scanned = new DoorTestHost.Reply[2];
        host.invoke(BLE, "scanRootRecoveryQr", null, reply -> scanned[0] = reply);
        // This text is not accepted as a root QR, so the scan answers ROOT_QR_INVALID instead of a
        // grant.
        AndroidPart.deliverResult(host.activity, -1, AndroidPart.scanned("REFU-ROOT-V1:AAAA"));
        host.settle();
        assertEquals("ROOT_QR_INVALID", scanned[0].code);
        // Clearing with the same captureId while the scanner is open cancels that scan.
        host.invoke(BLE, "scanRootRecoveryQr", args("captureId", new byte[16]), reply -> scanned[1] = reply);
        assertEquals("success", host.call(BLE, "clearRootRecoveryQr", args("captureId", new byte[16])).kind);
        assertEquals("ROOT_QR_CAMERA_CANCELLED", scanned[1].code);
    }

    /** The SoftAP hand-off stays gated; leave, status, cancel and release answer as their code says. */
    @Test
    public void softApHandOffGatedAndItsOtherMethodsAnswer() {
        DoorTestHost host = DoorTestHost.start();
        String softAp = "refu.door/softap";
        byte[] capture = new byte[16];
        // The hand-off methods that would fetch credentials or join a network are refused while it
        // stays gated.
        assertEquals("SOFTAP_SAFE_HANDOFF_UNAVAILABLE", host.call(softAp, "requestCredentials", args("captureId", capture)).code);
        assertEquals("SOFTAP_SAFE_HANDOFF_UNAVAILABLE", host.call(softAp, "join",
                args("ssid", "REFU-DOOR", "psk", "door-pass", "captureId", capture)).code);
        // A 16-byte captureId reports false; a 3-byte one is out of scope.
        assertEquals(Boolean.FALSE, host.call(softAp, "getHandoffStatus", args("captureId", capture)).value);
        assertEquals("INVALID_SOFTAP_SCOPE", host.call(softAp, "getHandoffStatus", args("captureId", new byte[3])).code);
        assertEquals("success", host.call(softAp, "leave", args("ssid", "REFU-DOOR", "captureId", capture)).kind);
        // leave without an ssid is refused as out of scope.
        assertEquals("INVALID_SOFTAP_SCOPE", host.call(softAp, "leave", args("captureId", capture)).code);
        assertEquals("success", host.call(softAp, "cancel", null).kind);
        assertEquals("success", host.call(softAp, "release", args("captureId", capture)).kind);
        // Methods the SoftAP handler does not know fall through to notImplemented.
        assertEquals("notImplemented", host.call(softAp, "connect", null).kind);
    }

    /** The first Wi-Fi bootstrap: the offer opened by the door, then the door's bootstrap grant. */
    @Test
    public void firstWifiBootstrapHandsTheOfferToTheDoor() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        BleDoorSetup.grantBluetooth();
        RootDoorService root = RootDoorSetup.door(host, new LinkedHashMap<>()).service(RootDoorService.class);
        // The bootstrap needs the grant from this scan; without it the bootstrap answers
        // ROOT_CONTEXT_UNAVAILABLE.
        scan(host, "scanFirstActivationQr", null, root.rootQr());
        DoorTestHost.Reply reply = await(host, BLE, "startFirstWifiBootstrap", args("ssid", "door-lan", "password", "door-pass-1"));
        assertEquals(reply + " " + BleDoor.current.log, "success", reply.kind);
        // The door received the SSID given in the offer.
        assertEquals("door-lan", root.wifiSsid);
        JSONObject grant = new JSONObject((String) reply.value);
        assertEquals(root.doorUuidHex(), grant.getString("doorUuid"));
    }
}
