/*
 * Thread factory whose constructor argument picks one fixed thread name for every thread it
 * creates. Kinds 0 through 5 map to the named cases, and any other value, negatives included, gets
 * the softap-sign name. Every thread is marked daemon, so none of them keeps the JVM alive at
 * exit.
 */
package app.door;

import com.example.myapplication.FlutterBackgroundInitializer;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int threadKind;

    public NamedThreadFactory(int kind) {
        this.threadKind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // All threads from one factory share the same name, so several workers of one pool are not
        // told apart by name.
        switch (threadKind) {
            case 0:
                Thread snapshotReleaseThread = new Thread(runnable, "attendance-snapshot-release");
                snapshotReleaseThread.setDaemon(true);
                return snapshotReleaseThread;
            case 1:
                Thread diagnosticStoreThread = new Thread(runnable, "ble-diagnostic-store");
                diagnosticStoreThread.setDaemon(true);
                return diagnosticStoreThread;
            case 2:
                Thread httpsCleanupThread = new Thread(runnable, "refu-https-cleanup");
                httpsCleanupThread.setDaemon(true);
                return httpsCleanupThread;
            case 3:
                AppTraceRecorder tracker = FlutterBackgroundInitializer.tracker;
                Thread historyThread = new Thread(runnable, "refu-history");
                historyThread.setDaemon(true);
                return historyThread;
            case 4:
                Thread lanPakeThread = new Thread(runnable, "refu-flutter-lan-pake");
                lanPakeThread.setDaemon(true);
                return lanPakeThread;
            case 5:
                Thread httpsThread = new Thread(runnable, "refu-flutter-https");
                httpsThread.setDaemon(true);
                return httpsThread;
            default:
                Thread softApSignThread = new Thread(runnable, "refu-softap-sign");
                softApSignThread.setDaemon(true);
                return softApSignThread;
        }
    }
}
