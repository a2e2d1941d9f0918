// Compile-only stand-in for Flutter's FlutterInjector.NamedThreadFactory: names each new thread
// "flutter-worker-<n>".
package app.threads;

import java.util.concurrent.ThreadFactory;

public class LoaderThreadFactory implements ThreadFactory {
    public int threadCount;

    public LoaderThreadFactory() {}

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("flutter-worker-" + threadCount++);
        return thread;
    }
}
