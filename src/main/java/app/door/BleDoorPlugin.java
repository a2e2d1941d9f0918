/*
 * Routes calls from the "refu.door/ble" message channel to door actions: attendance notification
 * settings, root security operations, BLE firmware updates and the manual and automatic unlock
 * commands. The constructor installs this object as the channel handler and as the status listener
 * of the shared ManualDoorController, and registers a receiver for auto-unlock status broadcasts;
 * close removes each of these again. Door commands first pass startWithPermissions, which either
 * runs handleDoorCommand at once or parks the caller's result in pendingResult while the system
 * permission request is outstanding. buildStatus merges the service status, controller details and
 * any refusal message into one snapshot.
 */
package app.door;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.example.myapplication.AutoDoorUnlockService;
import com.example.myapplication.FlutterDoorActivity;

import androidx.core.content.ContextCompat;

import app.channels.MethodResult;
import app.door.embedding.FlutterBinaryMessenger;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import app.messaging.MessageChannel;
import bridge.Binding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// Handles the door channel calls: door access, automatic unlock, attendance
// notifications, BLE OTA and root operations.
public final class BleDoorPlugin implements CommandHandler, AutoCloseable {
    /**
     * Shared by all instances because it is static; codes start at 0x1000 and startWithPermissions
     * refuses to issue one at or above 0x5F00, so at most 0x4F00 (20224) permission requests can
     * be made per process.
     */
    public static final AtomicInteger requestCodes = new AtomicInteger(0x1000);
    /**
     * Starts at 0x6000, above the 0x5F00 limit applied to requestCodes, so the two counters begin
     * in separate ranges.
     */
    public static final AtomicInteger notificationRequestCodes = new AtomicInteger(0x6000);

    /**
     * Bound to the main looper; close clears every callback and message queued on it.
     */
    public final Handler mainHandler = new Handler(
        Looper.getMainLooper()
    );
    public final FlutterDoorActivity activity;
    public final Context appContext;
    public final MessageChannel channel;
    public final ManualDoorController bleController;
    public final NotificationPermissionRequest attendanceHelper;
    /**
     * pendingResult, pendingAction and credentialId are filled together while a permission request
     * is outstanding and cleared together by cancelPendingResult.
     */
    public MethodResult pendingResult;
    public String pendingAction;
    public byte[] credentialId;
    /**
     * Value of CredentialStore.validCount taken when the permission request was issued.
     */
    public long credentialGeneration;
    /**
     * -1 means no permission request is outstanding; startWithPermissions refuses a new request
     * otherwise.
     */
    public int pendingRequestCode = -1;
    public int notificationRequestCode = -1;
    /**
     * Incremented on every buildStatus call, so each snapshot carries a larger revision than the
     * one before.
     */
    public long revision;
    /**
     * Once set, close returns immediately and onMethodCall answers every call with CANCELLED.
     */
    public boolean closed;
    /**
     * Set by the "configure" call; resumeAutoUnlock does nothing until then.
     */
    public boolean configured;
    /**
     * Installed as the controller's statusListener; close removes it only while it is still the
     * installed listener.
     */
    public final androidx.lifecycle.HandlerTask stateObserver =
        new androidx.lifecycle.HandlerTask(4, this);
    public final AutoUnlockReceiver statusReceiver =
        new AutoUnlockReceiver(1, this);
    /**
     * When null, OTA calls skip their branch and reach the general switch, which answers
     * PLATFORM_CAPABILITY_UNAVAILABLE.
     */
    public DoorOtaSession bleOta;
    /**
     * When null, the root branch of onMethodCall is skipped entirely.
     */
    public RootSession rootBridge;
    /**
     * Message shown in place of the status message after a stopAutoUnlock call was refused; see
     * buildStatus.
     */
    public String messageOverride;

