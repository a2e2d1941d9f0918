/*
 * Routes BLE scan results and scan failures to one of four client types chosen by kind, and uses
 * the generation captured at construction to drop callbacks from a superseded session. Kind 0
 * hands its work to the BleConnection's handler. Kinds 1 and 2 first try to post a runnable to the
 * main thread and handle the event inline only when that post returns false, while the default
 * kind always handles it inline. On a matching advertisement the client's scan is stopped, its
 * state moves from 2 to 3, and a GATT connection is opened with a BootstrapGattCallback tagged
 * with the same generation.
 */
package app.door;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Scan callback that dispatches to one of several BLE clients, selected by kind. */
public final class BleScanCallback extends ScanCallback {
  /**
   * kind selects the target type: 0 BleConnection, 1 BootstrapBleClient, 2 FactoryResetStatusSession, any other
   * BleBootstrapClient.
   */
  public BleScanCallback(final java.lang.Object target, final long generation, final int kind) {
    this.kind = kind;
    this.target = target;
    this.generation = generation;
  }

  /**
   * Selects the branch in both callbacks and the type that target is cast to; a target of the
   * wrong type for its kind throws ClassCastException on the first callback.
   */
  public final int kind;
  public final java.lang.Object target;
  /**
   * Passed to the target's currency checks and fail calls, so a callback acts only for the session
   * that started the scan.
   */
  public final long generation;

  /**
   * Shorthand for kind 0, the BleConnection case.
   */
  public BleScanCallback(BleConnection client, long generation) {
    this(client, generation, 0);
  }

