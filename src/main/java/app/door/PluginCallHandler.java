/*
 * Answers platform-channel method calls with one of six handlers, chosen by a branch value fixed
 * at construction. Branch 0 opens app settings and branch 1 gives version info and boolean UI
 * flags. Branch 2 runs a biometric prompt, branch 3 a firmware file picker, and branch 4 passes QR
 * calls to the host; any other branch handles attendance export files. The method name comes from
 * call.state, and arguments come from call.owner or call.argument. The biometric prompt and
 * firmware picker share a busy rule: one starts only while no firmware, scanner or biometric
 * callback is pending on the host. Exports use a token protocol, where prepare records a new file
 * in host.exportFiles and shareFile or discard later remove it.
 */
package app.door;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.content.FileProvider;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PluginCallHandler implements CommandHandler {
    /**
     * Picks the handler block run by every call to this instance.
     */
    public final int branch;
    public final PluginHost host;

    public PluginCallHandler(PluginHost host, int branch) {
        this.branch = branch;
        this.host = host;
    }

    @Override
    public final void onMethodCall(KeyConfig call, MethodResult result) {
        // Every branch ends in exactly one reply on result; an unknown method name falls through
        // to result.notImplemented() rather than an error code.
        switch (branch) {
            case 0:
                PluginHost host = this.host;
                Activity activity = host.activity;
                String method = (String) call.state;
                // Opens the system details page for this app's own package and replies true once
                // the activity has been started.
                if ("openSettings".equals(method)) {
                    Intent intent =
                            new Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    result.success(true);
                    return;
                }
                result.notImplemented();
                return;
            case 1:
                host = this.host;
                Context context = host.activity;
                method = (String) call.state;
                Object arguments = call.owner;
                // getVersion is checked only after the three flag methods are ruled out; any other
                // name is not implemented.
                if (!"getFlag".equals(method)
                        && !"setFlag".equals(method)
                        && !"clearFlag".equals(method)) {
                    if (!"getVersion".equals(method)) {
                        result.notImplemented();
                        return;
                    }
                    try {
                        PackageInfo packageInfo;
                        Map<String, String> info;
                        packageInfo =
                                context
                                        .getPackageManager()
                                        .getPackageInfo(context.getPackageName(), 0);
                        info = new LinkedHashMap<>();
                        String versionName = packageInfo.versionName;
                        // versionName may be null, in which case "unknown" is sent.
                        info.put("version", versionName != null ? versionName : "unknown");
                        // API 28 and later report the long version code and earlier versions the
                        // int versionCode, both sent as strings.
                        info.put(
                                "build",
                                String.valueOf(
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                                ? packageInfo.getLongVersionCode()
                                                : packageInfo.versionCode));
                        info.put("osVersion", Build.VERSION.RELEASE);
                        info.put("platform", "android");
                        info.put("sourceCommit", host.sourceCommit);
                        result.success(info);
                    } catch (Exception ignored) {
                        // Any exception while reading package info, including a missing package,
                        // gives APP_INFO_UNAVAILABLE.
                        result.error("APP_INFO_UNAVAILABLE", "系统操作未完成，请重试。", null);
                    }
                    return;
                }
                // This guard covers all three flag methods: names must be 1 to 40 lowercase
                // letters or underscores, so "seen_tip" passes while "SeenTip", "" or a non-string
                // fails.
                if (!(arguments instanceof String) || !((String) arguments).matches("[a-z_]{1,40}")) {
                    result.error("INVALID_FLAG", "系统操作未完成，请重试。", null);
                    return;
                }
                // Private preferences; a flag that was never set reads as false.
                SharedPreferences preferences = context.getSharedPreferences("refu_ui_flags", Context.MODE_PRIVATE);
                if ("getFlag".equals(method)) {
                    result.success(preferences.getBoolean((String) arguments, false));
                } else if ("clearFlag".equals(method)) {
                    preferences.edit().remove((String) arguments).apply();
                    result.success(null);
                } else {
                    // setFlag stores true, and clearFlag removes the key so it reads false again;
                    // apply() writes in the background, and the reply is null.
                    preferences.edit().putBoolean((String) arguments, true).apply();
                    result.success(null);
                }
                return;
            case 2:
                host = this.host;
                Activity promptActivity = host.activity;
                method = (String) call.state;
                arguments = call.owner;
                if (!"authenticate".equals(method)) {
                    result.notImplemented();
                    return;
                } else if (!(arguments instanceof String)
                        || ((String) arguments).trim().isEmpty()
                        || ((String) arguments).length() > 160) {
                    // Reached when the reason is not a string, is blank, or is longer than 160
                    // characters; a valid reason is trimmed before it becomes the prompt
                    // description.
                    result.error(
                            "INVALID_BIOMETRIC_REASON",
                            "系统操作未完成，请重试。",
                            null);
                    return;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    // BiometricPrompt needs API 28, so earlier versions get BIOMETRIC_UNAVAILABLE.
                    result.error(
                            "BIOMETRIC_UNAVAILABLE",
                            "系统操作未完成，请重试。",
                            null);
                    return;
                } else {
                    // At most one of the firmware picker, scanner and biometric callbacks may be
                    // pending; otherwise the reply is WIRELESS_OPERATION_BUSY.
                    if (host.firmwarePickerCallback == null && host.scannerCallback == null && host.biometricCallback == null) {
                        // The result and a new cancellation signal are stored on the host before
                        // the prompt is built, and both the cancel listener and the auth callback
                        // receive the same result.
                        host.biometricCallback = result;
                        host.cancellationSignal = new CancellationSignal();
                        try {
                            BiometricPrompt.Builder builder =
                                    new BiometricPrompt.Builder(promptActivity)
                                            .setTitle("验证身份")
                                            .setDescription(
                                                            ((String) arguments).trim()
                                                    )
                                            .setNegativeButton("取消",
                                                    promptActivity.getMainExecutor(),
                                                    new BiometricCancelListener(host, result));
                            // API 30 and later limit the prompt to strong biometrics; earlier
                            // versions use the platform default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                            }
                            builder.build().authenticate(host.cancellationSignal, promptActivity.getMainExecutor(),
                                    new BiometricAuthCallback(host, result));
                        } catch (Exception ignored) {
                            // If building or showing the prompt throws, the result is passed to
                            // host.finishBiometric with false.
                            host.finishBiometric(result, false);
                        }
                        return;
                    }
                    result.error(
                            "WIRELESS_OPERATION_BUSY",
                            "系统操作未完成，请重试。",
                            null);
                    return;
                }
            case 3:
                host = this.host;
                // A negative requestCode means the slot holds no request code.
                RequestCodePool firmwareRequestSlot = host.firmwareRequestSlot;
                if (!"pickFirmware".equals(call.state)) {
                    result.notImplemented();
                    return;
                } else if (host.firmwarePickerCallback != null || host.scannerCallback != null || host.biometricCallback != null) {
                    result.error(
                            "WIRELESS_OPERATION_BUSY",
                            "系统操作未完成，请重试。",
                            null);
                    return;
                } else {
                    // Stored before the picker starts, so the busy check rejects a second request
                    // meanwhile.
                    host.firmwarePickerCallback = result;
                    try {
                        // A request code is only taken from the shared counter while none is held.
                        int id = -1;
                        if (firmwareRequestSlot.requestCode < 0) {
                            // getAndUpdate returns the counter's previous value.
                            int next =
                                    RequestCodePool.nextRequestId.getAndUpdate(
                                            new CappedIncrement(0));
                            // Example: a previous value of 24575 is taken as the request code,
                            // while 24576 or more leaves id at -1.
                            if (next < 24576) {
                                id = next;
                                firmwareRequestSlot.requestCode = id;
                            }
                        }
                        // id stays -1 when the slot already held a code or the counter was at its
                        // limit; the throw leads to the catch, which clears the callback and slot
                        // and replies FIRMWARE_PICKER_UNAVAILABLE.
                        if (id < 0) {
                            throw new IllegalStateException();
                        }
                        // Asks the system document picker for one openable file of any binary
                        // type, with read permission; id ties the activity result back to this
                        // request.
                        Intent intent =
                                new Intent("android.intent.action.OPEN_DOCUMENT")
                                        .setType("application/octet-stream")
                                        .addCategory("android.intent.category.OPENABLE")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        host.activity.startActivityForResult(intent, id);
                    } catch (Exception ignored) {
                        host.firmwarePickerCallback = null;
                        firmwareRequestSlot.requestCode = -1;
                        result.error(
                                "FIRMWARE_PICKER_UNAVAILABLE",
                                "系统操作未完成，请重试。",
                                null);
                    }
                    return;
                }
            case 4:
                // The host handles QR calls itself; a false return means the method was not
                // recognised.
                if (!this.host.handleQrRequest(call, result)) {
                    result.notImplemented();
                }
                return;
            default:
                host = this.host;
                File exportRoot = host.exportDir;
                Activity exportActivity = host.activity;
                LinkedHashMap<String, File> allowed = host.exportFiles;
                method = (String) call.state;
                if ("prepare".equals(method)) {
                    // Accepts 1 to 96 letters, digits, dots, underscores or hyphens followed by
                    // .csv or .xlsx in any case, so "report_2.CSV" passes while "a/b.csv" and
                    // "data.txt" fail.
                    String filename = (String) call.argument("filename");
                    if (filename == null
                            || !filename.matches("(?i)[A-Za-z0-9._-]{1,96}\\.(csv|xlsx)")
                            || filename.equals(".")
                            || filename.equals("..")) {
                        result.error(
                                "INVALID_ATTENDANCE_EXPORT",
                                "系统操作未完成，请重试。",
                                null);
                        return;
                    }
                    String error = null;
                    long now = System.currentTimeMillis();
                    try {
                        // Runs with the live export files and the current time before any limit is
                        // checked.
                        AutoDoorUnlockSettings.pruneStaleExports(exportRoot, allowed.values(), now);
                        // At most 8 export tokens may be outstanding at once.
                        if (allowed.size() >= 8) {
                            error = "ATTENDANCE_EXPORT_BUSY";
                        } else {
                            int count = 0;
                            // Each pending export reserves 96 MiB; the whole cache is capped at 768 MiB.
                            long total = (allowed.size() + 1L) * 0x6000000L;
                            // Example: with 2 pending exports, total starts at 3 × 96 MiB = 288
                            // MiB before any folder is measured.
                            File[] children;
                            // A missing root counts as empty; an existing root is checked first,
                            // and a failed listing becomes an IOException.
                            if (!exportRoot.exists()) {
                                children = new File[0];
                            } else {
                                AutoDoorUnlockSettings.checkDirectory(exportRoot);
                                children = exportRoot.listFiles();
                                if (children == null) {
                                    throw new IOException("Export cache unavailable");
                                }
                            }
                            for (File directory : children) {
                               // Only folders named like a UUID count toward the 128-folder limit
                               // and the size total.
                               if (!directory.getName()
                                                .matches(
                                                        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                                    continue;
                                }
                                count++;
                                boolean active = false;
                                for (File target : allowed.values()) {
                                    if (directory.equals(target.getParentFile())) {
                                        active = true;
                                        break;
                                    }
                                }
                                // Folders holding a live export are already covered by the
                                // reservation. Others add the size measured through
                                // measureCacheEntry's createdAt field. The sum is capped at
                                // 0x30000001, so it cannot overflow and still exceeds the 768 MiB
                                // limit.
                                if (!active) {
                                    total =
                                            Math.min(
                                                    0x30000001L,
                                                    total + AutoDoorUnlockSettings.measureCacheEntry(directory, 0).createdAt);
                                }
                            }
                            // Example: a 128th UUID folder, or a total above 0x30000000 (768 MiB),
                            // rejects the request with ATTENDANCE_EXPORT_CACHE_FULL.
                            if (count >= 128 || total > 0x30000000L) {
                                error = "ATTENDANCE_EXPORT_CACHE_FULL";
                            }
                        }
                    } catch (IOException | SecurityException exception) {
                        // I/O or permission errors while checking the cache give
                        // ATTENDANCE_EXPORT_PREPARE_FAILED.
                        error = "ATTENDANCE_EXPORT_PREPARE_FAILED";
                    }
                    if (error != null) {
                        result.error(error, "系统操作未完成，请重试。", null);
                        return;
                    }
                    // The same random UUID is both the token and the folder name, so the new
                    // folder matches the pattern counted above.
                    String token = UUID.randomUUID().toString();
                    File directory =
                            new File(
                                    exportRoot,
                                    token);
                    File file = new File(directory, filename);
                    try {
                        // mkdirs() returns false when the folder already exists, and
                        // createNewFile() returns false when the file does; either case aborts,
                        // deletes the file through the host and replies PREPARE_FAILED.
                        if (!directory.mkdirs() || !file.createNewFile()) {
                            throw new IllegalStateException();
                        }
                        // A token is registered only after its folder and file exist; it is the
                        // key shareFile and discard look up.
                        allowed.put(token, file);
                        Map<String, Object> response = new LinkedHashMap<>();
                        response.put("token", token);
                        response.put("path", file.getAbsolutePath());
                        result.success(response);
                    } catch (Exception ignored) {
                        host.deleteExportFile(file);
                        result.error(
                                "ATTENDANCE_EXPORT_PREPARE_FAILED",
                                "系统操作未完成，请重试。",
                                null);
                    }
                    return;
                } else if (!"shareFile".equals(method) && !"discard".equals(method)) {
                    result.notImplemented();
                    return;
                } else {
                    // Both methods remove the token, so each token works once; discarding an
                    // unknown token still replies success.
                    File file = allowed.remove((String) call.argument("token"));
                    if ("discard".equals(method)) {
                        if (file != null) {
                            host.deleteExportFile(file);
                        }
                        result.success(null);
                        return;
                    } else if (file == null) {
                        result.error(
                                "ATTENDANCE_EXPORT_TOKEN_INVALID",
                                "系统操作未完成，请重试。",
                                null);
                        return;
                    } else {
                        try {
                            // Rejects a file whose canonical path differs from its absolute path,
                            // that is not a regular file, that is empty, or that exceeds 96 MiB.
                            if (!file.getCanonicalFile().equals(file.getAbsoluteFile())
                                    || !file.isFile()
                                    || file.length() <= 0L
                                    || file.length() > 0x6000000L) {
                                throw new IllegalArgumentException();
                            }
                            // Builds a content URI for the file through the provider whose
                            // authority is the package name plus ".exports".
                            Uri uri =
                                    FileProvider.getUriForFile(
                                            exportActivity,
                                            exportActivity.getPackageName()
                                                    + ".exports",
                                            file);
                            // The MIME type follows the extension: CSV for .csv, otherwise the
                            // spreadsheet type used for .xlsx.
                            Intent intent =
                                    new Intent("android.intent.action.SEND")
                                            .setType(
                                                    file.getName().toLowerCase(Locale.ROOT).endsWith(".csv")
                                                            ? "text/csv"
                                                            : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                            .putExtra(Intent.EXTRA_STREAM, uri)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // ClipData carries the URI so the read grant from the flag reaches the
                            // receiving app.
                            intent.setClipData(ClipData.newRawUri("attendance", uri));
                            exportActivity.startActivity(
                                    Intent.createChooser(
                                            intent,
                                            "导出考勤"));
                            // The modification time is set to now after the chooser has started.
                            file.setLastModified(System.currentTimeMillis());
                            result.success(null);
                        } catch (Exception ignored) {
                            // On any failure the file is deleted; its token was already removed
                            // above, so the export cannot be retried.
                            host.deleteExportFile(file);
                            result.error(
                                    "ATTENDANCE_EXPORT_FAILED",
                                    "系统操作未完成，请重试。",
                                    null);
                        }
                        return;
                    }
                }
        }
    }

}
