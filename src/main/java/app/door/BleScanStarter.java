/*
 * Starts a low-latency BLE scan for a status session when an operation id arrives through
 * onResult. It replaces the root session's active status session, checks the inputs, takes a radio
 * lease with a deadline, and checks Bluetooth hardware, adapter state and permissions. Once the
 * filtered scan has started, it arms two timeouts on the session handler.
 */
package app.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;

import androidx.core.content.ContextCompat;

/**
 * Starts a BLE scan on a fresh FactoryResetStatusSession once a lease result arrives. All failures are reported
 * through a PendingCallback.
 */
public final class BleScanStarter implements LongResultCallback {
    public final RootSession rootSession;
    public final byte[] doorUuid;
    public final byte[] statusReceipt;
    public final long timeoutMs;

    public BleScanStarter(RootSession rootSession, byte[] doorUuid, byte[] statusReceipt,
                   long timeoutMs) {
        this.rootSession = rootSession;
        this.doorUuid = doorUuid;
        this.statusReceipt = statusReceipt;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void onResult(long operationId) {
        FactoryResetStatusSession session = new FactoryResetStatusSession(rootSession.appContext);
        // The new session becomes the active one before any check, so even a rejected request
        // replaces the previous session.
        rootSession.activeStatusSession = session;
        PendingCallback callback = new PendingCallback(rootSession, operationId, 4);
        session.invalidate();
        // A doorUuid that is not 16 bytes, a statusReceipt that is not 32 bytes, or a timeout that is not
        // positive fails asynchronously on the session handler.
        if (doorUuid == null || doorUuid.length != 16
            || statusReceipt == null || statusReceipt.length != 32
            || timeoutMs <= 0) {
            session.handler.post(new FailureDispatch(callback, 9, 2));
        } else {
            // Copies are stored so later changes to the caller's arrays do not reach the session.
            session.challengeKey = Arrays.copyOf(doorUuid, doorUuid.length);
            session.sessionKey = Arrays.copyOf(statusReceipt, statusReceipt.length);
            session.listener = callback;
            session.idle = false;
            // Incrementing epoch yields the generation that tags the lease, failures, the scan
            // callback and both timeouts, so work from an earlier start on this session can be
            // told apart.
            long generation = ++session.epoch;
            // The scan never runs longer than 12 seconds.
            long effectiveTimeout = Math.min(12_000L, timeoutMs);
            // For example timeoutMs 30,000 becomes 12,000 while 5,000 stays 5,000; the lease
            // deadline is that many milliseconds after now, and the lease is kept in
            // session.deadline and passed to RadioTelemetry.
            RadioTelemetry.recordSignal(session.deadline = RadioLeaseManager.INSTANCE.acquireLease(
                2, generation,
                SystemClock.elapsedRealtime() + effectiveTimeout,
                session.statusTag, true));
            Context context = session.context;
            BluetoothAdapter adapter = null;
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            if (manager != null) {
                adapter = manager.getAdapter();
            }
            // A missing Bluetooth service, adapter or BLE support fails with code 1, as does a
            // missing scanner below; a disabled adapter fails with 2.
            if (adapter == null
                || !context.getPackageManager().hasSystemFeature(
                "android.hardware.bluetooth_le")) {
                session.failSession(generation, 1);
            } else if (!adapter.isEnabled()) {
                session.failSession(generation, 2);
            } else if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                // From API level S both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required, earlier
                // levels need ACCESS_FINE_LOCATION; a missing permission fails with code 3.
                session.failSession(generation, 3);
            } else {
                session.scanner = adapter.getBluetoothLeScanner();
                if (session.scanner == null) {
                    session.failSession(generation, 1);
                } else {
                    // State 2 and scanning are set before startScan; if startScan throws,
                    // failSession receives this generation.
                    session.state = 2;
                    session.scanning = true;
                    session.scanCallback = new BleScanCallback(session, generation, 2);
                    try {
                        // Only advertisements carrying service data for serviceUuid that match the
                        // single byte 3 are delivered.
                        ScanFilter filter = new ScanFilter.Builder()
                            .setServiceData(new ParcelUuid(FactoryResetStatusSession.serviceUuid),
                                new byte[]{3})
                            .build();
                        ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                        session.scanner.startScan(
                            Collections.singletonList(filter),
                            settings, session.scanCallback);
                    } catch (SecurityException ignored) {
                        // A SecurityException maps to the permission code 3 and any other runtime
                        // failure to 5; returning here keeps the timeouts from being armed.
                        session.failSession(generation, 3);
                        return;
                    } catch (RuntimeException ignored) {
                        session.failSession(generation, 5);
                        return;
                    }
                    // Both timeouts are posted only after startScan returns: one fires at the
                    // effective timeout and the other after 250 ms, each tagged with the
                    // generation.
                    session.handler.postDelayed(session.connectTimeoutTask =
                        new TimeoutRunnable(session, generation, 0), effectiveTimeout);
                    session.handler.postDelayed(session.scanTimeoutTask =
                        new TimeoutRunnable(session, generation, 1), 250L);
                }
            }
        }
    }
}
