package app.door;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import com.example.myapplication.AutoDoorUnlockService;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One startup step, chosen by kind: 0 starts the door unlock service, 1 schedules
 * step 2 on the main thread after a short random delay, 2 runs step 3 on a single
 * background thread, and any other kind hands off to ProfileWriter.
 */
public final class StartupTask implements Runnable {
    public final int kind;
    public final Context context;

    public StartupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    /**
     * The initializer is not kept. This always builds the kind 1 step.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.kind = 1;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AutoDoorUnlockService.startIfEligible(context);
                break;
            case 1:
                Handler mainHandler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is always 1000, so the delay falls between 5000 and 5999 ms.
                int intervalMs = new Random().nextInt(Math.max(1000, 1));
                mainHandler.postDelayed(new StartupTask(context, 2), 5000 + intervalMs);
                break;
            case 2:
                // Core size 0 lets the single thread end once the task finishes, so the pool needs
                // no shutdown.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new StartupTask(context, 3));
                break;
            default:
                // Any kind above 2, including 3 from the step above, writes the profile on this
                // thread with the library's default (empty) diagnostics.
                ProfileInstaller.writeProfile(context);
                break;
        }
    }
}
