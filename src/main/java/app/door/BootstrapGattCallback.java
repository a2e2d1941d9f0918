/*
 * Receives Android GATT events and drives one owner's connection through numbered states: a
 * connect moves 3 to 4 and starts discovery, discovery checks the required characteristics and
 * moves to 5 with an MTU request, and later write and read completions step onward by reading or
 * writing the next characteristic. Each handler first checks that the gatt and the stored
 * generation are still the owner's current ones, so late events from an abandoned connection
 * change nothing. For kinds 0 and 1 most events are first offered to the owner's main-thread
 * helper and handled inline only when that helper returns false. Failures go to the owner's fail
 * method with a numeric code.
 */
package app.door;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import app.text.ErrorText;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

/**
 * GATT callback shared by the BLE clients; {@code kind} selects the owner:
 * 0 is a {@link BootstrapBleClient}, 1 a {@link FactoryResetStatusSession}, 2 a {@link BleBootstrapClient}.
 */
public final class BootstrapGattCallback extends android.bluetooth.BluetoothGattCallback {
  /**
   * Read by every callback's switch to pick the owner type to cast to and the state machine to
   * run.
   */
  public final int kind;
  public final Object owner;
  /**
   * Generation of the attempt this callback was created for; it is passed to the owner's
   * current-gatt checks and fail calls so the owner can tell this attempt apart from newer ones.
   */
  public final long generation;

  public BootstrapGattCallback(Object owner, long generation, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.generation = generation;
  }

