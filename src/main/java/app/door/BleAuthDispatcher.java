/*
 * Acts as one callback object whose kind, target and payload decide what it does. onResult with
 * kind 0 opens a SoftAp BLE session for a DoorOtaSession. It loads stored credentials, requires a
 * bonded device and starts a GATT connection. onResult with any other kind runs root activation.
 * It loads or creates a bootstrap key record under CredentialStore.LOCK, validates the Wi-Fi
 * credentials, builds a proof, takes a radio lease, arms timers and starts a BLE scan.
 * reportFailure posts an error reply to a DoorOtaSession's handler, and onMethodCall gates a
 * wrapped CommandHandler on the host activity's state.
 */
package app.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;
import app.messaging.CommandHandler;
import common.LeaseHandle;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BleAuthDispatcher implements ElapsedCallback, CommandHandler, LongResultCallback {
    /**
     * Only onResult reads kind: 0 selects the door OTA branch and every other value selects root
     * activation.
     */
    public final int kind;
    /**
     * The type of target depends on the use: DoorOtaSession for kind 0 and reportFailure,
     * RootSession for activation, PluginHost for onMethodCall.
     */
    public final AutoCloseable target;
    /**
     * The type of payload also depends on the use: the expected nonce bytes for kind 0, a map with
     * "ssid" and "password" for activation, a MethodResult for reportFailure, and the wrapped
     * CommandHandler for onMethodCall.
     */
    public final Object payload;

    public BleAuthDispatcher(AutoCloseable target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onResult(long operationId) {
        // Every Throwable from either branch is rethrown unchanged through sneakyThrow. Checked
        // exceptions from credential storage therefore reach the caller even though onResult
        // declares none.
        try {
            switch (this.kind) {
                case 0: {
                    DoorOtaSession session = (DoorOtaSession) this.target;
                    byte[] expectedNonce = (byte[]) this.payload;
                    // A device is used only while the session's operation is still current and
                    // connected. Otherwise the call ends with BLE_AUTH_REQUIRED before any BLE
                    // work starts.
                    BluetoothDevice device = session.operation.isCurrent() && session.operation.connected
                            ? session.operation.device
                            : null;
                    if (device == null) {
                        session.fail(operationId, "BLE_AUTH_REQUIRED");
                        return;
                    }
                    // The nonce is stored on the session and also given to the
                    // DoorOperationCallback, so both hold the value this connection must match.
                    session.expectedNonce = expectedNonce;
                    Context appContext = session.appContext;
                    Handler handler = session.handler;
                    OperationCheck operationCheck = new OperationCheck(session, operationId);
                    DoorOperationCallback callback = new DoorOperationCallback(session, operationId, expectedNonce);
                    SoftApBleSession bleSession = new SoftApBleSession(appContext, handler, device, operationCheck, callback);
                    // The new BLE session is installed on the DoorOtaSession before any later step
                    // can call its fail method.
                    session.softApSession = bleSession;
                    BluetoothDevice bluetoothDevice = bleSession.device;
                    Context context = bleSession.context;
                    try {
                        // Credential id, door UUID and member-derived key are read before the bond
                        // check. Any exception while reading them ends the session with
                        // CREDENTIAL_UNAVAILABLE and no GATT connection is attempted.
                        bleSession.credentialId = AutoDoorUnlockSettings.getHexPrefBytes(context, "credential_id");
                        bleSession.doorUuid = AutoDoorUnlockSettings.getHexPrefBytes(context, "door_uuid");
                        bleSession.deviceKey = AutoDoorUnlockSettings.getMemberIdBytes(context);
                    } catch (Exception e) {
                        bleSession.fail("CREDENTIAL_UNAVAILABLE");
                        return;
                    }
                    // Only an already bonded device proceeds. This path never starts bonding.
                    if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        bleSession.fail("SOFTAP_BLE_UNAVAILABLE");
                        return;
                    } else {
                        // The timeout is armed before connectGatt is called.
                        bleSession.armTimeout();
                        try {
                            // The connection uses autoConnect false and LE transport, with
                            // bleSession as the GATT callback. A non-null handle hands control to
                            // those callbacks. A null handle or a SecurityException ends with
                            // SOFTAP_BLE_UNAVAILABLE.
                            if ((bleSession.gatt = bluetoothDevice.connectGatt(context, false, bleSession, BluetoothDevice.TRANSPORT_LE)) != null) {
                                return;
                            }
                        } catch (SecurityException e) {
                            bleSession.fail("SOFTAP_BLE_UNAVAILABLE");
                            return;
                        }
                        bleSession.fail("SOFTAP_BLE_UNAVAILABLE");
                        return;
                    }
                }
                default: {
                    RootSession rootSession = (RootSession) this.target;
                    Map map = (Map) this.payload;
                    String ssid = (String) map.get("ssid");
                    String password = (String) map.get("password");
                    // The activation grant is checked before any key material or stored record is
                    // read.
                    rootSession.requireGrant("activation");
                    // These 16 random bytes become the new record id only when no bootstrap record
                    // exists yet.
                    byte[] randomSeed = new byte[16];
                    new SecureRandom().nextBytes(randomSeed);
                    KeyConfig store = (KeyConfig) rootSession.platformBridge.handler;
                    byte[] doorUuid = rootSession.credentials.getDoorUuid();
                    Object lock = CredentialStore.LOCK;
                    PairingNetwork pairingNetwork;
                    // Reading or creating the bootstrap record and its key happens under
                    // CredentialStore.LOCK so two activations cannot create competing bootstrap keys.
                    synchronized (lock) {
                        byte[] doorDigest = CredentialStore.requireBytes(16, doorUuid);
                        Map record = store.loadPendingMap("bootstrap");
                        // When a stored bootstrap record exists, it is reused only if no binding
                        // exists and the record matches this door. No recovery record, staged
                        // pairing or staged data may be present. The staged key pair's public key
                        // must equal the stored one.
                        if (record != null) {
                            KeyConfig.requireMissingBinding(CredentialStore.readCredentials((Context) store.state),
                                    ((CredentialStore) store.owner).parseStoredBinding(), false);
                            KeyConfig.checkNativeBootstrap(record, doorDigest);
                            if (store.loadPendingMap("recovery") != null
                                    || ((CredentialStore) store.owner).readRecord("staged_pairing_v1") != null
                                    || AutoDoorUnlockSettings.hasStagedData((Context) store.state)) {
                                KeyConfig.fail("bootstrap");
                                throw null;
                            }
                            KeyConfig bootstrapKey = AutoDoorUnlockSettings.getStagedRecoveryKeyPair((Context) store.state);
                            byte[] storedDigest = store.publicKeyOf("bootstrap");
                            byte[] keyValue = (byte[]) bootstrapKey.owner;
                            if (!Arrays.equals(storedDigest, Arrays.copyOf(keyValue, keyValue.length))) {
                                KeyConfig.fail("bootstrap");
                                throw null;
                            }
                            byte[] recordId = (byte[]) record.get("id");
                            KeyConfig.checkNativeBootstrap(record, doorDigest);
                            pairingNetwork = new PairingNetwork(recordId, doorDigest, bootstrapKey);
                        } else {
                            // In the new-record branch the third argument to requireMissingBinding
                            // is true when any leftover state exists. That covers a recovery
                            // record, a staged pairing, listed credentials, a staged alias
                            // preference or staged data. The reuse branch passes false.
                            KeyConfig.requireMissingBinding(CredentialStore.readCredentials((Context) store.state),
                                    ((CredentialStore) store.owner).parseStoredBinding(),
                                    store.loadPendingMap("recovery") != null
                                            || ((CredentialStore) store.owner).readRecord("staged_pairing_v1") != null
                                            || !AutoDoorUnlockSettings.listCredentials((Context) store.state).isEmpty()
                                            || ((Context) store.state)
                                                    .getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE)
                                                    .contains("staged_recovery_alias")
                                            || AutoDoorUnlockSettings.hasStagedData((Context) store.state));
                            byte[] recordId = CredentialStore.requireBytes(16, randomSeed);
                            KeyConfig bootstrapKey = AutoDoorUnlockSettings.createBootstrapKey((Context) store.state);
                            try {
                                // The key is saved before the record that refers to it. The record
                                // takes the staged alias from preferences, or an empty alias when
                                // the preference is missing, and starts with
                                // configurationMayHaveDispatched false.
                                AutoDoorUnlockSettings.saveBootstrapKey((Context) store.state, bootstrapKey);
                                String alias = ((Context) store.state)
                                        .getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE)
                                        .getString("staged_recovery_alias", "");
                                Map newRecord = new LinkedHashMap<>();
                                newRecord.put("id", recordId);
                                newRecord.put("nativeAlias", alias);
                                newRecord.put("nativeBootstrap", Boolean.TRUE);
                                newRecord.put("nativeDoorUuid", doorDigest);
                                newRecord.put("configurationMayHaveDispatched", Boolean.FALSE);
                                store.storeJsonState(KeyConfig.stageRecordKey("bootstrap"), newRecord);
                                CredentialStore.recordInvalid();
                                // The public key is read back through the stored record and
                                // compared with the created key. A mismatch throws, which sends
                                // control to the cleanup below.
                                byte[] storedDigest = store.publicKeyOf("bootstrap");
                                byte[] keyValue = (byte[]) bootstrapKey.owner;
                                if (!Arrays.equals(storedDigest, Arrays.copyOf(keyValue, keyValue.length))) {
                                    throw new IllegalStateException();
                                }
                                pairingNetwork = new PairingNetwork(recordId, doorDigest, bootstrapKey);
                            } catch (Exception e) {
                                // Drop the freshly created key unless a bootstrap record now refers to it.
                                try {
                                    // The new key is discarded only when no bootstrap record was
                                    // stored. If the record write succeeded and a later step
                                    // failed, the key is kept because the record refers to it. A
                                    // cleanup failure is attached as suppressed and the original
                                    // exception is rethrown.
                                    if (store.loadJsonState(KeyConfig.stageRecordKey("bootstrap")) == null) {
                                        AutoDoorUnlockSettings.discardStagedRecovery((Context) store.state, bootstrapKey);
                                    }
                                } catch (Exception cleanupFailure) {
                                    e.addSuppressed(cleanupFailure);
                                }
                                throw e;
                            }
                        }
                    }
                    // Session validity is checked after the lock is released. If the scope changed
                    // meanwhile, the operation aborts with ROOT_SCOPE_CHANGED and pendingNetwork
                    // is left as it was, though any staged record stays stored.
                    if (!rootSession.isSessionValid(operationId)) {
                        rootSession.abortOperation(operationId, "ROOT_SCOPE_CHANGED");
                        return;
                    }
                    rootSession.pendingNetwork = pairingNetwork;
                    KeyConfig pairing = (KeyConfig) pairingNetwork.handler;
                    // A new LeaseHandle replaces the session's active one, and its transport is
                    // the client configured below.
                    LeaseHandle handle = rootSession.activeSession = new LeaseHandle(rootSession.appContext);
                    RootCredentialQr rootCredentialQr = rootSession.credentials;
                    FirstWifiAttempt attempt = new FirstWifiAttempt(rootSession, operationId, pairingNetwork, pairing);
                    BleBootstrapClient bleBootstrapClient = handle.transport;
                    Context context = bleBootstrapClient.context;
                    bleBootstrapClient.reset();
                    bleBootstrapClient.offerSent = false;
                    // A missing credential QR or pairing key fails with code 6, the same code used
                    // for invalid Wi-Fi input and proof errors.
                    if (rootCredentialQr == null || pairing == null) {
                        attempt.fail(6);
                        return;
                    }
                    try {
                        // A null or empty SSID or password is rejected. Any exception in this
                        // block, including one from bindPair, clears the client's buffers and
                        // fails with code 6, so SSID bytes already stored on the client are not
                        // left behind.
                        if (ssid == null) {
                            throw new IllegalArgumentException("WIFI_BOOTSTRAP_CONFIG_INVALID");
                        }
                        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
                        if (ssidBytes.length == 0) {
                            Arrays.fill(ssidBytes, (byte) 0);
                            throw new IllegalArgumentException("WIFI_BOOTSTRAP_CONFIG_INVALID");
                        }
                        bleBootstrapClient.ssid = ssidBytes;
                        if (password == null) {
                            throw new IllegalArgumentException("WIFI_BOOTSTRAP_CONFIG_INVALID");
                        }
                        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                        if (passwordBytes.length == 0) {
                            Arrays.fill(passwordBytes, (byte) 0);
                            throw new IllegalArgumentException("WIFI_BOOTSTRAP_CONFIG_INVALID");
                        }
                        bleBootstrapClient.password = passwordBytes;
                        MessageCodec.bindPair(bleBootstrapClient.ssid, passwordBytes);
                    } catch (Exception e) {
                        bleBootstrapClient.clearBuffers();
                        attempt.fail(6);
                        return;
                    }
                    bleBootstrapClient.attempt = attempt;
                    bleBootstrapClient.expectedDeviceId = rootCredentialQr.getDoorUuid();
                    bleBootstrapClient.bootstrapKey = pairing;
                    // A fresh 16-byte client nonce is drawn from the client's own random source
                    // for every activation.
                    bleBootstrapClient.clientNonce = new byte[16];
                    bleBootstrapClient.random.nextBytes(bleBootstrapClient.clientNonce);
                    try {
                        // The proof covers the credential, the constant 10, the client nonce and
                        // the validated bootstrap public key. A RuntimeException here clears
                        // buffers and fails with code 6.
                        bleBootstrapClient.armProof = BootstrapProof.buildProof(
                                rootCredentialQr, 10, bleBootstrapClient.clientNonce,
                                P256PublicKeyValidator.validatePublicKey(
                                        (byte[]) pairing.owner));
                    } catch (RuntimeException runtimeException) {
                        bleBootstrapClient.clearBuffers();
                        attempt.fail(6);
                        return;
                    }
                    bleBootstrapClient.attempt = attempt;
                    bleBootstrapClient.idle = false;
                    MainHandler mainHandler = bleBootstrapClient.dispatcher;
                    // The deadline is 60 seconds from elapsedRealtime, and the timeout task below
                    // uses the same 60000 ms delay.
                    bleBootstrapClient.deadline = SystemClock.elapsedRealtime() + 60000L;
                    bleBootstrapClient.retries = 0;
                    // Each activation takes the next generation, and pending tasks are cancelled
                    // before the new timers are posted. The timers and scan callback carry this
                    // generation, as does every failIfCurrent below.
                    long generation = bleBootstrapClient.generation + 1L;
                    bleBootstrapClient.generation = generation;
                    bleBootstrapClient.cancelPending();
                    String leaseName = bleBootstrapClient.name;
                    long deadline = bleBootstrapClient.deadline;
                    // This call takes a preemptible lease of kind 2 under the client's name.
                    // acquireLease throws when the name fails its pattern or when the generation
                    // is not above the last one seen for that name, and that exception leaves
                    // onResult unhandled.
                    RadioLease lease = RadioLeaseManager.INSTANCE.acquireLease(2, generation, deadline, leaseName, true);
                    RadioTelemetry.recordSignal(lease);
                    bleBootstrapClient.keepAlive = new LeaseHandle(5, lease);
                    // Two tasks are posted for this generation: a kind 1 task after 250 ms and a
                    // kind 0 task after 60000 ms. mainHandler is the same dispatcher, so both go
                    // to one handler.
                    RadioTimeoutTask setupTask = bleBootstrapClient.timeoutTask =
                            new RadioTimeoutTask(bleBootstrapClient, generation, 1);
                    bleBootstrapClient.dispatcher.handler.postDelayed(setupTask, 250L);
                    RadioTimeoutTask radioTimeoutTask = new RadioTimeoutTask(bleBootstrapClient, generation, 0);
                    mainHandler.handler.postDelayed(radioTimeoutTask, 60000L);
                    BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager == null
                            ? null
                            : bluetoothManager.getAdapter();
                    // The failure codes map to causes as follows. No adapter or no BLE feature
                    // gives 1, and Bluetooth off gives 2. Missing permissions give 3, checking
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12 on and
                    // ACCESS_FINE_LOCATION before that. No scanner gives 1. A SecurityException
                    // from startScan gives 3 and any other RuntimeException gives 5.
                    if (bluetoothAdapter != null
                            && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                        if (!bluetoothAdapter.isEnabled()) {
                            bleBootstrapClient.failIfCurrent(generation, 2);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
                                : ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            if ((bleBootstrapClient.scanner = bluetoothAdapter.getBluetoothLeScanner()) == null) {
                                bleBootstrapClient.failIfCurrent(generation, 1);
                            } else {
                                // State 2 and the scanning flag are set before startScan, so they
                                // are already set when startScan throws.
                                bleBootstrapClient.state = 2;
                                bleBootstrapClient.scanning = true;
                                bleBootstrapClient.scanCallback = new BleScanCallback(bleBootstrapClient, generation, 3);
                                try {
                                    bleBootstrapClient.scanner.startScan(
                                            BleBootstrapClient.createScanFilters(),
                                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                                            bleBootstrapClient.scanCallback);
                                } catch (SecurityException securityException) {
                                    bleBootstrapClient.failIfCurrent(generation, 3);
                                } catch (RuntimeException runtimeException) {
                                    bleBootstrapClient.failIfCurrent(generation, 5);
                                }
                            }
                        } else {
                            bleBootstrapClient.failIfCurrent(generation, 3);
                        }
                    } else {
                        bleBootstrapClient.failIfCurrent(generation, 1);
                    }
                    return;
                }
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * The reply is posted to the session's handler rather than sent on the caller's thread. A null
     * error reaches the MethodResult as success(null).
     */
    public final void reportFailure(String error) {
        DoorOtaSession session = (DoorOtaSession) this.target;
        MethodResult result = (MethodResult) this.payload;
        session.handler.post(new StringResultTask(error, result, 1));
    }

    @Override
    public final void onMethodCall(KeyConfig bridge, MethodResult result) {
        // kind is not read here. The wrapped handler runs on the caller's thread, and only
        // Exception subclasses are converted.
        PluginHost host = (PluginHost) this.target;
        CommandHandler handler = (CommandHandler) this.payload;
        // While the activity is stopped the call is refused with a retry message; any
        // exception from the wrapped handler becomes PLATFORM_OPERATION_FAILED instead of
        // escaping.
        if (host.activityStopped) {
            result.error("PLATFORM_UNAVAILABLE", "系统操作未完成，请重试。",
                    null);
        } else {
            try {
                handler.onMethodCall(bridge, result);
            } catch (Exception e) {
                result.error("PLATFORM_OPERATION_FAILED", "系统操作未完成，请重试。",
                        null);
            }
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
