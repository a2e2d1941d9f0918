package com.example.myapplication;

import compat.SelfPermissions;

import request.PendingCall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.door.AutoDoorUnlockSettings;
import app.door.BleDoorPlugin;
import app.door.CompanionAssociationPlugin;
import app.door.CompanionDevices;
import app.door.ConnectionLease;
import app.door.DispatchTask;
import app.door.DoorOtaSession;
import app.door.LocalNetworkClient;
import app.door.NotificationPermissionRequest;
import app.door.PairingErrorCodes;
import app.door.PairingState;
import app.door.RequestCodePool;
import app.door.RetryTask;
import app.door.RootActivationController;
import app.door.RootBluetoothPlugin;
import app.door.RootSession;
import app.door.ScannerPlugin;

import scanner.ScannerResult;

import host.DoorHostActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;

import channel.MethodResult;

/**
 * Hosts the door plugins and routes activity and permission results to whichever handler owns the
 * request code, falling through to the superclass only when none claims it.
 */
public final class FlutterDoorActivity extends DoorHostActivity {
    public static final int INITIAL_STATE = 0;
    public BleDoorPlugin bluetoothHandler;
    public RootSession rootSession;
    public LocalNetworkClient pairingHandler;
    public ScannerPlugin scannerHandler;
    public PairingErrorCodes deviceHandler;
    public CompanionAssociationPlugin associationHandler;
    public RootBluetoothPlugin rootBluetoothHandler;
    public DoorOtaSession invitationHandler;

