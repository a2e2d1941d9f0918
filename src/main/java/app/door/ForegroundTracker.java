/*
 * Counts started activities to detect when the app as a whole enters or leaves the foreground. It
 * records each transition in the AppTraceRecorder and then schedules a flush.
 */
package app.door;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.example.myapplication.FlutterBackgroundInitializer;

import java.util.LinkedHashMap;

/** Reports app foreground and background transitions to the trace recorder. */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
  public final AppTraceRecorder recorder;
  public int startCount;
  public boolean foregroundSeen;

  public ForegroundTracker(AppTraceRecorder recorder) {
    this.recorder = recorder;
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle ignored) {}

  @Override
  public final void onActivityStarted(Activity activity) {
    // Only the change from 0 to 1 counts as entering the foreground; later starts just increment
    // the count.
    if (startCount++ != 0) return;
    // Any open Bluetooth trace gets an app_foreground stage, is marked frozen, and is detached.
    synchronized (recorder) {
      if (recorder.bluetoothTrace != null) {
        recorder.addStage("app_foreground", 0L, 0L, 0);
        recorder.bluetoothTrace.put("frozen", Boolean.TRUE);
        recorder.bluetoothTrace = null;
      }
    }
    // The first foreground after the tracker is created opens no resume run; every later one does.
    if (foregroundSeen) {
      recorder.startRun("resume");
      recorder.addNativeEntry("foreground");
    }
    foregroundSeen = true;
    FlutterBackgroundInitializer.scheduleFlush();
  }

  @Override
  public final void onActivityResumed(Activity activity) {}

  @Override
  public final void onActivityPaused(Activity activity) {}

  @Override
  public final void onActivityStopped(Activity activity) {
    // A stop without a matching start is ignored, so the count never goes below zero, and only the
    // change from 1 to 0 continues.
    if (startCount <= 0) return;
    if (--startCount != 0) return;
    recorder.startBluetoothTrace("background");
    synchronized (recorder) {
      recorder.addNativeEntry("background");
      // The current run is finished by its id before a refresh run starts.
      LinkedHashMap run = recorder.runTrace;
      if (run != null) {
        recorder.finishRun((String) run.get("id"));
      }
      recorder.startRun("refresh");
      recorder.addNativeEntry("background");
    }
    FlutterBackgroundInitializer.scheduleFlush();
  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public final void onActivityDestroyed(Activity activity) {}
}
