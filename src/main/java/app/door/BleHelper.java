/*
 * Static helpers that build or look up notification channels by fixed channel IDs and open BLE
 * GATT connections. The create methods only construct NotificationChannel objects and do not
 * register them, while the get methods return whatever the given manager holds under that ID,
 * which is null if no channel with that ID was registered. Every connect variant asks for LE
 * transport and the 1M PHY, and delivers GATT callbacks on the supplied handler.
 */
package app.door;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

public abstract class BleHelper {
    public static void init() {
    }

    public static NotificationChannel createManualAccessChannel() {
        // Low importance means notifications posted on this channel make no sound.
        return new NotificationChannel("flutter_manual_access", "手动门禁操作", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getAttendanceChannel(NotificationManager manager) {
        // The ID must stay equal to the one used in createAttendanceChannel, or this lookup
        // returns null.
        return manager.getNotificationChannel("attendance_results_v2");
    }

    public static NotificationChannel createAutoUnlockChannel(String channelName) {
        return new NotificationChannel("auto_door_unlock", channelName, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Looks up the same ID that createAutoUnlockChannel uses.
     */
    public static NotificationChannel getAutoUnlockChannel(NotificationManager manager) {
        return manager.getNotificationChannel("auto_door_unlock");
    }

    public static BluetoothGatt connectGatt(BluetoothDevice device, Context context, BootstrapGattCallback callback, Handler handler) {
        // With autoConnect false the platform makes a direct connection attempt instead of waiting
        // in the background for the device to appear.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    }

    public static BluetoothGatt connectGattCallback(BluetoothDevice device, Context context, BootstrapGattCallback callback, Handler handler) {
        // Same call as connectGatt, so callers that use either one get identical connection
        // behaviour.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    }

    public static NotificationChannel createAttendanceChannel(String channelName) {
        // Default importance, unlike the manual-access and auto-unlock channels, which are created
        // at low importance.
        return new NotificationChannel("attendance_results_v2", channelName, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The only variant that lets the caller choose autoConnect. It takes any GATT callback
     * (BleConnection passes its GattDelegateHolder) rather than a BootstrapGattCallback.
     */
    public static BluetoothGatt connectGattAutoConnect(BluetoothDevice device, Context context, boolean autoConnect, BluetoothGattCallback callback, Handler handler) {
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    }

    public static BluetoothGatt connectGattRetry(BluetoothDevice device, Context context, BootstrapGattCallback callback, Handler handler) {
        // Also identical to connectGatt; a retry opens a new BluetoothGatt rather than reusing an
        // earlier one.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler);
    }
}
