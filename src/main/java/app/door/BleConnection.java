package app.door;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.text.ErrorText;

/**
 * One BLE link to the door and the door exchanges run over it (unlock, check-in, status).
 *
 * <p>A one-shot link (manual operation, {@link #sendPlain}) scans for the door's service data,
 * connects, discovers the service, enables status notifications, negotiates the MTU and runs the
 * command. A persistent link ({@link #openGatt} + {@link #connect()}, the auto-unlock service's)
 * connects to a known device, reports "link ready" to its {@link ServiceLinkCallback} and then
 * runs commands on demand ({@link #sendCommand}).
 *
 * <p>Door exchange: the command selector ({@code FrameCodec.encode(cmd)}) is written to the
 * response characteristic; the challenge characteristic is read ({@code TimedPayload}: flags =
 * the command, time, 16-byte challenge); the request ({@code FrameCodec.encodeRequest}) is sealed
 * with the active credential key and wrapped ({@code FrameCodec.encodeEnvelope}), split into
 * MTU-sized frames ({@code FrameCodec.splitProofFrames}) and written to the response
 * characteristic; the door answers on the status characteristic (UTF-8 text, notified and
 * readable): {@code ACCEPTED}, a failure code name ({@link ErrorText#codeFor}), or anything else
 * while it is still working.
 *
 * <p>Results reach the {@link PluginResultSink} with the meanings every implementer agrees on:
 * onAccepted = confirmed success (with metrics), onUnconfirmed = result unconfirmed, onFailure =
 * failure code, onProgress = progress type (1 scanning ... 9 writing). On a persistent link the door's
 * {@code INTENT} status runs an unlock by itself; its outcome goes to the link's
 * ServiceLinkCallback (ActionTask on success, UnlockStatusTask 2 when unconfirmed, onLinkLost on
 * failure) and {@code DEPARTED} re-arms the wait for the next intent. Failure codes: 1 Bluetooth
 * unavailable, 2 Bluetooth off, 3 permission missing, 4 door not found, 5 link failed, 6 protocol
 * error, 7 local credential failed, 8 authentication failed, 9 rejected, 10 outside the attendance
 * window, 11 cooldown, 12 sensor blocked, 13 intent expired, 14 already unlocked for this cycle,
 * 15 door output failed, 16 timeout. All work runs on {@link #handler}; every callback and timer
 * carries the generation it was made for, so late ones are dropped.
 */
@SuppressLint("MissingPermission")
public final class BleConnection {
    public static final UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID challengeCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID responseCharacteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID statusCharacteristicUuid = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final List<UUID> knownServices = Collections.singletonList(serviceUuid);
    public static final String STATUS_ACCEPTED = "ACCEPTED";
    /** Sent by the door on a persistent link when the user asks to enter (auto unlock). */
    public static final String STATUS_INTENT = "INTENT";
    /** Sent by the door once the user has gone through after an auto unlock. */
    public static final String STATUS_DEPARTED = "DEPARTED";
    public static final int REQUESTED_MTU = 247;
    static final long STATUS_READ_TIMEOUT_MS = 2000L;
    static final long MTU_TIMEOUT_MS = 2000L;
    static final long LINK_TIMEOUT_MS = 15000L;
    static final long RECONNECT_BACKOFF_MS = 1000L;

    /** The process-wide shared (persistent) link, opened by the auto-unlock service. */
    public static BleConnection instance;

    public final Context context;
    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Object lock = new Object();
    public final Object stateLock = lock;
    public final SessionState sessionState = new SessionState();
    public final StatusNotificationPolicy notificationPolicy = new StatusNotificationPolicy();
    public final GattCallbackRelay relay = new GattCallbackRelay(this);
    public RecoveryWindow recoveryWindow = RecoveryWindow.empty();

    // BLE handles.
    public BluetoothDevice device;
    public BluetoothDevice connectedDevice;
    public BluetoothDevice scanDevice;
    public BluetoothGatt gatt;
    public BluetoothLeScanner scanner;
    public BleScanCallback scanCallback;
    public BluetoothGattCallback gattCallback;
    public List discovered = Collections.emptyList();
    public List<byte[]> chunks = Collections.emptyList();
    public int chunkIndex;
    public BluetoothGattCharacteristic pendingWriteCharacteristic;

    // Pending runnables.
    public ScanTimeoutTask scanTimeout;
    public OperationTimeoutTask operationTimeout;
    public DelayedConnectTask pendingConnect;
    public ReconnectTask reconnectTask;
    public RetryTask retryTask;
    public RetryTask postWriteDeadlineTask;
    public StatusReadTimeout statusReadTimeoutTask;
    public GattStepTask pendingStep;
    public GattTimeoutTask discoveryTimeout;
    public GattTimeoutTask gattTimeoutTask;
    public GattTimeoutTask gattTimeout;
    public WriteRetryTask pendingWrite;
    public Runnable closedAction;

    // Listeners.
    public ServiceLinkCallback linkCallback;
    public ServiceLinkCallback serviceLinkCallback;
    public ServiceLinkCallback linkOwner;
    public ServiceLinkCallback activeLink;
    public ServiceLinkCallback currentTarget;
    public PluginResultSink primaryListener;
    public PluginResultSink secondaryListener;
    public Object pendingIntent;

