/*
 * Builds the door feature's native side when the engine is configured, removes it on cleanup, and
 * routes system callbacks to the plugin that asked for them. configureFlutterEngine creates one
 * DoorChannelHandler around the process-wide ManualDoorController, one PairingNetwork and one
 * SoftApOwner and hands each to several plugins. A single RootSession sits in rootSession,
 * rootBluetoothHandler and adminTakeover, and a single DoorOtaSession sits in otaSession and
 * pairingDiscovery. onActivityResult and onRequestPermissionsResult compare the request code with
 * codes the plugins stored, try them in a fixed order, and reach the superclass only when none
 * claims it.
 */
package com.example.myapplication;

import bridge.Binding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.door.AutoDoorUnlockSettings;
import app.door.BackgroundSettingsHandler;
import app.door.BleDoorPlugin;
import app.door.CompanionDevices;
import app.door.ConnectionLease;
import app.door.DoorBridgeHandler;
import app.door.DoorChannelHandler;
import app.door.DoorOtaSession;
import app.door.ResultDeliveryTask;
import app.door.LanDiscoveryController;
import app.door.LocalNetworkClient;
import app.door.ManualDoorController;
import app.door.NotificationPermissionRequest;
import app.door.CredentialStore;
import app.door.PairingNetwork;
import app.door.PluginCallHandler;
import app.door.PluginHost;
import app.door.RequestCodePool;
import app.door.RetryTask;
import app.door.RootActivationController;
import app.door.RootSession;
import app.door.SoftApOwner;
import app.door.embedding.FlutterBinaryMessenger;
import app.messaging.CommandHandler;
import app.messaging.MessageChannel;

import com.journeyapps.barcodescanner.ScanIntentResult;

import host.DoorHostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import app.channels.MethodResult;

public final class FlutterDoorActivity extends DoorHostActivity {
    public static final int INITIAL_STATE = 0;
    public BleDoorPlugin bluetoothHandler;
    public RootSession rootSession;
    public LocalNetworkClient localNetworkClient;
    public PluginHost pluginHost;
    public LanDiscoveryController lanDiscovery;
    public BackgroundSettingsHandler associationHandler;
    public RootSession rootBluetoothHandler;
    public DoorOtaSession otaSession;
    // Admin takeover runs on the root session (rootBluetoothHandler), the one whose permission
    // prompts onRequestPermissionsResult answers; pairing discovery runs on the DoorOtaSession
    // (otaSession).
    public RootSession adminTakeover;
    public DoorOtaSession pairingDiscovery;
    // Channels registered here directly (not by a plugin), unregistered in cleanUpFlutterEngine.
    public final ArrayList<MessageChannel> extraChannels = new ArrayList<>();

    // Channel names of the handlers whose names the plugins do not carry themselves.
    public static final String CREDENTIALS_CHANNEL = "refu.door/credentials";
    public static final String ATTENDANCE_CACHE_CHANNEL = "refu.door/attendance-cache";
    public static final String BINDING_CHANNEL = "refu.door/binding";
    public static final String PAIRING_INFO_CHANNEL = "refu.door/pairing-info";
    public static final String ASSOCIATION_CHANNEL = "refu.door/association";
    /**
     * The array index is passed as the family number of each PluginCallHandler, so reordering
     * these names changes which operation family a channel reaches; for example the fifth name, at
     * index 4, is served as family 4.
     */
    public static final String[] HOST_CHANNELS = {
            "refu.door/settings", "refu.door/flags", "refu.door/biometric",
            "refu.door/firmware", "refu.door/qr", "refu.door/export"};

