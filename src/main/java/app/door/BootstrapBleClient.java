/*
 * Runs one door bootstrap session over Bluetooth LE. start checks the inputs and the adapter, then
 * begins a filtered scan, and GATT read callbacks plus timers step a numbered state machine. That
 * machine can run an optional TLS-style handshake, then write an operation selector, a bootstrap
 * arm frame, a primary-recovery proof or a factory-reset proof, and finally interpret a status
 * text. Each asynchronous entry carries the generation it was created with, and
 * isCurrent/isActiveGatt ignore it unless that generation is still live, the client is not idle
 * and the radio lease has not lapsed. A session ends in onResult (grant to the listener),
 * onFactoryResetConfirmed (proof accepted, pendingCallback notified) or fail (cleanup, then a
 * numeric failure code), and reset cancels it silently. The recovery token and factory-reset
 * inputs are copied on entry and zeroed with Arrays.fill when the session ends.
 */
package app.door;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.text.ErrorText;

public final class BootstrapBleClient {
    /**
     * Twelve seconds; used as the fixed scan timeout in start and as the default for
     * timeoutMillis, which sets the radio lease expiry.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 12_000L;
    /**
     * Only used as the first delay of the watchdog TimeoutTask posted in start.
     */
    private static final long RETRY_DELAY_MS = 250L;
    /**
     * The service and characteristic UUIDs are 16-bit short forms on the Bluetooth base UUID;
     * findCharacteristic looks up characteristics only inside serviceUuid.
     */
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID challengeCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID writeCharacteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID statusCharacteristicUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID tlsResponseCharacteristicUuid = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    /**
     * Shared by all instances; each client takes the next value once, at construction, to build a
     * distinct sessionName for the lease and the diagnostics.
     */
    public static final AtomicLong sessionCounter = new AtomicLong(1L);

    // State codes, named as logState reports them
    private static final int STATE_IDLE = 1;
    /**
     * The codes run from 1 to 17 without gaps; logState maps each one to a name and throws for any
     * other value.
     */
    private static final int STATE_SEARCHING = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_DISCOVERING = 4;
    private static final int STATE_REQUESTING_MTU = 5;
    private static final int STATE_WRITING_TLS_SELECTOR = 6;
    private static final int STATE_READING_TLS_CHALLENGE = 7;
    private static final int STATE_WRITING_TLS_PROOF = 8;
    private static final int STATE_READING_TLS_RESPONSE = 9;
    private static final int STATE_WRITING_BOOTSTRAP_ARM = 10;
    private static final int STATE_WRITING_PRIMARY_RECOVERY_PROOF = 11;
    private static final int STATE_WRITING_FACTORY_RESET_PROOF = 12;
    private static final int STATE_WAITING_BOOTSTRAP_CONFIRMATION = 13;
    private static final int STATE_WRITING_SELECTOR = 14;
    private static final int STATE_READING_FACTORY_RESET_CHALLENGE = 15;
    private static final int STATE_READING_STATUS = 16;
    private static final int STATE_WAITING_FACTORY_RESET_CONFIRMATION = 17;

    /**
     * Holds the application context taken in the constructor rather than the caller's context.
     */
    public final android.content.Context context;
    /**
     * Bound to the main looper; every timer, retry and deferred callback in this class is posted
     * here, and removeCallbacksAndMessages(null) on it drops all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String sessionName = "bootstrap_ble_" + sessionCounter.getAndIncrement();

    /**
     * True between sessions; fail and the delivery paths set it before notifying anyone, so a
     * second completion for the same session is ignored.
     */
    public boolean idle = true;
    /**
     * Advanced by reset and again by start; callbacks and timers capture the value they were
     * created with and are ignored once it moves on. Example: generation 4 becomes 5 in reset, and
     * start then runs the session as 6.
     */
    public long generation;
    public BluetoothLeScanner scanner;
    public BluetoothGatt gatt;
    public BleScanCallback scanCallback;
    public boolean scanning;
    /**
     * One of the STATE_ codes; onTlsResponseRead branches on it, and elsewhere it mainly feeds
     * logState.
     */
    public int state = STATE_IDLE;
    public String doorUuid = "";
    /**
     * Request mode from start; 0 is rejected, and 3 selects balanced scanning, pairing-status
     * parsing and selector operation 8, while any other value uses selector 7.
     */
    public int mode = 1;
    public RootGrantListener listener;
    public TimeoutTask watchdog;
    public TimeoutTask scanTimeout;
    public SwitchTask selectorRetry;
    public TimeoutTask factoryResetTimeout;
    /**
     * Radio lease whose expiry bounds the whole session; isCurrent treats the session as dead once
     * it lapses, and onFactoryResetConfirmed sizes its final wait from the lease's remaining time.
     */
    public RadioLease deadlineTimer;
    /**
     * Lease length for the next start; start resets it to 12 s only when no factory-reset seed is
     * given, and fail always restores it.
     */
    public long timeoutMillis = HANDSHAKE_TIMEOUT_MS;
    public byte[] rootKey;
    public RootCredentialQr tlsSession;
    /**
     * Handshake context created by advance; handshakeReady turns true only after onTlsResponseRead
     * has verified the door's response.
     */
    public RootTlsContext handshake;
    public boolean handshakeReady;
    public PendingCallback pendingCallback;
    public byte[] recoveryToken;
    public byte[] factoryResetSeed;
    public byte[] factoryResetNonceA;
    public byte[] factoryResetNonceB;
    /**
     * Set just before the proof frame is written; onStatusRead rejects a factory-reset status that
     * arrives before that.
     */
    public boolean factoryResetProofSent;
    /**
     * Set after the clear in onFactoryResetConfirmed, so currentOperation still reports 12 while
     * waiting for the final confirmation.
     */
    public boolean factoryResetPending;

