/*
 * Runs one of several deferred actions, chosen by kind, for the Bluetooth connection, diagnostic
 * log, bootstrap, OTA and root-session code, usually posted to a handler. Each case casts target
 * and argument to the types it needs and reads token as a generation or session identity. Most
 * cases first check that token is still current for their owner, so a task that runs after its
 * session changed does nothing. The first constructor always builds kind 5; the others take kind
 * explicitly.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import app.channels.MethodResult;
import com.example.myapplication.AutoDoorUnlockService;
import com.refu.door.fluttertest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Deferred action; {@code kind} selects which one runs. */
public final class SwitchTask implements Runnable {
  /**
   * Values 0 to 11 select a named case; any other value runs the default case, which encodes a
   * factory reset status.
   */
  public final int kind;
  public final Object argument;
  public final Object target;
  /**
   * For kind 2 this is the sequence number of the log line; elsewhere it is the identity checked
   * against the owner.
   */
  public final long token;

  public SwitchTask(long identity, BleConnection owner, ManualDoorController controller) {
    kind = 5;
    argument = controller;
    target = owner;
    token = identity;
  }

  public SwitchTask(Object owner, long identity, Object value, int kind) {
    this.kind = kind;
    target = owner;
    token = identity;
    argument = value;
  }

  public SwitchTask(Object owner, BluetoothGatt gatt, long identity, int kind) {
    this.kind = kind;
    target = owner;
    argument = gatt;
    token = identity;
  }

