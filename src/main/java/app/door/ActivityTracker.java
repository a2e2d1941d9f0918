package app.door;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.example.myapplication.AutoDoorUnlockService;

/**
 * Counts the app's started activities for FeatureFlags.isAppVisible, and tells the auto-unlock
 * service when the app comes to the foreground or leaves it. Coming to the foreground also starts
 * an eligible service that is not running.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final ActivityTracker INSTANCE = new ActivityTracker();

    private ActivityTracker() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasVisible = FeatureFlags.isAppVisible();
        FeatureFlags.setAppVisible(true);
        // Only the change from hidden to visible notifies the service. Starting another activity
        // while the app is already visible does nothing more.
        if (wasVisible) {
            return;
        }
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        if (service != null) {
            // The work is posted to the service's handler, so it runs in order with the service's
            // other work.
            service.handler.post(new AutoDoorTask(service, AutoDoorTask.TASK_FOREGROUND_REGAINED));
        } else {
            // With no running service, coming to the foreground tries to start one instead.
            AutoDoorUnlockService.startIfEligible(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        FeatureFlags.setAppVisible(false);
        // Stopping one activity can leave the app visible while others are still started.
        // Foreground loss is only posted once no started activity remains.
        if (FeatureFlags.isAppVisible()) {
            return;
        }
        AutoDoorUnlockService service = AutoDoorUnlockService.instance;
        if (service != null) {
            service.handler.post(new AutoDoorTask(service, AutoDoorTask.TASK_FOREGROUND_LOST));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
