/*
 * Reports whether the app may post notifications and, on Android 13 and later, asks the host
 * activity for the notification permission when it is missing. A request parks its call result in
 * pendingResult and sets requestActive, so a second request is refused as busy. cancelPending
 * fails a parked call, switches attendance notifications off and removes notification 102. close
 * fails a parked call and makes later requests fail with CANCELLED.
 */
package app.door;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.channels.MethodResult;
import bridge.Binding;

public final class NotificationPermissionRequest implements AutoCloseable {
  public final Binding host;
  /**
   * The call held while the system permission dialog is open; cleared by cancelPending, close and
   * the failure path of requestPermission.
   */
  public Binding pendingResult;
  /**
   * Set when a dialog is launched; while true, further requests get NOTIFICATION_REQUEST_BUSY.
   */
  public boolean requestActive;
  public boolean closed;

  public NotificationPermissionRequest(Binding owner) {
    host = owner;
  }

  /**
   * Replies true or false from the current ability to post; a true answer also turns attendance
   * notifications on, and any RuntimeException becomes a NOTIFICATION_UNAVAILABLE error instead of
   * a reply.
   */
  public final void replyWithStatus(Binding request) {
    try {
      final boolean allowed = PairingSupport.canPostNotifications(((BleDoorPlugin) host.target).appContext);
      if (allowed) {
        host.setAttendanceNotificationsEnabled(true);
      }
      ((MethodResult) request.target).success(allowed);
    } catch (RuntimeException unused) {
      ((MethodResult) request.target).error("NOTIFICATION_UNAVAILABLE", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
    }
  }

  public final void requestPermission(Binding request) {
    final MethodResult result = (MethodResult) request.target;
    final BleDoorPlugin owner = (BleDoorPlugin) host.target;
    if (closed) {
      result.error("CANCELLED", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
      return;
    }
    if (requestActive) {
      result.error("NOTIFICATION_REQUEST_BUSY", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
      return;
    }
    try {
      // Android 12 and earlier have no runtime notification permission, so this case and an
      // already granted permission are both answered at once without a dialog.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
          || ContextCompat.checkSelfPermission(owner.appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        replyWithStatus(request);
        return;
      }
      // Both fields are set before anything below can throw, so the catch block can roll them back
      // to their idle values.
      pendingResult = request;
      requestActive = true;
      // Codes come from a counter shared through the plugin class; once it passes 65535, for
      // example at 65536, the throw lands in the catch below and the caller gets
      // NOTIFICATION_UNAVAILABLE.
      final int requestCode = BleDoorPlugin.notificationRequestCodes.getAndIncrement();
      if (requestCode > 65535) {
        throw new IllegalStateException("NOTIFICATION_REQUEST_LIMIT");
      }
      owner.notificationRequestCode = requestCode;
      owner.activity.requestPermissions(
          new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    } catch (RuntimeException ignored) {
      // Undoing the state lets a later call try again instead of being refused as busy.
      pendingResult = null;
      requestActive = false;
      result.error("NOTIFICATION_UNAVAILABLE", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
    }
  }

  /**
   * Fails any held call with CANCELLED, then always disables attendance notifications and removes
   * notification 102, even when nothing was pending.
   */
  public final void cancelPending() {
    final Binding result = pendingResult;
    pendingResult = null;
    if (result != null) {
      ((MethodResult) result.target).error("CANCELLED", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
    }
    host.setAttendanceNotificationsEnabled(false);
    final Context context = ((BleDoorPlugin) host.target).appContext;
    // The notification is removed while holding the PairingSupport class monitor.
    synchronized (PairingSupport.class) {
      final NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.cancel(102);
      }
    }
  }

  /**
   * Idempotent: a second call returns at once; unlike cancelPending it leaves notification
   * settings alone.
   */
  @Override public final void close() {
    if (closed) return;
    closed = true;
    final Binding result = pendingResult;
    pendingResult = null;
    if (result != null) {
      ((MethodResult) result.target).error("CANCELLED", "\u901a\u77e5\u8bbe\u7f6e\u6682\u65f6\u65e0\u6cd5\u66f4\u65b0", null);
    }
  }
}
