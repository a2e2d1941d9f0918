/*
 * Relays BLE scan callbacks to the service's handler: each scan result or failure code is posted
 * as a task carrying this callback and its RadioLease, so both are handled on that handler's
 * thread in posting order.
 */
package app.door;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.example.myapplication.AutoDoorUnlockService;

public final class ScanRequest extends ScanCallback {
    public final AutoDoorUnlockService service;
    public final RadioLease lease;

    public ScanRequest(AutoDoorUnlockService service, RadioLease lease) {
        this.service = service;
        this.lease = lease;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        service.handler.post(new ResultDeliveryTask(this, lease, result, 0));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        service.handler.post(new CallbackRunnable(this, lease, errorCode, 0));
    }
}
