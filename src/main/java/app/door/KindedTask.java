package app.door;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.example.myapplication.AutoDoorUnlockService;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import app.door.transaction.a_2;
import g0.Result;
import g0.ResultMetadataType;
import g1.BarcodeResult;
import g1.CaptureManager;
import g1.RawImageData;
import g1.SourceData;

/**
 * {@link Runnable} whose work is chosen by {@code kind}.
 */
public final class KindedTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public KindedTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Re-posts the work onto the owner's executor with the holder's token.
                final PendingCallback holder = (PendingCallback) first;
                FactoryResetStatus status = (FactoryResetStatus) second;
                holder.owner.executor.post(new SwitchTask(holder, holder.token, status,
                        12));
                return;
            }
            case 1: {
                SoftApNetworkRequester requester = (SoftApNetworkRequester) first;
                requester.failPending((PairingNativeHandler) second, new OtaUpdateError(
                        "SOFTAP_NETWORK_TIMEOUT",
                        0));
                return;
            }
            case 2: {
                final ConnectionLease lease = (ConnectionLease) first;
                final ConnectionResultTask actual = (ConnectionResultTask) second;
                final ManualDoorController controller = lease.owner;
                // A closed or outdated lease is closed and nothing else runs.
                if (lease.closed || !lease.isCurrent()) {
                    lease.close();
                    return;
                }
                // With no active hold, the lease is refused while auto unlock is on, the
                // controller is busy or another connection is active. Otherwise a
                // "flutter_maintenance" hold is taken.
                if (controller.activeScan == null) {
                    if (AutoDoorUnlockSettings.isAutoUnlockEnabled(controller.context)
                            || controller.isBusy() || BleConnection.getActive(controller.context) != null) {
                        lease.close();
                        return;
                    }
                    controller.activeScan = AutoDoorUnlockService.acquireHold(
                            controller.context, "flutter_maintenance");
                }
                // These fields are set before actual runs, so it sees the lease as connected with
                // no cleanup left.
                lease.connected = true;
                lease.pending = false;
                lease.cleanup = null;
                actual.run();
                return;
            }
            case 3: {
                OtaSession session = (OtaSession) first;
                // Acts only if this gatt still belongs to the current session.
                if (session.isCurrent((BluetoothGatt) second)) {
                    session.readStatus();
                }
                return;
            }
            case 4: {
                SoftApBleSession session = (SoftApBleSession) first;
                // Fails only while the session is valid for this gatt and still in state 6.
                if (session.isValid((BluetoothGatt) second)
                        && session.state == 6) {
                    session.fail("CREDENTIAL_UNAVAILABLE");
                }
                return;
            }
            case 5: {
                SoftApNetworkSession session = (SoftApNetworkSession) first;
                String message = ((OtaUpdateError) second).message;
                // Timeout and lost messages pass through unchanged. Every other message, null
                // included, becomes SOFTAP_NETWORK_UNAVAILABLE.
                session.onFailure("SOFTAP_NETWORK_TIMEOUT".equals(message)
                        || "SOFTAP_NETWORK_LOST".equals(message)
                        ? message : "SOFTAP_NETWORK_UNAVAILABLE");
                return;
            }
            default: {
                final a_2 callback = (a_2) first;
                final BarcodeResult rawResult = (BarcodeResult) second;
                final Result result = rawResult.a;
                CaptureManager barcodeCapture = (CaptureManager) callback.d;
                final CaptureActivity activity = barcodeCapture.a;
                String imagePath = null;

                // The preview is encoded as a JPEG at quality 90 and decoded at half size
                // (inSampleSize 2, so 1280x720 becomes 640x360). It is rotated when preview.c is
                // not 0, then saved as a temporary JPEG in the cache directory.
                if (barcodeCapture.d) {
                    SourceData preview = rawResult.b;
                    RawImageData previewData = preview.a;
                    int width = previewData.b;
                    int height = previewData.c;
                    Rect rect = new Rect(0, 0, width, height);
                    YuvImage yuv =
                            new YuvImage(previewData.a, preview.b, width, height, null);
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    yuv.compressToJpeg(rect, 90, byteArrayOS);
                    byte[] bytes = byteArrayOS.toByteArray();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);


                    if (preview.c != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(preview.c);
                        bitmap = Bitmap.createBitmap(
                                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    }

                    try {
                        File bitmapFile =
                                File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                        FileOutputStream outputStream = new FileOutputStream(bitmapFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.close();
                        imagePath = bitmapFile.getAbsolutePath();
                    } catch (IOException e) {
                        Log.w("j", "Unable to create temporary file and store bitmap! " + e);
                    }
                }

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("SCAN_RESULT", result.a);
                intent.putExtra("SCAN_RESULT_FORMAT", result.d.toString());
                byte[] rawBytes = result.b;
                // Raw bytes are added only when present and non-empty.
                if (rawBytes != null && rawBytes.length > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
                }
                Map<ResultMetadataType,?> metadata = result.e;
                if (metadata != null) {
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                                "SCAN_RESULT_UPC_EAN_EXTENSION",
                                metadata.get(ResultMetadataType.UPC_EAN_EXTENSION).toString());
                    }
                    Number orientation = (Number) metadata.get(ResultMetadataType.ORIENTATION);
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.intValue());
                    }
                    String ecLevel = (String) metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
                    if (ecLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel);
                    }
                    // Segments are numbered from 0 in iteration order:
                    // SCAN_RESULT_BYTE_SEGMENTS_0, _1 and so on.
                    Iterable<byte[]> byteSegments =
                            (Iterable<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
                    if (byteSegments != null) {
                        int i = 0;
                        for (byte[] byteSegment : byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_" + i, byteSegment);
                            i++;
                        }
                    }
                }
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath);
                }

                activity.setResult(Activity.RESULT_OK, intent);
                barcodeCapture.a();
                return;
            }
        }
    }
}
