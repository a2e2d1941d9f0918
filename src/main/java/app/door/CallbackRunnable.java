/*
 * Runs deferred callback work, using the type code to choose how target and payload are cast and
 * what the int extra means. Types 1 to 5 replay GATT service discovery or scan results into their
 * callback objects. Type 0 handles a scan failure for the auto-unlock service. Types 6 and 7
 * validate discovered services for an OTA session and a SoftAP-over-BLE session. Any other type
 * delivers payload as a channel reply keyed by extra. Both constructors fill the same fields and
 * differ only in argument order.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

import java.util.UUID;

import replies.ResultSink;

public final class CallbackRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 7 falls to the default reply branch.
     */
    public final int type;
    public final Object target;
    public final Object payload;
    /**
     * Holds a GATT status, a scan callback type, a scan error code or a reply id, depending on
     * type.
     */
    public final int extra;

    /**
     * Status comes before payload here, and it is stored in extra.
     */
    public CallbackRunnable(Object target, int status, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.extra = status;
        this.payload = payload;
    }

    /**
     * Payload comes before the int here; the fields are filled exactly as in the other
     * constructor.
     */
    public CallbackRunnable(Object target, Object payload, int id, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.extra = id;
    }

    @Override
    public final void run() {
        switch (type) {
            // Matches every type not listed below; payload is passed through unchanged as the
            // reply body for id extra.
            default:
                ResultSink sink = (ResultSink) target;
                sink.channel.reply(extra, payload);
                break;
            // Types 1, 2 and 4 replay onServicesDiscovered with extra as the GATT status; type 1
            // goes through the holder's delegate instead of calling the target directly.
            case 1:
                GattDelegateHolder holder = (GattDelegateHolder) target;
                BluetoothGatt gatt = (BluetoothGatt) payload;
                holder.delegate.onServicesDiscovered(gatt, extra);
                break;
            case 2:
            case 4:
                ((BootstrapGattCallback) target).onServicesDiscovered((BluetoothGatt) payload, extra);
                break;
            // Types 3 and 5 replay onScanResult with extra as the callback type.
            case 3:
            case 5:
                ((BleScanCallback) target).onScanResult(extra, (ScanResult) payload);
                break;
            case 0:
                ScanRequest request = (ScanRequest) target;
                RadioLease lease = (RadioLease) payload;
                AutoDoorUnlockService service = request.service;
                // Acts only if this request and lease are still the service's current scan, no
                // background hold is active and no link is connecting or ready, so a failure from
                // a superseded scan or one arriving after a connection began is ignored.
                if (AutoDoorUnlockService.isCurrentScan(service, request, lease)
                        && !AutoDoorUnlockService.hasBackgroundHold()
                        && !service.linkConnecting
                        && !service.linkReady) {
                    // Stops the failed scan, publishes a failure status whose text includes the
                    // error code held in extra, and queues a retry 8000 ms later.
                    service.stopScan();
                    service.publishStatus(
                            Integer.MIN_VALUE,
                            "failure",
                            service.getString(R.string.auto_status_scan_error, extra));
                    service.scheduleScanRetry(8000L);
                }
                break;
            case 6:
                OtaSession session = (OtaSession) target;
                BluetoothGatt operation = (BluetoothGatt) payload;
                long identity = session.token;
                DoorOtaSession owner = session.owner;
                // Drops callbacks for a stale connection or for a session that has already left
                // the discover step, so a late discovery result cannot restart the MTU stage.
                if (!session.isCurrent(operation) || !"discover".equals(session.step)) {
                    break;
                }
                BluetoothGattService otaService = operation.getService(DoorOtaSession.toBleUuid(0xFFE0));
                // All three characteristics come from the same service and are null when it is
                // missing, so the single check below covers both a missing service and a missing
                // characteristic.
                session.controlCharacteristic = otaService == null ? null : otaService.getCharacteristic(DoorOtaSession.toBleUuid(0xFFE1));
                session.dataCharacteristic = otaService == null ? null : otaService.getCharacteristic(DoorOtaSession.toBleUuid(0xFFE2));
                session.statusCharacteristic = otaService == null ? null : otaService.getCharacteristic(DoorOtaSession.toBleUuid(0xFFE3));
                // Any non-success discovery status or missing characteristic fails the session
                // identified by the token captured above.
                if (extra != BluetoothGatt.GATT_SUCCESS
                        || session.controlCharacteristic == null
                        || session.dataCharacteristic == null
                        || session.statusCharacteristic == null) {
                    owner.fail(identity, "BLE_OTA_SERVICE_INVALID");
                } else {
                    // Advances to the mtu step and rearms the timeout before asking for an MTU of
                    // 517; if the stack refuses to start the request, the session fails at once.
                    session.step = "mtu";
                    session.armTimeout();
                    if (!operation.requestMtu(517)) {
                        owner.fail(identity, "BLE_OTA_MTU_UNAVAILABLE");
                    }
                }
                break;
            case 7:
                SoftApBleSession softAp = (SoftApBleSession) target;
                BluetoothGatt connection = (BluetoothGatt) payload;
                // Continues only for the session's own connection while it is in state 2; on
                // success it moves to state 3.
                if (!softAp.isValid(connection) || softAp.state != 2) {
                    break;
                }
                BluetoothGattService softApService = connection.getService(
                        UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                softAp.statusCharacteristic = softApService == null ? null : softApService.getCharacteristic(
                        UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                softAp.commandCharacteristic = softApService == null ? null : softApService.getCharacteristic(
                        UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                softAp.resultCharacteristic = softApService == null ? null : softApService.getCharacteristic(
                        UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
                // Beyond being present, status and result must be readable and command must be
                // writable; any violation is reported as a protocol error.
                if (extra != BluetoothGatt.GATT_SUCCESS
                        || softAp.statusCharacteristic == null
                        || softAp.commandCharacteristic == null
                        || softAp.resultCharacteristic == null
                        || (softAp.statusCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0
                        || (softAp.commandCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                        || (softAp.resultCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                    softAp.fail("SOFTAP_BLE_PROTOCOL_ERROR");
                    break;
                }
                // The timeout is armed and the state set to 3 before the MTU request, so a refusal
                // below fails the session from state 3.
                softAp.armTimeout();
                softAp.state = 3;
                boolean requested;
                // A SecurityException, such as one caused by a missing runtime permission, is
                // treated the same as a refused request.
                try {
                    requested = connection.requestMtu(247);
                } catch (SecurityException ignored) {
                    requested = false;
                }
                if (!requested) {
                    softAp.fail("SOFTAP_BLE_UNAVAILABLE");
                }
                break;
        }
    }

}