    // Link and operation flags.
    public boolean active, closed, closing, connected, connecting, discoveryStarted, failed, released;
    public boolean found, stopping, paired, notified, waiting, paused, restarting, scanActive;
    public boolean trustedScan, preauthStarted, preauthArmed, mtuRequested, mtuPending, manualRequest;
    public boolean notificationEnabled, statusBypassed, persistent, recoveryEnabled, persistentRecovery;
    public boolean viaBackgroundRequest, transportConnected, signingInProgress, signatureDone;
    public boolean selectorPending, challengePending, linkOpen, resultSent, terminalPending;
    public boolean awaitingWriteConfirmation, persistentReconnect, autoRetry, autoConnect;
    public boolean backgroundAttempt, doorFlag, gattConnected, servicesReady, linkConnected, gattReady;
    public boolean pendingCheckin, recovering, bindActive, retryPending, autoUnlock;

    // Counters and stamps.
    public int retryCount, linkState, mtu = 23, challengeStage = 3, pendingWriteKind, pendingReadKind;
    public int pendingStatus, phase, attemptEpoch, bypassRssi, preauthRssi, lastSeenFlags, rssi, stage;
    public int command = -1, writeAttempts, statusRetries;
    public long generation, scanGeneration, gattGeneration, currentId, connectToken, activeToken;
    public long operationGeneration, reconnectGeneration, readGeneration, readRequestStamp;
    public long statusRequestGeneration, linkGeneration, linkToken, deadline, challengeId;
    public long operationStartedAt, linkStartedAt, writeCompletedAt, bindId, bindGeneration;
    public String pendingServiceUuid;
    public String lastStatus;
    public String cachedStatus;
    public String linkStatus;

    public BleConnection(Context context) {
        this.context = context;
        this.appContext = context.getApplicationContext();
        sessionState.current = BleConnectionState.empty();
    }

    // ------------------------------------------------------------------ shared link

    /** The shared persistent link of this process, if it is open for this application. */
    public static BleConnection getActive(Context context) {
        BleConnection shared = instance;
        if (shared == null || shared.closed || shared.appContext != context.getApplicationContext()) {
            return null;
        }
        return shared;
    }

    public static PairingStatusFlags parseAdvertisement(ScanResult result) {
        ScanRecord record = result == null ? null : result.getScanRecord();
        byte[] data = record == null ? null : record.getServiceData(new ParcelUuid(serviceUuid));
        return data == null ? null : FrameCodec.parseAdvertisement(data);
    }

    // ------------------------------------------------------------------ operations

    /** Fresh link: scan, connect, authenticate and run {@code cmd} (0 unlock, 9 check-in). */
    public void sendPlain(int cmd, PluginResultSink sink) {
        beginOperation(cmd, sink);
        closed = false;
        manualRequest = true;
        trustedScan = true;
        paused = true;
        reportProgress(1);
        scheduleTimeout(LINK_TIMEOUT_MS);
        handler.post(new ScanStartTask(this, 0));
    }

    /** Runs {@code cmd} (2 unlock, 9 check-in) on this ready link. */
    public void sendCommand(int cmd, PluginResultSink sink) {
        if (!isLinkReady()) throw new IllegalStateException("BLE_LINK_NOT_READY");
        beginOperation(cmd, sink);
        scheduleTimeout(LINK_TIMEOUT_MS);
        writeSelector(gatt);
    }

    /** Opens this object as the persistent link reporting to {@code callback}; null when busy. */
    public BleConnection openGatt(Object unused, ServiceLinkCallback callback) {
        if (isOperationPending() || connecting) return null;
        closed = false;
        released = false;
        persistent = true;
        recoveryEnabled = true;
        persistentReconnect = true;
        autoConnect = false;
        backgroundAttempt = false;
        setLinkCallback(callback);
        generation = nextId();
        currentId = generation;
        scanGeneration = generation;
        instance = this;
        return this;
    }

    public void connect() {
        connect(0, false);
    }

    public void connect(int attempt, boolean reconnect) {
        if (closed || device == null) return;
        if (pendingConnect != null) handler.removeCallbacks(pendingConnect);
        pendingConnect = null;
        BluetoothGatt previous = gatt;
        gatt = null;
        if (previous != null) previous.close();
        gattGeneration = nextId();
        linkToken = gattGeneration;
        attemptEpoch = attempt;
        connecting = true;
        active = true;
        transportConnected = false;
        gattConnected = false;
        discoveryStarted = false;
        servicesReady = false;
        gattReady = false;
        linkConnected = false;
        mtuRequested = false;
        mtuPending = false;
        statusBypassed = false;
        linkStartedAt = SystemClock.elapsedRealtime();
        setStatus(reconnect ? "reconnecting" : "connecting");
        reportProgress(reconnect ? 5 : 2);
        // A scan restart drops the callback, so each connection gets one posting to handler.
        if (gattCallback == null) gattCallback = new GattDelegateHolder(this, relay);
        try {
            gatt = BleHelper.connectGattAutoConnect(device, context, autoConnect, gattCallback, handler);
        } catch (SecurityException denied) {
            gatt = null;
        }
        if (gatt == null) {
            failConnection(-1, 5);
            return;
        }
        startTimeout(LINK_TIMEOUT_MS);
    }

    public void reconnect() {
        retryCount++;
        reconnectGeneration = nextId();
        connect(retryCount, true);
    }

    /** A direct link dropped with recovery on: reconnect after a short back-off. */
    public void reconnectDirectly() {
        // After three failed attempts the link is given up and the service is told.
        if (device == null || retryCount >= 3) {
            failConnection(-1, 5);
            return;
        }
        if (reconnectTask != null) handler.removeCallbacks(reconnectTask);
        reconnectGeneration = nextId();
        reconnectTask = new ReconnectTask(this, generation, reconnectGeneration, retryCount + 1);
        handler.postDelayed(reconnectTask, RECONNECT_BACKOFF_MS);
    }