    public BleDoorPlugin(FlutterBinaryMessenger messenger, FlutterDoorActivity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.attendanceHelper = new NotificationPermissionRequest(
            new Binding(6, this)
        );
        this.channel = new MessageChannel(
            messenger,
            "refu.door/ble"
        );
        // The controller is a shared instance from getInstance, which is why close detaches only
        // its own listener instead of clearing it unconditionally.
        this.bleController = ManualDoorController.getInstance(appContext);
        // Asserts the main thread before the controller's listener field is written.
        ManualDoorController.checkMainThread();
        bleController.statusListener = stateObserver;
        channel.setMethodCallHandler(this);
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching statusReceiver.
        ContextCompat.registerReceiver(
            appContext,
            statusReceiver,
            new IntentFilter("com.example.myapplication.action.AUTO_UNLOCK_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * From Android 12 (API S) on, BLE scanning and connecting need the two Bluetooth runtime
     * permissions; older versions need fine location for scanning instead.
     */
    public static String[] requiredPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] {
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"
            }
            : new String[] { "android.permission.ACCESS_FINE_LOCATION" };
    }

    /**
     * Fields are cleared before the error is sent, so a second call finds nothing and the result
     * is answered at most once. pendingRequestCode is left unchanged here.
     */
    public void cancelPendingResult() {
        MethodResult result = pendingResult;
        pendingResult = null;
        pendingAction = null;
        credentialId = null;
        if (result != null) {
            result.error(
                "CANCELLED",
                "操作已结束",
                null
            );
        }
    }

    /**
     * The caller must already hold the required permissions; this method only checks credentials
     * and the controller state.
     */
    public void handleDoorCommand(String method, MethodResult result) {
        ManualDoorController controller = bleController;
        // Refuses while the controller's operation state is not idle, before either branch runs.
        if (controller.state.isNotIdle()) {
            result.error(
                "WIRELESS_OPERATION_BUSY",
                "正在执行或确认门禁操作，请稍后重试",
                null
            );
            return;
        }
        if ("startAutoUnlock".equals(method)) {
            Context context = appContext;
            if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)) {
                result.error(
                    "CREDENTIAL_UNAVAILABLE",
                    "请先完成绑定",
                    null
                );
                return;
            }
            try {
                boolean stored;
                try {
                    // The interactive suspension is cleared first, and the service is resumed only
                    // when enableAutoUnlock reports that the setting was stored.
                    AutoDoorUnlockService.clearInteractiveSuspension(context);
                    stored = AutoDoorUnlockSettings.enableAutoUnlock(context);
                    if (stored) {
                        AutoDoorUnlockService.resumeAutoUnlock(context);
                    }
                } catch (RuntimeException error) {
                    try {
                        AutoDoorUnlockSettings.revertAutoUnlock(context);
                    } catch (RuntimeException ignored) {
                    }
                    Log.w("AutoDoorUnlock", "Automatic unlock start failed");
                    stored = false;
                }
                if (!stored) {
                    result.error(
                        "SETTINGS_STORE_FAILED",
                        "无法保存自动开门设置",
                        null
                    );
                    return;
                }
                result.success(null);
            } catch (RuntimeException error) {
                result.error(
                    "BLE_UNAVAILABLE",
                    "暂时无法执行蓝牙操作",
                    null
                );
            }
            return;
        }
        // Every method other than "checkIn" (in practice "unlockManual") runs as a plain unlock.
        boolean checkIn = "checkIn".equals(method);
        OperationState state = controller.state;
        ManualDoorController.checkMainThread();
        Context context = controller.context;
        // Starts as the busy code and is replaced by the credential code or cleared to null on
        // success.
        String error = "WIRELESS_OPERATION_BUSY";
        if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)) {
            error = "CREDENTIAL_UNAVAILABLE";
        } else if (!state.isNotIdle() && !controller.isBusy()) {
            // Claims the controller for a new operation; 0 means it was not idle.
            long operationId;
            // Only phase 1 can be claimed: it moves to phase 2 and the counter is advanced, e.g.
            // phase 1 with operationId 4 becomes phase 2 with operationId 5; any other phase
            // yields 0 and the busy error.
            if (state.phase == 1) {
                state.phase = 2;
                operationId = ++state.operationId;
            } else {
                operationId = 0L;
            }
            if (operationId != 0L) {
                controller.operationId = operationId;
                controller.checkIn = checkIn;
                // Records the credential generation so the operation can be matched against later
                // credential changes.
                controller.generation = CredentialStore.validCount.get();
                // Resets every per-operation flag and leftover session so nothing from a previous
                // operation carries over.
                controller.finished = false;
                controller.armed = false;
                controller.fromCache = false;
                controller.requested = false;
                controller.serviceStarted = false;
                controller.lastState = null;
                controller.session = null;
                // Remembers the service's status revision at start, so later statuses can be
                // compared against it.
                controller.startRevision = AutoDoorUnlockService.currentStatus(context).statusRevision;
                // Deadline is 15 seconds ahead on the monotonic elapsed-time clock, which
                // wall-clock changes do not move.
                controller.deadline = SystemClock.elapsedRealtime() + 15000L;
                // Status is published before attemptOpen, so listeners see "connecting" before any
                // result of the attempt.
                controller.publishStatus("connecting", null, "正在准备门禁操作");
                controller.attemptOpen();
                error = null;
            }
        }
        // Both the credential and the busy case share this one message; only the error code tells
        // them apart.
        if (error != null) {
            result.error(
                error,
                "门禁请求未获准入，请稍后重试",
                null
            );
            return;
        }
        result.success(null);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Notification helper is closed first, then the controller listener, pending result,
        // channel handler, receiver and handler callbacks are released.
        attendanceHelper.close();
        ManualDoorController.checkMainThread();
        if (bleController.statusListener == stateObserver) {
            bleController.statusListener = null;
        }
        cancelPendingResult();
        channel.setMethodCallHandler(null);
        // unregisterReceiver throws for a receiver that is not registered; the closed flag above
        // keeps this from running twice.
        appContext.unregisterReceiver(statusReceiver);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Silently returns unless the plugin is open, configured, the controller idle and the feature
     * flag enabled.
     */
    public void resumeAutoUnlock() {
        if (
            closed ||
            !configured ||
            bleController.state.isNotIdle() ||
            !FeatureFlags.isEnabled()
        ) {
            return;
        }
        Context context = appContext;
        if (
            AutoDoorUnlockSettings.isAutoUnlockEnabled(context) &&
            AutoDoorUnlockSettings.hasCompleteCredentials(context) &&
            AutoDoorUnlockSettings.getUnlockStatusCode(context) == 1
        ) {
            // A missing permission ends the method quietly; no permission request is made from
            // here.
            for (String permission : requiredPermissions()) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            AutoDoorUnlockService.clearInteractiveSuspension(context);
            AutoDoorUnlockService.resumeAutoUnlock(context);
        }
    }

    /**
     * Builds the map returned by "getStatus". Examples: an unconfirmed status gives phase
     * "unconfirmed" with rawStatus BLE_RESULT_UNKNOWN; "waiting_for_departure" gives phase
     * "scanning" with rawStatus WAITING_FOR_DEPARTURE; a phase outside the listed set, including
     * null, gives "failure".
     */
    public LinkedHashMap<String, Object> buildStatus() {
        DoorStatus status = AutoDoorUnlockService.currentStatus(appContext);
        String phase = status.phase;
        LinkedHashMap<String, Object> snapshot =
            new LinkedHashMap<>();
        String rawStatus = null;
        if (status.unconfirmed) {
            rawStatus = "BLE_RESULT_UNKNOWN";
        }
        snapshot.put(
            "phase",
            status.unconfirmed
                ? "unconfirmed"
                : (
                    "reading_challenge".equals(phase)
                        ? "readingChallenge"
                        : (
                            "waiting_for_intent".equals(phase)
                                || "waiting_for_departure".equals(phase)
                                ? "scanning"
                                : (
                                    "success".equals(phase) ||
                                            "failure".equals(phase) ||
                                        "off".equals(phase) ||
                                        "scanning".equals(phase) ||
                                        "connecting".equals(phase) ||
                                        "authenticating".equals(phase) ||
                                        "syncing".equals(phase) ||
                                            "writing".equals(phase)
                                        ? phase
                                        : "failure"
                                )
                        )
                )
        );
        snapshot.put(
            "enabled",
            AutoDoorUnlockSettings.isAutoUnlockEnabled(appContext)
        );
        snapshot.put(
            "message",
            status.message == null ? "" : status.message
        );
        if (rawStatus != null) {
            snapshot.put("rawStatus", rawStatus);
        } else if ("waiting_for_departure".equals(phase)) {
            snapshot.put("rawStatus", "WAITING_FOR_DEPARTURE");
        } else if ("waiting_for_intent".equals(phase)) {
            snapshot.put("rawStatus", "AUTO_LINK_READY");
        }
        snapshot.put("revision", ++revision);
        // The controller details are copied and put in after the base keys, so a detail with the
        // same name, such as "message", replaces the base value.
        LinkedHashMap<String, Object> detail =
            bleController.statusDetails == null
                ? null
                : new LinkedHashMap<>(bleController.statusDetails);
        if (detail != null) {
            snapshot.putAll(detail);
        }
        // messageOverride is set when a stop request is refused; it stays in later statuses until
        // nothing holds the door any more.
        if (messageOverride != null && !bleController.state.isNotIdle() && !bleController.isBusy()) {
            // The override is dropped only once the controller is both idle and not busy, the same
            // test that lets stopAutoUnlock proceed.
            messageOverride = null;
        }
        // Applied after the details so the refusal message wins over any message they carry.
        if (messageOverride != null) {
            snapshot.put("message", messageOverride);
        }
        return snapshot;
    }

    /**
     * Gatekeeper for door commands: checks busy state, credentials and an outstanding request,
     * then either requests permissions or runs handleDoorCommand directly.
     */
    public void startWithPermissions(
        String method,
        MethodResult result
    ) {
        if (bleController.state.isNotIdle()) {
            result.error(
                "WIRELESS_OPERATION_BUSY",
                "正在执行或确认门禁操作，请稍后重试",
                null
            );
            return;
        }
        Context context = appContext;
        if (!AutoDoorUnlockSettings.hasCompleteCredentials(context)) {
            result.error(
                "CREDENTIAL_UNAVAILABLE",
                "请先完成绑定",
                null
            );
            return;
        }
        // Only one permission request may be outstanding at a time.
        if (pendingResult != null || pendingRequestCode != -1) {
            result.error(
                "WIRELESS_OPERATION_BUSY",
                "请先完成蓝牙授权",
                null
            );
            return;
        }
        // The first missing permission triggers a request for the whole set, then the method
        // returns and the command waits.
        for (String permission : requiredPermissions()) {
            if (
                ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                int requestCode = requestCodes.getAndIncrement();
                // Once the counter passes the cap, the user is directed to system settings instead
                // of a new request being issued.
                if (requestCode >= 0x5F00) {
                    result.error(
                        "BLUETOOTH_UNAUTHORIZED",
                        "请在系统设置中允许蓝牙权限",
                        null
                    );
                    return;
                }
                // State is stored before requestPermissions is issued so the request and its
                // context are recorded together.
                pendingResult = result;
                pendingAction = method;
                credentialGeneration = CredentialStore.validCount.get();
                // clone gives this object its own copy of the credential id taken at request time.
                credentialId = AutoDoorUnlockSettings
                    .getHexPrefBytes(context, "credential_id")
                    .clone();
                pendingRequestCode = requestCode;
                try {
                    activity.requestPermissions(
                        requiredPermissions(),
                        requestCode
                    );
                } catch (RuntimeException error) {
                    // If the request cannot be issued, the request code is reset and the parked
                    // result is answered with CANCELLED.
                    pendingRequestCode = -1;
                    cancelPendingResult();
                }
                return;
            }
        }
        // All permissions are already granted, so the command runs immediately.
        handleDoorCommand(method, result);
    }

    /**
     * Dispatch order: closed check, attendance notifications, root calls when rootBridge is set,
     * OTA calls when bleOta is set, then the general switch; a method not matched in the root or
     * OTA branch falls through to later branches.
     */
    @Override
    public void onMethodCall(
        KeyConfig call,
        MethodResult result
    ) {
        if (closed) {
            result.error(
                "CANCELLED",
                "操作已结束",
                null
            );
            return;
        }
        // In this call object, state carries the method name and owner the arguments.
        String method = (String) call.state;
        Object arguments = call.owner;
        Context context = appContext;
        if (
            "getAttendanceNotificationsEnabled".equals(method) ||
            "requestAttendanceNotifications".equals(method) ||
            "disableAttendanceNotifications".equals(method)
        ) {
            try {
                switch (method) {
                    case "getAttendanceNotificationsEnabled": {
                        // Enabled only when the stored preference is true and notifications can
                        // currently be posted.
                        BleDoorPlugin owner = (BleDoorPlugin) attendanceHelper.host.target;
                        result.success(
                            owner.appContext
                                .getSharedPreferences("flutter_attendance_notifications", Context.MODE_PRIVATE)
                                .getBoolean("enabled", false) &&
                            PairingSupport.canPostNotifications(owner.appContext)
                        );
                        return;
                    }
                    case "requestAttendanceNotifications":
                        // The attendance channel is created before permission is requested; the
                        // result is answered through the Binding.
                        PairingSupport.createAttendanceChannel(context);
                        attendanceHelper.requestPermission(
                            new Binding(
                                7,
                                result
                            )
                        );
                        return;
                    default:
                        // Reached only for "disableAttendanceNotifications", since the outer test
                        // admits just the three names.
                        attendanceHelper.cancelPending();
                        result.success(null);
                        return;
                }
            } catch (RuntimeException error) {
                result.error(
                    "NOTIFICATION_UNAVAILABLE",
                    "通知设置暂时无法更新",
                    null
                );
                return;
            }
        }
        if (rootBridge != null) {
            // Checks the main thread before any root session state is read.
            rootBridge.requireMainThread();
            if (rootBridge.closed) {
                result.error(
                    "ROOT_BRIDGE_UNAVAILABLE",
                    "原生安全事务未获确认。",
                    null
                );
                return;
            }
            try {
                // Non-map arguments become an empty map, so every lookup yields null and the
                // requireBytes checks decide.
                Map<String, Object> root =
                    arguments instanceof Map
                        ? (Map<String, Object>) arguments
                        : new LinkedHashMap<String, Object>();
                switch (method) {
                    case "factoryResetRootProof": {
                        // All three 16-byte values are validated before requireGrant, so malformed
                        // input fails before the grant is checked.
                        byte[] requestId = CredentialStore.requireBytes(16, root.get("requestId"));
                        byte[] credential = CredentialStore.requireBytes(16, root.get("credentialId"));
                        byte[] member = CredentialStore.requireBytes(16, root.get("primaryMemberId"));
                        rootBridge.requireGrant("factoryReset");
                        rootBridge.startOperation(
                            "root_reset",
                            result,
                            new FactoryResetCallback(rootBridge, requestId, credential, member)
                        );
                        return;
                    }
                    case "cancelFactoryResetRootProof":
                    case "releaseFactoryResetRootProof":
                        // Cancel and release only fail the session when the running operation is a
                        // factory reset; success is returned either way.
                        if ("root_reset".equals(rootBridge.operationName)) {
                            rootBridge.failOperation("FACTORY_RESET_CANCELLED");
                        }
                        result.success(null);
                        return;
                    case "scanFirstActivationQr":
                        rootBridge.startCameraScan("activation", null, result);
                        return;
                    case "clearFirstActivationQr":
                        rootBridge.resetSession("activation", null);
                        result.success(null);
                        return;
                    case "scanRootRecoveryQr": {
                        // Non-map arguments are rejected here, while null arguments are allowed
                        // and take the defaults below.
                        if (
                            arguments != null &&
                            !(arguments instanceof Map)
                        ) {
                            throw new IllegalArgumentException();
                        }
                        Object rawPurpose = root.get("purpose");
                        // Missing purpose defaults to "primaryRecovery"; a non-string value throws
                        // ClassCastException and is reported as ROOT_CONTEXT_UNAVAILABLE.
                        String purpose = rawPurpose == null
                            ? "primaryRecovery"
                            : (String) rawPurpose;
                        if (
                            !purpose.equals("primaryRecovery") &&
                            !purpose.equals("factoryReset")
                        ) {
                            throw new IllegalArgumentException();
                        }
                        // captureId is optional, but when present it must be exactly 16 bytes.
                        byte[] captureId = root.get("captureId") == null
                            ? null
                            : CredentialStore.requireBytes(16, root.get("captureId"));
                        rootBridge.startCameraScan(purpose, captureId, result);
                        return;
                    }
                    case "clearRootRecoveryQr":
                        if (
                            arguments != null &&
                            !(arguments instanceof Map)
                        ) {
                            throw new IllegalArgumentException();
                        }
                        rootBridge.resetSession(
                            null,
                            root.get("captureId") == null
                                ? null
                                : CredentialStore.requireBytes(16, root.get("captureId"))
                        );
                        result.success(null);
                        return;
                    case "startFirstWifiBootstrap":
                        // Both fields must be strings before they are encoded as UTF-8.
                        if (
                            !(root.get("ssid") instanceof String) ||
                            !(root.get("password") instanceof String)
                        ) {
                            throw new IllegalArgumentException();
                        }
                        byte[] ssid = ((String) root.get("ssid")).getBytes(StandardCharsets.UTF_8);
                        byte[] password = ((String) root.get("password"))
                            .getBytes(StandardCharsets.UTF_8);
                        // The encoded copies are zeroed in the finally block whether validation
                        // passes or throws; the map passed on below still holds the original
                        // strings.
                        try {
                            MessageCodec.validateWifiCredentials(ssid, password);
                        } finally {
                            Arrays.fill(ssid, (byte) 0);
                            Arrays.fill(password, (byte) 0);
                        }
                        rootBridge.requireGrant("activation");
                        rootBridge.startOperation(
                            "root_bootstrap",
                            result,
                            new BleAuthDispatcher(rootBridge, root, 3)
                        );
                        return;
                    case "cancelFirstWifiBootstrap":
                        if ("root_bootstrap".equals(rootBridge.operationName)) {
                            rootBridge.failOperation("FIRST_WIFI_CANCELLED");
                        }
                        result.success(null);
                        return;
                    case "factoryResetStatusReceiptProof": {
                        byte[] doorUuid = CredentialStore.requireBytes(16, root.get("doorUuid"));
                        byte[] receipt = CredentialStore.requireBytes(32, root.get("statusReceipt"));
                        // remainingMs must lie between 1 and 300000, i.e. at most five minutes.
                        long remaining = CredentialStore.requireNumber(root.get("remainingMs"), 1L, 300000L);
                        rootBridge.startOperation(
                            "root_status",
                            result,
                            new BleScanStarter(rootBridge, doorUuid, receipt, remaining)
                        );
                        return;
                    }
                    case "cancelFactoryResetStatusReceiptProof":
                        if ("root_status".equals(rootBridge.operationName)) {
                            rootBridge.failOperation("FACTORY_RESET_STATUS_CANCELLED");
                        }
                        result.success(null);
                        return;
                    case "rootRecoveryProof": {
                        byte[] requestId = CredentialStore.requireBytes(16, root.get("requestId"));
                        byte[] keyHash = CredentialStore.requireBytes(32, root.get("appKeyHash"));
                        rootBridge.requireGrant("primaryRecovery");
                        rootBridge.startOperation(
                            "root_recovery",
                            result,
                            new PrimaryRecoveryAction(rootBridge, requestId, keyHash)
                        );
                        return;
                    }
                    case "cancelRootRecoveryProof":
                    case "cancelRootRecovery":
                        if ("root_recovery".equals(rootBridge.operationName)) {
                            rootBridge.failOperation("ROOT_RECOVERY_CANCELLED");
                        }
                        result.success(null);
                        return;
                }
            } catch (UnsupportedOperationException error) {
                result.error(
                    "ROOT_QR_PROTOCOL_UNSUPPORTED",
                    "原生安全事务未获确认。",
                    null
                );
                return;
            } catch (Exception error) {
                result.error(
                    "ROOT_CONTEXT_UNAVAILABLE",
                    "原生安全事务未获确认。",
                    null
                );
                return;
            }
        }
        if (bleOta != null) {
            if ("startBleOta".equals(method)) {
                // A closed session or one with a mode already set counts as busy.
                if (
                    bleOta.closed ||
                    bleOta.mode != null
                ) {
                    DoorOtaSession.replyError("WIRELESS_OPERATION_BUSY", result);
                    return;
                }
                byte[] image;
                FirmwareInfo info;
                boolean requireVersionMatch;
                try {
                    if (!(arguments instanceof Map)) {
                        throw new IllegalArgumentException();
                    }
                    Map<String, Object> args =
                        (Map<String, Object>) arguments;
                    Object rawImage = args.get("image");
                    if (!(rawImage instanceof byte[])) {
                        throw new IllegalArgumentException();
                    }
                    // The image is copied before verification, so the bytes that are checked and
                    // parsed are the same bytes handed to ConnectAction.
                    image = ((byte[]) rawImage).clone();
                    PluginHost.verifyImage(image);
                    info = DoorUtils.parseFirmwareImage(image);
                    // An absent requireVersionMatch means true; a present non-Boolean value is
                    // rejected by the check below.
                    requireVersionMatch =
                        args.get("requireVersionMatch") == null ||
                        Boolean.TRUE.equals(args.get("requireVersionMatch"));
                    // The caller's sha256 (case-insensitive), version and secureVersion must match
                    // the parsed image, and secureVersion must lie in 1..0xFFFFFFFF; e.g. a
                    // secureVersion argument of 3.5 against a parsed 3 is rejected.
                    if (
                        !(args.get("sha256") instanceof String) ||
                        !info.sha256.equalsIgnoreCase((String) args.get("sha256")) ||
                        !info.version.equals(args.get("version")) ||
                        !(args.get("secureVersion") instanceof Number) ||
                        !Double.isFinite(((Number) args.get("secureVersion")).doubleValue()) ||
                        ((Number) args.get("secureVersion")).doubleValue() != info.secureVersion ||
                        info.secureVersion <= 0 ||
                        info.secureVersion > 0xFFFF_FFFFL ||
                        (
                            args.get("requireVersionMatch") != null &&
                            !(args.get("requireVersionMatch") instanceof Boolean)
                        )
                    ) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception error) {
                    // Every argument or image failure gets the same reply code.
                    DoorOtaSession.replyError("BLE_OTA_INVALID_IMAGE", result);
                    return;
                }
                bleOta.start(
                    "ble_ota",
                    result,
                    new ConnectAction(bleOta, info, image, requireVersionMatch)
                );
                return;
            }
            if ("getBleOtaStatus".equals(method)) {
                // Returns a copy so the caller's map is independent of later status changes.
                result.success(new LinkedHashMap<>(bleOta.status));
                return;
            }
            if ("cancelBleOta".equals(method)) {
                if ("ble_ota".equals(bleOta.mode)) {
                    bleOta.cancel("BLE_OTA_CANCELLED");
                }
                result.success(null);
                return;
            }
        }
        try {
            switch (method) {
                case "configure":
                    // Marks the plugin configured before resumeAutoUnlock runs, since that method
                    // returns early otherwise.
                    configured = true;
                    resumeAutoUnlock();
                    result.success(null);
                    return;
                case "getStatus":
                    result.success(buildStatus());
                    return;
                case "startAutoUnlock":
                    // Uses BLE_BUSY here, while the same state reached inside startWithPermissions
                    // replies WIRELESS_OPERATION_BUSY.
                    if (bleController.state.isNotIdle()) {
                        result.error(
                            "BLE_BUSY",
                            "正在执行或确认门禁操作，请稍后重试",
                            null
                        );
                        return;
                    }
                    startWithPermissions(method, result);
                    return;
                case "recordIdentityTiming":
                case "beginIdentityTimings":
                case "freezeIdentityTimings":
                case "getIdentityTimings":
                case "getServiceDiagnosticLog":
                case "getBackgroundHistory":
                    // Diagnostic calls are handed over with the full call object so the handler
                    // reads its own arguments.
                    BackgroundSettingsHandler.handleDiagnosticCall(
                        context,
                        call,
                        result
                    );
                    return;
                case "stopAutoUnlock": {
                    // Refused while an operation is in progress; the refusal text also becomes
                    // messageOverride so later statuses keep showing it.
                    if (
                        bleController.state.isNotIdle() ||
                        bleController.isBusy()
                    ) {
                        messageOverride = "正在执行或确认门禁操作，自动开门尚未关闭，请稍后重试";
                        result.error(
                            "WIRELESS_OPERATION_BUSY",
                            "正在执行或确认门禁操作，自动开门尚未关闭，请稍后重试",
                            null
                        );
                        return;
                    }
                    // Any parked permission result is answered with CANCELLED before auto unlock
                    // is turned off.
                    cancelPendingResult();
                    boolean disabled;
                    try {
                        AutoDoorUnlockSettings.disableAutoUnlock(context);
                        disabled = true;
                    } catch (RuntimeException error) {
                        disabled = false;
                    }
                    // The service is stopped even if the setting could not be saved, which is why
                    // that error says auto unlock is paused.
                    AutoDoorUnlockService.clearInteractiveSuspension(context);
                    context.stopService(new Intent(context, AutoDoorUnlockService.class));
                    if (!disabled) {
                        result.error(
                            "SETTINGS_STORE_FAILED",
                            "自动开门已暂停，但关闭选项未能保存",
                            null
                        );
                        return;
                    }
                    result.success(null);
                    return;
                }
                case "checkIn":
                case "unlockManual":
                    startWithPermissions(method, result);
                    return;
                case "cancelManualAccess":
                    // A parked auto-unlock request survives; only a parked manual or check-in
                    // request is cancelled.
                    if (pendingAction != null && !"startAutoUnlock".equals(pendingAction)) {
                        cancelPendingResult();
                    }
                    // The controller's operation is cancelled whether or not anything was parked.
                    bleController.cancelOperation();
                    result.success(null);
                    return;
                default:
                    result.error(
                        "PLATFORM_CAPABILITY_UNAVAILABLE",
                        "此测试版尚未接通该系统能力",
                        null
                    );
                    return;
            }
        } catch (SecurityException error) {
            result.error(
                "BLUETOOTH_UNAUTHORIZED",
                "请允许蓝牙权限",
                null
            );
        } catch (RuntimeException error) {
            result.error(
                "BLE_UNAVAILABLE",
                "暂时无法执行蓝牙操作",
                null
            );
        }
    }

}
