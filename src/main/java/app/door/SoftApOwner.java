/*
 * Owns at most one current SoftApNetworkState and tears it down on request or on close.
 * releaseSession() acts only on the session the caller expects, so a request naming another
 * session changes nothing; it returns null on success, or a pending code when the network cleanup
 * failed. openSessionFor() hands out a SoftApNetworkSession only for a ready, valid session whose
 * address matches the requested base URL.
 */
package app.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.myapplication.FlutterDoorActivity;

import java.util.concurrent.atomic.AtomicBoolean;

final public class SoftApOwner implements AutoCloseable {
  /**
   * Static, so every owner instance shares the same cleanup-pending flag.
   */
  public static final AtomicBoolean sharedCleanupFlag = new AtomicBoolean();
  public final Context context;
  public final Handler handler;
  public Runnable cleanupAction = new BackgroundJobRunnable(4);
  public final AtomicBoolean cleanupFlag = sharedCleanupFlag;
  public volatile SoftApNetworkState session;
  public boolean closed;

  public SoftApOwner(FlutterDoorActivity activity) {
    this.context = activity.getApplicationContext();
    this.handler = new Handler(Looper.getMainLooper());
  }

  public String releaseSession(SoftApNetworkState expected, String reason) {
    if (session != expected) return null;
    if (expected.cleanupPending) return "SOFTAP_NETWORK_CLEANUP_PENDING";
    // getAndSet lets only the call that switches active off run cleanupAction.
    boolean wasActive = expected.active.getAndSet(false);
    BleAuthDispatcher listener = expected.listener;
    // The listener is detached before it is told, so this session's listener receives the failure
    // only once.
    expected.listener = null;
    if (listener != null) {
      try {
        listener.reportFailure(reason);
      } catch (RuntimeException ignored) {
      }
    }
    if (wasActive) {
      try {
        cleanupAction.run();
      } catch (RuntimeException ignored) {
      }
    }
    try {
      // If closing the helper throws, the session stays current but is marked cleanupPending, so
      // later releases return the pending code without repeating the teardown.
      expected.connectivityHelper.close();
      session = null;
      return null;
    } catch (RuntimeException ignored) {
      expected.cleanupPending = true;
      cleanupFlag.set(true);
      return "SOFTAP_NETWORK_CLEANUP_PENDING";
    }
  }

  /**
   * 仅当就绪的会话仍有效且其地址与给定的 HTTPS 基址（端口 443）一致时返回网络会话。
   */
  public SoftApNetworkSession openSessionFor(String expectedBaseUrl) {
    SoftApNetworkSession current;
    synchronized (this) {
      SoftApNetworkState active = session;
      if (active == null || !active.ready || !active.isValid() ||
              !("https://" + active.config.host + (active.config.port == 443 ? "" : ":" + active.config.port))
                  .equals(expectedBaseUrl) ||
              active.config.port != SoftApCredentials.accessPointPort()) {
        return null;
      }
      current = new SoftApNetworkSession(this, active);
    }
    return current;
  }

  @Override
  public void close() {
    synchronized (this) {
      if (closed) return;
      if (session != null) {
        releaseSession(session, "SOFTAP_NETWORK_CANCELLED");
      }
      // Marked closed even when the release reports that cleanup is pending.
      closed = true;
    }
  }

}
