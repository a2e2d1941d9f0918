/*
 * Stores a formatted record of an uncaught exception in SharedPreferences under last_crash,
 * including the time and thread name. It then passes the exception on to the handler that was
 * installed before it, so that handler's behavior still follows.
 */
package app.door;

import android.content.SharedPreferences;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;
    public final SharedPreferences prefs;

    public CrashLogHandler(
        SharedPreferences prefs,
        Thread.UncaughtExceptionHandler previousHandler
    ) {
        this.prefs = prefs;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // commit() writes synchronously, so the record is saved before control passes to the
        // previous handler.
        try {
            prefs
                .edit()
                .putString(
                    "last_crash",
                    PairingSupport.formatThrowableLog(
                        System.currentTimeMillis(),
                        thread == null ? "" : thread.getName(),
                        throwable
                    )
                )
                .commit();
        } catch (Throwable ignored) {
        }
        // Without a previous handler, the exception stops here after being recorded.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