  @Override public final void run() {
    switch (kind) {
      // Handles the door ending the service link, but only if the token is current and this
      // callback still owns the link.
      case 0: {
          final BleConnection owner = (BleConnection) target;
          final ServiceLinkCallback callback = (ServiceLinkCallback) argument;
          if (!owner.isCurrent(token) || owner.linkOwner != callback) {
            return;
          }
          final AutoDoorUnlockService service = callback.service;
          service.linkConnecting = false;
          service.linkReady = false;
          service.autoconnectPending = false;
          service.logEvent("callback_link_released_by_door");
          // Scanning restarts only when the service is alive, no background hold exists, auto
          // unlock is enabled, credentials are complete and scan permissions are held; otherwise
          // just the link flags are cleared.
          if (!service.serviceDestroyed && !AutoDoorUnlockService.hasBackgroundHold()
              && AutoDoorUnlockSettings.isAutoUnlockEnabled(service)
              && AutoDoorUnlockSettings.hasCompleteCredentials(service)
              && AutoDoorUnlockService.hasScanPermissions(service)) {
            service.doorReleasedAt = SystemClock.elapsedRealtime();
            service.connectionManager.release(null);
            service.clearDepartureWait();
            service.publishStatus(Integer.MIN_VALUE, "scanning", service.getString(R.string.auto_status_scanning));
            // Retries after 2 s while the user is active, otherwise after 60 s.
            service.scheduleScanRetry(service.isUserActive() ? 2000L : 60000L);
            AutoDoorUnlockService.handoffAfterLinkEnded(service, "link_released_by_door");
            service.endSystemTrigger();
          }
          break;
        }

      // Handles one scan result; it is dropped if this callback was replaced, scanning stopped or
      // the token is stale.
      case 1: {
          final BleScanCallback callback = (BleScanCallback) target;
          final ScanResult result = (ScanResult) argument;
          final BleConnection owner = (BleConnection) callback.target;
          if (owner.scanCallback != callback || !owner.scanActive
              || !owner.isCurrent(token)) {
            return;
          }
          final PairingStatusFlags advertisement = BleConnection.parseAdvertisement(result);
          // A parsed advertisement is needed in every case; it must allow unlock, unless the scan
          // is trusted or bypassRssi is nonzero.
          if (!(advertisement != null && (owner.trustedScan || advertisement.allowsUnlock)
              || owner.bypassRssi != 0 && advertisement != null)) {
            return;
          }
          // preauthStarted is set just below, so only the first qualifying result proceeds; a
          // result without a device is also ignored.
          if (owner.connecting || owner.preauthStarted || result == null
              || result.getDevice() == null
              || !(advertisement != null && (owner.trustedScan || advertisement.allowsUnlock)
                  || owner.bypassRssi != 0)) {
            return;
          }
          owner.preauthStarted = true;
          owner.preauthArmed = true;
          owner.preauthRssi = result.getRssi();
          owner.lastSeenFlags = advertisement.flags;
          owner.recordEvent("preauth_rssi_" + owner.preauthRssi);
          owner.clearPending();
          owner.scanDevice = result.getDevice();
          // Moves to stage 8 with a 15 s timeout, then after 350 ms runs a ScanTimeoutTask
          // carrying the scan generation read here.
          owner.setStage(8);
          owner.scheduleTimeout(15000L);
          owner.recordEvent("scan_stopped_waiting_350ms");
          final long generation = owner.scanGeneration;
          owner.handler.postDelayed(new ScanTimeoutTask(owner, generation, 0), 350L);
          break;
        }

      // Appends one log line unless a flush already covered its sequence number; for example,
      // token 10 with flushedSequence 10 writes nothing.
      case 2: {
          final File file = (File) target;
          final String line = (String) argument;
          if (token <= BleDiagnosticLog.flushedSequence) {
            break;
          }
          // The write counter is bumped first; when it reaches 456, a whole-log flush runs instead
          // of this append.
          if (++BleDiagnosticLog.pendingWrites >= 456) {
            BleDiagnosticLog.flushToFile();
            break;
          }
          // Each line opens the file in append mode as UTF-8 and ends with a newline; I/O and
          // runtime errors drop the line silently.
          try (
              Writer writer = new OutputStreamWriter(
                  new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line);
            writer.write('\n');
          } catch (IOException | RuntimeException ignored) {
          }
          break;
        }

      // When the MTU exchange is still pending in state 5 for the current GATT, the timeout is
      // logged and setup continues with the default MTU.
      case 3: {
          final BootstrapBleClient owner = (BootstrapBleClient) target;
          final BluetoothGatt gatt = (BluetoothGatt) argument;
          if (!owner.isActiveGatt(gatt, token) || owner.state != 5) {
            return;
          }
          owner.logState("bootstrap_mtu_timeout", owner.state, 1, 0,
              "continuing_default_mtu");
          owner.advance(gatt, token);
          break;
        }

      // Retries the status read while in state 8; retries counts every attempt, and a missing
      // characteristic, a refused read or a SecurityException fails the token with code 5.
      case 4: {
          final BleBootstrapClient owner = (BleBootstrapClient) target;
          final BluetoothGatt gatt = (BluetoothGatt) argument;
          if (!owner.isCurrentGatt(gatt, token) || owner.state != 8) {
            return;
          }
          final BluetoothGattCharacteristic characteristic = BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.statusUuid);
          boolean readSubmitted = false;
          owner.retries++;
          try {
            if (characteristic != null) readSubmitted = gatt.readCharacteristic(characteristic);
          } catch (SecurityException ignored) {
          }
          if (!readSubmitted) owner.failIfCurrent(token, 5);
          break;
        }

      // Stops the owner's executor at once with no token check, then either runs ManualAccessTask
      // kind 3 guarded by the token when a service hold exists or finishes maintenance directly.
      case 5: {
          final BleConnection owner = (BleConnection) target;
          final ManualDoorController controller = (ManualDoorController) argument;
          owner.executor.shutdownNow();
          if (controller.serviceHold != null) {
            controller.runGuarded(token, new ManualAccessTask(controller, token, 3));
          } else {
            controller.finishMaintenance(token);
          }
          break;
        }

      // Kinds 6 and 7 behave the same: discovery ends with no result and the given error string.
      case 6: {
          final DiscoveryRequest request = (DiscoveryRequest) target;
          final String error = (String) argument;
          request.controller.finishDiscovery(token, null, error);
          break;
        }

      case 7: {
          final DiscoveryRequest request = (DiscoveryRequest) target;
          final String error = (String) argument;
          request.controller.finishDiscovery(token, null, error);
          break;
        }

      // The token is checked before and after building the JSON; pendingResult is taken and
      // cleared before reset, so the reply is sent once, after the session is reset.
      case 8: {
          final ServiceCallback callback = (ServiceCallback) target;
          final DoorBootstrapInfo bootstrap = (DoorBootstrapInfo) argument;
          final DoorOtaSession owner = (DoorOtaSession) callback.owner;
          if (!owner.isCurrent(token)) {
            return;
          }
          try {
            final String payload = DoorOtaSession.toJsonString(bootstrap);
            if (!owner.isCurrent(token)) {
              return;
            }
            final MethodResult result = owner.pendingResult;
            owner.pendingResult = null;
            owner.reset();
            if (result != null) result.success(payload);
          } catch (Exception unavailable) {
            owner.fail(token, "PAIRING_INFO_INVALID");
          }
          break;
        }

      // Fails the OTA session with the error code sanitized first.
      case 9: {
          final MaintenanceLeaseListener owner = (MaintenanceLeaseListener) target;
          final String code = (String) argument;
          ((DoorOtaSession) owner.owner).fail(token, DoorOtaSession.sanitizeErrorCode(code));
          break;
        }

      // Builds the takeover QR payload; any exception aborts with TAKEOVER_INFO_INVALID.
      case 10: {
          final PendingCallback callback = (PendingCallback) target;
          final DoorBootstrapInfo bootstrap = (DoorBootstrapInfo) argument;
          final RootSession owner = callback.session;
          if (!RootSession.ensureSessionValid(owner, token)) {
            return;
          }
          try {
            RootSession.completeOnMain(owner, token, RootSession.buildQrPayload(bootstrap));
          } catch (Exception unavailable) {
            owner.abortOperation(token, "TAKEOVER_INFO_INVALID");
          }
          break;
        }

      case 11: {
          final PendingCallback callback = (PendingCallback) target;
          final DoorBootstrapInfo bootstrap = (DoorBootstrapInfo) argument;
          final RootSession owner = callback.session;
          if (!RootSession.ensureSessionValid(owner, token)) {
            return;
          }
          try {
            final String proof = AutoDoorUnlockSettings.toHex(owner.credentials.getTlsProof());
            // The hex of the TLS proof must equal the bootstrap certificate hash, ignoring case; a
            // mismatch throws into the catch, giving FIRST_WIFI_BOOTSTRAP_INVALID.
            if (!proof.equalsIgnoreCase(bootstrap.certificateSha256)) {
              throw new IllegalStateException();
            }
            final RootCredentialQr credentials = owner.credentials;
            credentials.checkOpen();
            // Arrays.copyOf takes the first 12 bytes and pads with zeros if rootAccount is
            // shorter.
            final byte[] privateKey = Arrays.copyOf(credentials.rootAccount, 12);
            RootSession.completeOnMain(owner, token, RootSession.buildBootstrapJson(bootstrap, privateKey));
          } catch (Exception unavailable) {
            owner.abortOperation(token, "FIRST_WIFI_BOOTSTRAP_INVALID");
          }
          break;
        }

      default: {
          final PendingCallback callback = (PendingCallback) target;
          final FactoryResetStatus status = (FactoryResetStatus) argument;
          final RootSession owner = callback.session;
          if (!RootSession.ensureSessionValid(owner, token)) {
            return;
          }
          final List<String> states = Arrays.asList("IDLE",
              "TERMINAL_WIPE_DISPATCHED",
              "TERMINAL_WIPE_COMPLETION_RECEIVED_WAITING_ACK",
              "TERMINAL_CLEANUP_CONFIRMED",
              "CONTROLLER_ERASING",
              "CONTROLLER_ERASED_RESTARTING",
              "TERMINAL_WIPE_FAILED",
              "CONTROLLER_ERASE_RETRYING",
              "TERMINAL_CLEANUP_PENDING",
              "",
              "FACTORY_RESET_REPAIR_REQUIRED");
          // The state is encoded as its position in the list above; a state not in the list
          // throws, and this case does not catch it.
          final int index = states.indexOf(status.state);
          if (index < 0) {
            throw new IllegalArgumentException();
          }
          // One bit per status field; for example, waitingForAck and eraseActive alone give 2 | 4
          // = 6.
          final int flags = (status.terminalPresent ? 1 : 0)
              | (status.waitingForAck ? 2 : 0)
              | (status.eraseActive ? 4 : 0)
              | (status.repairNeeded ? 8 : 0)
              | (status.strictValidation ? 16 : 0);
          // Six bytes: two fixed header bytes, 2, the state index, the flags and a trailing 0;
          // CONTROLLER_ERASING with flags 6 gives {82, 70, 2, 4, 6, 0}.
          final byte[] response = new byte[]{82, 70, 2, (byte) index, (byte) flags, 0};
          // Completion happens only if the status parser returns normally for this response.
          FactoryResetProofs.parseStatusResponse(response);
          RootSession.completeOnMain(owner, token, response);
          break;
        }
    }
  }
}
