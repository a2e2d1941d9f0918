package app.door;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCompanionDeviceManager;

/** The host functions, with Android's and the user's part played by AndroidPart. */
@RunWith(RobolectricTestRunner.class)
public class HostFunctionsTest {
    /**
     * A well-formed invitation. The render and scan tests compare it character for character.
     */
    static final String INVITATION = "RFPAIR-I1:eyJ2IjoxLCJ1IjoiM2YyYTljMWUwYjdkNGU1ZjhhNmIxYzJkM2U0ZjVhNmIiLCJo"
            + "IjoiZG9vci5sb2NhbCIsInAiOiI0NDMiLCJnIjoiMSIsInQiOiIxNzYwMDAwMDAwIiwiYyI6IjEyMzQ1NiIsImsiOiJiV1Z0WW1W"
            + "eSIsImUiOiIxNzYwMDAzNjAwIn0";
    /**
     * A root QR payload that the unified scanner hands to root activation.
     */
    static final String ROOT_QR = "REFU-ROOT-V1:UkZSVAIAAQIDBAUGBwgJCgsMDQ4PQUJDREVGR0gyMzQ1ICEiIyQlJicoKSorLC0uLzAx"
            + "MjM0NTY3ODk6Ozw9Pj9AQUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVpbXF1eXyVBGwY";
    static final String DOOR = "AA:BB:CC:DD:EE:01";

    /**
     * Synchronized because answers may be added from background threads while the test thread
     * reads.
     */
    private final List<DoorTestHost.Reply> replies = Collections.synchronizedList(new ArrayList<>());

    @After
    public void resetStatics() {
        // These statics outlive a test in the same class loader. Resetting them gives every test
        // the same starting counters and no leftover instances.
        RequestCodePool.nextRequestId.set(16384);
        BackgroundSettingsHandler.nextRequestCode.set(0x3000);
        ManualDoorController.instance = null;
        com.example.myapplication.AutoDoorUnlockService.instance = null;
        BleConnection.instance = null;
        FeatureFlags.visibleActivities = 0;
    }

    /** A firmware image: 0xE9 header, app descriptor magic, sequence 3, version "1.2.3", zero-padded. */
    static byte[] firmware(int size) {
        // Byte 0 is 0xE9 and byte 1 is 1. Bytes 32 to 35 hold the magic and byte 36 the sequence,
        // bytes 48 to 52 the version. size must be at least 53.
        byte[] image = new byte[size];
        image[0] = (byte) 0xE9;
        image[1] = 1;
        System.arraycopy(new byte[] {0x32, 0x54, (byte) 0xCD, (byte) 0xAB, 3}, 0, image, 32, 5);
        System.arraycopy("1.2.3".getBytes(StandardCharsets.US_ASCII), 0, image, 48, 5);
        return image;
    }

    /** Sends a call whose answer comes later (after the user's or Android's part). */
    private void ask(DoorTestHost host, String channel, String method, Object arguments) {
        // Only collects answers. An answer needing the user's or Android's part arrives later
        // through answer().
        host.invoke(channel, method, arguments, replies::add);
        host.settle();
    }

