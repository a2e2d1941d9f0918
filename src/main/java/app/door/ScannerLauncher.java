package app.door;

import android.app.Activity;
import android.os.Build;

import permissions.PermissionChecker;
import scanner.ScanIntentBuilder;

import java.util.Arrays;

/**
 * Launches the QR scanner and checks the Bluetooth permissions that scanning needs.
 */
public final class ScannerLauncher {
  public final Activity activity;

  public ScannerLauncher(Activity activity) {
    this.activity = activity;
  }

  public boolean hasScanPermissions() {
    // On API 31+ BLE scanning needs the Bluetooth runtime permissions; older releases gate it
    // behind fine location instead.
    final var permissions =
        Build.VERSION.SDK_INT >= 31
            ? new String[] {
              "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
            }
            : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
    for (final var permission : permissions) {
      // Any result other than 0 (granted) fails the whole check, so every permission in the set
      // must be held.
      if (PermissionChecker.checkPermission(activity, permission) != 0) {
        return false;
      }
    }
    return true;
  }

  public void startQrScan(final int requestCode) {
    final var options = new ScanIntentBuilder();
    // Restricting to QR_CODE keeps other barcode formats from being returned.
    options.desiredFormats = Arrays.asList(new String[] {"QR_CODE"});
    final Boolean disabled = Boolean.FALSE;
    options.addExtra(disabled, "BEEP_ENABLED");
    options.addExtra(disabled, "SCAN_ORIENTATION_LOCKED");
    // The prompt text is shown to the user by the scanner.
    options.addExtra("扫描设备恢复二维码", "PROMPT_MESSAGE");
    activity.startActivityForResult(options.createScanIntent(activity), requestCode);
  }
}
