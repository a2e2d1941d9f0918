/*
 * Checks the runtime permissions needed for Bluetooth scanning and launches a QR-only barcode
 * scan, whose result comes back to the activity under the given request code.
 */
package app.door;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;

public final class ScannerLauncher {
  public final Activity activity;

  public ScannerLauncher(Activity activity) {
    this.activity = activity;
  }

  public boolean hasScanPermissions() {
    // From Android 12 (API 31), scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier
    // versions need ACCESS_FINE_LOCATION instead.
    final var permissions =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[] {
              "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
            }
            : new String[] {"android.permission.ACCESS_FINE_LOCATION"};
    for (final var permission : permissions) {
      // Any result other than PERMISSION_GRANTED fails the whole check, so every permission in
      // the set must be held.
      if (ContextCompat.checkSelfPermission(activity, permission)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public void startQrScan(final int requestCode) {
    final var options = new ScanOptions();
    options.setDesiredBarcodeFormats(Arrays.asList(new String[] {"QR_CODE"}));
    // A single Boolean.FALSE turns off both the beep and the orientation lock.
    final Boolean disabled = Boolean.FALSE;
    options.addExtra("BEEP_ENABLED", disabled);
    options.addExtra("SCAN_ORIENTATION_LOCKED", disabled);
    options.addExtra("PROMPT_MESSAGE", "扫描设备恢复二维码");
    // The scan result arrives through the activity's onActivityResult with this requestCode.
    activity.startActivityForResult(options.createScanIntent(activity), requestCode);
  }
}
