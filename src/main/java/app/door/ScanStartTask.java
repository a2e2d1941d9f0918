/*
 * Runs one of two steps on a BleConnection, chosen by kind. kind 0 clears per-attempt flags, then
 * either starts a fresh low-latency filtered scan with its timeouts or defers to rescan. Any other
 * kind closes and detaches the GATT handle and notifies the connection. A closed connection skips
 * kind 0 entirely, while the close path runs regardless.
 */
package app.door;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;

public final class ScanStartTask implements Runnable {
    public final int kind;
    public final BleConnection owner;

    public ScanStartTask(BleConnection owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (!owner.closed) {
                    owner.found = false;
                    owner.connected = false;
                    owner.stopping = false;
                    owner.paired = false;
                    owner.discovered = Collections.emptyList();
                    owner.retryCount = 0;
                    owner.notified = false;
                    owner.waiting = false;
                    owner.bindActive = false;
                    owner.bindId = 0L;
                    owner.bindGeneration = 0L;
                    owner.preauthStarted = false;
                    // A fresh scan starts only when paused or when no scan callback exists;
                    // otherwise the connection moves on through rescan.
                    if (owner.paused || owner.scanCallback == null) {
                        owner.scanCallback = null;
                        owner.gattCallback = null;
                        owner.restarting = false;
                        BluetoothManager manager = owner.context.getSystemService(BluetoothManager.class);
                        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                        owner.scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
                        // A missing Bluetooth manager, adapter or LE scanner each ends in
                        // reportError(1), with no scan started.
                        if (owner.scanner == null) {
                            owner.reportError(1);
                        } else {
                            List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                                    .setServiceData(new ParcelUuid(BleConnection.serviceUuid), new byte[]{3})
                                    .build());
                            ScanSettings settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .build();
                            owner.recordEvent("rescanning");
                            owner.scanActive = true;
                            // The callback is tagged with the current generation, as is the
                            // timeout task below.
                            owner.scanCallback = new BleScanCallback(owner, owner.generation);
                            owner.scanner.startScan(filters, settings, owner.scanCallback);
                            // Any earlier scan timeout is removed first, so only one is pending.
                            // The new one fires after 8 seconds, alongside the link timeout.
                            if (owner.scanTimeout != null) {
                                owner.handler.removeCallbacks(owner.scanTimeout);
                            }
                            owner.scanTimeout = new ScanTimeoutTask(owner, owner.generation, 1);
                            owner.handler.postDelayed(owner.scanTimeout, 8000L);
                            owner.scheduleTimeout(BleConnection.LINK_TIMEOUT_MS);
                        }
                    } else {
                        owner.rescan();
                    }
                }
                break;
            default: {
                // gatt is cleared before close, so onGattClosed runs with no handle attached. A
                // null handle still triggers onGattClosed.
                BluetoothGatt closing = owner.gatt;
                owner.gatt = null;
                if (closing != null) {
                    closing.close();
                }
                owner.onGattClosed();
                break;
            }
        }
    }
}