    public BootstrapBleClient(android.content.Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    public final void start(
        String doorUuid,
        int mode,
        byte[] rootKey,
        RootGrantListener listener,
        RootCredentialQr tlsSession,
        byte[] recoveryToken,
        PendingCallback pendingCallback,
        byte[] factoryResetSeed,
        byte[] factoryResetNonceA,
        byte[] factoryResetNonceB) {
        // Cancels any previous session first; reset also advances generation, so callbacks from
        // that session are ignored.
        reset();
        // With a factory-reset seed, the previous timeoutMillis is kept for the lease instead of
        // the 12 s default.
        if (factoryResetSeed == null) {
            timeoutMillis = HANDSHAKE_TIMEOUT_MS;
        }
        // Errors found before the session starts go straight to the listener with code 9, because
        // fail would return early while the client is still idle after reset.
        String normalizedUuid;
        try {
            normalizedUuid = AutoDoorUnlockSettings.normalizeDoorUuid(doorUuid);
        } catch (IllegalArgumentException error) {
            if (listener != null) {
                listener.onFailure(9);
            }
            return;
        }
        if (mode == 0) {
            if (listener != null) {
                listener.onFailure(9);
            }
            return;
        }
        this.listener = listener;
        this.doorUuid = normalizedUuid;
        this.mode = mode;
        // Copies of the caller's byte arrays are stored, so the zeroing done on cleanup never
        // touches the caller's buffers; tlsSession and pendingCallback are kept by reference.
        this.rootKey = rootKey == null ? null : Arrays.copyOf(rootKey, rootKey.length);
        this.tlsSession = tlsSession;
        this.pendingCallback = pendingCallback;
        this.recoveryToken = recoveryToken == null ? null : Arrays.copyOf(recoveryToken, recoveryToken.length);
        this.factoryResetSeed = factoryResetSeed == null ? null : Arrays.copyOf(factoryResetSeed, factoryResetSeed.length);
        this.factoryResetNonceA = factoryResetNonceA == null ? null : Arrays.copyOf(factoryResetNonceA, factoryResetNonceA.length);
        this.factoryResetNonceB = factoryResetNonceB == null ? null : Arrays.copyOf(factoryResetNonceB, factoryResetNonceB.length);
        factoryResetProofSent = false;
        factoryResetPending = false;
        // idle and generation are set before any check below, because fail ignores calls while
        // idle or with a stale generation.
        idle = false;
        long activeGeneration = generation + 1L;
        generation = activeGeneration;
        releaseTimer();
        // The lease expires timeoutMillis after now on the elapsed-realtime clock, which isCurrent
        // and onFactoryResetConfirmed read back; the last argument is true only when no
        // factory-reset seed is set.
        deadlineTimer = RadioLeaseManager.INSTANCE.acquireLease(
            2,
            activeGeneration,
            android.os.SystemClock.elapsedRealtime() + timeoutMillis,
            sessionName,
            this.factoryResetSeed == null);
        RadioTelemetry.recordSignal(deadlineTimer);
        // The watchdog carries this generation, so it has no effect once the session moves on.
        watchdog = new TimeoutTask(this, activeGeneration, 1);
        handler.postDelayed(watchdog, RETRY_DELAY_MS);

        // Setup failure codes: 1 for no BLE support or no scanner, 2 when the adapter is off, 3
        // for missing permissions or a SecurityException, 5 for any other error while starting the
        // scan.
        android.bluetooth.BluetoothManager bluetoothManager = context.getSystemService(android.bluetooth.BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null || !context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
            fail(activeGeneration, 1);
            return;
        }
        if (!adapter.isEnabled()) {
            fail(activeGeneration, 2);
            return;
        }
        // Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions
        // need fine location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                fail(activeGeneration, 3);
                return;
            }
        } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fail(activeGeneration, 3);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(activeGeneration, 1);
            return;
        }
        // scanning and scanCallback are set before startScan, so if it throws, the fail call below
        // can still undo the scan through stopScan.
        scanning = true;
        state = STATE_SEARCHING;
        scanCallback = new BleScanCallback(this, activeGeneration, 1);
        logState("bootstrap_scan_started", state, 1, 0, "generation=" + activeGeneration);
        try {
            // Mode 3 scans with the balanced setting; every other mode scans with low latency.
            scanner.startScan(
                scanFilters(),
                new ScanSettings.Builder()
                    .setScanMode(
                        mode != 3
                            ? ScanSettings.SCAN_MODE_LOW_LATENCY
                            : ScanSettings.SCAN_MODE_BALANCED)
                    .build(),
                scanCallback);
        } catch (SecurityException error) {
            fail(activeGeneration, 3);
            return;
        } catch (RuntimeException error) {
            fail(activeGeneration, 5);
            return;
        }
        // The scan deadline is always 12 s, independent of timeoutMillis.
        scanTimeout = new TimeoutTask(this, activeGeneration, 0);
        handler.postDelayed(scanTimeout, HANDSHAKE_TIMEOUT_MS);
    }

    /**
     * Cancels the active session without notifying the listener or pendingCallback. It closes the
     * handshake, advances generation, clears posted callbacks, releases the lease, stops scanning,
     * drops the connection and zeroes the recovery token and factory-reset inputs; rootKey is only
     * dropped. On an idle client it only advances generation and clears fields.
     */
    public final void reset() {
        if (handshake != null) {
            handshake.close();
        }
        handshake = null;
        handshakeReady = false;
        // Logged before the fields are cleared, so the state and the operation from
        // currentOperation still describe the cancelled session.
        if (!idle) {
            logState("bootstrap_request_cancelled", state, 1, 0, "cancelled");
        }
        generation++;
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (factoryResetTimeout != null) {
            handler.removeCallbacks(factoryResetTimeout);
            factoryResetTimeout = null;
        }
        // Removes everything still queued on the handler, including the watchdog, selector retry
        // and posted callbacks; the named removals above also null their fields.
        handler.removeCallbacksAndMessages(null);
        releaseTimer();
        selectorRetry = null;
        stopScan();
        disconnectGatt();
        listener = null;
        doorUuid = "";
        mode = 1;
        rootKey = null;
        tlsSession = null;
        pendingCallback = null;
        if (recoveryToken != null) {
            Arrays.fill(recoveryToken, (byte) 0);
            recoveryToken = null;
        }
        clearFactoryResetInputs();
        idle = true;
        state = STATE_IDLE;
    }

    /**
     * The fields are cleared before the platform call, so a repeated call does nothing, and a
     * RuntimeException from stopScan is swallowed because the scan is being dropped in either
     * case.
     */
    @SuppressLint("MissingPermission")
    public final void stopScan() {
        BleScanCallback callback = scanCallback;
        boolean wasScanning = scanning;
        scanning = false;
        scanCallback = null;
        if (wasScanning && scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException error) {
            }
        }
    }

    /**
     * Moves the session forward after connection, and again after the handshake completes. With a
     * tlsSession and no verified handshake, it creates the RootTlsContext and writes selector 14.
     * Afterwards it writes, in this order of precedence, the factory-reset selector, the
     * primary-recovery proof, a plain selector when there is no root key, or the bootstrap arm
     * frame.
     */
    @SuppressLint("MissingPermission")
    public final void advance(BluetoothGatt bluetoothGatt, long sessionGeneration) {
        if (tlsSession != null && !handshakeReady) {
            // Starting a second handshake while one exists counts as failure 9.
            if (!isActiveGatt(bluetoothGatt, sessionGeneration)
                || tlsSession == null || handshake != null) {
                fail(sessionGeneration, 9);
                return;
            }
            // The handshake identity is the factory-reset seed, else the recovery token, else 16
            // fresh random bytes; copies are used so the zeroing below leaves the stored inputs
            // intact.
            byte[] identity = factoryResetSeed != null
                ? Arrays.copyOf(factoryResetSeed, factoryResetSeed.length)
                : recoveryToken != null ? Arrays.copyOf(recoveryToken, recoveryToken.length) : new byte[16];
            if (factoryResetSeed == null && recoveryToken == null) {
                new SecureRandom().nextBytes(identity);
            }
            // Without a root key, the handshake gets 32 zero bytes. Operation is 12 for factory
            // reset, 11 for primary recovery and 10 for arm, the same opcodes the later frames
            // carry.
            byte[] root = rootKey == null ? new byte[32] : Arrays.copyOf(rootKey, rootKey.length);
            int operation = factoryResetSeed != null
                ? 12
                : recoveryToken != null ? 11 : 10;
            handshake = new RootTlsContext(tlsSession, operation, identity, root);
            Arrays.fill(identity, (byte) 0);
            Arrays.fill(root, (byte) 0);
            state = STATE_WRITING_TLS_SELECTOR;
            // writeCharacteristic zeroes this selector frame after sending it.
            writeCharacteristic(bluetoothGatt, sessionGeneration, FrameCodec.encodeSelector(14));
            return;
        }
        // From here on, either no tlsSession is set or the handshake has been verified.
        if (factoryResetSeed != null) {
            writeSelector(bluetoothGatt, sessionGeneration);
            return;
        }
        if (recoveryToken != null) {
            // Returns without failing when the callback is stale or any of the recovery inputs is
            // missing.
            if (!isActiveGatt(bluetoothGatt, sessionGeneration) || tlsSession == null
                || recoveryToken == null || rootKey == null) {
                return;
            }
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, writeCharacteristicUuid);
            if (characteristic == null) {
                fail(sessionGeneration, 9);
                return;
            }
            // The recovery proof combines tlsSession, opcode 11, the recovery token and the root
            // key.
            byte[] frame = BootstrapProof.buildProof(
                tlsSession,
                11,
                recoveryToken,
                rootKey);
            state = STATE_WRITING_PRIMARY_RECOVERY_PROOF;
            // Android 13 and later use the write through BluetoothCompat and compare its status
            // code; older versions set the value on the characteristic and use the boolean result.
            // Either rejection is failure 5.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (BluetoothCompat.writeCharacteristic(
                    bluetoothGatt,
                    characteristic,
                    frame) != BluetoothStatusCodes.SUCCESS) {
                    fail(sessionGeneration, 5);
                }
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(frame);
                if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                    fail(sessionGeneration, 5);
                }
            }
            return;
        }
        // With no root key there is nothing to arm, so only the selector for currentOperation is
        // written.
        if (rootKey == null) {
            writeSelector(bluetoothGatt, sessionGeneration);
            return;
        }
        if (!isActiveGatt(bluetoothGatt, sessionGeneration)
            || rootKey == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, writeCharacteristicUuid);
        if (characteristic == null) {
            fail(sessionGeneration, 9);
            return;
        }
        // After a verified handshake, the arm frame reuses the handshake's client id; with no
        // handshake, it gets 16 random bytes.
        byte[] clientId = handshake != null && handshakeReady
            ? Arrays.copyOf(handshake.clientId, handshake.clientId.length) : new byte[16];
        if (handshake == null) {
            new SecureRandom().nextBytes(clientId);
        }
        byte[] frame;
        if (tlsSession == null) {
            // This check throws instead of calling fail, so a root key of any length other than 32
            // bytes raises an exception in whoever invoked advance.
            if (clientId.length != 16 || rootKey == null || rootKey.length != 32) {
                throw new IllegalArgumentException("BOOTSTRAP_ARM_INPUT_INVALID");
            }
            // Plain arm frame: marker, opcode, client id, root key
            frame = new byte[50];
            // -91 is the byte 0xA5. Layout: 1 + 1 + 16 + 32 = 50 bytes, with the client id at
            // offset 2 and the root key at offset 18.
            frame[0] = -91;
            frame[1] = 10;
            System.arraycopy(clientId, 0, frame, 2, 16);
            System.arraycopy(rootKey, 0, frame, 18, 32);
        } else {
            // With a tlsSession, the arm is sent as a proof for opcode 10 instead of the raw key
            // layout.
            frame = BootstrapProof.buildProof(
                tlsSession,
                10,
                clientId,
                rootKey);
        }
        // The client id copy is zeroed once it has been placed in the frame.
        Arrays.fill(clientId, (byte) 0);
        state = STATE_WRITING_BOOTSTRAP_ARM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (BluetoothCompat.writeCharacteristic(
                bluetoothGatt,
                characteristic,
                frame) != BluetoothStatusCodes.SUCCESS) {
                fail(sessionGeneration, 5);
            }
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(frame);
            if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                fail(sessionGeneration, 5);
            }
        }
    }

    /**
     * Writes the selector for currentOperation (12, 8 or 7) to the write characteristic, after
     * cancelling any scheduled selectorRetry. A stale callback is ignored, a missing
     * characteristic is failure 9 and a rejected write is failure 5.
     */
    @SuppressLint("MissingPermission")
    public final void writeSelector(BluetoothGatt bluetoothGatt, long sessionGeneration) {
        if (!isActiveGatt(bluetoothGatt, sessionGeneration)) {
            return;
        }
        cancelSelectorRetry();
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, writeCharacteristicUuid);
        if (characteristic == null) {
            fail(sessionGeneration, 9);
            return;
        }
        state = STATE_WRITING_SELECTOR;
        logState(
            "bootstrap_selector_write_started",
            STATE_WRITING_SELECTOR,
            3,
            0,
            "operation=" + currentOperation());
        byte[] selector = FrameCodec.encodeSelector(currentOperation());
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = BluetoothCompat.writeCharacteristic(
                bluetoothGatt,
                characteristic,
                selector) == BluetoothStatusCodes.SUCCESS;
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(selector);
            accepted = bluetoothGatt.writeCharacteristic(characteristic);
        }
        if (!accepted) {
            fail(sessionGeneration, 5);
        }
    }

    /**
     * Handles the read of the factory-reset challenge. A non-success status is failure 5. The
     * value must decode as a timed payload with flags 12, and its time becomes the sequence for
     * writeFactoryResetProof. Decoding and proof errors, including the input check inside
     * writeFactoryResetProof, are caught and become failure 9.
     */
    public static void onFactoryResetChallengeRead(
        BootstrapBleClient client,
        long sessionGeneration,
        int status,
        byte[] value) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            client.logState("factory_reset_challenge_read_failed", client.state, 2, 0, ErrorText.prefixed("status=", status));
            client.fail(sessionGeneration, 5);
            return;
        }
        try {
            TimedPayload timed = FrameCodec.decodeTimedPayload(value);
            if (timed.flags != 12) {
                throw new IllegalArgumentException("FACTORY_RESET_SELECTOR_INVALID");
            }
            // Passes client.gatt; writeFactoryResetProof checks it against the generation before
            // using it.
            client.writeFactoryResetProof(sessionGeneration, timed.time, client.gatt);
        } catch (IllegalArgumentException | IllegalStateException error) {
            client.fail(sessionGeneration, 9);
        }
    }

    /**
     * Runs both halves of the handshake through the same read handler, choosing by state. In
     * READING_TLS_CHALLENGE, the value is a timed challenge answered with a request frame. In any
     * other state, it is the door's response, which is verified to yield the takeover key.
     */
    public static void onTlsResponseRead(
        BootstrapBleClient client,
        BluetoothGatt bluetoothGatt,
        long sessionGeneration,
        int status,
        byte[] value) {
        if (!client.isActiveGatt(bluetoothGatt, sessionGeneration)) {
            return;
        }
        RootTlsContext handshake = client.handshake;
        RootCredentialQr tlsSession = client.tlsSession;
        if (status != BluetoothGatt.GATT_SUCCESS || handshake == null || tlsSession == null) {
            client.fail(sessionGeneration, 9);
            return;
        }
        try {
            if (client.state == STATE_READING_TLS_CHALLENGE) {
                TimedPayload timed = FrameCodec.decodeTimedPayload(value);
                byte[] request;
                // The challenge bytes are zeroed even if buildRequest throws.
                try {
                    request = handshake.buildRequest(timed, android.os.SystemClock.elapsedRealtime());
                } finally {
                    Arrays.fill(timed.bytes, (byte) 0);
                }
                client.state = STATE_WRITING_TLS_PROOF;
                client.writeCharacteristic(bluetoothGatt, sessionGeneration, request);
                return;
            }
            // On success, the takeover key replaces tlsSession.tlsProof after the old proof is
            // zeroed, and advance runs again now that handshakeReady is true; onResult later
            // compares this proof with the door's certificate hash.
            TakeoverKey takeover = handshake.verifyResponse(value, android.os.SystemClock.elapsedRealtime());
            tlsSession.checkOpen();
            byte[] previousProof = tlsSession.tlsProof;
            if (previousProof != null) {
                Arrays.fill(previousProof, (byte) 0);
            }
            tlsSession.tlsProof = takeover.key.clone();
            client.handshakeReady = true;
            client.advance(bluetoothGatt, sessionGeneration);
        } catch (IllegalArgumentException | IllegalStateException error) {
            // Any decoding or verification error ends the session with failure 9.
            client.fail(sessionGeneration, 9);
        }
    }

    /**
     * Interprets the status text read from the door. Factory reset and primary recovery accept
     * only their exact acceptance strings. Any other text is classified and logged, then leads to
     * a failure, a new selector write while a root key waits to be armed, or a parsed
     * DoorBootstrapInfo result.
     */
    public static void onStatusRead(
        BootstrapBleClient client,
        long sessionGeneration,
        int status,
        byte[] value) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            client.logState("bootstrap_status_read_failed", client.state, 2, 0, ErrorText.prefixed("status=", status));
            client.fail(sessionGeneration, 5);
            return;
        }
        // A null value reads as empty text. Comparisons use the trimmed text, so surrounding
        // whitespace is ignored, but DoorBootstrapInfo.parse receives the untrimmed text.
        String statusText = new String(value == null ? new byte[0] : value, StandardCharsets.UTF_8);
        String trimmedStatus = statusText.trim();
        if (client.factoryResetSeed != null) {
            // A status that arrives before the proof was written cannot be an acceptance of it.
            if (!client.factoryResetProofSent) {
                client.fail(sessionGeneration, 9);
                return;
            }
            if ("FACTORY_RESET_QR_PROOF_ACCEPTED".equals(trimmedStatus)) {
                client.onFactoryResetConfirmed(sessionGeneration);
                return;
            }
            client.fail(sessionGeneration, 9);
            return;
        }
        if (client.recoveryToken != null) {
            if ("PRIMARY_RECOVERY_QR_PROOF_ACCEPTED".equals(trimmedStatus)) {
                // Primary recovery success reuses the confirmation path; since factoryResetSeed is
                // null there, that path finishes the session at once.
                client.onFactoryResetConfirmed(sessionGeneration);
                return;
            }
            client.fail(sessionGeneration, 9);
            return;
        }
        // Client pairing reports availability either as plain text or as a small JSON status
        int pairingFailure = 0;
        // Only mode 3 maps not-available to 7 and busy to 8. Example:
        // {"version":1,"mode":"pairing_code_status","state":"busy"} has exactly three keys and
        // gives 8; an extra key, another version or unparsable text leaves 0.
        if (client.mode == 3) {
            if ("PAIRING_INFO_NOT_AVAILABLE".equals(trimmedStatus)) {
                pairingFailure = 7;
            } else if ("PAIRING_INFO_BUSY".equals(trimmedStatus)) {
                pairingFailure = 8;
            } else {
                try {
                    JSONObject object = new JSONObject(trimmedStatus);
                    if (object.length() == 3 && object.optInt("version", 0) == 1
                        && "pairing_code_status".equals(object.optString("mode", ""))) {
                        String pairingState = object.optString("state", "");
                        if ("not_available".equals(pairingState)) {
                            pairingFailure = 7;
                        } else if ("busy".equals(pairingState)) {
                            pairingFailure = 8;
                        }
                    }
                } catch (Exception error) {
                    pairingFailure = 0;
                }
            }
        }
        // The category is only for the log; any non-empty text that matches none of the named
        // cases is labelled json, even if it is not JSON.
        String category = trimmedStatus.isEmpty()
            ? "empty"
            : "BOOTSTRAP_NOT_AVAILABLE".equals(trimmedStatus)
                ? "not_available"
                : "PAIRING_INFO_NOT_AVAILABLE".equals(trimmedStatus) || pairingFailure == 7
                    ? "pairing_not_available"
                    : "PAIRING_INFO_BUSY".equals(trimmedStatus) || pairingFailure == 8 ? "pairing_busy" : "json";
        client.logState(
            "bootstrap_status_read_completed",
            client.state,
            2,
            0,
            "category=" + category + ",bytes=" + (value == null ? 0 : value.length));
        // Order matters: the bootstrap-unavailable text wins, then a pairing failure, then an arm
        // status while a root key is held, and only then is the text parsed as a result.
        if ("BOOTSTRAP_NOT_AVAILABLE".equals(trimmedStatus)) {
            client.fail(sessionGeneration, 6);
        } else if (pairingFailure != 0) {
            client.fail(sessionGeneration, pairingFailure);
        } else if (client.rootKey != null
            && ("BOOTSTRAP_ARM_REQUIRED".equals(trimmedStatus)
                || "BOOTSTRAP_ARMED".equals(trimmedStatus)
                || "ROOT_QR_BOOTSTRAP_ARMED".equals(trimmedStatus))) {
            // Arm statuses lead to another selector write instead of ending the session.
            client.writeSelector(client.gatt, sessionGeneration);
        } else {
            try {
                client.onResult(sessionGeneration, DoorBootstrapInfo.parse(statusText));
            } catch (IllegalArgumentException error) {
                client.fail(sessionGeneration, 9);
            }
        }
    }

    /**
     * Returns false when already on the handler's looper, leaving the caller to run the action
     * itself; otherwise posts the action and returns true.
     */
    public static boolean postToMainThread(BootstrapBleClient owner, Runnable action) {
        if (Looper.myLooper() == owner.handler.getLooper()) return false;
        owner.handler.post(action);
        return true;
    }

    /**
     * Writes a frame to the write characteristic and always zeroes the caller's frame afterwards,
     * even on failure or exception, so callers must pass a buffer they no longer need. A stale
     * gatt or missing characteristic is failure 9; a rejected write is failure 5.
     */
    @SuppressLint("MissingPermission")
    public final void writeCharacteristic(
        BluetoothGatt bluetoothGatt,
        long sessionGeneration,
        byte[] frame) {
        try {
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, writeCharacteristicUuid);
        if (!isActiveGatt(bluetoothGatt, sessionGeneration) || characteristic == null) {
            fail(sessionGeneration, 9);
            return;
        }
        boolean accepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            accepted = BluetoothCompat.writeCharacteristic(
                bluetoothGatt,
                characteristic,
                frame) == BluetoothStatusCodes.SUCCESS;
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // A copy is set here, so zeroing frame in the finally does not blank the value already
            // stored on the characteristic.
            characteristic.setValue(Arrays.copyOf(frame, frame.length));
            accepted = bluetoothGatt.writeCharacteristic(characteristic);
        }
        if (!accepted) {
            fail(sessionGeneration, 5);
        }
        } finally {
            Arrays.fill(frame, (byte) 0);
        }
    }

    /**
     * Delivers a parsed result only if it matches this session: the same mode, the same normalized
     * door UUID when one was given, and, with a tlsSession, a verified handshake whose proof in
     * hex equals info.certificateSha256, ignoring case. Any mismatch is failure 9.
     */
    public final void onResult(long sessionGeneration, DoorBootstrapInfo info) {
        if (!isCurrent(sessionGeneration)) {
            return;
        }
        if (mode == 0 || info.mode != mode) {
            fail(sessionGeneration, 9);
            return;
        }
        String expectedUuid;
        try {
            expectedUuid = AutoDoorUnlockSettings.normalizeDoorUuid(doorUuid);
        } catch (IllegalArgumentException error) {
            fail(sessionGeneration, 9);
            return;
        }
        // An empty expected UUID skips the door comparison.
        if (!expectedUuid.isEmpty() && !expectedUuid.equals(info.doorUuid)) {
            fail(sessionGeneration, 9);
            return;
        }
        if (tlsSession != null) {
            try {
                if (!handshakeReady || !AutoDoorUnlockSettings.toHex(
                    tlsSession.getTlsProof()).equalsIgnoreCase(
                    info.certificateSha256)) {
                    fail(sessionGeneration, 9);
                    return;
                }
            } catch (IllegalStateException error) {
                // An IllegalStateException from getTlsProof is treated as a mismatch.
                fail(sessionGeneration, 9);
                return;
            }
        }
        // The session is marked idle and cleaned up before onGrant runs, so the listener sees a
        // finished client.
        idle = true;
        state = STATE_IDLE;
        cancelSelectorRetry();
        logState("bootstrap_result_delivered", state, 1, 0, "version=" + info.version + ",mode=" + ErrorText.describeMode(info.mode));
        handler.removeCallbacksAndMessages(null);
        releaseTimer();
        stopScan();
        RootGrantListener activeListener = listener;
        listener = null;
        doorUuid = "";
        mode = 1;
        rootKey = null;
        tlsSession = null;
        disconnectGatt();
        if (activeListener != null) {
            activeListener.onGrant(info);
        }
    }

    /**
     * Handles acceptance of a recovery or factory-reset proof, which is valid only after a
     * verified handshake. For primary recovery, it ends the session and posts pendingCallback. For
     * factory reset, it keeps the connection, the lease and pendingCallback, and waits on a final
     * timeout instead.
     */
    public final void onFactoryResetConfirmed(long sessionGeneration) {
        if (!isCurrent(sessionGeneration)) {
            return;
        }
        if (!handshakeReady) {
            fail(sessionGeneration, 9);
            return;
        }
        if (handshake != null) {
            handshake.close();
        }
        handshake = null;
        handshakeReady = false;
        PendingCallback callback = pendingCallback;
        boolean atomicRootRecovery = factoryResetSeed != null;
        cancelSelectorRetry();
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        stopScan();
        listener = null;
        doorUuid = "";
        rootKey = null;
        tlsSession = null;
        if (recoveryToken != null) {
            Arrays.fill(recoveryToken, (byte) 0);
            recoveryToken = null;
        }
        // clearFactoryResetInputs resets factoryResetPending, so the flag is set only after that
        // call.
        if (atomicRootRecovery) {
            clearFactoryResetInputs();
            factoryResetPending = true;
            state = STATE_WAITING_FACTORY_RESET_CONFIRMATION;
            if (factoryResetTimeout != null) {
                handler.removeCallbacks(factoryResetTimeout);
                factoryResetTimeout = null;
            }
            RadioLease radioLease = deadlineTimer;
            // The wait uses what is left of the lease, and a missing lease counts as expiry 0.
            // Example: expiry 20000 ms and now 15000 ms posts the timeout task 5000 ms later,
            // while an expiry at or before now fails with code 10 at once.
            long remaining = (radioLease == null ? 0L : radioLease.getExpiry())
                - android.os.SystemClock.elapsedRealtime();
            if (remaining <= 0L) {
                fail(sessionGeneration, 10);
            } else {
                factoryResetTimeout = new TimeoutTask(this, sessionGeneration, 2);
                handler.postDelayed(factoryResetTimeout, remaining);
            }
            // pendingCallback stays set in this branch, and listener is already null, so a later
            // fail reports through a posted FailureDispatch.
            if (callback != null) {
                handler.post(new androidx.lifecycle.HandlerTask(3, callback));
            }
            return;
        }
        idle = true;
        state = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        releaseTimer();
        pendingCallback = null;
        clearFactoryResetInputs();
        disconnectGatt();
        if (callback != null) {
            handler.post(new androidx.lifecycle.HandlerTask(3, callback));
        }
    }

    /**
     * Builds and writes the 54-byte factory-reset proof. Inputs must be a 16-byte seed, two
     * 16-byte nonces and a sequence from 0 to 4294967295; otherwise IllegalArgumentException
     * reaches the caller.
     */
    @SuppressLint("MissingPermission")
    public final void writeFactoryResetProof(
        long sessionGeneration,
        long startSequence,
        BluetoothGatt bluetoothGatt) {
        if (!isActiveGatt(bluetoothGatt, sessionGeneration)
            || tlsSession == null || factoryResetSeed == null
            || factoryResetNonceA == null || factoryResetNonceB == null) {
            fail(sessionGeneration, 9);
            return;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, writeCharacteristicUuid);
        if (characteristic == null) {
            fail(sessionGeneration, 9);
            return;
        }
        RootCredentialQr session = tlsSession;
        byte[] seed = factoryResetSeed;
        byte[] nonceA = factoryResetNonceA;
        byte[] nonceB = factoryResetNonceB;
        if (session == null || seed == null || seed.length != 16 || startSequence < 0L
            || startSequence > 4294967295L || nonceA == null || nonceA.length != 16
            || nonceB == null || nonceB.length != 16) {
            throw new IllegalArgumentException("FACTORY_RESET_PROOF_INPUT_INVALID");
        }
        // The identity bytes are zeroed in the finally below. Only the first 32 bytes of macKey
        // are used, padded with zeros if the key is shorter.
        byte[] identity = session.getDoorUuid();
        session.checkOpen();
        byte[] macKey = Arrays.copyOf(session.macKey, 32);
        byte[] prefix = FactoryResetProofs.ROOT_RESET_LABEL;
        // Message length is prefix + identity + 16 + 4 + 16 + 16 bytes.
        byte[] message = new byte[prefix.length + identity.length + seed.length + 4 + nonceA.length + nonceB.length];
        byte[] mac = null;
        byte[] frame;
        try {
            try {
                // HMAC-SHA256 over prefix, identity, seed, sequence and both nonces
                int sequence = (int) startSequence;
                ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN)
                    .put(prefix).put(identity).put(seed).putInt(sequence).put(nonceA).put(nonceB);
                Mac hmac = Mac.getInstance("HmacSHA256");
                hmac.init(new SecretKeySpec(macKey, "HmacSHA256"));
                mac = hmac.doFinal(message);
                if (mac.length != 32) {
                    throw new IllegalStateException("FACTORY_RESET_PROOF_INVALID");
                }
                // Frame layout: 0xA5, opcode 12, seed at offset 2, sequence at 18, MAC at 22, for
                // 1 + 1 + 16 + 4 + 32 = 54 bytes.
                frame = new byte[54];
                ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) -91).put((byte) 12).put(seed).putInt(sequence).put(mac);
            } catch (Exception error) {
                // Any error here, including a missing HMAC provider, becomes
                // IllegalStateException, which onFactoryResetChallengeRead turns into failure 9.
                throw new IllegalStateException("FACTORY_RESET_PROOF_UNAVAILABLE", error);
            }
        } finally {
            // The key copy and intermediates are zeroed whether or not the MAC was computed.
            Arrays.fill(identity, (byte) 0);
            Arrays.fill(macKey, (byte) 0);
            Arrays.fill(message, (byte) 0);
            if (mac != null) {
                Arrays.fill(mac, (byte) 0);
            }
        }
        // Set before the write, so onStatusRead accepts the status that follows it.
        factoryResetProofSent = true;
        state = STATE_WRITING_FACTORY_RESET_PROOF;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (BluetoothCompat.writeCharacteristic(
                    bluetoothGatt,
                    characteristic,
                    frame) != BluetoothStatusCodes.SUCCESS) {
                    fail(sessionGeneration, 5);
                }
                return;
            }
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(frame);
            if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                fail(sessionGeneration, 5);
            }
        } finally {
            Arrays.fill(frame, (byte) 0);
        }
    }

    /**
     * Returns 12 for factory reset, including the wait after confirmation, 8 for mode 3 and 7
     * otherwise; used for the selector and in every log entry.
     */
    public final int currentOperation() {
        if (factoryResetSeed != null || factoryResetPending) {
            return 12;
        }
        return mode == 3
            ? 8
            : 7;
    }

    /**
     * Ends the session once: a call while idle or with a stale generation does nothing, and unlike
     * isCurrent it does not require an active lease. After full cleanup, the listener gets the
     * code directly; without a listener, pendingCallback gets it through a FailureDispatch posted
     * to the handler.
     */
    public final void fail(long sessionGeneration, int failure) {
        if (idle || sessionGeneration != generation) {
            return;
        }
        logState("bootstrap_request_failed", state, 1, 0, "failure=".concat(ErrorText.codeName(failure)));
        // idle goes true first, so any fail call re-entered from the cleanup below returns at
        // once.
        idle = true;
        state = STATE_IDLE;
        cancelSelectorRetry();
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (factoryResetTimeout != null) {
            handler.removeCallbacks(factoryResetTimeout);
            factoryResetTimeout = null;
        }
        handler.removeCallbacksAndMessages(null);
        releaseTimer();
        stopScan();
        RootGrantListener activeListener = listener;
        listener = null;
        PendingCallback callback = pendingCallback;
        pendingCallback = null;
        doorUuid = "";
        mode = 1;
        rootKey = null;
        tlsSession = null;
        if (recoveryToken != null) {
            Arrays.fill(recoveryToken, (byte) 0);
            recoveryToken = null;
        }
        clearFactoryResetInputs();
        timeoutMillis = HANDSHAKE_TIMEOUT_MS;
        disconnectGatt();
        if (activeListener != null) {
            activeListener.onFailure(failure);
        } else if (callback != null) {
            // Posted after the handler was cleared above, so this dispatch is not removed.
            handler.post(new FailureDispatch(callback, failure, 0));
        }
    }

    /**
     * Also closes the handshake, then disconnects and closes the connection, ignoring platform
     * errors from either. gatt is cleared first, so later callbacks for that connection fail
     * isActiveGatt.
     */
    @SuppressLint("MissingPermission")
    public final void disconnectGatt() {
        if (handshake != null) {
            handshake.close();
        }
        handshake = null;
        handshakeReady = false;
        BluetoothGatt bluetoothGatt = gatt;
        gatt = null;
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (RuntimeException error) {
            }
            try {
                bluetoothGatt.close();
            } catch (RuntimeException error) {
            }
        }
    }

    public final void cancelSelectorRetry() {
        if (selectorRetry != null) {
            handler.removeCallbacks(selectorRetry);
            selectorRetry = null;
        }
    }

    /**
     * Zeroes and drops the seed and both nonces, and resets both factory-reset flags.
     */
    public final void clearFactoryResetInputs() {
        if (factoryResetSeed != null) Arrays.fill(factoryResetSeed, (byte) 0);
        if (factoryResetNonceA != null) Arrays.fill(factoryResetNonceA, (byte) 0);
        if (factoryResetNonceB != null) Arrays.fill(factoryResetNonceB, (byte) 0);
        factoryResetSeed = null;
        factoryResetNonceA = null;
        factoryResetNonceB = null;
        factoryResetProofSent = false;
        factoryResetPending = false;
    }

    /**
     * A generation is live only while the client is not idle, the value equals generation, and the
     * lease is still active at the current elapsed-realtime time.
     */
    public final boolean isCurrent(long sessionGeneration) {
        return !idle && sessionGeneration == generation && deadlineTimer != null
            && deadlineTimer.isActive(android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Also requires the exact BluetoothGatt object stored in gatt, so events from an earlier
     * connection are rejected.
     */
    public final boolean isActiveGatt(
        BluetoothGatt bluetoothGatt,
        long sessionGeneration) {
        return isCurrent(sessionGeneration) && bluetoothGatt != null && bluetoothGatt == gatt;
    }

    /**
     * Builds the label from bootstrap_ plus the lower-cased state name, for example
     * STATE_READING_STATUS gives bootstrap_reading_status, and logs it with currentOperation.
     */
    public final void logState(String event, int eventState, int severity, int failure, String detail) {
        StringBuilder label = new StringBuilder("bootstrap_");
        String stateName;
        switch (eventState) {
            case STATE_IDLE:
                stateName = "IDLE";
                break;
            case STATE_SEARCHING:
                stateName = "SEARCHING";
                break;
            case STATE_CONNECTING:
                stateName = "CONNECTING";
                break;
            case STATE_DISCOVERING:
                stateName = "DISCOVERING";
                break;
            case STATE_REQUESTING_MTU:
                stateName = "REQUESTING_MTU";
                break;
            case STATE_WRITING_TLS_SELECTOR:
                stateName = "WRITING_TLS_SELECTOR";
                break;
            case STATE_READING_TLS_CHALLENGE:
                stateName = "READING_TLS_CHALLENGE";
                break;
            case STATE_WRITING_TLS_PROOF:
                stateName = "WRITING_TLS_PROOF";
                break;
            case STATE_READING_TLS_RESPONSE:
                stateName = "READING_TLS_RESPONSE";
                break;
            case STATE_WRITING_BOOTSTRAP_ARM:
                stateName = "WRITING_BOOTSTRAP_ARM";
                break;
            case STATE_WRITING_PRIMARY_RECOVERY_PROOF:
                stateName = "WRITING_PRIMARY_RECOVERY_PROOF";
                break;
            case STATE_WRITING_FACTORY_RESET_PROOF:
                stateName = "WRITING_FACTORY_RESET_PROOF";
                break;
            case STATE_WAITING_BOOTSTRAP_CONFIRMATION:
                stateName = "WAITING_BOOTSTRAP_CONFIRMATION";
                break;
            case STATE_WRITING_SELECTOR:
                stateName = "WRITING_SELECTOR";
                break;
            case STATE_READING_FACTORY_RESET_CHALLENGE:
                stateName = "READING_FACTORY_RESET_CHALLENGE";
                break;
            case STATE_READING_STATUS:
                stateName = "READING_STATUS";
                break;
            case STATE_WAITING_FACTORY_RESET_CONFIRMATION:
                stateName = "WAITING_FACTORY_RESET_CONFIRMATION";
                break;
            // Any code outside 1 to 17 throws a NullPointerException here.
            default:
                throw null;
        }
        BleDiagnosticLog.logOperationEvent(
            event,
            label.append(stateName.toLowerCase(Locale.ROOT)).toString(),
            currentOperation(),
            0,
            severity,
            false,
            false,
            0,
            failure,
            0,
            detail,
            null);
    }

    /**
     * Returns null when the gatt, the service or the characteristic is absent; callers treat null
     * as failure 9.
     */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt bluetoothGatt, UUID uuid) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /**
     * Cancels the watchdog and closes the lease, leaving deadlineTimer null, so isCurrent is false
     * afterwards.
     */
    public final void releaseTimer() {
        if (watchdog != null) {
            handler.removeCallbacks(watchdog);
            watchdog = null;
        }
        if (deadlineTimer != null) {
            deadlineTimer.close();
            deadlineTimer = null;
        }
    }

    /**
     * Uses a single filter for advertisements whose service data under serviceUuid starts with the
     * byte 3; start passes it to startScan.
     */
    public static List scanFilters() {
        ScanFilter filter = new ScanFilter.Builder()
            .setServiceData(
                new ParcelUuid(serviceUuid),
                new byte[] { 3 })
            .build();
        return Collections.singletonList(filter);
    }

}