  /**
   * Moves the owner from state 3 to 4 on a successful connect and starts service discovery; a
   * non-success status or a disconnect fails this generation's attempt.
   */
  @Override
  public final void onConnectionStateChange(final android.bluetooth.BluetoothGatt gatt, final int status, final int newState) {
    switch (kind) {
      case 0:
        BootstrapBleClient client = (BootstrapBleClient) owner;

        // The task carries the same arguments so the event can be replayed on the main thread;
        // when the helper returns true nothing more happens in this call.
        if (BootstrapBleClient.postToMainThread(client, new GattCallbackTask(this, gatt, status, newState, 1))) return;

        // A callback for a connection that is no longer current is dropped, and its handle is
        // closed unless it is the object the owner still holds, so a stale connection is not left
        // open.
        if (!client.isActiveGatt(gatt, generation)) {
          if (gatt != null && gatt != client.gatt) gatt.close();
          return;
        }
        // A disconnect counts as failure even when the status reports success.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
          client.logState("bootstrap_gatt_connection_failed", client.state, 1, 0, ErrorText.format("status=", status, ",state=", newState));
          client.fail(generation, 5);
          return;
        }
        // Only a connect seen in state 3 advances; repeated connects or later states are ignored,
        // so discovery is not started twice.
        if (newState != BluetoothProfile.STATE_CONNECTED || client.state != 3) return;
        client.state = 4;
        client.logState("bootstrap_gatt_connected", 4, 1, 0, "generation=" + generation);
        // A false return means the discovery request was not started, so no onServicesDiscovered
        // will arrive and the attempt has to fail here.
        if (!gatt.discoverServices()) client.fail(generation, 9);
        return;
      case 1:
        FactoryResetStatusSession session = (FactoryResetStatusSession) owner;
        if (FactoryResetStatusSession.postToMain(session, new GattCallbackRunnable(this, gatt, status, newState, 2))) return;

        if (!session.isCurrentGatt(gatt, generation)) {
          if (gatt != null && gatt != session.gatt) gatt.close();
          return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
          session.failSession(generation, 5);
          return;
        }
        if (newState != BluetoothProfile.STATE_CONNECTED || session.state != 3) return;
        session.state = 4;
        if (!gatt.discoverServices()) session.failSession(generation, 9);
        return;
      // This branch has no main-thread repost and uses failure code 6, not 9, for a rejected
      // discovery request.
      default:
        BleBootstrapClient bleClient = (BleBootstrapClient) owner;
        if (!bleClient.isCurrentGatt(gatt, generation)) {
          if (gatt != null && gatt != bleClient.gatt) gatt.close();
          return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
          bleClient.failIfCurrent(generation, 5);
          return;
        }
        if (newState != BluetoothProfile.STATE_CONNECTED || bleClient.state != 3) return;
        bleClient.state = 4;
        if (!gatt.discoverServices()) bleClient.failIfCurrent(generation, 6);
        return;
    }
  }

  /**
   * Checks that the owner's required characteristics exist, then moves to state 5 and asks for a
   * larger MTU; only an owner still in state 4 reacts.
   */
  @Override
  public final void onServicesDiscovered(final android.bluetooth.BluetoothGatt gatt, final int status) {
    switch (kind) {
      case 0:
        BootstrapBleClient client = (BootstrapBleClient) owner;

        if (BootstrapBleClient.postToMainThread(client, new CallbackRunnable(this, gatt, status, 2))) return;

        if (!client.isActiveGatt(gatt, generation)) return;
        if (client.state != 4) return;
        BluetoothGattCharacteristic write = BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.writeCharacteristicUuid);
        // All required characteristics must be present; the TLS response characteristic is needed
        // only when a TLS session exists.
        if (status != BluetoothGatt.GATT_SUCCESS || write == null || BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.statusCharacteristicUuid) == null || (client.tlsSession != null && BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.tlsResponseCharacteristicUuid) == null) || BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.challengeCharacteristicUuid) == null) {
          client.logState("bootstrap_service_discovery_failed", client.state, 1, 0, ErrorText.prefixed("status=", status));
          client.fail(generation, 9);
          return;
        }
        client.logState("bootstrap_services_discovered", client.state, 1, 0, ErrorText.prefixed("status=", status));
        if (!client.isActiveGatt(gatt, generation)) return;
        client.state = 5;
        client.logState("bootstrap_mtu_requested", 5, 1, 0, "requested=247");
        // A SecurityException fails the attempt at once, while any other runtime error is logged
        // and handled like a rejected request.
        boolean mtuRequested = true;
        try {
          mtuRequested = gatt.requestMtu(247);
        } catch (SecurityException e) {
          client.fail(generation, 3);
          return;
        } catch (RuntimeException e) {
          client.logState("bootstrap_mtu_request_exception", client.state, 1, 0, e.getClass().getSimpleName());
          mtuRequested = false;
        }
        // A rejected MTU request does not stop kind 0: the client advances at the current MTU
        // instead of waiting for onMtuChanged.
        if (!mtuRequested) {
          client.logState("bootstrap_mtu_rejected", client.state, 1, 0, "request_rejected");
          client.advance(gatt, generation);
          return;
        }
        // The delayed SwitchTask is stored as selectorRetry and posted after 1500 ms; onMtuChanged
        // calls cancelSelectorRetry before advancing, so this check only matters when no MTU reply
        // comes in time.
        SwitchTask check = new SwitchTask(client, gatt, generation, 3);
        client.selectorRetry = check;
        client.handler.postDelayed(check, 1500L);
        return;
      case 1:
        FactoryResetStatusSession session = (FactoryResetStatusSession) owner;
        if (FactoryResetStatusSession.postToMain(session, new CallbackRunnable(this, gatt, status, 4))) return;

        // Kind 1 needs state 4 and the challenge, write and notify characteristics.
        if (!session.isCurrentGatt(gatt, generation) || session.state != 4) return;
        if (status != BluetoothGatt.GATT_SUCCESS || FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.challengeUuid) == null || FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.writeUuid) == null || FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.notifyUuid) == null) {
          session.failSession(generation, 9);
          return;
        }
        // The write characteristic is looked up again and the generation rechecked just before it
        // is used.
        BluetoothGattCharacteristic statusWrite = FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.writeUuid);
        if (!session.isCurrentGatt(gatt, generation) || statusWrite == null) {
          session.failSession(generation, 9);
          return;
        }
        // The encoded command 13 is written while entering state 5; handleWriteResult then moves 5
        // to 6 and reads the challenge.
        byte[] hello = FrameCodec.encodeCommand(13);
        session.state = 5;
        // From Android 13 (TIRAMISU) the write goes through BluetoothCompat and its result is
        // compared with BluetoothStatusCodes.SUCCESS; older releases set the value on the
        // characteristic and use the boolean writeCharacteristic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (BluetoothCompat.writeCharacteristic(gatt, statusWrite, hello) != BluetoothStatusCodes.SUCCESS) session.failSession(generation, 5);
        } else {
          // The default write type asks for a write with a response, so onCharacteristicWrite
          // reports the result.
          statusWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
          statusWrite.setValue(hello);
          if (!gatt.writeCharacteristic(statusWrite)) session.failSession(generation, 5);
        }
        return;
      default:
        // Kind 2 needs five characteristics before moving to state 5; unlike kind 0, a rejected or
        // throwing MTU request fails the attempt instead of continuing.
        BleBootstrapClient bleClient = (BleBootstrapClient) owner;
        if (!bleClient.isCurrentGatt(gatt, generation) || bleClient.state != 4) return;
        if (status != BluetoothGatt.GATT_SUCCESS || BleBootstrapClient.getWriteCharacteristic(gatt) == null || BleBootstrapClient.getNotifyCharacteristic(gatt) == null || BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.statusUuid) == null || BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.fragmentUuid) == null || BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.ackUuid) == null) {
          bleClient.failIfCurrent(generation, 6);
          return;
        }
        bleClient.state = 5;
        try {
          if (!gatt.requestMtu(247)) bleClient.failIfCurrent(generation, 5);
        } catch (SecurityException e) {
          bleClient.failIfCurrent(generation, 3);
        } catch (RuntimeException e) {
          bleClient.failIfCurrent(generation, 5);
        }
        return;
    }
  }

  /**
   * Kind 0 cancels the pending MTU check and advances; with a TLS session it needs a success
   * status and an MTU of at least 106. Example: mtu 100 with a TLS session fails with 9, while
   * without one any reply advances, even an error status. Kind 2 needs success and an MTU of at
   * least 53, stores it and writes the offer.
   */
  @Override
  public void onMtuChanged(final android.bluetooth.BluetoothGatt gatt, final int mtu, final int status) {
    switch (kind) {
      case 0:
        BootstrapBleClient client = (BootstrapBleClient) owner;

        if (BootstrapBleClient.postToMainThread(client, new GattCallbackTask(this, gatt, mtu, status, 0))) return;

        if (!client.isActiveGatt(gatt, generation) || client.state != 5) return;
        client.cancelSelectorRetry();
        if (client.tlsSession != null && (status != BluetoothGatt.GATT_SUCCESS || mtu < 106)) {
          client.fail(generation, 9);
          return;
        }
        client.logState("bootstrap_mtu_completed", client.state, 1, 0, ErrorText.format("status=", status, ",mtu=", mtu));
        client.advance(gatt, generation);
        return;
      // Kind 1 leaves MTU changes to the base class.
      case 1:
        super.onMtuChanged(gatt, mtu, status);
        return;
      case 2:
        BleBootstrapClient bleClient = (BleBootstrapClient) owner;
        if (!bleClient.isCurrentGatt(gatt, generation) || bleClient.state != 5) return;
        if (status != BluetoothGatt.GATT_SUCCESS || mtu < 53) {
          bleClient.failIfCurrent(generation, 5);
          return;
        }
        bleClient.mtu = mtu;
        // If the nonce or bootstrap key is not set yet, no offer is sent and the state stays 5.
        if (!bleClient.isCurrentGatt(gatt, generation) || bleClient.clientNonce == null || bleClient.bootstrapKey == null) return;
        BluetoothGattCharacteristic write = BleBootstrapClient.getWriteCharacteristic(gatt);
        if (write == null) {
          bleClient.failIfCurrent(generation, 6);
          return;
        }
        // State 6 is set before the write so onCharacteristicWrite recognises this offer write
        // when it completes.
        bleClient.state = 6;
        // The offer is armProof; when it is null no write is issued and the attempt fails with 5.
        byte[] offer = bleClient.armProof;
        boolean ok = offer != null;
        if (ok) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ok = BluetoothCompat.writeCharacteristic(gatt, write, offer) == BluetoothStatusCodes.SUCCESS;
          } else {
            write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            write.setValue(offer);
            ok = gatt.writeCharacteristic(write);
          }
        }
        if (!ok) bleClient.failIfCurrent(generation, 5);
        return;
      default:
        super.onMtuChanged(gatt, mtu, status);
        return;
    }
  }

  /**
   * Form that receives the value as a parameter; kinds 0 and 1 copy it before reposting, so the
   * posted task has its own array and handleReadResult can zero it without touching the caller's
   * buffer.
   */
  @Override
  public final void onCharacteristicRead(final android.bluetooth.BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] data, final int status) {
    switch (kind) {
      case 0:
        UUID captured = characteristic.getUuid();
        byte[] bytes = Arrays.copyOf(data, data.length);
        if (BootstrapBleClient.postToMainThread((BootstrapBleClient) owner, new BootstrapReadTask(status, 1, gatt, this, captured, bytes))) return;
        handleReadResult(gatt, captured, status, bytes);
        return;
      case 1:
        UUID uuid = characteristic.getUuid();
        byte[] value = Arrays.copyOf(data, data.length);
        FactoryResetStatusSession session = (FactoryResetStatusSession) owner;
        if (FactoryResetStatusSession.postToMain(session, new GattOperationTask(status, 1, gatt, this, uuid, value))) return;
        FactoryResetStatusSession.handleResponse(session, gatt, uuid, value, status, generation);
        return;
      default:
        // Kind 2 passes the framework's array straight through without copying.
        handleControlResponse(gatt, characteristic, data, status);
        return;
    }
  }

  /**
   * Form that reads the value from the characteristic; the characteristic may be null, and the
   * value is copied for kinds 0 and 1 for the same reason as in the other read callback.
   */
  @Override
  public final void onCharacteristicRead(final android.bluetooth.BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    switch (kind) {
      case 0:
        UUID uuid = characteristic != null ? characteristic.getUuid() : null;
        byte[] value = characteristic != null ? characteristic.getValue() : null;
        if (value != null) value = Arrays.copyOf(value, value.length);
        if (BootstrapBleClient.postToMainThread((BootstrapBleClient) owner, new BootstrapReadTask(status, 0, gatt, this, uuid, value))) return;
        handleReadResult(gatt, uuid, status, value);
        return;
      case 1:
        FactoryResetStatusSession session = (FactoryResetStatusSession) owner;
        UUID statusUuid = characteristic != null ? characteristic.getUuid() : null;
        byte[] statusValue = characteristic != null ? characteristic.getValue() : null;
        if (statusValue != null) statusValue = Arrays.copyOf(statusValue, statusValue.length);
        if (FactoryResetStatusSession.postToMain(session, new GattOperationTask(status, 0, gatt, this, statusUuid, statusValue))) return;
        FactoryResetStatusSession.handleResponse(session, gatt, statusUuid, statusValue, status, generation);
        return;
      default:
        // Kind 2 ignores a read with no characteristic.
        if (characteristic == null) return;
        byte[] characteristicValue = characteristic.getValue();
        handleControlResponse(gatt, characteristic, characteristicValue, status);
        return;
    }
  }

  /**
   * Kinds 0 and 1 keep only the UUID and status and continue in handleWriteResult. Kind 2 handles
   * two writes itself: the offer write in state 6 leads to state 7 and a read of the notify
   * characteristic, and each fragment write in state 9 or 10 moves on to the next fragment.
   */
  @Override
  public final void onCharacteristicWrite(final android.bluetooth.BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    switch (kind) {
      case 0:
        UUID uuid = characteristic != null ? characteristic.getUuid() : null;
        if (BootstrapBleClient.postToMainThread((BootstrapBleClient) owner, new GattWriteTask(this, gatt, uuid, status, 2))) return;
        handleWriteResult(gatt, uuid, status);
        return;
      case 1:
        UUID statusUuid = characteristic != null ? characteristic.getUuid() : null;
        if (FactoryResetStatusSession.postToMain((FactoryResetStatusSession) owner, new GattWriteTask(this, gatt, statusUuid, status, 3))) return;
        handleWriteResult(gatt, statusUuid, status);
        return;
      default:
        BleBootstrapClient bleClient = (BleBootstrapClient) owner;
        if (!bleClient.isCurrentGatt(gatt, generation) || characteristic == null) return;
        // Characteristics are compared by reference against the object the lookup returns for this
        // gatt.
        if (characteristic == BleBootstrapClient.getWriteCharacteristic(gatt) && bleClient.state == 6) {
          if (status != BluetoothGatt.GATT_SUCCESS) {
            bleClient.failIfCurrent(generation, 5);
            return;
          }
          bleClient.state = 7;
          BluetoothGattCharacteristic notify = BleBootstrapClient.getNotifyCharacteristic(gatt);
          boolean ok = false;
          if (notify != null) {
            try {
              ok = gatt.readCharacteristic(notify);
            } catch (SecurityException e) {
            }
            if (ok) return;
          }
          bleClient.failIfCurrent(generation, 5);
        } else {
          if (characteristic != BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.fragmentUuid) || (bleClient.state != 9 && bleClient.state != 10)) return;
          // The pending fragment bytes are zeroed and dropped as soon as the write completes,
          // whatever its status.
          if (bleClient.pendingWrite != null) Arrays.fill(bleClient.pendingWrite, (byte) 0);
          bleClient.pendingWrite = null;
          if (status != BluetoothGatt.GATT_SUCCESS) {
            bleClient.failIfCurrent(generation, 5);
            return;
          }
          // Example: with offset 0 and fragmentLength 180, the next fragment starts at offset 180
          // with sequence 1.
          bleClient.fragmentOffset += bleClient.fragmentLength;
          bleClient.fragmentSeq++;
          bleClient.sendNextFragment(gatt, generation);
        }
        return;
    }
  }

  /**
   * Used for kind 0 only, since it always casts the owner to BootstrapBleClient. Picks a handler
   * by state and UUID: state 7 with the challenge or state 9 with the TLS response goes to
   * onTlsResponseRead, state 15 with the challenge to onFactoryResetChallengeRead, and state 16
   * with the status to onStatusRead; any other pairing is ignored. The finally block zeroes data
   * on every path, including ignored reads and exceptions, which is why callers pass a copy.
   */
  public void handleReadResult(final android.bluetooth.BluetoothGatt gatt, final UUID charUuid, final int status, final byte[] data) {
    try {
      final long gen = generation;
      final BootstrapBleClient client = (BootstrapBleClient) owner;
      if (client.isActiveGatt(gatt, gen) && ((client.state == 7 && BootstrapBleClient.challengeCharacteristicUuid.equals(charUuid))
          || (client.state == 9 && BootstrapBleClient.tlsResponseCharacteristicUuid.equals(charUuid)))) {
        BootstrapBleClient.onTlsResponseRead(client, gatt, this.generation, status, data);
      } else if (client.isActiveGatt(gatt, gen) && client.state == 15 && BootstrapBleClient.challengeCharacteristicUuid.equals(charUuid)) {
        BootstrapBleClient.onFactoryResetChallengeRead(client, gen, status, data);
      } else if (client.isActiveGatt(gatt, gen) && client.state == 16 && BootstrapBleClient.statusCharacteristicUuid.equals(charUuid)) {
        BootstrapBleClient.onStatusRead(client, gen, status, data);
      }
    } finally {
      if (data != null) {
        Arrays.fill(data, (byte) 0);
      }
    }
  }

  /**
   * Kind 0 accepts only writes to its write characteristic and steps by state: 6 and 8 read the
   * challenge or TLS response, 10 continues with writeSelector, 11 and 12 read the status in state
   * 16, and 14 reads the challenge or the status depending on factoryResetSeed; every other state
   * is ignored.
   */
  public void handleWriteResult(final android.bluetooth.BluetoothGatt gatt, final UUID charUuid, final int status) {
    final long gen = generation;
    switch (kind) {
      case 0:
        BootstrapBleClient client = (BootstrapBleClient) owner;
        if (!client.isActiveGatt(gatt, gen) || !BootstrapBleClient.writeCharacteristicUuid.equals(charUuid)) return;
        int selectorState = client.state;
        // A selector write in state 6 is followed by reading the challenge and moving to state 7,
        // and in state 8 by reading the TLS response and moving to state 9.
        if (selectorState == 6 || selectorState == 8) {
          BluetoothGattCharacteristic selectorRead = BootstrapBleClient.findCharacteristic(gatt, selectorState == 6 ? BootstrapBleClient.challengeCharacteristicUuid : BootstrapBleClient.tlsResponseCharacteristicUuid);
          if (status != BluetoothGatt.GATT_SUCCESS || selectorRead == null) {
            client.fail(gen, 9);
            return;
          }
          client.state = client.state == 6 ? 7 : 9;
          if (!gatt.readCharacteristic(selectorRead)) client.fail(gen, 5);
          return;
        }
        // The nested tests below branch to state 10, to states 11 and 12, and to state 14 in turn.
        if (selectorState != 10) {
          if (selectorState != 11 && selectorState != 12) {
            if (selectorState != 14) return;
            BluetoothGattCharacteristic readCharacteristic = client.factoryResetSeed != null
                ? BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.challengeCharacteristicUuid)
                : BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.statusCharacteristicUuid);
            if (status != BluetoothGatt.GATT_SUCCESS || readCharacteristic == null) {
              client.logState("bootstrap_selector_write_failed", client.state, 3, 0, ErrorText.prefixed("status=", status));
              client.fail(gen, 5);
              return;
            }
            client.logState("bootstrap_selector_write_completed", client.state, 3, 0, ErrorText.prefixed("status=", status));
            // With a factory-reset seed the next step is the challenge read in state 15, otherwise
            // the status read in state 16, matching the read chosen above.
            client.state = client.factoryResetSeed != null ? 15 : 16;
            client.logState(client.factoryResetSeed != null ? "factory_reset_challenge_read_started" : "bootstrap_status_read_started", client.state, 2, 0, "generation=" + gen);
            if (!gatt.readCharacteristic(readCharacteristic)) client.fail(gen, 5);
            return;
          }
          BluetoothGattCharacteristic statusRead = BootstrapBleClient.findCharacteristic(gatt, BootstrapBleClient.statusCharacteristicUuid);
          if (status != BluetoothGatt.GATT_SUCCESS || statusRead == null) {
            client.fail(gen, 5);
            return;
          }
          client.state = 16;
          if (!gatt.readCharacteristic(statusRead)) client.fail(gen, 5);
          return;
        }
        // State 10: a successful write hands off to writeSelector for the next write, leaving the
        // state as it is.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          client.fail(gen, 5);
          return;
        }
        client.writeSelector(gatt, gen);
        return;
      // Kind 1: a wrong UUID or an error status fails the session, but only while the gatt is
      // still current. State 5 moves to 6 and reads the challenge, state 7 moves to 8 and reads
      // the notify characteristic, and other states are ignored.
      default:
        FactoryResetStatusSession session = (FactoryResetStatusSession) owner;
        if (!session.isCurrentGatt(gatt, gen) || !FactoryResetStatusSession.writeUuid.equals(charUuid) || status != BluetoothGatt.GATT_SUCCESS) {
          if (session.isCurrentGatt(gatt, gen)) session.failSession(gen, 5);
          return;
        }
        int step = session.state;
        if (step == 5) {
          session.state = 6;
          if (!gatt.readCharacteristic(FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.challengeUuid))) session.failSession(gen, 5);
        } else if (step == 7) {
          session.state = 8;
          if (!gatt.readCharacteristic(FactoryResetStatusSession.findCharacteristic(gatt, FactoryResetStatusSession.notifyUuid))) session.failSession(gen, 5);
        }
        return;
    }
  }

  /**
   * Handles kind 2 reads, chosen by characteristic and state: the arm reply on the notify
   * characteristic in state 7, the device status in state 8, and the final acknowledgement in
   * state 11. Reads that match none of these are ignored.
   */
  public void handleControlResponse(final android.bluetooth.BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] data, final int status) {
    BleBootstrapClient client = (BleBootstrapClient) owner;
    final long gen = generation;
    if (!client.isCurrentGatt(gatt, gen) || characteristic == null) return;
    if (characteristic == BleBootstrapClient.getNotifyCharacteristic(gatt) && client.state == 7) {
      // 0 means the device armed bootstrap; any other value is the failure code to report
      int result = 11;
      if (status != BluetoothGatt.GATT_SUCCESS) {
        result = 5;
      } else if (data != null && data.length != 0 && data.length <= 64) {
        Charset charset = StandardCharsets.US_ASCII;
        if (Arrays.equals(data, "ROOT_QR_BOOTSTRAP_ARMED".getBytes(charset))) {
          result = 0;
        } else if (Arrays.equals(data, "ROOT_PROOF_INVALID".getBytes(charset))) {
          result = 9;
        } else if (Arrays.equals(data, "BOOTSTRAP_NOT_AVAILABLE".getBytes(charset))) {
          result = 10;
        } else if (!Arrays.equals(data, "BOOTSTRAP_ARM_IN_USE".getBytes(charset))) {
          result = 12;
        }
      } else {
        result = 12;
      }
      if (result != 0) {
        client.failIfCurrent(gen, result);
        return;
      }
      // State 8 is set and the SwitchTask is posted to the dispatcher's handler with no delay, so
      // the next step runs in a later message rather than inside this callback.
      client.state = 8;
      MainHandler mainHandler = client.dispatcher;
      SwitchTask task = new SwitchTask(client, gatt, gen, 4);
      mainHandler.handler.postDelayed(task, 0L);
      return;
    }
    if (characteristic == BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.statusUuid) && client.state == 8) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        int retries = client.retries;
        // Only statuses 17 and 143 are retried, and only while retries is below 3; a retry reposts
        // the same task after 250 ms. Example: status 17 with retries 1 is retried, status 17 with
        // retries 3 fails with 5. Insufficient authentication or encryption fails with 13.
        if ((status != 17 && status != 143) || retries >= 3) {
          client.failIfCurrent(gen, status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ? 13 : 5);
          return;
        }
        MainHandler mainHandler = client.dispatcher;
        SwitchTask task = new SwitchTask(client, gatt, gen, 4);
        mainHandler.handler.postDelayed(task, 250L);
        return;
      }
      StatusRecord record;
      try {
        record = BootstrapCrypto.parseStatus(data);
      } catch (Exception e) {
        client.failIfCurrent(gen, 6);
        return;
      }
      byte[] expected = client.expectedDeviceId;
      // A null expected id or any difference from the parsed device id fails with 6 before any key
      // is generated.
      if (expected == null || !MessageDigest.isEqual(expected, (byte[]) record.deviceId)) {
        client.failIfCurrent(gen, 6);
        return;
      }
      // A new secp256r1 EC key pair is made for each accepted status and kept in keyPair; its
      // encoded public key, the nonce and the key material feed deriveSession, and the derived
      // payload is then sent as fragments from offset 0 and sequence 0 in state 9.
      try {
        client.offer = record;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), BootstrapCrypto.secureRandom);
        byte[] publicKey = BootstrapCrypto.encodePublicKey((client.keyPair = generator.generateKeyPair()).getPublic());
        byte[] keyMaterial = (byte[]) client.bootstrapKey.owner;
        // The key material is copied and then zeroed after the derivation, so the buffer held by
        // the bootstrap key is not modified.
        byte[] keyCopy = Arrays.copyOf(keyMaterial, keyMaterial.length);
        try {
          byte[] nonce = client.clientNonce;
          client.payload = BootstrapCrypto.deriveSession(record, nonce, keyCopy, publicKey, new KeyProvider(client.bootstrapKey));
        } finally {
          Arrays.fill(keyCopy, (byte) 0);
          // The encoded public key bytes are zeroed here, while the key pair itself stays in
          // client.keyPair.
          Arrays.fill(publicKey, (byte) 0);
        }
        client.fragmentType = -95;
        client.fragmentOffset = 0;
        client.fragmentSeq = 0;
        client.state = 9;
        client.sendNextFragment(gatt, gen);
        return;
      } catch (Exception e) {
        client.failIfCurrent(gen, 6);
      }
    } else if (characteristic == BleBootstrapClient.getBootstrapCharacteristic(gatt, BleBootstrapClient.ackUuid) && client.state == 11) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        client.failIfCurrent(gen, 5);
        return;
      }
      String reply = new String(data == null ? new byte[0] : data, StandardCharsets.US_ASCII).trim();
      if ("CONNECTING".equals(reply)) {
        client.failSession(gen, 1);
        return;
      }
      if ("APPLY_FAILED".equals(reply)) {
        client.failSession(gen, 2);
        return;
      }
      client.failIfCurrent(gen, 7);
    }
  }
}
