/*
 * A closeable scan resource that works in one of two modes, fixed by its constructor. Mode 1 wraps
 * a SoftApNetworkRequester: start builds a pairing network from SoftAP credentials and requests
 * it, and close shuts the requester. Mode 0 holds one registry entry through a RegistryToken and
 * can close itself after a deadline. Closing a mode-0 session removes that entry, and if the
 * registry becomes empty it queues a startup task on the service's network pause gate. That task
 * either runs at once or after the gate's delay.
 */
package app.door;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.door.transaction.KeyConfig;
import com.example.myapplication.AutoDoorUnlockService;

public final class ScanSession implements AutoCloseable {

    public final int mode;
    public final Context context;
    public final Handler handler;
    public final Object helper;
    public Object pending;

    public ScanSession(Context context, Handler handler) {
        this.mode = 1;
        this.context = context;
        this.handler = handler;
        helper = new SoftApNetworkRequester(context);
    }

    public ScanSession(Context context, RegistryToken token, long deadlineMs) {
        mode = 0;
        this.context = context;
        helper = token;
        // With deadlineMs of 0 or less there is no handler and no task, so the session never
        // closes by itself and must be closed by hand.
        handler = deadlineMs > 0L ? new Handler(Looper.getMainLooper()) : null;
        androidx.lifecycle.HandlerTask closeTask = deadlineMs > 0L ? new androidx.lifecycle.HandlerTask(2, this) : null;
        pending = closeTask;
        if (handler != null) {
            handler.postDelayed(closeTask, deadlineMs);
        }
    }

    /**
     * Valid only in mode 1, where helper is a SoftApNetworkRequester. The PairingNetwork is kept
     * in pending until close.
     */
    public void start(SoftApCredentials credentials, SoftApNetworkSession session) {
        PairingNetwork nativeHandler = new PairingNetwork(credentials.ssid, credentials.passphrase);
        pending = nativeHandler;
        ((SoftApNetworkRequester) helper).request(nativeHandler, new KeyConfig(3, this, session));
    }

    @Override
    public final void close() {
        switch (mode) {
            case 0: {
                    if (handler != null) {
                        handler.removeCallbacks((androidx.lifecycle.HandlerTask) pending);
                    }
                    RegistryToken token = (RegistryToken) helper;
                    boolean expired = false;
                    synchronized (token) {
                        // token.pending marks the entry as already released, so a second close,
                        // including one from the deadline task, removes nothing.
                        if (!token.pending) {
                            token.pending = true;
                            RequestRegistry registry = (RequestRegistry) token.registry;
                            long requestId = token.entryId;
                            synchronized (registry) {
                                // expired is true only when this removal emptied the registry.
                                // Example: with two entries, closing the first leaves one and does
                                // nothing more, while closing the second empties the registry and
                                // schedules the startup task.
                                if (registry.entries.remove(Long.valueOf(requestId)) != null) {
                                    expired = registry.entries.isEmpty();
                                }
                            }
                        }
                    }
                    if (expired) {
                        Context context = this.context;
                        DoorOperationCallback gate = AutoDoorUnlockService.networkPauseGate;
                        StartupTask finishTask = new StartupTask(context, 0);
                        TaskRunner task;
                        // Under the gate's lock any earlier queued task is cancelled and replaced,
                        // so only the newest one stays pending.
                        synchronized (gate) {
                            TaskRunner currentTask = (TaskRunner) gate.session;
                            if (currentTask != null) {
                                ((MainHandler) gate.handler).getHandler().removeCallbacks(currentTask);
                                gate.session = null;
                            }
                            task = new TaskRunner(gate, finishTask, 0);
                            gate.session = task;
                        }
                        long delayMs = gate.timeoutMs;
                        // A zero delay runs the task right away on the thread that called close.
                        if (delayMs == 0L) {
                            task.run();
                        } else {
                            try {
                                ((MainHandler) gate.handler).getHandler().postDelayed(task, delayMs);
                            } catch (RuntimeException e) {
                                // Run right away if the task cannot be posted.
                                task.run();
                            }
                        }
                    }
                    return;
                }
            default:
                ((SoftApNetworkRequester) helper).close();
                // pending is cleared so the PairingNetwork from start is no longer referenced.
                pending = null;
                break;
        }
    }

}