    /** The one answer to the call asked, once it came (background work included). */
    private DoorTestHost.Reply answer(DoorTestHost host) {
        // Waits up to 5 s of real time. Exactly one answer is allowed: a second answer to the same
        // call fails here.
        assertTrue("no answer", host.await(() -> !replies.isEmpty(), 5_000));
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    private DoorTestHost.Reply resultOf(DoorTestHost host, int resultCode, Intent data) {
        assertTrue(AndroidPart.deliverResult(host.activity, resultCode, data) >= 0);
        return answer(host);
    }

    private DoorTestHost.Reply scan(DoorTestHost host, String method, String text) {
        ask(host, "refu.door/qr", method, null);
        // Peeking leaves the request in the queue for AndroidPart to answer.
        Intent scanner = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // A null text stands for the user backing out of the scanner.
        return resultOf(host, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : AndroidPart.scanned(text));
    }

    private DoorTestHost.Reply pick(DoorTestHost host, byte[] document) {
        ask(host, "refu.door/firmware", "pickFirmware", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        return resultOf(host, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                document == null ? null : AndroidPart.document(document));
    }

    @Test
    public void openSettingsStartsTheAppDetailsScreen() {
        DoorTestHost host = DoorTestHost.start();
        assertEquals(true, host.call("refu.door/settings", "openSettings", null).value);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", screen.getAction());
        assertEquals(Uri.parse("package:com.refu.door.fluttertest"), screen.getData());
    }

    @Test
    public void flagsLiveInTheirPreferencesAndTheVersionComesFromThePackage() {
        DoorTestHost host = DoorTestHost.start();
        host.call("refu.door/flags", "setFlag", "onboarding_seen");
        assertTrue(host.activity.getSharedPreferences("refu_ui_flags", Context.MODE_PRIVATE).getBoolean("onboarding_seen", false));
        assertEquals(true, host.call("refu.door/flags", "getFlag", "onboarding_seen").value);
        host.call("refu.door/flags", "clearFlag", "onboarding_seen");
        assertEquals(false, host.call("refu.door/flags", "getFlag", "onboarding_seen").value);
        // A flag name with path characters is refused, not stored.
        assertEquals("INVALID_FLAG", host.call("refu.door/flags", "setFlag", "../other_prefs").code);
        Map<?, ?> version = (Map<?, ?>) host.call("refu.door/flags", "getVersion", null).value;
        assertEquals("1.0.0", version.get("version"));
        assertEquals("419", version.get("build"));
        assertEquals("android", version.get("platform"));
    }

    @Test
    public void authenticateSucceedsWhenTheUserIsRecognised() {
        DoorTestHost host = DoorTestHost.start();
        ask(host, "refu.door/biometric", "authenticate", "确认开门");
        assertTrue(AndroidPart.answerPrompt("success"));
        host.settle();
        DoorTestHost.Reply reply = answer(host);
        assertEquals("success", reply.kind);
        // The callback is cleared once answered, so a new prompt is not refused as busy.
        assertNull(host.activity.pluginHost.biometricCallback);
    }

    @Test
    public void aCancelledOrFailedPromptAnswersBiometricFailed() {
        DoorTestHost host = DoorTestHost.start();
        for (String answer : new String[] {"cancel", "error"}) {
            ask(host, "refu.door/biometric", "authenticate", "确认开门");
            assertTrue(AndroidPart.answerPrompt(answer));
            host.settle();
            assertEquals(answer, "BIOMETRIC_FAILED", answer(host).code);
        }
        // The slot is free again: the next prompt is shown, not refused as busy.
        ask(host, "refu.door/biometric", "authenticate", "确认开门");
        assertTrue(replies.isEmpty());
    }

    @Test
    public void pickFirmwareReadsAndParsesThePickedImage() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        byte[] image = firmware(4096);
        Map<?, ?> parsed = (Map<?, ?>) pick(host, image).value;
        assertArrayEquals(image, (byte[]) parsed.get("bytes"));
        assertEquals(4096L, ((Number) parsed.get("size")).longValue());
        assertEquals("1.2.3", parsed.get("version"));
        assertEquals(3L, ((Number) parsed.get("sequence")).longValue());
        assertEquals(DoorTestHost.hex(java.security.MessageDigest.getInstance("SHA-256").digest(image)), parsed.get("sha256"));
    }

    @Test
    public void oversizedBrokenOrCancelledPicksAnswerAsTheCodeSays() {
        DoorTestHost host = DoorTestHost.start();
        // The size bound is inclusive: 2555904 bytes is accepted and one byte more is refused.
        assertNotNull(pick(host, firmware(2555904)).value);
        assertEquals("FIRMWARE_IMAGE_INVALID", pick(host, firmware(2555905)).code);
        byte[] badMagic = firmware(4096);
        badMagic[32] = 0;
        assertEquals("FIRMWARE_IMAGE_INVALID", pick(host, badMagic).code);
        DoorTestHost.Reply cancelled = pick(host, null);
        assertEquals("success", cancelled.kind);
        // A cancelled pick answers success with null, unlike the scanner, whose cancel is an
        // error.
        assertNull(cancelled.value);
    }

    @Test
    public void aPickResultWhileAnImportRunsIsSwallowed() {
        DoorTestHost host = DoorTestHost.start();
        ask(host, "refu.door/firmware", "pickFirmware", null);
        // Taking the request out of the queue lets the test send two results for it directly.
        int requestCode = shadowOf(host.activity).getNextStartedActivityForResult().requestCode;
        host.activity.onActivityResult(requestCode, Activity.RESULT_OK, AndroidPart.document(firmware(4096)));
        // The picker reports again (e.g. after a configuration change) before the import ends.
        host.activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("success", answer(host).kind);
        // The condition is never true, so this always waits the full 200 ms, leaving room for a
        // late second answer.
        host.await(() -> false, 200);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void renderPairingQrGivesAPngThatDecodesToTheInvitation() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        byte[] png = (byte[]) host.call("refu.door/qr", "renderPairingQr", Collections.singletonMap("invitation", INVITATION)).value;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(512, image.getWidth());
        int[] pixels = image.getRGB(0, 0, 512, 512, null, 0, 512);
        // Decoding the PNG with a QR reader checks the image itself, not only that bytes came
        // back.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(512, 512, pixels)))).getText();
        assertEquals(INVITATION, decoded);
        // The right prefix with a body that is not an invitation is refused.
        assertEquals("PAIRING_QR_RENDER_INVALID", host.call("refu.door/qr", "renderPairingQr",
                Collections.singletonMap("invitation", "RFPAIR-I1:bm90LWFuLWludml0YXRpb24")).code);
    }

    @Test
    public void scannedPayloadsAreParsedAndARootQrGoesToRootActivation() {
        DoorTestHost host = DoorTestHost.start();
        // Whitespace around the scanned text is trimmed.
        assertEquals(INVITATION, scan(host, "scanPairingQr", " " + INVITATION + "\n").value);
        Map<?, ?> device = (Map<?, ?>) scan(host, "scanUnifiedQr", "RFDEV-D1:door-7").value;
        assertEquals("device", device.get("kind"));
        assertEquals("RFDEV-D1:door-7", device.get("value"));
        Map<?, ?> root = (Map<?, ?>) scan(host, "scanUnifiedQr", ROOT_QR).value;
        assertEquals("rootActivation", root.get("kind"));
        assertEquals(true, root.get("rootPrepared"));
        RootSession rootSession = host.activity.rootSession;
        assertEquals("activation", rootSession.grantState.key);
        assertEquals("ABCDEFGH2345", new String(rootSession.credentials.rootAccount, StandardCharsets.US_ASCII));
    }

    @Test
    public void theScannerRefusesCancelsAndPayloadsOutsideItsMode() {
        DoorTestHost host = DoorTestHost.start();
        assertEquals("SCANNER_CANCELLED", scan(host, "scanUnifiedQr", null).code);
        assertEquals("SCANNER_INVALID_PAYLOAD", scan(host, "scanPairingQr", "123456").code);
        assertEquals("SCANNER_INVALID_PAYLOAD", scan(host, "scanUnifiedQr", "https://example.invalid/").code);
        assertEquals("SCANNER_INVALID_PAYLOAD", scan(host, "scanUnifiedQr", "RFPAIR-I1:bm90LWFuLWludml0YXRpb24").code);
        // A root QR in pairing mode gets its own code rather than SCANNER_INVALID_PAYLOAD.
        assertEquals("ROOT_SCANNER_UNAVAILABLE", scan(host, "scanPairingQr", ROOT_QR).code);
        // The root prefix with a short body is an invalid payload, not a root activation.
        assertEquals("SCANNER_INVALID_PAYLOAD", scan(host, "scanUnifiedQr", "REFU-ROOT-V1:AAAA").code);
    }

    @Test
    public void anExportIsPreparedWrittenSharedAndDiscarded() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        Map<?, ?> prepared = (Map<?, ?>) host.call("refu.door/export", "prepare",
                Collections.singletonMap("filename", "attendance.csv")).value;
        File file = new File((String) prepared.get("path"));
        assertTrue(file.isFile());
        Files.write(file.toPath(), "姓名,时间\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("success", host.call("refu.door/export", "shareFile",
                Collections.singletonMap("token", prepared.get("token"))).kind);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.refu.door.fluttertest.exports", uri.getAuthority());
        // The shared file goes out as a content URI of the exports provider, its path ending in
        // token/filename.
        assertTrue(uri.getPath().endsWith(prepared.get("token") + "/attendance.csv"));

