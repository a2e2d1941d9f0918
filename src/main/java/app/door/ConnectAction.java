package app.door;

import android.bluetooth.BluetoothDevice;

/**
 * Starts the BLE OTA transfer once the maintenance lease is granted: opens an {@link OtaSession}
 * GATT client to the leased door with the checked image.
 */
public final class ConnectAction implements ElapsedCallback {
    public final DoorOtaSession owner;
    public final FirmwareInfo info;
    public final byte[] image;
    public final boolean requireVersionMatch;

    public ConnectAction(DoorOtaSession owner, FirmwareInfo info, byte[] image, boolean requireVersionMatch) {
        this.owner = owner;
        this.info = info;
        this.image = image;
        this.requireVersionMatch = requireVersionMatch;
    }

    @Override
    public void onResult(long operationId) {
        DoorOtaSession owner = this.owner;
        ConnectionLease lease = owner.operation;
        // Only a current lease on a connected door hands out its device.
        BluetoothDevice device = lease != null && lease.isCurrent() && lease.connected ? lease.device : null;
        if (device == null) {
            owner.fail(operationId, "BLE_LINK_NOT_READY");
            return;
        }
        OtaSession session = new OtaSession(owner, operationId, device, info, image, requireVersionMatch);
        owner.bleTransfer = session;
        // Armed before connecting, so a connection that never calls back still ends the transfer.
        session.armTimeout();
        try {
            // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
            // devices. A missing Bluetooth connect permission raises SecurityException.
            session.gatt = device.connectGatt(owner.appContext, false, session, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException error) {
            owner.fail(operationId, "BLE_UNAVAILABLE");
            return;
        }
        // connectGatt can return null instead of throwing, and that is treated as BLE_UNAVAILABLE
        // as well.
        if (session.gatt == null) {
            owner.fail(operationId, "BLE_UNAVAILABLE");
        }
    }
}