    /**
     * The link dropped after a frame of the signed request went out but before the door took the
     * last one: connect again once and read the status to learn what the door did.
     */
    public void reconnectForRecovery() {
        if (device == null || retryCount >= 1) {
            awaitingWriteConfirmation = false;
            deliverUnconfirmed();
            return;
        }
        recovering = true;
        retryCount++;
        reportProgress(6);
        pendingConnect = new DelayedConnectTask(this, connectToken, retryCount, true);
        handler.postDelayed(pendingConnect, 200L);
    }

    /** Ends the link; {@code onClosed} runs once the GATT handle is closed. */
    public void disconnect(Runnable onClosed) {
        endLink(true);
        if (onClosed != null) handler.post(onClosed);
    }

    /** Gives the persistent link up (the door or a maintenance session takes the radio). */
    public void release(Runnable onClosed) {
        released = true;
        disconnect(onClosed);
    }

    /** The door dropped the link: the GATT goes, the link stays current until the service releases it. */
    public void releaseDoorLink() {
        released = true;
        endLink(false);
    }

    /** Runs {@code action} once this link is closed (at once when it already is). */
    public void runWhenClosed(Runnable action) {
        if (closed) {
            action.run();
            return;
        }
        // Closing stops a scan or connect still in progress too; onGattClosed runs the action.
        closedAction = action;
        disconnect(null);
    }

    public void setReconnectMode(boolean reconnect) {
        persistentReconnect = reconnect;
        persistentRecovery = reconnect;
    }

    /** Cancels a pending auto-connect attempt that has not connected yet. */
    public void cancelAutoconnect(Object reason) {
        if (!autoConnect || gattConnected) return;
        autoConnect = false;
        BluetoothGatt pending = gatt;
        gatt = null;
        connecting = false;
        if (pending != null) pending.close();
    }

    public LinkResult createLinkResult(int status, BleConnectionState state) {
        BleConnectionState profile = state == null ? sessionState.current : state;
        return new LinkResult(0, profile, profile.cycleId, status, 0L, 0L);
    }

    // ------------------------------------------------------------------ predicates

    public boolean isLinkReady() {
        return !closed && gatt != null && gattReady && !isOperationPending() && pendingWriteKind == 0;
    }

    public boolean isBonded() {
        BluetoothDevice target = connectedDevice != null ? connectedDevice : device;
        try {
            return target != null && target.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (SecurityException denied) {
            return false;
        }
    }

    public boolean isWriteBusy() {
        return pendingWriteKind != 0 || signingInProgress || awaitingWriteConfirmation;
    }

    public boolean isOperationPending() {
        return command >= 0 && !sessionState.current.terminalDelivered;
    }

    public boolean isCurrent(long token) {
        return !closed && token != 0L && token == generation;
    }

    public boolean isCurrent(long request, long attempt, BluetoothGatt target) {
        return isCurrent(request) && attempt == gattGeneration && target != null && target == gatt;
    }

    public boolean isCurrentGatt(BluetoothGatt target) {
        return target != null && target == gatt && !closed;
    }

    public boolean isCurrentGeneration(long token) {
        return token != 0L && token == generation;
    }

    public boolean isCurrentLink(long token) {
        return gatt != null && token != 0L && token == linkToken;
    }

    public boolean isCurrentLink(long token, long operation, BluetoothGatt target) {
        return isCurrent(token) && operation == sessionState.operationGeneration && isCurrentGatt(target);
    }

    public boolean isCurrentOperation(long startedAt) {
        return startedAt == operationStartedAt && isOperationPending();
    }

    public boolean isCurrentRequest(long token) {
        return token != 0L && token == operationGeneration;
    }

    public boolean isActiveSession(long token) {
        return isCurrent(token) && persistent;
    }

    public boolean isActiveStep(long token, long attempt, BluetoothGatt target) {
        return isCurrent(token, attempt, target) && active;
    }

    public boolean isScanCurrent(long token) {
        return !closed && token == scanGeneration;
    }

    public boolean isWriteCurrent(long token, long operation, BluetoothGatt target) {
        return isCurrentLink(token, operation, target) && pendingWriteKind == 0;
    }

    public boolean isLinkGeneration(long token) {
        return token != 0L && token == linkGeneration && gattReady;
    }

    public boolean canProcess(long token) {
        return isCurrent(token) && !closing;
    }

    /** A manual command on a persistent link is still waiting for the door. */
    public boolean isManualPending() {
        return persistent && manualRequest && isOperationPending();
    }

    public long linkAgeMs() {
        return linkStartedAt == 0L ? 0L : SystemClock.elapsedRealtime() - linkStartedAt;
    }

    // ------------------------------------------------------------------ GATT flow

    public void requestConnectionPriority(BluetoothGatt target, int priority, String label) {
        boolean accepted;
        try {
            accepted = target.requestConnectionPriority(priority);
        } catch (SecurityException denied) {
            accepted = false;
        }
        setStatus((accepted ? "priority_" : "priority_refused_") + label);
    }

    public void setStatus(String status) {
        linkStatus = status;
        recordEvent(status);
    }

    /** Times out the current GATT step: failing, unless the next step replaced it in time. */
    public void startTimeout(long delayMs) {
        if (gattTimeout != null) handler.removeCallbacks(gattTimeout);
        gattTimeout = new GattTimeoutTask(this, generation, gatt, gattGeneration, 2);
        handler.postDelayed(gattTimeout, delayMs);
    }

    public void onGattTimeout() {
        recordEvent("gatt_timeout", "gatt_timeout", 0, 0, "stage=" + stage + ",status=" + linkStatus);
        failConnection(-1, 16);
    }

    public void failConnection(int status, int code) {
        if (closing) return;
        recordEvent("connection_failed", "connection_failed", 0, 0,
                "status=" + status + ",code=" + code + ",stage=" + stage);
        boolean submitted = sessionState.current.anyFrameSubmitted;
        boolean pending = isOperationPending();
        ServiceLinkCallback callback = linkCallback;
        endLink(!persistent);
        if (pending) {
            if (submitted) deliverUnconfirmed();
            else deliverFailure(code);
        } else if (callback != null) {
            callback.onLinkLost(code, createLinkResult(0, sessionState.current));
        }
    }

    /** After the status notification was enabled: read the first status unless it is bypassed. */
    public void readStatus(BluetoothGatt target) {
        if (!isCurrentGatt(target)) return;
        if (statusBypassed) {
            requestMtu(target);
            return;
        }
        if (!submitStatusRead(target, findCharacteristic(target, statusCharacteristicUuid), 2)) {
            failConnection(-1, 6);
        }
    }

    /** Turns notifications of {@code characteristic} on locally and reads it once (read kind). */
    public boolean enableNotifications(BluetoothGatt target, BluetoothGattCharacteristic characteristic, int readKind) {
        if (characteristic == null) return false;
        try {
            if (!target.setCharacteristicNotification(characteristic, true)) return false;
        } catch (SecurityException denied) {
            return false;
        }
        notificationEnabled = true;
        return submitStatusRead(target, characteristic, readKind);
    }

    /** Fallback when the first status read timed out: continue on notifications alone. */
    public boolean enableStatusNotifications(BluetoothGatt target) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(target, statusCharacteristicUuid);
        try {
            if (characteristic == null || !target.setCharacteristicNotification(characteristic, true)) return false;
        } catch (SecurityException denied) {
            return false;
        }
        notificationEnabled = true;
        notificationPolicy.activeMode = 1;
        statusBypassed = true;
        requestMtu(target);
        return true;
    }