    @Override
    @SuppressWarnings("deprecation")
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        RootBluetoothPlugin rootBluetooth = this.rootBluetoothHandler;
        if (rootBluetooth != null) {
            boolean handled;
            // A matching code alone is not enough; without a pending result the scan is not
            // consumed here and later handlers still see it.
            if (requestCode == rootBluetooth.scanRequestCode && rootBluetooth.pendingScanResult != null) {
                try {
                    // Only RESULT_OK (-1) with data yields contents; cancellation or missing data
                    // is passed on as null so the pending call still completes.
                    handled = rootBluetooth.handleScanResult(
                            resultCode == -1 && data != null ? ScannerResult.parse(resultCode, data).contents : null,
                            requestCode);
                } catch (Exception e) {
                    // A parse failure is reported as an empty scan rather than thrown, so the
                    // waiting caller is never left open.
                    handled = rootBluetooth.handleScanResult(null, requestCode);
                } finally {
                    // 扫码结果已交由控制器处理，清除原始载荷。
                    if (data != null) {
                        // The extras are cleared on every path, including failure, so the raw scan
                        // payload does not stay on the Intent after it has been handled.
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
        CompanionAssociationPlugin association = associationHandler;
        if (association != null) {
            Activity activity = association.activity;
            boolean handled;
            // Any result with the association request code is claimed, even when nothing is
            // pending, so it never reaches the scanner or the superclass.
            if (requestCode != association.requestCode) {
                handled = false;
            } else {
                if (association.pending && association.associationStarted) {
                    if (!association.closed) {
                        ConnectionLease lease = association.lease;
                        // The association counts only if the lease is still active and the system
                        // reports the device as associated; otherwise the call completes with a
                        // cancellation.
                        if (lease != null && lease.isActive()) {
                            if (resultCode == -1 && CompanionDevices.isAssociated(activity)) {
                                CompanionDevices.markAssociated(activity);
                                association.complete(null, null);
                            } else {
                                association.complete("ASSOCIATION_CANCELLED", "\u672a\u5b8c\u6210\u7cfb\u7edf\u767b\u8bb0");
                            }
                        } else {
                            association.complete("CANCELLED", "\u7ed1\u5b9a\u5df2\u53d8\u5316");
                        }
                    } else {
                        association.complete("CANCELLED", "\u7ed1\u5b9a\u5df2\u53d8\u5316");
                    }
                }
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        ScannerPlugin scanner = this.scannerHandler;
        if (scanner != null) {
            boolean handled = false;
            int pickCode = scanner.pickRequest.code;
            // A code of -1 means no pick is in flight, and the pickCode >= 0 guard keeps -1 from
            // ever matching.
            if (pickCode >= 0 && requestCode == pickCode) {
                MethodResult pickResult = scanner.pendingPickResult;
                // While an import is running, a repeated result is swallowed so the same pick
                // result is not answered twice.
                if (pickResult != null && !scanner.importing) {
                    if (!scanner.closed && resultCode == -1 && data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        // The importing flag is set before handing off to the executor, so a
                        // duplicate callback that arrives before the task starts is ignored.
                        scanner.importing = true;
                        scanner.executor.execute(new DispatchTask(scanner, uri, pickResult, 2));
                    } else {
                        // On cancel or close, the pending result and the request code are cleared
                        // before success(null), so the pick slot is free again.
                        scanner.pendingPickResult = null;
                        scanner.pickRequest.code = -1;
                        pickResult.success(null);
                    }
                }
                handled = true;
            } else {
                RequestCodePool scanRequest = scanner.scanRequest;
                int scanCode = scanRequest.code;
                if (scanCode >= 0 && requestCode == scanCode) {
                    MethodResult scanResult = scanner.pendingScanResult;
                    // The pending result and code are taken and cleared before any branch runs, so
                    // each scan request is answered at most once, even if decoding throws.
                    scanner.pendingScanResult = null;
                    scanRequest.code = -1;
                    if (scanResult != null) {
                        if (!scanner.closed && resultCode == -1 && data != null) {
                            String contents = ScannerResult.parse(resultCode, data).contents;
                            try {
                                // A prefixed root payload needs rootActivation; a missing
                                // controller raises UnsupportedOperationException, which is
                                // reported as ROOT_SCANNER_UNAVAILABLE rather than an invalid
                                // payload.
                                if (scanner.rootScanEnabled && contents != null
                                        && contents.trim().startsWith("ACME-ROOT-V1:")) {
                                    RootActivationController rootActivation = scanner.rootActivation;
                                    if (rootActivation == null) {
                                        throw new UnsupportedOperationException();
                                    }
                                    scanResult.success(rootActivation.decodeRootPayload(contents));
                                } else {
                                    LinkedHashMap payload = ScannerPlugin.parsePayload(contents);
                                    // In root mode every parsed payload is returned whole;
                                    // otherwise only a memberInvitation is accepted and just its
                                    // value is returned.
                                    if (scanner.rootScanEnabled) {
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
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RootBluetoothPlugin rootBluetooth = this.rootBluetoothHandler;
        if (rootBluetooth != null) {
            // Every permission result refreshes root Bluetooth state first, whatever the request
            // code, before the result is routed.
            rootBluetooth.onPermissionsUpdated();
            if (requestCode == rootBluetooth.permissionRequestCode) {
                RetryTask pendingAction = rootBluetooth.pendingPermissionAction;
                if (pendingAction != null) {
                    long operationId = rootBluetooth.pendingOperationId;
                    // The code and action are cleared before running the action, so a re-entrant
                    // or repeated callback cannot run it a second time.
                    rootBluetooth.permissionRequestCode = -1;
                    rootBluetooth.pendingPermissionAction = null;
                    try {
                        // Permissions are checked again here instead of trusting grantResults, and
                        // any failure in the action is reported as a permission denial.
                        if (!rootBluetooth.permissions.areGranted()) {
                            rootBluetooth.failOperation(operationId, "ROOT_BLUETOOTH_PERMISSION_DENIED");
                            return;
                        }
                        pendingAction.run();
                        return;
                    } catch (Exception e) {
                        rootBluetooth.failOperation(operationId, "ROOT_BLUETOOTH_PERMISSION_DENIED");
                        return;
                    }
                }
            }
        }
        BleDoorPlugin bluetooth = this.bluetoothHandler;
        if (bluetooth != null) {
            Context context = bluetooth.context;
            // A notification result is always consumed here, even when no call is waiting or the
            // request is closed.
            if (requestCode == bluetooth.notificationRequestCode) {
                bluetooth.notificationRequestCode = -1;
                NotificationPermissionRequest request = bluetooth.notificationRequest;
                if (request.waiting) {
                    request.waiting = false;
                    PendingCall call = request.pendingCall;
                    request.pendingCall = null;
                    if (!request.closed && call != null) {
                        request.deliver(call);
                        return;
                    }
                }
                return;
            }
            if (requestCode == bluetooth.bluetoothRequestCode) {
                bluetooth.bluetoothRequestCode = -1;
                MethodResult result = bluetooth.pendingResult;
                byte[] credentialId = bluetooth.pendingCredentialId;
                String address = bluetooth.pendingAddress;
                // The pending fields are copied and cleared first, so an early return cannot leave
                // stale connection state behind.
                bluetooth.pendingResult = null;
                bluetooth.pendingCredentialId = null;
                bluetooth.pendingAddress = null;
                if (result != null) {
                    // 仅当会话与凭据在请求期间未变化时才继续连接。
                    if (!bluetooth.closed && bluetooth.generation == PairingState.generation.get()
                            && Arrays.equals(credentialId, AutoDoorUnlockSettings.readBytes(context, "credential_id"))) {
                        String[] required = BleDoorPlugin.requiredPermissions();
                        for (String permission : required) {
                            // Every required permission must be granted (0 is PERMISSION_GRANTED);
                            // the first one missing fails the call without connecting.
                            if (SelfPermissions.check(context, permission) != 0) {
                                result.error("BLUETOOTH_UNAUTHORIZED", "\u8bf7\u5141\u8bb8\u84dd\u7259\u6743\u9650", null);
                                return;
                            }
                        }
                        bluetooth.connect(address, result);
                        return;
                    }
                    result.error("CANCELLED", "\u64cd\u4f5c\u5df2\u7ed3\u675f", null);
                    return;
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onResume() {
        super.onResume();
        BleDoorPlugin bluetooth = this.bluetoothHandler;
        if (bluetooth != null) {
            // Auto-unlock is resumed every time the activity returns to the foreground.
            bluetooth.resumeAutoUnlock();
        }
    }
}