    /**
     * The program's start: creates the plugins, wires them to each other and registers every
     * handler on its channel. Everything runs on the main thread.
     */
    @Override
    protected void configureFlutterEngine(FlutterBinaryMessenger messenger) {
        Context appContext = getApplicationContext();
        // This one connector is shared by the OTA session, the root session and the association
        // handler, so all three act on the same ManualDoorController.
        DoorChannelHandler connector = new DoorChannelHandler(ManualDoorController.getInstance(appContext));
        // The same PairingNetwork is the credentials channel handler, the backing store of both
        // DoorBridgeHandlers and an input of the root session.
        PairingNetwork credentials = new PairingNetwork(this);
        bluetoothHandler = new BleDoorPlugin(messenger, this);
        otaSession = new DoorOtaSession(this, messenger, connector);
        pairingDiscovery = otaSession;
        // One SoftApOwner is given to both the OTA session and the local network client; cleanup
        // closes it once, through otaSession.
        SoftApOwner softAp = new SoftApOwner(this);
        otaSession.softApManager = softAp;
        rootSession = new RootSession(this, credentials, connector);
        rootBluetoothHandler = rootSession;
        adminTakeover = rootSession;
        // These cross-links can only be set after both sessions exist, which is why the root
        // session is built before this point.
        bluetoothHandler.bleOta = otaSession;
        bluetoothHandler.rootBridge = rootSession;
        localNetworkClient = new LocalNetworkClient(messenger, this);
        localNetworkClient.softAp = softAp;
        lanDiscovery = new LanDiscoveryController(messenger, this);
        pluginHost = new PluginHost(this);
        // Must be set before a scan result arrives: onActivityResult treats a null rootActivation
        // as ROOT_SCANNER_UNAVAILABLE for root-activation codes.
        pluginHost.rootActivation = new RootActivationController(rootSession);
        for (int family = 0; family < HOST_CHANNELS.length; family++) {
            pluginHost.registerOperation(messenger, HOST_CHANNELS[family], new PluginCallHandler(pluginHost, family));
        }
        register(messenger, CREDENTIALS_CHANNEL, credentials);
        // Both bridge channels use the same handler class over the same credentials; the integer
        // (0 or 1) is the only thing that tells the two apart.
        register(messenger, ATTENDANCE_CACHE_CHANNEL, new DoorBridgeHandler(credentials, 0));
        register(messenger, BINDING_CHANNEL, new DoorBridgeHandler(credentials, 1));
        register(messenger, PAIRING_INFO_CHANNEL, new DoorChannelHandler(this));
        // Kept in a field because onActivityResult needs its request code and pending state, and
        // cleanup needs to close it.
        associationHandler = new BackgroundSettingsHandler(this, connector);
        register(messenger, ASSOCIATION_CHANNEL, associationHandler);
    }

    /**
     * Each channel is remembered so cleanUpFlutterEngine can detach its handler; channels created
     * in the loop above are left to the plugin host.
     */
    private void register(FlutterBinaryMessenger messenger, String name, CommandHandler handler) {
        MessageChannel channel = new MessageChannel(messenger, name);
        channel.setMethodCallHandler(handler);
        extraChannels.add(channel);
    }

