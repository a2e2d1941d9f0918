/*
 * Bounds one local HTTPS operation by an absolute elapsed-realtime deadline and ties it to a radio
 * lease, an optional background token and at most one live connection. acquireAdmission() waits in
 * the shared LocalHttpsClient.radio queue until this lease is picked. checkValid(), which the
 * entry points call first, turns preemption, timeout, closure, a stale background token, a lapsed
 * lease or loss of local Wi-Fi into exceptions. release() tears everything down only on its first
 * call. A main-looper watchdog task is posted at construction, and nested operations share the
 * thread-local currentOperation through parent.
 */
package app.door;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import javax.net.ssl.HttpsURLConnection;

final public class LocalHttpsOperation implements AutoCloseable {
  public final PairingNetwork network;
  public final LocalHttpsOperation parent;
  public final long deadline;
  public final ThreadScope backgroundToken;
  public final RadioLease lease;
  public final Handler handler;
  public final long admissionDeadline;
  /**
   * Set under this object's monitor by release(); volatile so that checkValid() on other threads
   * sees it.
   */
  public volatile boolean closed;
  public HttpsConnectionCleaner activeConnection;
  /**
   * Set by preempt() when a write is in progress, in place of an immediate release.
   */
  public boolean releaseDeferred;
  public volatile boolean writing;
  public volatile boolean preempted;
  public volatile boolean timedOut;
  public final DeferredAction timeoutTask;
  public final ResourceReleaser closeGuard;

  public LocalHttpsOperation(LocalHttpsOperation parent, PairingNetwork network,
                   ThreadScope backgroundToken, RadioLease lease, long deadline,
                   long admissionDeadline) {
    closeGuard = new ResourceReleaser(new DoorChannelHandler(this));
    this.parent = parent;
    this.network = network;
    this.backgroundToken = backgroundToken;
    this.lease = lease;
    // Admission must end no later than the overall deadline and no earlier than 1; with deadline
    // 10000, an admission value of 20000 gives 10000 and a value of 0 gives 1.
    this.admissionDeadline = Math.min(deadline, Math.max(1L, admissionDeadline));
    this.deadline = deadline;
    this.handler = new Handler(Looper.getMainLooper());
    this.timeoutTask = new DeferredAction(this, deadline);
    // The watchdog first runs after at most 250 ms and at least 1 ms: with 5 s left the delay is
    // 250, and with the deadline already passed it is 1.
    this.handler.postDelayed(timeoutTask,
        Math.max(1L, Math.min(250L, deadline - SystemClock.elapsedRealtime())));
    // Only operations with a background token join activeOperations; release() removes this one in
    // either case.
    if (backgroundToken != null) LocalHttpsClient.activeOperations.add(this);
  }