  @Override
  public final void onScanResult(int callbackType, ScanResult result) {
    switch (kind) {
      case 0:
        ((BleConnection) target).handler.post(new SwitchTask(this, generation, result, 1));
        break;
      case 1:
        {
          final var client = (BootstrapBleClient) target;
          final Context context = client.context;
          // A false return means the event was not handed to the main thread, so it is handled
          // here, but only while this generation is current, the client is in state 2, and the
          // result carries a device.
          if (!BootstrapBleClient.postToMainThread(
                  client, new CallbackRunnable(this, callbackType, result, 3))
              && client.isCurrent(generation)
              && client.state == 2
              && result != null
              && result.getDevice() != null) {
            ScanRecord scanRecord = result.getScanRecord();
            if (BootstrapAdvertisement.parse(
                    scanRecord != null
                        ? scanRecord.getServiceData(new ParcelUuid(BootstrapBleClient.serviceUuid))
                        : null)
                != null) {
              // Stopping the scan and moving to state 3 before connecting means a second matching
              // result fails the state 2 check and cannot start another connection.
              client.stopScan();
              client.state = 3;
              client.logState(
                  "bootstrap_scan_match", 3, 1, result.getRssi(), "generation=" + generation);
              BluetoothDevice device = result.getDevice();
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  client.gatt =
                      BleHelper.connectGatt(
                          device,
                          context,
                          new BootstrapGattCallback(client, generation, 0),
                          client.handler);
                } else {
                  // Before API 26 the platform connectGatt is called directly, with autoConnect
                  // false and transport 2, which is BluetoothDevice.TRANSPORT_LE.
                  client.gatt =
                      device.connectGatt(
                          context, false, new BootstrapGattCallback(client, generation, 0), 2);
                }
              } catch (SecurityException e) {
                // A SecurityException, such as one from a missing Bluetooth permission, is
                // reported as code 3; other runtime failures are reported as code 5.
                client.fail(generation, 3);
              } catch (RuntimeException e) {
                client.fail(generation, 5);
              }
              // A connect call that returns null without throwing is also reported as code 5.
              if (client.gatt == null) {
                client.fail(generation, 5);
              }
            }
          }
          break;
        }
      case 2:
        {
          final var session = (FactoryResetStatusSession) target;
          final Context context = session.context;
          if (!FactoryResetStatusSession.postToMain(session, new CallbackRunnable(this, callbackType, result, 5))
              && session.isActive(generation)
              && session.state == 2
              && result != null
              && result.getDevice() != null) {
            ScanRecord scanRecord = result.getScanRecord();
            byte[] serviceData;
            if (scanRecord == null) {
              serviceData = null;
            } else {
              serviceData = scanRecord.getServiceData(new ParcelUuid(FactoryResetStatusSession.serviceUuid));
            }
            byte[] manufacturerData = null;
            ScanRecord manufacturerRecord = result.getScanRecord();
            if (manufacturerRecord != null) {
              manufacturerData = manufacturerRecord.getManufacturerSpecificData(65535);
            }
            byte[] rootKey = session.challengeKey;
            // A result matches only when the service data is 22 bytes with first byte 3, the
            // manufacturer data under id 65535 is exactly 8 bytes, and the challenge key is 16
            // bytes. Any other shape is a non-match and is not hashed.
            boolean matches;
            // The manufacturer data must carry the first 8 bytes of SHA-256(prefix || rootKey).
            if (serviceData != null
                && serviceData.length == 22
                && (serviceData[0] & 0xff) == 3
                && manufacturerData != null
                && manufacturerData.length == 8
                && rootKey != null
                && rootKey.length == 16) {
              try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(BootstrapAdvertisement.hashPrefix);
                byte[] expected = Arrays.copyOf(digest.digest(rootKey), 8);
                // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
                // differing byte.
                matches = MessageDigest.isEqual(expected, manufacturerData);
                // The expected tag is zeroed once it has been compared, so it does not stay in
                // memory.
                Arrays.fill(expected, (byte) 0);
              } catch (NoSuchAlgorithmException e) {
                matches = false;
              }
            } else {
              matches = false;
            }
            if (matches) {
              session.stopScan();
              session.state = 3;
              try {
                BluetoothDevice device = result.getDevice();
                // Connection setup mirrors kind 1, but it calls BleHelper.connectGattCallback on
                // API 26+ and reports failures through failSession.
                session.gatt =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? BleHelper.connectGattCallback(
                            device,
                            context,
                            new BootstrapGattCallback(session, generation, 1),
                            session.handler)
                        : device.connectGatt(
                            context, false, new BootstrapGattCallback(session, generation, 1), 2);
              } catch (SecurityException e) {
                session.failSession(generation, 3);
              } catch (RuntimeException e) {
                session.failSession(generation, 5);
              }
              if (session.gatt == null) {
                session.failSession(generation, 5);
              }
            }
          }
          break;
        }
      default:
        {
          final var client = (BleBootstrapClient) target;
          // The default kind has no main-thread hand-off. It checks the session first, then state
          // 2 and the device, before it parses the advertisement.
          boolean current = client.isSessionActive(generation);
          final Context context = client.context;
          if (current
              && client.state == 2
              && result != null
              && result.getDevice() != null) {
            ScanRecord scanRecord = result.getScanRecord();
            if (BootstrapAdvertisement.parse(
                    scanRecord != null
                        ? scanRecord.getServiceData(new ParcelUuid(BleBootstrapClient.serviceUuid))
                        : null)
                != null) {
              client.stopScanning();
              client.state = 3;
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  // API 26+ connects through BleHelper.connectGattRetry; older levels use the
                  // platform call with transport 2.
                  client.gatt =
                      BleHelper.connectGattRetry(
                          result.getDevice(),
                          context,
                          new BootstrapGattCallback(client, generation, 2),
                          client.handler);
                } else {
                  client.gatt =
                      result
                          .getDevice()
                          .connectGatt(
                              context, false, new BootstrapGattCallback(client, generation, 2), 2);
                }
              } catch (SecurityException e) {
                client.failIfCurrent(generation, 3);
              } catch (RuntimeException e) {
                client.failIfCurrent(generation, 5);
              }
              if (client.gatt == null) {
                client.failIfCurrent(generation, 5);
              }
            }
          }
          break;
        }
    }
  }

  @Override
  public final void onScanFailed(int errorCode) {
    switch (kind) {
      // Kind 0 defers the failure to the BleConnection's handler as a DelayedTask; errorCode is
      // not passed on.
      case 0:
        ((BleConnection) target).handler.post(new DelayedTask(this, generation, 2));
        break;
      case 1:
        {
          final var client = (BootstrapBleClient) target;
          // When the failure is not posted to the main thread, it becomes code 5 only while this
          // generation is current and still in state 2.
          if (!BootstrapBleClient.postToMainThread(client, new FailureDispatch(this, errorCode, 1))) {
            if (client.isCurrent(generation) && client.state == 2) {
              client.fail(generation, 5);
            }
          }
          break;
        }
      case 2:
        {
          final var session = (FactoryResetStatusSession) target;
          if (!FactoryResetStatusSession.postToMain(session, new FailureDispatch(this, errorCode, 3))) {
            session.failSession(generation, 5);
          }
          break;
        }
      default:
        {
          final var client = (BleBootstrapClient) target;
          if (client.isSessionActive(generation)) {
            client.failIfCurrent(generation, 5);
          }
          break;
        }
    }
  }
}
