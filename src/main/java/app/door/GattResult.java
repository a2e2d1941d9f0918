package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.net.Network;
import android.net.Uri;
import android.os.SystemClock;

import channel.MethodResult;
import com.example.myapplication.AutoDoorUnlockService;
import softap.NetworkWatcher;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// 按 kind 分派的回调任务，三个参数的含义随 kind 而定。
public final class GattResult implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public GattResult(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                {
                    ScanCallbackHandler scanHandler = (ScanCallbackHandler) this.owner;
                    ScanSession scanSession = (ScanSession) this.payload;
                    ScanResult result = (ScanResult) this.extra;
                    AutoDoorUnlockService service = scanHandler.service;
                    if (AutoDoorUnlockService.isCurrentScan(service, scanHandler, scanSession)
                            && (result != null && result.getDevice() != null
                                    && !AutoDoorUnlockService.isUnlockInProgress()
                                    && !service.gattBusy && !service.unlockBusy)) {
                        PairingStatusFlags flags = FrameCodec.parseStatusFlags(AutoDoorUnlockService.scanPayload(result));
                        if (flags != null) {
                            ValuePair savedDoor = PairedDoorStore.load(service);
                            String address = result.getDevice().getAddress();
                            String savedAddress = savedDoor == null ? null : (String) savedDoor.second;
                            boolean forced = service.isForcedUnlock();
                            String normalizedSaved = PairedDoorStore.normalizeAddress(savedAddress);
                            if (!forced && normalizedSaved != null
                                    && !normalizedSaved.equals(PairedDoorStore.normalizeAddress(address))) {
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
                                long lastUnlock = service.lastUnlockAt;
                                long now = SystemClock.elapsedRealtime();
                                boolean allowsUnlock = flags.allowsUnlock;
                                // 上次开锁后 60 秒内不再触发，除非强制或公告允许开锁。
                                boolean inCooldown = !service.isForcedUnlock() && !allowsUnlock && lastUnlock > 0L
                                        && now >= lastUnlock && now - lastUnlock < 60000L;
                                if (!inCooldown && (!service.requireProofCheck || service.isForcedUnlock()
                                        || service.verifyAdvertisement(AutoDoorUnlockService.scanPayload(result),
                                                service.doorKey).accepted)) {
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
                    if (task.finished.compareAndSet(false, true)) {
                        task.client.handler.removeCallbacks(task.timeoutTask);
                        if (task.registry.pending.get(task.requestKey) == task) {
                            task.registry.pending.remove(task.requestKey);
                        }
                        if (!task.cancelled && !task.client.closed) {
                            ClientConfig current = task.registry.currentConfig;
                            ClientConfig config = task.config;
                            if (current == config && RequestRules.matchesConfig(task.client, config) && task.isStillValid()) {
                                if (errorCode != null) {
                                    MethodResult result = task.result;
                                    RequestRules.deliverError(task.registry.toError(errorCode), result);
                                    return;
                                }
                                task.result.success(response);
                                return;
                            }
                        }
                        String reason = !"CANCELLED".equals(errorCode) && !"TIMEOUT".equals(errorCode)
                                && !"RECONFIGURED".equals(errorCode) ? "RECONFIGURED" : errorCode;
                        MethodResult result = task.result;
                        RequestRules.deliverError(task.registry.toError(
                                HostChecks.describeFailure(task.requestPath(), reason, task.attempt)), result);
                    }
                    return;
                }
            case 2:
                {
                    PluginHost host = (PluginHost) this.owner;
                    Uri uri = (Uri) this.payload;
                    MethodResult result = (MethodResult) this.extra;
                    LinkedHashMap firmware = null;
                    try (InputStream stream = host.context.getContentResolver().openInputStream(uri)) {
                        firmware = PluginHost.parseFirmware(PluginHost.readAll(stream));
                    } catch (Exception ignored) {
                    }
                    host.handler.post(new GattResult(host, result, firmware, 3));
                    return;
                }
            case 3:
                {
                    PluginHost host = (PluginHost) this.owner;
                    MethodResult result = (MethodResult) this.payload;
                    Map firmware = (Map) this.extra;
                    if (!host.disposed && host.pendingResult == result) {
                        host.busy = false;
                        host.pendingResult = null;
                        host.requestCodes.selectedIndex = -1;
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
                    DoorSession session = (DoorSession) this.owner;
                    BluetoothGatt gatt = (BluetoothGatt) this.payload;
                    byte[] proof = (byte[]) this.extra;
                    if (session.isCurrentGatt(gatt) && session.stage == 6) {
                        try {
                            session.proofChunks = FrameCodec.splitProofFrames(session.proofKey, proof);
                        } catch (IllegalArgumentException err) {
                            session.fail("SOFTAP_BLE_PROOF_REJECTED");
                            return;
                        }
                        session.chunkIndex = 0;
                        session.stage = 7;
                        session.armTimeout();
                        session.writeChunk(session.proofCharacteristic, (byte[]) session.proofChunks.get(0));
                    }
                    return;
                }
            default:
                {
                    NetworkWatcher watcher = (NetworkWatcher) this.owner;
                    PairingNetwork network = (PairingNetwork) this.payload;
                    NetworkRequestHandle handle = (NetworkRequestHandle) this.extra;
                    if (network == (PairingNetwork) ((SoftApLink) watcher.host).currentNetwork
                            && (Network) network.handler != null) {
                        SoftApNetworkManager manager = handle.manager;
                        synchronized (manager) {
                            if (!handle.request.isActive()) {
                                NetworkRequest active = handle.manager.activeRequest;
                                NetworkRequest request = handle.request;
                                if (active == request) {
                                    handle.manager.cancel(request, "SOFTAP_NETWORK_CANCELLED");
                                }
                            } else {
                                NetworkRequest request = handle.request;
                                request.ready = true;
                                NetworkReadyListener listener = request.listener;
                                request.listener = null;
                                if (listener != null) {
                                    try {
                                        listener.onReady(null);
                                    } catch (RuntimeException ignored) {
                                    }
                                }
                            }
                        }
                    } else {
                        handle.fail("SOFTAP_NETWORK_UNAVAILABLE");
                    }
                    return;
                }
        }
    }
}
