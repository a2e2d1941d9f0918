/*
 * Runs later to turn a numeric error code into a prefixed error string and end the matching
 * request on a session. Kind chooses the source type, the prefix and the session method. Kind 0
 * fails a DoorOtaSession with a PAIRING_ name; the other kinds abort a session's operation with
 * TAKEOVER_, FIRST_WIFI_ or FACTORY_RESET_STATUS_ names.
 */
package app.door;

import app.text.ErrorText;

public final class StatusReporter implements Runnable {
  public final int kind;

  public final java.lang.Object source;
  public final long requestId;
  public final int errorCode;

  public StatusReporter(
      final java.lang.Object source, final long requestId, final int errorCode, final int kind) {
    this.kind = kind;
    this.source = source;
    this.requestId = requestId;
    this.errorCode = errorCode;
  }

  @Override
  public final void run() {
    String string;
    switch (this.kind) {
      case 0:
        // Kind 0 reaches its session through the ServiceCallback's owner, cast to DoorOtaSession.
        final var otaSession = ((DoorOtaSession) ((ServiceCallback) source).owner);
        string = "PAIRING_".concat(ErrorText.codeName(errorCode));
        otaSession.fail(requestId, string);
        break;
      case 1:
        final var takeoverSession = ((PendingCallback) source).session;
        string = "TAKEOVER_".concat(ErrorText.codeName(errorCode));
        takeoverSession.abortOperation(requestId, string);
        break;
      case 2:
        final var session = ((FirstWifiAttempt) source).session;
        // Kind 2 maps codes itself instead of using ErrorText: code 8 gives FIRST_WIFI_TIMEOUT and
        // code 14 gives FIRST_WIFI_RADIO_PREEMPTED.
        final var n = errorCode;
        string =
            "FIRST_WIFI_"
                .concat(
                    switch (n) {
                      case 1 -> "BLUETOOTH_UNAVAILABLE";
                      case 2 -> "BLUETOOTH_OFF";
                      case 3 -> "PERMISSION_DENIED";
                      case 4 -> "DEVICE_NOT_FOUND";
                      case 5 -> "CONNECTION_FAILED";
                      case 6 -> "PROTOCOL_ERROR";
                      case 7 -> "CONTROLLER_REJECTED";
                      case 8 -> "TIMEOUT";
                      case 9 -> "ROOT_PROOF_INVALID";
                      case 10 -> "BOOTSTRAP_NOT_AVAILABLE";
                      case 11 -> "BOOTSTRAP_ARM_IN_USE";
                      case 12 -> "ARM_STATUS_INVALID";
                      case 13 -> "OFFER_NOT_READY";
                      case 14 -> "RADIO_PREEMPTED";
                      // A code outside 1 to 14 makes throw null raise a NullPointerException, so
                      // abortOperation is not called.
                      default -> throw null;
                    });
        session.abortOperation(requestId, string);
        break;
      case 3:
        final var firstWifiSession = ((PendingCallback) source).session;
        string = "FIRST_WIFI_".concat(ErrorText.codeName(errorCode));
        firstWifiSession.abortOperation(requestId, string);
        break;
      // Any kind other than 0 to 3 is reported as a factory reset status failure.
      default:
        final var resetSession = ((PendingCallback) source).session;
        string = "FACTORY_RESET_STATUS_".concat(ErrorText.codeName(errorCode));
        resetSession.abortOperation(requestId, string);
    }
  }
}