  public ConnectionScope acquireAdmission() {
    while (true) {
      // Each pass revalidates first, so a preemption or timeout during the wait ends the loop with
      // that error.
      checkValid();
      if (SystemClock.elapsedRealtime() >= admissionDeadline) break;
      RadioLeaseManager registry = LocalHttpsClient.radio;
      RadioLease candidate = lease;
      long now = SystemClock.elapsedRealtime();
      ConnectionScope granted = null;
      synchronized (registry) {
        // Expired leases are purged first, under the registry lock that guards all the queue state
        // below.
        registry.expireLeases(now);
        if (candidate == null || candidate.registry != registry) {
          throw new IllegalArgumentException("RADIO_LEASE_INVALID");
        }
        LeaseRecord entry = registry.leasesById.get(candidate.token);
        // A missing or cancelled record, or one whose generation no longer matches, removes this
        // lease from the queue and fails as preempted.
        if (entry == null || entry.cancelled || entry.generation != candidate.leaseToken) {
          registry.waitingLeases.remove(candidate.token);
          throw new IllegalStateException("RADIO_OPERATION_PREEMPTED");
        }
        ConnectionScope active = registry.activeLease;
        if (active != null) {
          // A current holder whose cleanup failed, or that started 5000 ms or more ago, ends the
          // wait with an error; startedAt 1000 and now 6200 give 5200, so STALLED. A negative
          // startedAt skips the age check.
          String cleanupError = active.cleanupFailed ? "LOCAL_HTTPS_CLEANUP_FAILED" :
              active.startedAt >= 0L && now - active.startedAt >= 5000L ?
                  "LOCAL_HTTPS_CLEANUP_STALLED" : null;
          if (cleanupError != null) {
            registry.waitingLeases.remove(candidate.token);
            throw new IllegalStateException(cleanupError);
          }
        }
        registry.waitingLeases.entrySet().removeIf(new LeaseQueuePredicate(registry));
        if (!registry.waitingLeases.containsKey(candidate.token)) {
          // Eviction only takes a preemptible waiter whose priority is strictly below this
          // candidate's, choosing the lowest such waiter; if none exists the candidate fails with
          // queue full.
          if (registry.waitingLeases.size() >= 8) {
            int candidatePriority = app.text.ErrorText.priorityOf(entry.kind);
            Long lowestPriorityId = null;
            int lowestPriority = candidatePriority;
            // 队列上限 8 项；已满时移除一个优先级更低的可抢占等待项并标记取消。
            for (var waiting : registry.waitingLeases.entrySet()) {
              if (waiting.getValue().preemptible &&
                  app.text.ErrorText.priorityOf(waiting.getValue().kind) < lowestPriority) {
                lowestPriorityId = waiting.getKey();
                lowestPriority = app.text.ErrorText.priorityOf(waiting.getValue().kind);
              }
            }
            if (lowestPriorityId == null) {
              throw new IllegalStateException("RADIO_NETWORK_QUEUE_FULL");
            }
            registry.waitingLeases.remove(lowestPriorityId).cancelled = true;
          }
          registry.waitingLeases.put(candidate.token, entry);
        }
        // A waiter is picked only when the radio has no holder, and it is the one with the highest
        // priority; a candidate that is not picked keeps its queue slot and polls again.
        if (registry.activeLease == null && !registry.hasActiveLease(now)) {
          long selected = 0L;
          int priority = 0;
          // 选出优先级最高的等待项，只有轮到本候选时才授予连接。
          for (var waiting : registry.waitingLeases.entrySet()) {
            if (app.text.ErrorText.priorityOf(waiting.getValue().kind) > priority) {
              selected = waiting.getKey();
              priority = app.text.ErrorText.priorityOf(waiting.getValue().kind);
            }
          }
          if (candidate.token == selected) {
            registry.waitingLeases.remove(candidate.token);
            granted = new ConnectionScope(registry);
            registry.activeLease = granted;
          }
        }
      }
      if (granted != null) return granted;
      try {
        // Polls every 100 ms, or sooner when less time remains; remainingTimeMs() throws once less
        // than 500 ms is left.
        Thread.sleep(Math.min(100L, remainingTimeMs()));
      } catch (InterruptedException error) {
        // The interrupt flag is restored before the interruption is turned into a cancellation
        // error.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED", error);
      }
    }
    // Leaving the loop means admissionDeadline has passed, so the operation is released as timed
    // out before the admission error is thrown.
    markTimedOut();
    throw new LocalHttpsException("LOCAL_HTTPS_NETWORK_ADMISSION_TIMEOUT",
        new IllegalStateException("LOCAL_HTTPS_NETWORK_ADMISSION_TIMEOUT"));
  }

  public void startNetworkUse(String tag) {
    checkValid();
    ResourceReleaser guard = closeGuard;
    synchronized (guard) {
      // The guard's session is started at most once, and never after the guard has been released.
      if (!guard.released && !guard.started) {
        guard.started = true;
        guard.pending = guard.resource.startSession(tag);
      }
    }
    // closed is checked again after the start, so a close that raced with this call still releases
    // the guard.
    if (closed) closeGuard.release();
  }

  public void attachConnection(HttpsURLConnection connection, ConnectionScope admission) {
    String rejection = null;
    synchronized (this) {
      // One connection per operation; a nested socket is rejected.
      if (activeConnection != null)
          throw new IllegalStateException("LOCAL_HTTPS_NESTED_SOCKET_INVALID");
      activeConnection = new HttpsConnectionCleaner(connection, admission);
      if (preempted) rejection = "RADIO_OPERATION_PREEMPTED";
      else if (closed) rejection = "LOCAL_HTTPS_OPERATION_TIMEOUT";
    }
    // A connection attached after preemption or closure is still recorded, so detachConnection()
    // can schedule its cleanup before the error is thrown; preemption takes precedence over
    // timeout.
    if (rejection != null) {
      detachConnection(connection);
      throw new IllegalStateException(rejection);
    }
  }

