/*
 * Receives the outcome of a companion device association request for one bind session of a
 * BackgroundSettingsHandler. It either launches the system's confirmation IntentSender or ends the
 * pending request with an error code. Both callbacks ignore sessions that are cancelled, idle or
 * superseded, and they cancel the pending timeout task before acting.
 */
package app.door;

import android.companion.CompanionDeviceManager;
import android.content.IntentSender;
import android.os.Handler;

public final class CompanionAssociationCallback extends CompanionDeviceManager.Callback {
  /** The BackgroundSettingsHandler whose bind session asked for the association. */
  public final BackgroundSettingsHandler settings;
  public final long sessionId;
  public final Handler handler;
  public final DelayedTask timeoutTask;
  public final long generation;

  public CompanionAssociationCallback(
      BackgroundSettingsHandler settings, long sessionId, Handler handler, DelayedTask timeoutTask, long generation) {
    super();
    this.settings = settings;
    this.sessionId = sessionId;
    this.handler = handler;
    this.timeoutTask = timeoutTask;
    this.generation = generation;
  }

  @Override
  public final void onDeviceFound(IntentSender intentSender) {
    if (settings.cancelled
        || !settings.busy
        || this.sessionId != settings.sessionId) {
      return;
    }
    handler.removeCallbacks(timeoutTask);
    // The association is shown only while the credential generation still equals
    // CredentialStore.validCount and the settings lease is current; otherwise the request ends as
    // CANCELLED.
    if (generation == CredentialStore.validCount.get()) {
      ConnectionLease lease = settings.lease;
      if (lease != null && lease.isCurrent()) {
        try {
          // Request codes come from a shared counter. Once the counter reaches 16384, the thrown
          // exception is caught below and reported as SETTINGS_UNAVAILABLE.
          int requestCode = BackgroundSettingsHandler.nextRequestCode.getAndIncrement();
          if (requestCode >= 16384) {
            throw new IllegalStateException("REQUEST_LIMIT");
          }
          // These fields are set before the launch and stay set if the launch throws.
          settings.requestCode = requestCode;
          settings.awaitingResult = true;
          settings
              .activity
              .startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
          return;
        } catch (Exception e) {
          settings.finishPending(
              "SETTINGS_UNAVAILABLE", "\u65e0\u6cd5\u663e\u793a\u7cfb\u7edf\u767b\u8bb0");
          return;
        }
      }
    }
    settings.finishPending("CANCELLED", "\u7ed1\u5b9a\u5df2\u53d8\u5316");
  }

  @Override
  public final void onFailure(CharSequence charSequence) {
    if (charSequence != null) {
      charSequence.toString();
    }
    if (settings.cancelled
        || !settings.busy
        || this.sessionId != settings.sessionId) {
      return;
    }
    handler.removeCallbacks(timeoutTask);
    settings.finishPending(
        "ASSOCIATION_UNAVAILABLE", "\u672a\u5b8c\u6210\u7cfb\u7edf\u767b\u8bb0");
  }
}
