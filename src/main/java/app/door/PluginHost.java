/*
 * Hosts the platform side of a Flutter door app: it validates firmware images and QR payloads,
 * renders pairing QR codes, launches the barcode scanner and finishes biometric prompts. Each
 * pending system interaction is held as a MethodResult field, and handleQrRequest refuses a new
 * scan while the firmware, scanner or biometric callback is set, so only one runs at a time.
 * Request codes for activity results are reserved in RequestCodePool slots and reset to -1 when
 * released. close() runs once: it detaches every registered channel, fails the pending callbacks,
 * stops the single-thread executor and deletes tracked export files.
 */
package app.door;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.example.myapplication.FlutterDoorActivity;

import app.channels.MethodResult;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import app.messaging.MessageChannel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PluginHost implements AutoCloseable {
    public final Activity activity;
    public MethodResult firmwarePickerCallback;
    public MethodResult scannerCallback;
    public boolean unifiedScan;
    public MethodResult biometricCallback;
    public CancellationSignal cancellationSignal;
    public String sourceCommit = "unknown";
    public final File exportDir;
    /**
     * Each slot holds the request code of its in-flight activity launch, or -1 when free; close
     * resets both.
     */
    public final RequestCodePool firmwareRequestSlot = new RequestCodePool();
    public final RequestCodePool scanRequestSlot = new RequestCodePool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread; close calls shutdownNow, which interrupts a running readBounded so it
     * stops with IllegalArgumentException.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public final ArrayList<MessageChannel> registeredChannels =
            new ArrayList<>();
    /**
     * Export files by key; close deletes each through deleteExportFile before clearing the map.
     */
    public final LinkedHashMap<String, File> exportFiles =
            new LinkedHashMap<>();
    public RootActivationController rootActivation;
    public boolean isRestored;
    /**
     * Set once by close; after that a biometric success is reported as an error and new QR
     * requests are refused.
     */
    public volatile boolean closed;
    // Set while a picked firmware image is read and parsed on the executor, so a repeated
    // activity result for the same pick is not imported twice.
    public boolean importing;
    // Set while the host activity is stopped (not in the foreground), where it cannot show the
    // scanner, pickers, prompts or share sheets; calls are then refused with PLATFORM_UNAVAILABLE.
    public volatile boolean activityStopped;

    /**
     * Rejects null input or images over 2555904 bytes before parsing. After DoorUtils parsing, the
     * version string is the ASCII bytes from offset 48 up to the first NUL, which must appear
     * before offset 80; e.g. "1.2.3" at 48..52 with a 0 at 53 gives nul = 53 and version "1.2.3".
     * A secureVersion of zero or less, or no NUL in 48..79, is rejected. Returns an ordered map
     * keyed bytes, size, version, sequence, sha256.
     */
    public static LinkedHashMap<String, Object> parseFirmwareHeader(byte[] bytes)
            throws IOException, NoSuchAlgorithmException {
        if (bytes == null || bytes.length > 2555904) {
            throw new IllegalArgumentException();
        }
        FirmwareInfo info = DoorUtils.parseFirmwareImage(bytes);
        int nul = 48;
        while (nul < 80 && bytes[nul] != 0) nul++;
        if (info.secureVersion <= 0 || nul == 80) {
            throw new IllegalArgumentException();
        }
        LinkedHashMap<String, Object> value = new LinkedHashMap<>();
        value.put("bytes", bytes);
        value.put("size", info.sizeBytes);
        value.put("version", new String(bytes, 48, nul - 48, StandardCharsets.US_ASCII));
        value.put("sequence", info.secureVersion);
        value.put("sha256", info.sha256);
        return value;
    }

    /**
     * Throws unless the image is a firmware image with a valid header (see parseFirmwareHeader).
     */
    public static void verifyImage(byte[] image) throws IOException, NoSuchAlgorithmException {
        parseFirmwareHeader(image);
    }

    /**
     * Reads the stream in 16 KiB chunks and returns all bytes at end of stream. Each chunk is
     * checked before it is written: if the thread was interrupted or the total would pass 2555904
     * bytes, it throws IllegalArgumentException, so an oversize stream fails instead of being
     * truncated.
     */
    public static byte[] readBounded(InputStream input) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            if (Thread.currentThread().isInterrupted()
                    || output.size() + read > 2555904) {
                throw new IllegalArgumentException();
            }
            output.write(buffer, 0, read);
        }
    }

    public PluginHost(FlutterDoorActivity activity) {
        this.activity = activity;
        // deleteExportFile only removes files two levels below this cache directory.
        exportDir = new File(activity.getCacheDir(), "attendance-exports");
    }

    /**
     * Acts only when result is the pending biometric callback, so a late or repeated completion
     * for an older prompt is ignored. Both fields are cleared before replying so the busy check in
     * handleQrRequest sees the prompt as finished; a success after close is reported as
     * BIOMETRIC_FAILED.
     */
    public final void finishBiometric(MethodResult result, boolean succeeded) {
        if (result == null || biometricCallback != result) {
            return;
        }
        biometricCallback = null;
        cancellationSignal = null;
        if (succeeded && !closed) {
            result.success(null);
        } else {
            result.error(
                    "BIOMETRIC_FAILED",
                    "系统操作未完成，请重试。",
                    null);
        }
    }

    @Override
    public final void close() {
        // A second call returns here, so callbacks are failed and files deleted only once.
        if (closed) return;
        closed = true;
        for (MessageChannel operation : registeredChannels) {
            operation.setMethodCallHandler(null);
        }
        registeredChannels.clear();
        // Read before finishBiometric, which nulls cancellationSignal; the captured signal is then
        // cancelled.
        CancellationSignal signal = cancellationSignal;
        MethodResult scanner = scannerCallback;
        finishBiometric(biometricCallback, false);
        if (signal != null) {
            signal.cancel();
        }
        MethodResult firmware = firmwarePickerCallback;
        if (firmware != null) {
            firmware.error(
                    "FIRMWARE_PICKER_CANCELLED",
                    "系统操作未完成，请重试。",
                    null);
        }
        if (scanner != null) {
            scanner.error(
                    "SCANNER_CANCELLED",
                    "系统操作未完成，请重试。",
                    null);
        }
        firmwarePickerCallback = null;
        scannerCallback = null;
        // Marks both slots free, so no request code stays reserved by this host.
        firmwareRequestSlot.requestCode = -1;
        scanRequestSlot.requestCode = -1;
        // Interrupts a running task; readBounded checks the interrupt flag between chunks.
        executor.shutdownNow();
        for (File file : exportFiles.values()) {
            deleteExportFile(file);
        }
        exportFiles.clear();
        // Exceptions from pruning are swallowed so close does not fail at this last step.
        try {
            AutoDoorUnlockSettings.pruneStaleExports(
                    exportDir,
                    exportFiles.values(),
                    System.currentTimeMillis());
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the handler in a BleAuthDispatcher and keeps the channel so close can clear its
     * handler.
     */
    public final void registerOperation(
            FlutterBinaryMessenger channel,
            String owner,
            CommandHandler handler) {
        MessageChannel operation = new MessageChannel(channel, owner);
        operation.setMethodCallHandler(new BleAuthDispatcher(this, handler, 2));
        registeredChannels.add(operation);
    }

    /**
     * Deletes only a file whose parent directory has a 36-character name of lowercase hex digits
     * and hyphens and sits directly in exportDir (compared canonically), and whose canonical path
     * equals its absolute path, so a symlink or ".." segment leads to no deletion. The parent
     * directory is deleted next, which File.delete does only when it is empty. Any exception,
     * including a missing grandparent, is ignored.
     */
    public final void deleteExportFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent == null
                    || !parent.getParentFile()
                            .getCanonicalFile()
                            .equals(exportDir.getCanonicalFile())
                    || !parent.getName().matches("[0-9a-f-]{36}")
                    || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
                return;
            }
            // noinspection ResultOfMethodCallIgnored
            file.delete();
            // noinspection ResultOfMethodCallIgnored
            parent.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts raw of at most 768 characters; the substring skips the 10-character prefix without
     * comparing it, so callers check it with startsWith first. The rest must be at least 16
     * URL-safe Base64 characters that decode and re-encode unpadded to the same text, which
     * rejects non-canonical encodings. The decoded JSON object must have exactly the keys v, u, h,
     * p, g, t, c, k, e, with v numerically 1 and c six digits. Any exception, such as a too-short
     * string or invalid JSON, yields false.
     */
    public static boolean isPairingInvitation(String raw) {
        try {
            if (raw.length() <= 768) {
                String encoded = raw.substring("RFPAIR-I1:".length());
                if (!encoded.matches("[A-Za-z0-9_-]{16,}")) {
                    return false;
                }
                byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
                if (!Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                        .equals(encoded)) {
                    return false;
                }
                JSONObject body = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
                HashSet<String> keys = new HashSet<>();
                java.util.Iterator<String> names = body.keys();
                while (names.hasNext()) {
                    keys.add(names.next());
                }
                Object version = body.opt("v");
                return keys.equals(
                        new HashSet<>(
                                Arrays.asList(
                                        "v", "u", "h", "p", "g", "t", "c", "k", "e")))
                        && version instanceof Number
                        && ((Number) version).doubleValue() == 1
                        && body.opt("c") instanceof String code
                        && code.matches("[0-9]{6}");
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Length is checked on the untrimmed input, then surrounding whitespace is trimmed. Root
     * activation codes are refused with UnsupportedOperationException. Six digits give memberCode,
     * a valid pairing invitation gives memberInvitation, and an RFDEV-D1: value with content after
     * the prefix, at most 2048 UTF-8 bytes and no control characters (below 32 or 127) gives
     * device; e.g. " 123456 " maps to kind memberCode, value "123456". Anything else throws
     * IllegalArgumentException.
     */
    public static LinkedHashMap<String, String> parseQrPayload(String raw) {
        if (raw == null || raw.length() > 2048) {
            throw new IllegalArgumentException();
        }
        String value = raw.trim();
        if (value.startsWith("REFU-ROOT-V1:")) {
            throw new UnsupportedOperationException();
        }
        String kind;
        if (value.matches("[0-9]{6}")) {
            kind = "memberCode";
        } else if (value.startsWith("RFPAIR-I1:") && isPairingInvitation(value)) {
            kind = "memberInvitation";
        } else if (value.startsWith("RFDEV-D1:")
                && value.length() > 9
                && value.getBytes(StandardCharsets.UTF_8).length
                        <= 2048
                && value.codePoints().noneMatch(codePoint -> codePoint < 32 || codePoint == 127)) {
            kind = "device";
        } else {
            throw new IllegalArgumentException();
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.put("kind", kind);
        result.put("value", value);
        return result;
    }

    /**
     * Returns false only for methods other than renderPairingQr, scanPairingQr and scanUnifiedQr,
     * so the caller can try other handlers; every handled call replies exactly once through
     * result.
     */
    public final boolean handleQrRequest(KeyConfig call, MethodResult result) {
        if ("renderPairingQr".equals(call.state)) {
            try {
                String invitation = (String) call.argument("invitation");
                if (closed
                        || invitation == null
                        || !invitation.startsWith("RFPAIR-I1:")
                        || !isPairingInvitation(invitation)) {
                    result.error("PAIRING_QR_RENDER_INVALID", "系统操作未完成，请重试。", null);
                    return true;
                }
                // Encodes the invitation as a 512x512 QR matrix, copies it row by row into ARGB
                // pixels with set modules black and others white, and replies with PNG bytes; the
                // bitmap is recycled even if compression fails.
                BitMatrix matrix = new QRCodeWriter().encode(invitation, BarcodeFormat.QR_CODE, 512, 512);
                int[] pixels = new int[512 * 512];
                for (int y = 0; y < 512; y++) {
                    for (int x = 0; x < 512; x++) {
                        pixels[y * 512 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                    }
                }
                Bitmap bitmap =
                        Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IllegalStateException();
                    }
                    result.success(output.toByteArray());
                } finally {
                    bitmap.recycle();
                }
                return true;
            } catch (Exception ignored) {
                result.error("PAIRING_QR_RENDER_INVALID", "系统操作未完成，请重试。", null);
                return true;
            }
        }
        final String method = (String) call.state;
        if (!"scanPairingQr".equals(method) && !"scanUnifiedQr".equals(method)) {
            return false;
        }
        if (closed) {
            result.error("SCANNER_UNAVAILABLE", "系统操作未完成，请重试。", null);
            return true;
        }
        RequestCodePool slot = scanRequestSlot;
        if (!("scanUnifiedQr".equals(method) || "scanPairingQr".equals(method))) {
            result.notImplemented();
            return true;
        }
        // Only one pending system interaction is allowed at a time across the firmware picker,
        // scanner and biometric prompt.
        if (firmwarePickerCallback != null || scannerCallback != null || biometricCallback != null) {
            result.error("WIRELESS_OPERATION_BUSY", "系统操作未完成，请重试。", null);
            return true;
        }
        // Stored before launching so the activity result can reply to this call; unifiedScan
        // records which scan method asked.
        scannerCallback = result;
        unifiedScan = "scanUnifiedQr".equals(method);
        try {
            // Reserve a shared request code unless this slot already holds one.
            int requestCode;
            // A code is drawn from the shared counter only when the slot is free, and kept only if
            // below 24576; an occupied slot or a drawn value of 24576 or more leaves requestCode
            // at -1 and fails the call.
            if (slot.requestCode < 0
                    && (requestCode = RequestCodePool.nextRequestId.getAndUpdate(new CappedIncrement(0)))
                            < 24576) {
                slot.requestCode = requestCode;
            } else {
                requestCode = -1;
            }
            if (requestCode < 0) {
                throw new IllegalStateException();
            }
            ScanOptions options = new ScanOptions();
            options.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
            options.addExtra("PROMPT_MESSAGE", "扫描门禁二维码");
            options.addExtra("BEEP_ENABLED", Boolean.FALSE);
            options.addExtra("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
            activity.startActivityForResult(options.createScanIntent(activity), requestCode);
            return true;
        } catch (Exception ignored) {
            scannerCallback = null;
            slot.requestCode = -1;
            result.error("SCANNER_UNAVAILABLE", "系统操作未完成，请重试。", null);
            return true;
        }
    }
}
