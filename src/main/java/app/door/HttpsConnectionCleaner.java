/*
 * Disconnects one HttpsURLConnection off the calling thread while holding a lease on a
 * ConnectionScope. Construction registers the lease by incrementing the scope's active count.
 * scheduleCleanup runs once, marks when cleanup started, and hands the object to
 * LocalHttpsClient's executor. run retries the disconnect, then either closes the lease on success
 * or releases it and logs.
 */
package app.door;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsConnectionCleaner implements Runnable {
    public final HttpsURLConnection connection;
    public final NetworkLease lease;

    public final AtomicBoolean cleanupStarted = new AtomicBoolean();

    public HttpsConnectionCleaner(HttpsURLConnection connection, ConnectionScope scope) {
        this.connection = connection;
        NetworkLease createdLease;
        // The closed check and the activeCount increment share scope.lock, so no lease is added to
        // a scope that has already closed.
        synchronized (scope.lock) {
            if (scope.closed) {
                throw new IllegalStateException("RADIO_NETWORK_REQUEST_CLOSED");
            }
            scope.activeCount++;
            createdLease = new NetworkLease(scope);
        }
        lease = createdLease;
    }

    public final void scheduleCleanup() {
        // A second call returns here, so at most one cleanup is queued for each connection.
        if (!cleanupStarted.compareAndSet(false, true)) {
            return;
        }
        if (lease != null) {
            long openedAt = SystemClock.elapsedRealtime();
            synchronized (lease.scope.lock) {
                // A negative startedAt means the scope has no start time yet; only the first
                // unreleased lease records one.
                if (!lease.released && lease.scope.startedAt < 0L) {
                    lease.scope.startedAt = openedAt;
                }
            }
        }
        try {
            LocalHttpsClient.executor.execute(this);
        } catch (RejectedExecutionException rejected) {
            if (lease != null) lease.release();
            Log.w("DoorLocalHttpsClient", "HTTPS_CONNECTION_CLEANUP_BUSY");
        }
    }

    @Override
    public final void run() {
        // Up to three disconnect attempts, sleeping 50 ms and then 100 ms between them. An
        // interrupt restores the flag and stops retrying.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                connection.disconnect();
                if (lease != null) lease.close();
                return;
            } catch (RuntimeException error) {
                if (attempt < 3) {
                    try {
                        Thread.sleep(50L * attempt);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        if (lease != null) lease.release();
        Log.w("DoorLocalHttpsClient", "HTTPS_CONNECTION_CLEANUP_FAILED");
    }
}
