/*
 * Coordinates one door maintenance operation at a time, in BLE OTA or SoftAP mode, for Flutter
 * method channels. start() moves to a new generation, posts a task due 15 s later, and asks the
 * connector to begin maintenance through a listener that carries that generation. Later callbacks
 * check isCurrent() or the generation inside fail(), so work from an older attempt is ignored.
 * cancel() and fail() detach the pending MethodResult, publish a terminal status event in BLE OTA
 * mode, call reset() to release every resource, and then reply with a sanitized error. Status
 * events go out on the BLE channel with a rising revision number.
 */
package app.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.channels.MethodResult;
import app.door.embedding.FlutterBinaryMessenger;
import app.messaging.MessageChannel;
import com.example.myapplication.FlutterDoorActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoorOtaSession implements AutoCloseable {
  public final Context appContext;
  public final DoorChannelHandler connector;
  public final MessageChannel bleChannel;
  public final MessageChannel softApChannel;
  /**
   * Main-looper handler; close() removes every task it still holds.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Incremented by start() and reset(); tasks and listeners keep the value they were created with
   * and go stale once it moves on.
   */
  public long generation;
  /**
   * Rising revision number stamped into each published status event.
   */
  public long eventSequence;
  public String mode;
  public MethodResult pendingResult;
  public ConnectionLease operation;
  public BootstrapBleClient transfer;
  public OtaSession bleTransfer;
  public SoftApBleSession softApSession;
  public SoftApOwner softApManager;
  public SoftApCredentials header;
  public byte[] expectedNonce;
  public long deadline;
  /**
   * Last published status; cancel() and fail() read the sizes back from it so that terminal events
   * keep the progress already reached.
   */
  public LinkedHashMap<String, Object> status =
      buildStatus("idle", 0L, 0L, 0L, false, null);
  public boolean closed;

  public DoorOtaSession(FlutterDoorActivity activity, FlutterBinaryMessenger messenger, DoorChannelHandler connector) {
    appContext = activity.getApplicationContext();
    this.connector = connector;
    bleChannel = new MessageChannel(messenger, "refu.door/ble-ota");
    softApChannel = new MessageChannel(messenger, "refu.door/softap");
    softApChannel.setMethodCallHandler(new SoftApCommandHandler(this));
  }

  @Override
  public void close() {
    if (closed) return;
    cancel("CANCELLED");
    closed = true;
    softApChannel.setMethodCallHandler(null);
    // Drops the task posted by start() so it cannot run against a closed session.
    handler.removeCallbacksAndMessages(null);
  }

  public void start(String nextMode, MethodResult result, ElapsedCallback operation) {
    mode = nextMode;
    pendingResult = result;
    // The pre-increment gives this attempt a fresh generation; the delayed task and the listener
    // both carry it and go stale when reset() or another start() moves it on.
    long current = ++generation;
    Runnable expire = new DoorOtaTask(this, current, 0);
    handler.postDelayed(expire, 15_000L);
    MaintenanceLeaseListener listener = new MaintenanceLeaseListener(this, current, result, operation);
    connector.beginMaintenance(nextMode, listener);
  }

  public void cancel(String code) {
    String active = mode;
    // With no active mode there is nothing to cancel, so repeated calls do nothing.
    if (active == null) return;
    MethodResult pending = pendingResult;
    // The result is detached before reset() and answered afterwards, so it gets a reply only after
    // every resource has been released.
    pendingResult = null;
    if ("ble_ota".equals(active)) {
      publishStatus("cancelled", toLong(status.get("imageSize")),
          toLong(status.get("receivedSize")),
          Boolean.TRUE.equals(status.get("mutationDispatched")), code);
    }
    reset();
    if (pending != null) replyError(code, pending);
  }

  public boolean isCurrent(long current) {
    // True only while the captured generation is still the latest, the session is open, a mode is
    // set and the lease is live.
    return !closed && current == generation && mode != null &&
        operation != null && operation.isCurrent();
  }

  public void publishStatus(String phase, long imageSize, long receivedSize,
                     boolean mutationStarted, String errorCode) {
    status = buildStatus(phase, ++eventSequence, imageSize, receivedSize,
        mutationStarted, errorCode);
    LinkedHashMap<String, Object> event = new LinkedHashMap<>(status);
    bleChannel.send("event", event, null);
  }

  public void fail(long current, String code) {
    // A failure reported under an older generation, after close, or with no mode set is ignored.
    if (closed || generation != current || mode == null) return;
    if ("ble_ota".equals(mode) && operation != null) {
      publishStatus("failure", toLong(status.get("imageSize")),
          toLong(status.get("receivedSize")),
          Boolean.TRUE.equals(status.get("mutationDispatched")),
          sanitizeErrorCode(code));
    }
    MethodResult pending = pendingResult;
    pendingResult = null;
    reset();
    if (pending != null) replyError(sanitizeErrorCode(code), pending);
  }

  public boolean isSoftApReadyFor(byte[] nonce) {
    // Every condition must hold: SoftAP mode with a live lease, a session in state 9 that is not
    // closed, a matching nonce, and a deadline that has not yet passed.
    return !closed && "softap".equals(mode) &&
        operation != null && operation.isCurrent() &&
        softApSession != null && softApSession.state == 9 && !softApSession.closed &&
        SystemClock.elapsedRealtime() < softApSession.startedAt &&
        Arrays.equals(expectedNonce, nonce) &&
        deadline > SystemClock.elapsedRealtime();
  }

  public void reset() {
    // Bumping the generation first makes every outstanding task and listener stale before the
    // resources they use are torn down.
    ++generation;
    mode = null;
    if (transfer != null) transfer.reset();
    transfer = null;
    if (bleTransfer != null) bleTransfer.close();
    bleTransfer = null;
    if (softApSession != null) softApSession.close();
    softApSession = null;
    SoftApOwner manager = softApManager;
    if (manager != null) {
      // The manager's monitor is held while its session is released, the same lock
      // SoftApOwner.close() holds when it releases a session.
      synchronized (manager) {
        if (manager.session != null) {
          manager.releaseSession(manager.session, "SOFTAP_NETWORK_CANCELLED");
        }
      }
    }
    header = null;
    expectedNonce = null;
    deadline = 0L;
    // The lease field is cleared before close(), so isCurrent() already returns false while the
    // lease is closing.
    ConnectionLease previous = operation;
    operation = null;
    if (previous != null) previous.close();
  }

  public static UUID toBleUuid(int uuid16) {
    // Expands a 16-bit id into the Bluetooth base UUID; 0x180A gives
    // 0000180a-0000-1000-8000-00805f9b34fb.
    return UUID.fromString(String.format(Locale.ROOT,
        "0000%04x-0000-1000-8000-00805f9b34fb", uuid16));
  }

  public static void replyError(String code, MethodResult result) {
    // The busy code gets its own retry message and any other code gets a generic one; the code
    // passed to the result is sanitized.
    result.error(sanitizeErrorCode(code),
            "WIRELESS_OPERATION_BUSY".equals(code) ? "正在执行或确认门禁操作，请稍后重试"
                    : "维护操作未完成，请稍后重试。",
        null);
  }

  public static long toLong(Object value) {
    // Null or non-numeric values read from the status map count as 0.
    return value instanceof Number number ? number.longValue() : 0L;
  }

  public static LinkedHashMap<String, Object> buildStatus(
      String phase, long eventSequence, long imageSize, long receivedSize,
      boolean mutationStarted, String errorCode) {
    LinkedHashMap<String, Object> value = new LinkedHashMap<>();
    value.put("phase", phase);
    value.put("revision", eventSequence);
    value.put("imageSize", imageSize);
    value.put("receivedSize", receivedSize);
    value.put("mutationDispatched", mutationStarted);
    // Progress is a whole percent capped at 100, and it is left out when imageSize is 0, which
    // avoids a division by zero; 512 received of 2048 gives 512*100/2048 = 25.
    if (imageSize > 0L) value.put("progress", (int) Math.min(100L, receivedSize * 100L / imageSize));
    if (errorCode != null) value.put("errorCode", sanitizeErrorCode(errorCode));
    return value;
  }

  public static String toJsonString(DoorBootstrapInfo info)
      throws JSONException {
    // Only mode 3 can be serialized; any other mode throws IllegalArgumentException.
    if (info.mode != 3) throw new IllegalArgumentException();
    JSONObject value = new JSONObject();
    value.put("version", info.version);
    value.put("mode", app.text.ErrorText.modeName(info.mode));
    value.put("doorUuid", info.doorUuid);
    value.put("doorId", info.takeoverId);
    value.put("https", info.httpsBaseUrl);
    value.put("certificateSha256", info.certificateSha256);
    value.put("generation", info.generation);
    value.put("discoveryToken", info.discoveryToken);
    value.put("expiresInSeconds", info.pairingExpiry);
    return value.toString();
  }

  public static String sanitizeErrorCode(String errorCode) {
    // Accepts an uppercase letter followed by up to 63 uppercase letters, digits or underscores,
    // so 64 characters at most; "timeout" or null becomes BLE_MAINTENANCE_FAILED.
    return errorCode != null && errorCode.matches("[A-Z][A-Z0-9_]{0,63}")
        ? errorCode : "BLE_MAINTENANCE_FAILED";
  }

  public static long parseRevision(byte[] data) {
    // Exactly 207 bytes are required, and any layout or range violation throws
    // IllegalArgumentException instead of returning a default.
    if (data == null || data.length != 207) throw new IllegalArgumentException();
    // 四个带长度前缀、零填充的 ASCII 字段，从偏移 2 开始。
    int offset = 2;
    // Each field takes a length byte plus size bytes, so the four fields start at offsets 2, 35,
    // 68 and 132 and the last one ends at 197.
    for (int size : new int[] {32, 32, 63, 64}) {
      int length = data[offset] & 0xFF;
      if (length == 0 || length > size) throw new IllegalArgumentException();
      for (int index = length; index < size; ++index) {
        if (data[offset + 1 + index] != 0) throw new IllegalArgumentException();
      }
      // Only for the fields at offsets 35 and 68 are trailing zero bytes inside the declared
      // length trimmed before the printable check; in the other fields a zero byte fails that
      // check.
      while (length > 0 && data[offset + length] == 0 &&
          (offset == 35 || offset == 68)) --length;
      for (int index = 0; index < length; ++index) {
        int value = data[offset + 1 + index] & 0xFF;
        if (value < 0x20 || value > 0x7E) throw new IllegalArgumentException();
      }
      offset += size + 1;
    }
    // After the layout checks, parseCredentials decodes the whole buffer; the identifier must be
    // 32 hex digits, the digest 64 hex digits and the lifetime positive, and lifetimeSeconds is
    // what the method returns.
    SoftApCredentials credentials = DoorUtils.parseCredentials(data);
    if (!credentials.identifierHex.matches("[0-9A-Fa-f]{32}") ||
        !credentials.digestHex.matches("[0-9A-Fa-f]{64}") ||
        credentials.lifetimeSeconds <= 0L) {
      throw new IllegalArgumentException();
    }
    return credentials.lifetimeSeconds;
  }

}