    public void requestMtu(BluetoothGatt target) {
        if (mtuRequested) return;
        mtuRequested = true;
        mtuPending = true;
        setStatus("requesting_mtu");
        boolean submitted;
        try {
            submitted = target.requestMtu(REQUESTED_MTU);
        } catch (SecurityException denied) {
            submitted = false;
        }
        if (!submitted) {
            continueAfterMtu(target);
            return;
        }
        if (gattTimeoutTask != null) handler.removeCallbacks(gattTimeoutTask);
        gattTimeoutTask = new GattTimeoutTask(this, generation, target, gattGeneration, 1);
        handler.postDelayed(gattTimeoutTask, MTU_TIMEOUT_MS);
    }

    /** The link is set up: run the pending command, recover a result, or report the link ready. */
    public void continueAfterMtu(BluetoothGatt target) {
        if (!isCurrentGatt(target) || !mtuPending) return;
        mtuPending = false;
        if (gattTimeoutTask != null) handler.removeCallbacks(gattTimeoutTask);
        gattTimeoutTask = null;
        if (gattTimeout != null) handler.removeCallbacks(gattTimeout);
        gattTimeout = null;
        connecting = false;
        connected = true;
        gattConnected = true;
        servicesReady = true;
        gattReady = true;
        linkConnected = true;
        linkOpen = true;
        connectedDevice = device;
        linkGeneration = gattGeneration;
        finishDiscovery();
        if (recovering) {
            recovering = false;
            if (!submitStatusRead(target, findCharacteristic(target, statusCharacteristicUuid), 4)) {
                deliverUnconfirmed();
            }
            return;
        }
        if (isOperationPending()) {
            writeSelector(target);
            return;
        }
        retryCount = 0;
        ServiceLinkCallback callback = linkCallback;
        if (callback != null) {
            handler.post(new UnlockStatusTask(1, generation, callback, this,
                    createLinkResult(0, sessionState.current)));
        }
    }

    public void finishDiscovery() {
        if (discoveryTimeout != null) handler.removeCallbacks(discoveryTimeout);
        discoveryTimeout = null;
        pendingServiceUuid = null;
        linkState = 2;
    }

    /** Re-discovers the services of the current link (a step that timed out). */
    public void retryStep(BluetoothGatt target, int attempt) {
        attemptEpoch = attempt + 1;
        discoveryStarted = true;
        boolean submitted;
        try {
            submitted = target.discoverServices();
        } catch (SecurityException denied) {
            submitted = false;
        }
        if (!submitted) failConnection(-1, 6);
    }

    public boolean beginStep(BluetoothGatt target, BluetoothGattService service, int attempt) {
        if (service == null) return false;
        pendingStep = new GattStepTask(this, generation, target, gattGeneration, sessionState.current, attempt);
        handler.postDelayed(pendingStep, 250L);
        return true;
    }

    public void selectService(BluetoothGatt target, String uuid, int attempt, boolean notify, boolean read) {
        pendingServiceUuid = null;
        if (target.getService(UUID.fromString(uuid)) == null) failConnection(-1, 6);
    }

    /** Writes the command selector; its write confirmation leads to the challenge read. */
    public void writeSelector(BluetoothGatt target) {
        if (!isCurrentGatt(target)) {
            failConnection(-1, 5);
            return;
        }
        BluetoothGattCharacteristic response = findCharacteristic(target, responseCharacteristicUuid);
        if (response == null) {
            failConnection(-1, 6);
            return;
        }
        selectorPending = true;
        challengeStage = 3;
        sessionState.setStage(2);
        reportProgress(2);
        performWrite(target, response, FrameCodec.encode(command), 2);
    }

    public void proceedAfterWrite(BluetoothGatt target, int nextStage) {
        if (nextStage != 3 || !isCurrentGatt(target)) return;
        BluetoothGattCharacteristic challenge = findCharacteristic(target, challengeCharacteristicUuid);
        challengePending = true;
        challengeId = nextId();
        reportProgress(7);
        boolean submitted;
        try {
            submitted = challenge != null && target.readCharacteristic(challenge);
        } catch (SecurityException denied) {
            submitted = false;
        }
        if (!submitted) {
            challengePending = false;
            failConnection(-1, 6);
        }
    }

