/*
 * Either polls an operation's deadline by reposting itself, or unregisters a Flutter texture when
 * the engine is still attached.
 */
package app.door;

import android.os.SystemClock;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Runnable: kind 0 polls a LocalHttpsOperation deadline, kind 1 unregisters a Flutter texture whose
 * id is kept in deadline.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final long deadline;

    public DeferredAction(LocalHttpsOperation target, long deadline) {
        kind = 0;
        this.target = target;
        this.deadline = deadline;
    }

    public DeferredAction(long deadline, FlutterJNI target) {
        kind = 1;
        this.deadline = deadline;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (((LocalHttpsOperation) target).closed) break;
                // Reposts at most every 250 ms and shortens the last wait. With 600 ms left it
                // waits 250, 250 and then 100 before marking the timeout, unless closed is set
                // first.
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining > 0) {
                    ((LocalHttpsOperation) target).handler.postDelayed(this, Math.min(250L, remaining));
                } else {
                    ((LocalHttpsOperation) target).markTimedOut();
                }
                break;
            default:
                FlutterJNI jni = (FlutterJNI) target;
                // A detached engine is left alone.
                if (!jni.isAttached()) break;
                jni.unregisterTexture(deadline);
                break;
        }
    }
}