        Map<?, ?> second = (Map<?, ?>) host.call("refu.door/export", "prepare",
                Collections.singletonMap("filename", "attendance.xlsx")).value;
        host.call("refu.door/export", "discard", Collections.singletonMap("token", second.get("token")));
        // Discard removes the token's whole directory, not only the file.
        assertFalse(new File((String) second.get("path")).getParentFile().exists());
    }

    @Test
    public void eachExportTokenWorksOnceAndAnEmptyExportIsRefused() throws Exception {
        DoorTestHost host = DoorTestHost.start();
        Map<?, ?> prepared = (Map<?, ?>) host.call("refu.door/export", "prepare",
                Collections.singletonMap("filename", "a.csv")).value;
        Map<String, Object> token = Collections.singletonMap("token", prepared.get("token"));
        // Nothing was written: the share is refused and the export deleted.
        assertEquals("ATTENDANCE_EXPORT_FAILED", host.call("refu.door/export", "shareFile", token).code);
        assertFalse(new File((String) prepared.get("path")).exists());
        // A token works once: after the failed share it is no longer known.
        assertEquals("ATTENDANCE_EXPORT_TOKEN_INVALID", host.call("refu.door/export", "shareFile", token).code);
        Map<?, ?> next = (Map<?, ?>) host.call("refu.door/export", "prepare",
                Collections.singletonMap("filename", "b.csv")).value;
        Files.write(new File((String) next.get("path")).toPath(), new byte[] {1});
        Map<String, Object> nextToken = Collections.singletonMap("token", next.get("token"));
        assertEquals("success", host.call("refu.door/export", "discard", nextToken).kind);
        // A discarded token cannot be shared.
        assertEquals("ATTENDANCE_EXPORT_TOKEN_INVALID", host.call("refu.door/export", "shareFile", nextToken).code);
        // A filename with a path is refused at prepare.
        assertEquals("INVALID_ATTENDANCE_EXPORT", host.call("refu.door/export", "prepare",
                Collections.singletonMap("filename", "../a.csv")).code);
    }

    private static ShadowCompanionDeviceManager companionManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CompanionDeviceManager.class));
    }

    /** The door as an earlier BLE connection saved it. */
    private static void saveDoor() {
        // commit() writes synchronously, so the door is stored before the host starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("auto_door_known_door", Context.MODE_PRIVATE)
                .edit().putString("address", DOOR).commit();
    }

    @Test
    public void associationRegistersTheSavedDoorAndObservesIt() {
        saveDoor();
        DoorTestHost host = DoorTestHost.start();
        assertEquals(false, host.call("refu.door/association", "isAssociated", null).value);
        ask(host, "refu.door/association", "associateDevice", null);
        assertNotNull(shadowOf(host.activity).getLastIntentSenderRequest());
        assertEquals("success", resultOf(host, Activity.RESULT_OK, AndroidPart.associated(DOOR)).kind);
        assertEquals(true, host.call("refu.door/association", "isAssociated", null).value);
        assertFalse(host.activity.associationHandler.busy);
        // Association alone does not start presence observation.
        assertNull(companionManager().getLastObservingDevicePresenceDeviceAddress());
        // Presence observation follows auto unlock: once it is on, the saved door is observed.
        AutoDoorUnlockSettings.enableAutoUnlock(RuntimeEnvironment.getApplication());
        host.settle();
        assertEquals(DOOR, companionManager().getLastObservingDevicePresenceDeviceAddress());
    }

    @Test
    public void aCancelledAssociationAnswersAssociationCancelled() {
        DoorTestHost host = DoorTestHost.start();
        ask(host, "refu.door/association", "associateDevice", null);
        // Without a saved door the call answers at once and no chooser is shown.
        assertEquals("COMPANION_DOOR_UNAVAILABLE", answer(host).code);
        saveDoor();
        ask(host, "refu.door/association", "associateDevice", null);
        assertEquals("ASSOCIATION_CANCELLED", resultOf(host, Activity.RESULT_CANCELED, null).code);
        ask(host, "refu.door/association", "associateDevice", null);
        // cancelAssociation answers success itself, and the pending associateDevice call then
        // answers CANCELLED.
        assertEquals("success", host.call("refu.door/association", "cancelAssociation", null).kind);
        assertEquals("CANCELLED", answer(host).code);
        assertEquals(false, host.call("refu.door/association", "isAssociated", null).value);
    }
}
