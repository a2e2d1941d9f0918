package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.net.Network;
import android.net.Uri;
import android.os.SystemClock;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import com.example.myapplication.AutoDoorUnlockService;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// 按 kind 分派的回调任务，三个参数的含义随 kind 而定。
public final class ResultDeliveryTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public ResultDeliveryTask(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        // Each kind casts owner, payload and extra to its own types, so a mismatch throws
        // ClassCastException. Kind 2 runs off the main thread and posts kind 3 back, and any kind
        // above 4 is the SoftAp network callback.
        switch (this.kind) {
            case 0:
                {
                    ScanRequest request = (ScanRequest) this.owner;
                    RadioLease lease = (RadioLease) this.payload;
                    ScanResult result = (ScanResult) this.extra;
                    AutoDoorUnlockService service = request.service;
                    // A result is dropped when the scan is stale, it has no device, a background
                    // hold is active, or a link is already connecting or ready.
                    if (AutoDoorUnlockService.isCurrentScan(service, request, lease)
                            && (result != null && result.getDevice() != null
                                    && !AutoDoorUnlockService.hasBackgroundHold()
                                    && !service.linkConnecting && !service.linkReady)) {
                        // Only advertisements whose service data parses as pairing flags go
                        // further.
                        PairingStatusFlags flags = FrameCodec.parseAdvertisement(AutoDoorUnlockService.extractServiceData(result));
                        if (flags != null) {
                            KnownDoor savedDoor = KnownDoorStore.loadKnownDoor(service);
                            String address = result.getDevice().getAddress();
                            String savedAddress = savedDoor == null ? null : savedDoor.address;
                            // A busy service connects to whichever door it sees. Otherwise a saved
                            // address that differs from this one skips the result, while no saved
                            // door lets any door through.
                            boolean forced = service.isBusy();
                            String normalizedSaved = KnownDoorStore.normalizeAddress(savedAddress);
                            if (!forced && normalizedSaved != null
                                    && !normalizedSaved.equals(KnownDoorStore.normalizeAddress(address))) {
                                // Logged only while the flag is unset, so repeated results do not
                                // flood the log.
                                if (!service.otherDoorLogged) {
                                    service.otherDoorLogged = true;
                                    service.logEvent("scan_other_door_skipped:rssi=" + result.getRssi());
                                }
                            } else {
                                if (!service.doorResultLogged) {
                                    service.doorResultLogged = true;
                                    service.logEvent("scan_result_door:rssi=" + result.getRssi() + ",afterMs="
                                            + (SystemClock.elapsedRealtime() - service.scanStartedAt));
                                }
                                // A lastUnlock of 0 means no release was recorded. now >=
                                // lastUnlock ignores a release time ahead of now. E.g. release at
                                // 100000 ms and result at 130000 ms gives 30000 < 60000, so it
                                // waits.
                                long lastUnlock = service.doorReleasedAt;
                                long now = SystemClock.elapsedRealtime();
                                boolean allowsUnlock = flags.allowsUnlock;
                                // 上次开锁后 60 秒内不再触发，除非强制或公告允许开锁。
                                boolean inCooldown = !service.isBusy() && !allowsUnlock && lastUnlock > 0L
                                        && now >= lastUnlock && now - lastUnlock < 60000L;
                                // Outside cooldown, it connects when no proof check is required,
                                // when busy, or when the trigger evaluation accepts the service
                                // data.
                                if (!inCooldown && (!service.requireProofCheck || service.isBusy()
                                        || service.evaluateTrigger(AutoDoorUnlockService.extractServiceData(result),
                                                service.preconnectRequested).accepted)) {
                                    service.connectToDoor(result);
                                }
                            }
                        }
                    }
                    return;
                }
            case 1:
                {
                    HttpsRequestTask task = (HttpsRequestTask) this.owner;
                    String errorCode = (String) this.payload;
                    Map response = (Map) this.extra;
                    // Only the first completion replies; a later timeout or response finds started
                    // already set and does nothing.
                    if (task.started.compareAndSet(false, true)) {
                        // The bound callback is removed so it cannot fire after this reply.
                        task.client.mainHandler.removeCallbacks(task.boundAction);
                        // Removed only if the tag still maps to this task, so a newer operation
                        // under the same tag stays registered.
                        if (task.bridge.operations.get(task.tag) == task) {
                            task.bridge.operations.remove(task.tag);
                        }
                        if (!task.cancelled && !task.client.closed) {
                            DoorSession current = task.bridge.activeSession;
                            DoorSession endpoint = task.endpoint;
                            // A direct reply goes out only while the session it was sent on is
                            // still active and valid and its epoch is current.
                            if (current == endpoint && LocalNetworkClient.isSessionValid(task.client, endpoint) && task.isEpochCurrent()) {
                                if (errorCode != null) {
                                    MethodResult result = task.result;
                                    LocalNetworkClient.replyLocalNetworkError(task.bridge.prefixedCode(errorCode), result);
                                    return;
                                }
                                task.result.success(response);
                                return;
                            }
                        }
                        // Otherwise the reply is an error. CANCELLED, TIMEOUT and RECONFIGURED
                        // pass through; any other code, including null on a response, becomes
                        // RECONFIGURED before it is mapped with the body and commit state.
                        String reason = !"CANCELLED".equals(errorCode) && !"TIMEOUT".equals(errorCode)
                                && !"RECONFIGURED".equals(errorCode) ? "RECONFIGURED" : errorCode;
                        MethodResult result = task.result;
                        LocalNetworkClient.replyLocalNetworkError(task.bridge.prefixedCode(
                                DoorUtils.transportErrorCode(task.hasBody(), reason, task.committed)), result);
                    }
                    return;
                }
            case 2:
                {
                    PluginHost host = (PluginHost) this.owner;
                    Uri uri = (Uri) this.payload;
                    MethodResult result = (MethodResult) this.extra;
                    LinkedHashMap firmware = null;
                    // The stream is closed by try-with-resources. Any open, read or parse failure
                    // leaves firmware null, which is answered as FIRMWARE_IMAGE_INVALID.
                    try (InputStream stream = host.activity.getContentResolver().openInputStream(uri)) {
                        firmware = PluginHost.parseFirmwareHeader(PluginHost.readBounded(stream));
                    } catch (Exception ignored) {
                    }
                    // The reply is handed to the main handler as kind 3.
                    host.mainHandler.post(new ResultDeliveryTask(host, result, firmware, 3));
                    return;
                }
            case 3:
                {
                    PluginHost host = (PluginHost) this.owner;
                    MethodResult result = (MethodResult) this.payload;
                    Map firmware = (Map) this.extra;
                    // Ignored when the host is closed or a newer picker request has replaced this
                    // callback.
                    if (!host.closed && host.firmwarePickerCallback == result) {
                        host.importing = false;
                        host.firmwarePickerCallback = null;
                        // -1 clears the request slot.
                        host.firmwareRequestSlot.requestCode = -1;
                        if (firmware == null) {
                            result.error("FIRMWARE_IMAGE_INVALID",
                                    "\u7cfb\u7edf\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002", null);
                        } else {
                            result.success(firmware);
                        }
                    }
                    return;
                }
            case 4:
                {
                    SoftApBleSession session = (SoftApBleSession) this.owner;
                    BluetoothGatt gatt = (BluetoothGatt) this.payload;
                    byte[] proof = (byte[]) this.extra;
                    // Only the current GATT in state 6 proceeds; a stale proof is dropped without
                    // a reply.
                    if (session.isValid(gatt) && session.state == 6) {
                        try {
                            // A proof that cannot be split for this MTU fails the session instead
                            // of throwing.
                            session.chunks = FrameCodec.splitProofFrames(session.mtu, proof);
                        } catch (IllegalArgumentException err) {
                            session.fail("SOFTAP_BLE_PROOF_REJECTED");
                            return;
                        }
                        session.chunkIndex = 0;
                        // State 7 and the timeout are set before the first chunk is written, and
                        // chunkIndex 0 names that chunk.
                        session.state = 7;
                        session.armTimeout();
                        session.writeChunk(session.commandCharacteristic, (byte[]) session.chunks.get(0));
                    }
                    return;
                }
            default:
                {
                    KeyConfig watcher = (KeyConfig) this.owner;
                    PairingNetwork network = (PairingNetwork) this.payload;
                    SoftApNetworkSession handle = (SoftApNetworkSession) this.extra;
                    // Only the network still pending on the watcher's scan session, with a handle,
                    // counts; anything else fails as SOFTAP_NETWORK_UNAVAILABLE.
                    if (network == (PairingNetwork) ((ScanSession) watcher.owner).pending
                            && (Network) network.handler != null) {
                        SoftApOwner manager = handle.owner;
                        // The owner's lock covers the validity check and the release or readiness
                        // update.
                        synchronized (manager) {
                            if (!handle.networkState.isValid()) {
                                SoftApNetworkState active = handle.owner.session;
                                SoftApNetworkState request = handle.networkState;
                                // A request that is no longer valid is released only if it is
                                // still the owner's active session.
                                if (active == request) {
                                    handle.owner.releaseSession(request, "SOFTAP_NETWORK_CANCELLED");
                                }
                            } else {
                                SoftApNetworkState request = handle.networkState;
                                // It is marked ready and the listener is cleared before the call,
                                // so the listener runs at most once. It is called with null, and
                                // any RuntimeException it throws is ignored.
                                request.ready = true;
                                BleAuthDispatcher listener = request.listener;
                                request.listener = null;
                                if (listener != null) {
                                    try {
                                        listener.reportFailure(null);
                                    } catch (RuntimeException ignored) {
                                    }
                                }
                            }
                        }
                    } else {
                        handle.onFailure("SOFTAP_NETWORK_UNAVAILABLE");
                    }
                    return;
                }
        }
    }
}