    /**
     * Unregisters the channels registered here, then closes the plugins in reverse order of
     * creation; each close is idempotent.
     */
    @Override
    protected void cleanUpFlutterEngine(FlutterBinaryMessenger messenger) {
        for (MessageChannel channel : extraChannels) {
            channel.setMethodCallHandler(null);
        }
        // Emptying the list lets a later configureFlutterEngine start fresh instead of detaching
        // stale channels twice.
        extraChannels.clear();
        if (associationHandler != null) associationHandler.close();
        if (pluginHost != null) pluginHost.close();
        if (lanDiscovery != null) lanDiscovery.close();
        if (localNetworkClient != null) localNetworkClient.close();
        if (adminTakeover != null) adminTakeover.close();
        if (rootSession != null) rootSession.close();
        if (otaSession != null) {
            otaSession.close();
            // The shared SoftApOwner is closed only after both holders, localNetworkClient and
            // otaSession, have been closed.
            if (otaSession.softApManager != null) otaSession.softApManager.close();
        }
        if (bluetoothHandler != null) bluetoothHandler.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pluginHost != null) {
            // Cleared again on start so prompts, pickers and the scanner can be launched once the
            // activity is visible.
            pluginHost.activityStopped = false;
        }
    }

    @Override
    protected void onStop() {
        // A stopped activity cannot show the scanner, pickers, prompts or share sheets.
        if (pluginHost != null) {
            pluginHost.activityStopped = true;
        }
        super.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handlers are tried in order: the root session's camera scan, then the association
        // request, then the plugin host's firmware picker and scanner, and only then the
        // superclass.
        RootSession rootBluetooth = this.rootBluetoothHandler;
        if (rootBluetooth != null) {
            boolean handled;
            // Both a matching code and a pending callback are required; otherwise handled stays
            // false and later handlers may still claim the same code.
            if (requestCode == rootBluetooth.cameraRequestCode && rootBluetooth.cameraCallback != null) {
                try {
                    // Only RESULT_OK with data yields contents; cancellation or missing data
                    // is passed on as null so the pending call still completes.
                    handled = rootBluetooth.onCameraResult(
                            resultCode == Activity.RESULT_OK && data != null ? ScanIntentResult.parseActivityResult(resultCode, data).getContents() : null,
                            requestCode);
                } catch (Exception e) {
                    // A parse failure is reported as no contents so the waiting camera callback is
                    // not left open.
                    handled = rootBluetooth.onCameraResult(null, requestCode);
                } finally {
                    // 扫码结果已交由控制器处理，清除原始载荷。
                    if (data != null) {
                        data.replaceExtras((Bundle) null);
                    }
                }
            } else {
                handled = false;
            }
            if (handled) {
                return;
            }
        }
        BackgroundSettingsHandler association = associationHandler;
        if (association != null) {
            Activity activity = association.activity;
            boolean handled;
            // Any result carrying the association request code is consumed, even when no request
            // is waiting.
            if (requestCode != association.requestCode) {
                handled = false;
            } else {
                // A result arriving when no request is in flight, or one no longer awaiting a
                // result, is swallowed without completing anything.
                if (association.busy && association.awaitingResult) {
                    if (!association.cancelled) {
                        ConnectionLease lease = association.lease;
                        // A lease that is missing or no longer current means the binding changed
                        // while the system screen was open, so the call ends as CANCELLED.
                        if (lease != null && lease.isCurrent()) {
                            // Success needs both RESULT_OK and an association the system reports
                            // as present; observation is synced before the pending call completes.
                            if (resultCode == Activity.RESULT_OK && CompanionDevices.isAssociated(activity)) {
                                CompanionDevices.syncObservation(activity);
                                association.finishPending(null, null);
                            } else {
                                association.finishPending("ASSOCIATION_CANCELLED", "\u672a\u5b8c\u6210\u7cfb\u7edf\u767b\u8bb0");
                            }
                        } else {
                            association.finishPending("CANCELLED", "\u7ed1\u5b9a\u5df2\u53d8\u5316");
                        }
                    } else {
                        association.finishPending("CANCELLED", "\u7ed1\u5b9a\u5df2\u53d8\u5316");
                    }
                }
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        PluginHost pluginHost = this.pluginHost;
        if (pluginHost != null) {
            boolean handled = false;
            // A slot code of -1 means no picker is pending; the >= 0 check keeps a -1 request code
            // from matching an empty slot.
            int pickCode = pluginHost.firmwareRequestSlot.requestCode;
            if (pickCode >= 0 && requestCode == pickCode) {
                MethodResult pickResult = pluginHost.firmwarePickerCallback;
                // While an import is already running, a second result with this code is consumed
                // without touching the pending call.
                if (pickResult != null && !pluginHost.importing) {
                    if (!pluginHost.closed && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        // The flag is set before the background task is queued, so a repeated
                        // result cannot start a second import for the same pick.
                        pluginHost.importing = true;
                        pluginHost.executor.execute(new ResultDeliveryTask(pluginHost, uri, pickResult, 2));
                    } else {
                        // Cancellation, a closed host or a missing URI clears the picker slot and
                        // completes the call with null rather than an error.
                        pluginHost.firmwarePickerCallback = null;
                        pluginHost.firmwareRequestSlot.requestCode = -1;
                        pickResult.success(null);
                    }
                }
                handled = true;
            } else {
                RequestCodePool scanRequest = pluginHost.scanRequestSlot;
                int scanCode = scanRequest.requestCode;
                if (scanCode >= 0 && requestCode == scanCode) {
                    MethodResult scanResult = pluginHost.scannerCallback;
                    // The scanner callback and slot are cleared before parsing, so every exit path
                    // below leaves no scan pending.
                    pluginHost.scannerCallback = null;
                    scanRequest.requestCode = -1;
                    if (scanResult != null) {
                        if (!pluginHost.closed && resultCode == Activity.RESULT_OK && data != null) {
                            try {
                                String contents = ScanIntentResult.parseActivityResult(resultCode, data).getContents();
                                // In unified mode, contents whose trimmed text starts with the
                                // root-activation prefix go to the root activation builder instead
                                // of the QR parser.
                                if (pluginHost.unifiedScan && contents != null
                                        && contents.trim().startsWith("REFU-ROOT-V1:")) {
                                    RootActivationController rootActivation = pluginHost.rootActivation;
                                    if (rootActivation == null) {
                                        // Thrown only to reach the ROOT_SCANNER_UNAVAILABLE
                                        // handler below.
                                        throw new UnsupportedOperationException();
                                    }
                                    scanResult.success(rootActivation.buildRootActivation(contents.trim()));
                                } else {
                                    // Unified mode returns the whole parsed map; otherwise only a
                                    // memberInvitation payload is accepted and its value alone is
                                    // returned.
                                    LinkedHashMap payload = PluginHost.parseQrPayload(contents);
                                    if (pluginHost.unifiedScan) {
                                        scanResult.success(payload);
                                    } else if ("memberInvitation".equals(payload.get("kind"))) {
                                        scanResult.success(payload.get("value"));
                                    } else {
                                        scanResult.error("SCANNER_INVALID_PAYLOAD",
                                                "\u7cfb\u7edf\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002",
                                                null);
                                    }
                                }
                            } catch (UnsupportedOperationException e) {
                                scanResult.error("ROOT_SCANNER_UNAVAILABLE",
                                        "\u7cfb\u7edf\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002",
                                        null);
                            } catch (Exception e) {
                                scanResult.error("SCANNER_INVALID_PAYLOAD",
                                        "\u7cfb\u7edf\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002",
                                        null);
                            }
                        } else {
                            // Reached when the host is closed, the scan was not RESULT_OK, or no
                            // data came back.
                            scanResult.error("SCANNER_CANCELLED",
                                    "\u7cfb\u7edf\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002", null);
                        }
                    }
                    handled = true;
                }
            }
            if (handled) {
                return;
            }
        }
        // No plugin owned this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RootSession rootBluetooth = this.rootBluetoothHandler;
        if (rootBluetooth != null) {
            // A matching code with no pending action falls through to the Bluetooth plugin checks
            // below and possibly to the superclass.
            if (requestCode == rootBluetooth.permissionRequestCode) {
                RetryTask pendingAction = rootBluetooth.permissionRequest;
                if (pendingAction != null) {
                    // The operation id is captured before the fields are cleared so an abort
                    // targets the operation that asked for permission.
                    long operationId = rootBluetooth.operationId;
                    // Cleared before running the action so the action can issue a new permission
                    // request of its own.
                    rootBluetooth.permissionRequestCode = -1;
                    rootBluetooth.permissionRequest = null;
                    try {
                        // The live permission state is checked again instead of trusting
                        // grantResults.
                        if (!rootBluetooth.bluetoothBridge.hasScanPermissions()) {
                            rootBluetooth.abortOperation(operationId, "ROOT_BLUETOOTH_PERMISSION_DENIED");
                            return;
                        }
                        pendingAction.run();
                        return;
                    } catch (Exception e) {
                        rootBluetooth.abortOperation(operationId, "ROOT_BLUETOOTH_PERMISSION_DENIED");
                        return;
                    }
                }
            }
        }
        BleDoorPlugin bluetooth = this.bluetoothHandler;
        if (bluetooth != null) {
            Context context = bluetooth.appContext;
            // A notification result is always consumed; a reply is sent only if a request was
            // active, the helper is open and a call is still waiting.
            if (requestCode == bluetooth.notificationRequestCode) {
                bluetooth.notificationRequestCode = -1;
                NotificationPermissionRequest request = bluetooth.attendanceHelper;
                if (request.requestActive) {
                    request.requestActive = false;
                    Binding call = request.pendingResult;
                    request.pendingResult = null;
                    if (!request.closed && call != null) {
                        request.replyWithStatus(call);
                        return;
                    }
                }
                return;
            }
            // The pending door command is taken and cleared before any check, so one permission
            // result completes it at most once.
            if (requestCode == bluetooth.pendingRequestCode) {
                bluetooth.pendingRequestCode = -1;
                MethodResult result = bluetooth.pendingResult;
                byte[] credentialId = bluetooth.credentialId;
                String address = bluetooth.pendingAction;
                bluetooth.pendingResult = null;
                bluetooth.credentialId = null;
                bluetooth.pendingAction = null;
                if (result != null) {
                    // 仅当会话与凭据在请求期间未变化时才继续连接。
                    if (!bluetooth.closed && bluetooth.credentialGeneration == CredentialStore.validCount.get()
                            && Arrays.equals(credentialId, AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id"))) {
                        // Each required permission is re-read from the system rather than from
                        // grantResults.
                        String[] required = BleDoorPlugin.requiredPermissions();
                        for (String permission : required) {
                            // Every required permission must be granted; the first one missing
                            // fails the call without connecting.
                            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                                result.error("BLUETOOTH_UNAUTHORIZED", "\u8bf7\u5141\u8bb8\u84dd\u7259\u6743\u9650", null);
                                return;
                            }
                        }
                        // All checks passed, so the door command saved before the prompt is run
                        // with its original address and result.
                        bluetooth.handleDoorCommand(address, result);
                        return;
                    }
                    // Reached when the plugin closed, the credential count moved, or the stored
                    // credential_id bytes differ from those captured with the request.
                    result.error("CANCELLED", "\u64cd\u4f5c\u5df2\u7ed3\u675f", null);
                    return;
                }
                // A matching code with no waiting result is consumed silently.
                return;
            }
        }
        // Neither plugin owned this request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        super.onResume();
        BleDoorPlugin bluetooth = this.bluetoothHandler;
        if (bluetooth != null) {
            // Auto-unlock is resumed each time the activity returns to the foreground.
            bluetooth.resumeAutoUnlock();
        }
    }
}
