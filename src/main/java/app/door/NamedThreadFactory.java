package app.door;

import com.example.myapplication.FlutterBackgroundInitializer;

import java.util.concurrent.ThreadFactory;

/**
 * Every kind yields a daemon thread, so these threads never keep the process alive. Kinds above 5
 * share the softap-sign name.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final int threadKind;

    public NamedThreadFactory(int kind) {
        this.threadKind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (threadKind) {
            case 0:
                Thread thread0 = new Thread(runnable, "attendance-snapshot-release");
                thread0.setDaemon(true);
                return thread0;
            case 1:
                Thread thread1 = new Thread(runnable, "ble-diagnostic-store");
                thread1.setDaemon(true);
                return thread1;
            case 2:
                Thread thread2 = new Thread(runnable, "refu-https-cleanup");
                thread2.setDaemon(true);
                return thread2;
            case 3:
                AppTraceRecorder tracker = FlutterBackgroundInitializer.tracker;
                Thread thread3 = new Thread(runnable, "refu-history");
                thread3.setDaemon(true);
                return thread3;
            case 4:
                Thread thread4 = new Thread(runnable, "refu-flutter-lan-pake");
                thread4.setDaemon(true);
                return thread4;
            case 5:
                Thread thread5 = new Thread(runnable, "refu-flutter-https");
                thread5.setDaemon(true);
                return thread5;
            default:
                Thread thread6 = new Thread(runnable, "refu-softap-sign");
                thread6.setDaemon(true);
                return thread6;
        }
    }
}
