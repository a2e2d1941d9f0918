/*
 * Drives one Bluetooth LE Wi-Fi bootstrap session against a device. It owns the GATT connection,
 * the scan state, the session keys and the secret buffers, and each call of sendNextFragment
 * writes one framed slice of a payload to the bootstrap service's fragment characteristic. A
 * session counts as live only while idle is false, the caller's generation matches, the deadline
 * hasn't passed and the keep-alive lease is active, and each GATT step rechecks this. reset and
 * abort both stop the scan, cancel the timeout, close the lease, detach and close the GATT handle
 * and zero the buffers; only reset also bumps generation and restores mtu. Failures go through
 * failIfCurrent or failSession, which abort and then pass the reason to the current attempt.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import app.door.transaction.KeyConfig;
import common.LeaseHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class BleBootstrapClient {
    /**
     * Shared by all instances. Each constructor takes the next value, so names run
     * wifi_bootstrap_1, wifi_bootstrap_2 and so on.
     */
    public static final AtomicLong instanceCounter = new AtomicLong(1L);
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID writeUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID bootstrapServiceUuid = UUID.fromString("71b90030-dc5e-4583-4e47-cd2d69f23851");
    public static final UUID statusUuid = UUID.fromString("71b90031-dc5e-4583-4e47-cd2d69f23851");
    public static final UUID fragmentUuid = UUID.fromString("71b90032-dc5e-4583-4e47-cd2d69f23851");
    public static final UUID ackUuid = UUID.fromString("71b90033-dc5e-4583-4e47-cd2d69f23851");

    /**
     * Returns null instead of throwing when gatt is null or lacks the service or characteristic,
     * so callers must check the result.
     */
    public static BluetoothGattCharacteristic getNotifyCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(notifyUuid);
    }

    public static BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(writeUuid);
    }

    /**
     * Same null rules, but looked up on the bootstrap service. sendNextFragment turns a null ack
     * or fragment characteristic into failure reason 5.
     */
    public static BluetoothGattCharacteristic getBootstrapCharacteristic(BluetoothGatt gatt, UUID characteristic) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(bootstrapServiceUuid);
        return service == null ? null : service.getCharacteristic(characteristic);
    }

    /**
     * Builds a single filter on service data {3} under serviceUuid. The list is raw-typed, so
     * callers get no element type.
     */
    public static List createScanFilters() {
        ScanFilter filters = new ScanFilter.Builder().setServiceData(new ParcelUuid(serviceUuid), new byte[]{3}).build();
        return Collections.singletonList(filters);
    }

    public final Context context;
    public final Handler handler;
    /**
     * Its handler is the same main-looper Handler as the handler field, so clearing
     * dispatcher.handler removes callbacks posted through either field.
     */
    public final MainHandler dispatcher;
    public final WorkerPool pool;
    public final String name;
    public final SecureRandom random;
    /**
     * True when no session is running. isCurrentGeneration is false while it is set, so callbacks
     * are ignored whatever generation they carry.
     */
    public boolean idle = true;
    /**
     * Bumped only by reset. Checks compare it with the value a callback started with and drop the
     * callback once it differs.
     */
    public long generation;
    public BluetoothGatt gatt;
    public BleScanCallback scanCallback;
    public BluetoothLeScanner scanner;
    public boolean scanning;
    public RadioTimeoutTask timeoutTask;
    /**
     * Lease that must still be active for isSessionActive to pass; cancelPending closes and drops
     * it.
     */
    public LeaseHandle keepAlive;
    public KeyPair keyPair;
    public byte[] clientNonce;
    public byte[] armProof;
    public byte[] ssid;
    public byte[] password;
    public StatusRecord offer;
    /**
     * Bytes currently being fragmented. They are zeroed and dropped once fully written, and in
     * state 9 replaced by the encoded offer.
     */
    public byte[] payload;
    public KeyConfig bootstrapKey;
    public byte[] expectedDeviceId;
    /**
     * fragmentOffset and fragmentSeq describe where the next frame starts and its sequence byte.
     * sendNextFragment reads them but only updates fragmentLength, and resets both to 0 when it
     * starts the second payload.
     */
    public int fragmentOffset;
    public int fragmentSeq;
    public int fragmentLength;
    public byte fragmentType;
    /**
     * Last frame a write call accepted, kept until clearBuffers zeroes it.
     */
    public byte[] pendingWrite;
    /**
     * Set once the first -94 frame passes the binding check, so later -94 frames skip that check.
     */
    public boolean offerSent;
    /**
     * The starting value 23 yields 14-byte data slices (min(64, 23 - 9)). reset restores it but
     * abort does not.
     */
    public int mtu = 23;
    /**
     * Numbered step. sendNextFragment treats 9 as encode-and-send-the-offer-next, sets 10 while
     * sending it and 11 when it reads the ack; reset and abort return it to 1.
     */
    public int state = 1;
    /**
     * Elapsed-realtime milliseconds. isSessionActive fails once SystemClock.elapsedRealtime()
     * reaches this value.
     */
    public long deadline;
    public FirstWifiAttempt attempt;
    public int retries;

    /**
     * Builds one main-looper Handler and shares it between handler and dispatcher. Only the
     * application context is kept, and a null context stays null.
     */
    public BleBootstrapClient(Context context) {
        Handler looper = new Handler(Looper.getMainLooper());
        MainHandler mainHandler = new MainHandler();
        mainHandler.handler = looper;
        WorkerPool workers = new WorkerPool(1);
        name = "wifi_bootstrap_" + instanceCounter.getAndIncrement();
        random = new SecureRandom();
        this.context = context == null ? null : context.getApplicationContext();
        handler = looper;
        dispatcher = mainHandler;
        pool = workers;
    }

    /**
     * Incrementing generation first makes every check holding the old value fail, even after a
     * later session clears idle again. gatt is nulled before disconnect and close so isCurrentGatt
     * rejects the old handle. A SecurityException from either call is swallowed so teardown
     * finishes, and close still runs after a failed disconnect.
     */
    public final void reset() {
        generation++;
        dispatcher.handler.removeCallbacksAndMessages(null);
        cancelPending();
        stopScanning();
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (SecurityException ignored) {
            }
            try {
                current.close();
            } catch (SecurityException ignored) {
            }
        }
        attempt = null;
        idle = true;
        state = 1;
        mtu = 23;
        clearBuffers();
    }

    /**
     * Same teardown as reset, except generation and mtu are left as they are. Stale callbacks are
     * rejected here only through idle = true.
     */
    public final void abort() {
        idle = true;
        state = 1;
        dispatcher.handler.removeCallbacksAndMessages(null);
        cancelPending();
        stopScanning();
        BluetoothGatt current = gatt;
        gatt = null;
        attempt = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (SecurityException ignored) {
            }
            try {
                current.close();
            } catch (SecurityException ignored) {
            }
        }
        clearBuffers();
    }

    /**
     * Secret byte arrays are overwritten with zeros before their references are dropped, so any
     * other holder of the same array sees zeros too. The fragment counters return to 0.
     */
    public final void clearBuffers() {
        if (clientNonce != null) Arrays.fill(clientNonce, (byte) 0);
        if (armProof != null) Arrays.fill(armProof, (byte) 0);
        if (ssid != null) Arrays.fill(ssid, (byte) 0);
        if (password != null) Arrays.fill(password, (byte) 0);
        if (payload != null) Arrays.fill(payload, (byte) 0);
        if (pendingWrite != null) Arrays.fill(pendingWrite, (byte) 0);
        pendingWrite = null;
        clientNonce = null;
        armProof = null;
        ssid = null;
        password = null;
        payload = null;
        fragmentOffset = 0;
        fragmentSeq = 0;
        fragmentLength = 0;
        fragmentType = 0;
        expectedDeviceId = null;
        offer = null;
        keyPair = null;
        bootstrapKey = null;
    }

    /**
     * Uses the stricter isSessionActive check, which also covers deadline and lease. attempt is
     * read before abort nulls it, and the failure is posted to the attempt's session handler as a
     * DeferredWifiApply instead of being reported inline.
     */
    public final void failSession(long activeGeneration, int reason) {
        if (!isSessionActive(activeGeneration)) return;
        FirstWifiAttempt failedAttempt = attempt;
        abort();
        if (failedAttempt != null) {
            failedAttempt.session.handlerHolder.post(
                    new DeferredWifiApply(failedAttempt, failedAttempt.operationId, reason, failedAttempt.config));
        }
    }

    /**
     * Checks only generation and idle, so it still fires after the deadline or lease has expired.
     * The attempt is told synchronously through fail(reason).
     */
    public final void failIfCurrent(long expected, int reason) {
        if (!isCurrentGeneration(expected)) return;
        FirstWifiAttempt failedAttempt = attempt;
        abort();
        if (failedAttempt != null) failedAttempt.fail(reason);
    }

    /**
     * Calls elapsedRealtime twice: once against deadline and once for the lease check.
     */
    public final boolean isSessionActive(long activeGeneration) {
        if (!isCurrentGeneration(activeGeneration)) return false;
        if (SystemClock.elapsedRealtime() >= deadline) return false;
        LeaseHandle lease = keepAlive;
        if (lease == null) return false;
        return lease.lease.isActive(SystemClock.elapsedRealtime());
    }

    /**
     * Identity comparison, so a callback from a replaced BluetoothGatt object fails even when the
     * generation matches.
     */
    public final boolean isCurrentGatt(BluetoothGatt expected, long expectedGeneration) {
        return isSessionActive(expectedGeneration) && expected != null && expected == gatt;
    }

    public final boolean isCurrentGeneration(long expected) {
        return !idle && expected == generation;
    }

    /**
     * Afterwards keepAlive is null, so isSessionActive returns false until a new lease is set.
     */
    public final void cancelPending() {
        RadioTimeoutTask task = timeoutTask;
        if (task != null) {
            dispatcher.handler.removeCallbacks(task);
            timeoutTask = null;
        }
        LeaseHandle lease = keepAlive;
        if (lease != null) {
            lease.lease.close();
            keepAlive = null;
        }
    }

    /**
     * scanning and scanCallback are cleared even when stopScan throws, or is skipped because
     * scanner or callback is null.
     */
    public final void stopScanning() {
        try {
            if (scanning && scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (SecurityException ignored) {
        }
        scanning = false;
        scanCallback = null;
    }

    /**
     * Each call writes at most one frame. It fails with reason 6 for a stale session, a missing
     * payload, or an encoding or binding problem, and with reason 5 when a GATT write or read
     * can't be started. The frame range check instead throws IllegalArgumentException to the
     * caller.
     */
    public final void sendNextFragment(BluetoothGatt currentGatt, long activeGeneration) {
        if (!isCurrentGatt(currentGatt, activeGeneration) || payload == null) {
            failIfCurrent(activeGeneration, 6);
            return;
        }
        // End of payload. In state 9 the offer payload is encoded and its first frame sent at
        // once. In any other state the client moves to 11 and reads the ack characteristic,
        // failing with 5 if it is absent or the read doesn't start.
        if (fragmentOffset == payload.length) {
            Arrays.fill(payload, (byte) 0);
            payload = null;
            if (state == 9) {
                try {
                    // A fresh 12-byte random nonce for each offer, zeroed after encoding whether
                    // it succeeds or not.
                    byte[] resultNonce = new byte[12];
                    random.nextBytes(resultNonce);
                    try {
                        if (offer == null) {
                            throw new IllegalStateException("WIFI_BOOTSTRAP_OFFER_INVALID");
                        }
                        // A null keyPair throws here and becomes reason 6 through the catch below.
                        payload = MessageCodec.encodeFragments(offer, clientNonce, keyPair.getPrivate(),
                                keyPair.getPublic(), ssid, password, resultNonce);
                    } finally {
                        Arrays.fill(resultNonce, (byte) 0);
                    }
                    fragmentType = -94;
                    fragmentOffset = 0;
                    fragmentSeq = 0;
                    state = 10;
                    // The recursive call sends the first -94 frame, with offset and sequence reset
                    // to 0.
                    sendNextFragment(currentGatt, activeGeneration);
                } catch (Exception e) {
                    failIfCurrent(activeGeneration, 6);
                }
                return;
            }
            state = 11;
            BluetoothGattCharacteristic ack = getBootstrapCharacteristic(currentGatt, ackUuid);
            boolean started = false;
            if (ack != null) {
                try {
                    started = currentGatt.readCharacteristic(ack);
                } catch (SecurityException ignored) {
                }
                if (started) return;
            }
            failIfCurrent(activeGeneration, 5);
            return;
        }
        // Slice size is min(64, mtu - 9), at least 1, capped by what is left. With mtu 23, a
        // 40-byte payload at offset 28 gives min(14, 12) = 12. With mtu 247 the cap is 64.
        fragmentLength = Math.min(Math.max(1, Math.min(64, mtu - 9)),
                payload.length - fragmentOffset);
        byte type = fragmentType;
        int seq = fragmentSeq;
        byte[] data = payload;
        int total = data.length;
        int offset = fragmentOffset;
        int length = fragmentLength;
        // These checks keep seq within one byte, total within the unsigned 16-bit header field (1
        // to 65535), and the slice inside the payload.
        if (type != -95 && type != -94 || seq < 0 || seq > 255 || total <= 0 || total > 65535 || offset < 0
                || offset > total || offset < 0 || length <= 0 || offset + length > data.length || length > total - offset) {
            throw new IllegalArgumentException("WIFI_BOOTSTRAP_FRAGMENT_INVALID");
        }
        // Frame header: type, sequence, total length, offset (little-endian), followed by the data slice.
        ByteBuffer buffer = ByteBuffer.allocate(length + 6).order(ByteOrder.LITTLE_ENDIAN);
        // The short casts keep the low 16 bits, so a total of 300 is written as bytes 0x2C 0x01,
        // and values up to 65535 survive as unsigned.
        buffer.put(type).put((byte) seq).putShort((short) total).putShort((short) offset).put(data, offset, length);
        byte[] frame = buffer.array();
        // Looked up before the binding check. A missing characteristic skips that check and ends
        // in reason 5 below.
        BluetoothGattCharacteristic characteristic = getBootstrapCharacteristic(currentGatt, fragmentUuid);
        // The first offer fragment is sent only once the pairing is bound to the current run.
        if (characteristic != null && fragmentType == -94 && !offerSent) {
            // Bound only when an attempt exists, its session is valid for the operationId, the
            // session's pendingNetwork is the very same pairing object, and marking the
            // configuration dispatched succeeds. Any exception counts as unbound.
            boolean boundToCurrentCheck;
            if (attempt == null) {
                boundToCurrentCheck = false;
            } else {
                try {
                    RootSession session = attempt.session;
                    if (!session.isSessionValid(attempt.operationId)
                            || session.pendingNetwork != attempt.pairing) {
                        boundToCurrentCheck = false;
                    } else {
                        try {
                            ((KeyConfig) session.platformBridge.handler).markBootstrapConfigurationDispatched(attempt.pairing);
                            boundToCurrentCheck = true;
                        } catch (Exception e) {
                            boundToCurrentCheck = false;
                        }
                    }
                } catch (RuntimeException e) {
                    boundToCurrentCheck = false;
                }
            }
            // isCurrentGatt is checked again after those calls. The frame is zeroed before failing
            // because it holds a slice of the encoded payload.
            if (!boundToCurrentCheck || !isCurrentGatt(currentGatt, activeGeneration)) {
                Arrays.fill(frame, (byte) 0);
                failIfCurrent(activeGeneration, 6);
                return;
            }
            offerSent = true;
        }
        boolean sent = false;
        if (characteristic != null) {
            // API 33 and up go through BluetoothCompat and compare its status with
            // BluetoothStatusCodes.SUCCESS. Older versions use setValue and the boolean
            // writeCharacteristic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sent = BluetoothCompat.writeCharacteristic(currentGatt, characteristic, frame)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                // The default write type asks for a write with response.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(frame);
                sent = currentGatt.writeCharacteristic(characteristic);
            }
            // Only a frame whose write started is kept in pendingWrite, and it is not zeroed in
            // that case.
            if (sent) {
                pendingWrite = frame;
                return;
            }
        }
        Arrays.fill(frame, (byte) 0);
        failIfCurrent(activeGeneration, 5);
    }

}
