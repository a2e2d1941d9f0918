/*
 * Wraps a Handler bound to the main looper. Kind 3 builds an asynchronous handler on API 28 and
 * later and a plain one before that, while other kinds build a plain one. The no-argument
 * constructor leaves it null, and getHandler() creates one lazily under the object lock.
 */
package app.door;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class MainHandler {
    public Handler handler;

    public MainHandler(int kind) {
        switch (kind) {
            case 3:
                Looper mainLooper = Looper.getMainLooper();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = Handler.createAsync(mainLooper);
                } else {
                    handler = new Handler(mainLooper);
                }
                return;
            default:
                handler = new Handler(Looper.getMainLooper());
        }
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public void post(Runnable action) {
        getHandler().post(action);
    }

    public MainHandler() {
    }
}