    /** The challenge arrived: build the request and sign it off the main thread. */
    public void onChallenge(BluetoothGatt target, byte[] value, int status) {
        challengePending = false;
        if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
            failConnection(status, 6);
            return;
        }
        TimedPayload challenge;
        try {
            challenge = FrameCodec.decodeTimedPayload(value);
        } catch (IllegalArgumentException malformed) {
            finishWithError(6);
            return;
        }
        if (challenge.flags != command || challenge.time == 0L) {
            finishWithError(6);
            return;
        }
        byte[] credentialId;
        byte[] request;
        try {
            byte[] doorUuid = AutoDoorUnlockSettings.getHexPrefBytes(appContext, "door_uuid");
            byte[] memberId = AutoDoorUnlockSettings.getMemberIdBytes(appContext);
            credentialId = AutoDoorUnlockSettings.getHexPrefBytes(appContext, "credential_id");
            request = FrameCodec.encodeRequest(challenge.flags, doorUuid, memberId, credentialId,
                    challenge.bytes, challenge.time);
        } catch (RuntimeException unavailable) {
            // Missing or malformed stored credentials: the local credential cannot be used.
            finishWithError(7);
            return;
        }
        sessionState.setStage(4);
        reportProgress(8);
        try {
            executor.execute(new ProofComputeTask(this, request, credentialId, challenge, generation,
                    target, deadline, sessionState.current));
        } catch (RejectedExecutionException stopped) {
            finishWithError(7);
        }
    }

    /** Writes the signed request frame by frame (write kind 3). */
    public void writeProof(BluetoothGatt target, byte[] frame) {
        try {
            chunks = FrameCodec.splitProofFrames(mtu, frame);
        } catch (IllegalArgumentException tooLong) {
            finishWithError(6);
            return;
        }
        chunkIndex = 0;
        signingInProgress = true;
        signatureDone = false;
        BleConnectionState current = sessionState.current;
        // From the first frame on the door may act, so a lost result is reported unconfirmed.
        sessionState.current = sessionState.newState(5, current.cycleId, current.attemptId, true, false, false);
        reportProgress(9);
        writeNextChunk(target);
    }

    public void writeNextChunk(BluetoothGatt target) {
        BluetoothGattCharacteristic response = findCharacteristic(target, responseCharacteristicUuid);
        if (response == null || chunkIndex >= chunks.size()) {
            failConnection(-1, 6);
            return;
        }
        performWrite(target, response, chunks.get(chunkIndex), 3);
    }

    public void performWrite(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] payload, int kind) {
        pendingWriteKind = kind;
        pendingWriteCharacteristic = characteristic;
        boolean submitted;
        try {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(payload);
            submitted = target.writeCharacteristic(characteristic);
        } catch (SecurityException denied) {
            submitted = false;
        }
        if (submitted) {
            writeAttempts = 0;
            return;
        }
        clearWriteState();
        // A busy stack refuses the write; it is tried again shortly, twice at most.
        if (writeAttempts++ < 2) {
            activeToken = nextId();
            pendingWrite = new WriteRetryTask(this, activeToken, generation, target, sessionState.operationGeneration,
                    sessionState.current, kind, pendingStatus, characteristic, payload);
            handler.postDelayed(pendingWrite, 100L);
        } else {
            writeAttempts = 0;
            handleWriteFailure(this, -1, kind);
        }
    }

    public void clearWriteState() {
        pendingWriteKind = 0;
        pendingWriteCharacteristic = null;
    }

    /** Submits a status read of {@code kind} (2 first status, 3 result, 4 recovery). */
    public boolean submitStatusRead(BluetoothGatt target, BluetoothGattCharacteristic characteristic, int kind) {
        if (characteristic == null || !isCurrentGatt(target)) return false;
        boolean submitted;
        try {
            submitted = target.readCharacteristic(characteristic);
        } catch (SecurityException denied) {
            submitted = false;
        }
        if (!submitted) return false;
        pendingReadKind = kind;
        readRequestStamp = nextId();
        readGeneration = generation;
        statusRequestGeneration = readRequestStamp;
        pendingStatus = kind;
        if (statusReadTimeoutTask != null) handler.removeCallbacks(statusReadTimeoutTask);
        statusReadTimeoutTask = new StatusReadTimeout(this, generation, target, sessionState.operationGeneration, kind,
                readRequestStamp, readGeneration, STATUS_READ_TIMEOUT_MS);
        handler.postDelayed(statusReadTimeoutTask, STATUS_READ_TIMEOUT_MS);
        return true;
    }

    public void finishPendingRead(boolean cancelTimeout) {
        pendingReadKind = 0;
        pendingStatus = 0;
        if (cancelTimeout && statusReadTimeoutTask != null) handler.removeCallbacks(statusReadTimeoutTask);
        statusReadTimeoutTask = null;
    }

    /** A result read timed out while notifications are on: keep waiting for the notification. */
    public boolean tryRecoverStatus(BluetoothGatt target) {
        return awaitingWriteConfirmation && notificationEnabled && postWriteDeadlineTask != null;
    }

    public void retryStatusRead(BluetoothGatt target, int kind, String reason) {
        if (statusRetries++ < 3
                && submitStatusRead(target, findCharacteristic(target, statusCharacteristicUuid), kind)) {
            recordEvent("status_read_retry", "status_read_retry", 0, 0, reason);
            return;
        }
        awaitingWriteConfirmation = false;
        deliverUnconfirmed();
    }

    public void scheduleRetry(BluetoothGatt target, long delayMs, String reason) {
        if (retryTask != null) handler.removeCallbacks(retryTask);
        retryTask = new RetryTask(this, generation, target, sessionState.operationGeneration, sessionState.current, 0);
        handler.postDelayed(retryTask, delayMs);
        recordEvent("status_retry_" + reason);
    }

    /** The last frame is written: wait for the door's result (notification or status read). */
    public static void completeSignature(BleConnection connection, BluetoothGatt target) {
        connection.awaitingWriteConfirmation = true;
        connection.writeCompletedAt = SystemClock.elapsedRealtime();
        connection.statusRetries = 0;
        connection.resultSent = true;
        Handler handler = connection.handler;
        if (connection.postWriteDeadlineTask != null) handler.removeCallbacks(connection.postWriteDeadlineTask);
        connection.postWriteDeadlineTask = new RetryTask(connection, connection.generation, target,
                connection.sessionState.operationGeneration, connection.sessionState.current, 1);
        handler.postDelayed(connection.postWriteDeadlineTask, 3000L);
        if (!connection.notificationEnabled) connection.scheduleRetry(target, 100L, "post_write");
        ServiceLinkCallback callback = connection.linkCallback;
        if (callback != null && connection.primaryListener == callback) {
            handler.post(new UnlockStatusTask(3, connection.generation, callback, connection,
                    connection.createLinkResult(0, connection.sessionState.current)));
        }
    }

    /** No result within the post-write deadline: the door may have acted. */
    public void failPendingWrite() {
        awaitingWriteConfirmation = false;
        deliverUnconfirmed();
    }

    public void handleStatusNotification(BluetoothGatt target, String status) {
        lastStatus = status;
        cachedStatus = status;
        handleDoorStatus(target, status, 1, 0);
    }

    /**
     * A door status (source 1 notification, 2 read of kind {@code readKind}): ACCEPTED or a
     * failure name ends a command in flight; anything else means the door is still working.
     */
    public void handleDoorStatus(BluetoothGatt target, String status, int source, int readKind) {
        String text = status == null ? "" : status.trim();
        int code = resultCode(text);
        if (readKind == 4) {
            // Recovery read after a lost link: a result the door did not report stays unconfirmed.
            if (STATUS_ACCEPTED.equals(text)) deliverSuccess(source);
            else if (code > 0) deliverFailure(code);
            else deliverUnconfirmed();
            return;
        }
        if (!isOperationPending()) {
            if (persistent && linkCallback != null && isLinkReady()) {
                if (STATUS_INTENT.equals(text)) {
                    beginOperation(2, null);
                    autoUnlock = true;
                    scheduleTimeout(LINK_TIMEOUT_MS);
                    writeSelector(target);
                } else if (STATUS_DEPARTED.equals(text)) {
                    reportProgress(3);
                }
            }
            return;
        }
        if (STATUS_ACCEPTED.equals(text)) {
            if (awaitingWriteConfirmation) deliverSuccess(source);
            return;
        }
        if (code > 0) {
            deliverFailure(code);
            return;
        }
        if (awaitingWriteConfirmation && source == 2) scheduleRetry(target, 100L, "pending");
    }

    /** The failure code whose name the door reported, or 0. */
    public static int resultCode(String status) {
        for (int code = 1; code <= 16; code++) {
            if (ErrorText.codeFor(code).equals(status)) return code;
        }
        return 0;
    }

    public static void handleWriteFailure(BleConnection connection, int status, int kind) {
        connection.recordEvent("write_failed", "write_failed", 0, 0, ErrorText.describeWrite(kind) + ",status=" + status);
        connection.signingInProgress = false;
        if (kind == 3 && connection.sessionState.current.anyFrameSubmitted
                && connection.chunkIndex + 1 >= connection.chunks.size()) {
            // The last frame may have reached the door although its confirmation failed.
            connection.deliverUnconfirmed();
            return;
        }
        connection.failConnection(status, kind == 3 ? 5 : 6);
    }

    public static boolean isPendingWriteCharacteristic(BleConnection connection, BluetoothGatt target,
            BluetoothGattCharacteristic characteristic) {
        return connection.isCurrentGatt(target) && connection.pendingWriteKind != 0 && characteristic != null
                && connection.pendingWriteCharacteristic != null
                && characteristic.getUuid().equals(connection.pendingWriteCharacteristic.getUuid());
    }

    public static String describeWriteTarget(BleConnection connection, BluetoothGattCharacteristic characteristic) {
        return "uuid=" + (characteristic == null ? null : characteristic.getUuid())
                + ",pending=" + ErrorText.describeWrite(connection.pendingWriteKind);
    }

    public static void handleCharacteristicRead(BleConnection connection, BluetoothGatt target,
            BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (!connection.isCurrentGatt(target) || characteristic == null) return;
        UUID uuid = characteristic.getUuid();
        if (challengeCharacteristicUuid.equals(uuid) && connection.challengePending) {
            connection.onChallenge(target, value, status);
            return;
        }
        if (!statusCharacteristicUuid.equals(uuid) || connection.pendingReadKind == 0) return;
        int kind = connection.pendingReadKind;
        connection.finishPendingRead(true);
        if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
            if (kind == 3 || kind == 4) connection.retryStatusRead(target, kind, "status=" + status);
            else connection.failConnection(status, 6);
            return;
        }
        String text = new String(value, StandardCharsets.UTF_8);
        connection.lastStatus = text;
        connection.cachedStatus = text;
        if (kind == 2) {
            // The first status only tells the door is there; a failure name it carries (for
            // example a cooldown) is reported to a command waiting on this link.
            int code = resultCode(text.trim());
            if (code > 0 && connection.isOperationPending()) connection.deliverFailure(code);
            else connection.requestMtu(target);
            return;
        }
        connection.handleDoorStatus(target, text, 2, kind);
    }

    public static void handleCharacteristicChanged(BleConnection connection, BluetoothGatt target,
            BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!connection.isCurrentGatt(target) || characteristic == null || value == null) return;
        if (!statusCharacteristicUuid.equals(characteristic.getUuid())) return;
        connection.handleStatusNotification(target, new String(value, StandardCharsets.UTF_8));
    }

    /** Releases {@code target} even when it is no longer the current handle. */
    public static void clearGatt(BleConnection connection, BluetoothGatt target) {
        if (target == null) return;
        if (target == connection.gatt) {
            connection.gatt = null;
            connection.markLinkDown();
        }
        try {
            target.close();
        } catch (RuntimeException ignored) {
        }
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt target, UUID uuid) {
        if (target == null) return null;
        for (BluetoothGattService service : target.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    public static BluetoothGattService findService(BluetoothGatt target, List<UUID> candidates) {
        if (target == null) return null;
        for (UUID uuid : candidates) {
            BluetoothGattService service = target.getService(uuid);
            if (service != null) return service;
        }
        return null;
    }

    // ------------------------------------------------------------------ operation end

    /** A frame went out and the time ran out: the door may have acted. */
    public void finishSubmitted() {
        deliverUnconfirmed();
    }

    public void failWith(int code) {
        deliverFailure(code);
    }

    public void finishWithError(int code) {
        if (isOperationPending() && sessionState.current.anyFrameSubmitted) deliverUnconfirmed();
        else if (isOperationPending()) deliverFailure(code);
        else failConnection(-1, code);
    }

    public void finishOperation(int status, int code) {
        recordEvent("operation_finished", "operation_finished", 0, 0, "status=" + status + ",code=" + code);
        finishWithError(code);
    }

    public void clearChallenge() {
        challengePending = false;
    }

    /** The command whose challenge timed out fails; the persistent link itself stays up. */
    public void abandonChallenge(long id) {
        if (id == challengeId) challengeId = 0L;
        deliverFailure(16);
    }

    public void setPhase(int value) {
        phase = value;
    }

    public void resetTimers() {
        Handler h = handler;
        if (operationTimeout != null) h.removeCallbacks(operationTimeout);
        if (scanTimeout != null) h.removeCallbacks(scanTimeout);
        if (retryTask != null) h.removeCallbacks(retryTask);
        if (postWriteDeadlineTask != null) h.removeCallbacks(postWriteDeadlineTask);
        if (statusReadTimeoutTask != null) h.removeCallbacks(statusReadTimeoutTask);
        if (gattTimeout != null) h.removeCallbacks(gattTimeout);
        if (gattTimeoutTask != null) h.removeCallbacks(gattTimeoutTask);
        if (pendingWrite != null) h.removeCallbacks(pendingWrite);
        operationTimeout = null;
        scanTimeout = null;
        retryTask = null;
        postWriteDeadlineTask = null;
        statusReadTimeoutTask = null;
        gattTimeout = null;
        gattTimeoutTask = null;
        pendingWrite = null;
        deadline = 0L;
    }

    // ------------------------------------------------------------------ scan

    public void reportError(int code) {
        recordEvent("scan_unavailable", "scan_unavailable", 0, 0, "code=" + code);
        scanActive = false;
        finishWithError(code);
    }

    /** Restarts the running scan setup with a fresh generation. */
    public void rescan() {
        stopScan(0);
        paused = true;
        handler.post(new ScanStartTask(this, 0));
    }

    /** (Re)arms the operation timer {@code delayMs} from now. */
    public void scheduleTimeout(long delayMs) {
        if (operationTimeout != null) handler.removeCallbacks(operationTimeout);
        deadline = SystemClock.elapsedRealtime() + delayMs;
        operationTimeout = new OperationTimeoutTask(this, operationStartedAt, operationGeneration, delayMs,
                SystemClock.elapsedRealtime(), SystemClock.uptimeMillis());
        handler.postDelayed(operationTimeout, delayMs);
    }

    public void onGattClosed() {
        markLinkDown();
        Runnable action = closedAction;
        closedAction = null;
        if (action != null) action.run();
    }

    /** Stops the scan; a reason other than 0 (4 no door found, 5 scan failed) fails the command. */
    public void stopScan(int reason) {
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        scanActive = false;
        if (scanTimeout != null) handler.removeCallbacks(scanTimeout);
        scanTimeout = null;
        if (callback != null && scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
            }
        }
        if (reason != 0) finishWithError(reason);
    }

    public void clearPending() {
        if (pendingConnect != null) handler.removeCallbacks(pendingConnect);
        pendingConnect = null;
        if (reconnectTask != null) handler.removeCallbacks(reconnectTask);
        reconnectTask = null;
    }

    public void setStage(int value) {
        stage = value;
    }

    // ------------------------------------------------------------------ logging

    public void recordEvent(String event, String detailName, int first, int second, String detail) {
        recordEvent(event + ":" + detailName + (detail == null ? "" : " " + detail));
    }

    public void recordEvent(String event) {
        Log.d("BleConnection", event);
    }

    public void recordOutcome(String outcome) {
        recordEvent("outcome:" + outcome);
    }

    // ------------------------------------------------------------------ internals

    static long nextId() {
        return SessionState.idSource.incrementAndGet();
    }

    void setLinkCallback(ServiceLinkCallback callback) {
        linkCallback = callback;
        serviceLinkCallback = callback;
        linkOwner = callback;
        activeLink = callback;
        currentTarget = callback;
    }

    /** Starts a new command: a fresh operation generation and state at stage 2. */
    void beginOperation(int cmd, PluginResultSink sink) {
        if (isOperationPending()) throw new IllegalStateException("BLE_BUSY");
        command = cmd;
        primaryListener = sink;
        autoUnlock = false;
        pendingCheckin = cmd == 9;
        terminalPending = false;
        awaitingWriteConfirmation = false;
        signingInProgress = false;
        signatureDone = false;
        resultSent = false;
        recovering = false;
        retryCount = 0;
        statusRetries = 0;
        writeAttempts = 0;
        chunks = Collections.emptyList();
        chunkIndex = 0;
        if (!persistent || generation == 0L) {
            generation = nextId();
            currentId = generation;
            scanGeneration = generation;
        }
        operationGeneration = nextId();
        operationStartedAt = operationGeneration;
        connectToken = operationGeneration;
        sessionState.sessionGeneration = generation;
        sessionState.operationGeneration = operationGeneration;
        long cycleId = System.currentTimeMillis();
        sessionState.current = new BleConnectionState(generation, operationGeneration, cmd == 9 ? 9 : 1,
                cycleId, Long.toHexString(operationGeneration), false, false, false, 2);
    }

    void reportProgress(int type) {
        BleConnectionState current = sessionState.current;
        LinkResult config = new LinkResult(type, current, 0L, 1, 0L, deadline);
        PluginResultSink sink = primaryListener;
        if (sink != null && isOperationPending()) {
            handler.post(new SessionCallbackTask(this, generation, sink, config, current, 0));
        }
        ServiceLinkCallback callback = linkCallback;
        if (callback != null && sink != callback) {
            handler.post(new UnlockStatusTask(0, generation, callback, this, config));
        }
    }

    UnlockMetrics metrics(int source) {
        long confirmation = writeCompletedAt == 0L ? 0L : SystemClock.elapsedRealtime() - writeCompletedAt;
        return new UnlockMetrics(confirmation, mtu, chunks.size(), source);
    }

    void deliverSuccess(int source) {
        if (!isOperationPending()) return;
        BleConnectionState state = sessionState.finish(7);
        UnlockMetrics result = metrics(source);
        boolean auto = autoUnlock;
        PluginResultSink sink = endOperation();
        if (sink != null) {
            terminalPending = true;
            handler.post(new DeferredCallback(this, operationGeneration, sink, state, result, 0));
        } else if (auto && linkCallback != null) {
            handler.post(new ActionTask(this, generation, linkCallback, createLinkResult(0, state), result, 0));
            reportProgress(4);
        }
        afterOperation();
    }

    void deliverUnconfirmed() {
        if (!isOperationPending()) return;
        BleConnectionState state = sessionState.finish(9);
        PluginResultSink sink = endOperation();
        if (sink != null) handler.post(new DelayedActionRunnable(this, generation, sink, state, 0));
        ServiceLinkCallback callback = linkCallback;
        if (callback != null && sink != callback) {
            handler.post(new UnlockStatusTask(2, generation, callback, this, createLinkResult(2, state)));
        }
        afterOperation();
    }

    void deliverFailure(int code) {
        if (!isOperationPending()) return;
        BleConnectionState state = sessionState.finish(8);
        boolean auto = autoUnlock;
        PluginResultSink sink = endOperation();
        if (sink != null) handler.post(new DeferredOperationTask(this, generation, sink, code, state, 1));
        ServiceLinkCallback callback = linkCallback;
        if (auto && callback != null) {
            // A refused auto unlock ends the link; the service shows the failure and scans again.
            endLink(true);
            callback.onLinkLost(code, createLinkResult(0, state));
            return;
        }
        afterOperation();
    }

    PluginResultSink endOperation() {
        PluginResultSink sink = primaryListener;
        primaryListener = null;
        autoUnlock = false;
        command = -1;
        manualRequest = false;
        challengePending = false;
        signingInProgress = false;
        awaitingWriteConfirmation = false;
        resetTimers();
        return sink;
    }

    /** A one-shot link ends with its command; a persistent link stays up for the next one. */
    void afterOperation() {
        if (!persistent) endLink(true);
    }

    void markLinkDown() {
        connected = false;
        connecting = false;
        gattConnected = false;
        transportConnected = false;
        servicesReady = false;
        gattReady = false;
        linkConnected = false;
        linkOpen = false;
        mtuPending = false;
        linkToken = 0L;
        clearWriteState();
        finishPendingRead(true);
    }

    /** Stops scan and timers and closes the GATT handle; {@code close} also ends this object. */
    void endLink(boolean close) {
        closing = true;
        try {
            if (scanActive) stopScan(0);
            clearPending();
            if (operationTimeout != null) handler.removeCallbacks(operationTimeout);
            operationTimeout = null;
            if (gattTimeout != null) handler.removeCallbacks(gattTimeout);
            gattTimeout = null;
            if (gattTimeoutTask != null) handler.removeCallbacks(gattTimeoutTask);
            gattTimeoutTask = null;
            if (retryTask != null) handler.removeCallbacks(retryTask);
            retryTask = null;
            if (postWriteDeadlineTask != null) handler.removeCallbacks(postWriteDeadlineTask);
            postWriteDeadlineTask = null;
            BluetoothGatt closingGatt = gatt;
            gatt = null;
            if (closingGatt != null) {
                try {
                    closingGatt.disconnect();
                } catch (RuntimeException ignored) {
                }
                closingGatt.close();
            }
            active = false;
            if (close) {
                closed = true;
                if (instance == this && !persistent) instance = null;
            }
        } finally {
            closing = false;
        }
        onGattClosed();
    }
}