  public void close() {
    release(true);
  }

  public void restoreThreadLocal() {
    if (LocalHttpsClient.currentOperation.get() != this) return;
    // The binding is undone only if this operation is the current one; a nested operation hands
    // the slot back to its parent.
    if (parent == null) LocalHttpsClient.currentOperation.remove();
    else LocalHttpsClient.currentOperation.set(parent);
  }

  public void release(boolean restoreThreadLocal) {
    HttpsConnectionCleaner connection;
    synchronized (this) {
      // Later calls do no teardown and only restore the thread-local when asked.
      if (closed) {
        if (restoreThreadLocal) restoreThreadLocal();
        return;
      }
      closed = true;
      connection = activeConnection;
    }
    handler.removeCallbacks(timeoutTask);
    // The finally block releases the token, lease and guard even if scheduling the connection
    // cleanup throws.
    try {
      if (connection != null) connection.scheduleCleanup();
    } finally {
      if (restoreThreadLocal) restoreThreadLocal();
      LocalHttpsClient.activeOperations.remove(this);
      if (backgroundToken != null) backgroundToken.close();
      if (lease != null) lease.close();
      closeGuard.release();
    }
  }

  public void markTimedOut() {
    // The flag is set first so that concurrent checkValid() calls report a timeout; cleanup
    // failures are only logged, so the caller's own timeout error is the one that propagates.
    timedOut = true;
    try {
      release(false);
    } catch (RuntimeException ignored) {
      Log.w("DoorLocalHttpsClient", "HTTPS_WATCHDOG_CLEANUP_FAILED");
    }
  }

  public void detachConnection(HttpsURLConnection connection) {
    HttpsConnectionCleaner active;
    synchronized (this) {
      // Matched by identity; a connection other than the active one is ignored.
      active = activeConnection != null &&
          activeConnection.connection == connection ? activeConnection : null;
    }
    if (active == null) return;
    active.scheduleCleanup();
    synchronized (this) {
      // The field is cleared only if it still holds the same cleaner after cleanup was scheduled
      // outside the lock.
      if (activeConnection == active) activeConnection = null;
    }
  }

  public void preempt() {
    synchronized (this) {
      // A write in progress is not preempted; only releaseDeferred is set, and the write
      // continues.
      if (writing) {
        releaseDeferred = true;
        return;
      }
      preempted = true;
    }
    release(false);
  }

  /**
   * Holds the same monitor as preempt(), so a preemption either lands before writing is set, which
   * makes the checkValid() call here throw, or sees the write and is deferred.
   */
  public synchronized ScopedHandle beginWrite() {
    checkValid();
    if (writing) throw new IllegalStateException("LOCAL_HTTPS_NESTED_WRITE_INVALID");
    ScopedHandle writeLease = lease != null ? lease.acquire(SystemClock.elapsedRealtime()) : null;
    writing = true;
    return new ScopedHandle(0, this, writeLease);
  }

  public int remainingTimeMs() {
    long remaining = deadline - SystemClock.elapsedRealtime();
    // Less than 500 ms left counts as a timeout: 420 remaining throws, 3000 returns 3000, and
    // larger values are clamped to Integer.MAX_VALUE.
    if (remaining < 500L) throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
    return (int) Math.min(Integer.MAX_VALUE, remaining);
  }

  public void checkValid() {
    // The order decides which error is reported: preemption beats timeout, which beats closure;
    // the background-token check is skipped while writing, and the Wi-Fi requirement is checked
    // last.
    if (preempted) throw new IllegalStateException("RADIO_OPERATION_PREEMPTED");
    if (timedOut || SystemClock.elapsedRealtime() >= deadline) {
      markTimedOut();
      throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
    }
    if (closed) throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
    if (!writing && backgroundToken != null &&
        backgroundToken.token != LocalHttpsClient.operationIds.get()) {
      throw new IllegalStateException("BACKGROUND_READ_PREEMPTED");
    }
    if (lease != null && !lease.isActive(SystemClock.elapsedRealtime())) {
      throw new IllegalStateException("RADIO_OPERATION_PREEMPTED");
    }
    if (SystemClock.elapsedRealtime() >= deadline) {
      markTimedOut();
      throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
    }
    network.requireLocalWifi();
  }

}
