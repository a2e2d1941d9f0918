/*
 * Groups thin static wrappers over Android platform calls so callers reach them through one class.
 * Each method forwards its arguments, adding only fixed flags or constants.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class BluetoothCompat {

    /**
     * This returns the platform's integer status code for the write request, not a boolean.
     */
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The default write type waits for the peripheral's response.
        return gatt.writeCharacteristic(characteristic, value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Flags of 0 request no extra resolve filtering.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static Object getScanResultExtra(Intent intent) {
        // This reads a ScanResult by class under the "scan_result" key. It returns null when the
        // extra is absent.
        return intent.getParcelableExtra("scan_result", ScanResult.class);
    }

    public static ArrayList getScanResultList(Intent intent) {
        // This reads the scan-result list extra that the platform puts on intents delivering
        // batched BLE scan results.
        return intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT",
                ScanResult.class);
    }

    public static void noop() {
    }

    public static void awaitFence(SyncFence fence) {
        // This blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void setMaxImages(ImageReader.Builder builder) {
        // At most 7 images can be acquired from the reader at once.
        builder.setMaxImages(7);
    }

    public static void setHidden(SurfaceControl.Builder builder) {
        // The surface is created visible.
        builder.setHidden(false);
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void setUsage(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }
}
